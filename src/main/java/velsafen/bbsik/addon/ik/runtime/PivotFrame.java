package velsafen.bbsik.addon.ik.runtime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pivot frame: a position together with the rotation of its parent space.
 */
@Environment(EnvType.CLIENT)
public record PivotFrame(Vector3f position, Quaternionf parentRotation) {}
