package velsafen.bbsik.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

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
 * Does the host's part and no more: an assets folder with a three-bone arm (upper, forearm, hand)
 * and a locator bone, one render of its model form, then the arm's rotations. Started through
 * the loader stand-in, which has already applied the mod's mixins and called its entrypoint.
 */
public class ArmExample
{
    private static final String CONFIG = """
        {
          "textures": {"skin": "arm.png"},
          "bbsik_ik": {
            "enabled": true,
            "chains": [
              {"locator": "target", "solver": "auto", "bones": [{"name": "hand"}, {"name": "forearm"}, {"name": "upper"}]}
            ]
          }
        }
        """;

    public static void main(String[] args) throws Exception
    {
        File assets = Files.createTempDirectory("bbsik-example").toFile();
        File folder = new File(assets, "models/arm");
        folder.mkdirs();
        Files.writeString(new File(folder, "arm.bbs.json").toPath(), "{}", StandardCharsets.UTF_8);
        Files.writeString(new File(folder, "config.json").toPath(), CONFIG, StandardCharsets.UTF_8);
        BBSMod.setAssetsFolder(assets);

        // The host's model loader is not rebuilt, so the model is made here: pivots in pixels.
        Model model = new Model();
        ModelGroup upper = group("upper", 0, 0, 0);
        ModelGroup forearm = group("forearm", 0, 8, 0);
        ModelGroup hand = group("hand", 0, 16, 0);
        upper.children.add(forearm);
        forearm.children.add(hand);
        model.topGroups.add(upper);
        model.topGroups.add(group("target", 8, 12, 4));

        ModelInstance instance = new ModelInstance("arm", model);
        ModelManager.INSTANCE.models.put("arm", instance);

        ModelForm form = new ModelForm();
        form.model.set("arm");
        new ModelFormRenderer(form).renderModel(null, null, new class_4587(), instance, 0, 0, null, false, null, 0F);

        for (ModelGroup bone : new ModelGroup[] {upper, forearm, hand})
        {
            Vector3f r = bone.current.rotate;
            System.out.println(String.format(Locale.ROOT, "%-8s rotate = (%.2f, %.2f, %.2f)", bone.id, r.x, r.y, r.z));
        }

        Vector3f effector = pivot(upper, "hand", new class_4587());
        Vector3f locator = new Vector3f(8, 12, 4).div(16F);
        System.out.println(String.format(Locale.ROOT, "effector to locator: %.5f", effector.distance(locator)));
    }

    private static ModelGroup group(String id, float x, float y, float z)
    {
        ModelGroup group = new ModelGroup(id);
        group.initial.translate.set(x, y, z);
        return group;
    }

    /**
     * Walks the groups with the renderer's own steps and returns the pivot of the named group.
     */
    private static Vector3f pivot(ModelGroup group, String id, class_4587 stack)
    {
        stack.method_22903();
        ICubicRenderer.translateGroup(stack, group);
        ICubicRenderer.moveToGroupPivot(stack, group);
        Vector3f found = group.id.equals(id) ? stack.method_23760().method_23761().getTranslation(new Vector3f()) : null;
        ICubicRenderer.rotateGroup(stack, group);
        ICubicRenderer.scaleGroup(stack, group);
        ICubicRenderer.moveBackFromGroupPivot(stack, group);

        for (ModelGroup child : group.children)
        {
            if (found == null)
            {
                found = pivot(child, id, stack);
            }
        }

        stack.method_22909();
        return found;
    }
}
