package velsafen.bbsik.addon.ik.runtime;

import velsafen.bbsik.addon.ik.IKBoneEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mchorse.bbs_mod.cubic.data.model.ModelGroup;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * FABRIK especial amb restriccions:
 * - Pas endarrere (post) com FABRIK clàssic: només toca P[n] i posicions.
 * - Pas enllà (pre) FK local que sempre aplica rotació respectant eixos (si hasConstraints).
 *   Aixó garanteix que la cadena continua connectada i no es dispara.
 * - Si el target queda fora d’abast, la cadena s'estira cap a ell.
 */
@Environment(EnvType.CLIENT)
public final class ConstrainedFabrikSolver
{
    /**
     * This is a squared threshold, equivalent to a length of 1e-5.
     */
    private static final float EPS_LEN_SQ = 1e-10f;

    private ConstrainedFabrikSolver() {}

    /**
     * @param groups          llista de bons en ordre (bé s’utilitza per restDir)
     * @param entries         entrades IK per rotació local i restriccions
     * @param parentWorldRot  quaternion del pare de groups.get(0) per crear el repòs local correcte
     */
    public static List<Vector3f> solve(String modelId, String chainLocator,
            List<ModelGroup> groups, List<IKBoneEntry> entries,
            List<Vector3f> startPositions, Vector3f target,
            List<Quaternionf> parentWorldRot, Map<String, PivotFrame> frames,
            int maxIterations, float tolerance)
    {
        if (startPositions == null)
        {
            return null;
        }

        int n = startPositions.size();

        // Below two points there is no segment, and the caller's own list is returned rather than
        // a copy.
        if (n < 2)
        {
            return startPositions;
        }

        List<Vector3f> p = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
        {
            // Copies are taken so the caller's vectors are never mutated. Later steps, including
            // the pole's B.set, write into these copies.
            p.add(new Vector3f(startPositions.get(i)));
        }

        // d[i] is fixed from the start pose, and every pass rebuilds points as p[i] + d[i]·dir, so
        // segment lengths never change. Example: (0,0,0),(0,2,0),(0,2,3) gives d = {2, 3}, total =
        // 5.
        float[] d = new float[n - 1];
        float total = 0f;

        for (int i = 0; i < n - 1; i++)
        {
            float len = p.get(i).distance(p.get(i + 1));
            d[i] = len;
            total += len;
        }

        Vector3f root = new Vector3f(p.get(0));
        if (target == null)
        {
            // With no target, copies of the start positions are returned without any constraint or
            // pole pass.
            return p; // ningu ens demana moure la cadena
        }
        float rootToTarget = root.distance(target);

        Vector3f[] restDirLocal = buildRestDirections(groups, n);
        // For an unreachable target, the chain is laid straight toward it. The constrained forward
        // pass may then bend segments back within their limits.
        if (rootToTarget > total)
        {
            Vector3f dir = new Vector3f(target).sub(root);
            if (dir.lengthSquared() < EPS_LEN_SQ)
            {
                return p;
            }
            dir.normalize();
            p.set(0, root);
            for (int i = 0; i < n - 1; i++)
            {
                Vector3f next = new Vector3f(p.get(i)).fma(d[i], dir);
                p.set(i + 1, next);
            }
            forwardPassWithConstraints(p, root, restDirLocal, d, entries, parentWorldRot);
            projectPoleWithContinuity(modelId, chainLocator, p, entries, frames);
            return p;
        }

        // The distance is squared so no root is needed. A tolerance of 0.01 is compared against
        // 0.0001.
        if (p.get(n - 1).distanceSquared(target) <= tolerance * tolerance)
        {
            // Ja eresom a target: duasforward+pole per mantenir cadena connectada i continuítat
            forwardPassWithConstraints(p, root, restDirLocal, d, entries, parentWorldRot);
            projectPoleWithContinuity(modelId, chainLocator, p, entries, frames);
            return p;
        }

        // Buffer reutilitzable per evitar allocar a cada iteració
        Vector3f[] constrainedDirWorldSnapshot = new Vector3f[n - 1];

        for (int iter = 0; iter < maxIterations; iter++)
        {
            // 1) "Pas amunt" amb el target permès per als segments
            computeConstrainedSegmentDirectionsSnapshot(p, restDirLocal, d, entries, parentWorldRot, constrainedDirWorldSnapshot);
            p.set(n - 1, new Vector3f(target));

            for (int i = n - 2; i >= 0; i--)
            {
                Vector3f pj = p.get(i + 1);
                Vector3f dirWorld = constrainedDirWorldSnapshot[i];
                // When no constrained direction exists, the segment keeps its current heading. The
                // fallback points from p[i] toward p[i+1], so p[i] = p[i+1] - d[i]*dir puts p[i]
                // on its current side, at exactly d[i]. If the two points coincide, p[i] is left
                // untouched.
                if (dirWorld == null || dirWorld.lengthSquared() < EPS_LEN_SQ)
                {
                    // Reemput: si la restricció ha deixat la direcció chunga, anem a la direcció actual amb signe invertit
                    Vector3f fallback = new Vector3f(p.get(i)).sub(pj);

                    if (fallback.lengthSquared() < EPS_LEN_SQ)
                    {
                        continue;
                    }

                    fallback.normalize().negate();
                    dirWorld = fallback;
                }
                p.set(i, new Vector3f(pj).fma(-d[i], dirWorld));
            }

            // The pole is projected between the passes and again at the end, so the forward pass
            // starts from the pole bend and the returned pose keeps it.
            projectPoleWithContinuity(modelId, chainLocator, p, entries, frames);

            // 2) "Pas avall" amb restriccions (mànec): root fix i rotació local que respecta eixos
            forwardPassWithConstraints(p, root, restDirLocal, d, entries, parentWorldRot);
            projectPoleWithContinuity(modelId, chainLocator, p, entries, frames);

            // The loop stops once the end is within tolerance. Otherwise the last pose is returned
            // after maxIterations, and zero iterations returns the copied start pose.
            if (p.get(n - 1).distanceSquared(target) <= tolerance * tolerance)
            {
                break;
            }
        }

        return p;
    }

