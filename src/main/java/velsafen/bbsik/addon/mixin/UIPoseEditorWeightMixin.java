package velsafen.bbsik.addon.mixin;

import velsafen.bbsik.addon.ik.runtime.IKRuntime;
import velsafen.bbsik.addon.pose.BbsikPoseTransformWeightAccess;
import velsafen.bbsik.addon.ui.pose.BbsikPoseKeyframeWeightUiAccess;

import mchorse.bbs_mod.ui.framework.elements.input.UITrackpad;
import mchorse.bbs_mod.ui.framework.elements.utils.UILabel;
import mchorse.bbs_mod.ui.utils.pose.UIPoseEditor;
import mchorse.bbs_mod.utils.pose.Pose;
import mchorse.bbs_mod.utils.pose.PoseTransform;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Syncs the IK weight trackpad with the picked bone and enables it
 * only when the selected bone is a locator.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = UIPoseEditor.class, remap = false)
public class UIPoseEditorWeightMixin
{
    @Inject(method = "pickBone", at = @At("TAIL"), require = 0)
    private void bbsik$afterPickBone(String bone, CallbackInfo ci)
    {
        Object self = this;

        if (!(self instanceof BbsikPoseKeyframeWeightUiAccess access))
        {
            return;
        }

        UILabel weightLabel = access.bbsik$getWeightLabel();
        UITrackpad weight = access.bbsik$getWeightTrackpad();

        // Both the label and the trackpad must exist, because they are toggled together below.
        if (weight == null || weightLabel == null)
        {
            return;
        }

        UIPoseEditor editor = (UIPoseEditor) self;
        Pose pose = editor.getPose();

        if (pose == null || bone == null)
        {
            return;
        }

        /* Always sync the value from the pose transform. */
        PoseTransform t = pose.get(bone);

        if (t instanceof BbsikPoseTransformWeightAccess w)
        {
            // The value is synced even when editing stays disabled, so non-locator bones still
            // show their stored weight or 1.
            weight.setValue(w.bbsik$getWeight());
        }
        else
        {
            weight.setValue(1D);
        }

        /* Only enable when the selected bone is a BBSIK locator. */
        String modelId = access.bbsik$getWeightModelId();
        // Only bones that IKRuntime reports as locators for this model id can have their weight
        // edited.
        boolean canEdit = IKRuntime.isLocatorBone(modelId, bone);

        weight.setEnabled(canEdit);

        /* Keep visibility in sync with the base editor mode (fix vs pose). */
        weightLabel.setVisible(editor.fix.isVisible());
        weight.setVisible(editor.fix.isVisible());
    }
}
