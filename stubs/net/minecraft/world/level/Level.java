// Stand-in for Minecraft's Level: a dimension holding a block map (absent = air) and a map of live entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"));
    public static final ResourceKey<Level> END =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "the_end"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The server this level belongs to; null on the client. */
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR);
    }

    /** Host-facing: places a block (air clears the position). */
    public boolean setBlock(BlockPos pos, BlockState state) {
        // No build-height check: any y is stored, unlike Minecraft, which refuses positions
        // outside the height range.
        if (state.isAir()) {
            return blocks.remove(pos.asLong()) != null;
        }
        return !state.equals(blocks.put(pos.asLong(), state));
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entity.level() != this) {
            return false;
        }
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** The live entity with this id in this level, or null once it was discarded or left the level. */
    public Entity getEntity(UUID id) {
        pruneEntities();
        return entities.get(id);
    }

    /** Live entities of the class whose position lies inside the box (bounds inclusive). */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> result = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            // Tests the entity position, unlike Minecraft, which tests bounding-box overlap with
            // the box.
            if (type.isInstance(entity) && contains(box, entity.position())) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    /** A snapshot of the live entities, in the order they were added. */
    protected List<Entity> liveEntities() {
        pruneEntities();
        return new ArrayList<>(entities.values());
    }

    // Discarded entities, and entities that moved to another level, leave the map.
    private void pruneEntities() {
        entities.values().removeIf(entity -> entity.isRemoved() || entity.level() != this);
    }

    private static boolean contains(AABB box, Vec3 pos) {
        return pos.x >= box.minX && pos.x <= box.maxX
                && pos.y >= box.minY && pos.y <= box.maxY
                && pos.z >= box.minZ && pos.z <= box.maxZ;
    }
}
