/*
 * Locates a model's config.json and reads or writes its IK section. read parses the file text with
 * DataParser and hands the map to IKConfig.fromRoot, returning an empty IKConfig on any problem.
 * writeMerged rebuilds the root from the existing file, first through Gson converted by
 * gsonToBbsType, else through DataParser, leaves out the old IK entry and puts the new section in.
 * Further private helpers scan raw JSON text to find, remove or append a top-level entry without
 * parsing it.
 */
package velsafen.bbsik.addon.ik;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;

import mchorse.bbs_mod.BBSMod;
import mchorse.bbs_mod.data.DataParser;
import mchorse.bbs_mod.data.DataToString;
import mchorse.bbs_mod.data.types.BaseType;
import mchorse.bbs_mod.data.types.ByteType;
import mchorse.bbs_mod.data.types.DoubleType;
import mchorse.bbs_mod.data.types.IntType;
import mchorse.bbs_mod.data.types.ListType;
import mchorse.bbs_mod.data.types.LongType;
import mchorse.bbs_mod.data.types.MapType;
import mchorse.bbs_mod.data.types.StringType;
import mchorse.bbs_mod.resources.Link;

public final class IKConfigIO
{
    private IKConfigIO()
    {
    }

    /**
     * Converts a Gson tree into BBS data types recursively; JSON null, and any child that converts
     * to null, is left out of its map or list, so {"a":null,"b":1} becomes a map holding only "b".
     */
    private static BaseType gsonToBbsType(JsonElement el)
    {
        if (el == null || el instanceof JsonNull)
        {
            return null;
        }

        if (el.isJsonObject())
        {
            MapType map = new MapType(false);
            JsonObject obj = el.getAsJsonObject();

            for (Map.Entry<String, JsonElement> entry : obj.entrySet())
            {
                BaseType child = gsonToBbsType(entry.getValue());
                if (child != null)
                {
                    map.put(entry.getKey(), child);
                }
            }

            return map;
        }

        if (el.isJsonArray())
        {
            ListType list = new ListType();
            JsonArray arr = el.getAsJsonArray();

            for (JsonElement item : arr)
            {
                BaseType child = gsonToBbsType(item);
                if (child != null)
                {
                    list.add(child);
                }
            }

            return list;
        }

        if (el.isJsonPrimitive())
        {
            JsonPrimitive p = el.getAsJsonPrimitive();

            if (p.isBoolean())
            {
                return new ByteType(p.getAsBoolean());
            }

            if (p.isString())
            {
                return new StringType(p.getAsString());
            }

            if (p.isNumber())
            {
                // The literal text decides the type: a dot or exponent gives DoubleType ("1.5",
                // "2e3"); otherwise 42 gives IntType, 3000000000 is beyond int range and gives
                // LongType, and a digit string too long for a long fails parseLong and ends as
                // DoubleType.
                String raw = p.getAsString();
                boolean floaty = raw.indexOf('.') >= 0 || raw.indexOf('e') >= 0 || raw.indexOf('E') >= 0;

                if (floaty)
                {
                    try
                    {
                        return new DoubleType(Double.parseDouble(raw));
                    }
                    catch (Exception ignored)
                    {
                        // If the text itself can't be parsed, Gson's own numeric conversion
                        // supplies the value.
                        return new DoubleType(p.getAsDouble());
                    }
                }

                try
                {
                    long n = Long.parseLong(raw);
                    if (n <= Integer.MAX_VALUE && n >= Integer.MIN_VALUE)
                    {
                        return new IntType((int) n);
                    }

                    return new LongType(n);
                }
                catch (Exception ignored)
                {
                    return new DoubleType(p.getAsDouble());
                }
            }
        }

        return null;
    }

    /**
     * Puts indent after every newline so a multi-line value lines up when embedded; the first line
     * gets no indent, and null or empty input comes back unchanged.
     */
    private static String indentMultiline(String value, String indent)
    {
        if (value == null || value.isEmpty())
        {
            return value;
        }

        return value.replace("\n", "\n" + indent);
    }

