/*
 * Runs IK once per renderModel call and draws the IK debug overlay right after the model itself is
 * rendered. At the start of renderModel, the HEAD hook resets the once-flag, the saved matrix and
 * IKVisualDebugContext. When getPose returns, the per-locator weights read from the pose go into
 * IKPoseWeightContext. Just before the model's render call, IKRuntime.apply runs and the stack's
 * current matrix is copied. Just after that call, IKVisualDebugRenderer draws with the copied
 * matrix. Both render overloads, with and without a Link argument, get the same pair of hooks, and
 * the once-flag stops a second apply if both are reached.
 */
package velsafen.bbsik.addon.mixin;

import velsafen.bbsik.addon.ik.runtime.IKPoseWeightContext;
import velsafen.bbsik.addon.ik.runtime.IKRuntime;
import velsafen.bbsik.addon.ik.runtime.IKVisualDebugContext;
import velsafen.bbsik.addon.ik.runtime.IKVisualDebugRenderer;
import velsafen.bbsik.addon.pose.BbsikPoseTransformWeightAccess;

import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import mchorse.bbs_mod.cubic.ModelInstance;
import mchorse.bbs_mod.forms.entities.IEntity;
import mchorse.bbs_mod.forms.forms.ModelForm;
import mchorse.bbs_mod.forms.renderers.ModelFormRenderer;
import mchorse.bbs_mod.ui.framework.elements.utils.StencilMap;
import mchorse.bbs_mod.utils.colors.Color;
import mchorse.bbs_mod.utils.pose.Pose;
import mchorse.bbs_mod.utils.pose.PoseTransform;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_5944;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(value = ModelFormRenderer.class, remap = false)
public class ModelFormRendererMixin
{
    /**
     * Guards against applying IK more than once per renderModel call.
     */
    @Unique
    private boolean bbsik$ikAppliedThisRender;

    /**
     * Copy of the pose stack's matrix, taken just before the model renders and read by the debug
     * renderer just after it; it stays null if the stack was null or no before-render hook ran in
     * this call.
     */
    @Unique
    private Matrix4f bbsik$visualDebugMatrix;

    /**
     * require = 0 lets Mixin accept zero matches for this hook instead of failing, which holds for
     * every renderModel hook in this class.
     */
    @Inject(method = "renderModel", at = @At("HEAD"), require = 0)
    private void bbsik$resetApplyIkOnce(IEntity target, Supplier<class_5944> program, class_4587 stack, ModelInstance model, int light, int overlay, Color color, boolean ui, StencilMap stencilMap, float transition, CallbackInfo ci)
    {
        // Reset at HEAD so the flag from the previous renderModel call on this renderer cannot
        // block IK in this one.
        this.bbsik$ikAppliedThisRender = false;
        this.bbsik$visualDebugMatrix = null;
        // Clearing the debug context here means an overlay only shows data gathered during the
        // current call.
        IKVisualDebugContext.clear();
    }

    /**
     * Apply IK once per renderModel call, before the nested render() call.
     */
    @Unique
    private void bbsik$applyIkOnce(ModelInstance model)
    {
        // Both before-render hooks call this method, so a call that reaches both overloads still
        // applies IK only once.
        if (this.bbsik$ikAppliedThisRender)
        {
            return;
        }

        // The flag is set before apply, so an exception thrown by IKRuntime.apply still counts as
        // applied and is not retried within the same call.
        this.bbsik$ikAppliedThisRender = true;

        try
        {
            // Any weights captured by the getPose hook are read here while the context still holds
            // them; the finally block drops them whether or not apply throws.
            IKRuntime.apply(model);
        }
        finally
        {
            // Weight context is only useful while we apply IK.
            IKPoseWeightContext.clear();
        }
    }

    /**
     * Capture the per-locator weights from the returned Pose.
     *
     * BBSIK stores its per-locator weight into PoseTransform (see PoseTransformWeightMixin).
     */
    @Inject(method = "getPose", at = @At("RETURN"), require = 0)
    private void bbsik$captureLocatorWeights(CallbackInfoReturnable<Pose> cir)
    {
        /*
         * Always clear first to avoid stale weights leaking between models.
         */
        IKPoseWeightContext.clear();

        // Casting through Object is how the mixin reaches the target class's own getForm method.
        ModelForm form = ((ModelFormRenderer) (Object) this).getForm();
        if (form == null)
        {
            return;
        }

        // The model id keys both the IK lookup and the weight context, so IKRuntime can match the
        // weights to this model's config.
        String modelId = form.model.get();

        if (!IKRuntime.isEnabledForModel(modelId))
        {
            /*
             * Nothing to do if this model is not configured with IK.
             */
            return;
        }

        Pose pose = cir.getReturnValue();
        if (pose == null)
        {
            return;
        }

        // Weights are collected only for locators that IKRuntime reports as enabled; other bones
        // in the pose are ignored.
        List<String> locators = IKRuntime.getEnabledLocators(modelId);
        if (locators.isEmpty())
        {
            return;
        }

        // Capacity is twice the locator count, so all entries fit under HashMap's default 0.75
        // load factor without a rehash; for example, 3 locators request 6, which HashMap rounds up
        // to 8 with a threshold of 6.
        HashMap<String, Float> weights = new HashMap<>(locators.size() * 2);

        for (String locator : locators)
        {
            // A locator missing from the pose, or whose transform lacks the weight interface,
            // keeps the default weight of 1.
            PoseTransform t = pose.transforms.get(locator);

            float w = 1.0F;

            if (t instanceof BbsikPoseTransformWeightAccess access)
            {
                w = access.bbsik$getWeight();
            }

            weights.put(locator, w);
        }

        // The map lives in the context only until IKRuntime.apply finishes, after which
        // bbsik$applyIkOnce clears it.
        IKPoseWeightContext.set(modelId, weights);
    }

