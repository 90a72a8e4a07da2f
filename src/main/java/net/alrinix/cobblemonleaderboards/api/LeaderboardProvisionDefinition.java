/*
 * Describes and validates one leaderboard to be created or updated, built through a fluent
 * Builder, copied from an existing LeaderboardDefinition, made with the board or hologram
 * shortcuts, or read from a JSON object. Every route ends in the private constructor, which trims
 * and checks the id, normalizes the dimension as a resource location, requires horizontal facings,
 * derives facing from mountedFacing when none was set and clamps the hologram line count.
 * Instances are immutable once built. toPersistentDefinition turns the checked values into a fresh
 * LeaderboardDefinition, and width and height measure the inclusive min/max box.
 */
package net.alrinix.cobblemonleaderboards.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import net.alrinix.cobblemonleaderboards.leaderboard.BoardStyle;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class LeaderboardProvisionDefinition {
    private final String id;
    private final String dimension;
    private final LeaderboardType type;
    private final LeaderboardDefinition.DisplayMode mode;
    private final BlockPos min;
    private final BlockPos max;
    private final Direction facing;
    private final Direction mountedFacing;
    private final int hologramLineCount;
    private final boolean refreshAfterCreateOrUpdate;

    /**
     * Checks run in field order, so the first bad value decides the exception. A null type, mode
     * or corner throws NullPointerException with the field name as its message. mountedFacing is
     * resolved before facing because the default facing is derived from it.
     */
    private LeaderboardProvisionDefinition(Builder builder) {
        this.id = requireId(builder.id);
        this.dimension = requireDimension(builder.dimension);
        this.type = Objects.requireNonNull(builder.type, "type");
        this.mode = Objects.requireNonNull(builder.mode, "mode");
        this.min = Objects.requireNonNull(builder.min, "min");
        this.max = Objects.requireNonNull(builder.max, "max");
        this.mountedFacing = requireHorizontal(builder.mountedFacing, "mountedFacing");
        // A null builder facing falls back to the mount-derived facing, so mountedFacing EAST
        // gives facing WEST, while NORTH gives NORTH.
        this.facing = requireHorizontal(builder.facing != null ? builder.facing : defaultFacingForMounted(this.mountedFacing), "facing");
        this.hologramLineCount = LeaderboardDefinition.clampHologramLineCount(builder.hologramLineCount);
        this.refreshAfterCreateOrUpdate = builder.refreshAfterCreateOrUpdate;
    }

    public String id() {
        return id;
    }

    public String dimension() {
        return dimension;
    }

    public LeaderboardType type() {
        return type;
    }

    public LeaderboardDefinition.DisplayMode mode() {
        return mode;
    }

    public BlockPos min() {
        return min;
    }

    public BlockPos max() {
        return max;
    }

    public Direction facing() {
        return facing;
    }

    public Direction mountedFacing() {
        return mountedFacing;
    }

    public int hologramLineCount() {
        return hologramLineCount;
    }

    public boolean refreshAfterCreateOrUpdate() {
        return refreshAfterCreateOrUpdate;
    }

    public int width() {
        // Takes the larger of the X and Z spans so one formula serves boards laid along either
        // axis, and abs makes corner order irrelevant; min (0,64,0) and max (3,66,0) give
        // max(3,0)+1 = 4 blocks.
        return Math.max(Math.abs(max.getX() - min.getX()), Math.abs(max.getZ() - min.getZ())) + 1;
    }

    public int height() {
        // Inclusive block count, so y 64 to 66 gives 3.
        return Math.abs(max.getY() - min.getY()) + 1;
    }

    /**
     * A new persistent definition starts with default style, no last refresh time and an empty
     * mutable list of display entities.
     */
    public LeaderboardDefinition toPersistentDefinition() {
        return new LeaderboardDefinition(
                id,
                dimension,
                min,
                max,
                facing,
                mountedFacing,
                type,
                mode,
                hologramLineCount,
                BoardStyle.defaults(),
                0L,
                new ArrayList<>()
        );
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static Builder builderFromExisting(LeaderboardDefinition definition) {
        // Copies every provisioned field and forces refresh on, but style, last refresh time and
        // display entities are not carried over; the caller must still call build().
        return builder(definition.key)
                .dimension(definition.dimension)
                .type(definition.type)
                .mode(definition.mode)
                .area(definition.min, definition.max)
                .facing(definition.facing)
                .mountedFacing(definition.mountedFacing)
                .hologramLineCount(definition.hologramLineCount)
                .refreshAfterCreateOrUpdate(true);
    }

    public static Builder board(String id,
                                String dimension,
                                LeaderboardType type,
                                BlockPos min,
                                BlockPos max,
                                Direction mountedFacing) {
        // Sets BOARD mode and derives facing from the mount; dimension and type are only checked
        // when build() runs.
        return builder(id)
                .dimension(dimension)
                .type(type)
                .mode(LeaderboardDefinition.DisplayMode.BOARD)
                .area(min, max)
                .mountedFacing(mountedFacing)
                .facing(defaultFacingForMounted(mountedFacing));
    }

    public static Builder hologram(String id,
                                   String dimension,
                                   LeaderboardType type,
                                   BlockPos base,
                                   int height,
                                   Direction facing) {
        // Heights below 1 count as 1, so the area always includes the base block; height 5 at y=64
        // reaches y=68, and height 0 gives min equal to max.
        int clampedHeight = Math.max(1, height);
        return builder(id)
                .dimension(dimension)
                .type(type)
                .mode(LeaderboardDefinition.DisplayMode.HOLOGRAM)
                .area(base, base.above(clampedHeight - 1))
                .mountedFacing(facing)
                .facing(defaultFacingForMounted(facing));
    }

    /**
     * Missing id, type or area throws IllegalArgumentException, as does an unknown mode name
     * through valueOf. Non-numeric coordinates or sizes make Gson throw while reading them.
     */
    public static LeaderboardProvisionDefinition fromJson(JsonObject json) {
        String id = stringValue(json, "id");
        // A blank "id" falls through to "key" as well as a missing one.
        if (id == null || id.isBlank()) {
            id = stringValue(json, "key");
        }
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Leaderboard definition is missing 'id' or 'key'.");
        }

        // No default is applied here, so a missing dimension reaches the builder as null and
        // build() rejects it as blank.
        String dimension = stringValue(json, "dimension");
        String typeRaw = stringValue(json, "type");
        if (typeRaw == null || typeRaw.isBlank()) {
            throw new IllegalArgumentException("Leaderboard '" + id + "' is missing 'type'.");
        }

        String modeRaw = stringValue(json, "mode");
        // Mode names are matched without regard to case, so "hologram" selects HOLOGRAM; an absent
        // or blank mode means BOARD.
        LeaderboardDefinition.DisplayMode mode = modeRaw == null || modeRaw.isBlank()
                ? LeaderboardDefinition.DisplayMode.BOARD
                : LeaderboardDefinition.DisplayMode.valueOf(modeRaw.trim().toUpperCase(Locale.ROOT));

        Direction mountedFacing = parseDirection(json, "mountedFacing");
        Direction facing = parseDirection(json, "facing");

        JsonObject minJson = objectValue(json, "min");
        JsonObject maxJson = objectValue(json, "max");
        // The origin is looked up as "origin", then "base", then "min", so a lone "min" acts as an
        // origin sized by width and height.
        JsonObject originJson = objectValue(json, "origin");
        if (originJson == null) {
            originJson = objectValue(json, "base");
        }
        if (originJson == null) {
            originJson = minJson;
        }

        BlockPos min;
        BlockPos max;
        // An explicit min/max pair takes precedence over any origin and ignores width and height.
        if (minJson != null && maxJson != null) {
            min = parsePos(minJson, "min");
            max = parsePos(maxJson, "max");
        } else if (originJson != null) {
            BlockPos origin = parsePos(originJson, "origin");
            int width = intValue(json, "width", 1);
            // Width defaults to 1 block; height defaults to 5 for holograms and 1 otherwise.
            int height = intValue(json, "height", mode == LeaderboardDefinition.DisplayMode.HOLOGRAM ? 5 : 1);
            // The area is laid out along mountedFacing if given, else facing, else NORTH.
            Direction face = mountedFacing != null ? mountedFacing : (facing != null ? facing : Direction.NORTH);
            // Sizes below 1 are raised to 1 so the area spans at least the origin block.
            Area area = areaFromOrigin(origin, Math.max(1, width), Math.max(1, height), face);
            min = area.min();
            max = area.max();
        } else {
            throw new IllegalArgumentException("Leaderboard '" + id + "' is missing 'min'/'max' or 'origin'.");
        }

        Direction resolvedMountedFacing = mountedFacing != null ? mountedFacing : (facing != null ? facing : Direction.NORTH);
        // An explicit facing is kept as is; only a missing one is derived, so
        // {"mountedFacing":"west"} alone yields facing EAST, while {"facing":"east"} alone yields
        // mountedFacing EAST and facing EAST.
        Direction resolvedFacing = facing != null ? facing : defaultFacingForMounted(resolvedMountedFacing);

        // hologramLineCount defaults to 10 before the constructor clamps it, and refresh defaults
        // to true.
        return builder(id)
                .dimension(dimension)
                .type(LeaderboardType.parse(typeRaw))
                .mode(mode)
                .area(min, max)
                .mountedFacing(resolvedMountedFacing)
                .facing(resolvedFacing)
                .hologramLineCount(intValue(json, "hologramLineCount", 10))
                .refreshAfterCreateOrUpdate(booleanValue(json, "refreshAfterCreateOrUpdate", true))
                .build();
    }

    /**
     * The stored id is trimmed, so " top " and "top" are the same id.
     */
    private static String requireId(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("id cannot be blank");
        }
        return raw.trim();
    }

    private static String requireDimension(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("dimension cannot be blank");
        }
        // tryParse returns null for malformed ids, and toString normalizes the form, so
        // "overworld" is stored as "minecraft:overworld".
        ResourceLocation id = ResourceLocation.tryParse(raw.trim());
        if (id == null) {
            throw new IllegalArgumentException("Invalid dimension id: " + raw);
        }
        return id.toString();
    }

    private static Direction requireHorizontal(Direction direction, String field) {
        // Null is rejected here along with UP and DOWN.
        if (direction == null || !direction.getAxis().isHorizontal()) {
            throw new IllegalArgumentException(field + " must be north, south, east or west.");
        }
        return direction;
    }

    // Boards mounted along the X axis face the opposite way of their mount direction.
    private static Direction defaultFacingForMounted(Direction mountedFacing) {
        return mountedFacing.getAxis() == Direction.Axis.X ? mountedFacing.getOpposite() : mountedFacing;
    }

    /**
     * Objects, arrays and JSON null count as absent; a number is returned as its text.
     */
    private static String stringValue(JsonObject json, String field) {
        JsonElement element = json.get(field);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static JsonObject objectValue(JsonObject json, String field) {
        JsonElement element = json.get(field);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Any primitive is handed to Gson, so a string such as "abc" throws instead of falling back to
     * the default.
     */
    private static int intValue(JsonObject json, String field, int defaultValue) {
        JsonElement element = json.get(field);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : defaultValue;
    }

    /**
     * Gson reads a non-boolean primitive by parsing its text, so any value other than true or the
     * text "true" reads as false.
     */
    private static boolean booleanValue(JsonObject json, String field, boolean defaultValue) {
        JsonElement element = json.get(field);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : defaultValue;
    }

    /**
     * Absent or blank returns null so the caller can pick a default; unknown names and vertical
     * directions throw.
     */
    private static Direction parseDirection(JsonObject json, String field) {
        String raw = stringValue(json, field);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        Direction direction = Direction.byName(raw);
        if (direction == null || !direction.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("Invalid " + field + ": " + raw);
        }
        return direction;
    }

    private static BlockPos parsePos(JsonObject json, String field) {
        // Only the presence of the keys is checked here; their values are read as ints afterwards.
        if (!json.has("x") || !json.has("y") || !json.has("z")) {
            throw new IllegalArgumentException("Position '" + field + "' must contain x, y and z.");
        }
        return new BlockPos(json.get("x").getAsInt(), json.get("y").getAsInt(), json.get("z").getAsInt());
    }

    /**
     * The origin becomes the min corner and the area grows in the positive direction. North/south
     * mounts extend along X and east/west mounts along Z, so origin (10,64,5), width 3, height 2
     * and EAST give max (10,65,7).
     */
    private static Area areaFromOrigin(BlockPos origin, int width, int height, Direction mountedFacing) {
        return switch (mountedFacing) {
            case NORTH, SOUTH -> new Area(origin, origin.offset(width - 1, height - 1, 0));
            case EAST, WEST -> new Area(origin, origin.offset(0, height - 1, width - 1));
            // Only vertical directions reach this branch, and fromJson's face is already
            // horizontal.
            default -> throw new IllegalArgumentException("mountedFacing must be horizontal.");
        };
    }

    private record Area(BlockPos min, BlockPos max) {
    }

    /**
     * Collects values without checking them, so every validation error surfaces from build().
     * Dimension, mode, mountedFacing, line count and refresh have defaults, but type and area do
     * not, so build() fails until both are set. The id is fixed when the builder is created.
     */
    public static final class Builder {
        private final String id;
        private String dimension = Level.OVERWORLD.location().toString();
        private LeaderboardType type;
        private LeaderboardDefinition.DisplayMode mode = LeaderboardDefinition.DisplayMode.BOARD;
        private BlockPos min;
        private BlockPos max;
        /**
         * Left null unless set, which lets the constructor derive it from mountedFacing.
         */
        private Direction facing;
        private Direction mountedFacing = Direction.NORTH;
        private int hologramLineCount = 10;
        private boolean refreshAfterCreateOrUpdate = true;

        private Builder(String id) {
            this.id = id;
        }

        public Builder dimension(String dimension) {
            this.dimension = dimension;
            return this;
        }

        public Builder type(LeaderboardType type) {
            this.type = type;
            return this;
        }

        public Builder mode(LeaderboardDefinition.DisplayMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder area(BlockPos min, BlockPos max) {
            this.min = min;
            this.max = max;
            return this;
        }

        public Builder facing(Direction facing) {
            this.facing = facing;
            return this;
        }

        public Builder mountedFacing(Direction mountedFacing) {
            this.mountedFacing = mountedFacing;
            return this;
        }

        public Builder hologramLineCount(int hologramLineCount) {
            this.hologramLineCount = hologramLineCount;
            return this;
        }

        public Builder refreshAfterCreateOrUpdate(boolean refreshAfterCreateOrUpdate) {
            this.refreshAfterCreateOrUpdate = refreshAfterCreateOrUpdate;
            return this;
        }

        /**
         * Each call makes a new validated instance from the current builder values.
         */
        public LeaderboardProvisionDefinition build() {
            return new LeaderboardProvisionDefinition(this);
        }
    }
}
