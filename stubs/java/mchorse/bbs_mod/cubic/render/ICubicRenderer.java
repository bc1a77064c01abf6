// Stand-in for the BBS mod: the per-group matrix steps of the cubic renderer (positions in pixels / 16, rotations in degrees).
package mchorse.bbs_mod.cubic.render;

import mchorse.bbs_mod.cubic.data.model.ModelGroup;

import net.minecraft.class_4587;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public interface ICubicRenderer
{
    static void translateGroup(class_4587 stack, ModelGroup group)
    {
        Vector3f t = group.current.translate;

        stack.method_23760().method_23761().translate(t.x / 16F, t.y / 16F, t.z / 16F);
    }

    static void moveToGroupPivot(class_4587 stack, ModelGroup group)
    {
        Vector3f p = group.initial.translate;

        stack.method_23760().method_23761().translate(p.x / 16F, p.y / 16F, p.z / 16F);
    }

    static void rotateGroup(class_4587 stack, ModelGroup group)
    {
        Quaternionf rotation = rotation(group.current.rotate).mul(rotation(group.current.rotate2));

        stack.method_23760().method_23761().rotate(rotation);
    }

    static void scaleGroup(class_4587 stack, ModelGroup group)
    {
        Vector3f s = group.current.scale;

        stack.method_23760().method_23761().scale(s.x, s.y, s.z);
    }

    static void moveBackFromGroupPivot(class_4587 stack, ModelGroup group)
    {
        Vector3f p = group.initial.translate;

        stack.method_23760().method_23761().translate(-p.x / 16F, -p.y / 16F, -p.z / 16F);
    }

    private static Quaternionf rotation(Vector3f degrees)
    {
        return new Quaternionf().rotationZYX((float) Math.toRadians(degrees.z), (float) Math.toRadians(degrees.y), (float) Math.toRadians(degrees.x));
    }
}