    /**
     * direccions de repòs en model a partir de grups (usant pivots)
     */
    private static Vector3f[] buildRestDirections(List<ModelGroup> groups, int n)
    {
        Vector3f[] restDirLocal = new Vector3f[Math.max(0, n - 1)];

        // With fewer than n groups, or coincident pivots, the rest direction is +Y.
        if (groups != null && groups.size() >= n)
        {
            for (int i = 0; i < n - 1; i++)
            {
                ModelGroup bone = groups.get(i);
                ModelGroup child = groups.get(i + 1);

                // The 1/16 scale does not change the normalized direction. It only makes the
                // zero-length check below stricter in unscaled units, by a factor of 256.
                Vector3f dir = new Vector3f(child.initial.translate).sub(bone.initial.translate).mul(1f / 16f);

                if (dir.lengthSquared() < EPS_LEN_SQ)
                {
                    dir.set(0, 1, 0);
                }
                else
                {
                    dir.normalize();
                }
                restDirLocal[i] = dir;
            }
        }
        else
        {
            // Fallback si no tens grups: assumeix Y de repòs cap amunt
            for (int i = 0; i < restDirLocal.length; i++) restDirLocal[i] = new Vector3f(0, 1, 0);
        }
        return restDirLocal;
    }

    /**
     * Projecció de restriccions FK sense desfer la connectivitat. (no es fa servir, deixada per referència)
     */
    @SuppressWarnings("unused")
    private static void projectConstraints(List<Vector3f> p,
        Vector3f[] restDirLocal, float[] lengths,
        List<IKBoneEntry> entries, List<Quaternionf> parentWorldRot)
    {
        if (p == null || restDirLocal == null || lengths == null || entries == null || parentWorldRot == null)
        {
            return;
        }

        final int n = Math.min(Math.min(p.size(), entries.size()), restDirLocal.length + 1);

        if (n < 2)
        {
            return;
        }

        // Usa el primer parent de la llista o identitat si no hi és
        Quaternionf parentWorld = parentWorldRot.isEmpty() ? new Quaternionf() : new Quaternionf(parentWorldRot.get(0));

        for (int i = 0; i < n - 1; i++)
        {
            IKBoneEntry entry = entries.get(i);

            if (entry == null)
            {
                continue;
            }

            Vector3f pi = p.get(i);
            Vector3f pj = p.get(i + 1);

            Vector3f desiredDirWorld = new Vector3f(pj).sub(pi);

            if (desiredDirWorld.lengthSquared() < EPS_LEN_SQ)
            {
                continue;
            }

            desiredDirWorld.normalize();

            // Passem a model(local parent) amb l’invers de parentWorld
            Quaternionf invParent = new Quaternionf(parentWorld).invert();
            Vector3f desiredDirLocal = new Vector3f(desiredDirWorld);
            invParent.transform(desiredDirLocal);

            if (desiredDirLocal.lengthSquared() < EPS_LEN_SQ)
            {
                continue;
            }

            desiredDirLocal.normalize();

            // Rotació del bo en model
            Quaternionf localRot = fromToMirroredX(restDirLocal[i], desiredDirLocal);

            // Constraints en eixos BBS
            Quaternionf appliedRot = localRot;
            Vector3f dirWorldToUse = new Vector3f(desiredDirWorld);

            if (entry.hasConstraints && entry.constraintsEnabled)
            {
                Vector3f eulerDeg = EulerUtil.toEulerBbsDegreesNoInvert(localRot);
                eulerDeg.x = clamp(eulerDeg.x, (float) entry.x.min, (float) entry.x.max);
                eulerDeg.y = clamp(eulerDeg.y, (float) entry.y.min, (float) entry.y.max);
                eulerDeg.z = clamp(eulerDeg.z, (float) entry.z.min, (float) entry.z.max);

                appliedRot = EulerUtil.toQuaternionBbsDegreesNoInvert(eulerDeg.x, eulerDeg.y, eulerDeg.z);

                // Recalcula la direcció real en model partint del repòs i aplicant la rotació restringida
                Vector3f constrainedDirLocal = new Vector3f(restDirLocal[i]);
                appliedRot.transform(constrainedDirLocal);
                if (constrainedDirLocal.lengthSquared() >= EPS_LEN_SQ)
                {
                    constrainedDirLocal.normalize();
                    Vector3f constrainedDirWorld = new Vector3f(constrainedDirLocal);
                    new Quaternionf(parentWorld).transform(constrainedDirWorld);
                    if (constrainedDirWorld.lengthSquared() >= EPS_LEN_SQ)
                    {
                        constrainedDirWorld.normalize();
                        dirWorldToUse = constrainedDirWorld;
                    }
                }
            }

            // Mou el següent punt sense tocar la connectivitat (fma de JOML = fused multiply-add)
            float len = lengths[i];
            p.set(i + 1, new Vector3f(pi).fma(len, dirWorldToUse));

            // Acumula la rotació aplicada cap al propagtg
            parentWorld.mul(appliedRot);
        }
    }