    /**
     * Returns the first index from i, below end, that is not a space, tab, CR or LF, or end when
     * only such whitespace remains.
     */
    private static int skipWs(String s, int i, int end)
    {
        while (i < end)
        {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
            {
                i++;
                continue;
            }

            break;
        }

        return i;
    }

    /**
     * Returns the index just past the closing quote, stepping over the character after each
     * backslash so \" does not end the string; an unterminated string yields end.
     */
    private static int scanStringEnd(String json, int i, int end)
    {
        // assumes json.charAt(i) == '"'
        boolean escape = false;
        i++; // after opening quote

        while (i < end)
        {
            char c = json.charAt(i);

            if (escape)
            {
                escape = false;
                i++;
                continue;
            }

            if (c == '\\')
            {
                escape = true;
                i++;
                continue;
            }

            if (c == '"')
            {
                return i + 1; // after closing quote
            }

            i++;
        }

        return end;
    }

    /**
     * Only \" and \\ are turned back into plain characters; other escapes stay as written.
     */
    private static String unescapeJsonString(String raw)
    {
        // minimal and good enough for top-level key detection
        return raw.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Returns the index just past the value that starts after any whitespace at i: strings end
     * through scanStringEnd, objects and arrays where both brace and bracket depth return to zero
     * with quoted text ignored, and other values at the next comma, closing brace or line break.
     * For {"a":[1]} the scan returns the index after the final brace.
     */
    private static int scanValueEnd(String json, int i, int end)
    {
        i = skipWs(json, i, end);
        if (i >= end)
        {
            return end;
        }

        char start = json.charAt(i);
        if (start == '"')
        {
            return scanStringEnd(json, i, end);
        }

        if (start == '{' || start == '[')
        {
            int depthCurly = 0;
            int depthBracket = 0;
            boolean inString = false;
            boolean escape = false;

            while (i < end)
            {
                char c = json.charAt(i);

                if (inString)
                {
                    if (escape)
                    {
                        escape = false;
                    }
                    else if (c == '\\')
                    {
                        escape = true;
                    }
                    else if (c == '"')
                    {
                        inString = false;
                    }

                    i++;
                    continue;
                }

                if (c == '"')
                {
                    inString = true;
                    i++;
                    continue;
                }

                if (c == '{') depthCurly++;
                if (c == '}') depthCurly--;
                if (c == '[') depthBracket++;
                if (c == ']') depthBracket--;

                i++;

                if (depthCurly == 0 && depthBracket == 0)
                {
                    return i;
                }
            }

            return end;
        }

        // primitive: number / true/false/null
        while (i < end)
        {
            char c = json.charAt(i);
            if (c == ',' || c == '}' || c == '\n' || c == '\r')
            {
                break;
            }

            i++;
        }

        return i;
    }

    /**
     * Deletes the first key/value pair with the given key from the outermost object and returns
     * the rest of the text untouched; text without a brace pair, or where the key isn't at the top
     * level, comes back as it is.
     */
    private static String removeTopLevelKey(String json, String key)
    {
        if (json == null || json.isEmpty())
        {
            return json;
        }

        int startObj = json.indexOf('{');
        int endObj = json.lastIndexOf('}');
        if (startObj < 0 || endObj <= startObj)
        {
            return json;
        }

        // Scanning starts just inside the first '{' with depthCurly at 1 and stops before the last
        // '}', so only that object's body is examined.
        int i = startObj + 1;
        int end = endObj;

        int depthCurly = 1;
        int depthBracket = 0;
        boolean inString = false;
        boolean escape = false;

        while (i < end)
        {
            char c = json.charAt(i);

            if (inString)
            {
                if (escape)
                {
                    escape = false;
                }
                else if (c == '\\')
                {
                    escape = true;
                }
                else if (c == '"')
                {
                    inString = false;
                }

                i++;
                continue;
            }

            // detect keys only at top-level (depthCurly==1 => inside root object, depthBracket==0)
            if (c == '"')
            {
                // A quoted token counts as a key only when a colon follows it and both depths show
                // the root level; deeper strings are passed over.
                int keyStart = i;
                int keyEnd = scanStringEnd(json, i, end);
                String foundKey = unescapeJsonString(json.substring(i + 1, Math.max(i + 1, keyEnd - 1)));

                int j = skipWs(json, keyEnd, end);
                if (j < end && json.charAt(j) == ':' && depthCurly == 1 && depthBracket == 0)
                {
                    if (key.equals(foundKey))
                    {
                        // remove key + value + surrounding commas
                        int valueStart = j + 1;
                        int valueEnd = scanValueEnd(json, valueStart, end);

                        int afterValue = skipWs(json, valueEnd, end);

                        // Example: in {"a":1,"b":2}, removing "a" cuts "a":1 and the comma after
                        // it, giving {"b":2}; removing "b" finds no trailing comma, so the comma
                        // before the key is cut instead, giving {"a":1}.
                        int removeStart = keyStart;
                        int removeEnd = valueEnd;

                        if (afterValue < end && json.charAt(afterValue) == ',')
                        {
                            removeEnd = afterValue + 1;
                        }
                        else
                        {
                            // if no trailing comma (e.g. key is last), remove preceding comma if present
                            int back = keyStart - 1;
                            while (back > startObj && Character.isWhitespace(json.charAt(back)))
                            {
                                back--;
                            }

                            if (back > startObj && json.charAt(back) == ',')
                            {
                                removeStart = back;
                            }
                        }

                        // also eat following spaces and tabs
                        while (removeEnd < end && (json.charAt(removeEnd) == ' ' || json.charAt(removeEnd) == '\t'))
                        {
                            removeEnd++;
                        }

                        return json.substring(0, removeStart) + json.substring(removeEnd);
                    }
                }

                // Strings that are not the key being removed are walked through the inString
                // branch, so braces inside them do not change the depth counts.
                inString = true;
                i++;
                continue;
            }

            if (c == '{') depthCurly++;
            if (c == '}') depthCurly--;
            if (c == '[') depthBracket++;
            if (c == ']') depthBracket--;

            i++;
        }

        return json;
    }

    /**
     * Inserts entryJson as the last entry of the outermost object: whitespace before the final '}'
     * is trimmed, a comma goes in only if the object already has content, and the entry sits on
     * its own line. "{\n  \"a\": 1\n}" plus "\"b\": 2" gives "{\n  \"a\": 1,\n\"b\": 2\n}"; text
     * without a brace pair becomes a new object holding just the entry.
     */
    private static String appendEntryAtEnd(String json, String entryJson)
    {
        int startObj = json.indexOf('{');
        int endObj = json.lastIndexOf('}');
        if (startObj < 0 || endObj <= startObj)
        {
            return "{\n" + entryJson + "\n}\n";
        }

        String head = json.substring(0, endObj);
        String tail = json.substring(endObj);

        int trim = head.length();
        while (trim > 0 && Character.isWhitespace(head.charAt(trim - 1)))
        {
            trim--;
        }

        head = head.substring(0, trim);

        boolean hasProps = false;
        for (int i = startObj + 1; i < head.length(); i++)
        {
            if (!Character.isWhitespace(head.charAt(i)))
            {
                hasProps = true;
                break;
            }
        }

        String insert = (hasProps ? ",\n" : "\n") + entryJson + "\n";
        return head + insert + tail;
    }

    /**
     * True when any link listed under assets models/<modelId> has a path ending in ".bbs.json"; a
     * null or empty id gives false without asking the provider.
     */
    public static boolean isBlockbenchModel(String modelId)
    {
        if (modelId == null || modelId.isEmpty())
        {
            return false;
        }

        Link folder = Link.assets("models/" + modelId);
        Collection<Link> links = BBSMod.getProvider().getLinksFromPath(folder, true);

        for (Link link : links)
        {
            if (link != null && link.path.endsWith(".bbs.json"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves config.json inside the model's assets folder through the BBS provider; a null or
     * empty id gives null, and callers treat a null file as nothing to read or write.
     */
    public static File getModelConfigFile(String modelId)
    {
        if (modelId == null || modelId.isEmpty())
        {
            return null;
        }

        return BBSMod.getProvider().getFile(Link.assets("models/" + modelId).combine("config.json"));
    }

    /**
     * A missing file, text that DataParser can't turn into a map, or any exception gives a fresh
     * IKConfig with IK disabled and no chains, and no error is reported.
     */
    public static IKConfig read(String modelId)
    {
        File file = getModelConfigFile(modelId);
        if (file == null || !file.exists())
        {
            return new IKConfig();
        }

        try
        {
            String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            BaseType data = DataParser.parse(text);
            if (data == null || !data.isMap())
            {
                return new IKConfig();
            }

            return IKConfig.fromRoot(data.asMap());
        }
        catch (Exception ignored)
        {
            return new IKConfig();
        }
    }

    /**
     * Rewrites the whole file from parsed data, so the original formatting is not kept. Other
     * top-level keys survive and the IK section is replaced. An existing file that can't be read
     * is not written. If neither parser yields a map, the file ends up holding only the IK
     * section. All errors are swallowed.
     */
    public static void writeMerged(String modelId, IKConfig config)
    {
        File file = getModelConfigFile(modelId);
        if (file == null)
        {
            return;
        }

        try
        {
            // Parent folders are created first so that a model with no config file yet can get one
            // written.
            Files.createDirectories(file.toPath().getParent());

            // A null config writes the default section: disabled, debug off, no chains.
            IKConfig safe = config == null ? new IKConfig() : config;

            MapType root = new MapType(false);

            if (file.exists())
            {
                String original;
                try
                {
                    original = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                }
                catch (Exception ignored)
                {
                    // A file that can't be read is left as it is rather than overwritten.
                    return;
                }

                boolean loadedFromGson = false;

                // An empty file skips both parsers, so only the IK section is written.
                if (!original.isEmpty())
                {
                    try
                    {
                        // Gson is tried first; JSON that parses but is not an object, such as an
                        // array, leaves loadedFromGson false and sends the text on to DataParser.
                        JsonElement el = JsonParser.parseString(original);
                        if (el != null && el.isJsonObject())
                        {
                            JsonObject obj = el.getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : obj.entrySet())
                            {
                                // The old IK entry is skipped so that the section put in at the
                                // end is the only one.
                                if (IKConstants.IK_KEY.equals(entry.getKey()))
                                {
                                    continue;
                                }

                                BaseType value = gsonToBbsType(entry.getValue());
                                if (value != null)
                                {
                                    root.put(entry.getKey(), value);
                                }
                            }

                            loadedFromGson = true;
                        }
                    }
                    catch (Exception ignored)
                    {
                        loadedFromGson = false;
                    }
                }

                if (!loadedFromGson)
                {
                    try
                    {
                        if (!original.isEmpty())
                        {
                            // DataParser handles text that Gson rejected; a result other than a
                            // map leaves root empty.
                            BaseType parsed = DataParser.parse(original);

                            if (parsed instanceof MapType parsedMap)
                            {
                                for (Map.Entry<String, BaseType> entry : parsedMap)
                                {
                                    if (IKConstants.IK_KEY.equals(entry.getKey()) || entry.getValue() == null)
                                    {
                                        continue;
                                    }

                                    root.put(entry.getKey(), entry.getValue().copy());
                                }

                            }
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }

            // The IK section is put in after all other keys have been gathered, holding
            // toSectionData's output.
            root.put(IKConstants.IK_KEY, safe.toSectionData());

            String out = DataToString.toString(root, true);
            // A newline is appended after the serialized text.
            Files.writeString(file.toPath(), out + "\n", StandardCharsets.UTF_8);
        }
        catch (Exception ignored)
        {
        }
    }
}
