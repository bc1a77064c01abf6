// Stand-in for the BBS mod: a float node.
package mchorse.bbs_mod.data.types;

public class FloatType extends BaseType
{
    public float value;

    public FloatType(float value)
    {
        this.value = value;
    }

    @Override
    public BaseType copy()
    {
        return new FloatType(this.value);
    }
}
