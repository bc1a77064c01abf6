// Stand-in for the BBS mod: a double node.
package mchorse.bbs_mod.data.types;

public class DoubleType extends BaseType
{
    public double value;

    public DoubleType(double value)
    {
        this.value = value;
    }

    @Override
    public BaseType copy()
    {
        return new DoubleType(this.value);
    }
}
