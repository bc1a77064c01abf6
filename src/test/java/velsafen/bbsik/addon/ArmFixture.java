/*
 * Builds a small test arm and a locator group, registers it with ModelManager under a fresh id,
 * and gives tests helpers to write its config.json, move the locator, render once and read back a
 * group's pivot. All fixtures share one temporary assets folder, created and handed to BBSMod in
 * the static block, but each fixture gets its own models/<id> folder, so tests do not see each
 * other's files. Reading ASSETS or building a fixture is what runs that static block.
 */
package velsafen.bbsik.addon;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import mchorse.bbs_mod.BBSMod;
import mchorse.bbs_mod.cubic.ModelInstance;
import mchorse.bbs_mod.cubic.data.model.Model;
import mchorse.bbs_mod.cubic.data.model.ModelGroup;
import mchorse.bbs_mod.cubic.model.ModelManager;
import mchorse.bbs_mod.cubic.render.ICubicRenderer;
import mchorse.bbs_mod.forms.forms.ModelForm;
import mchorse.bbs_mod.forms.renderers.ModelFormRenderer;

import net.minecraft.class_4587;

import org.joml.Vector3f;

/**
 * Test model: root (pivot 0,0,0) -> mid (0,8,0) -> tip (0,16,0) plus a top-level locator bone
 * "target", in an assets folder shared by all tests, registered with the model manager as the
 * host's loader would.
 */
public class ArmFixture
{
    public static final File ASSETS;
    /**
     * incrementAndGet starts at 1, so ids run "arm1", "arm2" and so on, and no two fixtures in one
     * JVM share a manager entry or a folder.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    static
    {
        try
        {
            // createTempDirectory throws the checked IOException, which a static initializer
            // cannot throw, so it is wrapped and class initialization fails instead.
            ASSETS = Files.createTempDirectory("bbsik-assets").toFile();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }

        // The IO tests write config.json under this folder by hand and expect IKConfigIO to find
        // it by model id alone.
        BBSMod.setAssetsFolder(ASSETS);
    }

    public final String id;
    public final File folder;
    public final Model model = new Model();
    public final ModelGroup root = new ModelGroup("root");
    public final ModelGroup mid = new ModelGroup("mid");
    public final ModelGroup tip = new ModelGroup("tip");
    public final ModelGroup target = new ModelGroup("target");
    public final ModelInstance instance;
    public final ModelForm form = new ModelForm();
    public final ModelFormRenderer renderer;

    /**
     * The blockbench flag decides whether a .bbs.json file goes into the folder, the file
     * IKConfigIOTest shows isBlockbenchModel looking for.
     */
    public ArmFixture(boolean blockbench)
    {
        this.id = "arm" + COUNTER.incrementAndGet();
        this.folder = new File(ASSETS, "models/" + this.id);
        this.folder.mkdirs();

        if (blockbench)
        {
            write(new File(this.folder, this.id + ".bbs.json"), "{}");
        }

        // Translates are in pixels, matching the pivots in the class comment; root keeps its
        // default translate.
        this.mid.initial.translate.set(0, 8, 0);
        this.tip.initial.translate.set(0, 16, 0);
        this.root.children.add(this.mid);
        this.mid.children.add(this.tip);
        this.model.topGroups.add(this.root);
        // target is a second top group rather than a child, so no rotation of the chain moves it.
        this.model.topGroups.add(this.target);

        this.instance = new ModelInstance(this.id, this.model);
        // Putting the instance into the manager's map under the id makes the model known without
        // loading anything from disk.
        ModelManager.INSTANCE.models.put(this.id, this.instance);
        this.form.model.set(this.id);
        this.renderer = new ModelFormRenderer(this.form);
    }

    /**
     * Writes config.json and moves its modified time past the previous one, as a later save would.
     */
    public ArmFixture config(String json)
    {
        File file = this.configFile();
        // A first write has no earlier time, so before is 0 and the max below keeps the file's own
        // time.
        long before = file.exists() ? file.lastModified() : 0L;
        write(file, json);
        // Example: if the old time was 10000 ms and the rewrite lands in the same clock tick,
        // max(12000, 10000) sets 12000, so the new time is at least 2 s past the old one.
        file.setLastModified(Math.max(before + 2000L, file.lastModified()));
        return this;
    }

    /**
     * A config with IK on and one chain over tip, mid, root (effector first) toward "target";
     * bones holds the three bone objects' extra members, e.g. "" or ", \"pole\": {...}".
     */
    public ArmFixture chain(String solver, String tipExtra, String midExtra, String rootExtra)
    {
        // "other": 1 sits outside bbsik_ik so tests can check it survives a merge; each extra is
        // pasted right after the name, so a non-empty one must begin with a comma.
        return this.config("{\"other\": 1, \"bbsik_ik\": {\"enabled\": true, \"chains\": [{\"locator\": \"target\", \"solver\": \"" + solver + "\", \"bones\": ["
            + "{\"name\": \"tip\"" + tipExtra + "}, {\"name\": \"mid\"" + midExtra + "}, {\"name\": \"root\"" + rootExtra + "}]}]}}");
    }

    public File configFile()
    {
        return new File(this.folder, "config.json");
    }

    public ArmFixture locator(float x, float y, float z)
    {
        // Returns this so it chains after chain(...) or config(...).
        this.target.initial.translate.set(x, y, z);
        return this;
    }

    public void render()
    {
        this.renderer.renderModel(null, null, new class_4587(), this.instance, 0, 0, null, false, null, 0F);
    }

    /**
     * Pivot of a group in model space (pixels / 16), walked with the renderer's own steps.
     */
    public Vector3f pivot(ModelGroup wanted)
    {
        // Starting at NaN means a group not in the tree leaves NaN in every component, so a
        // distance check on it fails instead of reading as the origin.
        Vector3f out = new Vector3f(Float.NaN);
        for (ModelGroup group : this.model.topGroups)
        {
            // Each top group starts from a fresh stack, so target's pivot does not pick up any of
            // root's transforms.
            walk(new class_4587(), group, wanted, out);
        }
        return out;
    }

    private static void walk(class_4587 stack, ModelGroup group, ModelGroup wanted, Vector3f out)
    {
        stack.method_22903();
        ICubicRenderer.translateGroup(stack, group);
        ICubicRenderer.moveToGroupPivot(stack, group);
        if (group == wanted)
        {
            // The translation is taken after moving to the pivot but before rotating and scaling,
            // so a group's own rotation does not move its pivot; only its parents' rotations do.
            stack.method_23760().method_23761().getTranslation(out);
        }
        // These steps still run after the capture so the children inherit this group's rotation
        // and scale.
        ICubicRenderer.rotateGroup(stack, group);
        ICubicRenderer.scaleGroup(stack, group);
        ICubicRenderer.moveBackFromGroupPivot(stack, group);
        for (ModelGroup child : group.children)
        {
            walk(stack, child, wanted, out);
        }
        // Paired with method_22903 at the top, so each sibling starts from its parent's state
        // rather than from the previous sibling's.
        stack.method_22909();
    }

    public static void write(File file, String text)
    {
        try
        {
            // Creating the parent folders lets callers write into a models/<id> folder that does
            // not exist yet, as IKConfigIOTest.newModel does.
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
