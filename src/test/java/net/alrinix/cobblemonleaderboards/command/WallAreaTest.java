/*
 * Checks WallArea: from normalizes two corners into min and max, block width and height, and the
 * axis the wall faces along, and it refuses corners that differ in both X and Z. intersects treats
 * boxes as inclusive and must agree with the private intersects of LeaderboardProvisioning, which
 * is called by reflection over a sweep of small boxes.
 */
package net.alrinix.cobblemonleaderboards.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

class WallAreaTest {
    private static BlockPos p(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    private static void assertArea(WallArea area, BlockPos min, BlockPos max, int width, int height, Direction.Axis normal) {
        assertEquals(min, area.min);
        assertEquals(max, area.max);
        assertEquals(width, area.width);
        assertEquals(height, area.height);
        assertEquals(normal, area.normalAxis);
    }

    @Test
    void flatWallsOnEitherAxisAreNormalised() {
        // Along X (corners given top-right first): faces north/south.
        assertArea(WallArea.from(p(5, 70, 3), p(2, 66, 3)), p(2, 66, 3), p(5, 70, 3), 4, 5, Direction.Axis.Z);
        // Along Z, negative coordinates: faces east/west.
        assertArea(WallArea.from(p(-1, 65, 2), p(-1, 64, -2)), p(-1, 64, -2), p(-1, 65, 2), 5, 2, Direction.Axis.X);
        // A hologram column.
        BlockPos base = p(7, 64, -9);
        // A five-block column is 1 wide, and the column is reported with normal axis Z.
        assertArea(WallArea.from(base, base.above(4)), base, p(7, 68, -9), 1, 5, Direction.Axis.Z);
    }

    @Test
    void cornersOnTwoWallsAreRefusedWithAPlayerMessage() {
        // These corners differ in both X (0 to 2) and Z (0 to 2), so no single flat wall holds
        // them.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> WallArea.from(p(0, 64, 0), p(2, 65, 2)));
        assertEquals("Selection must be a flat vertical wall, one block thick: both corners need the same X or the same Z.", e.getMessage());
    }

    @Test
    void intersectionIsInclusiveAndAgreesWithProvisioning() throws Exception {
        // The boxes share only the block 2, 2, 0, and that still counts as an intersection.
        assertTrue(WallArea.intersects(p(0, 0, 0), p(2, 2, 0), p(2, 2, 0), p(4, 4, 0)));
        assertFalse(WallArea.intersects(p(0, 0, 0), p(2, 2, 0), p(3, 0, 0), p(4, 2, 0)));

        // The lookup needs the exact four BlockPos parameter types; a changed signature makes
        // getDeclaredMethod throw NoSuchMethodException.
        Method provisioning = LeaderboardProvisioning.class.getDeclaredMethod("intersects", BlockPos.class, BlockPos.class, BlockPos.class, BlockPos.class);
        provisioning.setAccessible(true);
        BlockPos aMin = p(0, 64, 0), aMax = p(3, 66, 0);
        int overlapping = 0;
        // Sweeps 7 x 8 x 3 = 168 two-by-two boxes against a. The swapped call checks that corner
        // order and argument order do not change the answer.
        for (int x = -2; x <= 4; x++) {
            for (int y = 61; y <= 68; y++) {
                for (int z = -1; z <= 1; z++) {
                    BlockPos bMin = p(x, y, z), bMax = p(x + 1, y + 1, z);
                    boolean expected = (boolean) provisioning.invoke(null, aMin, aMax, bMin, bMax);
                    assertEquals(expected, WallArea.intersects(aMin, aMax, bMin, bMax), bMin + ".." + bMax);
                    assertEquals(expected, WallArea.intersects(bMax, bMin, aMax, aMin), bMin + ".." + bMax + " swapped");
                    overlapping += expected ? 1 : 0;
                }
            }
        }
        // Overlap needs z=0, x from -1 to 3 (5 values) and y from 63 to 66 (4 values), giving 20.
        assertEquals(5 * 4, overlapping);
    }
}
