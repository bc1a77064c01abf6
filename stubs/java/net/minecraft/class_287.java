// Stand-in for Minecraft (BufferBuilder): keeps the draw mode and the vertices it is given so a run can read them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class class_287
{
    public final List<Vertex> vertices = new ArrayList<>();

    public class_293.class_5596 mode;

    private Vector3f position;
    private Vector4f color = new Vector4f(1F, 1F, 1F, 1F);

    public record Vertex(Vector3f position, Vector4f color)
    {
    }

    /**
     * The format is ignored here, unlike Minecraft's BufferBuilder, which lays out each vertex's
     * bytes by it.
     */
    public void method_1328(class_293.class_5596 mode, class_293 format)
    {
        this.mode = mode;
        this.vertices.clear();
    }

    public class_287 method_22918(Matrix4f m, float x, float y, float z)
    {
        this.position = m.transformPosition(new Vector3f(x, y, z));
        this.color = new Vector4f(1F, 1F, 1F, 1F);

        return this;
    }

    public class_287 method_22915(float r, float g, float b, float a)
    {
        this.color = new Vector4f(r, g, b, a);

        return this;
    }

    public void method_1344()
    {
        this.vertices.add(new Vertex(this.position, this.color));
        this.position = null;
    }
}
