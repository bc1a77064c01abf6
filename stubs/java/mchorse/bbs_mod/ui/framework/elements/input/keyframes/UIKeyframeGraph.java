// Stand-in for the BBS mod (UIKeyframeGraph, the keyframe editor's graph): its sheets and the lookup of a keyframe's sheet.
package mchorse.bbs_mod.ui.framework.elements.input.keyframes;

import java.util.ArrayList;
import java.util.List;

import mchorse.bbs_mod.utils.keyframes.Keyframe;

public class UIKeyframeGraph
{
    public final List<UIKeyframeSheet> sheets = new ArrayList<>();

    /**
     * The sheet holding the keyframe, or null when none does.
     */
    public UIKeyframeSheet getSheet(Keyframe<?> keyframe)
    {
        for (UIKeyframeSheet sheet : this.sheets)
        {
            if (sheet.keyframes.contains(keyframe))
            {
                return sheet;
            }
        }

        return null;
    }
}
