/*
 * Describes one placed leaderboard: its dimension, two corner block positions and two facings, its
 * LeaderboardType, whether it shows as a hologram or a board, its line count and BoardStyle, its
 * last refresh time, the display entities it owns, its scope, and whether a preset manages it.
 * toTag and fromTag convert it to and from an NBT compound, and fromTag substitutes defaults for
 * most absent or unreadable fields. The placement, line count, style, refresh time and scope
 * fields are mutable; key, type, mode and source fields are final.
 */
package net.alrinix.cobblemonleaderboards.leaderboard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

public final class LeaderboardDefinition {
    public final String key;
    public final String dimension;
    public BlockPos min;
    public BlockPos max;
    public Direction facing;
    public Direction mountedFacing;
    public final LeaderboardType type;
    public final DisplayMode mode;
    public int hologramLineCount;
    public BoardStyle boardStyle;
    public long lastRefreshEpochMs;
    /**
     * The list passed in is stored as-is, not copied, so the caller and this definition share it.
     * withPresetSource is the path that copies it.
     */
    public final List<UUID> displayEntityIds;
    public final SourceType sourceType;
    public final String sourcePresetId;
    public final String sourcePresetVersion;
    public LeaderboardScope scope;

    public LeaderboardDefinition(
            String key,
            String dimension,
            BlockPos min,
            BlockPos max,
            Direction facing,
            Direction mountedFacing,
            LeaderboardType type,
            DisplayMode mode,
            int hologramLineCount,
            BoardStyle boardStyle,
            long lastRefreshEpochMs,
            List<UUID> displayEntityIds
    ) {
        // Shorthand for a manually created local board with no preset id or version.
        this(key, dimension, min, max, facing, mountedFacing, type, mode, hologramLineCount, boardStyle, lastRefreshEpochMs, displayEntityIds, LeaderboardScope.LOCAL, SourceType.MANUAL, null, null);
    }

    public LeaderboardDefinition(
            String key,
            String dimension,
            BlockPos min,
            BlockPos max,
            Direction facing,
            Direction mountedFacing,
            LeaderboardType type,
            DisplayMode mode,
            int hologramLineCount,
            BoardStyle boardStyle,
            long lastRefreshEpochMs,
            List<UUID> displayEntityIds,
            LeaderboardScope scope,
            SourceType sourceType,
            String sourcePresetId,
            String sourcePresetVersion
    ) {
        // Key, dimension, positions, facings, type and mode are stored without null checks, and
        // toTag dereferences each of them, so they must be non-null before saving. Style, scope
        // and source type instead fall back to defaults when null.
        this.key = key;
        this.mode = mode;
        this.dimension = dimension;
        this.min = min;
        this.max = max;
        this.facing = facing;
        this.mountedFacing = mountedFacing;
        this.type = type;
        this.hologramLineCount = clampHologramLineCount(hologramLineCount);
        this.boardStyle = boardStyle == null ? BoardStyle.defaults() : boardStyle;
        this.lastRefreshEpochMs = lastRefreshEpochMs;
        this.displayEntityIds = displayEntityIds;
        this.scope = scope == null ? LeaderboardScope.LOCAL : scope;
        this.sourceType = sourceType == null ? SourceType.MANUAL : sourceType;
        this.sourcePresetId = sourcePresetId;
        this.sourcePresetVersion = sourcePresetVersion;
    }

    /**
     * The larger of the X and Z spans is used, so the result is the same whichever horizontal axis
     * the board runs along. Corners (0,64,0) and (3,66,0) give width 4 and height 3, and Math.abs
     * makes swapped corners give the same numbers.
     */
    public int width() {
        return Math.max(Math.abs(max.getX() - min.getX()), Math.abs(max.getZ() - min.getZ())) + 1;
    }

    public int height() {
        return Math.abs(max.getY() - min.getY()) + 1;
    }

    /**
     * The comparison is against the dimension key in namespace:path form, so the stored dimension
     * string must use that form.
     */
    public boolean isIn(Level level) {
        return level.dimension().location().toString().equals(dimension);
    }

