// Stand-in for the BBS mod: a pose's per-bone transform with the "fix" amount; each method here is a mixin target.
package mchorse.bbs_mod.utils.pose;

import mchorse.bbs_mod.data.types.MapType;
import mchorse.bbs_mod.utils.interps.IInterp;
import mchorse.bbs_mod.utils.interps.Lerps;

public class PoseTransform extends Transform
{
    public float fix;

    @Override
    public void identity()
    {
        super.identity();
        this.fix = 0F;
    }

    @Override
    public void copy(Transform transform)
    {
        super.copy(transform);
        this.fix = fix(transform);
    }

    @Override
    public void lerp(Transform transform, float a)
    {
        super.lerp(transform, a);
        this.fix = Lerps.lerp(this.fix, fix(transform), a);
    }

    @Override
    public void lerp(Transform preA, Transform a, Transform b, Transform postB, IInterp interp, float x)
    {
        super.lerp(preA, a, b, postB, interp, x);
        this.fix = (float) interp.interpolate(IInterp.context.set(fix(preA), fix(a), fix(b), fix(postB), x));
    }

    @Override
    public void toData(MapType data)
    {
        super.toData(data);

        if (this.fix != 0F)
        {
            data.putFloat("fix", this.fix);
        }
    }

    @Override
    public void fromData(MapType data)
    {
        super.fromData(data);
        this.fix = data.getFloat("fix", 0F);
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj) && obj instanceof PoseTransform t && this.fix == t.fix;
    }

    /* A plain Transform counts as fix 0. */
    private static float fix(Transform transform)
    {
        return transform instanceof PoseTransform t ? t.fix : 0F;
    }
}
