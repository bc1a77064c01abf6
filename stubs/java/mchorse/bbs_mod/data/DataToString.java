// Stand-in for the BBS mod: writes the BBS data tree as JSON text (through Gson), booleans as JSON booleans.
package mchorse.bbs_mod.data;

import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import mchorse.bbs_mod.data.types.BaseType;
import mchorse.bbs_mod.data.types.ByteType;
import mchorse.bbs_mod.data.types.DoubleType;
import mchorse.bbs_mod.data.types.FloatType;
import mchorse.bbs_mod.data.types.IntType;
import mchorse.bbs_mod.data.types.ListType;
import mchorse.bbs_mod.data.types.LongType;
import mchorse.bbs_mod.data.types.MapType;
import mchorse.bbs_mod.data.types.StringType;

public class DataToString
{
    public static String toString(BaseType data, boolean pretty)
    {
        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();

        if (pretty)
        {
            builder.setPrettyPrinting();
        }

        return builder.create().toJson(convert(data));
    }

    private static JsonElement convert(BaseType data)
    {
        if (data instanceof MapType map)
        {
            JsonObject object = new JsonObject();

            for (Map.Entry<String, BaseType> entry : map)
            {
                object.add(entry.getKey(), convert(entry.getValue()));
            }

            return object;
        }

        if (data instanceof ListType list)
        {
            JsonArray array = new JsonArray();

            for (BaseType element : list)
            {
                array.add(convert(element));
            }

            return array;
        }

        if (data instanceof ByteType b)
        {
            return b.isBoolean() ? new JsonPrimitive(b.value != 0) : new JsonPrimitive(b.value);
        }

        if (data instanceof IntType i)
        {
            return new JsonPrimitive(i.value);
        }

        if (data instanceof LongType l)
        {
            return new JsonPrimitive(l.value);
        }

        if (data instanceof FloatType f)
        {
            return new JsonPrimitive(f.value);
        }

        if (data instanceof DoubleType d)
        {
            return new JsonPrimitive(d.value);
        }

        if (data instanceof StringType s)
        {
            return new JsonPrimitive(s.value);
        }

        return JsonNull.INSTANCE;
    }
}
