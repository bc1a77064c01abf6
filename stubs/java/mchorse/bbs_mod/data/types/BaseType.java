// Stand-in for the BBS mod: the base of the data tree nodes.
package mchorse.bbs_mod.data.types;

public abstract class BaseType
{
    public boolean isMap()
    {
        return false;
    }

    public MapType asMap()
    {
        return (MapType) this;
    }

    public abstract BaseType copy();
}
