// Stand-in for Minecraft's LevelRenderer: light lookup only; with no lighting engine every spot is full-bright.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    /** Packed light with block light 15 and sky light 15 (block << 4 | sky << 20). */
    public static final int FULL_BRIGHT = 15 << 4 | 15 << 20;

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
