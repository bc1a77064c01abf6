/*
 * Adds an IK editor section to the general form panel's options list, hidden when the panel is
 * built. Each time startEdit runs, the section is shown only for a ModelForm whose model id
 * IKConfigIO reports as a Blockbench model. It is then given that model's IKConfig and the bone
 * names of the loaded model, and the options list is resized so the layout follows the visibility
 * change.
 */
package velsafen.bbsik.addon.mixin;

import velsafen.bbsik.addon.ik.IKConfig;
import velsafen.bbsik.addon.ik.IKConfigIO;
import velsafen.bbsik.addon.ui.ik.UIIKSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mchorse.bbs_mod.cubic.ModelInstance;
import mchorse.bbs_mod.cubic.data.model.Model;
import mchorse.bbs_mod.forms.forms.Form;
import mchorse.bbs_mod.forms.forms.ModelForm;
import mchorse.bbs_mod.forms.renderers.ModelFormRenderer;
import mchorse.bbs_mod.ui.forms.editors.panels.UIFormPanel;
import mchorse.bbs_mod.ui.forms.editors.panels.UIGeneralFormPanel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects the BBSIK editor section into the General form panel.
 * The section is only shown for Blockbench model forms.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = UIGeneralFormPanel.class, remap = false)
public class UIGeneralFormPanelMixin
{
    /**
     * One section per panel, created in the constructor hook and reused by every later startEdit.
     */
    @Unique
    private UIIKSection bbsik$ikSection;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void bbsik$init(CallbackInfo ci)
    {
        UIFormPanel<?> panel = (UIFormPanel<?>) (Object) this;

        bbsik$ikSection = new UIIKSection();
        // Hidden until startEdit confirms a matching form, so the section is not shown for forms
        // it does not apply to.
        bbsik$ikSection.setVisible(false);

        panel.options.add(bbsik$ikSection.marginTop(12));
        // Resized right away so the options list accounts for the newly added child.
        panel.options.resize();
    }

    @Inject(method = "startEdit", at = @At("TAIL"))
    private void bbsik$startEdit(Form form, CallbackInfo ci)
    {
        UIFormPanel<?> panel = (UIFormPanel<?>) (Object) this;

        // Any form other than a ModelForm hides the section, so a section shown for an earlier
        // form does not stay visible.
        if (!(form instanceof ModelForm modelForm))
        {
            bbsik$ikSection.setVisible(false);
            return;
        }

        String modelId = modelForm.model.get();
        if (!IKConfigIO.isBlockbenchModel(modelId))
        {
            bbsik$ikSection.setVisible(false);
            return;
        }

        // The config is read once per startEdit call, so edits made on disk are picked up the next
        // time editing starts.
        IKConfig cfg = IKConfigIO.read(modelId);

        /* Bone list comes from the loaded model, if there is one. */
        ModelInstance instance = ModelFormRenderer.getModel(modelForm);
        // The bone list stays empty when the model is not loaded yet or its model is not a Model,
        // and the section still opens with the config.
        List<String> bones = Collections.emptyList();
        if (instance != null && instance.model instanceof Model)
        {
            // The group keys are copied into a new list, so the section does not hold onto the
            // model's own collection.
            bones = new ArrayList<>(instance.model.getAllGroupKeys());
        }

        bbsik$ikSection.setVisible(true);
        bbsik$ikSection.setContext(modelId, bones, cfg);
        // Resized after the visibility change so the options list lays out around the shown
        // section.
        panel.options.resize();
    }
}
