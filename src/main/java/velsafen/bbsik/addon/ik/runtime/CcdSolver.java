package velsafen.bbsik.addon.ik.runtime;

import velsafen.bbsik.addon.ik.IKBoneEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mchorse.bbs_mod.cubic.data.model.ModelGroup;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Static, client-only CCD solver. Pole and bend continuity persist between calls in IKRuntime maps
 * keyed by model id, locator (null becomes "") and bone name, so identical input can give
 * different results depending on earlier calls.
 */
@Environment(EnvType.CLIENT)
public final class CcdSolver
{
    /**
     * This is compared against squared lengths, so the cut-off distance is 1e-5.
     */
    private static final float EPS_LEN_SQ = 1e-10F;

    /*
     * Limite de rotación por iteración CCD (en radianes).
     * 0.5235988 rad ~= 30 grados.
     * Solo se aplica al rotar contra `eff` (no al Pole swing).
     */
    private static final float MAX_STEP_RAD = 0.5235988F;

    private CcdSolver()
    {}

    private static String fmt3(Vector3f v)
    {
        if (v == null)
        {
            return "(null)";
        }

        return "(" + r3(v.x) + "," + r3(v.y) + "," + r3(v.z) + ")";
    }

    private static String r3(float f)
    {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.ROOT, "%.3f", f);
    }

    /**
     * Solve a chain with CCD:
     * - Child concatenates rotation of all parents (FK over local rotations)
     * - Supports hard constraints (Euler min/max per axis, BBS convention)
     * - Optional Pole Target per intermediate joint
     *
     * Pose & frames:
     * - `predictedWorldPositions` are WORLD positions (ModelTransform space) for each segment (child group origins).
     * - Returns the solved WORLD positions.
     * - Pole Target uses `poleFrames` (PivotFrame) to account for parent animated rotation at apply time.
     *
     * Notes:
     * - This mutates nothing in the model; it only computes goal positions.
     */
    public static List<Vector3f> solve(
        String modelId,
        String locator,
        List<ModelGroup> chain,
        List<IKBoneEntry> effectiveBones,
        List<Vector3f> predictedWorldPositions,
        Vector3f targetWorld,
        List<Quaternionf> startWorldRot,
        Map<String, PivotFrame> poleFrames,
        boolean debug,
        boolean logEnabled,
        int maxIterations,
        float tolerance
    )
    {
        // Null in gives null out. Fewer than two points returns the same list instance, not a
        // copy.
        if (predictedWorldPositions == null)
        {
            return null;
        }

        int n = predictedWorldPositions.size();
        if (n < 2)
        {
            return predictedWorldPositions;
        }

        /* Si no hay destino, no movemos nada. */
        if (targetWorld == null)
        {
            // Unlike the n < 2 case, each vector is copied here.
            List<Vector3f> out = new ArrayList<>(n);
            for (Vector3f v : predictedWorldPositions)
            {
                out.add(new Vector3f(v));
            }
            return out;
        }

        /* Posiciones "guess" que irá refinando la iteración CCD. */
        List<Vector3f> p = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
        {
            p.add(new Vector3f(predictedWorldPositions.get(i)));
        }

        /* Longitudes fijas por segmento (conservamos distancias iniciales). */
        float[] lengths = new float[n - 1];
        for (int i = 0; i < n - 1; i++)
        {
            // Lengths are measured once from the predicted pose and stay fixed for the whole
            // solve.
            lengths[i] = p.get(i).distance(p.get(i + 1));
        }

        Vector3f root = new Vector3f(p.get(0));
        // tolSq is compared with squared error. A tolerance of 0 only stops on an exact hit;
        // otherwise all maxIterations run.
        float tolSq = tolerance * tolerance;

        Vector3f[] restDirLocal = buildRestDirections(chain, n);

        // Only the first entry of startWorldRot is read; it is the world rotation above the chain
        // root.
        Quaternionf baseParentWorld = startWorldRot != null && !startWorldRot.isEmpty()
            ? new Quaternionf(startWorldRot.get(0))
            : new Quaternionf();

        /*
         * Estado interno: rotaciones LOCAL por bone/segmento.
         * En lugar de "aplicar deltas" recursivamente, lo tratamos como FK:
         *  parentWorld(i) = baseParentWorld * R0 * R1 * ... * R(i-1)  (padres)
         *  child dir world = (parentWorld * restDirLocal * Rlocal)
         */
        Quaternionf[] localRot = new Quaternionf[Math.max(0, n - 1)];
        Quaternionf[] parentWorldAt = new Quaternionf[n];

        /* Inicializa localRot desde poses iniciales (para respetar rest/pivots y evitar teleportes). */
        fitLocalRotationsFromPositions(p, restDirLocal, baseParentWorld, effectiveBones, localRot);
        /* Recoloca el chain coherentemente con ese FK inicial. */
        forwardKinematicsFrom(0, p, root, restDirLocal, lengths, baseParentWorld, localRot);

        if (logEnabled && IKDebug.matchesFilters(modelId, locator))
        {
            float total = 0.0F;
            for (float len : lengths)
            {
                total += len;
            }

            // These values are copied into finals so the lambda can capture them.
            final float totalLen = total;
            final float dist = root.distance(targetWorld);

            IKDebug.full(logEnabled, modelId, locator, "ccd:start:" + modelId + ":" + locator,
                () -> "[BBSIK] CCD start locator=" + locator
                    + " bones=" + n
                    + " root=" + fmt3(root)
                    + " target=" + fmt3(targetWorld)
                    + " dist=" + dist
                    + " totalLen=" + totalLen
                    + " maxIter=" + maxIterations
                    + " tol=" + tolerance
            );
        }

        // With maxIterations <= 0, or when the start pose already meets the tolerance, no sweep
        // runs, but the pole projection after the loop still does.
        for (int iter = 0; iter < maxIterations; iter++)
        {
            /* Si el effector ya está lo bastante cerca del target, terminamos. */
            float errSq = p.get(n - 1).distanceSquared(targetWorld);
            if (errSq <= tolSq)
            {
                break;
            }

            if (logEnabled && IKDebug.matchesFilters(modelId, locator))
            {
                final int it = iter;
                IKDebug.full(logEnabled, modelId, locator, "ccd:iter:" + modelId + ":" + locator + ":" + iter,
                    () -> "[BBSIK] CCD iter=" + it
                        + " err=" + (float) Math.sqrt(errSq)
                        + " eff=" + fmt3(p.get(n - 1))
                );
            }

            /*
             * Precalcula parentWorld de cada joint con el estado actual (FK).
             * parentWorldAt[i] = rotación mundo acumulada ANTES de aplicar localRot[i].
             */
            computeParentWorldAt(baseParentWorld, localRot, parentWorldAt);

            /*
             * CCD: recorremos de atrás hacia adelante y acumulamos la rotación WORLD recomendada.
             * Luego la traducimos a rotación LOCAL usando el parentWorld del joint.
             */
            for (int i = n - 2; i >= 0; i--)
            {
                /* Datos del bone i (si no hay entrada, lo ignoramos). */
                IKBoneEntry bone = effectiveBones.get(i);
                // effectiveBones must hold at least n - 1 entries. A null entry leaves that joint
                // unrotated in this sweep.
                if (bone == null)
                {
                    continue;
                }

                /*
                 * Si el segmento i es "casi 0", no podemos definir una dirección estable.
                 * Esto suele pasar si los pivots están demasiado cerca o si el chain tiene un hueso mal seleccionado.
                 */
                if (lengths[i] * lengths[i] < EPS_LEN_SQ)
                {
                    continue;
                }

                /*
                 * Para cada joint i, miramos el effector (último punto) y el target,
                 * y buscamos la rotación mínima que alinee esos dos vectores.
                 */
                Vector3f joint = p.get(i);

                Vector3f vEff = new Vector3f(p.get(n - 1)).sub(joint);
                Vector3f vTar = new Vector3f(targetWorld).sub(joint);

                /* Protección extra: si alguno es ~0, no podemos construir el rotationTo. */
                if (vEff.lengthSquared() < EPS_LEN_SQ || vTar.lengthSquared() < EPS_LEN_SQ)
                {
                    continue;
                }

                vEff.normalize();
                vTar.normalize();

                float dot = vEff.dot(vTar);
                // Rounding can push the dot of two unit vectors just outside [-1, 1], where acos
                // returns NaN.
                dot = dot < -1.0F ? -1.0F : (dot > 1.0F ? 1.0F : dot);
                // This angle feeds only the debug log; the actual step is capped inside
                // limitedRotationTo.
                float angle = (float) Math.acos(dot);

                /* Convertimos dos direcciones (vEff -> vTar) en un quaternion de rotación WORLD. */
                Quaternionf qDeltaWorld = limitedRotationTo(vEff, vTar, MAX_STEP_RAD);
                /* Si el paso es ~0, no hace falta tocar este joint. */
                if (qDeltaWorld == null)
                {
                    continue;
                }

                /* Si no tenemos parentWorldAt, asumimos sólo baseParentWorld. */
                Quaternionf parentWorld = (parentWorldAt[i] == null) ? new Quaternionf(baseParentWorld) : new Quaternionf(parentWorldAt[i]);
                // parentWorldAt is computed once per sweep, yet it stays valid here.
                // parentWorldAt[i] depends only on localRot[0..i-1], and the sweep runs from the
                // tip toward the root, so those entries are still unchanged when joint i is
                // visited.
                Quaternionf invParentWorld = new Quaternionf(parentWorld).invert();
                // Conjugating by the parent rotation moves the world-space delta into the joint's
                // parent frame. parent * (parent^-1 * delta * parent) * current equals delta *
                // parent * current, so the child's world rotation receives exactly the world
                // delta.
                Quaternionf qDeltaLocal = new Quaternionf(invParentWorld).mul(qDeltaWorld).mul(parentWorld);

                /*
                 * Queremos APLICAR el delta local encima de la rotación local existente:
                 * delta * current.
                 */
                Quaternionf current = (localRot[i] == null) ? new Quaternionf() : new Quaternionf(localRot[i]);
                Quaternionf next = new Quaternionf(qDeltaLocal).mul(current);

                /*
                 * Euler constraints (BBS). Se aplican sobre el euler de la rotación LOCAL resultante.
                 * Importante: toEuler/toQuaternion aquí NO invierten Y.
                 */
                if (bone.hasConstraints && bone.constraintsEnabled)
                {
                    Vector3f beforeEuler = EulerUtil.toEulerBbsDegreesNoInvert(next);
                    Vector3f afterEuler = new Vector3f(beforeEuler);
                    // Limits are per-axis Euler degrees in the BBS convention, and the clamped
                    // angles rebuild the quaternion.
                    afterEuler.x = clamp(afterEuler.x, (float) bone.x.min, (float) bone.x.max);
                    afterEuler.y = clamp(afterEuler.y, (float) bone.y.min, (float) bone.y.max);
                    afterEuler.z = clamp(afterEuler.z, (float) bone.z.min, (float) bone.z.max);

                    next = EulerUtil.toQuaternionBbsDegreesNoInvert(afterEuler.x, afterEuler.y, afterEuler.z);

                    if (logEnabled && IKDebug.matchesFilters(modelId, locator))
                    {
                        final int ii = i;
                        final int it = iter;
                        final float angDeg = (float) Math.toDegrees(angle);
                        IKDebug.full(logEnabled, modelId, locator, "ccd:joint:" + modelId + ":" + locator + ":" + it + ":" + ii,
                            () -> "[BBSIK] CCD joint i=" + ii
                                + " iter=" + it
                                + " bone=" + bone.name
                                + " angleDeg=" + angDeg
                                + " clamp before=" + fmt3(beforeEuler)
                                + " after=" + fmt3(afterEuler)
                                + " eff=" + fmt3(p.get(n - 1))
                        );
                    }
                }
                else
                {
                    if (logEnabled && IKDebug.matchesFilters(modelId, locator))
                    {
                        final int ii = i;
                        final int it = iter;
                        final float angDeg = (float) Math.toDegrees(angle);
                        IKDebug.full(logEnabled, modelId, locator, "ccd:joint:" + modelId + ":" + locator + ":" + it + ":" + ii,
                            () -> "[BBSIK] CCD joint i=" + ii
                                + " iter=" + it
                                + " bone=" + bone.name
                                + " angleDeg=" + angDeg
                                + " constraints=off eff=" + fmt3(p.get(n - 1))
                        );
                    }
                }

                /* Guardamos la rotación LOCAL final del segmento i. */
                localRot[i] = new Quaternionf(next);

                /*
                 * Reconstruimos FK desde i para que las siguientes iteraciones y Pole Target vean
                 * un chain coherente (y para que el "end effector" avance donde toca).
                 */
                forwardKinematicsFrom(i, p, root, restDirLocal, lengths, baseParentWorld, localRot);
            }

            /* Aplicar Pole Target (si está activo) justo después de cada iteración de CCD. */
            projectPoleWithContinuity(modelId, locator, p, effectiveBones, poleFrames, logEnabled);

            /*
             * Si el Pole Target movió posiciones, rehacemos localRot para que sean FK-consistent.
             * Y reconstruimos el chain completo desde la raíz para mantener lengths fijas.
             */
            fitLocalRotationsFromPositions(p, restDirLocal, baseParentWorld, effectiveBones, localRot);
            forwardKinematicsFrom(0, p, root, restDirLocal, lengths, baseParentWorld, localRot);
        }

        /* Pole Target aplicado una vez más al final del solve. */
        projectPoleWithContinuity(modelId, locator, p, effectiveBones, poleFrames, logEnabled);

        return p;
    }
    
    /**
     * Fills out[i] with baseParentWorld * localRot[0] * ... * localRot[i-1], and out[0] is the
     * base itself.
     */
    static void computeParentWorldAt(Quaternionf baseParentWorld, Quaternionf[] localRot, Quaternionf[] out)
    {
        if (out == null || out.length == 0)
        {
            return;
        }
    
        Quaternionf parentWorld = new Quaternionf(baseParentWorld);
    
        /* out[0] siempre es la rotación mundo de la raíz del chain (antes de su propia local). */
        out[0] = new Quaternionf(parentWorld);
    
        final int n = out.length;
        for (int i = 1; i < n; i++)
        {
            /* Aplica la rotación local del segmento previo (i-1). */
            int seg = i - 1;
            // Missing or null local rotations count as identity.
            if (localRot != null && seg >= 0 && seg < localRot.length && localRot[seg] != null)
            {
                parentWorld.mul(localRot[seg]);
            }
    
            out[i] = new Quaternionf(parentWorld);
        }
    }
    
    static void forwardKinematicsFrom(
        int startIndex,
        List<Vector3f> p,
        Vector3f root,
        Vector3f[] restDirLocal,
        float[] lengths,
        Quaternionf baseParentWorld,
        Quaternionf[] localRot
    )
    {
        // Only segments that have both a position and a rest direction are rebuilt.
        final int n = Math.min(p.size(), restDirLocal.length + 1);
        if (n < 2)
        {
            return;
        }

        /* Garantiza raíz. */
        if (startIndex <= 0)
        {
            // A rebuild from index 0 restores the saved root, so the chain base never drifts.
            p.set(0, new Vector3f(root));
            startIndex = 0;
        }

        /* Reconstruimos parentWorld acumulando hasta startIndex. */
        Quaternionf parentWorld = new Quaternionf(baseParentWorld);
        // Positions before startIndex are kept as they are; only the accumulated parent rotation
        // is replayed to reach it.
        for (int i = 0; i < startIndex; i++)
        {
            if (i < localRot.length && localRot[i] != null)
            {
                parentWorld.mul(localRot[i]);
            }
        }

        for (int i = startIndex; i < n - 1; i++)
        {
            Quaternionf lr = (i < localRot.length && localRot[i] != null) ? localRot[i] : new Quaternionf();

            /* Dirección local -> world */
            Vector3f dirLocal = new Vector3f(restDirLocal[i]);
            // The local rotation is applied to the rest direction first and the parent rotation
            // second, matching parentWorld * Rlocal * restDir.
            lr.transform(dirLocal);
            if (dirLocal.lengthSquared() < EPS_LEN_SQ)
            {
                // A degenerate direction falls back to +Y, so the segment still keeps its length.
                dirLocal.set(0.0F, 1.0F, 0.0F);
            }
            else
            {
                dirLocal.normalize();
            }

            Vector3f dirWorld = new Vector3f(dirLocal);
            new Quaternionf(parentWorld).transform(dirWorld);
            if (dirWorld.lengthSquared() < EPS_LEN_SQ)
            {
                dirWorld.set(0.0F, 1.0F, 0.0F);
            }
            else
            {
                dirWorld.normalize();
            }

            Vector3f pi = p.get(i);
            // Each child is placed exactly lengths[i] from its parent, so FK never changes segment
            // lengths.
            p.set(i + 1, new Vector3f(pi).fma(lengths[i], dirWorld));

            /* Acumula la rotación local del joint i hacia el siguiente segmento. */
            parentWorld.mul(lr);
        }
    }

    static void fitLocalRotationsFromPositions(
        List<Vector3f> p,
        Vector3f[] restDirLocal,
        Quaternionf baseParentWorld,
        List<IKBoneEntry> effectiveBones,
        Quaternionf[] outLocalRot
    )
    {
        // Bounded by the shortest input. outLocalRot must still hold at least n - 1 entries.
        final int n = Math.min(Math.min(p.size(), effectiveBones.size()), restDirLocal.length + 1);
        if (n < 2)
        {
            return;
        }

        Quaternionf parentWorld = new Quaternionf(baseParentWorld);

        for (int i = 0; i < n - 1; i++)
        {
            IKBoneEntry bone = effectiveBones.get(i);
            /* desiredDirWorld = dirección actual del segmento i. */
            Vector3f desiredDirWorld = new Vector3f(p.get(i + 1)).sub(p.get(i));
            if (desiredDirWorld.lengthSquared() < EPS_LEN_SQ)
            {
                // A zero-length segment gets identity, which leaves parentWorld unchanged for the
                // next joint.
                outLocalRot[i] = new Quaternionf();
                continue;
            }

            desiredDirWorld.normalize();

            Quaternionf invParent = new Quaternionf(parentWorld).invert();
            Vector3f desiredDirLocal = new Vector3f(desiredDirWorld);
            invParent.transform(desiredDirLocal);

            if (desiredDirLocal.lengthSquared() < EPS_LEN_SQ)
            {
                outLocalRot[i] = new Quaternionf();
                continue;
            }

            desiredDirLocal.normalize();

            // rotationTo gives the shortest arc, so any twist about the segment held in the
            // previous localRot is discarded when rotations are refitted from positions.
            Quaternionf local = fromToMirroredX(restDirLocal[i], desiredDirLocal);

            /* Si hay constraints, clamp en BBS euler. */
            if (bone != null && bone.hasConstraints && bone.constraintsEnabled)
            {
                Vector3f eulerDeg = EulerUtil.toEulerBbsDegreesNoInvert(local);
                eulerDeg.x = clamp(eulerDeg.x, (float) bone.x.min, (float) bone.x.max);
                eulerDeg.y = clamp(eulerDeg.y, (float) bone.y.min, (float) bone.y.max);
                eulerDeg.z = clamp(eulerDeg.z, (float) bone.z.min, (float) bone.z.max);
                local = EulerUtil.toQuaternionBbsDegreesNoInvert(eulerDeg.x, eulerDeg.y, eulerDeg.z);
            }

            outLocalRot[i] = new Quaternionf(local);
            // The clamped local is accumulated, so each later joint is fitted against the parent
            // as it will actually be posed.
            parentWorld.mul(local);
        }
    }

    /**
     * Limita la rotación (swing) desde una dirección world fromDir a una dirección world toDir
     * a como máximo maxAngleRad.
     *
     * Importante: esto solo controla el "swing" (la dirección hacia donde apunta el hijo),
     * no el giro alrededor de esa dirección (twist / yaw en el eje local Y).
     */
    private static Quaternionf limitedRotationTo(Vector3f fromDir, Vector3f toDir, float maxAngleRad)
    {
        float dot = fromDir.dot(toDir);
        dot = dot < -1.0F ? -1.0F : (dot > 1.0F ? 1.0F : dot);
        float angle = (float) Math.acos(dot);

        // Null tells the caller to leave the joint untouched.
        if (angle < 1e-6F)
        {
            return null;
        }

        Vector3f axis = new Vector3f(fromDir).cross(toDir);

        // A near-zero cross product means the directions are parallel, so there is nothing to do,
        // or opposite, so any perpendicular axis works.
        if (axis.lengthSquared() < EPS_LEN_SQ)
        {
            /* Casi anti-paralelo: construye un axis ortogonal (180º). */
            if (dot < -0.9999F)
            {
                Vector3f tmp = Math.abs(fromDir.y) < 0.99F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
                axis.set(fromDir).cross(tmp);

                if (axis.lengthSquared() < EPS_LEN_SQ)
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }

        axis.normalize();

        // The step is capped per joint, so a 90-degree gap becomes a 30-degree rotation and later
        // sweeps cover the rest.
        if (angle > maxAngleRad)
        {
            angle = maxAngleRad;
        }

        return new Quaternionf().fromAxisAngleRad(axis, angle);
    }

    /**
     * Rest directions are the normalized differences of consecutive groups' initial translates.
     * When chain is null or shorter than n, every segment falls back to +Y.
     */
    static Vector3f[] buildRestDirections(List<ModelGroup> chain, int n)
    {
        Vector3f[] restDirLocal = new Vector3f[Math.max(0, n - 1)];

        if (chain == null || chain.size() < n)
        {
            for (int i = 0; i < restDirLocal.length; i++)
            {
                restDirLocal[i] = new Vector3f(0.0F, 1.0F, 0.0F);
            }

            return restDirLocal;
        }

        for (int i = 0; i < n - 1; i++)
        {
            ModelGroup bone = chain.get(i);
            ModelGroup child = chain.get(i + 1);

            // The 0.0625 factor does not change the normalized direction; it only shifts which
            // offsets count as near zero.
            Vector3f dir = new Vector3f(child.initial.translate).sub(bone.initial.translate).mul(0.0625F);

            if (dir.lengthSquared() < EPS_LEN_SQ)
            {
                dir.set(0.0F, 1.0F, 0.0F);
            }
            else
            {
                dir.normalize();
            }

            restDirLocal[i] = dir;
        }

        return restDirLocal;
    }

    static void projectPoleWithContinuity(
        String modelId,
        String locator,
        List<Vector3f> p,
        List<IKBoneEntry> effectiveBones,
        Map<String, PivotFrame> poleFrames,
        boolean logEnabled
    )
    {
        if (modelId == null || modelId.isEmpty() || p == null || effectiveBones == null || poleFrames == null)
        {
            return;
        }

        // Pole work needs three points A, B and C. Only interior joints move; the first and last
        // points stay fixed.
        int n = Math.min(p.size(), effectiveBones.size());
        if (n < 3)
        {
            return;
        }

        /* Solo recolocamos joints intermedios (B). */
        for (int i = 1; i < n - 1; i++)
        {
            IKBoneEntry bone = effectiveBones.get(i);
            if (bone == null || bone.name == null || bone.name.isEmpty())
            {
                continue;
            }

            boolean wantsPole = bone.hasPole && bone.poleEnabled;

            PivotFrame frame = wantsPole ? poleFrames.get(bone.name) : null;

            Vector3f A = p.get(i - 1);
            Vector3f B = p.get(i);
            Vector3f C = p.get(i + 1);

            Vector3f axis = new Vector3f(C).sub(A);
            float acLenSq = axis.lengthSquared();
            if (acLenSq < EPS_LEN_SQ)
            {
                continue;
            }

            float acLen = (float) Math.sqrt(acLenSq);
            axis.mul(1.0F / acLen);

            Vector3f AC = new Vector3f(C).sub(A);

            Vector3f nPole = null;
            Vector3f AP = null;
            Vector3f P = null;

            if (wantsPole)
            {
                // Pole offsets use the same 0.0625 scale as the rest directions, and a zero offset
                // counts as no pole.
                Vector3f offsetLocal = new Vector3f((float) bone.poleX, (float) bone.poleY, (float) bone.poleZ).mul(0.0625F);

                if (frame == null || offsetLocal.lengthSquared() < EPS_LEN_SQ)
                {
                    /* Si no tenemos PivotFrame (u offset) para este bone, NO activamos el Pole Target. */
                    IKRuntime.POLE_CONTINUITY.remove(new IKRuntime.PoleKey(modelId, (locator == null ? "" : locator), bone.name));
                    wantsPole = false;
                }
                else
                {
                    Vector3f offsetWorld = new Vector3f(offsetLocal);
                    // The offset is rotated by the frame's parent rotation and then added to the
                    // frame position to give the pole point P.
                    new Quaternionf(frame.parentRotation()).transform(offsetWorld);

                    P = new Vector3f(frame.position()).add(offsetWorld);

                    nPole = new Vector3f(P).sub(A).cross(AC);
                    if (nPole.lengthSquared() < EPS_LEN_SQ)
                    {
                        /* Pole colineal: lo ignoramos. */
                        IKRuntime.POLE_CONTINUITY.remove(new IKRuntime.PoleKey(modelId, (locator == null ? "" : locator), bone.name));
                        wantsPole = false;
                        nPole = null;
                    }
                    else
                    {
                        nPole.normalize();
                    }
                }
            }

            /*
             * Si NO hay Pole Target, no lo usamos para reubicar B.
             * Aun así, mantenemos continuidad de bending para evitar flips (codos/rodillas).
             */
            if (!wantsPole)
            {
                /*
                 * Solo las bisagras simétricas (un único eje con rango que cruza el 0) conservan
                 * el plano de bending entre frames; para el resto se descarta la continuidad guardada.
                 */
                if (isSymmetricHinge(bone))
                {
                    // B is the same object held in p, so a reflection here updates the chain
                    // directly.
                    applyHingeContinuity(modelId, locator, bone.name, A, B, C, axis);
                }
                else
                {
                    IKRuntime.BEND_CONTINUITY.remove(new IKRuntime.BendKey(modelId, (locator == null ? "" : locator), bone.name));
                }

                continue;
            }

            float l1 = B.distance(A);
            float l2 = B.distance(C);
            if (l1 * l1 < EPS_LEN_SQ || l2 * l2 < EPS_LEN_SQ)
            {
                continue;
            }

            // x is the distance from A along AC to the foot of B, and h is the radius of the
            // circle on which B keeps both lengths. Example: l1 = l2 = 1 and |AC| = 1.2 give x =
            // 0.6 and h = 0.8.
            float x = (l1 * l1 - l2 * l2 + acLen * acLen) / (2.0F * acLen);
            float h2 = l1 * l1 - x * x;
            // A negative h2 means the two lengths cannot meet around |AC|. Clamping gives h = 0,
            // so both candidates lie on AC with a zero normal and B is left where it is.
            if (h2 < 0.0F)
            {
                h2 = 0.0F;
            }

            float h = (float) Math.sqrt(h2);

            AP = new Vector3f(P).sub(A);
            // fma writes into a new vector, so AP stays intact. poleDir is AP with its component
            // along AC removed, which is the perpendicular toward the pole.
            Vector3f poleDir = AP.fma(-AP.dot(axis), axis, new Vector3f(AP));
            if (poleDir.lengthSquared() < EPS_LEN_SQ)
            {
                Vector3f tmp = Math.abs(axis.y) < 0.99F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
                poleDir.set(axis).cross(tmp);
            }

            if (poleDir.lengthSquared() < EPS_LEN_SQ)
            {
                continue;
            }

            poleDir.normalize();

            IKRuntime.PoleKey key = new IKRuntime.PoleKey(modelId, (locator == null ? "" : locator), bone.name);
            Vector3f prevNormal = IKRuntime.POLE_CONTINUITY.get(key);

            /* Si cambió el lado del plano, no forzamos continuidad. */
            if (prevNormal != null && prevNormal.lengthSquared() >= EPS_LEN_SQ && nPole != null && prevNormal.dot(nPole) < 0.0F)
            {
                prevNormal = null;
                IKRuntime.POLE_CONTINUITY.remove(key);
            }

            /* Evaluamos ambos candidatos de la intersección y elegimos el mejor por score. */
            Vector3f chosenPos = null;
            Vector3f chosenNormal = null;
            float bestScore = -Float.MAX_VALUE;

            // The two candidates are mirror images across AC, so their normals are opposite. B
            // only moves onto a point that keeps both segment lengths.
            for (int s = 0; s < 2; s++)
            {
                float sign = (s == 0) ? 1.0F : -1.0F;
                Vector3f candPos = new Vector3f(A).fma(x, axis).fma(sign * h, poleDir);
                Vector3f candNormal = new Vector3f(candPos).sub(A).cross(AC);
                if (candNormal.lengthSquared() < EPS_LEN_SQ)
                {
                    continue;
                }

                candNormal.normalize();

                float score = candNormal.dot(nPole);
                if (prevNormal != null && prevNormal.lengthSquared() >= EPS_LEN_SQ)
                {
                    // The 0.15 weight makes the previous plane a tie-breaker, since the pole term
                    // alone spans -1 to 1 between the two candidates.
                    score += candNormal.dot(prevNormal) * 0.15F;
                }

                if (score > bestScore)
                {
                    bestScore = score;
                    chosenPos = candPos;
                    chosenNormal = candNormal;
                }
            }

            if (chosenPos == null)
            {
                continue;
            }

            if (logEnabled && IKDebug.matchesFilters(modelId, locator))
            {
                final Vector3f chosenPosFinal = new Vector3f(chosenPos);
                final Vector3f poleDirFinal = poleDir == null ? null : new Vector3f(poleDir);
                final Vector3f polePointFinal = P == null ? null : new Vector3f(P);
                final float bestScoreFinal = bestScore;
                final float prevDot = (prevNormal == null || prevNormal.lengthSquared() < EPS_LEN_SQ || chosenNormal == null)
                    ? Float.NaN
                    : chosenNormal.dot(prevNormal);
                final float poleDot = (chosenNormal == null || nPole == null) ? Float.NaN : chosenNormal.dot(nPole);

                IKDebug.full(true, modelId, locator, "pole:joint:" + modelId + ":" + locator + ":" + bone.name,
                    () -> "[BBSIK] pole joint=" + bone.name
                        + " A=" + fmt3(A)
                        + " B(old)=" + fmt3(B)
                        + " C=" + fmt3(C)
                        + " P=" + fmt3(polePointFinal)
                        + " l1=" + l1
                        + " l2=" + l2
                        + " |AC|=" + acLen
                        + " x=" + x
                        + " h=" + h
                        + " poleDir=" + fmt3(poleDirFinal)
                        + " chosen=" + fmt3(chosenPosFinal)
                        + " score=" + bestScoreFinal
                        + " prevDot=" + prevDot
                        + " poleDot=" + poleDot
                );
            }

            /* Aplicamos al array mutable: reemplaza la posición del joint. */
            B.set(chosenPos);

            if (chosenNormal != null)
            {
                IKRuntime.POLE_CONTINUITY.put(key, chosenNormal);
            }

            /* Guardamos el eje direccional de bisagra (para bend continuity) */
            if (chosenNormal != null)
            {
                // Seeding bend continuity from the pole result lets the hinge logic continue from
                // the same plane once the pole is disabled or unusable.
                IKRuntime.BEND_CONTINUITY.put(new IKRuntime.BendKey(modelId, (locator == null ? "" : locator), bone.name), new Vector3f(chosenNormal));
            }
        }
    }

    static boolean isSymmetricHinge(IKBoneEntry bone)
    {
        if (bone == null || !bone.hasConstraints || !bone.constraintsEnabled)
        {
            return false;
        }

        /* Solo aplicamos continuidad por dirección cuando el hueso tiene exactamente UN eje con rango (bisagra real),
         * y además ese rango cruza el 0 (se dobla hacia ambos lados en un mismo eje).
         */
        int axesWithRange = 0;

        double rangeX = bone.x.max - bone.x.min;
        double rangeY = bone.y.max - bone.y.min;
        double rangeZ = bone.z.max - bone.z.min;

        // Ranges are in degrees, and a width below 1e-4 counts as a locked axis. Example: x from
        // -90 to 90 with y and z locked is a symmetric hinge; x from 0 to 150 is not.
        if (Math.abs(rangeX) > 1e-4)
        {
            axesWithRange++;
        }

        if (Math.abs(rangeY) > 1e-4)
        {
            axesWithRange++;
        }

        if (Math.abs(rangeZ) > 1e-4)
        {
            axesWithRange++;
        }

        if (axesWithRange != 1)
        {
            return false;
        }

        if (Math.abs(rangeX) > 1e-4)
        {
            return bone.x.min < 0.0 && bone.x.max > 0.0;
        }

        if (Math.abs(rangeY) > 1e-4)
        {
            return bone.y.min < 0.0 && bone.y.max > 0.0;
        }

        /* rangeZ */
        return bone.z.min < 0.0 && bone.z.max > 0.0;
    }

    /**
     * Keeps a symmetric hinge bending to the same side across calls. It stores the unit normal of
     * the A-B-C plane per model, locator and joint. B is passed by reference and may be changed in
     * place.
     */
    static void applyHingeContinuity(String modelId, String locator, String jointName, Vector3f A, Vector3f B, Vector3f C, Vector3f axisUnit)
    {
        if (modelId == null || modelId.isEmpty() || jointName == null || jointName.isEmpty())
        {
            return;
        }

        IKRuntime.BendKey key = new IKRuntime.BendKey(modelId, (locator == null ? "" : locator), jointName);

        Vector3f prevNormal = IKRuntime.BEND_CONTINUITY.get(key);

        /* Plano actual (A->B y A->C) */
        Vector3f AC = new Vector3f(C).sub(A);
        Vector3f AB = new Vector3f(B).sub(A);

        Vector3f curNormal = new Vector3f(AB).cross(AC);
        float curLenSq = curNormal.lengthSquared();
        if (curLenSq >= EPS_LEN_SQ)
        {
            curNormal.mul(1.0F / (float) Math.sqrt(curLenSq));
        }

        if (prevNormal == null || prevNormal.lengthSquared() < EPS_LEN_SQ)
        {
            /* Primera vez: sembramos el eje de bisagra desde el plano actual si es válido.
             * Si el plano es inválido (colinear), derivamos un eje estable a partir del eje A->C.
             */
            if (curLenSq >= EPS_LEN_SQ)
            {
                IKRuntime.BEND_CONTINUITY.put(key, new Vector3f(curNormal));
            }
            else
            {
                Vector3f ref = Math.abs(axisUnit.y) < 0.99F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);

                Vector3f fallbackNormal = new Vector3f(axisUnit).cross(ref);
                if (fallbackNormal.lengthSquared() >= EPS_LEN_SQ)
                {
                    fallbackNormal.normalize();
                    IKRuntime.BEND_CONTINUITY.put(key, fallbackNormal);
                }
            }

            return;
        }

        if (curLenSq < EPS_LEN_SQ)
        {
            /* Plano colapsado: no tocamos nada. */
            return;
        }

        /* 1) Si se invirtió el eje de bisagra, lo re-alineamos.
         *    (En hinge, el eje debería conservar dirección; si se flipea 180 es porque el pivot salió "por el otro lado").
         */

        /* curNormal ya está normalizado. */
        float dot = curNormal.dot(prevNormal);
        // A negative dot means the bend plane has turned over compared to the stored one, so B is
        // reflected back instead of the flip being accepted.
        if (dot < 0.0F)
        {
            /* Sin conocer el axis original:
             * - Guardo el plano invertido como "previous" (o sea, prevNormal = -curNormal).
             * - Y reflejo B para que el eje de bisagra vuelva a su orientación "original" respecto a A.
             */
            // AB is split into a part along AC (t) and a radial part. Replacing radial with
            // -radial keeps |AB| and |BC|, because both depend only on t and |radial|. The
            // -curNormal stored afterwards is exactly the plane normal after that reflection.
            float t = AB.dot(axisUnit);
            Vector3f proj = new Vector3f(axisUnit).mul(t);
            Vector3f radial = AB.sub(proj);

            if (radial.lengthSquared() < EPS_LEN_SQ)
            {
                /* Si no hay componente radial, no podemos reflejar de forma segura. */
                return;
            }

            /* Reflejo en radial preservando el componente a lo largo del eje (axisUnit).
             * B_new = B - 2*radial  =>  AB_new = axis*t - radial  (flip de la apertura)
             */
            B.sub(new Vector3f(radial).mul(2.0F));

            /* Sembramos prevNormal para que el siguiente tick sea consistente con el flip. */
            IKRuntime.BEND_CONTINUITY.put(key, new Vector3f(curNormal).mul(-1.0F));

            return;
        }

        /* 2) Guardamos el eje de bisagra actual (normalizado, con signo). */
        IKRuntime.BEND_CONTINUITY.put(key, new Vector3f(curNormal));
    }

    static float clamp(float v, float min, float max)
    {
        return v < min ? min : (v > max ? max : v);
    }

    /**
     * Calcula rotationTo(restDir, desiredDir) en un eje X espejado y vuelve al frame real.
     */
    static Quaternionf fromToMirroredX(Vector3f restDir, Vector3f desiredDir)
    {
        Vector3f mirroredRest = new Vector3f(restDir);
        Vector3f mirroredDesired = new Vector3f(desiredDir);

        mirroredRest.x = -mirroredRest.x;
        mirroredDesired.x = -mirroredDesired.x;

        mirroredRest.normalize();
        mirroredDesired.normalize();

        Quaternionf mirroredRotation = new Quaternionf().rotationTo(mirroredRest, mirroredDesired);
        Matrix3f rotation = new Matrix3f().set(mirroredRotation);
        Matrix3f xMirror = new Matrix3f().scaling(-1.0F, 1.0F, 1.0F);

        // Conjugating by the X reflection maps the mirrored rotation back. The result still turns
        // restDir onto desiredDir and has determinant +1, so setFromNormalized receives a proper
        // orthonormal rotation.
        rotation = new Matrix3f(xMirror).mul(rotation).mul(xMirror);

        return new Quaternionf().setFromNormalized(rotation);
    }
}