    /**
     * A blank or null preset id or version is left out and comes back as null from fromTag. Each
     * display entity id is wrapped in its own compound under "uuid".
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("key", key);
        tag.putString("dimension", dimension);
        tag.putLong("lastRefreshEpochMs", lastRefreshEpochMs);
        tag.putString("type", type.name());
        tag.putString("mode", mode.name());
        tag.putString("facing", facing.getName());
        tag.putString("mountedFacing", mountedFacing.getName());
        tag.putInt("hologramLineCount", hologramLineCount);
        tag.putLong("min", min.asLong());
        tag.putLong("max", max.asLong());
        tag.putString("scope", scope.name());
        tag.put("boardStyle", boardStyle.toTag());
        tag.putString("sourceType", sourceType.name());
        if (sourcePresetId != null && !sourcePresetId.isBlank()) {
            tag.putString("sourcePresetId", sourcePresetId);
        }
        if (sourcePresetVersion != null && !sourcePresetVersion.isBlank()) {
            tag.putString("sourcePresetVersion", sourcePresetVersion);
        }

        ListTag entityIds = new ListTag();
        for (UUID uuid : displayEntityIds) {
            CompoundTag uuidTag = new CompoundTag();
            uuidTag.putUUID("uuid", uuid);
            entityIds.add(uuidTag);
        }
        tag.put("displayEntityIds", entityIds);
        return tag;
    }

    public static LeaderboardDefinition fromTag(CompoundTag tag) {
        String key = tag.getString("key");
        String dimension = tag.getString("dimension");
        long lastRefresh = tag.getLong("lastRefreshEpochMs");
        // type has no fallback: an unknown or missing name makes valueOf throw
        // IllegalArgumentException out of fromTag, unlike mode and sourceType below.
        LeaderboardType type = LeaderboardType.valueOf(tag.getString("type"));
        // Facings are written with getName and read with byName. An unreadable facing becomes
        // NORTH, and an unreadable mounted facing copies facing.
        Direction facing = Direction.byName(tag.getString("facing"));
        if (facing == null) {
            facing = Direction.NORTH;
        }
        Direction mountedFacing = Direction.byName(tag.getString("mountedFacing"));
        if (mountedFacing == null) {
            mountedFacing = facing;
        }
        BlockPos min = BlockPos.of(tag.getLong("min"));
        BlockPos max = BlockPos.of(tag.getLong("max"));
        DisplayMode mode = DisplayMode.HOLOGRAM;
        if (tag.contains("mode")) {
            try {
                mode = DisplayMode.valueOf(tag.getString("mode"));
            } catch (Exception ignored) {
                mode = DisplayMode.HOLOGRAM;
            }
        }

        // A missing count defaults to 10, and a stored one is clamped, so 25 becomes 20.
        int hologramLineCount = tag.contains("hologramLineCount")
                ? clampHologramLineCount(tag.getInt("hologramLineCount"))
                : 10;
        // A "boardStyle" key holding any other tag type is ignored and defaults are used.
        BoardStyle boardStyle = tag.contains("boardStyle", Tag.TAG_COMPOUND)
                ? BoardStyle.fromTag(tag.getCompound("boardStyle"))
                : BoardStyle.defaults();
        // toTag saves the scope with name(), such as "GLOBAL", and parse accepts it after
        // lowercasing. Any other text reads as LOCAL.
        LeaderboardScope scope = tag.contains("scope")
                ? LeaderboardScope.parse(tag.getString("scope"))
                : LeaderboardScope.LOCAL;

        List<UUID> entities = new ArrayList<>();
        Tag entityIdsTag = tag.get("displayEntityIds");
        // Elements without a "uuid" entry are skipped, and a missing or non-list tag leaves the
        // list empty.
        if (entityIdsTag instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag uuidTag = list.getCompound(i);
                if (uuidTag.hasUUID("uuid")) {
                    entities.add(uuidTag.getUUID("uuid"));
                }
            }
        }

        SourceType sourceType = SourceType.MANUAL;
        if (tag.contains("sourceType")) {
            try {
                sourceType = SourceType.valueOf(tag.getString("sourceType"));
            } catch (Exception ignored) {
                sourceType = SourceType.MANUAL;
            }
        }
        String sourcePresetId = tag.contains("sourcePresetId") ? tag.getString("sourcePresetId") : null;
        String sourcePresetVersion = tag.contains("sourcePresetVersion") ? tag.getString("sourcePresetVersion") : null;

        return new LeaderboardDefinition(
                key,
                dimension,
                min,
                max,
                facing,
                mountedFacing,
                type,
                mode,
                hologramLineCount,
                boardStyle,
                lastRefresh,
                entities,
                scope,
                sourceType,
                sourcePresetId,
                sourcePresetVersion
        );
    }

    /**
     * Returns a copy marked PRESET with the given id and version. Only the entity id list is
     * copied, so each definition's list can change independently.
     */
    public LeaderboardDefinition withPresetSource(String presetId, String presetVersion) {
        return new LeaderboardDefinition(
                key,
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
                new ArrayList<>(displayEntityIds),
                scope,
                SourceType.PRESET,
                presetId,
                presetVersion
        );
    }

    public boolean isPresetManaged() {
        return sourceType == SourceType.PRESET;
    }

    /**
     * Keeps line counts within 3..20, so 1 becomes 3 and 25 becomes 20.
     */
    public static int clampHologramLineCount(int lineCount) {
        return Math.max(3, Math.min(20, lineCount));
    }

    /**
     * HOLOGRAM is what fromTag uses for a missing or unknown mode name.
     */
    public enum DisplayMode {
        HOLOGRAM,
        BOARD
    }

    /**
     * MANUAL is the fallback for a null or unreadable source type, and isPresetManaged checks for
     * PRESET.
     */
    public enum SourceType {
        MANUAL,
        PRESET
    }
}
