/*
 * Holds this world's manually placed leaderboard definitions and a set of suppressed keys in the
 * overworld's saved data, written as two NBT lists. Keys are compared ignoring case in every
 * lookup, removal, replacement and suppression check. Adding or replacing a definition lifts any
 * suppression on its key, and LeaderboardStorage.remove suppresses a key before it deletes the
 * board. The static get loads or creates the instance and, while its list is empty, fills it from
 * the placement JSON store without the suppressed keys. markDirty and syncJson write the current
 * list back to that JSON.
 */
package net.alrinix.cobblemonleaderboards.persist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent storage for all active leaderboard definitions.
 *
 * Stored in the world's data folder so it survives restarts.
 */
public final class LeaderboardSavedData extends SavedData {

    /**
     * Name under which get asks the overworld's data storage for this instance.
     */
    public static final String STORAGE_KEY = "cobblemon_leaderboards";

    /**
     * Kept in insertion order; add appends without checking the key, so keys stay unique only
     * through addIfAbsent and replace.
     */
    private final List<LeaderboardDefinition> leaderboards = new ArrayList<>();
    /**
     * Set equality here is case-sensitive, so isSuppressed and suppressKey do the case-insensitive
     * test themselves; insertion order is the order save writes.
     */
    private final Set<String> suppressedKeys = new LinkedHashSet<>();

    public List<LeaderboardDefinition> getLeaderboards() {
        // Read-only view, so every change goes through a method of this class that calls setDirty.
        return Collections.unmodifiableList(leaderboards);
    }

    public void add(LeaderboardDefinition def) {
        // Adding a key again lifts its suppression, so a later JSON import no longer skips it.
        clearSuppressedKey(def.key);
        leaderboards.add(def);
        setDirty();
    }

    public boolean addIfAbsent(LeaderboardDefinition def) {
        // With "Kills" stored, adding "kills" returns false and changes nothing.
        if (findByKey(def.key) != null) {
            return false;
        }
        add(def);
        return true;
    }

    public boolean remove(String key) {
        // Drops every entry matching ignoring case, so duplicates left by add all go at once.
        boolean removed = leaderboards.removeIf(lb -> lb.key.equalsIgnoreCase(key));
        if (removed)
            setDirty();
        return removed;
    }

    public boolean isSuppressed(String key) {
        for (String suppressedKey : suppressedKeys) {
            if (suppressedKey.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    public void suppressKey(String key) {
        // Null, blank or already suppressed keys in any spelling are ignored, so one spelling per
        // key is stored and no needless setDirty happens.
        if (key == null || key.isBlank() || isSuppressed(key)) {
            return;
        }
        suppressedKeys.add(key);
        setDirty();
    }

    public void clearSuppressedKey(String key) {
        if (key == null || key.isBlank()) {
            return;
        }
        // Removes every spelling of the key and marks dirty only if one was present.
        if (suppressedKeys.removeIf(suppressedKey -> suppressedKey.equalsIgnoreCase(key))) {
            setDirty();
        }
    }

    /** Find the leaderboard that displays a given entity UUID. */
    public LeaderboardDefinition findByEntity(UUID entityId) {
        // The first definition whose display entity set holds the UUID wins; null when none does.
        for (LeaderboardDefinition def : leaderboards) {
            if (def.displayEntityIds.contains(entityId))
                return def;
        }
        return null;
    }

    // ── NBT serialization ──────────────────────────────────────────────────

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (LeaderboardDefinition def : leaderboards) {
            list.add(def.toTag());
        }
        tag.put("leaderboards", list);

        // Each key is wrapped in a compound under "key" so load can read the list as compound
        // entries.
        ListTag suppressed = new ListTag();
        for (String key : suppressedKeys) {
            CompoundTag suppressedTag = new CompoundTag();
            suppressedTag.putString("key", key);
            suppressed.add(suppressedTag);
        }
        tag.put("suppressedKeys", suppressed);
        return tag;
    }

    public static LeaderboardSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        LeaderboardSavedData data = new LeaderboardSavedData();
        // Entries of any other type are skipped.
        ListTag list = tag.getList("leaderboards", Tag.TAG_COMPOUND);
        // A save without this tag gives an empty list, so the loop does nothing.
        for (int i = 0; i < list.size(); i++) {
            CompoundTag defTag = list.getCompound(i);
            data.leaderboards.add(LeaderboardDefinition.fromTag(defTag));
        }
        ListTag suppressed = tag.getList("suppressedKeys", Tag.TAG_COMPOUND);
        for (int i = 0; i < suppressed.size(); i++) {
            CompoundTag suppressedTag = suppressed.getCompound(i);
            String key = suppressedTag.getString("key");
            // getString gives an empty string for a missing "key", and blank keys are dropped, as
            // suppressKey never stores them.
            if (!key.isBlank()) {
                data.suppressedKeys.add(key);
            }
        }
        return data;
    }

    // ── Singleton accessor ─────────────────────────────────────────────────

    /** Get (or create) the data instance for the given overworld server. */
    public static LeaderboardSavedData get(MinecraftServer server) {
        // After the first call the same cached instance comes back; the constructor serves a world
        // with no saved file and load an existing one.
        LeaderboardSavedData data = server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        LeaderboardSavedData::new,
                        LeaderboardSavedData::load,
                        // The mod's own data passes no fixer type, so no game data fix runs on it.
                        null),
                STORAGE_KEY);

