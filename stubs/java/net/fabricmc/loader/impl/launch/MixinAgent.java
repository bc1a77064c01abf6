// Stand-in for the Fabric loader (its mixin step): a -javaagent that applies the mixin configs named by every fabric.mod.json as classes load.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent
{
    /** Never transformed: the JDK, Mixin and ASM themselves, and this package. */
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/", "net/fabricmc/loader/impl/launch/"};

    private MixinAgent()
    {
    }

    public static void premain(String args, Instrumentation instrumentation)
    {
        AgentMixinService.instrumentation = instrumentation;
        MixinBootstrap.init();

        for (String config : ModFiles.strings("mixins"))
        {
            Mixins.addConfiguration(config);
        }

        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        AgentMixinService.phaseConsumer.accept(MixinEnvironment.Phase.INIT);
        AgentMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = ((AgentMixinService) MixinService.getService()).createTransformer();

        /* Prepares the configs now, so their errors surface before any class loads. */
        transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), MixinAgent.class.getName());
        instrumentation.addTransformer(new ClassFileTransformer()
        {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes)
            {
                if (loader == null || name == null || redefined != null || skipped(name))
                {
                    return null;
                }

                try
                {
                    String dotted = name.replace('/', '.');

                    return transformer.transformClassBytes(dotted, dotted, bytes);
                }
                catch (Throwable t)
                {
                    /* The JVM would swallow this and define the class untouched, hiding a broken mixin. */
                    System.err.println("[MixinAgent] Transforming " + name + " failed; halting.");
                    t.printStackTrace();
                    System.err.flush();
                    Runtime.getRuntime().halt(1);

                    return null;
                }
            }
        });
    }

    private static boolean skipped(String name)
    {
        for (String prefix : SKIPPED)
        {
            if (name.startsWith(prefix))
            {
                return true;
            }
        }

        return false;
    }
}
