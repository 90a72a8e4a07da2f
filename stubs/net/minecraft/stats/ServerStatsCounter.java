// Stand-in for Minecraft's ServerStatsCounter: a player's statistics, loaded from and saved to the vanilla stats/<uuid>.json.
package net.minecraft.stats;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;

public class ServerStatsCounter extends StatsCounter {
    private static final int DATA_VERSION = 3955;

    private final Path file;

    public ServerStatsCounter(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            load();
        }
    }

    private void load() {
        JsonObject root;
        try {
            // An unreadable or malformed file throws from the constructor here; Minecraft logs the
            // error and keeps the statistics empty, and it upgrades older files through its data
            // fixer first.
            root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
        JsonObject all = root.getAsJsonObject("stats");
        JsonObject custom = all == null ? null : all.getAsJsonObject(Stats.CUSTOM.getName());
        if (custom == null) {
            return;
        }
        // Stat types other than minecraft:custom are not known here and are left out, as vanilla does.
        for (Map.Entry<String, JsonElement> entry : custom.entrySet()) {
            ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
            if (id != null && entry.getValue().isJsonPrimitive()) {
                stats.put(Stats.CUSTOM.get(id), entry.getValue().getAsInt());
            }
        }
    }

    public void save() {
        JsonObject custom = new JsonObject();
        for (Map.Entry<Stat<?>, Integer> entry : stats.entrySet()) {
            if (entry.getKey().getType() == Stats.CUSTOM) {
                custom.addProperty(entry.getKey().getValue().toString(), entry.getValue());
            }
        }
        JsonObject all = new JsonObject();
        all.add(Stats.CUSTOM.getName(), custom);
        JsonObject root = new JsonObject();
        root.add("stats", all);
        root.addProperty("DataVersion", DATA_VERSION);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().create().toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + file, e);
        }
    }
}
