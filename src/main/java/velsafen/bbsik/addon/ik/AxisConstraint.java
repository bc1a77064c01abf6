/*
 * One axis's rotation limits as a min/max pair, defaulting to -360 and 360, kept in a MapType
 * under the keys "min" and "max".
 */
package velsafen.bbsik.addon.ik;

import mchorse.bbs_mod.data.types.MapType;

public class AxisConstraint
{
    public double min;
    public double max;

    public AxisConstraint()
    {
        this(-360D, 360D);
    }

    public AxisConstraint(double min, double max)
    {
        this.min = min;
        this.max = max;
    }

    /**
     * A null map keeps both defaults; a non-null map replaces both bounds with what getDouble
     * returns, even for a missing key.
     */
    public static AxisConstraint fromData(MapType data)
    {
        AxisConstraint c = new AxisConstraint();

        if (data != null)
        {
            c.min = data.getDouble("min");
            c.max = data.getDouble("max");
        }

        return c;
    }

    public MapType toData()
    {
        MapType out = new MapType(false);
        out.putDouble("min", this.min);
        out.putDouble("max", this.max);
        return out;
    }
}
