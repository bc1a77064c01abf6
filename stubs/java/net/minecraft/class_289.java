// Stand-in for Minecraft (Tessellator): one buffer; drawing ends the batch and records what it held.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_289
{
    private static final class_289 INSTANCE = new class_289();

    public final List<class_287.Vertex> drawn = new ArrayList<>();

    private final class_287 buffer = new class_287();

    public static class_289 method_1348()
    {
        return INSTANCE;
    }

    public class_287 method_1349()
    {
        return this.buffer;
    }

    public void method_1350()
    {
        this.drawn.addAll(this.buffer.vertices);
    }
}
