// Stand-in for Minecraft (ShaderProgram): only named in signatures, so empty.
package net.minecraft;

public class class_5944
{
}
