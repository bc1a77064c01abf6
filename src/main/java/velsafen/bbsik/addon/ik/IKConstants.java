/*
 * Top-level config key under which the IK section is read and written.
 */
package velsafen.bbsik.addon.ik;

public final class IKConstants
{
    public static final String IK_KEY = "bbsik_ik";

    private IKConstants()
    {
    }
}
