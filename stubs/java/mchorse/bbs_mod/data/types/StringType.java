// Stand-in for the BBS mod: a string node.
package mchorse.bbs_mod.data.types;

public class StringType extends BaseType
{
    public String value;

    public StringType(String value)
    {
        this.value = value;
    }

    @Override
    public BaseType copy()
    {
        return new StringType(this.value);
    }
}
