package velsafen.bbsik.addon.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/*
 * No-op compatibility marker interface.
 */
@Deprecated
@Environment(EnvType.CLIENT)
public interface UIKeyframeFactorySuperResizeAccessor
{
}
