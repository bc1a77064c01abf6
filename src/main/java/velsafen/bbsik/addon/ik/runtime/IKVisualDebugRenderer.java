/*
 * Draws collected IK chains as an overlay. Each chain is drawn as yellow segments between
 * consecutive solved positions and each pole point as a magenta three-axis cross. render snapshots
 * IKVisualDebugContext and saves GL state. It then disables depth testing, depth writes, culling,
 * scissor and stencil so the lines show through geometry. All vertices go into one batch, after
 * which the saved state is restored and the context cleared.
 */
package velsafen.bbsik.addon.ik.runtime;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

@Environment(EnvType.CLIENT)
public final class IKVisualDebugRenderer
{
    /* Colors and sizes of the debug lines */
    private static final float CHAIN_R = 1F;
    private static final float CHAIN_G = 1F;
    private static final float CHAIN_B = 0F;
    private static final float CHAIN_A = 1F;

    private static final float POLE_R = 1F;
    private static final float POLE_G = 0F;
    private static final float POLE_B = 1F;
    private static final float POLE_A = 1F;

    private static final float POLE_CROSS_SIZE = 0.05F;

    private IKVisualDebugRenderer()
    {}

    /**
     * A null stack draws nothing and leaves the collected chains in place for a later call.
     */
    public static void render(class_4587 stack)
    {
        if (stack == null)
        {
            return;
        }
        render(stack.method_23760().method_23761());
    }

    public static void render(Matrix4f positionMatrix)
    {
        List<IKVisualDebugContext.Chain> chains = IKVisualDebugContext.snapshot();
        // Returning early here skips the clear at the end, so chains survive a call made with a
        // null matrix.
        if (chains.isEmpty() || positionMatrix == null)
        {
            return;
        }

        // The buffer receives a copy, so the caller's matrix object is never handed to it.
        Matrix4f matrix = new Matrix4f(positionMatrix);

        // Every piece of state changed below is read first, including depth function, depth mask
        // and line width, so the restore block can put back exactly what was set before.
        boolean wasDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean wasCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean wasBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean wasScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean wasStencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        int prevDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        boolean prevDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        float prevLineWidth = GL11.glGetFloat(GL11.GL_LINE_WIDTH);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // Scissor and stencil are turned off so the lines are not clipped by a region or mask left
        // by earlier rendering.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glLineWidth(2F);

        RenderSystem.setShader(class_757::method_34540);

        class_289 tess = class_289.method_1348();
        class_287 buffer = tess.method_1349();

        // All chains share this one batch, begun here and submitted once by tess.method_1350 after
        // the loop.
        buffer.method_1328(class_293.class_5596.field_29344, class_290.field_1576);

        for (IKVisualDebugContext.Chain chain : chains)
        {
            drawChain(buffer, matrix, chain);
        }

        tess.method_1350();

        // Each saved flag is restored to its prior value. Depth test only needs re-enabling
        // because it was always disabled above.
        GL11.glLineWidth(prevLineWidth);
        if (wasScissor) { GL11.glEnable(GL11.GL_SCISSOR_TEST); }
        if (wasStencil) { GL11.glEnable(GL11.GL_STENCIL_TEST); }
        RenderSystem.depthMask(prevDepthMask);
        RenderSystem.depthFunc(prevDepthFunc);
        if (wasDepthTest) { RenderSystem.enableDepthTest(); }
        if (wasCull) { RenderSystem.enableCull(); } else { RenderSystem.disableCull(); }
        if (wasBlend) { RenderSystem.enableBlend(); } else { RenderSystem.disableBlend(); }

        // Clearing after drawing keeps this frame's chains from piling up into the next.
        IKVisualDebugContext.clear();
    }

    private static void drawChain(class_287 buffer, Matrix4f matrix, IKVisualDebugContext.Chain chain)
    {
        if (chain == null)
        {
            return;
        }

        List<Vector3f> p = chain.solvedPositions;
        // n positions give n-1 segments. A null entry drops both segments that touch it, so [A,
        // null, C] draws nothing.
        if (p != null && p.size() >= 2)
        {
            for (int i = 0; i < p.size() - 1; i++)
            {
                Vector3f a = p.get(i);
                Vector3f b = p.get(i + 1);
                if (a == null || b == null)
                {
                    continue;
                }

                line(buffer, matrix, a.x, a.y, a.z, b.x, b.y, b.z, CHAIN_R, CHAIN_G, CHAIN_B, CHAIN_A);
            }
        }

        List<IKVisualDebugContext.PolePoint> poles = chain.polePoints;
        if (poles == null || poles.isEmpty())
        {
            return;
        }

        for (IKVisualDebugContext.PolePoint pp : poles)
        {
            if (pp == null || pp.position == null)
            {
                continue;
            }

            drawCross(buffer, matrix, pp.position, POLE_CROSS_SIZE, POLE_R, POLE_G, POLE_B, POLE_A);
        }
    }

    /**
     * Draws three segments of length 2s centred on p along x, y and z; with s = 0.05 each arm
     * spans 0.1 units.
     */
    private static void drawCross(class_287 buffer, Matrix4f matrix, Vector3f p, float s, float r, float g, float b, float a)
    {
        line(buffer, matrix, p.x - s, p.y, p.z, p.x + s, p.y, p.z, r, g, b, a);
        line(buffer, matrix, p.x, p.y - s, p.z, p.x, p.y + s, p.z, r, g, b, a);
        line(buffer, matrix, p.x, p.y, p.z - s, p.x, p.y, p.z + s, r, g, b, a);
    }

    /**
     * Appends the start and end vertices, each transformed by matrix and in the same colour, so
     * every segment adds exactly two vertices.
     */
    private static void line(class_287 buffer, Matrix4f matrix,
        float x1, float y1, float z1, float x2, float y2, float z2,
        float r, float g, float b, float a)
    {
        buffer.method_22918(matrix, x1, y1, z1).method_22915(r, g, b, a).method_1344();
        buffer.method_22918(matrix, x2, y2, z2).method_22915(r, g, b, a).method_1344();
    }
}
