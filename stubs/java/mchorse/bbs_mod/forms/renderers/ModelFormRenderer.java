// Stand-in for the BBS mod: renders a model form; puts the form's pose on the groups, then renders the model.
package mchorse.bbs_mod.forms.renderers;

import java.util.List;
import java.util.function.Supplier;

import mchorse.bbs_mod.cubic.ModelInstance;
import mchorse.bbs_mod.cubic.data.model.Model;
import mchorse.bbs_mod.cubic.data.model.ModelGroup;
import mchorse.bbs_mod.cubic.model.ModelManager;
import mchorse.bbs_mod.forms.entities.IEntity;
import mchorse.bbs_mod.forms.forms.ModelForm;
import mchorse.bbs_mod.ui.framework.elements.utils.StencilMap;
import mchorse.bbs_mod.utils.colors.Color;
import mchorse.bbs_mod.utils.pose.Pose;
import mchorse.bbs_mod.utils.pose.PoseTransform;

import net.minecraft.class_4587;
import net.minecraft.class_5944;

public class ModelFormRenderer
{
    private final ModelForm form;

    public ModelFormRenderer(ModelForm form)
    {
        this.form = form;
    }

    public ModelForm getForm()
    {
        return this.form;
    }

    public Pose getPose()
    {
        return this.form.pose;
    }

    public static ModelInstance getModel(ModelForm form)
    {
        return ModelManager.INSTANCE.getModel(form.model.get());
    }

    public void renderModel(IEntity target, Supplier<class_5944> program, class_4587 stack, ModelInstance model, int light, int overlay, Color color, boolean ui, StencilMap stencilMap, float transition)
    {
        Pose pose = this.getPose();

        if (model.model instanceof Model cubic)
        {
            applyPose(cubic.topGroups, pose);
        }

        model.render(stack, program, color, light, overlay, stencilMap, null, null);
    }

    /* A group without a pose transform gets the identity on top of its rest transform. */
    private static void applyPose(List<ModelGroup> groups, Pose pose)
    {
        for (ModelGroup group : groups)
        {
            PoseTransform transform = pose.transforms.get(group.id);

            if (transform == null)
            {
                transform = new PoseTransform();
            }

            group.current.translate.set(transform.translate);
            group.current.rotate.set(group.initial.rotate).add(transform.rotate);
            group.current.rotate2.set(transform.rotate2);
            group.current.scale.set(group.initial.scale).mul(transform.scale);
            applyPose(group.children, pose);
        }
    }
}
