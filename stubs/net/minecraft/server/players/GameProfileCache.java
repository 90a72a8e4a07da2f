// Stand-in for Minecraft's GameProfileCache: names and ids of players that joined, kept in usercache.json.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private final Path file;
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            load();
        }
    }

    public void add(GameProfile profile) {
        GameProfile previous = byId.put(profile.getId(), profile);
        if (previous != null) {
            byName.remove(previous.getName().toLowerCase(Locale.ROOT));
        }
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** Looks a profile up by name, ignoring case. */
    public Optional<GameProfile> get(String name) {
        // A name that is not cached gives empty here; Minecraft's cache can fetch a missing
        // profile through its profile repository and then cache it.
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public void save() {
        JsonArray array = new JsonArray();
        for (GameProfile profile : byId.values()) {
            // Entries hold only name and uuid; vanilla usercache.json entries also carry an
            // expiresOn field.
            JsonObject entry = new JsonObject();
            entry.addProperty("name", profile.getName());
            entry.addProperty("uuid", profile.getId().toString());
            array.add(entry);
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, new GsonBuilder().create().toJson(array), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + file, e);
        }
    }

    private void load() {
        try {
            JsonArray array = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement element : array) {
                JsonObject entry = element.getAsJsonObject();
                add(new GameProfile(UUID.fromString(entry.get("uuid").getAsString()), entry.get("name").getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }
}
