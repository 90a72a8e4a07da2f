/*
 * Keeps one Selection per player UUID in memory and fills its corners from clicks. setPos1 records
 * the first corner and locks a horizontal face, and setPos2 moves the clicked second corner into
 * the vertical plane through the first corner, so setPos1 must come first for that to apply. An
 * entry keeps the level it was created in until clear removes it.
 */
package net.alrinix.cobblemonleaderboards.selection;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class SelectionManager {

    private final Map<UUID, Selection> selections = new HashMap<>();

    public Selection getOrCreate(ServerPlayer player) {
        return selections.computeIfAbsent(player.getUUID(), uuid -> new Selection(player.level()));
    }

    public Selection get(ServerPlayer player) {
        return selections.get(player.getUUID());
    }

    public void clear(ServerPlayer player) {
        selections.remove(player.getUUID());
    }

    public void setPos1(ServerPlayer player, BlockPos clickedPos) {
        setPos1(player, clickedPos, null);
    }

    public void setPos1(ServerPlayer player, BlockPos clickedPos, Direction clickedFace) {
        Selection sel = getOrCreate(player);
        sel.setFirst(clickedPos);
        sel.lockedPos1 = clickedPos;
        sel.lockedFace = resolveSelectionFace(player, clickedFace);
    }

    public void setPos2(ServerPlayer player, BlockPos clickedPos) {
        setPos2(player, clickedPos, null);
    }

    public void setPos2(ServerPlayer player, BlockPos clickedPos, Direction clickedFace) {
        Selection sel = getOrCreate(player);

        // Without a locked first corner the clicked block is stored unchanged.
        if (sel.lockedPos1 == null) {
            sel.setSecond(clickedPos);
            return;
        }

        Direction face = sel.lockedFace;
        if (face == null) {
            face = resolveSelectionFace(player, clickedFace);
            sel.lockedFace = face;
        }

        BlockPos p2 = clickedPos;

        // Keep the second corner in the plane of the first one
        if (face == Direction.NORTH || face == Direction.SOUTH) {
            // Example: face NORTH, first corner (10,64,5), click at (14,70,9) gives (14,70,5);
            // only Z is pinned, so the selection is a flat wall.
            p2 = new BlockPos(p2.getX(), p2.getY(), sel.lockedPos1.getZ());
        } else if (face == Direction.EAST || face == Direction.WEST) {
            p2 = new BlockPos(sel.lockedPos1.getX(), p2.getY(), p2.getZ());
        }

        sel.setSecond(p2);
    }

    public boolean isComplete(ServerPlayer player) {
        Selection sel = get(player);
        return sel != null && sel.isComplete();
    }

    /**
     * Tries a horizontal clicked face, then a horizontal face hit within 20 blocks, then the
     * opposite of the player's facing, else NORTH, so the result is always horizontal.
     */
    private Direction resolveSelectionFace(ServerPlayer player, Direction clickedFace) {
        if (clickedFace != null && clickedFace.getAxis().isHorizontal()) {
            return clickedFace;
        }

        Direction facing = player.getDirection().getOpposite();

        HitResult hit = player.pick(20.0, 0.0f, false);
        if (hit instanceof BlockHitResult bhr) {
            Direction hitDir = bhr.getDirection();
            if (hitDir.getAxis().isHorizontal()) {
                return hitDir;
            }
        }

        return facing.getAxis().isHorizontal() ? facing : Direction.NORTH;
    }
}
