// Stand-in for the BBS mod (UIPoseEditor, the per-bone pose editor): the edited pose, the picked bone, its transform and its fix value.
package mchorse.bbs_mod.ui.utils.pose;

import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.input.UIPropTransform;
import mchorse.bbs_mod.ui.framework.elements.input.UITrackpad;
import mchorse.bbs_mod.utils.pose.Pose;
import mchorse.bbs_mod.utils.pose.PoseTransform;

public class UIPoseEditor extends UIElement
{
    public UITrackpad fix;
    public UIPropTransform transform;

    private Pose pose;
    private String group = "";

    public UIPoseEditor()
    {
        this.fix = new UITrackpad(value ->
        {
            if (this.transform.getTransform() instanceof PoseTransform t)
            {
                t.fix = value.floatValue();
            }
        });
        this.fix.limit(0D, 1D);
        this.transform = new UIPropTransform();

        // fix sits in a column of its own, so controls can be placed after it.
        UIElement column = new UIElement();

        column.add(this.fix);
        this.add(column, this.transform);
    }

    public Pose getPose()
    {
        return this.pose;
    }

    public void setPose(Pose pose)
    {
        this.pose = pose;
    }

    public String getGroup()
    {
        return this.group;
    }

    public void pickBone(String bone)
    {
        this.group = bone;

        if (this.pose != null)
        {
            PoseTransform t = this.pose.get(bone);

            this.transform.setTransform(t);
            this.fix.setValue(t.fix);
        }
    }
}
