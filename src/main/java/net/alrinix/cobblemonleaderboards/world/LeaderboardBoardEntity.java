/*
 * Defines a physics-free entity that shows one leaderboard board and carries all its layout and
 * text in a single compound payload, which is synced to clients and saved with the entity.
 * buildPayload assembles that payload, and setPayload installs it and refreshes the entity's
 * dimensions. On the server, each tick rebuilds the hit box from the payload's width and height.
 * Every 40 ticks the entity compares its key, dimension, anchor, facing and size against the
 * stored regular or event leaderboard definitions and discards itself on any mismatch.
 */
package net.alrinix.cobblemonleaderboards.world;

import net.alrinix.cobblemonleaderboards.event.EventLeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStorage;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.persist.LeaderboardStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class LeaderboardBoardEntity extends Entity {

    /**
     * Because this is synced entity data, changes made on the server reach clients that track the
     * entity, and the payload is the only state this class keeps.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_PAYLOAD =
            SynchedEntityData.defineId(LeaderboardBoardEntity.class, EntityDataSerializers.COMPOUND_TAG);

    public LeaderboardBoardEntity(EntityType<? extends LeaderboardBoardEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_PAYLOAD, new CompoundTag());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("payload")) {
            this.entityData.set(DATA_PAYLOAD, tag.getCompound("payload"));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Written under the same payload key that readAdditionalSaveData reads, so a board gets
        // its layout back after a reload.
        tag.put("payload", this.entityData.get(DATA_PAYLOAD));
    }

    public void setPayload(CompoundTag payload) {
        this.entityData.set(DATA_PAYLOAD, payload);
        refreshDimensions();
    }

    public CompoundTag getPayload() {
        return this.entityData.get(DATA_PAYLOAD);
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide) {
            // Ensure bounding box covers the board plane so it can be hit
            this.setBoundingBox(makeBoundingBox());
            // Periodically ensure entity is still tied to an existing leaderboard
            if (this.tickCount % 40 == 0) {
                removeIfOrphaned();
            }
        }
    }

    /**
     * The footprint is w by w blocks on both horizontal axes, not only across the board face. With
     * width 3 and height 2 at x 10, x runs from 8.5 to 11.5, and the 1/16 inflation widens that to
     * 8.4375 to 11.5625. A width or height that is below 1 or missing is treated as 1.
     */
    protected AABB makeBoundingBox() {
        CompoundTag p = getPayload();
        int w = Math.max(1, p.getInt("width"));
        int h = Math.max(1, p.getInt("height"));
        // Slight thickness so it can be reliably hit
        double thickness = 1.0 / 16.0;
        Vec3 center = this.position();
        return new AABB(
                center.x - w * 0.5, center.y - h * 0.5, center.z - w * 0.5,
                center.x + w * 0.5, center.y + h * 0.5, center.z + w * 0.5
        ).inflate(thickness);
    }

    public static CompoundTag buildPayload(String key, Direction facing, BlockPos anchor, int width, int height,
                                           int columns, int rows, String headerTitle, String headerSubtitle, String footer,
                                           ListTag lines) {
        CompoundTag t = new CompoundTag();
        t.putString("key", key);
        t.putString("facing", facing.getName());
        t.putInt("width", width);
        t.putInt("height", height);
        // The anchor is packed into one long, and payloadAnchor unpacks it with BlockPos.of.
        t.putLong("anchor", anchor.asLong());
        t.putInt("columns", columns);
        t.putInt("rows", rows);
        t.putString("headerTitle", headerTitle);
        t.putString("headerSubtitle", headerSubtitle);
        t.putString("footer", footer);
        t.put("lines", lines);
        return t;
    }

    public static Direction payloadFacing(CompoundTag payload) {
        // A missing or unknown facing name yields null here, and the method then falls back to
        // NORTH.
        Direction d = Direction.byName(payload.getString("facing"));
        return d == null ? Direction.NORTH : d;
    }

    public static BlockPos payloadAnchor(CompoundTag payload) {
        return BlockPos.of(payload.getLong("anchor"));
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    private void removeIfOrphaned() {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        CompoundTag payload = getPayload();
        // An empty payload carries no key or layout, so the entity is removed at once.
        if (payload == null || payload.isEmpty()) {
            this.discard();
            return;
        }
        String key = payload.getString("key");
        if (key == null || key.isBlank()) {
            // An entity with a blank key cannot be matched to any definition, so it is an orphan.
            this.discard();
            return;
        }
        if (key.startsWith("preview:")) {
            // Preview boards are never checked against storage.
            return;
        }

        // Regular definitions are checked first, and the event lookup by display key runs only
        // when no regular definition has this key, so a key that matches both is checked against
        // the regular one.
        LeaderboardDefinition def = LeaderboardStorage.findByKey(serverLevel.getServer(), key);
        EventLeaderboardDefinition eventDefinition = null;
        if (def == null) {
            eventDefinition = EventLeaderboardStorage.findByDisplayKey(serverLevel.getServer(), key);
        }
        if (def == null && eventDefinition == null) {
            this.discard();
            return;
        }
        if (eventDefinition != null) {
            // Any mismatch in dimension, anchor, facing, width or height discards this entity, the
            // same checks the regular branch applies below.
            if (!eventDefinition.dimension.equals(serverLevel.dimension().location().toString())) {
                this.discard();
                return;
            }
            BlockPos expectedAnchor = computeAnchor(eventDefinition.min, eventDefinition.max, eventDefinition.mountedFacing);
            Direction expectedFacing = eventDefinition.facing;
            Direction payloadFacing = payloadFacing(payload);
            BlockPos payloadAnchor = payloadAnchor(payload);
            if (!expectedAnchor.equals(payloadAnchor)
                    || expectedFacing != payloadFacing
                    || eventDefinition.width() != payload.getInt("width")
                    || eventDefinition.height() != payload.getInt("height")) {
                this.discard();
            }
            return;
        }
        if (def == null) {
            this.discard();
            return;
        }
        if (!def.dimension.equals(serverLevel.dimension().location().toString())) {
            this.discard();
            return;
        }

        BlockPos expectedAnchor = computeAnchor(def.min, def.max, def.mountedFacing);
        Direction expectedFacing = def.facing;
        Direction payloadFacing = payloadFacing(payload);
        BlockPos payloadAnchor = payloadAnchor(payload);

        if (!expectedAnchor.equals(payloadAnchor) || expectedFacing != payloadFacing) {
            this.discard();
            return;
        }
        if (def.width() != payload.getInt("width") || def.height() != payload.getInt("height")) {
            this.discard();
        }
    }

    /**
     * Corners are sorted per axis, so min and max may come in either order, and the anchor's y is
     * always the lowest y because maxY is never used. For min (5,70,2), max (2,64,8) and SOUTH,
     * the result is (5,64,2). EAST, UP and DOWN fall back to the minimum corner, the same as
     * NORTH.
     */
    private static BlockPos computeAnchor(BlockPos min, BlockPos max, Direction facing) {
        int minX = Math.min(min.getX(), max.getX());
        int minY = Math.min(min.getY(), max.getY());
        int minZ = Math.min(min.getZ(), max.getZ());
        int maxX = Math.max(min.getX(), max.getX());
        int maxZ = Math.max(min.getZ(), max.getZ());
        return switch (facing) {
            case NORTH -> new BlockPos(minX, minY, minZ);
            case SOUTH -> new BlockPos(maxX, minY, minZ);
            case WEST -> new BlockPos(minX, minY, maxZ);
            default -> new BlockPos(minX, minY, minZ);
        };
    }
}
