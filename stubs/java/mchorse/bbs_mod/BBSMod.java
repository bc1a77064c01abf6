// Stand-in for the BBS mod: the mod's entry class, here only the asset provider over a chosen folder.
package mchorse.bbs_mod;

import java.io.File;

import mchorse.bbs_mod.resources.AssetProvider;

public class BBSMod
{
    private static AssetProvider provider = new AssetProvider(new File("assets"));

    public static AssetProvider getProvider()
    {
        return provider;
    }

    public static void setAssetsFolder(File folder)
    {
        provider = new AssetProvider(folder);
    }
}
