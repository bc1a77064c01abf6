/*
 * Adds an IK weight trackpad and its label to the pose keyframe editor once it is constructed, and
 * records the model id of the edited ModelForm. An edit to the trackpad takes effect only when the
 * selected group is an IK locator bone of that model and the current transform is a PoseTransform.
 * The value is then clamped to 0..1 and written, through the editor's apply helper, into each pose
 * transform that exposes the weight accessor. The widgets and the model id are exposed through
 * BbsikPoseKeyframeWeightUiAccess so the factory's resize hook can sync and place them.
 */
package velsafen.bbsik.addon.mixin;

import velsafen.bbsik.addon.ik.runtime.IKRuntime;
import velsafen.bbsik.addon.pose.BbsikPoseTransformWeightAccess;
import velsafen.bbsik.addon.ui.pose.BbsikPoseKeyframeWeightUiAccess;

import mchorse.bbs_mod.forms.FormUtils;
import mchorse.bbs_mod.forms.forms.ModelForm;
import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.elements.input.UITrackpad;
import mchorse.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import mchorse.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import mchorse.bbs_mod.ui.framework.elements.input.keyframes.factories.UIPoseKeyframeFactory;
import mchorse.bbs_mod.ui.framework.elements.utils.UILabel;
import mchorse.bbs_mod.ui.utils.UI;
import mchorse.bbs_mod.utils.keyframes.Keyframe;
import mchorse.bbs_mod.utils.pose.Pose;
import mchorse.bbs_mod.utils.pose.PoseTransform;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = UIPoseKeyframeFactory.UIPoseFactoryEditor.class, remap = false)
public class UIPoseFactoryEditorWeightMixin implements BbsikPoseKeyframeWeightUiAccess
{
    @Shadow
    private UIKeyframes editor;

    @Shadow
    private Keyframe<Pose> keyframe;

    @Unique
    private UITrackpad bbsik$weight;

    @Unique
    private UILabel bbsik$weightLabel;

    /**
     * Stays empty unless the constructor finds a ModelForm behind the keyframe's sheet; an empty
     * id is what reaches the locator-bone check in that case.
     */
    @Unique
    private String bbsik$modelId = "";

    @Inject(method = "<init>", at = @At("TAIL"))
    private void bbsik$init(UIKeyframes editor, Keyframe<Pose> keyframe, CallbackInfo ci)
    {
        // A null editor, or a keyframe without a sheet, gives a null sheet, so the model id keeps
        // its empty default.
        UIKeyframeSheet sheet = editor == null ? null : editor.getGraph().getSheet(keyframe);

        if (sheet != null && FormUtils.getForm(sheet.property) instanceof ModelForm modelForm)
        {
            String modelId = modelForm.model.get();

            // Only non-null text is stored, so this field never hands null to
            // IKRuntime.isLocatorBone.
            this.bbsik$modelId = modelId == null ? "" : modelId;
        }

        this.bbsik$weightLabel = UI.label(IKey.raw("Weight")).labelAnchor(0F, 0.5F);
        // The group is read each time the value changes, not at construction, so the check follows
        // whichever bone is currently selected.
        this.bbsik$weight = new UITrackpad(number ->
        {
            UIPoseKeyframeFactory.UIPoseFactoryEditor poseEditor = (UIPoseKeyframeFactory.UIPoseFactoryEditor) (Object) this;
            String group = poseEditor.getGroup();

            /* The weight is only applied to IK locator bones */
            if (!IKRuntime.isLocatorBone(this.bbsik$modelId, group))
            {
                return;
            }

            Object transform = poseEditor.transform.getTransform();

            if (transform instanceof PoseTransform)
            {
                this.bbsik$setWeight(number.floatValue());
            }
        });

        // The 0..1 limit matches the clamp in bbsik$setWeight, so values typed into the trackpad
        // already arrive in range.
        this.bbsik$weight.limit(0D, 1D).increment(1D).values(0.1D, 0.05D, 0.2D);
        this.bbsik$weight.tooltip(IKey.raw("Weight (0..1) — IK strength for the selected locator bone. Locked for non-locator bones."));
    }

    @Override
    public UITrackpad bbsik$getWeightTrackpad()
    {
        return this.bbsik$weight;
    }

    @Override
    public UILabel bbsik$getWeightLabel()
    {
        return this.bbsik$weightLabel;
    }

    @Override
    public String bbsik$getWeightModelId()
    {
        return this.bbsik$modelId;
    }

    @Unique
    private void bbsik$setWeight(float weight)
    {
        // Clamping also covers calls that bypass the trackpad limit, for example 1.3 becomes 1 and
        // -0.2 becomes 0.
        float clamped = weight < 0F ? 0F : (weight > 1F ? 1F : weight);

        UIPoseKeyframeFactory.UIPoseFactoryEditor poseEditor = (UIPoseKeyframeFactory.UIPoseFactoryEditor) (Object) this;
        String group = poseEditor.getGroup();

        // The shadowed editor and keyframe identify what to change; transforms that do not
        // implement the weight accessor are skipped without error.
        UIPoseKeyframeFactory.UIPoseFactoryEditor.apply(this.editor, this.keyframe, group, poseT ->
        {
            if (poseT instanceof BbsikPoseTransformWeightAccess access)
            {
                access.bbsik$setWeight(clamped);
            }
        });
    }
}
