/*
 * Persists three maps of last observed values: permanent observations per player and type, and
 * event observations and local event poll observations per event, player and type. Keys are flat
 * strings joined with '|', and values are clamped to zero or more on write. Getters return null
 * when nothing was recorded, which lets callers tell an unseen value from zero. clearEvent drops
 * every entry in both event maps for one event by key prefix. The data lives in the overworld's
 * saved data as key/value rows.
 */
package net.alrinix.cobblemonleaderboards.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class NetworkSyncStateSavedData extends SavedData {
    private static final String STORAGE_KEY = "cobblemon_leaderboards_network_sync_state";

    private final Map<String, Long> permanentObserved = new HashMap<>();
    private final Map<String, Long> eventObserved = new HashMap<>();
    private final Map<String, Long> localEventPollObserved = new HashMap<>();

    /**
     * Returns the boxed value, or null if this player and type were never set.
     */
    public Long getPermanentObserved(UUID playerId, LeaderboardType type) {
        return permanentObserved.get(permanentKey(playerId, type));
    }

    public void setPermanentObserved(UUID playerId, LeaderboardType type, long value) {
        // A negative value is stored as 0; for example, -5 becomes 0.
        permanentObserved.put(permanentKey(playerId, type), Math.max(0L, value));
        setDirty();
    }

    public Long getEventObserved(String eventId, UUID playerId, LeaderboardType type) {
        return eventObserved.get(eventKey(eventId, playerId, type));
    }

    public void setEventObserved(String eventId, UUID playerId, LeaderboardType type, long value) {
        eventObserved.put(eventKey(eventId, playerId, type), Math.max(0L, value));
        setDirty();
    }

    public Long getLocalEventPollObserved(String eventId, UUID playerId, LeaderboardType type) {
        return localEventPollObserved.get(eventKey(eventId, playerId, type));
    }

    public void setLocalEventPollObserved(String eventId, UUID playerId, LeaderboardType type, long value) {
        localEventPollObserved.put(eventKey(eventId, playerId, type), Math.max(0L, value));
        setDirty();
    }

    public void clearEvent(String eventId) {
        // The trailing '|' keeps event "ev1" from also clearing "ev10". The prefix is
        // case-sensitive.
        String eventPrefix = "event|" + eventId + "|";
        boolean changed = eventObserved.keySet().removeIf(key -> key.startsWith(eventPrefix));
        // Uses |= so the second removeIf still runs even when the first removed nothing.
        changed |= localEventPollObserved.keySet().removeIf(key -> key.startsWith(eventPrefix));
        if (changed) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // The tag names here must match the ones load reads.
        tag.put("permanentObserved", saveMap(permanentObserved));
        tag.put("eventObserved", saveMap(eventObserved));
        tag.put("localEventPollObserved", saveMap(localEventPollObserved));
        return tag;
    }

    public static NetworkSyncStateSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        NetworkSyncStateSavedData data = new NetworkSyncStateSavedData();
        // getList returns an empty list for a missing key, so a save without one of the maps loads
        // that map empty.
        loadMap(tag.getList("permanentObserved", Tag.TAG_COMPOUND), data.permanentObserved);
        loadMap(tag.getList("eventObserved", Tag.TAG_COMPOUND), data.eventObserved);
        loadMap(tag.getList("localEventPollObserved", Tag.TAG_COMPOUND), data.localEventPollObserved);
        return data;
    }

    public static NetworkSyncStateSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                // The mod's own data passes no fixer type, so no game data fix runs on it.
                new SavedData.Factory<>(NetworkSyncStateSavedData::new, NetworkSyncStateSavedData::load, null),
                STORAGE_KEY
        );
    }

    private static ListTag saveMap(Map<String, Long> values) {
        ListTag list = new ListTag();
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putString("key", entry.getKey());
            // Unboxes the value, which is never null because every setter stores a primitive.
            row.putLong("value", entry.getValue());
            list.add(row);
        }
        return list;
    }

    private static void loadMap(ListTag list, Map<String, Long> target) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            // A later row with the same key overwrites an earlier one.
            target.put(row.getString("key"), row.getLong("value"));
        }
    }

    private static String permanentKey(UUID playerId, LeaderboardType type) {
        // Gives, for example, "permanent|<uuid>|T" for type T. A null type throws here.
        return "permanent|" + playerId + "|" + type.name();
    }

    private static String eventKey(String eventId, UUID playerId, LeaderboardType type) {
        // Gives, for example, "event|ev1|<uuid>|T", which is exactly the form clearEvent's
        // "event|ev1|" prefix matches.
        return "event|" + eventId + "|" + playerId + "|" + type.name();
    }
}
