/*
 * Applies inverse kinematics to a client-side model by rewriting the rotations of its groups so
 * that each enabled chain's last bone reaches the pivot of the chain's locator bone. The entry
 * point is apply(), which reads a per-model IKConfig through a cache keyed on the config file's
 * modification time. It then captures pivot positions and parent rotations for every bone used by
 * a chain in one walk of the group tree. Each chain solves joint positions with FABRIK,
 * constrained FABRIK or CCD and turns them into per-bone Euler rotations, blended by the chain's
 * pose weight. Static maps keep the config cache and the pole-side choice from one frame to the
 * next, and the two clear methods reset them.
 */
package velsafen.bbsik.addon.ik.runtime;

import velsafen.bbsik.addon.ik.IKBoneEntry;
import velsafen.bbsik.addon.ik.IKChain;
import velsafen.bbsik.addon.ik.IKConfig;
import velsafen.bbsik.addon.ik.IKConfigIO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mchorse.bbs_mod.cubic.ModelInstance;
import mchorse.bbs_mod.cubic.data.model.Model;
import mchorse.bbs_mod.cubic.data.model.ModelGroup;
import mchorse.bbs_mod.cubic.render.ICubicRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Runtime IK application.
 *
 * <p>Only model group transforms are modified.</p>
 */
@Environment(EnvType.CLIENT)
public final class IKRuntime {
    /**
     * Iteration cap and distance tolerance handed to every solver call; TOLERANCE is also the
     * threshold for the "converged" flag in the result log.
     */
    private static final int MAX_ITERATIONS = 12;
    private static final float TOLERANCE = 0.0001F;

    private IKRuntime() {}

    /**
     * Cache entry pairing a loaded config with the file timestamp it was read at, so a file edit
     * invalidates it.
     */
    @Environment(EnvType.CLIENT)
    private static final class Cached {
        /**
         * -1 when the config file is absent or has no File, so a missing file still compares equal
         * on later calls.
         */
        long lastModified;
        /**
         * May be null; getConfigCached never serves a null config from cache, so a missing or
         * unreadable config is read again on each lookup.
         */
        IKConfig config;
    }

    /**
     * Keyed by model id; entries are only added or replaced, and removed only by clearCache.
     */
    private static final Map<String, Cached> CACHE = new HashMap<>();

    /** Persisted pole orientation continuity between frames (per modelId + chainLocator + joint). */
    @Environment(EnvType.CLIENT)
    record PoleKey(String modelId, String chainLocator, String jointName) {}
    /**
     * Holds the last chosen bend-plane normal for each pole joint, so applyPoleVectors keeps
     * picking the same side of the chain axis across frames instead of flipping.
     */
    final static Map<PoleKey, Vector3f> POLE_CONTINUITY = new HashMap<>();

    /** Bend continuity state (per modelId + chainLocator + joint). */
    @Environment(EnvType.CLIENT)
    record BendKey(String modelId, String chainLocator, String jointName) {}
    /**
     * Cleared together with POLE_CONTINUITY; nothing in this class reads or writes it otherwise.
     */
    final static Map<BendKey, Vector3f> BEND_CONTINUITY = new HashMap<>();

    /**
     * Forces the next lookup for every model to re-read its config file, even if the timestamp is
     * unchanged.
     */
    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * Clears transient runtime state that can cause continuity "memory" effects.
     */
    public static void clearPoleContinuity() {
        // After this, pole joints choose their side from the pole direction alone on the next
        // frame, as on first use.
        POLE_CONTINUITY.clear();
        BEND_CONTINUITY.clear();
    }

    /** Cheap check to avoid touching models that don't use IK. */
    public static boolean isEnabledForModel(String modelId) {
        // Null or empty ids never reach the config cache or file lookup.
        if (modelId == null || modelId.isEmpty()) {
            return false;
        }

        IKConfig config = getConfigCached(modelId);
        // Requires the global enabled flag and at least one chain entry; whether any chain itself
        // is enabled is not checked here.
        return config != null && config.enabled && config.chains != null && !config.chains.isEmpty();
    }

