// Stand-in for Minecraft (RenderSystem): the GL state calls forward to the real GL11; the shader is only stored.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.class_5944;

import org.lwjgl.opengl.GL11;

public class RenderSystem
{
    private static Supplier<class_5944> shader;

    /**
     * Minecraft checks the render thread and skips calls that its cached state makes redundant;
     * here every call reaches GL, from any thread.
     */
    public static void enableBlend()
    {
        GL11.glEnable(GL11.GL_BLEND);
    }

    public static void disableBlend()
    {
        GL11.glDisable(GL11.GL_BLEND);
    }

    public static void defaultBlendFunc()
    {
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }

    public static void enableCull()
    {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void disableCull()
    {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void enableDepthTest()
    {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void disableDepthTest()
    {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void depthMask(boolean flag)
    {
        GL11.glDepthMask(flag);
    }

    public static void depthFunc(int func)
    {
        GL11.glDepthFunc(func);
    }

    public static void setShader(Supplier<class_5944> program)
    {
        shader = program;
    }
}
