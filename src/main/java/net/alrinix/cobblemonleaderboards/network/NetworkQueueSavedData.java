/*
 * Persists a queue of pending stat increments in the overworld's saved data. Increments with the
 * same key (scope, type and player) are merged into one entry. removeBatch expects entries taken
 * from snapshot(), and it subtracts only the delta each of those carried. The LinkedHashMap keeps
 * keys in first-enqueue order through save and load. Every change calls setDirty so the game
 * writes the queue out.
 */
package net.alrinix.cobblemonleaderboards.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class NetworkQueueSavedData extends SavedData {
    private static final String STORAGE_KEY = "cobblemon_leaderboards_network_queue";

    /**
     * Calling put on a key that already exists keeps that key's place in the order, so merging
     * never reorders the queue.
     */
    private final Map<String, PendingStatIncrement> increments = new LinkedHashMap<>();

    public void enqueue(PendingStatIncrement increment) {
        // A zero or negative delta is ignored, so the queue never gains an entry that adds
        // nothing.
        if (increment == null || increment.delta() <= 0L) {
            return;
        }
        PendingStatIncrement existing = increments.get(increment.key());
        // For example, an existing delta of 3 plus an incoming 2 gives 5. The name is replaced
        // only by a non-blank one, and the timestamp becomes the incoming one.
        increments.put(
                increment.key(),
                existing == null
                        ? increment
                        : existing.merge(increment.delta(), increment.playerName(), increment.updatedAtEpochMs())
        );
        setDirty();
    }

    public List<PendingStatIncrement> snapshot() {
        // Returns a copy, so the caller can hold the batch while enqueue keeps changing the map.
        return new ArrayList<>(increments.values());
    }

    public void removeBatch(Collection<PendingStatIncrement> batch) {
        if (batch == null || batch.isEmpty()) {
            return;
        }

        boolean changed = false;
        for (PendingStatIncrement increment : batch) {
            if (increment == null) {
                continue;
            }
            // Only the sent delta is taken off, so anything merged into a key after snapshot()
            // stays queued for the next flush.
            PendingStatIncrement current = increments.get(increment.key());
            // For example, if the current delta is 7 and 5 was sent, 2 remains. Passing null keeps
            // the stored name, and the old timestamp is kept.
            if (current != null && current.delta() > increment.delta()) {
                increments.put(increment.key(), current.merge(-increment.delta(), null, current.updatedAtEpochMs()));
                changed = true;
            } else if (increments.remove(increment.key()) != null) {
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    public int pendingEntryCount() {
        return increments.size();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Rows are written in map order, which load then restores by putting them back in the same
        // order.
        ListTag list = new ListTag();
        for (PendingStatIncrement increment : increments.values()) {
            list.add(increment.toTag());
        }
        tag.put("increments", list);
        return tag;
    }

    public static NetworkQueueSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        NetworkQueueSavedData data = new NetworkQueueSavedData();
        // Entries of other types are not read.
        ListTag list = tag.getList("increments", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // fromTag returns null for unreadable rows, and those rows are skipped. A later row
            // with the same key overwrites an earlier one.
            PendingStatIncrement increment = PendingStatIncrement.fromTag(list.getCompound(i));
            if (increment != null) {
                data.increments.put(increment.key(), increment);
            }
        }
        return data;
    }

    public static NetworkQueueSavedData get(MinecraftServer server) {
        // Loads the data under STORAGE_KEY or creates an empty instance. The storage then hands
        // back that same instance on later calls.
        return server.overworld().getDataStorage().computeIfAbsent(
                // The mod's own data passes no fixer type, so no game data fix runs on it.
                new SavedData.Factory<>(NetworkQueueSavedData::new, NetworkQueueSavedData::load, null),
                STORAGE_KEY
        );
    }
}
