// Stand-in for Minecraft's EntityType: a kind of entity with a factory that creates one in a level.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("minecraft:armor_stand", ArmorStand::new);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("minecraft:item", ItemEntity::new);
    // Players join through the player list; they cannot be created from the type.
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", (type, level) -> null);

    private final String id;
    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(String id, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    /** A new entity of this type in the level (not yet added to it), or null when the type cannot be created. */
    public T create(Level level) {
        return factory.apply(this, level);
    }

    @Override
    public String toString() {
        return id;
    }
}
