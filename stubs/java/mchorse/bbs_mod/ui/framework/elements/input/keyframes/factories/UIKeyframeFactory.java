// Stand-in for the BBS mod (UIKeyframeFactory, the editor panel of one keyframe): the keyframe, its editor and a resize of its own.
package mchorse.bbs_mod.ui.framework.elements.input.keyframes.factories;

import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import mchorse.bbs_mod.utils.keyframes.Keyframe;

public class UIKeyframeFactory<T> extends UIElement
{
    protected final Keyframe<T> keyframe;
    protected final UIKeyframes editor;

    public UIKeyframeFactory(Keyframe<T> keyframe, UIKeyframes editor)
    {
        this.keyframe = keyframe;
        this.editor = editor;
    }

    @Override
    public void resize()
    {
        super.resize();
    }
}
