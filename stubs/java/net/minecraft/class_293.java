// Stand-in for Minecraft (VertexFormat): a vertex format token with two of its draw modes and the GL primitive each draws.
package net.minecraft;

import org.lwjgl.opengl.GL11;

public class class_293
{
    public enum class_5596
    {
        /* Lines drawn as triangles, widened from each vertex's normal by the lines shader */
        field_27377(GL11.GL_TRIANGLES),
        /* Plain GL lines */
        field_29344(GL11.GL_LINES);

        public final int glMode;

        class_5596(int glMode)
        {
            this.glMode = glMode;
        }
    }
}
