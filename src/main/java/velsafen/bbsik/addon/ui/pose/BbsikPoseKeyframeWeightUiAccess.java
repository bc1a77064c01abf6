/*
 * Exposes the pose editor's weight trackpad, its label and the model id so the factory's resize
 * hook can sync and place the widgets.
 */
package velsafen.bbsik.addon.ui.pose;

import mchorse.bbs_mod.ui.framework.elements.input.UITrackpad;
import mchorse.bbs_mod.ui.framework.elements.utils.UILabel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(value = EnvType.CLIENT)
public interface BbsikPoseKeyframeWeightUiAccess
{
    UITrackpad bbsik$getWeightTrackpad();

    UILabel bbsik$getWeightLabel();

    String bbsik$getWeightModelId();
}
