// Stand-in for the Fabric loader (its public entry point): a mod counts as loaded when a fabric.mod.json on the class path names its id.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.launch.ModFiles;

public interface FabricLoader
{
    static FabricLoader getInstance()
    {
        return id -> ModFiles.read().containsKey(id);
    }

    boolean isModLoaded(String id);
}
