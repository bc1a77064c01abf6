/*
 * Finds the UIIKSection among the General panel's options and opens forms in the panel with
 * startEdit. It drives the section's circulates, buttons, toggles and trackpads through helpers
 * that set a value and then call the callback. Each edit is checked in the JSON read back from the
 * model's config file. Renders of the arm fixture check that the saved chain is used or skipped.
 */
package velsafen.bbsik.addon.ui.ik;

import velsafen.bbsik.addon.ArmFixture;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import mchorse.bbs_mod.cubic.model.ModelManager;
import mchorse.bbs_mod.forms.forms.Form;
import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.forms.editors.panels.UIGeneralFormPanel;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIButton;
import mchorse.bbs_mod.ui.framework.elements.buttons.UICirculate;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIToggle;
import mchorse.bbs_mod.ui.framework.elements.input.UITrackpad;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 3: the IK section that UIGeneralFormPanelMixin puts into the form editor's General panel,
 * driven through its widgets' callbacks as a user's clicks and drags would.
 */
public class IKSectionTest
{
    /**
     * JUnit creates a new test instance for each test method by default, so each test gets a fresh
     * panel.
     */
    private final UIGeneralFormPanel panel = new UIGeneralFormPanel();

    private UIIKSection section()
    {
        for (UIElement child : this.panel.options.getChildren())
        {
            if (child instanceof UIIKSection section)
            {
                return section;
            }
        }
        throw new AssertionError("no IK section in the General panel");
    }

    private static List<String> labels(UICirculate circulate)
    {
        return circulate.getLabels().stream().map(IKey::get).toList();
    }

    private static void pick(UICirculate circulate, String label)
    {
        // Checked first so that a missing label fails with the list shown, rather than passing -1
        // to setValue.
        assertTrue(labels(circulate).contains(label), label + " in " + labels(circulate));
        circulate.setValue(labels(circulate).indexOf(label));
        circulate.callback.accept(circulate);
    }

    private static void click(UIButton button)
    {
        button.callback.accept(button);
    }

    private static void toggle(UIToggle toggle, boolean value)
    {
        toggle.setValue(value);
        toggle.callback.accept(toggle);
    }

    private static void drag(UITrackpad trackpad, double value)
    {
        trackpad.setValue(value);
        trackpad.callback.accept(value);
    }

    private static JsonObject saved(ArmFixture arm) throws Exception
    {
        // Read from disk on each call, so it shows what the section has saved so far.
        return JsonParser.parseString(Files.readString(arm.configFile().toPath())).getAsJsonObject();
    }

    @Test
    public void shownOnlyForBlockbenchModelForms()
    {
        ArmFixture arm = new ArmFixture(true).chain("ccd", "", "", "");
        assertFalse(this.section().isVisible());

        this.panel.startEdit(arm.form);
        assertTrue(this.section().isVisible());
        UIIKSection.ChainRow chain = this.section().chains.get(0);
        // The locator choices are the model's group ids in order, here root, mid, tip and target,
        // and the saved ccd solver shows as CCD.
        assertEquals(List.of("root", "mid", "tip", "target"), labels(chain.locator));
        assertEquals(3, chain.bones.size());
        assertEquals("CCD", labels(chain.solver).get(chain.solver.getValue()));

        this.panel.startEdit(new Form());
        assertFalse(this.section().isVisible());

        this.panel.startEdit(new ArmFixture(false).chain("ccd", "", "", "").form);
        assertFalse(this.section().isVisible());

        // A model that is not loaded still shows its config, with no bone names to pick from.
        ModelManager.INSTANCE.models.remove(arm.id);
        this.panel.startEdit(arm.form);
        assertTrue(this.section().isVisible());
        // With no model, the choices come only from the saved config: the locator target, and mid
        // for the second bone.
        assertEquals(List.of("target"), labels(this.section().chains.get(0).locator));
        assertEquals(List.of("mid"), labels(this.section().chains.get(0).bones.get(1).name));
    }

