/*
 * Each test builds an ArmFixture with root, mid and tip bones and a target locator, sets the
 * chain's config, renders, then judges the solve by pivot positions from arm.pivot and by each
 * group's current rotations. Two tests cover state kept between renders: a config cached while its
 * file's modified time is unchanged, and a pole's bend side; ModelManager.INSTANCE.reload() drops
 * both.
 */
package velsafen.bbsik.addon.ik;

import velsafen.bbsik.addon.ArmFixture;

import mchorse.bbs_mod.cubic.data.model.ModelGroup;
import mchorse.bbs_mod.cubic.model.ModelManager;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 4 and 7: IK applied by ModelFormRenderer.renderModel through the mod's mixin.
 */
public class RenderIKTest
{
    /**
     * Spliced into a bone's JSON after its other fields, hence the leading comma; the loop in the
     * constrained test checks rotate against these degree limits with 0.001 of slack.
     */
    private static final String LIMITS = ", \"constraints\": {\"x\": {\"min\": -20, \"max\": 20}, \"y\": {\"min\": -25, \"max\": 25}, \"z\": {\"min\": -30, \"max\": 30}}";

    @Test
    public void fabrikPutsTheTipOnAReachableLocator()
    {
        // Mid's rotate2 starts at 15 degrees so the loop below can show that solving leaves
        // rotate2 at zero on every chain bone instead of keeping the animated value.
        ArmFixture arm = new ArmFixture(true).locator(8, 12, 4).chain("auto", "", "", "");
        arm.form.pose.get("mid").rotate2.set(0, 0, 15);

        arm.render();

        assertEquals(0F, arm.pivot(arm.tip).distance(arm.pivot(arm.target)), 1e-3F);
        for (ModelGroup bone : new ModelGroup[] {arm.root, arm.mid, arm.tip})
        {
            assertEquals(new Vector3f(), bone.current.rotate2, bone.id);
        }
    }

    @Test
    public void unreachableLocatorIsPointedAt()
    {
        // The locator at (40, 40, -8) is out of reach, so the expected result is a straight chain
        // aimed at it rather than a tip on it.
        ArmFixture arm = new ArmFixture(true).locator(40, 40, -8).chain("fabrik", "", "", "");

        arm.render();

        Vector3f root = arm.pivot(arm.root);
        Vector3f toLocator = arm.pivot(arm.target).sub(root).normalize();
        // A dot product of 1 between unit vectors means there is no angle between them, so both
        // segments must point at the locator.
        assertEquals(1F, arm.pivot(arm.mid).sub(root).normalize().dot(toLocator), 1e-4F);
        assertEquals(1F, arm.pivot(arm.tip).sub(arm.pivot(arm.mid)).normalize().dot(toLocator), 1e-4F);
        assertEquals(0.5F, arm.pivot(arm.tip).distance(arm.pivot(arm.mid)), 1e-4F);
    }

    @ParameterizedTest
    @ValueSource(strings = {"ccd", "constrained_fabrik"})
    public void constrainedSolversKeepRotationsWithinLimits(String solver)
    {
        ArmFixture arm = new ArmFixture(true).locator(10, 10, 6).chain(solver, LIMITS, LIMITS, LIMITS);
        // Taken before rendering: with limits the tip may not reach the locator, so it only has to
        // end closer than this.
        float restDistance = arm.pivot(arm.tip).distance(arm.pivot(arm.target));

        arm.render();

        for (ModelGroup bone : new ModelGroup[] {arm.root, arm.mid, arm.tip})
        {
            Vector3f r = bone.current.rotate;
            assertTrue(Math.abs(r.x) <= 20.001F && Math.abs(r.y) <= 25.001F && Math.abs(r.z) <= 30.001F, bone.id + " " + r);
        }
        assertTrue(arm.pivot(arm.tip).distance(arm.pivot(arm.target)) < restDistance);
    }

    @ParameterizedTest
    @ValueSource(strings = {"auto", "fabrik", "constrained_fabrik"})
    public void poleChoosesTheBendSide(String solver)
    {
        // The locator lies in the z = 0 plane, so the bend side is open; a pole at z 16 or -16
        // must move the mid pivot to that side, and the 0.01 margin rules out an unbent chain.
        assertTrue(bendWithPole(solver, 16).z > 0.01F);
        assertTrue(bendWithPole(solver, -16).z < -0.01F);
    }

