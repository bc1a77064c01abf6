// Stand-in for the BBS mod (UIKeyframeSheet, one animated property's row of keyframes): the property and its keyframes.
package mchorse.bbs_mod.ui.framework.elements.input.keyframes;

import java.util.ArrayList;
import java.util.List;

import mchorse.bbs_mod.forms.properties.IFormProperty;
import mchorse.bbs_mod.utils.keyframes.Keyframe;

public class UIKeyframeSheet
{
    public final IFormProperty property;
    public final List<Keyframe<?>> keyframes = new ArrayList<>();

    public UIKeyframeSheet(IFormProperty property)
    {
        this.property = property;
    }
}
