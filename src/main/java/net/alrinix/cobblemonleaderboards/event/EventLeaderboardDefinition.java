/*
 * Holds one event leaderboard: where its display stands, which statistic it ranks, its display
 * settings and the time window in which it runs. It reuses the regular display path by turning
 * itself into a LeaderboardDefinition keyed by the "event:" prefix plus its id, and
 * copyRuntimeFrom brings the refresh time back from that copy. toTag and fromTag convert it to NBT
 * and back, and fromTag fills defaults for absent fields. idFromDisplayKey reverses the display
 * key, so saved data can find an event from a display key.
 */
package net.alrinix.cobblemonleaderboards.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.alrinix.cobblemonleaderboards.leaderboard.BoardStyle;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

public final class EventLeaderboardDefinition {
    /**
     * This prefix separates event display keys from other leaderboard keys, and idFromDisplayKey
     * strips it again.
     */
    private static final String DISPLAY_KEY_PREFIX = "event:";

    public final String id;
    public String displayName;
    public final String dimension;
    public BlockPos min;
    public BlockPos max;
    public Direction facing;
    public Direction mountedFacing;
    public final LeaderboardType type;
    public final LeaderboardDefinition.DisplayMode mode;
    public int hologramLineCount;
    public BoardStyle boardStyle;
    /**
     * This field is updated from the display copy through copyRuntimeFrom.
     */
    public long lastRefreshEpochMs;
    public final List<UUID> displayEntityIds;
    public final long startEpochMs;
    /**
     * The end is exclusive: at exactly this millisecond the event is no longer active.
     */
    public long endEpochMs;
    public boolean enabled;
    public final long createdAtEpochMs;
    public LeaderboardScope scope;

    public EventLeaderboardDefinition(String id, String displayName, String dimension,
                                      BlockPos min, BlockPos max,
                                      Direction facing, Direction mountedFacing,
                                      LeaderboardType type, LeaderboardDefinition.DisplayMode mode,
                                      int hologramLineCount, BoardStyle boardStyle, long lastRefreshEpochMs,
                                      List<UUID> displayEntityIds,
                                      long startEpochMs, long endEpochMs, boolean enabled, long createdAtEpochMs,
                                      LeaderboardScope scope) {
        this.id = id;
        this.displayName = displayName;
        this.dimension = dimension;
        this.min = min;
        this.max = max;
        this.facing = facing;
        this.mountedFacing = mountedFacing;
        this.type = type;
        this.mode = mode;
        // The count is clamped here, so every path, fromTag included, stores an allowed value.
        this.hologramLineCount = LeaderboardDefinition.clampHologramLineCount(hologramLineCount);
        this.boardStyle = boardStyle == null ? BoardStyle.defaults() : boardStyle;
        this.lastRefreshEpochMs = lastRefreshEpochMs;
        // A null list or style is replaced, so later code can iterate and serialize without null
        // checks, and a null scope becomes LOCAL.
        this.displayEntityIds = displayEntityIds == null ? new ArrayList<>() : displayEntityIds;
        this.startEpochMs = startEpochMs;
        this.endEpochMs = endEpochMs;
        this.enabled = enabled;
        this.createdAtEpochMs = createdAtEpochMs;
        this.scope = scope == null ? LeaderboardScope.LOCAL : scope;
    }

    public String displayKey() {
        return DISPLAY_KEY_PREFIX + id;
    }

    /**
     * Width uses the larger horizontal span, so it is the same whether the display runs along X or
     * Z. For min (0,64,0) and max (3,66,-1) it is max(3,1)+1 = 4, and height is 66-64+1 = 3.
     */
    public int width() {
        return Math.max(Math.abs(max.getX() - min.getX()), Math.abs(max.getZ() - min.getZ())) + 1;
    }

    public int height() {
        return Math.abs(max.getY() - min.getY()) + 1;
    }

    /**
     * The full dimension id string is compared exactly, so the stored dimension must have the same
     * "namespace:path" form.
     */
    public boolean isIn(Level level) {
        return level.dimension().location().toString().equals(dimension);
    }

    /**
     * The checks run in order, so a disabled event is DISABLED even inside its window. With start
     * 1000 and end 2000, now 999 is PLANNED, 1000 to 1999 is ACTIVE and 2000 is ENDED.
     */
    public EventLeaderboardStatus resolveStatus(long nowEpochMs) {
        if (!enabled) {
            return EventLeaderboardStatus.DISABLED;
        }
        if (nowEpochMs < startEpochMs) {
            return EventLeaderboardStatus.PLANNED;
        }
        if (nowEpochMs >= endEpochMs) {
            return EventLeaderboardStatus.ENDED;
        }
        return EventLeaderboardStatus.ACTIVE;
    }

    /**
     * The copy is keyed by displayKey, uses the MANUAL source type and passes null for its last
     * two arguments; this object's entity id list reference is what it receives.
     */
    public LeaderboardDefinition toDisplayDefinition() {
        return new LeaderboardDefinition(
            displayKey(),
            dimension,
            min,
            max,
            facing,
            mountedFacing,
            type,
            mode,
            hologramLineCount,
            boardStyle,
            lastRefreshEpochMs,
            displayEntityIds,
            scope,
            LeaderboardDefinition.SourceType.MANUAL,
            null,
            null
        );
    }

