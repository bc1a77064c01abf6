// Stand-in for the BBS mod (UIPropTransform, the translate/scale/rotate editor): holds the transform being edited.
package mchorse.bbs_mod.ui.framework.elements.input;

import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.utils.pose.Transform;

public class UIPropTransform extends UIElement
{
    private Transform transform;

    public Transform getTransform()
    {
        return this.transform;
    }

    public void setTransform(Transform transform)
    {
        this.transform = transform;
    }
}
