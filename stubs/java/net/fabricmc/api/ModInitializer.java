// Stand-in for the Fabric loader (the main entrypoint type): a mod's code that Launch runs at start.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer
{
    void onInitialize();
}
