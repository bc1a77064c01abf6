/*
 * A hidden 64 by 64 GLFW window gives the whole class a current GL context. Each test then renders
 * the arm fixture with IK debug on or off. It captures System.err for log text and the vertices
 * collected in class_289.method_1348().drawn for the overlay. The overlay is checked against the
 * stack matrix it was rendered with, and the GL state set before a render is compared with the
 * state after it.
 */
package velsafen.bbsik.addon.ik.runtime;

import velsafen.bbsik.addon.ArmFixture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 8: debug logs and the visual overlay, on a real GL context (a hidden GLFW window; run under
 * xvfb-run where there is no display).
 */
public class DebugOverlayTest
{
    private static final Vector4f YELLOW = new Vector4f(1, 1, 0, 1);
    private static final Vector4f MAGENTA = new Vector4f(1, 0, 1, 1);
    /**
     * The capabilities that overlayRestoresTheGlState switches all on or all off before rendering
     * and checks again afterwards.
     */
    private static final int[] CAPS = {GL11.GL_DEPTH_TEST, GL11.GL_CULL_FACE, GL11.GL_BLEND, GL11.GL_SCISSOR_TEST, GL11.GL_STENCIL_TEST};

    private static long window;

    @BeforeAll
    public static void context()
    {
        assertTrue(GLFW.glfwInit(), "GLFW needs a display (xvfb-run)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(64, 64, "bbsik", 0L, 0L);
        assertTrue(window != 0L);
        GLFW.glfwMakeContextCurrent(window);
        // LWJGL's GL functions need capabilities created on this thread after the context is made
        // current, so these two calls must run in this order.
        GL.createCapabilities();
    }

    @AfterAll
    public static void close()
    {
        GL.setCapabilities(null);
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    @AfterEach
    public void clearProperties()
    {
        // System properties are JVM-wide, so a value set in one test would otherwise reach the
        // next.
        System.clearProperty("bbsik.debugIk");
        System.clearProperty("bbsik.debugIkModel");
    }

    private static ArmFixture arm(boolean debug)
    {
        return new ArmFixture(true).locator(6, 10, 0).config("{\"bbsik_ik\": {\"enabled\": true, \"debug\": " + debug
            + ", \"chains\": [{\"locator\": \"target\", \"solver\": \"fabrik\", \"bones\": [{\"name\": \"tip\"},"
            + " {\"name\": \"mid\", \"pole\": {\"x\": 0, \"y\": 0, \"z\": 16}}, {\"name\": \"root\"}]}]}}");
    }

    private static String renderLogged(ArmFixture arm, class_4587 stack)
    {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Log text is captured by swapping System.err for a buffer, and the finally block puts it
        // back even if rendering throws.
        System.setErr(new PrintStream(out, true));
        try
        {
            arm.renderer.renderModel(null, null, stack, arm.instance, 0, 0, null, false, null, 0F);
        }
        finally
        {
            System.setErr(err);
        }
        return out.toString();
    }

    private static List<class_287.Vertex> drawn(ArmFixture arm, class_4587 stack)
    {
        // Cleared first so the list holds only this render's vertices; the copy keeps later clears
        // from emptying the returned list.
        class_289.method_1348().drawn.clear();
        renderLogged(arm, stack);
        return new ArrayList<>(class_289.method_1348().drawn);
    }

    @Test
    public void debugLogsFromTheConfigFlagOrTheProperty()
    {
        assertTrue(renderLogged(arm(true), new class_4587()).contains("[BBSIK]"));
        assertFalse(renderLogged(arm(false), new class_4587()).contains("[BBSIK]"));

        System.setProperty("bbsik.debugIk", "true");
        // The property turns logging on even though the config flag is false.
        assertTrue(renderLogged(arm(false), new class_4587()).contains("[BBSIK] debug enabled"));
    }

    @Test
    public void overlayDrawsTheSolvedChainAndThePoleThroughTheStackMatrix()
    {
        ArmFixture arm = arm(true);
        class_4587 stack = new class_4587();
        stack.method_23760().method_23761().translate(1, 2, 3).rotateY(0.5F);
        // Copied before rendering, so the expected positions use the stack's matrix as it was: a
        // translation by (1, 2, 3) and a 0.5 radian turn about y.
        Matrix4f matrix = new Matrix4f(stack.method_23760().method_23761());

        List<class_287.Vertex> lines = drawn(arm, stack);

        assertEquals(GL11.GL_LINES, class_289.method_1348().method_1349().mode.glMode);
        // Four vertices for the root-to-mid and mid-to-tip segments, then six for three pole
        // segments of two vertices each.
        assertEquals(4 + 6, lines.size());
        Vector3f[] joints = {arm.pivot(arm.root), arm.pivot(arm.mid), arm.pivot(arm.mid), arm.pivot(arm.tip)};
        for (int i = 0; i < 4; i++)
        {
            assertEquals(YELLOW, lines.get(i).color());
            assertEquals(0F, lines.get(i).position().distance(matrix.transformPosition(joints[i])), 1e-4F);
        }

        // Pole point: the mid joint's pivot before solving, plus the offset / 16.
        Vector3f pole = matrix.transformPosition(new Vector3f(0, 0.5F, 1));
        for (int i = 4; i < 10; i += 2)
        {
            assertEquals(MAGENTA, lines.get(i).color());
            Vector3f centre = new Vector3f(lines.get(i).position()).add(lines.get(i + 1).position()).mul(0.5F);
            assertEquals(0F, centre.distance(pole), 1e-4F);
            // Each pole segment is centred on the pole point and is 0.1 long.
            assertEquals(0.1F, lines.get(i).position().distance(lines.get(i + 1).position()), 1e-4F);
        }
        // Nothing collected for the overlay is left behind after the frame.
        assertTrue(IKVisualDebugContext.snapshot().isEmpty());
    }

    @Test
    public void overlayStaysEmptyWithoutDebugOrForAnotherModel()
    {
        assertTrue(drawn(arm(false), new class_4587()).isEmpty());

        // A debugIkModel naming another model suppresses the overlay even though the config asks
        // for debug.
        System.setProperty("bbsik.debugIkModel", "someOtherModel");
        assertTrue(drawn(arm(true), new class_4587()).isEmpty());
    }

    @Test
    public void overlayRestoresTheGlState()
    {
        // Two passes with opposite settings, so an overlay that set fixed values instead of
        // restoring the previous ones would fail one of them.
        for (boolean on : new boolean[] {false, true})
        {
            for (int cap : CAPS)
            {
                if (on) GL11.glEnable(cap); else GL11.glDisable(cap);
            }
            GL11.glDepthFunc(on ? GL11.GL_GEQUAL : GL11.GL_LESS);
            GL11.glDepthMask(on);
            GL11.glLineWidth(on ? 3F : 1F);

            assertFalse(drawn(arm(true), new class_4587()).isEmpty());

            for (int cap : CAPS)
            {
                assertEquals(on, GL11.glIsEnabled(cap), "cap " + cap);
            }
            assertEquals(on ? GL11.GL_GEQUAL : GL11.GL_LESS, GL11.glGetInteger(GL11.GL_DEPTH_FUNC));
            assertEquals(on, GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
            assertEquals(on ? 3F : 1F, GL11.glGetFloat(GL11.GL_LINE_WIDTH));
        }
    }
}
