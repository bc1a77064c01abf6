/*
 * Hooks the pose keyframe factory's resize so the weight widgets created by the pose editor mixin
 * are synced and placed on each layout pass. Before the superclass resize runs, it copies the
 * current transform's weight into the trackpad. It then moves the label and trackpad into the fix
 * checkbox's parent, directly after the checkbox, and gives them the checkbox's visibility.
 * Widgets that are already in that parent are not added again, so repeated resizes do not
 * duplicate them.
 */
package velsafen.bbsik.addon.mixin;

import velsafen.bbsik.addon.pose.BbsikPoseTransformWeightAccess;
import velsafen.bbsik.addon.ui.pose.BbsikPoseKeyframeWeightUiAccess;

import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.input.UITrackpad;
import mchorse.bbs_mod.ui.framework.elements.input.keyframes.factories.UIPoseKeyframeFactory;
import mchorse.bbs_mod.ui.framework.elements.utils.UILabel;
import mchorse.bbs_mod.utils.pose.PoseTransform;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keyframe weight: places the weight trackpad of {@link UIPoseKeyframeFactory.UIPoseFactoryEditor}
 * right after its fix checkbox.
 */
@Environment(value = EnvType.CLIENT)
@Mixin(value = UIPoseKeyframeFactory.class, remap = false)
public class UIPoseKeyframeFactoryWeightMixin
{
    @Shadow
    public UIPoseKeyframeFactory.UIPoseFactoryEditor poseEditor;

    /**
     * Runs before the super {@code resize()} call: syncs the weight trackpad with the current transform
     * and inserts the weight label and trackpad immediately after the fix checkbox, in the checkbox's parent.
     * Uses {@code require = 0} so a missing target does not fail.
     */
    @Inject(
        method = "resize()V",
        at = @At(value = "INVOKE", target = "Lmchorse/bbs_mod/ui/framework/elements/input/keyframes/factories/UIKeyframeFactory;resize()V", shift = At.Shift.BEFORE),
        require = 0
    )
    private void bbsik$beforeSuperResize(CallbackInfo ci)
    {
        // The pose editor implements this interface only when the editor mixin has been applied;
        // otherwise the resize proceeds untouched.
        if (!(this.poseEditor instanceof BbsikPoseKeyframeWeightUiAccess access))
        {
            return;
        }

        UILabel weightLabel = access.bbsik$getWeightLabel();
        UITrackpad weight = access.bbsik$getWeightTrackpad();

        if (weight == null || weightLabel == null)
        {
            return;
        }

        Object transform = this.poseEditor.transform.getTransform();

        // A non-PoseTransform leaves the trackpad value as it was, while a PoseTransform without
        // the weight accessor shows 1.
        if (transform instanceof PoseTransform t)
        {
            if (t instanceof BbsikPoseTransformWeightAccess w)
            {
                weight.setValue(w.bbsik$getWeight());
            }
            else
            {
                weight.setValue(1D);
            }
        }

        // Without a parent there is nowhere to insert the widgets, but the value has already been
        // synced above.
        UIElement fixParent = this.poseEditor.fix.getParent();

        if (fixParent == null)
        {
            return;
        }

        UIElement oldLabelParent = weightLabel.getParent();

        // Detaching from a different parent first keeps each widget in only one container when the
        // checkbox moves.
        if (oldLabelParent != null && oldLabelParent != fixParent)
        {
            oldLabelParent.remove(weightLabel);
        }

        UIElement oldParent = weight.getParent();

        if (oldParent != null && oldParent != fixParent)
        {
            oldParent.remove(weight);
        }

        // The label has to be placed before the trackpad because the trackpad is inserted after
        // the label, which gives the order fix, label, weight.
        if (weightLabel.getParent() != fixParent)
        {
            fixParent.addAfter(this.poseEditor.fix, weightLabel);
        }

        if (weight.getParent() != fixParent)
        {
            fixParent.addAfter(weightLabel, weight);
        }

        // Visibility follows the fix checkbox, so the weight widgets show and hide together with
        // it.
        weightLabel.setVisible(this.poseEditor.fix.isVisible());
        weight.setVisible(this.poseEditor.fix.isVisible());
    }
}
