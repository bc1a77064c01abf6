/*
 * Clears IKRuntime's cached IK configs and its pole continuity state at the start of every
 * ModelManager reload, so the IK runtime does not reuse data built from models loaded before the
 * reload.
 */
package velsafen.bbsik.addon.mixin;

import velsafen.bbsik.addon.ik.runtime.IKRuntime;

import mchorse.bbs_mod.cubic.model.ModelManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = ModelManager.class, remap = false)
public class ModelManagerReloadMixin
{
    /**
     * At HEAD, both caches are emptied before reload does any of its own work; require = 0 lets
     * Mixin accept the reload method not being found.
     */
    @Inject(method = "reload", at = @At("HEAD"), require = 0)
    private void bbsik$clearIkConfigCacheOnReload(CallbackInfo ci)
    {
        /*
         * Drop BBSIK's cached IK configs and pole continuity state on reload.
         */
        IKRuntime.clearCache();
        IKRuntime.clearPoleContinuity();
    }
}
