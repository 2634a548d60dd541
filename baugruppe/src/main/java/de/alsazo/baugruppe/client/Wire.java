/*
 * Reads typed fields out of Gson JSON objects with fallbacks for absent or mistyped values, turns
 * Java objects into JSON object trees, and converts between Minecraft BlockPos and Records.Pos.
 * Every member is a static helper on a shared Gson instance, so callers can chain lookups without
 * null checks between steps.
 */
package de.alsazo.baugruppe.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.alsazo.baugruppe.model.Records;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class Wire {
    public static final Gson GSON = new Gson();

    private Wire() {
    }

    /**
     * A field that is present but holds JSON null gives the fallback, the same as a missing field.
     */
    public static String text(JsonObject object, String name, String fallback) {
        return object == null || !object.has(name) || object.get(name).isJsonNull()
                ? fallback : object.get(name).getAsString();
    }

    public static long number(JsonObject object, String name, long fallback) {
        return object == null || !object.has(name) ? fallback : object.get(name).getAsLong();
    }

    /**
     * A missing or non-array field gives a new empty array, so callers can loop over the result
     * directly.
     */
    public static JsonArray array(JsonObject object, String name) {
        return object == null || !object.has(name) || !object.get(name).isJsonArray() ? new JsonArray()
                : object.getAsJsonArray(name);
    }

    /**
     * A missing or non-object field gives a new empty object, so nested lookups through text,
     * number or array still land on their fallbacks.
     */
    public static JsonObject object(JsonObject object, String name) {
        return object == null || !object.has(name) || !object.get(name).isJsonObject() ? new JsonObject()
                : object.getAsJsonObject(name);
    }

    /**
     * The value must serialize to a JSON object; a value that serializes to a primitive or an
     * array makes getAsJsonObject throw.
     */
    public static JsonObject json(Object value) {
        return GSON.toJsonTree(value).getAsJsonObject();
    }

    public static Records.Pos pos(BlockPos pos) {
        return new Records.Pos(pos.getX(), pos.getY(), pos.getZ());
    }

    public static BlockPos block(Records.Pos pos) {
        return new BlockPos(pos.x(), pos.y(), pos.z());
    }

    /**
     * The LinkedHashMap keeps the JSON key order, and every value must be readable as a long.
     */
    public static Map<String, Long> counts(JsonObject object) {
        Map<String, Long> result = new LinkedHashMap<>();
        for (var entry : object.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getAsLong());
        }
        return result;
    }
}
