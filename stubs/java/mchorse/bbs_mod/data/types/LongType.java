// Stand-in for the BBS mod: a long node.
package mchorse.bbs_mod.data.types;

public class LongType extends BaseType
{
    public long value;

    public LongType(long value)
    {
        this.value = value;
    }

    @Override
    public BaseType copy()
    {
        return new LongType(this.value);
    }
}
