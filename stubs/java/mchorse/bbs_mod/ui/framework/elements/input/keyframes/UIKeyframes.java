// Stand-in for the BBS mod (UIKeyframes, the keyframe editor): only its graph of sheets.
package mchorse.bbs_mod.ui.framework.elements.input.keyframes;

import mchorse.bbs_mod.ui.framework.elements.UIElement;

public class UIKeyframes extends UIElement
{
    private final UIKeyframeGraph graph = new UIKeyframeGraph();

    public UIKeyframeGraph getGraph()
    {
        return this.graph;
    }
}
