/*
 * Describes one IK chain: an enabled flag, a locator string, a solver choice and an ordered list
 * of bone entries, with conversion to and from a MapType. The Solver enum maps between stored ids,
 * display names and constants, and any unrecognised or null value resolves to AUTO.
 */
package velsafen.bbsik.addon.ik;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mchorse.bbs_mod.data.types.BaseType;
import mchorse.bbs_mod.data.types.ListType;
import mchorse.bbs_mod.data.types.MapType;

public class IKChain
{
    public enum Solver
    {
        AUTO("auto", "Auto"),
        CCD("ccd", "CCD"),
        FABRIK("fabrik", "FABRIK"),
        CONSTRAINED_FABRIK("constrainedfabrik", "Constrained FABRIK");

        public final String id;
        public final String ui;

        Solver(String id, String ui)
        {
            this.id = id;
            this.ui = ui;
        }

        /**
         * Trims and lower-cases before matching, so " Constrained_FABRIK " becomes
         * CONSTRAINED_FABRIK, while "" or an unknown id falls through to AUTO.
         */
        public static Solver fromId(String id)
        {
            if (id == null) return AUTO;
            String v = id.trim().toLowerCase(Locale.ROOT);
            return switch (v)
            {
                case "ccd" -> CCD;
                case "fabrik" -> FABRIK;
                case "constrainedfabrik", "constrained_fabrik", "constrained-fabrik" -> CONSTRAINED_FABRIK;
                case "auto" -> AUTO;
                default -> AUTO;
            };
        }

        /**
         * Display names are tried first without regard to case, e.g. "constrained fabrik" matches
         * CONSTRAINED_FABRIK; anything else goes on to fromId, so an id such as "ccd" also works
         * here.
         */
        public static Solver fromUi(String ui)
        {
            if (ui == null) return AUTO;
            String v = ui.trim();
            for (Solver s : values())
            {
                if (s.ui.equalsIgnoreCase(v))
                {
                    return s;
                }
            }

            // Fall back to treating the value as a solver id
            return fromId(v);
        }
    }

    public boolean enabled = true;
    public String locator = "";
    public Solver solver = Solver.AUTO;
    public final List<IKBoneEntry> bones = new ArrayList<>();

    public static IKChain fromData(MapType data)
    {
        IKChain chain = new IKChain();

        if (data == null)
        {
            return chain;
        }

        chain.enabled = data.getBool("enabled", true);
        chain.locator = data.getString("locator", "");
        // A missing "solver" key reads as "auto".
        chain.solver = Solver.fromId(data.getString("solver", "auto"));

        ListType bones = data.getList("bones");
        if (bones != null)
        {
            for (BaseType boneType : bones)
            {
                // Entries in "bones" that are null or not maps are dropped, so the loaded list can
                // be shorter than the stored one.
                if (boneType != null && boneType.isMap())
                {
                    chain.bones.add(IKBoneEntry.fromData(boneType.asMap()));
                }
            }
        }

        return chain;
    }

    public MapType toData()
    {
        MapType out = new MapType(false);

        ListType bones = new ListType();

        for (int i = 0; i < this.bones.size(); i++)
        {
            IKBoneEntry entry = this.bones.get(i);
            // Each bone is written with a one-based label, so the third entry gets "bone 3".
            bones.add(entry.toDataWithLabel("bone " + (i + 1)));
        }

        out.putBool("enabled", this.enabled);
        out.putString("locator", this.locator);
        // A null solver is written as "auto" instead of failing on the id lookup.
        out.putString("solver", this.solver == null ? "auto" : this.solver.id);
        out.put("bones", bones);

        return out;
    }
}
