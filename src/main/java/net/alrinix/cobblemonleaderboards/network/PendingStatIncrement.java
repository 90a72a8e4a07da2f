/*
 * Represents one queued stat increase for a player on a leaderboard type, either global or scoped
 * to an event. It also carries a server id and the last update time. key() groups increments that
 * can be merged, merge adds deltas without going below zero, and toTag/fromTag convert to and from
 * NBT for the queue's saved data.
 */
package net.alrinix.cobblemonleaderboards.network;

import java.util.UUID;

import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.nbt.CompoundTag;

public record PendingStatIncrement(
        LeaderboardType type,
        String eventId,
        UUID playerUuid,
        String playerName,
        long delta,
        String serverId,
        long updatedAtEpochMs
) {
    public boolean isEventScoped() {
        return eventId != null && !eventId.isBlank();
    }

    public String key() {
        // For example, eventId "spring" gives "event:spring|T|<uuid>", while a null or blank id
        // gives "global|T|<uuid>". serverId is not part of the key, so merged entries keep the
        // first entry's serverId.
        String scope = isEventScoped() ? "event:" + eventId : "global";
        return scope + "|" + type.name() + "|" + playerUuid;
    }

    /**
     * Keeps this entry's type, event, player and serverId. The name is replaced only by a
     * non-blank one, and the delta is clamped at zero; for example, 7 + -5 gives 2, and 3 + -5
     * gives 0.
     */
    public PendingStatIncrement merge(long extraDelta, String latestPlayerName, long updatedAt) {
        return new PendingStatIncrement(
                type,
                eventId,
                playerUuid,
                latestPlayerName == null || latestPlayerName.isBlank() ? playerName : latestPlayerName,
                Math.max(0L, delta + extraDelta),
                serverId,
                updatedAt
        );
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", type.name());
        // A blank id is not written, so the entry reloads with a null eventId and keeps its
        // "global" key.
        if (eventId != null && !eventId.isBlank()) {
            tag.putString("eventId", eventId);
        }
        tag.putUUID("playerUuid", playerUuid);
        tag.putString("playerName", playerName == null ? "" : playerName);
        tag.putLong("delta", delta);
        tag.putString("serverId", serverId == null ? "" : serverId);
        tag.putLong("updatedAtEpochMs", updatedAtEpochMs);
        return tag;
    }

    public static PendingStatIncrement fromTag(CompoundTag tag) {
        // Rows without a UUID are skipped. An unknown type name makes valueOf throw, which the
        // catch turns into null. A stored negative delta reads back as 0.
        if (!tag.hasUUID("playerUuid")) {
            return null;
        }
        try {
            return new PendingStatIncrement(
                    LeaderboardType.valueOf(tag.getString("type")),
                    tag.contains("eventId") ? tag.getString("eventId") : null,
                    tag.getUUID("playerUuid"),
                    tag.getString("playerName"),
                    Math.max(0L, tag.getLong("delta")),
                    tag.getString("serverId"),
                    tag.getLong("updatedAtEpochMs")
            );
        } catch (Exception ignored) {
            return null;
        }
    }
}