    @Inject(method = "renderModel", at = @At(value = "INVOKE", target = "Lmchorse/bbs_mod/cubic/ModelInstance;render(Lnet/minecraft/class_4587;Ljava/util/function/Supplier;Lmchorse/bbs_mod/utils/colors/Color;IILmchorse/bbs_mod/ui/framework/elements/utils/StencilMap;Lmchorse/bbs_mod/obj/shapes/ShapeKeys;Lmchorse/bbs_mod/resources/Link;)V", shift = At.Shift.BEFORE), require = 0)
    private void bbsik$applyIkBeforeRender(IEntity target, Supplier<class_5944> program, class_4587 stack, ModelInstance model, int light, int overlay, Color color, boolean ui, StencilMap stencilMap, float transition, CallbackInfo ci)
    {
        this.bbsik$applyIkOnce(model);

        if (stack != null)
        {
            // A new Matrix4f copies the values, so later pushes or changes to the stack during the
            // model render do not alter what the debug overlay uses.
            this.bbsik$visualDebugMatrix = new Matrix4f(stack.method_23760().method_23761());
        }
    }

    @Inject(method = "renderModel", at = @At(value = "INVOKE", target = "Lmchorse/bbs_mod/cubic/ModelInstance;render(Lnet/minecraft/class_4587;Ljava/util/function/Supplier;Lmchorse/bbs_mod/utils/colors/Color;IILmchorse/bbs_mod/ui/framework/elements/utils/StencilMap;Lmchorse/bbs_mod/obj/shapes/ShapeKeys;Lmchorse/bbs_mod/resources/Link;)V", shift = At.Shift.AFTER), require = 0)
    private void bbsik$visualDebugAfterRender(IEntity target, Supplier<class_5944> program, class_4587 stack, ModelInstance model, int light, int overlay, Color color, boolean ui, StencilMap stencilMap, float transition, CallbackInfo ci)
    {
        // Runs after the model render, with whatever matrix was saved; this is null if the stack
        // was null or no before-render hook ran.
        IKVisualDebugRenderer.render(this.bbsik$visualDebugMatrix);
    }

    /**
     * Same hooks for the render overload without the Link parameter.
     */
    @Inject(method = "renderModel", at = @At(value = "INVOKE", target = "Lmchorse/bbs_mod/cubic/ModelInstance;render(Lnet/minecraft/class_4587;Ljava/util/function/Supplier;Lmchorse/bbs_mod/utils/colors/Color;IILmchorse/bbs_mod/ui/framework/elements/utils/StencilMap;Lmchorse/bbs_mod/obj/shapes/ShapeKeys;)V", shift = At.Shift.BEFORE), require = 0)
    private void bbsik$applyIkBeforeRender$noLink(IEntity target, Supplier<class_5944> program, class_4587 stack, ModelInstance model, int light, int overlay, Color color, boolean ui, StencilMap stencilMap, float transition, CallbackInfo ci)
    {
        // Mirrors the Link overload; the shared once-flag keeps IK to a single apply per
        // renderModel call.
        this.bbsik$applyIkOnce(model);

        if (stack != null)
        {
            this.bbsik$visualDebugMatrix = new Matrix4f(stack.method_23760().method_23761());
        }
    }

    @Inject(method = "renderModel", at = @At(value = "INVOKE", target = "Lmchorse/bbs_mod/cubic/ModelInstance;render(Lnet/minecraft/class_4587;Ljava/util/function/Supplier;Lmchorse/bbs_mod/utils/colors/Color;IILmchorse/bbs_mod/ui/framework/elements/utils/StencilMap;Lmchorse/bbs_mod/obj/shapes/ShapeKeys;)V", shift = At.Shift.AFTER), require = 0)
    private void bbsik$visualDebugAfterRender$noLink(IEntity target, Supplier<class_5944> program, class_4587 stack, ModelInstance model, int light, int overlay, Color color, boolean ui, StencilMap stencilMap, float transition, CallbackInfo ci)
    {
        // Same debug draw as the Link overload, using the matrix saved by whichever before-render
        // hook ran.
        IKVisualDebugRenderer.render(this.bbsik$visualDebugMatrix);
    }
}
