/*
 * Carries pose weights per thread for one model, so code further down can read a locator's weight
 * without the map being passed along. set records the model and the map, getWeight reads from
 * them, and clear resets both. getWeight returns 1 for any missing input, a different model id or
 * an absent locator. Stored values are clamped to 0..1, so 1.4 gives 1 and -0.2 gives 0.
 */
package velsafen.bbsik.addon.ik.runtime;

import java.util.Collections;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class IKPoseWeightContext
{
    private IKPoseWeightContext()
    {}

    @Environment(EnvType.CLIENT)
    private static final class State
    {
        String modelId;
        Map<String, Float> weights;
    }

    /* Per-thread IK pose weights of the current model */
    private static final ThreadLocal<State> TLS = ThreadLocal.withInitial(State::new);

    public static void set(String modelId, Map<String, Float> weights)
    {
        State state = TLS.get();
        state.modelId = modelId;
        // The map is kept by reference, so later changes the caller makes to it are seen by
        // getWeight.
        state.weights = (weights == null) ? Collections.emptyMap() : weights;
    }

    public static float getWeight(String modelId, String locator)
    {
        if (modelId == null || modelId.isEmpty() || locator == null || locator.isEmpty())
        {
            return 1F;
        }

        State state = TLS.get();
        if (state.modelId == null || !modelId.equals(state.modelId) || state.weights == null || state.weights.isEmpty())
        {
            return 1F;
        }

        Float value = state.weights.get(locator);
        if (value == null)
        {
            return 1F;
        }

        float v = value;
        if (v < 0F)
        {
            return 0F;
        }

        if (v > 1F)
        {
            return 1F;
        }

        return v;
    }

    public static void clear()
    {
        State state = TLS.get();
        state.modelId = null;
        state.weights = null;
    }
}
