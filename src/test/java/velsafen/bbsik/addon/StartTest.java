/*
 * Checks the mod's start-up twice. In this JVM, running the main entrypoints must log the init
 * line, and a plain PoseTransform must carry the interface the mixin adds. In a child JVM whose
 * class path lacks the bbs stubs folder, a trivial host must start and exit with 0 while printing
 * nothing tagged [BBSIK].
 */
package velsafen.bbsik.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mchorse.bbs_mod.utils.pose.PoseTransform;

import net.fabricmc.loader.impl.launch.Launch;

import org.junit.jupiter.api.Test;

import velsafen.bbsik.addon.pose.BbsikPoseTransformWeightAccess;

/**
 * Job 1: the loader stand-in finds the mod through its fabric.mod.json, runs its main entrypoint
 * and has applied its mixins to the BBS classes.
 */
class StartTest
{
    @Test
    void loaderStartsTheModWithItsMixins()
    {
        // slf4j-simple looks up System.err when it writes, so the entrypoint's log lands here.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();

        // Autoflush is on so every log line reaches the buffer; the finally block puts the real
        // stream back even if the entrypoints throw.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));

        try
        {
            Launch.invokeMainEntrypoints();
        }
        finally
        {
            System.setErr(err);
        }

        // The captured log is the failure message, so a failure shows what was actually written.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("[BBSIK] addon initialized"), log.toString(StandardCharsets.UTF_8));
        // A freshly built PoseTransform can be an instance of this interface only if the mixin was
        // applied to that class.
        assertInstanceOf(BbsikPoseTransformWeightAccess.class, new PoseTransform());
    }

    /**
     * Without the BBS mod's fabric.mod.json on the class path, the entrypoint stays silent.
     */
    @Test
    void entrypointDoesNothingWithoutBbs() throws Exception
    {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath()));
        // Copies any -javaagent arguments so the child JVM runs with the same agents as this one.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-javaagent:")).forEach(command::add);
        List<String> classPath = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        // removeIf returns true only if an entry was removed, so the test fails instead of passing
        // vacuously when the stubs folder is not on the class path.
        assertTrue(classPath.removeIf(entry -> entry.endsWith("stubs" + File.separator + "bbs")));
        command.addAll(List.of("-cp", String.join(File.pathSeparator, classPath), Launch.class.getName(), Host.class.getName()));

        // stderr is merged into stdout so a [BBSIK] log line would show up; the whole output is
        // read before waitFor so the child cannot block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("host started"), output);
        assertFalse(output.contains("[BBSIK]"), output);
    }

    public static class Host
    {
        public static void main(String[] args)
        {
            System.out.println("host started");
        }
    }
}
