package net.alrinix.cobblemonleaderboards.command;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A flat vertical wall between two corners, one block thick. A wall running along X faces north or
 * south (normal axis Z); one running along Z faces east or west (normal axis X). A single column,
 * such as a hologram's 1x5 area, gets the Z normal, the axis of the default NORTH face.
 */
public final class WallArea {
    public final BlockPos min;
    public final BlockPos max;
    public final int width;
    public final int height;
    public final Direction.Axis normalAxis;

    private WallArea(BlockPos min, BlockPos max, int width, int height, Direction.Axis normalAxis) {
        this.min = min;
        this.max = max;
        this.width = width;
        this.height = height;
        this.normalAxis = normalAxis;
    }

    /**
     * The corners may come in any order. Corners that differ in both X and Z do not lie on one
     * flat wall, and the message says so in words fit for the player.
     */
    public static WallArea from(BlockPos a, BlockPos b) {
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        // Sizes count blocks inclusively: corners at x=2 and x=4 give sizeX 3, and equal corners
        // give 1.
        int sizeX = max.getX() - min.getX() + 1;
        int sizeZ = max.getZ() - min.getZ() + 1;
        // Only one horizontal side may exceed 1; a single block or a single column passes.
        if (sizeX > 1 && sizeZ > 1) {
            throw new IllegalArgumentException("Selection must be a flat vertical wall, one block thick: both corners need the same X or the same Z.");
        }
        // A wall that spans Z has its normal on X; when both sides are 1, the column falls to Z.
        Direction.Axis normalAxis = sizeZ > 1 ? Direction.Axis.X : Direction.Axis.Z;
        // Width is the longer horizontal side, so it reads the same for walls along X or Z.
        // Corners 2,64,5 and 4,65,5 give width 3, height 2 and normal Z.
        return new WallArea(min, max, Math.max(sizeX, sizeZ), max.getY() - min.getY() + 1, normalAxis);
    }

    /**
     * Inclusive box test, the same as LeaderboardProvisioning's: boxes that only share an edge
     * block overlap. Corners may come in any order.
     */
    public static boolean intersects(BlockPos aMin, BlockPos aMax, BlockPos bMin, BlockPos bMax) {
        return overlaps(aMin.getX(), aMax.getX(), bMin.getX(), bMax.getX())
                && overlaps(aMin.getY(), aMax.getY(), bMin.getY(), bMax.getY())
                && overlaps(aMin.getZ(), aMax.getZ(), bMin.getZ(), bMax.getZ());
    }

    private static boolean overlaps(int a1, int a2, int b1, int b2) {
        // Both ends are inclusive: ranges 2..3 and 3..4 overlap at 3, while 2..3 and 4..5 do not.
        return Math.min(a1, a2) <= Math.max(b1, b2) && Math.max(a1, a2) >= Math.min(b1, b2);
    }
}
