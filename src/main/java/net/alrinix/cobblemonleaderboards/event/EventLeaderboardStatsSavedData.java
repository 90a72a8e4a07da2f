/*
 * Stores per-event leaderboard statistics in the overworld's saved-data storage, as a map from
 * event id to an EventRuntimeData that maps player UUIDs to their PlayerEventStats.
 * get(MinecraftServer) loads or creates the single instance, save writes every event as an {id,
 * data} compound in an "events" list, and load rebuilds the maps from that list. Only remove marks
 * the data dirty. Entries added through getOrCreate, or changes made through the returned maps,
 * are written only once the data is marked dirty by other means.
 */
package net.alrinix.cobblemonleaderboards.event;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.alrinix.cobblemonleaderboards.stats.LeaderboardEventStatsSavedData;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class EventLeaderboardStatsSavedData extends SavedData {
    /**
     * Key under which the game's data storage files and caches this instance.
     */
    private static final String STORAGE_KEY = "cobblemon_leaderboards_event_leaderboard_stats";

    private final Map<String, EventRuntimeData> eventData = new HashMap<>();

    public EventRuntimeData getOrCreate(String eventId) {
        // Adds an empty container for an unknown id without calling setDirty.
        return this.eventData.computeIfAbsent(eventId, ignored -> new EventRuntimeData());
    }

    public EventRuntimeData get(String eventId) {
        return this.eventData.get(eventId);
    }

    public void remove(String eventId) {
        // Removing an unknown id leaves the dirty flag unchanged.
        if (this.eventData.remove(eventId) != null) {
            this.setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag events = new ListTag();
        // The list order follows HashMap iteration, so events are not saved in any fixed order.
        for (Map.Entry<String, EventRuntimeData> entry : this.eventData.entrySet()) {
            CompoundTag eventTag = new CompoundTag();
            eventTag.putString("id", entry.getKey());
            eventTag.put("data", entry.getValue().toTag());
            events.add(eventTag);
        }
        tag.put("events", events);
        return tag;
    }

    public static EventLeaderboardStatsSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        EventLeaderboardStatsSavedData data = new EventLeaderboardStatsSavedData();
        // A missing or wrong-typed "events" entry yields an empty list, so the result is empty
        // data, not an error.
        ListTag events = tag.getList("events", Tag.TAG_COMPOUND);
        for (int i = 0; i < events.size(); i++) {
            CompoundTag eventTag = events.getCompound(i);
            String id = eventTag.getString("id");
            // A compound with no "id" reads as an empty string and is skipped. If two entries
            // share an id, the later one replaces the earlier.
            if (id == null || id.isBlank()) {
                continue;
            }
            data.eventData.put(id, EventRuntimeData.fromTag(eventTag.getCompound("data")));
        }
        return data;
    }

    public static EventLeaderboardStatsSavedData get(MinecraftServer server) {
        // The storage loads the data once and caches it. It uses the constructor when no saved
        // file exists and load otherwise.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        EventLeaderboardStatsSavedData::new,
                        EventLeaderboardStatsSavedData::load,
                        // The mod's own data passes no fixer type, so no game data fix runs on it.
                        null
                ),
                STORAGE_KEY
        );
    }

    /**
     * Holds the stats of one event, keyed by player UUID.
     */
    public static final class EventRuntimeData {
        private final Map<UUID, LeaderboardEventStatsSavedData.PlayerEventStats> playerStats = new HashMap<>();

        public LeaderboardEventStatsSavedData.PlayerEventStats getOrCreatePlayerStats(UUID playerId) {
            return this.playerStats.computeIfAbsent(playerId, ignored -> new LeaderboardEventStatsSavedData.PlayerEventStats());
        }

        public LeaderboardEventStatsSavedData.PlayerEventStats getPlayerStats(UUID playerId) {
            return this.playerStats.get(playerId);
        }

        public Map<UUID, LeaderboardEventStatsSavedData.PlayerEventStats> getAllPlayerStats() {
            // Returns the live map, so any change made through it is what the next save writes.
            return this.playerStats;
        }

        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            ListTag players = new ListTag();
            for (Map.Entry<UUID, LeaderboardEventStatsSavedData.PlayerEventStats> entry : this.playerStats.entrySet()) {
                CompoundTag playerTag = new CompoundTag();
                playerTag.putUUID("uuid", entry.getKey());
                playerTag.put("stats", entry.getValue().toTag());
                players.add(playerTag);
            }
            tag.put("players", players);
            return tag;
        }

        private static EventRuntimeData fromTag(CompoundTag tag) {
            EventRuntimeData data = new EventRuntimeData();
            ListTag players = tag.getList("players", Tag.TAG_COMPOUND);
            for (int i = 0; i < players.size(); i++) {
                CompoundTag playerTag = players.getCompound(i);
                // Player entries without a stored UUID are dropped when loading.
                if (!playerTag.hasUUID("uuid")) {
                    continue;
                }
                data.playerStats.put(
                        playerTag.getUUID("uuid"),
                        LeaderboardEventStatsSavedData.PlayerEventStats.fromTag(playerTag.getCompound("stats"))
                );
            }
            return data;
        }
    }
}
