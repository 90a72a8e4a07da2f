/*
 * Turns an armor stand into an invisible, silent marker without gravity for board displays, and
 * stores an NBT payload in its custom name. setPayload writes the payload as text behind a fixed
 * prefix, and getPayload checks the prefix and parses the rest back. matchesKey uses getPayload to
 * find the marker carrying a given "key" value.
 */
package net.alrinix.cobblemonleaderboards.display;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.jetbrains.annotations.Nullable;

public final class BoardMarkerHelper {
    private static final String PAYLOAD_PREFIX = "cobblemon_leaderboards:board:";

    private BoardMarkerHelper() {
    }

    @Nullable
    public static ArmorStand createMarker(ServerLevel level) {
        // create can return null, and then the caller gets null instead of a marker.
        ArmorStand armorStand = EntityType.ARMOR_STAND.create(level);
        if (armorStand == null) {
            return null;
        }

        armorStand.setNoGravity(true);
        armorStand.setInvisible(true);
        armorStand.setSilent(true);
        armorStand.setCustomNameVisible(false);
        // The shared display tag is what lets display code recognise these entities as its own.
        armorStand.addTag(DisplayManager.ENTITY_TAG);
        return armorStand;
    }

    public static void setPayload(ArmorStand armorStand, CompoundTag payload) {
        // The name is only storage and stays hidden because createMarker turned off name
        // visibility.
        armorStand.setCustomName(Component.literal(PAYLOAD_PREFIX + payload.toString()));
    }

    @Nullable
    public static CompoundTag getPayload(Entity entity) {
        Component customName = entity.getCustomName();
        if (customName == null) {
            return null;
        }

        String raw = customName.getString();
        if (!raw.startsWith(PAYLOAD_PREFIX)) {
            return null;
        }

        // Any parse failure, such as a hand-edited name, returns null just like an entity with no
        // payload.
        try {
            return TagParser.parseTag(raw.substring(PAYLOAD_PREFIX.length()));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The comparison of key with the payload's "key" string is case-sensitive.
     */
    public static boolean matchesKey(Entity entity, String key) {
        CompoundTag payload = getPayload(entity);
        return payload != null && key.equals(payload.getString("key"));
    }
}