    /**
     * "Pas avall" fixa l’arrel, acumula rotació local que respecta restriccions i col·loca els punts següents en conseqüència.
     */
    private static void forwardPassWithConstraints(List<Vector3f> p, Vector3f root,
        Vector3f[] restDirLocal, float[] lengths,
        List<IKBoneEntry> entries, List<Quaternionf> parentWorldRot)
    {
        if (p == null || root == null || restDirLocal == null || lengths == null || entries == null)
        {
            return;
        }

        // n is clipped to the shortest of points, entries and rest directions + 1, and points past
        // it are left as they are.
        int n = Math.min(Math.min(p.size(), entries.size()), restDirLocal.length + 1);

        if (n < 2)
        {
            return;
        }

        // Fixa arrel
        p.set(0, new Vector3f(root));

        // Quaternion de pare del primer bo (assumeix identitat si no el tenim)
        Quaternionf parentWorld = (parentWorldRot != null && !parentWorldRot.isEmpty()) ? new Quaternionf(parentWorldRot.get(0)) : new Quaternionf();

        for (int i = 0; i < n - 1; i++)
        {
            IKBoneEntry entry = entries.get(i);

            // Skipped segments leave p[i+1] where it is and add no rotation, so later segments use
            // the frame of the last solved segment.
            if (entry == null)
            {
                continue;
            }

            Vector3f pi = p.get(i);
            Vector3f pj = p.get(i + 1);

            Vector3f desiredDirWorld = new Vector3f(pj).sub(pi);
            if (desiredDirWorld.lengthSquared() < EPS_LEN_SQ) continue;
            desiredDirWorld.normalize();

            // Passa a model(parent local) i obté rotació
            Quaternionf invParent = new Quaternionf(parentWorld).invert();
            Vector3f desiredDirLocal = new Vector3f(desiredDirWorld);
            invParent.transform(desiredDirLocal);
            if (desiredDirLocal.lengthSquared() < EPS_LEN_SQ) continue;
            desiredDirLocal.normalize();

            Quaternionf localRot = fromToMirroredX(restDirLocal[i], desiredDirLocal);

            // Projecta restricció si cal (angles locals en graus BBS)
            Quaternionf appliedRot = localRot;
            if (entry.hasConstraints && entry.constraintsEnabled)
            {
                // The clamp acts per axis on the ZYX Euler angles in degrees before the quaternion
                // is rebuilt. For example, X = 120° with limits [-90, 90] becomes 90°.
                Vector3f eulerDeg = EulerUtil.toEulerBbsDegreesNoInvert(localRot);
                eulerDeg.x = clamp(eulerDeg.x, (float) entry.x.min, (float) entry.x.max);
                eulerDeg.y = clamp(eulerDeg.y, (float) entry.y.min, (float) entry.y.max);
                eulerDeg.z = clamp(eulerDeg.z, (float) entry.z.min, (float) entry.z.max);

                appliedRot = EulerUtil.toQuaternionBbsDegreesNoInvert(eulerDeg.x, eulerDeg.y, eulerDeg.z);
            }

            // Calcula direcció en local aplicant la rotació restringida al repòs interior
            Vector3f dirLocal = new Vector3f(restDirLocal[i]);
            appliedRot.transform(dirLocal);
            if (dirLocal.lengthSquared() < EPS_LEN_SQ) continue;
            dirLocal.normalize();

            // Passa a world amb parentWorld
            Vector3f dirWorld = new Vector3f(dirLocal);
            new Quaternionf(parentWorld).transform(dirWorld);
            if (dirWorld.lengthSquared() < EPS_LEN_SQ) continue;
            dirWorld.normalize();

            float len = lengths[i];
            p.set(i + 1, new Vector3f(pi).fma(len, dirWorld));

            // Acumula rotació per al següent segment
            parentWorld.mul(appliedRot);
        }
    }