    /**
     * Returns true if the given bone name is used as a locator/end-effector by an enabled chain.
     */
    public static boolean isLocatorBone(String modelId, String boneName) {
        // Both arguments are required; a null or empty bone name is never treated as a locator.
        if (modelId == null || modelId.isEmpty()) {
            return false;
        }
        if (boneName == null || boneName.isEmpty()) {
            return false;
        }

        IKConfig config = getConfigCached(modelId);
        if (config == null || !config.enabled || config.chains == null) {
            return false;
        }

        // Null and disabled chains are skipped; the first enabled chain whose locator equals the
        // name answers true.
        for (IKChain chain : config.chains) {
            if (chain == null || !chain.enabled) {
                continue;
            }
            if (boneName.equals(chain.locator)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a shared empty list when nothing applies, otherwise a new list; callers should not
     * add to the result.
     */
    public static List<String> getEnabledLocators(String modelId) {
        if (modelId == null || modelId.isEmpty()) {
            return Collections.emptyList();
        }

        IKConfig config = getConfigCached(modelId);
        if (config == null || !config.enabled || config.chains == null || config.chains.isEmpty()) {
            return Collections.emptyList();
        }

        // Order follows the config's chain order, and a locator used by two enabled chains appears
        // twice.
        List<String> out = new ArrayList<>();
        for (IKChain chain : config.chains) {
            if (chain == null || !chain.enabled) {
                continue;
            }
            if (chain.locator != null && !chain.locator.isEmpty()) {
                out.add(chain.locator);
            }
        }

        return out;
    }

    /**
     * Per-frame entry point: a null instance, a non-Model model, an empty id, a non-Blockbench
     * model or a disabled config leaves the instance untouched.
     */
    public static void apply(ModelInstance instance) {
        if (instance == null) {
            return;
        }

        // Pattern binding gives the concrete Model needed for group lookup and the pivot walk.
        if (!(instance.model instanceof Model model)) {
            return;
        }

        String modelId = instance.id;
        if (modelId == null || modelId.isEmpty()) {
            return;
        }

        // Reads the JVM system property bbsik.debugIk; it only gates this one-time log line, while
        // the other debug flags come from IKDebug and the config.
        boolean debugFromProperty = Boolean.getBoolean("bbsik.debugIk");
        IKDebug.once(debugFromProperty, "apply:model:" + modelId,
                "[BBSIK] apply() called for modelId=" + modelId);

        // Only Blockbench chain models are supported.
        if (!IKConfigIO.isBlockbenchModel(modelId)) {
            // Non-Blockbench models are dropped before the config is even looked up.
            return;
        }

        // Config is fetched after the Blockbench check so the cache and file timestamp are only
        // touched for supported models.
        IKConfig config = getConfigCached(modelId);
        boolean debugEnabled = IKDebug.isEnabled(config != null && config.debug);
        boolean fullDebug = IKDebug.isFullEnabled(config != null && config.debug);
        IKDebug.once(debugEnabled, "apply:debugEnabled:" + modelId,
            "[BBSIK] debug enabled modelId=" + modelId + " full=" + fullDebug);
        IKDebug.throttle(fullDebug, "apply:heartbeat:" + modelId, 1500L,
            () -> "[BBSIK] heartbeat modelId=" + modelId + " modelClass=" + model.getClass().getSimpleName());
        // Unlike isEnabledForModel, this check assumes chains is non-null once config is present.
        if (config == null || !config.enabled || config.chains.isEmpty()) {
            IKDebug.once(debugEnabled, "apply:disabled:" + modelId,
                "[BBSIK] IK disabled or no chains for modelId=" + modelId);
            return;
        }

        // Any error or exception thrown while solving is caught and logged once per model, so a
        // bad config or bone setup stops IK for that frame without propagating to the caller.
        try {
            IKDebug.throttle(fullDebug, "apply:running:" + modelId, 1500L,
                () -> "[BBSIK] IK running for modelId=" + modelId + " chains=" + config.chains.size());
            applyToModel(modelId, model, config, debugEnabled, fullDebug);
        } catch (Throwable t) {
            // Never let IK application crash the client; but keep a trace for diagnosis.
            IKDebug.errorOnce(debugEnabled, "apply:exception:" + modelId,
                "[BBSIK] IK exception for modelId=" + modelId, t);
        }
    }

    /**
     * Cost per call is one File existence and timestamp query; the file is parsed only when its
     * timestamp differs from the cached one or no config is cached yet.
     */
    private static IKConfig getConfigCached(String modelId) {
        File file = IKConfigIO.getModelConfigFile(modelId);
        // A missing file maps to -1, so deleting the file changes the key and triggers a reload
        // that can return null.
        long lm = (file != null && file.exists()) ? file.lastModified() : -1L;

        Cached cached = CACHE.get(modelId);
        // Cache hit requires both an unchanged timestamp and a non-null config.
        if (cached != null && cached.lastModified == lm && cached.config != null) {
            return cached.config;
        }

        // The reload log key includes the timestamp, so each distinct file version logs once.
        IKConfig cfg = IKConfigIO.read(modelId);

        // Log once per (modelId,lastModified) change.
        boolean debugEnabled = IKDebug.isEnabled(cfg != null && cfg.debug);
        IKDebug.once(debugEnabled, "config:reload:" + modelId + ":" + lm,
                "[BBSIK] config reloaded modelId=" + modelId
                        + " lastModified=" + lm
                        + " enabled=" + (cfg != null && cfg.enabled)
                        + " chains=" + (cfg != null ? cfg.chains.size() : 0));
        // The existing entry object is reused and overwritten in place, so the map never holds two
        // entries for one id.
        Cached next = (cached != null) ? cached : new Cached();
        next.lastModified = lm;
        next.config = cfg;
        CACHE.put(modelId, next);
        return cfg;
    }

    /**
     * Runs every enabled chain in config order against one shared snapshot of pivot frames.
     */
    private static void applyToModel(String modelId, Model model, IKConfig config, boolean debugEnabled, boolean fullDebug)
    {
        // Collect only bones used by chains (locator + chain bones).
        Set<String> wanted = new HashSet<>();
        // Only bones of enabled chains are collected, which limits how many groups the pivot walk
        // records.
        for (IKChain chain : config.chains) {
            if (chain == null || !chain.enabled) {
                continue;
            }
            if (chain.locator != null && !chain.locator.isEmpty()) {
                wanted.add(chain.locator);
            }
            for (IKBoneEntry b : chain.bones) {
                if (b == null || b.name == null || b.name.isEmpty()) {
                    continue;
                }
                wanted.add(b.name);
            }
        }

        if (wanted.isEmpty()) {
            IKDebug.once(debugEnabled, "applyToModel:wantedEmpty", "[BBSIK] wanted set is empty (no locator/bones?)");
            return;
        }

        // Compute current pivot transform (world, excluding model transform).
        Map<String, PivotFrame> frames = new HashMap<>(wanted.size() * 2);
        // Frames are captured once, before any chain rotates anything, so every chain solves
        // against the pose as it was when apply started, even if an earlier chain already rotated
        // a shared bone.
        collectPivotFrames(model, wanted, frames);

        IKDebug.throttle(fullDebug, "frames:count", 1500L,
            () -> "[BBSIK] captured pivot frames=" + frames.size() + "/" + wanted.size());

        // Chains run in config order; when two chains share a bone, the later one's rotation
        // overwrites the earlier one's.
        for (IKChain chain : config.chains) {
            if (chain == null || !chain.enabled) {
                continue;
            }

            applyChain(modelId, model, chain, frames, debugEnabled, fullDebug);
        }
    }

    /**
     * Solves one chain and writes rotate (and zeroes rotate2) on each of its bones; any missing
     * bone, frame or locator aborts the whole chain with no partial changes.
     */
    private static void applyChain(String modelId, Model model, IKChain chain, Map<String, PivotFrame> frames, boolean debugEnabled, boolean fullDebug) {
        if (chain.bones == null || chain.bones.size() < 2) {
            IKDebug.once(debugEnabled, "chain:tooShort:" + chain.locator, "[BBSIK] chain skipped: less than 2 bones locator=" + chain.locator);
            return;
        }

        if (chain.locator == null || chain.locator.isEmpty()) {
            IKDebug.once(debugEnabled, "chain:noLocator", "[BBSIK] chain skipped: locator is empty");
            return;
        }

        // The locator's pivot position is the IK target; a locator name with no matching group in
        // the model never has a frame and skips the chain.
        PivotFrame targetFrame = frames.get(chain.locator);
        if (targetFrame == null) {
            IKDebug.once(debugEnabled, "chain:missingLocator:" + chain.locator, "[BBSIK] chain skipped: locator not found in frames locator=" + chain.locator);
            return;
        }

        // Animation mixing support: the IK influence on each bone is scaled by the
        // recorded weight for this chain's effector bone (chain.locator).
        float chainWeight = IKPoseWeightContext.getWeight(modelId, chain.locator);
        // A weight of 0 or below returns before any solver or state change, including pole
        // continuity updates.
        if (chainWeight <= 0.0F) {
            // Weight==0 must be a strict no-op: do not run any solver and do not apply rotations.
            return;
        }

        // Build a chain from effector -> root (the order in the config is effector->root).
        List<ModelGroup> groupsEffectorToRoot = new ArrayList<>(chain.bones.size());
        List<IKBoneEntry> entriesEffectorToRoot = new ArrayList<>(chain.bones.size());
        List<Vector3f> currentPositionsEffectorToRoot = new ArrayList<>(chain.bones.size());
        List<Quaternionf> parentWorldRotEffectorToRoot = new ArrayList<>(chain.bones.size());

        // One bad or missing entry returns from the method rather than skipping that entry,
        // because the solvers need an unbroken list of joints.
        for (IKBoneEntry entry : chain.bones) {
            if (entry == null || entry.name == null || entry.name.isEmpty()) {
                IKDebug.once(debugEnabled, "chain:badEntry:" + chain.locator, "[BBSIK] chain skipped: empty bone entry locator=" + chain.locator);
                return;
            }
            ModelGroup group = model.getGroup(entry.name);
            PivotFrame frame = frames.get(entry.name);

            if (group == null || frame == null) {
                IKDebug.once(debugEnabled, "chain:missingBone:" + entry.name, "[BBSIK] chain skipped: bone not found name=" + entry.name
                    + " locator=" + chain.locator
                    + " group=" + (group != null)
                    + " frame=" + (frame != null));
                return;
            }

            groupsEffectorToRoot.add(group);
            entriesEffectorToRoot.add(entry);
            currentPositionsEffectorToRoot.add(new Vector3f(frame.position()));
            parentWorldRotEffectorToRoot.add(new Quaternionf(frame.parentRotation()));
        }

        // Reversed copies in root->effector order for all lists.
        List<ModelGroup> groups = reversedCopy(groupsEffectorToRoot);
        // After reversal index 0 is the root bone and the last index is the effector; every later
        // loop relies on that order. The copies share the element objects, which are fresh copies
        // made above.
        List<IKBoneEntry> entries = reversedCopy(entriesEffectorToRoot);
        List<Vector3f> currentPositions = reversedCopy(currentPositionsEffectorToRoot);
        List<Quaternionf> parentWorldRot = reversedCopy(parentWorldRotEffectorToRoot);

        // Copied so solvers cannot move the locator's stored frame.
        Vector3f target = new Vector3f(targetFrame.position());

        // Minimum milliseconds between full per-chain dumps, read from the bbsik.debugIkIntervalMs
        // system property with a 200 ms default.
        long fullIntervalMs = Long.getLong("bbsik.debugIkIntervalMs", 200L);
        boolean sampledFull = IKDebug.sampleFull(fullDebug, modelId, chain.locator, fullIntervalMs);

        if (sampledFull) {
            IKDebug.full(fullDebug, modelId, chain.locator, "chain:header:" + modelId + ":" + chain.locator, () -> "[BBSIK] chain begin modelId=" + modelId
                + " locator=" + chain.locator
                    + " weight=" + chainWeight
                + " bones=" + groups.size()
                + " target=" + fmt3(target));

            StringBuilder sb = new StringBuilder();
            sb.append("[BBSIK] chain pivots locator=").append(chain.locator);
            for (int i = 0; i < entries.size(); i++) {
                IKBoneEntry e = entries.get(i);
                PivotFrame f = frames.get(e.name);
                sb.append("\n  [").append(i).append("] bone=").append(e.name)
                        .append(" pos=").append(fmt3(new Vector3f(f.position())))
                        .append(" parentRot=").append(fmt4(new Quaternionf(f.parentRotation())));

                if (e.hasConstraints && e.constraintsEnabled) {
                    sb.append(" constraints=ON")
                            .append(" x[").append(e.x.min).append("..").append(e.x.max).append("]")
                            .append(" y[").append(e.y.min).append("..").append(e.y.max).append("]")
                            .append(" z[").append(e.z.min).append("..").append(e.z.max).append("]");
                } else {
                    sb.append(" constraints=off");
                }

                if (e.hasPole && e.poleEnabled) {
                    sb.append(" pole=ON")
                            .append(" offset=").append(fmt3(new Vector3f((float) e.poleX, (float) e.poleY, (float) e.poleZ)));
                } else {
                    sb.append(" pole=off");
                }
            }
            IKDebug.full(fullDebug, modelId, chain.locator, "chain:pivots:" + modelId + ":" + chain.locator, sb::toString);
        }

        if (debugEnabled) {
            String key = "chain:input:" + modelId + ":" + chain.locator;
            IKDebug.throttle(fullDebug, key, 250L, () -> "[BBSIK] chain input locator=" + chain.locator
                    + " bones=" + groups.size()
                    + " order=root->effector"
                    + " target=" + fmt3(target)
                    + " p0=" + fmt3(currentPositions.get(0))
                    + " pLast=" + fmt3(currentPositions.get(currentPositions.size() - 1)));
        }

        // Starts as the unsolved positions; a solver case that does not assign it leaves the chain
        // aimed at its current pose.
        List<Vector3f> solved = currentPositions;

        // Resolve the solver: AUTO picks CCD when constraints or poles are active, FABRIK otherwise.
        // One pole or active constraint set anywhere in the chain is enough to make AUTO choose
        // CCD.
        boolean hasActiveConstraintsOrPole = false;
        // Example: a three-bone chain whose middle entry has an enabled pole sets the flag, so
        // AUTO becomes CCD; with no constraints and no poles it becomes FABRIK.
        for (IKBoneEntry e : entries) {
            if (e == null) {
                continue;
            }
            if ((e.hasConstraints && e.constraintsEnabled) || (e.hasPole && e.poleEnabled)) {
                hasActiveConstraintsOrPole = true;
                break;
            }
        }

        // A null solver counts as AUTO, so AUTO never reaches the switch below.
        IKChain.Solver effectiveSolver = chain.solver == null ? IKChain.Solver.AUTO : chain.solver;
        if (effectiveSolver == IKChain.Solver.AUTO) {
            effectiveSolver = hasActiveConstraintsOrPole
                ? IKChain.Solver.CCD
                : IKChain.Solver.FABRIK;
        }

        // Each case returns joint positions in root-to-effector order, the same length as the
        // input.
        switch (effectiveSolver) {
            case FABRIK:
                solved = FabrikSolver.solve(currentPositions, target, MAX_ITERATIONS, TOLERANCE);
                applyPoleVectors(modelId, chain.locator, solved, entries, frames);
                break;

            // This solver receives bones, parent rotations and frames so it can handle constraints
            // itself; the pole post-pass below is only applied in the plain FABRIK case.
            case CONSTRAINED_FABRIK:
                solved = ConstrainedFabrikSolver.solve(
                        modelId,
                        chain.locator,
                        groups,
                        entries,
                        currentPositions,
                        target,
                        parentWorldRot,
                        frames,
                        MAX_ITERATIONS,
                    TOLERANCE
                );
                break;

            // CCD also receives the debug flags so it can emit its own per-iteration logs when
            // this chain was sampled.
            case CCD:
                solved = CcdSolver.solve(
                        modelId,
                        chain.locator,
                        groups,
                        entries,
                        currentPositions,
                        target,
                        parentWorldRot,
                        frames,
                    debugEnabled,
                    sampledFull,
                        MAX_ITERATIONS,
                    TOLERANCE
                );
                break;

            // Reaching this means the AUTO resolution above was bypassed, so failing loudly is
            // used instead of silently leaving the pose unsolved.
            case AUTO:
                throw new IllegalStateException("AUTO must be resolved to an effective solver");
            default:
                break;
        }

        // A copy that is effectively final, because the lambda below cannot capture `solved`,
        // which is reassigned.
        List<Vector3f> solvedForLogs = solved;
        // err is the distance from the solved effector to the target; a NaN or infinite distance
        // is reported as not converged.
        IKDebug.throttle(fullDebug, "chain:solved:" + chain.locator, 1500L, () -> {
            Vector3f eff = solvedForLogs.get(solvedForLogs.size() - 1);
            float err = eff != null ? eff.distance(target) : Float.NaN;
            boolean converged = !Float.isNaN(err) && !Float.isInfinite(err)
                    && err <= TOLERANCE;
            return "[BBSIK] chain result locator=" + chain.locator
                + " bones=" + groups.size()
                + " target=" + fmt3(target)
                + " effector=" + fmt3(eff)
                    + " err=" + err
                + " converged=" + converged;
        });

        // Publish a snapshot of this chain's solved pose and pole points for the visual debug overlay.
        if (debugEnabled && IKDebug.matchesFilters(modelId, chain.locator)) {
            // Deep copies so later changes to the solved vectors do not alter the overlay
            // snapshot.
            List<Vector3f> solvedCopy = new ArrayList<>(solved.size());
            for (Vector3f v : solved) {
                solvedCopy.add(v == null ? null : new Vector3f(v));
            }

            List<IKVisualDebugContext.PolePoint> poles = new ArrayList<>();
            // Mirrors the pole computation in applyPoleVectors: root and tip are skipped, and the
            // offset is scaled by 1/16 and rotated by the joint's parent rotation before being
            // added to its pivot.
            for (int i = 1; i < entries.size() - 1; i++) {
                IKBoneEntry e = entries.get(i);
                if (e == null || e.name == null || e.name.isEmpty()) {
                    continue;
                }
                if (!(e.hasPole && e.poleEnabled)) {
                    continue;
                }

                PivotFrame frame = frames.get(e.name);
                if (frame == null) {
                    continue;
                }

                // Example: a pole offset of (0, 16, 0) becomes (0, 1, 0) before rotation;
                // near-zero offsets are skipped.
                Vector3f offsetLocal = new Vector3f((float) e.poleX, (float) e.poleY, (float) e.poleZ).mul(0.0625f);
                if (offsetLocal.lengthSquared() < 1.0E-10f) {
                    continue;
                }

                Vector3f offsetWorld = new Vector3f(offsetLocal);
                new Quaternionf(frame.parentRotation()).transform(offsetWorld);
                Vector3f P = new Vector3f(frame.position()).add(offsetWorld);
                poles.add(new IKVisualDebugContext.PolePoint(e.name, P));
            }

            IKVisualDebugContext.addChain(new IKVisualDebugContext.Chain(chain.locator, solvedCopy, poles));
        }

        // Apply a single local-space DoF rotation per bone so we do not compose
        // constraints in world space (which rotates the axes themselves).
        // The rest directions (initial.translate) live in Blockbench space, so the
        // delta rotation is computed with a mirrored X axis.
        // Parent chain rotation state - track the accumulated rotation of all solved bones in the chain.
        // Start with the parent of the first bone in the chain.
        Quaternionf parentWorld = new Quaternionf(parentWorldRot.get(0));

        // Each bone except the last is aimed from its solved position at its child's solved
        // position; parentWorld carries the rotation of everything above the current bone.
        for (int i = 0; i < groups.size() - 1; i++) {
            ModelGroup bone = groups.get(i);
            ModelGroup child = groups.get(i + 1);
            IKBoneEntry entry = entries.get(i);

            // The rest direction is the child's initial offset from this bone, scaled by 1/16; a
            // zero rest or desired direction skips the bone and leaves its rotation as animated.
            Vector3f restDirLocal = new Vector3f(child.initial.translate).sub(bone.initial.translate).mul(0.0625f);
            // Uses solved positions for both ends, so the bone points along the solved segment
            // rather than straight at the target.
            Vector3f desiredDirWorld = new Vector3f(solved.get(i + 1)).sub(solved.get(i));
            if (restDirLocal.lengthSquared() < 1.0E-8f || desiredDirWorld.lengthSquared() < 1.0E-8f) {
                continue;
            }

            restDirLocal.normalize();
            desiredDirWorld.normalize();

            // Convert desired world direction to local space by applying the inverse of accumulated parent rotation.
            Quaternionf invParent = new Quaternionf(parentWorld).invert();
            Vector3f desiredDirLocal = new Vector3f(desiredDirWorld);
            // Moves the desired direction into the bone's parent space so the rotation can be
            // stored as a local Euler triple.
            invParent.transform(desiredDirLocal);
            if (desiredDirLocal.lengthSquared() < 1.0E-8f) {
                continue;
            }
            desiredDirLocal.normalize();

            // We compute a local delta using a mirrored-X transform so that the direction
            // is aligned in the animated/render frame.
            Quaternionf localRot = fromToMirroredX(restDirLocal, desiredDirLocal);

            // BBS applies Euler triple XYZ (non-inverted), so produce Euler in the same convention.
            Vector3f nextEulerDeg = EulerUtil.toEulerBbsDegreesNoInvert(localRot);

            // Apply manual DoF constraints (BBS degrees space). This is hard-clamps for safety.
            if (entry.hasConstraints && entry.constraintsEnabled) {
                // First clamp keeps the raw IK result inside the configured degree ranges before
                // it is blended.
                nextEulerDeg.x = clamp(nextEulerDeg.x, (float) entry.x.min, (float) entry.x.max);
                nextEulerDeg.y = clamp(nextEulerDeg.y, (float) entry.y.min, (float) entry.y.max);
                nextEulerDeg.z = clamp(nextEulerDeg.z, (float) entry.z.min, (float) entry.z.max);
            }

            if (fullDebug && debugEnabled && i == 0 && IKDebug.matchesFilters(modelId, chain.locator)) {
                String key = "scheme:chain:" + modelId + ":" + chain.locator;
                IKDebug.throttle(true, key, 250L, "[BBSIK] scheme dbg locator=" + chain.locator
                        + " bone=" + bone.id
                        + " restLocal=" + fmt3(restDirLocal)
                        + " desWorld=" + fmt3(desiredDirWorld)
                        + " desLocal=" + fmt3(desiredDirLocal)
                        + " parentW=" + fmt4(parentWorld)
                        + " rotLocal=" + fmt4(localRot)
                        + " eulerNext=" + fmt3(nextEulerDeg));
            }

            // We want rotate2=0 so we don't accumulate and need to allow
            // mixing via slerp between the current pose (rotate and rotate2) and the IK result.
            Quaternionf targetRot = EulerUtil.toQuaternionBbsDegreesNoInvert(nextEulerDeg.x, nextEulerDeg.y, nextEulerDeg.z);
            Quaternionf appliedRot;
            // At full weight the clamped IK rotation is used directly; below 1 it is blended with
            // the current animated pose.
            if (chainWeight >= 1.0F) {
                appliedRot = new Quaternionf(targetRot);
            } else {
                // Base rotation from the current pose.
                Quaternionf baseRot = EulerUtil.toQuaternionBbsDegreesNoInvert(bone.current.rotate.x, bone.current.rotate.y, bone.current.rotate.z);
                Quaternionf baseRot2 = EulerUtil.toQuaternionBbsDegreesNoInvert(bone.current.rotate2.x, bone.current.rotate2.y, bone.current.rotate2.z);
                // The current pose is rotate followed by rotate2 combined into one quaternion,
                // which is why rotate2 can be zeroed once the blend is written into rotate.
                baseRot.mul(baseRot2);
                // Example: weight 0.25 moves a quarter of the way along the shortest arc from the
                // animated rotation to the IK rotation.
                appliedRot = new Quaternionf(baseRot).slerp(targetRot, chainWeight);
            }
            Vector3f appliedEuler = EulerUtil.toEulerBbsDegreesNoInvert(appliedRot);
            // Second clamp is needed because blending with an unconstrained animated pose can land
            // outside the limits even when the IK result was inside.
            if (entry.hasConstraints && entry.constraintsEnabled) {
                appliedEuler.x = clamp(appliedEuler.x, (float) entry.x.min, (float) entry.x.max);
                appliedEuler.y = clamp(appliedEuler.y, (float) entry.y.min, (float) entry.y.max);
                appliedEuler.z = clamp(appliedEuler.z, (float) entry.z.min, (float) entry.z.max);
            }
            bone.current.rotate.set(appliedEuler);
            // rotate2 is zeroed so the stored pose equals exactly the blended rotation and nothing
            // is stacked on top of it.
            bone.current.rotate2.set(0, 0, 0);

            // Accumulate the rotation which took effect (including weighting and constraints) so the
            // next child's parent-chain space reflects what is actually applied.
            Quaternionf appliedForChain = EulerUtil.toQuaternionBbsDegreesNoInvert(appliedEuler.x, appliedEuler.y, appliedEuler.z);
            // The parent space for the next bone uses the rotation actually written, including
            // weighting and clamps, not the ideal IK rotation.
            parentWorld.mul(appliedForChain);
        }

        // Last link: align the last bone towards the target as well, so the effector can reach the target.
        if (groups.size() >= 2)
        {
            // The last bone has no child in the chain, so it is aimed straight from its solved
            // position at the target instead.
            int i = groups.size() - 1;

            ModelGroup bone = groups.get(i);
            ModelGroup prev = groups.get(i - 1);
            IKBoneEntry entry = entries.get(i);

            // Reuses the previous bone's rest segment (this bone's offset from its parent) as the
            // last bone's rest direction.
            Vector3f restDirLocal = new Vector3f(bone.initial.translate).sub(prev.initial.translate).mul(0.0625f);
            Vector3f desiredDirWorld = new Vector3f(target).sub(solved.get(i));

            if (restDirLocal.lengthSquared() < 1.0E-8f || desiredDirWorld.lengthSquared() < 1.0E-8f)
            {
                // Returning here only skips the last bone; rotations already written for earlier
                // bones stay in place.
                return;
            }

            restDirLocal.normalize();
            desiredDirWorld.normalize();

            Quaternionf invParent = new Quaternionf(parentWorld).invert();
            Vector3f desiredDirLocal = new Vector3f(desiredDirWorld);
            invParent.transform(desiredDirLocal);

            if (desiredDirLocal.lengthSquared() < 1.0E-8f)
            {
                return;
            }
            desiredDirLocal.normalize();

            // Same local-space conversion, clamp, blend and re-clamp as the loop above, applied to
            // the final bone.
            Quaternionf localRot = fromToMirroredX(restDirLocal, desiredDirLocal);
            Vector3f nextEulerDeg = EulerUtil.toEulerBbsDegreesNoInvert(localRot);

            if (entry.hasConstraints && entry.constraintsEnabled)
            {
                nextEulerDeg.x = clamp(nextEulerDeg.x, (float) entry.x.min, (float) entry.x.max);
                nextEulerDeg.y = clamp(nextEulerDeg.y, (float) entry.y.min, (float) entry.y.max);
                nextEulerDeg.z = clamp(nextEulerDeg.z, (float) entry.z.min, (float) entry.z.max);
            }

            Quaternionf targetRot = EulerUtil.toQuaternionBbsDegreesNoInvert(nextEulerDeg.x, nextEulerDeg.y, nextEulerDeg.z);
            Quaternionf appliedRot;
            if (chainWeight >= 1.0F) {
                appliedRot = new Quaternionf(targetRot);
            } else {
                Quaternionf baseRot = EulerUtil.toQuaternionBbsDegreesNoInvert(bone.current.rotate.x, bone.current.rotate.y, bone.current.rotate.z);
                Quaternionf baseRot2 = EulerUtil.toQuaternionBbsDegreesNoInvert(bone.current.rotate2.x, bone.current.rotate2.y, bone.current.rotate2.z);
                baseRot.mul(baseRot2);
                appliedRot = new Quaternionf(baseRot).slerp(targetRot, chainWeight);
            }
            Vector3f appliedEuler = EulerUtil.toEulerBbsDegreesNoInvert(appliedRot);
            if (entry.hasConstraints && entry.constraintsEnabled) {
                appliedEuler.x = clamp(appliedEuler.x, (float) entry.x.min, (float) entry.x.max);
                appliedEuler.y = clamp(appliedEuler.y, (float) entry.y.min, (float) entry.y.max);
                appliedEuler.z = clamp(appliedEuler.z, (float) entry.z.min, (float) entry.z.max);
            }
            // parentWorld is not advanced here because no bone after this one needs it.
            bone.current.rotate.set(appliedEuler);
            bone.current.rotate2.set(0, 0, 0);

            if (fullDebug && debugEnabled
                    && IKDebug.matchesFilters(modelId, chain.locator))
            {
                String key = "scheme:last:" + modelId + ":" + chain.locator;
                IKDebug.throttle(true, key, 250L, "[BBSIK] scheme dbg (last) locator=" + chain.locator
                        + " bone=" + bone.id
                        + " restLocal=" + fmt3(restDirLocal)
                        + " desWorld=" + fmt3(desiredDirWorld)
                        + " desLocal=" + fmt3(desiredDirLocal)
                        + " parentW=" + fmt4(parentWorld)
                        + " eulerNext=" + fmt3(nextEulerDeg));
            }
        }
    }

    /**
     * Apply pole vectors as a deterministic post-process on the FABRIK joint positions.
     *
     * <p>The pole vector rotates the bend plane around the current main axis A->C, choosing
     * between the two candidate rotations by continuity with the previous frame or by
     * alignment with the pole direction.</p>
     */
    private static void applyPoleVectors(
        String modelId,
        String chainLocator,
        List<Vector3f> solved,
        List<IKBoneEntry> entries,
        Map<String, PivotFrame> frames
    ) {
        // Missing inputs or chains shorter than three joints leave the solved positions unchanged.
        if (modelId == null || modelId.isEmpty()) {
            return;
        }
        if (solved == null || entries == null || frames == null) {
            return;
        }

        // Takes the smaller size so indexing is safe if the solver returned a list of different
        // length.
        int n = Math.min(solved.size(), entries.size());
        if (n < 3) {
            return;
        }

        // Apply for configured joints only (skip root and tip).
        for (int i = 1; i < n - 1; i++) {
            // Only interior joints are moved; the root and tip positions stay where FABRIK put
            // them.
            IKBoneEntry entry = entries.get(i);
            // Disabling a pole drops its stored normal, so re-enabling it starts from pole
            // alignment rather than an old frame's choice.
            if (entry == null || !(entry.hasPole && entry.poleEnabled)) {
                if (entry != null && entry.name != null && !entry.name.isEmpty()) {
                    POLE_CONTINUITY.remove(new PoleKey(modelId, chainLocator == null ? "" : chainLocator, entry.name));
                }
                continue;
            }

            if (entry.name == null || entry.name.isEmpty()) {
                continue;
            }

            // A joint with no captured frame cannot place its pole and is left as solved.
            PivotFrame frame = frames.get(entry.name);
            if (frame == null) {
                continue;
            }

            Vector3f A = solved.get(i - 1);
            Vector3f B = solved.get(i);
            Vector3f C = solved.get(i + 1);
            if (A == null || B == null || C == null) {
                continue;
            }

            // Rotating B around the line through A along A->C keeps C on the axis, so both segment
            // lengths A-B and B-C are preserved.
            Vector3f axis = new Vector3f(C).sub(A);
            if (axis.lengthSquared() < 1.0E-8f) {
                continue;
            }
            axis.normalize();

            // Desired pole world position for this joint (defined relative to the bone pivot in its parent frame).
            Vector3f offsetLocal = new Vector3f((float) entry.poleX, (float) entry.poleY, (float) entry.poleZ).mul(0.0625f);
            // A near-zero pole offset has no direction and is ignored.
            if (offsetLocal.lengthSquared() < 1.0E-10f) {
                continue;
            }
            Vector3f offsetWorld = new Vector3f(offsetLocal);
            new Quaternionf(frame.parentRotation()).transform(offsetWorld);
            // The pole point is the joint's pivot plus the 1/16-scaled offset expressed in the
            // parent's world rotation.
            Vector3f P = new Vector3f(frame.position()).add(offsetWorld);

            // Compute the rotation angle that would align the current bend normal with the desired pole direction.
            Vector3f AC = new Vector3f(C).sub(A);
            // Normal of the plane through A, C and the pole point; a pole lying on the A-C line
            // gives no plane and the joint is skipped.
            Vector3f nPole = new Vector3f(P).sub(A).cross(AC);
            if (nPole.lengthSquared() < 1.0E-10f) {
                continue;
            }
            nPole.normalize();

            // Normal of the current bend plane; a straight chain (B on the A-C line) has none and
            // is skipped.
            Vector3f nCur = new Vector3f(B).sub(A).cross(AC);
            if (nCur.lengthSquared() < 1.0E-10f) {
                continue;
            }
            nCur.normalize();

            float dot = nCur.dot(nPole);
            // Clamped because rounding can push the dot product of two unit vectors slightly
            // outside [-1, 1], which would make acos return NaN.
            dot = (dot < -1f) ? -1f : (dot > 1f ? 1f : dot);
            // Example: perpendicular normals give dot 0 and angle pi/2, so the two candidates
            // rotate B by +90 and -90 degrees about the axis.
            float angle = (float) Math.acos(dot);
            if (angle < 1.0E-6f) {
                continue;
            }

            // A null locator is keyed as an empty string so it still yields a stable key.
            PoleKey key = new PoleKey(modelId, chainLocator == null ? "" : chainLocator, entry.name);
            Vector3f prevNormal = POLE_CONTINUITY.get(key);

            Vector3f chosenPos = null;
            Vector3f chosenNormal = null;
            float bestScore = -Float.MAX_VALUE;

            // Canonical solution sampling: two discrete signed angles around the current chain axis.
            for (int s = 0; s < 2; s++) {
                // Only one of the two signs turns the bend plane onto the pole; the score decides
                // which candidate is kept.
                float signed = (s == 0) ? angle : -angle;
                Quaternionf q = new Quaternionf().fromAxisAngleRad(axis, signed);

                Vector3f v = new Vector3f(B).sub(A);
                q.transform(v);
                Vector3f candPos = new Vector3f(A).add(v);

                Vector3f candNormal = new Vector3f(candPos).sub(A).cross(AC);
                if (candNormal.lengthSquared() < 1.0E-10f) {
                    continue;
                }
                candNormal.normalize();

                float score;
                // With a stored normal, the candidate closest to last frame's normal wins, which
                // keeps the bend on the same side; on the first frame the candidate closest to the
                // pole normal wins.
                if (prevNormal != null && prevNormal.lengthSquared() >= 1.0E-10f) {
                    score = candNormal.dot(prevNormal);
                } else {
                    score = candNormal.dot(nPole);
                }

                // Strict greater-than means a tie keeps the positive-angle candidate tried first.
                if (score > bestScore) {
                    bestScore = score;
                    chosenPos = candPos;
                    chosenNormal = candNormal;
                }
            }

            // B is moved in place, so the change is visible through the solved list that later
            // aims the bone rotations.
            if (chosenPos != null) {
                B.set(chosenPos);
                if (chosenNormal != null) {
                    POLE_CONTINUITY.put(key, chosenNormal);
                }
            }
        }
    }

    /**
     * Shallow reverse: the new list holds the same element objects in opposite order.
     */
    private static <T> List<T> reversedCopy(List<T> list) {
        List<T> out = new ArrayList<>(list.size());
        for (int i = list.size() - 1; i >= 0; i--) {
            out.add(list.get(i));
        }
        return out;
    }

    /**
     * Example: clamp(95, -90, 90) returns 90 and clamp(-100, -90, 90) returns -90.
     */
    private static float clamp(float v, float min, float max) {
        return (v < min) ? min : (v > max ? max : v);
    }

    /**
     * Formats with three decimals for the debug logs; null prints as "(null)" instead of throwing.
     */
    private static String fmt3(Vector3f v) {
        if (v == null) return "(null)";
        return "(" + r3(v.x) + "," + r3(v.y) + "," + r3(v.z) + ")";
    }

    private static String fmt4(Quaternionf q) {
        if (q == null) return "(null)";
        return "(" + r3(q.x) + "," + r3(q.y) + "," + r3(q.z) + "," + r3(q.w) + ")";
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
     */
    private static String r3(float f) {
        return String.format(Locale.ROOT, "%.3f", f);
    }

    /**
     * Compute a local-space delta rotation by aligning mirrored rest/desired directions.
     *
     * <p>The rotation is found between the X-mirrored directions and then mirrored back,
     * so it can be converted to BBS Euler angles.</p>
     */
    private static Quaternionf fromToMirroredX(Vector3f restDirLocal, Vector3f desiredDirLocal) {
        // Inputs are copied so the caller's normalized direction vectors are not changed.
        Vector3f restM = new Vector3f(restDirLocal);
        Vector3f desM = new Vector3f(desiredDirLocal);
        restM.x = -restM.x;
        desM.x = -desM.x;
        restM.normalize();
        desM.normalize();

        // Shortest-arc rotation taking the mirrored rest direction onto the mirrored desired
        // direction.
        Quaternionf qMir = new Quaternionf().rotationTo(restM, desM);

        Matrix3f rotMir = new Matrix3f().set(qMir);
        Matrix3f mirror = new Matrix3f().scaling(-1f, 1f, 1f);
        // Conjugating by the X mirror (mirror * R * mirror) yields a proper rotation that maps the
        // unmirrored rest direction onto the unmirrored desired direction; example: rest (1,0,0)
        // to desired (0,1,0) gives 90 degrees about +Z.
        Matrix3f rot = new Matrix3f(mirror).mul(rotMir).mul(mirror);

        // setFromNormalized is valid here because the product of orthonormal matrices is
        // orthonormal.
        return new Quaternionf().setFromNormalized(rot);
    }

    /**
     * Starts from a fresh stack, so recorded frames are relative to the model root and exclude any
     * transform the renderer applies around the model.
     */
    private static void collectPivotFrames(Model model, Set<String> wanted, Map<String, PivotFrame> out) {
        class_4587 stack = new class_4587();
        for (ModelGroup group : model.topGroups) {
            collectPivotFramesRec(stack, group, wanted, out);
        }
    }

    /**
     * Reproduces the group transform order used by ICubicRenderer (translate, move to pivot,
     * rotate, scale, move back) so recorded pivots match rendering.
     */
    private static void collectPivotFramesRec(class_4587 stack, ModelGroup group, Set<String> wanted, Map<String, PivotFrame> out) {
        // Paired with method_22909 at the end so each group's transforms reach only its own
        // subtree and siblings start from the parent's state.
        stack.method_22903();
        ICubicRenderer.translateGroup(stack, group);
        ICubicRenderer.moveToGroupPivot(stack, group);

        // The frame is read after moving to the pivot but before this group's own rotation, so it
        // holds the pivot position and the rotation of the ancestors only.
        if (wanted.contains(group.id)) {
            Matrix4f mat = stack.method_23760().method_23761();
            Vector3f pos = mat.getTranslation(new Vector3f());
            // Normalized so scaling from ancestors does not leak into the stored parent rotation.
            Quaternionf rot = mat.getNormalizedRotation(new Quaternionf());
            out.put(group.id, new PivotFrame(pos, rot));
        }

        // This group's rotation and scale are applied only after its frame is recorded, so
        // children inherit them.
        ICubicRenderer.rotateGroup(stack, group);
        ICubicRenderer.scaleGroup(stack, group);

        ICubicRenderer.moveBackFromGroupPivot(stack, group);

        // Depth-first walk; each matching group id is written once per walk, and if two groups
        // share an id the one visited later replaces the earlier frame.
        for (ModelGroup child : group.children) {
            collectPivotFramesRec(stack, child, wanted, out);
        }

        stack.method_22909();
    }
}
