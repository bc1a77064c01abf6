// Stand-in for Minecraft (VertexFormat): a vertex format token with its draw modes (only "lines" here).
package net.minecraft;

public class class_293
{
    public enum class_5596
    {
        field_27377
    }
}