    /**
     * Snapshot de les direccions restringides (en món) per a un pas endarrere (post) segur.
     */
    private static void computeConstrainedSegmentDirectionsSnapshot(List<Vector3f> p,
        Vector3f[] restDirLocal, float[] lengths,
        List<IKBoneEntry> entries, List<Quaternionf> parentWorldRot,
        Vector3f[] outDirWorld)
    {
        if (p == null || restDirLocal == null || lengths == null || entries == null || outDirWorld == null)
        {
            return;
        }

        int n = Math.min(Math.min(p.size(), entries.size()), restDirLocal.length + 1);

        if (n < 2)
        {
            return;
        }

        Quaternionf parentWorld = (parentWorldRot != null && !parentWorldRot.isEmpty()) ? new Quaternionf(parentWorldRot.get(0)) : new Quaternionf();

        for (int i = 0; i < n - 1; i++)
        {
            IKBoneEntry entry = entries.get(i);

            // Unlike the forward pass, skipped segments write null here, which triggers the
            // backward pass fallback.
            if (entry == null) { outDirWorld[i] = null; continue; }

            Vector3f pi = p.get(i);
            Vector3f pj = p.get(i + 1);

            Vector3f desiredDirWorld = new Vector3f(pj).sub(pi);
            if (desiredDirWorld.lengthSquared() < EPS_LEN_SQ) { outDirWorld[i] = null; continue; }
            desiredDirWorld.normalize();

            Quaternionf invParent = new Quaternionf(parentWorld).invert();
            Vector3f desiredDirLocal = new Vector3f(desiredDirWorld);
            invParent.transform(desiredDirLocal);
            if (desiredDirLocal.lengthSquared() < EPS_LEN_SQ) { outDirWorld[i] = null; continue; }
            desiredDirLocal.normalize();

            Quaternionf localRot = fromToMirroredX(restDirLocal[i], desiredDirLocal);

            Quaternionf appliedRot = localRot;
            if (entry.hasConstraints && entry.constraintsEnabled)
            {
                Vector3f eulerDeg = EulerUtil.toEulerBbsDegreesNoInvert(localRot);
                eulerDeg.x = clamp(eulerDeg.x, (float) entry.x.min, (float) entry.x.max);
                eulerDeg.y = clamp(eulerDeg.y, (float) entry.y.min, (float) entry.y.max);
                eulerDeg.z = clamp(eulerDeg.z, (float) entry.z.min, (float) entry.z.max);
                appliedRot = EulerUtil.toQuaternionBbsDegreesNoInvert(eulerDeg.x, eulerDeg.y, eulerDeg.z);
            }

            Vector3f dirLocal = new Vector3f(restDirLocal[i]);
            appliedRot.transform(dirLocal);
            if (dirLocal.lengthSquared() < EPS_LEN_SQ) { outDirWorld[i] = null; continue; }
            dirLocal.normalize();

            Vector3f dirWorld = new Vector3f(dirLocal);
            new Quaternionf(parentWorld).transform(dirWorld);
            if (dirWorld.lengthSquared() < EPS_LEN_SQ) { outDirWorld[i] = null; continue; }
            dirWorld.normalize();

            outDirWorld[i] = dirWorld;

            // preparem el parentWorld per al següent segment amb la rotació d'aquest
            parentWorld.mul(appliedRot);
        }
    }

