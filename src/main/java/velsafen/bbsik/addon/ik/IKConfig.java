/*
 * Holds a model's whole IK setup: master enabled and debug flags and a list of chains. fromRoot
 * reads it from the section under IKConstants.IK_KEY of a config root, and toSectionData produces
 * only the section's contents, which the caller places under that key.
 */
package velsafen.bbsik.addon.ik;

import java.util.ArrayList;
import java.util.List;

import mchorse.bbs_mod.data.types.BaseType;
import mchorse.bbs_mod.data.types.ListType;
import mchorse.bbs_mod.data.types.MapType;

public class IKConfig
{
    public boolean enabled = false;
    public boolean debug = false;
    public final List<IKChain> chains = new ArrayList<>();

    public static IKConfig fromRoot(MapType root)
    {
        IKConfig cfg = new IKConfig();

        // Without a root or without the section, the result has IK disabled, debug off and no
        // chains.
        if (root == null || !root.has(IKConstants.IK_KEY, 0))
        {
            return cfg;
        }

        MapType data = root.getMap(IKConstants.IK_KEY);
        cfg.enabled = data.getBool("enabled", false);
        cfg.debug = data.getBool("debug", false);

        ListType chains = data.getList("chains");
        if (chains != null)
        {
            for (BaseType chainType : chains)
            {
                // Chain entries that are null or not maps are skipped.
                if (chainType != null && chainType.isMap())
                {
                    cfg.chains.add(IKChain.fromData(chainType.asMap()));
                }
            }
        }

        return cfg;
    }

    public MapType toSectionData()
    {
        MapType out = new MapType(false);

        ListType chains = new ListType();
        for (IKChain chain : this.chains)
        {
            chains.add(chain.toData());
        }

        out.putBool("enabled", this.enabled);
        out.putBool("debug", this.debug);
        out.put("chains", chains);

        return out;
    }
}
