// Stand-in for the BBS mod: a translate (pixels), scale and two rotations (degrees) with copy, lerp and data.
package mchorse.bbs_mod.utils.pose;

import java.util.Objects;

import mchorse.bbs_mod.data.types.MapType;
import mchorse.bbs_mod.utils.interps.IInterp;

import org.joml.Vector3f;

public class Transform
{
    public final Vector3f translate = new Vector3f();
    public final Vector3f scale = new Vector3f(1F, 1F, 1F);
    public final Vector3f rotate = new Vector3f();
    public final Vector3f rotate2 = new Vector3f();

    public void identity()
    {
        this.translate.set(0F);
        this.scale.set(1F);
        this.rotate.set(0F);
        this.rotate2.set(0F);
    }

    public void copy(Transform transform)
    {
        this.translate.set(transform.translate);
        this.scale.set(transform.scale);
        this.rotate.set(transform.rotate);
        this.rotate2.set(transform.rotate2);
    }

    public void lerp(Transform transform, float a)
    {
        this.translate.lerp(transform.translate, a);
        this.scale.lerp(transform.scale, a);
        this.rotate.lerp(transform.rotate, a);
        this.rotate2.lerp(transform.rotate2, a);
    }

    public void lerp(Transform preA, Transform a, Transform b, Transform postB, IInterp interp, float x)
    {
        lerp(this.translate, preA.translate, a.translate, b.translate, postB.translate, interp, x);
        lerp(this.scale, preA.scale, a.scale, b.scale, postB.scale, interp, x);
        lerp(this.rotate, preA.rotate, a.rotate, b.rotate, postB.rotate, interp, x);
        lerp(this.rotate2, preA.rotate2, a.rotate2, b.rotate2, postB.rotate2, interp, x);
    }

    public void toData(MapType data)
    {
        data.put("translate", toData(this.translate));
        data.put("scale", toData(this.scale));
        data.put("rotate", toData(this.rotate));
        data.put("rotate2", toData(this.rotate2));
    }

    /* Missing vectors keep their identity values. */
    public void fromData(MapType data)
    {
        this.identity();
        fromData(data.getMap("translate"), this.translate);
        fromData(data.getMap("scale"), this.scale);
        fromData(data.getMap("rotate"), this.rotate);
        fromData(data.getMap("rotate2"), this.rotate2);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Transform t
            && this.translate.equals(t.translate)
            && this.scale.equals(t.scale)
            && this.rotate.equals(t.rotate)
            && this.rotate2.equals(t.rotate2);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.translate, this.scale, this.rotate, this.rotate2);
    }

    private static void lerp(Vector3f out, Vector3f preA, Vector3f a, Vector3f b, Vector3f postB, IInterp interp, float x)
    {
        out.x = (float) interp.interpolate(IInterp.context.set(preA.x, a.x, b.x, postB.x, x));
        out.y = (float) interp.interpolate(IInterp.context.set(preA.y, a.y, b.y, postB.y, x));
        out.z = (float) interp.interpolate(IInterp.context.set(preA.z, a.z, b.z, postB.z, x));
    }

    private static MapType toData(Vector3f vector)
    {
        MapType data = new MapType();

        data.putFloat("x", vector.x);
        data.putFloat("y", vector.y);
        data.putFloat("z", vector.z);

        return data;
    }

    private static void fromData(MapType data, Vector3f vector)
    {
        if (data != null)
        {
            vector.set(data.getFloat("x", vector.x), data.getFloat("y", vector.y), data.getFloat("z", vector.z));
        }
    }
}
