// Stand-in for Minecraft's BlockAndTintGetter: a block source that lighting/tint lookups read from.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
