// Stand-in for the BBS mod: an interpolation function over a shared context.
package mchorse.bbs_mod.utils.interps;

@FunctionalInterface
public interface IInterp
{
    InterpContext context = new InterpContext();

    double interpolate(InterpContext context);
}
