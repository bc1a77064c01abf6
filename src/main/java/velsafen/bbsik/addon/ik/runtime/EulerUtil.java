package velsafen.bbsik.addon.ik.runtime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class EulerUtil
{
    private static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private EulerUtil() {}

    /**
     * Converteix angles de Blockbench (graus x/y/z) a un quaternion, invertint l’eix X.
     */
    public static Quaternionf toQuaternionBbsDegrees(float xDeg, float yDeg, float zDeg)
    {
        // X is negated here, and toEulerBbsDegrees negates it back, so the two round-trip. The
        // solver uses only the NoInvert pair.
        float x = -xDeg * DEG_TO_RAD; // invert X
        float y = yDeg * DEG_TO_RAD;
        float z = zDeg * DEG_TO_RAD;

        // Builds Rz·Ry·Rx, which getEulerAnglesZYX inverts. Near Y = ±90° the split between X and
        // Z is not unique.
        return new Quaternionf().rotationZYX(z, y, x);
    }

    /**
     * Converteix angles en eixos BBS (graus x/y/z) a un quaternion, SENSE invertir l’eix X.
     */
    public static Quaternionf toQuaternionBbsDegreesNoInvert(float xDeg, float yDeg, float zDeg)
    {
        float x = xDeg * DEG_TO_RAD; // no invert
        float y = yDeg * DEG_TO_RAD;
        float z = zDeg * DEG_TO_RAD;

        return new Quaternionf().rotationZYX(z, y, x);
    }

    /**
     * Converteix un quaternion a angles d’euler en eixos BBS (graus x/y/z) invertint l’eix X.
     * Coherent amb toQuaternionBbsDegrees().
     */
    public static Vector3f toEulerBbsDegrees(Quaternionf q)
    {
        Vector3f radZYX = new Vector3f();
        new Quaternionf(q).normalize().getEulerAnglesZYX(radZYX);

        // Desfem la inversió de X de la conversió.
        return new Vector3f(-radZYX.x * RAD_TO_DEG, radZYX.y * RAD_TO_DEG, radZYX.z * RAD_TO_DEG);
    }

    /**
     * Converteix un quaternion a angles en eixos BBS (graus x/y/z) SENSE invertir l’eix X.
     * Coherent amb toQuaternionBbsDegreesNoInvert().
     */
    public static Vector3f toEulerBbsDegreesNoInvert(Quaternionf q)
    {
        Vector3f radZYX = new Vector3f();
        // A copy is normalized, so the caller's quaternion is unchanged and non-unit input still
        // yields angles.
        new Quaternionf(q).normalize().getEulerAnglesZYX(radZYX);

        return new Vector3f(radZYX.x * RAD_TO_DEG, radZYX.y * RAD_TO_DEG, radZYX.z * RAD_TO_DEG);
    }
}
