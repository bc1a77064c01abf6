/*
 * Collects solved IK chains per thread for the debug renderer: addChain appends, snapshot copies
 * and clear empties. The renderer takes a snapshot, draws it, then clears the list, so chains
 * added between frames accumulate until the next render. Because the list is thread-local, only
 * chains added on the thread that calls render are drawn.
 */
package velsafen.bbsik.addon.ik.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class IKVisualDebugContext
{
    private IKVisualDebugContext() {}

    /**
     * Solved chains collected on the current thread until the debug renderer draws and clears them.
     */
    private static final ThreadLocal<List<Chain>> CHAINS = ThreadLocal.withInitial(ArrayList::new);

    public static void clear()
    {
        CHAINS.get().clear();
    }

    public static void addChain(Chain chain)
    {
        if (chain == null)
        {
            return;
        }

        CHAINS.get().add(chain);
    }

    public static List<Chain> snapshot()
    {
        List<Chain> list = CHAINS.get();
        if (list.isEmpty())
        {
            return Collections.emptyList();
        }

        // The copy lets callers iterate while later adds or a clear change the live list. An empty
        // list returns a shared immutable empty list instead.
        return new ArrayList<>(list);
    }

    @Environment(EnvType.CLIENT)
    public static final class Chain
    {
        public final String locator;
        public final List<Vector3f> solvedPositions;
        public final List<PolePoint> polePoints;

        public Chain(String locator, List<Vector3f> solvedPositions, List<PolePoint> polePoints)
        {
            // Null locator and lists become empty values; a PolePoint may still carry a null
            // position, which the renderer skips.
            this.locator = locator == null ? "" : locator;
            this.solvedPositions = solvedPositions == null ? List.of() : solvedPositions;
            this.polePoints = polePoints == null ? List.of() : polePoints;
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class PolePoint
    {
        public final String joint;
        public final Vector3f position;

        public PolePoint(String joint, Vector3f position)
        {
            this.joint = joint == null ? "" : joint;
            this.position = position;
        }
    }
}
