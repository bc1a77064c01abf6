// Stand-in for the Fabric loader (the physical side): names the sides a class is meant for.
package net.fabricmc.api;

public enum EnvType
{
    CLIENT, SERVER
}