        // This runs on every get, not only on creation, so the JSON is read again whenever the
        // list has become empty.
        hydrateFromPlacementJsonIfEmpty(server, data);
        return data;
    }

    public static void markDirty(MinecraftServer server) {
        LeaderboardSavedData data = get(server);
        data.setDirty();
        // Besides flagging the NBT save, the placement JSON is rewritten at once from the current
        // list.
        syncJson(server, data);
    }

    public static void syncJson(MinecraftServer server) {
        syncJson(server, get(server));
    }

    public static int importPlacementJson(MinecraftServer server) {
        return importPlacementJson(server, get(server));
    }

    private static void syncJson(MinecraftServer server, LeaderboardSavedData data) {
        LeaderboardPlacementJsonStore.write(server, data.leaderboards);
    }

    private static void hydrateFromPlacementJsonIfEmpty(MinecraftServer server, LeaderboardSavedData data) {
        // Any stored board, even one, means the JSON is not consulted.
        if (!data.leaderboards.isEmpty()) {
            return;
        }
        importPlacementJson(server, data);
    }

    private static int importPlacementJson(MinecraftServer server, LeaderboardSavedData data) {
        int imported = 0;
        for (LeaderboardDefinition definition : LeaderboardPlacementJsonStore.read(server)) {
            // A key an admin removed is not brought back: removing the last board empties the
            // list, and the next lookup would otherwise re-import it from the not yet rewritten JSON.
            if (data.isSuppressed(definition.key)) {
                continue;
            }
            // replace overwrites a same-key entry or appends; with three boards in the JSON and
            // one suppressed, two are imported.
            data.replace(definition);
            imported++;
        }
        if (imported > 0) {
            // The JSON is rewritten so it matches the merged list.
            syncJson(server, data);
            data.setDirty();
        }
        return imported;
    }

    /** Find a leaderboard by its unique key. */
    public LeaderboardDefinition findByKey(String key) {
        // First match ignoring case; null when no key matches.
        for (LeaderboardDefinition def : leaderboards) {
            if (def.key.equalsIgnoreCase(key))
                return def;
        }
        return null;
    }

    /**
     * Replace an existing definition with the same key, or add it if it was not
     * there yet.
     */
    public boolean replace(LeaderboardDefinition replacement) {
        clearSuppressedKey(replacement.key);
        // With "Kills" stored, a replacement keyed "KILLS" takes its slot and keeps its position,
        // returning true; otherwise it is appended and false is returned.
        for (int i = 0; i < leaderboards.size(); i++) {
            if (leaderboards.get(i).key.equalsIgnoreCase(replacement.key)) {
                leaderboards.set(i, replacement);
                setDirty();
                return true;
            }
        }
        leaderboards.add(replacement);
        setDirty();
        return false;
    }
}
