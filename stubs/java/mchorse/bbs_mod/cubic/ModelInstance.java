// Stand-in for the BBS mod: a loaded model; rendering walks the groups with the renderer steps and draws nothing.
package mchorse.bbs_mod.cubic;

import java.util.List;
import java.util.function.Supplier;

import mchorse.bbs_mod.cubic.data.model.Model;
import mchorse.bbs_mod.cubic.data.model.ModelGroup;
import mchorse.bbs_mod.cubic.render.ICubicRenderer;
import mchorse.bbs_mod.obj.shapes.ShapeKeys;
import mchorse.bbs_mod.resources.Link;
import mchorse.bbs_mod.ui.framework.elements.utils.StencilMap;
import mchorse.bbs_mod.utils.colors.Color;

import net.minecraft.class_4587;
import net.minecraft.class_5944;

public class ModelInstance
{
    public String id;
    public IModel model;

    public ModelInstance(String id, IModel model)
    {
        this.id = id;
        this.model = model;
    }

    /**
     * Unlike the BBS mod, this ignores program, color, light, overlay, stencil map, keys and
     * texture and only moves the stack; a model that is not a cubic Model is skipped.
     */
    public void render(class_4587 stack, Supplier<class_5944> program, Color color, int light, int overlay, StencilMap stencilMap, ShapeKeys keys, Link texture)
    {
        if (this.model instanceof Model cubic)
        {
            walk(stack, cubic.topGroups);
        }
    }

    public void render(class_4587 stack, Supplier<class_5944> program, Color color, int light, int overlay, StencilMap stencilMap, ShapeKeys keys)
    {
        this.render(stack, program, color, light, overlay, stencilMap, keys, null);
    }

    private static void walk(class_4587 stack, List<ModelGroup> groups)
    {
        for (ModelGroup group : groups)
        {
            stack.method_22903();
            ICubicRenderer.translateGroup(stack, group);
            ICubicRenderer.moveToGroupPivot(stack, group);
            ICubicRenderer.rotateGroup(stack, group);
            ICubicRenderer.scaleGroup(stack, group);
            ICubicRenderer.moveBackFromGroupPivot(stack, group);
            walk(stack, group.children);
            stack.method_22909();
        }
    }
}
