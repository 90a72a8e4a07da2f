/*
 * Turns a stored dimension id string into a dimension key, using the overworld when the string is
 * not a valid resource location.
 */
package net.alrinix.cobblemonleaderboards.service;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class ResourceKeyUtil {
    private ResourceKeyUtil() {
    }

    public static ResourceKey<Level> fromString(String dimensionId) {
        ResourceLocation id = ResourceLocation.tryParse(dimensionId);
        // A malformed id gives the overworld rather than an error.
        if (id == null) {
            return Level.OVERWORLD;
        }
        return ResourceKey.create(Registries.DIMENSION, id);
    }
}
