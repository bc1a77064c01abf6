/*
 * One bone of an IK chain: a name plus optional per-axis limits and an optional pole position,
 * each read from and written back to a MapType. The has-flags record whether a section was
 * present, so a section absent on read stays absent on write, while the enabled flags carry that
 * section's on/off state.
 */
package velsafen.bbsik.addon.ik;

import mchorse.bbs_mod.data.types.MapType;

public class IKBoneEntry
{
    public String name = "";

    /**
     * Set only by fromData when a "constraints" map exists; it decides whether toDataWithLabel
     * writes that section at all.
     */
    public boolean hasConstraints = false;
    public boolean constraintsEnabled = false;
    public AxisConstraint x = new AxisConstraint();
    public AxisConstraint y = new AxisConstraint();
    public AxisConstraint z = new AxisConstraint();

    /**
     * Same presence rule as hasConstraints, applied to the "pole" map.
     */
    public boolean hasPole = false;
    public boolean poleEnabled = false;
    public double poleX;
    public double poleY;
    public double poleZ;

    public static IKBoneEntry fromData(MapType data)
    {
        IKBoneEntry entry = new IKBoneEntry();

        // A null map yields an entry with an empty name and neither section.
        if (data == null)
        {
            return entry;
        }

        entry.name = data.getString("name", "");

        MapType constraints = data.getMap("constraints");
        if (constraints != null)
        {
            entry.hasConstraints = true;
            // The "enabled" key defaults to true, so a section stored without it counts as
            // switched on; the pole section below follows the same rule.
            entry.constraintsEnabled = constraints.getBool("enabled", true);
            entry.x = AxisConstraint.fromData(constraints.getMap("x"));
            entry.y = AxisConstraint.fromData(constraints.getMap("y"));
            entry.z = AxisConstraint.fromData(constraints.getMap("z"));
        }

        MapType pole = data.getMap("pole");
        if (pole != null)
        {
            entry.hasPole = true;
            entry.poleEnabled = pole.getBool("enabled", true);
            entry.poleX = pole.getDouble("x");
            entry.poleY = pole.getDouble("y");
            entry.poleZ = pole.getDouble("z");
        }

        return entry;
    }

    public MapType toData()
    {
        return this.toDataWithLabel("");
    }

    public MapType toDataWithLabel(String label)
    {
        MapType out = new MapType(false);

        // The label is written only when non-empty, so toData, which passes "", writes no label
        // key; fromData never reads the label back.
        if (label != null && !label.isEmpty())
        {
            out.putString("label", label);
        }

        out.putString("name", this.name);

        if (this.hasConstraints)
        {
            MapType constraints = new MapType(false);
            constraints.putBool("enabled", this.constraintsEnabled);
            constraints.put("x", this.x.toData());
            constraints.put("y", this.y.toData());
            constraints.put("z", this.z.toData());
            out.put("constraints", constraints);
        }

        if (this.hasPole)
        {
            MapType pole = new MapType(false);
            pole.putBool("enabled", this.poleEnabled);
            pole.putDouble("x", this.poleX);
            pole.putDouble("y", this.poleY);
            pole.putDouble("z", this.poleZ);
            out.put("pole", pole);
        }

        return out;
    }
}
