// Stand-in for the Fabric loader (its Mixin service): serves class bytes and resources from the system class path to the real Mixin library.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public class AgentMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker
{
    static Instrumentation instrumentation;
    static IConsumer<MixinEnvironment.Phase> phaseConsumer;

    @Override
    public String getName()
    {
        return "BBSIK stand-in agent";
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    /** Kept so that the agent can move Mixin on to the DEFAULT phase. */
    @Override
    @SuppressWarnings("deprecation")
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> consumer)
    {
        phaseConsumer = consumer;
    }

    IMixinTransformer createTransformer()
    {
        return this.getInternal(IMixinTransformerFactory.class).createTransformer();
    }

    @Override
    protected ILogger createLogger(String name)
    {
        return new StderrLogger(name);
    }

    @Override
    public IClassProvider getClassProvider()
    {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider()
    {
        return this;
    }

    @Override
    public IClassTracker getClassTracker()
    {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider()
    {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail()
    {
        return null;
    }

    /**
     * Here there are no platform agents, whereas Fabric's own Mixin service lists Mixin's default
     * platform agent.
     */
    @Override
    public Collection<String> getPlatformAgents()
    {
        return Collections.emptyList();
    }

    @Override
    public IContainerHandle getPrimaryContainer()
    {
        return new ContainerHandleVirtual(this.getName());
    }

    @Override
    public InputStream getResourceAsStream(String name)
    {
        return ClassLoader.getSystemResourceAsStream(name);
    }

    @Override
    @Deprecated
    public URL[] getClassPath()
    {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException
    {
        return Class.forName(name, true, ClassLoader.getSystemClassLoader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException
    {
        return Class.forName(name, initialize, ClassLoader.getSystemClassLoader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException
    {
        return this.findClass(name, initialize);
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException
    {
        return this.getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException
    {
        return this.getClassNode(name, runTransformers, 0);
    }

    /** Reads the class file without loading the class. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException
    {
        // runTransformers is ignored here, and the class file is read untouched from the class
        // path, whereas Fabric's own Mixin service can hand back the bytes already transformed
        // when it is true.
        try (InputStream in = this.getResourceAsStream(name.replace('.', '/') + ".class"))
        {
            if (in == null)
            {
                throw new ClassNotFoundException(name);
            }

            ClassNode node = new ClassNode();

            new ClassReader(in).accept(node, readerFlags);

            return node;
        }
    }

    @Override
    public void registerInvalidClass(String name)
    {
    }

    @Override
    public boolean isClassLoaded(String name)
    {
        // Only classes that the system class loader initiated count, and they are found through
        // the Instrumentation that MixinAgent.premain stores, so premain must have run first.
        String dotted = name.replace('/', '.');

        for (Class<?> loaded : instrumentation.getInitiatedClasses(ClassLoader.getSystemClassLoader()))
        {
            if (loaded.getName().equals(dotted))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getClassRestrictions(String name)
    {
        return "";
    }

    /** Mixin's own default logger drops everything; this one writes to stderr (stdout would upset surefire). */
    private static class StderrLogger extends LoggerAdapterAbstract
    {
        StderrLogger(String name)
        {
            super(name);
        }

        @Override
        public String getType()
        {
            return "stderr";
        }

        @Override
        public void catching(Level level, Throwable t)
        {
            this.log(level, "Catching", (Object) t);
        }

        @Override
        public void log(Level level, String message, Throwable t)
        {
            this.log(level, message, (Object) t);
        }

        /** DEBUG and TRACE only with -Dmixin.debug.verbose=true. */
        @Override
        public void log(Level level, String message, Object... params)
        {
            FormattedMessage formatted = new FormattedMessage(message, params);

            if (level.ordinal() <= Level.INFO.ordinal() || Boolean.getBoolean("mixin.debug.verbose"))
            {
                System.err.println("[" + this.getId() + "/" + level + "] " + formatted.getMessage());

                if (formatted.hasThrowable())
                {
                    formatted.getThrowable().printStackTrace();
                }
            }
        }

        @Override
        public <T extends Throwable> T throwing(T t)
        {
            this.log(Level.WARN, "Throwing", t);

            return t;
        }
    }
}