    @Test
    public void everyEditIsSavedAndRendered() throws Exception
    {
        // The unrelated other block must survive every save, as the expected JSON below checks.
        ArmFixture arm = new ArmFixture(true).locator(6, 10, 0).config("{\"other\": {\"keep\": [1, true]}}");
        this.panel.startEdit(arm.form);
        UIIKSection section = this.section();

        toggle(section.enabled, true);
        click(section.addChain);
        UIIKSection.ChainRow chain = section.chains.get(0);
        pick(chain.locator, "target");
        pick(chain.solver, "FABRIK");
        for (String bone : new String[] {"tip", "mid", "root"})
        {
            click(section.chains.get(0).addBone);
            List<UIIKSection.BoneRow> bones = section.chains.get(0).bones;
            // addBone appends, so the last row is the one just added; bones go in tip first.
            pick(bones.get(bones.size() - 1).name, bone);
        }
        UIIKSection.BoneRow mid = section.chains.get(0).bones.get(1);
        toggle(mid.constraints, true);
        for (UITrackpad min : new UITrackpad[] {mid.xMin, mid.yMin, mid.zMin})
        {
            drag(min, -90);
        }
        for (UITrackpad max : new UITrackpad[] {mid.xMax, mid.yMax, mid.zMax})
        {
            drag(max, 90);
        }
        toggle(mid.pole, true);
        drag(mid.poleZ, 16);

        // Bones get labels bone 1 to 3 in the order they were added, and debug is saved as false.
        // Only mid, whose constraints and pole were switched on, has those blocks, each with
        // enabled true.
        JsonObject expected = JsonParser.parseString("{\"other\": {\"keep\": [1, true]}, \"bbsik_ik\": {\"enabled\": true, \"debug\": false, \"chains\": ["
            + "{\"enabled\": true, \"locator\": \"target\", \"solver\": \"fabrik\", \"bones\": [{\"label\": \"bone 1\", \"name\": \"tip\"},"
            + " {\"label\": \"bone 2\", \"name\": \"mid\", \"constraints\": {\"enabled\": true, \"x\": {\"min\": -90, \"max\": 90},"
            + " \"y\": {\"min\": -90, \"max\": 90}, \"z\": {\"min\": -90, \"max\": 90}}, \"pole\": {\"enabled\": true, \"x\": 0, \"y\": 0, \"z\": 16}},"
            + " {\"label\": \"bone 3\", \"name\": \"root\"}]}]}}").getAsJsonObject();
        // Gson's JsonObject equality ignores member order, so only keys and values count.
        assertEquals(expected, saved(arm));

        // Moving the modified time two seconds ahead makes the file look changed to the render,
        // even on file systems with coarse timestamps.
        arm.configFile().setLastModified(arm.configFile().lastModified() + 2000L);
        arm.render();
        // The pole at z 16 bends mid to +z and the tip reaches the locator, so the saved chain is
        // used.
        assertTrue(arm.pivot(arm.mid).z > 0.01F);
        assertEquals(0F, arm.pivot(arm.tip).distance(arm.pivot(arm.target)), 1e-3F);
    }

    @Test
    public void removalsAreSavedAndAChainWithoutLocatorIsSkipped() throws Exception
    {
        ArmFixture arm = new ArmFixture(true).locator(6, 10, 0).chain("auto", "", "", "");
        arm.form.pose.get("mid").rotate.set(0, 0, 10);
        this.panel.startEdit(arm.form);
        UIIKSection section = this.section();

        // Removing the second bone row leaves two bones in the saved chain.
        click(section.chains.get(0).bones.get(1).remove);
        assertEquals(2, saved(arm).getAsJsonObject("bbsik_ik").getAsJsonArray("chains").get(0).getAsJsonObject().getAsJsonArray("bones").size());

        click(section.addChain);
        // The original chain is removed, leaving only the new one, whose locator was never picked
        // and is saved as an empty string.
        click(section.chains.get(0).remove);
        for (String bone : new String[] {"tip", "mid", "root"})
        {
            click(section.chains.get(0).addBone);
            List<UIIKSection.BoneRow> bones = section.chains.get(0).bones;
            pick(bones.get(bones.size() - 1).name, bone);
        }
        JsonObject chain = saved(arm).getAsJsonObject("bbsik_ik").getAsJsonArray("chains").get(0).getAsJsonObject();
        assertEquals(1, saved(arm).getAsJsonObject("bbsik_ik").getAsJsonArray("chains").size());
        assertEquals("", chain.get("locator").getAsString());
        assertEquals("mid", chain.getAsJsonArray("bones").get(1).getAsJsonObject().get("name").getAsString());

        arm.configFile().setLastModified(arm.configFile().lastModified() + 2000L);
        arm.render();
        // Mid keeps its animated 10 degrees, so the chain without a locator was skipped.
        assertEquals(new Vector3f(0, 0, 10), arm.mid.current.rotate);
    }
}
