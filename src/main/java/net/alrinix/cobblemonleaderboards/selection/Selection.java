/*
 * Holds one player's in-progress area selection in a fixed level: two corner positions, complete
 * once both are set, plus the face and first corner that SelectionManager locks so the second
 * corner stays in the first one's vertical plane.
 */
package net.alrinix.cobblemonleaderboards.selection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class Selection {

    private final Level level;
    private BlockPos first;
    private BlockPos second;

    public Direction lockedFace = null;
    public BlockPos lockedPos1 = null;

    public Selection(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public BlockPos first() {
        return first;
    }

    public BlockPos second() {
        return second;
    }

    public void setFirst(BlockPos pos) {
        this.first = pos;
    }

    public void setSecond(BlockPos pos) {
        this.second = pos;
    }

    public boolean isComplete() {
        return first != null && second != null;
    }
}
