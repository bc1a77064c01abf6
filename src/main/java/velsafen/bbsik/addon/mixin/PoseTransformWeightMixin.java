/*
 * Gives every PoseTransform a weight between 0 and 1, exposed through
 * BbsikPoseTransformWeightAccess, and keeps it in step with the transform's own operations.
 * identity resets the weight to 1, copy takes the source's weight, and both lerp forms blend it.
 * toData and fromData store it under the "bbsik_weight" key, and equals also requires matching
 * weights. Values from setters, copies, blends and data all pass through normalize01, which clamps
 * to [0,1] and snaps values within 1e-6 of either end onto that end.
 */
package velsafen.bbsik.addon.mixin;

import velsafen.bbsik.addon.pose.BbsikPoseTransformWeightAccess;

import mchorse.bbs_mod.data.types.MapType;
import mchorse.bbs_mod.utils.interps.IInterp;
import mchorse.bbs_mod.utils.interps.Lerps;
import mchorse.bbs_mod.utils.pose.PoseTransform;
import mchorse.bbs_mod.utils.pose.Transform;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(value = PoseTransform.class, remap = false)
public class PoseTransformWeightMixin implements BbsikPoseTransformWeightAccess
{
    /**
     * Starts at full weight, so new transforms and those read from data without the key behave as
     * fully weighted.
     */
    @Unique
    private float bbsik$weight = 1.0F;

    @Unique
    private static final String BBSIK_WEIGHT_KEY = "bbsik_weight";

    /**
     * Tolerance used by normalize01 to snap near-0 and near-1 values to exact 0 and 1; this keeps
     * the toData check and the exact equals comparison stable.
     */
    @Unique
    private static final float BBSIK_WEIGHT_EPS = 1.0e-6F;

    @Override
    public float bbsik$getWeight()
    {
        return this.bbsik$weight;
    }

    @Override
    public void bbsik$setWeight(float value)
    {
        // Out-of-range input is clamped rather than rejected; for example, 1.7 is stored as 1 and
        // -0.2 as 0.
        this.bbsik$weight = bbsik$normalize01(value);
    }

    @Inject(method = "identity", at = @At("TAIL"))
    private void bbsik$identity(CallbackInfo ci)
    {
        this.bbsik$weight = 1.0F;
    }

    @Inject(method = "copy(Lmchorse/bbs_mod/utils/pose/Transform;)V", at = @At("TAIL"))
    private void bbsik$copy(Transform transform, CallbackInfo ci)
    {
        // A source without the weight interface resets this weight to 1, so a copy never keeps the
        // weight it had before.
        if (transform instanceof BbsikPoseTransformWeightAccess access)
        {
            this.bbsik$weight = bbsik$normalize01(access.bbsik$getWeight());
        }
        else
        {
            this.bbsik$weight = 1.0F;
        }
    }

    @Inject(method = "lerp(Lmchorse/bbs_mod/utils/pose/Transform;F)V", at = @At("HEAD"))
    private void bbsik$lerp(Transform transform, float a, CallbackInfo ci)
    {
        if (transform instanceof BbsikPoseTransformWeightAccess access)
        {
            // Blends from this transform's current weight toward the other's by factor a; if the
            // other transform lacks the interface, the weight is left unchanged.
            this.bbsik$weight = bbsik$normalize01(Lerps.lerp(this.bbsik$weight, access.bbsik$getWeight(), a));
        }
    }

    @Inject(method = "lerp(Lmchorse/bbs_mod/utils/pose/Transform;Lmchorse/bbs_mod/utils/pose/Transform;Lmchorse/bbs_mod/utils/pose/Transform;Lmchorse/bbs_mod/utils/pose/Transform;Lmchorse/bbs_mod/utils/interps/IInterp;F)V", at = @At("TAIL"))
    private void bbsik$lerp4(Transform preA, Transform a, Transform b, Transform postB, IInterp interp, float x, CallbackInfo ci)
    {
        // All four transforms must carry a weight; if any does not, this weight is left as it was
        // rather than half-blended.
        if (preA instanceof BbsikPoseTransformWeightAccess preAWeight
            && a instanceof BbsikPoseTransformWeightAccess aWeight
            && b instanceof BbsikPoseTransformWeightAccess bWeight
            && postB instanceof BbsikPoseTransformWeightAccess postBWeight)
        {
            // The four weights and x go into the shared IInterp.context before interpolation; the
            // double result is cast to float and normalized, so any value the curve produces
            // outside [0,1] is clamped.
            this.bbsik$weight = bbsik$normalize01((float) interp.interpolate(
                IInterp.context.set(preAWeight.bbsik$getWeight(), aWeight.bbsik$getWeight(), bWeight.bbsik$getWeight(), postBWeight.bbsik$getWeight(), x)
            ));
        }
    }

    @Inject(method = "toData", at = @At("TAIL"))
    private void bbsik$toData(MapType data, CallbackInfo ci)
    {
        if (data == null) return;

        float w = bbsik$normalize01(this.bbsik$weight);
        // Full weight is not written, so data with default weights gains no extra key and
        // fromData's default of 1 restores it exactly.
        if (w != 1.0F)
        {
            data.putFloat(BBSIK_WEIGHT_KEY, w);
        }
    }

    @Inject(method = "fromData", at = @At("TAIL"))
    private void bbsik$fromData(MapType data, CallbackInfo ci)
    {
        // Null data resets the weight to 1, so a transform read from nothing never keeps an
        // earlier weight.
        if (data == null) { this.bbsik$weight = 1.0F; return; }
        this.bbsik$weight = bbsik$normalize01(data.getFloat(BBSIK_WEIGHT_KEY, 1.0F));
    }

    @Inject(method = "equals", at = @At("RETURN"), cancellable = true)
    private void bbsik$equals(Object obj, CallbackInfoReturnable<Boolean> cir)
    {
        // This can only narrow equality; when the original equals already returned false, the
        // result stays false.
        if (!cir.getReturnValue()) return;

        if (obj instanceof BbsikPoseTransformWeightAccess access)
        {
            // Exact float comparison is dependable here because stored weights are always
            // normalized; an object without the weight interface keeps the original result.
            cir.setReturnValue(this.bbsik$weight == access.bbsik$getWeight());
        }
    }

    @Unique
    private static float bbsik$clamp01(float v)
    {
        if (v < 0.0F) return 0.0F;
        if (v > 1.0F) return 1.0F;
        return v;
    }

    @Unique
    private static float bbsik$normalize01(float v)
    {
        float c = bbsik$clamp01(v);

        // Worked cases: 0.9999995 snaps to 1, 5e-7 snaps to 0, and 0.5 passes through. NaN fails
        // both clamp comparisons and both snap checks, so it is returned unchanged.
        if (Math.abs(c) <= BBSIK_WEIGHT_EPS) return 0.0F;
        if (Math.abs(1.0F - c) <= BBSIK_WEIGHT_EPS) return 1.0F;

        return c;
    }
}
