// Stand-in for the Fabric loader (the game launch): runs every mod's main entrypoint, then the host's main class.
package net.fabricmc.loader.impl.launch;

import java.util.Arrays;

import net.fabricmc.api.ModInitializer;

public final class Launch
{
    private Launch()
    {
    }

    /** args[0] is the host's main class; the rest of args are handed to it. */
    public static void main(String[] args) throws Exception
    {
        invokeMainEntrypoints();
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    public static void invokeMainEntrypoints()
    {
        for (String name : ModFiles.strings("entrypoints", "main"))
        {
            try
            {
                ((ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitialize();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException("Cannot create the entrypoint " + name, e);
            }
        }
    }
}
