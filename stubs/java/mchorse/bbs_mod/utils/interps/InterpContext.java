// Stand-in for the BBS mod: the arguments of one interpolation (four neighbouring values and the factor).
package mchorse.bbs_mod.utils.interps;

public class InterpContext
{
    public double a;
    public double b;
    public double c;
    public double d;
    public double x;

    public InterpContext set(double a, double b, double c, double d, double x)
    {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.x = x;

        return this;
    }
}
