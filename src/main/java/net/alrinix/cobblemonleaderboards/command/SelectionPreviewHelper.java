/*
 * Keeps a player's board preview in step with their two-corner selection. refresh runs a chain of
 * checks and clears the preview at the first one that fails; if all pass, it shows a placeholder
 * board through DisplayManager. In order, the checks are: client support, a complete selection, a
 * WallArea built from the corners, a size of 2 to 5 on each side, a mounted facing along the
 * area's normal axis, and a sturdy solid block everywhere in the area. clear removes the preview
 * outright.
 */
package net.alrinix.cobblemonleaderboards.command;

import java.util.ArrayList;

import net.alrinix.cobblemonleaderboards.display.DisplayManager;
import net.alrinix.cobblemonleaderboards.leaderboard.BoardStyle;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.alrinix.cobblemonleaderboards.selection.Selection;
import net.alrinix.cobblemonleaderboards.service.ClientBoardCapabilityTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public final class SelectionPreviewHelper {
    private SelectionPreviewHelper() {
    }

    public static void refresh(ServerPlayer player, Selection selection) {
        // Outside a server level it returns without touching any preview.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        if (!ClientBoardCapabilityTracker.isSupported(player)) {
            DisplayManager.clearBoardPreview(level, player.getUUID());
            return;
        }
        if (selection == null || !selection.isComplete()) {
            DisplayManager.clearBoardPreview(level, player.getUUID());
            return;
        }

        // WallArea.from rejects some corner pairs by throwing IllegalArgumentException, which is
        // handled as an invalid selection.
        WallArea area;
        try {
            area = WallArea.from(selection.first(), selection.second());
        } catch (IllegalArgumentException ignored) {
            DisplayManager.clearBoardPreview(level, player.getUUID());
            return;
        }

        // E.g. a 1-wide or 6-tall area clears the preview instead of showing it.
        if (area.width < 2 || area.width > 5 || area.height < 2 || area.height > 5) {
            DisplayManager.clearBoardPreview(level, player.getUUID());
            return;
        }

        Direction mountedFacing = resolveMountedFacing(player, selection, area);
        if (!isValidSurface(level, area, mountedFacing)) {
            DisplayManager.clearBoardPreview(level, player.getUUID());
            return;
        }

        // Placeholder definition under the fixed id selection_preview, built from the area bounds
        // and current dimension with default style and an empty list.
        LeaderboardDefinition previewDef = new LeaderboardDefinition(
            "selection_preview",
            level.dimension().location().toString(),
            area.min,
            area.max,
            defaultFacingForMounted(mountedFacing),
            mountedFacing,
            LeaderboardType.TOTAL_POKEMON_CAPTURED,
            LeaderboardDefinition.DisplayMode.BOARD,
            10,
            BoardStyle.defaults(),
            0L,
            new ArrayList<>()
        );

        DisplayManager.showBoardPreview(level, player.getUUID(), previewDef, "Board Preview", mountedFacing.getName());
    }

    public static void clear(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            DisplayManager.clearBoardPreview(level, player.getUUID());
        }
    }

    /**
     * Flips facings on the X axis, e.g. EAST becomes WEST, and returns NORTH and SOUTH unchanged.
     */
    private static Direction defaultFacingForMounted(Direction mountedFacing) {
        return mountedFacing.getAxis() == Direction.Axis.X ? mountedFacing.getOpposite() : mountedFacing;
    }

    /**
     * Prefers the selection's locked face when it is horizontal; otherwise it takes the direction
     * opposite the player's, so a player facing north yields SOUTH. The preference is kept only
     * when it lies on the area's normal axis; otherwise the switch picks a direction on that axis.
     */
    private static Direction resolveMountedFacing(ServerPlayer player, Selection selection, WallArea area) {
        Direction preferred = selection.lockedFace;
        if (preferred == null || !preferred.getAxis().isHorizontal()) {
            preferred = player.getDirection().getOpposite();
        }
        if (!preferred.getAxis().isHorizontal()) {
            preferred = Direction.NORTH;
        }

        if (preferred.getAxis() == area.normalAxis) {
            return preferred;
        }

        return switch (area.normalAxis) {
            case X -> preferred == Direction.WEST ? Direction.WEST : Direction.EAST;
            case Z -> preferred == Direction.SOUTH ? Direction.SOUTH : Direction.NORTH;
            default -> Direction.NORTH;
        };
    }

    /**
     * Fails on an axis mismatch. Otherwise it scans every block in the area's bounding box and
     * fails at the first block that is air or lacks a sturdy face toward mountedFacing.
     */
    private static boolean isValidSurface(ServerLevel level, WallArea area, Direction mountedFacing) {
        if (mountedFacing.getAxis() != area.normalAxis) {
            return false;
        }
        for (int y = area.min.getY(); y <= area.max.getY(); y++) {
            for (int x = area.min.getX(); x <= area.max.getX(); x++) {
                for (int z = area.min.getZ(); z <= area.max.getZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        return false;
                    }
                    if (!state.isFaceSturdy(level, pos, mountedFacing)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
