/*
 * Reads and writes a per-transform weight on PoseTransform; the editor passes values already
 * clamped to 0..1.
 */
package velsafen.bbsik.addon.pose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Mixin accessor for {@link mchorse.bbs_mod.utils.pose.PoseTransform}.
 */
@Environment(value = EnvType.CLIENT)
public interface BbsikPoseTransformWeightAccess
{
    float bbsik$getWeight();

    void bbsik$setWeight(float weight);
}
