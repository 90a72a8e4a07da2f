/*
 * Dedicated wand item that lets an operator set the two corners of their board selection by
 * right-clicking blocks. A plain click sets the first corner along with the clicked face, and a
 * sneaking click sets the second. On the server, the player must have permission level 2 and a
 * client that supports boards. After each update, the player gets a message with the new corner,
 * selection problems are reported, and the preview is redrawn.
 */
package net.alrinix.cobblemonleaderboards.item;

import net.alrinix.cobblemonleaderboards.command.LeaderboardCommands;
import net.alrinix.cobblemonleaderboards.command.SelectionPreviewHelper;
import net.alrinix.cobblemonleaderboards.selection.Selection;
import net.alrinix.cobblemonleaderboards.selection.SelectionManager;
import net.alrinix.cobblemonleaderboards.service.ClientBoardCapabilityTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

public final class SelectionWandItem extends Item {
    private final SelectionManager selections;

    public SelectionWandItem(Properties properties, SelectionManager selections) {
        super(properties);
        this.selections = selections;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player rawPlayer = ctx.getPlayer();
        // A use with no player attached passes, so the item does nothing.
        if (rawPlayer == null) {
            return InteractionResult.PASS;
        }

        // The client reports success without changing anything, because all selection state lives
        // on the server.
        if (ctx.getLevel().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // On the server side, a player that is not a ServerPlayer is treated as handled but
        // nothing changes.
        if (!(rawPlayer instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }

        // Permission level 2 is the usual operator level. Lower players get a notice, and the
        // selection is left unchanged.
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.translatable("cobblemon_leaderboards.message.wand.op_required"));
            return InteractionResult.FAIL;
        }

        // Players whose client lacks board support are told so and cannot select.
        if (!ClientBoardCapabilityTracker.isSupported(player)) {
            ClientBoardCapabilityTracker.notifyClientRequired(player);
            return InteractionResult.FAIL;
        }

        BlockPos pos = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();
        boolean sneak = player.isShiftKeyDown();

        // Sneaking sets the second corner. A plain click sets the first.
        if (sneak) {
            selections.setPos2(player, pos, face);
            player.sendSystemMessage(Component.translatable(
                    "cobblemon_leaderboards.message.selection.pos2_set",
                    String.valueOf(selections.getOrCreate(player).second())
            ));
        } else {
            // The message also shows the selection's lockedFace alongside the first corner.
            selections.setPos1(player, pos, face);
            player.sendSystemMessage(Component.translatable(
                    "cobblemon_leaderboards.message.selection.pos1_set",
                    String.valueOf(selections.getOrCreate(player).first()),
                    selections.getOrCreate(player).lockedFace.getName()
            ));
        }

        // Validation and preview run after every click, even when only one corner has been set so
        // far.
        Selection selection = selections.getOrCreate(player);
        LeaderboardCommands.notifySelectionIssues(player, selection);
        SelectionPreviewHelper.refresh(player, selection);
        return InteractionResult.SUCCESS;
    }
}
