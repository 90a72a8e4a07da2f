/*
 * Keeps the list of event leaderboards as saved data on the overworld, so it is written with the
 * world and loaded once per server. get fetches or creates that instance, add and remove change
 * the list and mark it dirty, and save and load convert it to and from a "leaderboards" list of
 * compound tags. Changes made straight to a definition's fields are not noticed here, so markDirty
 * has to be called after them.
 */
package net.alrinix.cobblemonleaderboards.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class EventLeaderboardSavedData extends SavedData {
    private static final String STORAGE_KEY = "cobblemon_leaderboards_event_leaderboards";
    private final List<EventLeaderboardDefinition> leaderboards = new ArrayList<>();

    public List<EventLeaderboardDefinition> getLeaderboards() {
        // The list itself is read-only for callers, but the definitions in it can still be
        // changed.
        return Collections.unmodifiableList(leaderboards);
    }

    public void add(EventLeaderboardDefinition leaderboard) {
        leaderboards.add(leaderboard);
        setDirty();
    }

    public EventLeaderboardDefinition findById(String id) {
        for (EventLeaderboardDefinition leaderboard : leaderboards) {
            // Ids are compared ignoring case, and the first match wins.
            if (leaderboard.id.equalsIgnoreCase(id)) {
                return leaderboard;
            }
        }
        return null;
    }

    public EventLeaderboardDefinition findByDisplayKey(String displayKey) {
        String id = EventLeaderboardDefinition.idFromDisplayKey(displayKey);
        return id == null ? null : findById(id);
    }

    public boolean remove(String id) {
        // Every entry whose id matches ignoring case is removed, and the data is marked dirty only
        // if at least one went.
        boolean removed = leaderboards.removeIf(leaderboard -> leaderboard.id.equalsIgnoreCase(id));
        if (removed) {
            setDirty();
        }
        return removed;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (EventLeaderboardDefinition leaderboard : leaderboards) {
            list.add(leaderboard.toTag());
        }
        tag.put("leaderboards", list);
        return tag;
    }

    public static EventLeaderboardSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        EventLeaderboardSavedData data = new EventLeaderboardSavedData();
        // Only compound entries are read, and each goes through fromTag, which fills defaults for
        // absent fields.
        ListTag list = tag.getList("leaderboards", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            data.leaderboards.add(EventLeaderboardDefinition.fromTag(list.getCompound(i)));
        }
        return data;
    }

    public static EventLeaderboardSavedData get(MinecraftServer server) {
        // computeIfAbsent returns the instance the overworld's storage already holds, loading it
        // from disk or building an empty one on first use.
        return server.overworld().getDataStorage().computeIfAbsent(
            // The mod's own data passes no fixer type, so no game data fix runs on it.
            new SavedData.Factory<>(EventLeaderboardSavedData::new, EventLeaderboardSavedData::load, null),
            STORAGE_KEY
        );
    }

    public static void markDirty(MinecraftServer server) {
        get(server).setDirty();
    }
}
