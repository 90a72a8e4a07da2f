// Stand-in for the Pokemon mod's CobblemonStats: its custom vanilla statistics and their ids.
package com.cobblemon.mod.common.api.stats;

import net.minecraft.resources.ResourceLocation;

public enum CobblemonStats {
    CAPTURED("captured"),
    SHINIES_CAPTURED("shinies_captured"),
    BATTLES_WON("battles_won"),
    EGGS_HATCHED("eggs_hatched");

    private final ResourceLocation resourceLocation;

    CobblemonStats(String path) {
        this.resourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemon", path);
    }

    public ResourceLocation getResourceLocation() {
        return resourceLocation;
    }
}
