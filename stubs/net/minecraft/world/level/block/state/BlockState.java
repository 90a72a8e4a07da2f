// Stand-in for Minecraft's BlockState: a block kind that is air or not and whose faces are all sturdy or not.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;

public final class BlockState {
    private final String name;
    private final boolean air;
    private final boolean sturdy;

    public BlockState(String name, boolean air, boolean sturdy) {
        this.name = name;
        this.air = air;
        this.sturdy = sturdy;
    }

    public boolean isAir() {
        return air;
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Ignores face and position, unlike Minecraft.
        return sturdy;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
