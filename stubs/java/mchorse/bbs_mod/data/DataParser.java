// Stand-in for the BBS mod: parses JSON text (through Gson) into the BBS data tree.
package mchorse.bbs_mod.data;

import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import mchorse.bbs_mod.data.types.BaseType;
import mchorse.bbs_mod.data.types.ByteType;
import mchorse.bbs_mod.data.types.DoubleType;
import mchorse.bbs_mod.data.types.IntType;
import mchorse.bbs_mod.data.types.ListType;
import mchorse.bbs_mod.data.types.LongType;
import mchorse.bbs_mod.data.types.MapType;
import mchorse.bbs_mod.data.types.StringType;

public class DataParser
{
    public static BaseType parse(String json)
    {
        return convert(JsonParser.parseString(json));
    }

    /* JSON null gives null, and null members of maps and lists are dropped. */
    private static BaseType convert(JsonElement element)
    {
        if (element.isJsonObject())
        {
            MapType map = new MapType();

            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet())
            {
                BaseType value = convert(entry.getValue());

                if (value != null)
                {
                    map.put(entry.getKey(), value);
                }
            }

            return map;
        }

        if (element.isJsonArray())
        {
            ListType list = new ListType();

            for (JsonElement item : element.getAsJsonArray())
            {
                BaseType value = convert(item);

                if (value != null)
                {
                    list.add(value);
                }
            }

            return list;
        }

        if (!element.isJsonPrimitive())
        {
            return null;
        }

        JsonPrimitive primitive = element.getAsJsonPrimitive();

        if (primitive.isBoolean())
        {
            return new ByteType(primitive.getAsBoolean());
        }

        if (primitive.isString())
        {
            return new StringType(primitive.getAsString());
        }

        return number(primitive.getAsString());
    }

    private static BaseType number(String text)
    {
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0)
        {
            try
            {
                long value = Long.parseLong(text);

                return value == (int) value ? new IntType((int) value) : new LongType(value);
            }
            catch (NumberFormatException e)
            {
                /* Beyond a long: read as a double below. */
            }
        }

        return new DoubleType(Double.parseDouble(text));
    }
}
