/*
 * Reads one counter from a player statistics JSON text by walking root, then "stats", then
 * "minecraft:custom", then the stat's full id string. It returns 0 when a level is missing or not
 * an object, or when the value is not a number.
 */
package net.alrinix.cobblemonleaderboards.stats;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

final class JsonStatExtractor {

    private JsonStatExtractor() {
    }

    static long extractCustomStat(String rawStatsJson, ResourceLocation statId) {
        // Expected: {"stats": { "minecraft:custom": { "<id>": <number> } }, ...}
        JsonElement rootEl = JsonParser.parseString(rawStatsJson);
        if (!rootEl.isJsonObject()) {
            return 0L;
        }

        JsonObject root = rootEl.getAsJsonObject();
        JsonObject stats = getObj(root, "stats");
        // getObj passes a null parent through, so a missing "stats" also leaves custom null and
        // this single check covers both levels.
        JsonObject custom = getObj(stats, "minecraft:custom");
        if (custom == null) {
            return 0L;
        }

        String key = statId.toString();
        JsonElement value = custom.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return 0L;
        }

        // A numeric string such as "12" converts to 12, while a non-numeric string throws and
        // falls back to 0.
        try {
            return value.getAsLong();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Yields null for a null parent, an absent key or a non-object value, which lets lookups chain
     * without checks in between.
     */
    private static JsonObject getObj(JsonObject parent, String key) {
        if (parent == null) return null;
        JsonElement el = parent.get(key);
        return (el != null && el.isJsonObject()) ? el.getAsJsonObject() : null;
    }
}