    /**
     * Projecta els bons intermedis cap al pla del pol, mantenint la continuïtat (IK pole)
     */
    private static void projectPoleWithContinuity(String modelId, String chainLocator,
        List<Vector3f> p, List<IKBoneEntry> entries, Map<String, PivotFrame> frames)
    {
        if (modelId == null || modelId.isEmpty() || p == null || entries == null || frames == null)
        {
            return;
        }

        int n = Math.min(p.size(), entries.size());

        if (n < 3)
        {
            return; // ens fan falta almenys 3 punts per definir una plana
        }

        // Processem tots els bons intermedis que tinguin pol
        for (int i = 1; i < n - 1; i++)
        {
            IKBoneEntry entry = entries.get(i);

            // Si el bo no té pol o està desactivat, esborra la seva key de continuïtat i no s'executa res.
            if (entry == null || !entry.hasPole || !entry.poleEnabled)
            {
                // Removing the key means that re-enabling the pole starts from the pole plane
                // rather than an old normal.
                if (entry != null && entry.name != null && !entry.name.isEmpty())
                {
                    IKRuntime.POLE_CONTINUITY.remove(
                            new IKRuntime.PoleKey(modelId, chainLocator == null ? "" : chainLocator, entry.name));
                }
                continue;
            }

            if (entry.name == null || entry.name.isEmpty())
            {
                continue;
            }

            // Trobem la PivotFrame del bo
            PivotFrame frame = frames.get(entry.name);
            if (frame == null)
            {
                continue;
            }

            Vector3f A = p.get(i - 1);
            Vector3f B = p.get(i);
            Vector3f C = p.get(i + 1);

            // Eix de gir d'A a C
            Vector3f axis = new Vector3f(C).sub(A);
            if (axis.lengthSquared() < EPS_LEN_SQ)
            {
                continue;
            }
            axis.normalize();

            // Punt del pol
            Vector3f offsetLocal = new Vector3f((float) entry.poleX, (float) entry.poleY, (float) entry.poleZ).mul(1f / 16f);
            if (offsetLocal.lengthSquared() < EPS_LEN_SQ)
            {
                continue;
            }

            Vector3f offsetWorld = new Vector3f(offsetLocal);
            new Quaternionf(frame.parentRotation()).transform(offsetWorld);

            Vector3f P = new Vector3f(frame.position()).add(offsetWorld);

            // Pla de preferència definit pel pol
            Vector3f AC = new Vector3f(C).sub(A);
            Vector3f nPole = new Vector3f(P).sub(A).cross(AC);
            if (nPole.lengthSquared() < EPS_LEN_SQ)
            {
                continue;
            }
            nPole.normalize();

            Vector3f nCur = new Vector3f(B).sub(A).cross(AC);
            if (nCur.lengthSquared() < EPS_LEN_SQ)
            {
                continue;
            }
            nCur.normalize();

            // Rotació per fer coincidir els plans
            float dot = nCur.dot(nPole);
            // Rounding can push the dot product just past ±1, where acos returns NaN.
            dot = dot < -1f ? -1f : (dot > 1f ? 1f : dot);
            float angle = (float) Math.acos(dot);
            if (angle < 1e-6f)
            {
                continue;
            }

            // Candidats de rotació: +angle i -angle
            IKRuntime.PoleKey key = new IKRuntime.PoleKey(modelId, chainLocator == null ? "" : chainLocator, entry.name);
            Vector3f prevNormal = IKRuntime.POLE_CONTINUITY.get(key);
            float bestScore = -Float.MAX_VALUE;
            Vector3f chosenPos = null;
            Vector3f chosenNormal = null;

            // acos gives an unsigned angle, so both signs are tried. The one whose plane normal
            // best matches the previously stored normal wins, which stops the bend flipping
            // between calls. Without a stored normal, the pole plane decides.
            for (int s = 0; s < 2; s++)
            {
                float signed = (s == 0) ? angle : -angle;

                Quaternionf q = new Quaternionf().fromAxisAngleRad(axis, signed);

                Vector3f v = new Vector3f(B).sub(A);
                q.transform(v);

                Vector3f candPos = new Vector3f(A).add(v);

                // Normal del plànol resultant
                Vector3f candNormal = new Vector3f(candPos).sub(A).cross(AC);
                if (candNormal.lengthSquared() < EPS_LEN_SQ)
                {
                    continue;
                }
                candNormal.normalize();

                // Escollim per continuïtat respecte de l'últim resultat aplicat
                // sobre el MATEIX pole key; si no n'hi ha, score inicial = coincidència amb nPole.
                float score;

                if (prevNormal != null && prevNormal.lengthSquared() >= EPS_LEN_SQ)
                {
                    score = candNormal.dot(prevNormal);
                }
                else
                {
                    score = candNormal.dot(nPole);
                }

                if (score > bestScore)
                {
                    bestScore = score;
                    chosenPos = candPos;
                    chosenNormal = candNormal;
                }
            }

            if (chosenPos != null)
            {
                // B is the list's own vector, so the next i reads this moved point as its A.
                B.set(chosenPos);

                // Guarda per continuïtat la normal del plànol (no apuntem al punt modificat,
                // sinó al normal del plànol, de forma estable)
                if (chosenNormal != null)
                {
                    // Kept across calls, keyed by model id, chain locator (null becomes "") and
                    // bone name, matching the removal above.
                    IKRuntime.POLE_CONTINUITY.put(key, chosenNormal);
                }
            }
        }
    }