    private static Vector3f bendWithPole(String solver, float poleZ)
    {
        ArmFixture arm = new ArmFixture(true).locator(6, 10, 0).chain(solver, "", pole(poleZ), "");
        arm.render();
        return arm.pivot(arm.mid);
    }

    private static String pole(float z)
    {
        return ", \"pole\": {\"x\": 0, \"y\": 0, \"z\": " + z + "}";
    }

    @ParameterizedTest
    @ValueSource(strings = {"oneBone", "unknownBone", "chainOff", "ikOff", "notBlockbench"})
    public void poseStaysAsAnimatedWhenTheChainCannotRun(String fault)
    {
        ArmFixture arm = new ArmFixture(!fault.equals("notBlockbench")).locator(8, 12, 4);
        // Bones are listed tip first; oneBone leaves a chain of one, and unknownBone names elbow,
        // which the arm has no group for.
        String bones = switch (fault)
        {
            case "oneBone" -> "{\"name\": \"tip\"}";
            case "unknownBone" -> "{\"name\": \"tip\"}, {\"name\": \"elbow\"}, {\"name\": \"root\"}";
            default -> "{\"name\": \"tip\"}, {\"name\": \"mid\"}, {\"name\": \"root\"}";
        };
        arm.config("{\"bbsik_ik\": {\"enabled\": " + !fault.equals("ikOff") + ", \"chains\": [{\"enabled\": " + !fault.equals("chainOff")
            + ", \"locator\": \"target\", \"bones\": [" + bones + "]}]}}");
        arm.form.pose.get("root").rotate.set(5, 0, 0);
        arm.form.pose.get("mid").rotate.set(0, 0, 10);
        arm.form.pose.get("tip").rotate2.set(0, 3, 0);

        arm.render();

        assertEquals(new Vector3f(5, 0, 0), arm.root.current.rotate);
        assertEquals(new Vector3f(0, 0, 10), arm.mid.current.rotate);
        assertEquals(new Vector3f(0, 3, 0), arm.tip.current.rotate2);
    }

    @Test
    public void reloadDropsTheCachedConfigAndAChangedFileIsReadAgain()
    {
        ArmFixture arm = new ArmFixture(true).locator(8, 12, 4).chain("fabrik", "", "", "");
        arm.render();
        long stamp = arm.configFile().lastModified();

        // Same modified time: the cached config stays in force until the models reload.
        arm.config("{\"bbsik_ik\": {\"enabled\": false}}");
        arm.configFile().setLastModified(stamp);
        arm.render();
        // The tip still reaches the locator, so the disabled config written above was not read.
        assertEquals(0F, arm.pivot(arm.tip).distance(arm.pivot(arm.target)), 1e-3F);

        ModelManager.INSTANCE.reload();
        arm.render();
        // Mid's rotate stays at zero, so after the reload the disabled config was read and IK did
        // not run.
        assertEquals(new Vector3f(), arm.mid.current.rotate);

        // A later save is picked up at the next render, without a reload.
        arm.chain("fabrik", "", "", "");
        arm.render();
        assertEquals(0F, arm.pivot(arm.tip).distance(arm.pivot(arm.target)), 1e-3F);
    }

    @Test
    public void reloadForgetsPoleContinuity()
    {
        ArmFixture arm = new ArmFixture(true).locator(6, 10, 0).chain("fabrik", "", pole(16), "");
        arm.render();
        assertTrue(arm.pivot(arm.mid).z > 0.01F);

        // The bend keeps its side from frame to frame, even when the pole moves across...
        arm.chain("fabrik", "", pole(-16), "");
        arm.render();
        // On its own, the -16 pole bends mid to -z, as poleChoosesTheBendSide shows, yet the
        // earlier side is kept here.
        assertTrue(arm.pivot(arm.mid).z > 0.01F);

        // ...until the models reload.
        ModelManager.INSTANCE.reload();
        arm.render();
        assertTrue(arm.pivot(arm.mid).z < -0.01F);
    }
}
