// Stand-in for the BBS mod: a byte node that remembers when it was made from a boolean.
package mchorse.bbs_mod.data.types;

public class ByteType extends BaseType
{
    public byte value;

    private final boolean bool;

    public ByteType(boolean value)
    {
        this.value = (byte) (value ? 1 : 0);
        this.bool = true;
    }

    public ByteType(byte value)
    {
        this.value = value;
        this.bool = false;
    }

    public boolean isBoolean()
    {
        return this.bool;
    }

    @Override
    public BaseType copy()
    {
        return this.bool ? new ByteType(this.value != 0) : new ByteType(this.value);
    }
}
