// Stand-in for Minecraft's Stats: the custom statistic family, keyed by statistic id.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("minecraft:custom");

    private Stats() {
    }
}
