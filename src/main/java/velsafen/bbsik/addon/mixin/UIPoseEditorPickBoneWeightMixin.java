/*
 * After UIPoseEditor picks a bone, sets the IK weight trackpad to that bone's weight and shows it
 * only while the fix trackpad is visible. The trackpad comes from BbsikPoseKeyframeWeightUiAccess,
 * which the editor must also implement. Nothing changes when that interface, the trackpad, the
 * pose or the bone is missing.
 */
package velsafen.bbsik.addon.mixin;

import velsafen.bbsik.addon.pose.BbsikPoseTransformWeightAccess;
import velsafen.bbsik.addon.ui.pose.BbsikPoseKeyframeWeightUiAccess;

import mchorse.bbs_mod.ui.framework.elements.input.UITrackpad;
import mchorse.bbs_mod.ui.utils.pose.UIPoseEditor;
import mchorse.bbs_mod.utils.pose.Pose;
import mchorse.bbs_mod.utils.pose.PoseTransform;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = UIPoseEditor.class, remap = false)
public class UIPoseEditorPickBoneWeightMixin
{
    /**
     * Shadows the editor's own fix trackpad, whose visibility decides whether the weight trackpad
     * is shown.
     */
    @Shadow
    public UITrackpad fix;

    @Inject(method = "pickBone", at = @At("TAIL"))
    private void bbsik$afterPickBone(String bone, CallbackInfo ci)
    {
        Object self = this;

        // The access interface is added to the editor elsewhere; without it there is no trackpad
        // to update.
        if (!(self instanceof BbsikPoseKeyframeWeightUiAccess access))
        {
            return;
        }

        UITrackpad weight = access.bbsik$getWeightTrackpad();

        if (weight == null)
        {
            return;
        }

        UIPoseEditor editor = (UIPoseEditor) self;
        Pose pose = editor.getPose();

        // With no pose or no bone picked, both the visibility and the value are left as they were.
        if (pose == null || bone == null)
        {
            return;
        }

        /* Only show while the fix trackpad is visible. */
        weight.setVisible(this.fix != null && this.fix.isVisible());

        // A bone missing from the pose, or a transform without the weight interface, shows 1, the
        // same default weight a transform starts with.
        PoseTransform t = pose.get(bone);

        if (t instanceof BbsikPoseTransformWeightAccess w)
        {
            weight.setValue(w.bbsik$getWeight());
        }
        else
        {
            weight.setValue(1D);
        }
    }
}
