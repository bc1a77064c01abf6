package velsafen.bbsik.addon;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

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

        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));

        try
        {
            Launch.invokeMainEntrypoints();
        }
        finally
        {
            System.setErr(err);
        }

        assertTrue(log.toString(StandardCharsets.UTF_8).contains("[BBSIK] addon initialized"), log.toString(StandardCharsets.UTF_8));
        assertInstanceOf(BbsikPoseTransformWeightAccess.class, new PoseTransform());
    }
}
