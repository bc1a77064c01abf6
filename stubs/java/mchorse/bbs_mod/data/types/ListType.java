// Stand-in for the BBS mod: an ordered list node.
package mchorse.bbs_mod.data.types;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListType extends BaseType implements Iterable<BaseType>
{
    private final List<BaseType> elements = new ArrayList<>();

    public ListType()
    {
    }

    public void add(BaseType element)
    {
        this.elements.add(element);
    }

    public BaseType get(int index)
    {
        return this.elements.get(index);
    }

    public int size()
    {
        return this.elements.size();
    }

    @Override
    public Iterator<BaseType> iterator()
    {
        return this.elements.iterator();
    }

    @Override
    public BaseType copy()
    {
        ListType copy = new ListType();

        for (BaseType element : this.elements)
        {
            copy.add(element.copy());
        }

        return copy;
    }
}
