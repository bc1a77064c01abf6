package velsafen.bbsik.addon.ik.runtime;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector3f;

/**
 * Plain FABRIK over joint positions, root first: the root stays where it is and every segment
 * keeps its starting length.
 */
@Environment(EnvType.CLIENT)
public final class FabrikSolver
{
    private static final float EPS_LEN_SQ = 1e-10f;

    private FabrikSolver() {}

    public static List<Vector3f> solve(List<Vector3f> positionsRootToEffector, Vector3f target, int maxIterations, float tolerance)
    {
        // Same edge cases as the other solvers: null in gives null out, and fewer than two points
        // returns the caller's own list.
        if (positionsRootToEffector == null)
        {
            return null;
        }

        int n = positionsRootToEffector.size();
        if (n < 2)
        {
            return positionsRootToEffector;
        }

        // Copies, so the caller's vectors are never moved.
        List<Vector3f> p = new ArrayList<>(n);
        for (Vector3f v : positionsRootToEffector)
        {
            p.add(new Vector3f(v));
        }

        if (target == null)
        {
            return p;
        }

        float[] d = new float[n - 1];
        float total = 0F;
        for (int i = 0; i < n - 1; i++)
        {
            d[i] = p.get(i).distance(p.get(i + 1));
            total += d[i];
        }

        Vector3f root = new Vector3f(p.get(0));

        // Out of reach: lay the chain straight toward the target.
        if (root.distance(target) > total)
        {
            Vector3f dir = new Vector3f(target).sub(root);
            if (dir.lengthSquared() < EPS_LEN_SQ)
            {
                return p;
            }

            dir.normalize();
            for (int i = 0; i < n - 1; i++)
            {
                p.get(i + 1).set(p.get(i)).fma(d[i], dir);
            }

            return p;
        }

        float tolSq = tolerance * tolerance;

        for (int iter = 0; iter < maxIterations; iter++)
        {
            if (p.get(n - 1).distanceSquared(target) <= tolSq)
            {
                break;
            }

            // Backward pass: the effector goes onto the target, each joint is pulled toward its
            // child at the segment's length.
            p.get(n - 1).set(target);
            for (int i = n - 2; i >= 0; i--)
            {
                placeAtLength(p.get(i), p.get(i + 1), d[i]);
            }

            // Forward pass: the root goes back to where it was, each child follows its parent.
            p.get(0).set(root);
            for (int i = 1; i < n; i++)
            {
                placeAtLength(p.get(i), p.get(i - 1), d[i - 1]);
            }
        }

        return p;
    }

    /**
     * Moves joint onto the line from anchor through joint, at length from anchor. A joint that sits
     * on its anchor has no direction and stays.
     */
    private static void placeAtLength(Vector3f joint, Vector3f anchor, float length)
    {
        Vector3f dir = new Vector3f(joint).sub(anchor);
        if (dir.lengthSquared() < EPS_LEN_SQ)
        {
            return;
        }

        dir.normalize();
        joint.set(anchor).fma(length, dir);
    }
}