    /**
     * Only the refresh time flows back from the display, and a null display leaves this object
     * unchanged.
     */
    public void copyRuntimeFrom(LeaderboardDefinition display) {
        if (display == null) {
            return;
        }
        this.lastRefreshEpochMs = display.lastRefreshEpochMs;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id);
        // A null display name is saved as the id, so fromTag always reads a string.
        tag.putString("displayName", displayName == null ? id : displayName);
        tag.putString("dimension", dimension);
        tag.putLong("lastRefreshEpochMs", lastRefreshEpochMs);
        tag.putString("type", type.name());
        tag.putString("mode", mode.name());
        tag.putString("facing", facing.getName());
        tag.putString("mountedFacing", mountedFacing.getName());
        tag.putInt("hologramLineCount", hologramLineCount);
        // Each position is packed into one long and restored by BlockPos.of in fromTag.
        tag.putLong("min", min.asLong());
        tag.putLong("max", max.asLong());
        tag.put("boardStyle", boardStyle.toTag());
        tag.putString("scope", scope.name());
        tag.putLong("startEpochMs", startEpochMs);
        tag.putLong("endEpochMs", endEpochMs);
        tag.putBoolean("enabled", enabled);
        tag.putLong("createdAtEpochMs", createdAtEpochMs);

        // Each UUID is wrapped in its own compound under "uuid", which is the form fromTag reads.
        ListTag entityIds = new ListTag();
        for (UUID uuid : displayEntityIds) {
            CompoundTag uuidTag = new CompoundTag();
            uuidTag.putUUID("uuid", uuid);
            entityIds.add(uuidTag);
        }
        tag.put("displayEntityIds", entityIds);
        return tag;
    }

    public static EventLeaderboardDefinition fromTag(CompoundTag tag) {
        String id = tag.getString("id");
        String displayName = tag.contains("displayName") ? tag.getString("displayName") : id;
        String dimension = tag.getString("dimension");
        long lastRefresh = tag.getLong("lastRefreshEpochMs");
        // Unlike mode, the type name has no fallback, so an unknown name makes valueOf throw out
        // of fromTag.
        LeaderboardType type = LeaderboardType.valueOf(tag.getString("type"));
        // An unknown facing becomes NORTH, and an unknown mounted facing takes the resolved
        // facing.
        Direction facing = Direction.byName(tag.getString("facing"));
        if (facing == null) {
            facing = Direction.NORTH;
        }
        Direction mounted = Direction.byName(tag.getString("mountedFacing"));
        if (mounted == null) {
            mounted = facing;
        }
        // A missing mode name and an unknown one both fall back to HOLOGRAM.
        LeaderboardDefinition.DisplayMode mode = LeaderboardDefinition.DisplayMode.HOLOGRAM;
        if (tag.contains("mode")) {
            try {
                mode = LeaderboardDefinition.DisplayMode.valueOf(tag.getString("mode"));
            } catch (Exception ignored) {
                mode = LeaderboardDefinition.DisplayMode.HOLOGRAM;
            }
        }
        // An absent count defaults to 10, and a stored count is clamped here and again in the
        // constructor.
        int hologramLineCount = tag.contains("hologramLineCount")
            ? LeaderboardDefinition.clampHologramLineCount(tag.getInt("hologramLineCount"))
            : 10;
        // Any other tag type under "boardStyle" gives default styling.
        BoardStyle boardStyle = tag.contains("boardStyle", Tag.TAG_COMPOUND)
            ? BoardStyle.fromTag(tag.getCompound("boardStyle"))
            : BoardStyle.defaults();

        List<UUID> entities = new ArrayList<>();
        Tag entityIdsTag = tag.get("displayEntityIds");
        // Any tag other than a list under this key gives no entity ids, and list entries without a
        // "uuid" are skipped.
        if (entityIdsTag instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag uuidTag = list.getCompound(i);
                if (uuidTag.hasUUID("uuid")) {
                    entities.add(uuidTag.getUUID("uuid"));
                }
            }
        }

        // An absent "enabled" means enabled and an absent creation time becomes 0, so tags without
        // these fields still load.
        boolean enabled = !tag.contains("enabled") || tag.getBoolean("enabled");
        long createdAtEpochMs = tag.contains("createdAtEpochMs") ? tag.getLong("createdAtEpochMs") : 0L;
        LeaderboardScope scope = tag.contains("scope")
            ? LeaderboardScope.parse(tag.getString("scope"))
            : LeaderboardScope.LOCAL;
        return new EventLeaderboardDefinition(
            id,
            displayName,
            dimension,
            BlockPos.of(tag.getLong("min")),
            BlockPos.of(tag.getLong("max")),
            facing,
            mounted,
            type,
            mode,
            hologramLineCount,
            boardStyle,
            lastRefresh,
            entities,
            tag.getLong("startEpochMs"),
            tag.getLong("endEpochMs"),
            enabled,
            createdAtEpochMs,
            scope
        );
    }

    /**
     * The prefix is matched ignoring case, but the id is cut from the original string and keeps
     * its case: "EVENT:Spring" gives "Spring". A null key or one without the prefix gives null.
     */
    public static String idFromDisplayKey(String displayKey) {
        if (displayKey == null) {
            return null;
        }
        String normalized = displayKey.toLowerCase(Locale.ROOT);
        if (!normalized.startsWith(DISPLAY_KEY_PREFIX)) {
            return null;
        }
        return displayKey.substring(DISPLAY_KEY_PREFIX.length());
    }
}
