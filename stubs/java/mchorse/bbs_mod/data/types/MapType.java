// Stand-in for the BBS mod: a string-keyed map node that keeps insertion order; numeric getters convert.
package mchorse.bbs_mod.data.types;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapType extends BaseType implements Iterable<Map.Entry<String, BaseType>>
{
    private final Map<String, BaseType> elements = new LinkedHashMap<>();

    public MapType()
    {
    }

    /* Insertion order is kept either way. */
    public MapType(boolean ordered)
    {
    }

    public void put(String key, BaseType value)
    {
        this.elements.put(key, value);
    }

    public void putBool(String key, boolean value)
    {
        this.put(key, new ByteType(value));
    }

    public void putString(String key, String value)
    {
        this.put(key, new StringType(value));
    }

    public void putDouble(String key, double value)
    {
        this.put(key, new DoubleType(value));
    }

    public void putFloat(String key, float value)
    {
        this.put(key, new FloatType(value));
    }

    public BaseType get(String key)
    {
        return this.elements.get(key);
    }

    public MapType getMap(String key)
    {
        return this.get(key) instanceof MapType map ? map : null;
    }

    public ListType getList(String key)
    {
        return this.get(key) instanceof ListType list ? list : null;
    }

    public String getString(String key, String def)
    {
        return this.get(key) instanceof StringType string ? string.value : def;
    }

    public boolean getBool(String key, boolean def)
    {
        Number number = number(this.get(key));

        return number == null ? def : number.doubleValue() != 0;
    }

    public float getFloat(String key, float def)
    {
        Number number = number(this.get(key));

        return number == null ? def : number.floatValue();
    }

    public double getDouble(String key)
    {
        Number number = number(this.get(key));

        return number == null ? 0 : number.doubleValue();
    }

    /* Type 0 asks for a map; other types only ask that the key is present. */
    public boolean has(String key, int type)
    {
        BaseType value = this.get(key);

        return value != null && (type != 0 || value.isMap());
    }

    @Override
    public boolean isMap()
    {
        return true;
    }

    @Override
    public Iterator<Map.Entry<String, BaseType>> iterator()
    {
        return this.elements.entrySet().iterator();
    }

    @Override
    public BaseType copy()
    {
        MapType copy = new MapType();

        for (Map.Entry<String, BaseType> entry : this.elements.entrySet())
        {
            copy.put(entry.getKey(), entry.getValue().copy());
        }

        return copy;
    }

    private static Number number(BaseType value)
    {
        if (value instanceof ByteType b)
        {
            return b.value;
        }
        else if (value instanceof IntType i)
        {
            return i.value;
        }
        else if (value instanceof LongType l)
        {
            return l.value;
        }
        else if (value instanceof FloatType f)
        {
            return f.value;
        }
        else if (value instanceof DoubleType d)
        {
            return d.value;
        }

        return null;
    }
}
