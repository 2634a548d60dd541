// Stand-in for Minecraft's Language (the game is not served by any registry).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * English texts of every loaded mod: each mod found through a {@code fabric.mod.json} resource of
 * the thread context class loader contributes its {@code assets/<modid>/lang/en_us.json}.
 */
public final class Language {
    private static volatile Map<String, String> texts;

    private Language() {
    }

    public static String getOrDefault(String key, String fallback) {
        return table().getOrDefault(key, fallback);
    }

    /** Forgets the loaded texts, so the next look-up reads the mods' files again. */
    public static void reload() {
        texts = null;
    }

    private static Map<String, String> table() {
        Map<String, String> loaded = texts;
        if (loaded == null) {
            loaded = load();
            texts = loaded;
        }
        return loaded;
    }

    private static Map<String, String> load() {
        Map<String, String> result = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        try {
            var mods = Collections.list(loader.getResources("fabric.mod.json"));
            for (URL mod : mods) {
                String id;
                try (InputStream in = mod.openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    id = json.get("id").getAsString();
                } catch (Exception unreadable) {
                    continue;
                }
                for (URL lang : Collections.list(loader.getResources("assets/" + id + "/lang/en_us.json"))) {
                    try (InputStream in = lang.openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            if (entry.getValue().isJsonPrimitive()) result.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    } catch (Exception unreadable) {
                        // A broken lang file leaves its keys unresolved; they show as keys.
                    }
                }
            }
        } catch (Exception unreadable) {
            // No resources: every key shows as itself.
        }
        return Map.copyOf(result);
    }
}
