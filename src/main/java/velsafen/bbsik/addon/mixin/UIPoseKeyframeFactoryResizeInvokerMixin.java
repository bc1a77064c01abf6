package velsafen.bbsik.addon.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Empty, deprecated marker interface.
 */
@Deprecated
@Environment(value = EnvType.CLIENT)
public interface UIPoseKeyframeFactoryResizeInvokerMixin
{
}
