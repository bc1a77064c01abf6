// Stand-in for the BBS mod: linear interpolation helpers.
package mchorse.bbs_mod.utils.interps;

public class Lerps
{
    public static float lerp(float a, float b, float x)
    {
        return a + (b - a) * x;
    }
}
