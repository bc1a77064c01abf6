// Stand-in for the Fabric loader (mod discovery): reads every fabric.mod.json on the class path with Gson.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class ModFiles
{
    private ModFiles()
    {
    }

    /** The mod files by id, in class path order (a repeated id keeps its first file). */
    public static Map<String, JsonObject> read()
    {
        Map<String, JsonObject> mods = new LinkedHashMap<>();

        try
        {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json")))
            {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))
                {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();

                    mods.putIfAbsent(mod.get("id").getAsString(), mod);
                }
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }

        return mods;
    }

    /** The strings of every mod's array at the given path, e.g. ("mixins") or ("entrypoints", "main"). */
    public static List<String> strings(String... path)
    {
        List<String> strings = new ArrayList<>();

        for (JsonElement element : read().values())
        {
            for (String key : path)
            {
                element = element != null && element.isJsonObject() ? element.getAsJsonObject().get(key) : null;
            }

            if (element != null)
            {
                element.getAsJsonArray().forEach((string) -> strings.add(string.getAsString()));
            }
        }

        return strings;
    }
}
