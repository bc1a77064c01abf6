// Stand-in for the BBS mod: a int node.
package mchorse.bbs_mod.data.types;

public class IntType extends BaseType
{
    public int value;

    public IntType(int value)
    {
        this.value = value;
    }

    @Override
    public BaseType copy()
    {
        return new IntType(this.value);
    }
}
