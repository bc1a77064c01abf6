// Stand-in for Minecraft (MatrixStack): a stack of JOML position matrices; push copies the top.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public class class_4587
{
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587()
    {
        this.stack.push(new class_4665(new Matrix4f()));
    }

    public void method_22903()
    {
        this.stack.push(new class_4665(new Matrix4f(this.stack.peek().matrix)));
    }

    public void method_22909()
    {
        this.stack.pop();
    }

    public class_4665 method_23760()
    {
        return this.stack.peek();
    }

    /**
     * This holds only the position matrix, while Minecraft's entry also carries a normal matrix.
     */
    public static final class class_4665
    {
        private final Matrix4f matrix;

        private class_4665(Matrix4f matrix)
        {
            this.matrix = matrix;
        }

        public Matrix4f method_23761()
        {
            return this.matrix;
        }
    }
}
