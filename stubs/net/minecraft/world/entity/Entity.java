// Stand-in for Minecraft's Entity: identity, level, position, rotation, tags, custom name, flags, look ray and block picking.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    protected UUID uuid = UUID.randomUUID();
    protected Level level;
    protected boolean noPhysics;
    protected final SynchedEntityData entityData;
    public int tickCount;

    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity;
    private boolean invisible;
    private boolean silent;
    private boolean shiftKeyDown;
    private boolean removed;
    /**
     * Null until refreshDimensions or setBoundingBox runs; Minecraft starts every entity with a
     * zero-size box, so its getBoundingBox never gives null.
     */
    private AABB boundingBox;

    /**
     * The entity type is ignored in this stub, unlike Minecraft, which keeps it and returns it
     * from getType.
     */
    protected Entity(EntityType<?> type, Level level) {
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void tick() {
        tickCount++;
    }

    public boolean isPickable() {
        return false;
    }

    /** The entity's box: a 1x1x1 cube standing on its position unless a subclass says otherwise. */
    protected AABB makeBoundingBox() {
        return new AABB(x - 0.5, y, z - 0.5, x + 0.5, y + 1.0, z + 0.5);
    }

    public void refreshDimensions() {
        setBoundingBox(makeBoundingBox());
    }

    public void setBoundingBox(AABB box) {
        this.boundingBox = box;
    }

    public AABB getBoundingBox() {
        return boundingBox;
    }

    public Level level() {
        return level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public UUID getUUID() {
        return uuid;
    }

    /**
     * Only sets the removed flag; Minecraft's discard also takes the entity out of its level.
     */
    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public Set<String> getTags() {
        return tags;
    }

    /**
     * No limit here; Minecraft refuses a new tag, returning false, once the entity already has
     * 1024 tags.
     */
    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Only the coordinates change; Minecraft's setPos also rebuilds the bounding box around the
     * new position.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public double distanceToSqr(Vec3 pos) {
        double dx = x - pos.x;
        double dy = y - pos.y;
        double dz = z - pos.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The horizontal direction the yaw points at: 0 = south, 90 = west, 180 = north, 270 = east. */
    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    /** Height of the eyes above the position. */
    protected double getEyeHeight() {
        // Always 0 here unless a subclass overrides it; Minecraft derives eye height from the
        // entity's dimensions.
        return 0.0;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    /** Unit vector of the view: yaw turns from +Z towards -X, positive pitch looks down. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /**
     * Marches the look ray from the eyes through the level's blocks, cell by cell, and returns a hit
     * on the first non-air block with the face the ray entered through; on a miss, a miss result at
     * the ray's end. Fluids do not exist here.
     */
    public HitResult pick(double range, float partialTick, boolean fluids) {
        // partialTick is ignored and every non-air block counts as a full cube, where Minecraft
        // interpolates eyes and view by partialTick and clips against each block's outline shape.
        Vec3 from = getEyePosition();
        Vec3 dir = getLookAngle();
        Vec3 to = from.add(dir.scale(range));

        int cx = (int) Math.floor(from.x);
        int cy = (int) Math.floor(from.y);
        int cz = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(dir.x);
        int stepY = (int) Math.signum(dir.y);
        int stepZ = (int) Math.signum(dir.z);
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dir.x);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dir.y);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dir.z);
        double nextX = firstCrossing(from.x, cx, stepX, deltaX);
        double nextY = firstCrossing(from.y, cy, stepY, deltaY);
        double nextZ = firstCrossing(from.z, cz, stepZ, deltaZ);

        BlockPos start = new BlockPos(cx, cy, cz);
        if (!level.getBlockState(start).isAir()) {
            return new BlockHitResult(from, nearest(-dir.x, -dir.y, -dir.z), start, true);
        }
        while (true) {
            double t;
            Direction face;
            if (nextX <= nextY && nextX <= nextZ) {
                t = nextX;
                cx += stepX;
                nextX += deltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (nextY <= nextZ) {
                t = nextY;
                cy += stepY;
                nextY += deltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = nextZ;
                cz += stepZ;
                nextZ += deltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > range) {
                break;
            }
            BlockPos pos = new BlockPos(cx, cy, cz);
            if (!level.getBlockState(pos).isAir()) {
                return new BlockHitResult(from.add(dir.scale(t)), face, pos, false);
            }
        }
        return BlockHitResult.miss(to, nearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to.x, to.y, to.z));
    }

    // Distance along the ray (in units of the unit direction) to the first cell boundary on one axis.
    private static double firstCrossing(double origin, int cell, int step, double delta) {
        if (step == 0) {
            return Double.POSITIVE_INFINITY;
        }
        double boundary = step > 0 ? cell + 1 : cell;
        return Math.abs(boundary - origin) * delta;
    }

    private static Direction nearest(double dx, double dy, double dz) {
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        double az = Math.abs(dz);
        if (ax >= ay && ax >= az) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return dy >= 0 ? Direction.UP : Direction.DOWN;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