    private static float clamp(float v, float min, float max)
    {
        return v < min ? min : (v > max ? max : v);
    }

    /**
     * Construeix una rotació simètrica respecte de l’eix X del model
     * que porta restDirLocal -> desiredDirLocal.
     * Equival a generar el quaternion amb dirs mirrors, convertir-lo a matriu,
     * conjugar-lo per reflexió en X i tornar a quaternion.
     */
    private static Quaternionf fromToMirroredX(Vector3f restDirLocal, Vector3f desiredDirLocal)
    {
        // Reflecta direccions sobre X
        Vector3f restM = new Vector3f(restDirLocal);
        Vector3f desM = new Vector3f(desiredDirLocal);
        restM.x = -restM.x;
        desM.x = -desM.x;
        restM.normalize();
        desM.normalize();

        // Quaternion mirror genèric
        Quaternionf qMir = new Quaternionf().rotationTo(restM, desM);

        // Conjugació per reflexió en X: M * R * M
        Matrix3f rotMir = new Matrix3f().set(qMir);
        Matrix3f mirror  = new Matrix3f().scaling(-1f, 1f, 1f);

        Matrix3f rot = new Matrix3f(mirror).mul(rotMir).mul(mirror);
        // setFromNormalized expects an orthonormal matrix, and M·R·M stays orthonormal.
        return new Quaternionf().setFromNormalized(rot);
    }
}
