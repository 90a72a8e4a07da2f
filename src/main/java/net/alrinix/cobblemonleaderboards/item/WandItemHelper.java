/*
 * Turns an ordinary stick into the selection wand by storing a boolean flag in its custom data,
 * and handles block clicks with it the same way the dedicated wand item does. createWand builds
 * the named, flagged stick, and isWand recognises it. useOn is given the SelectionManager by its
 * caller and passes for every other item, so plain sticks keep their normal behaviour. The name
 * and messages are built through ServerText as literal components.
 */
package net.alrinix.cobblemonleaderboards.item;

import net.alrinix.cobblemonleaderboards.command.LeaderboardCommands;
import net.alrinix.cobblemonleaderboards.command.SelectionPreviewHelper;
import net.alrinix.cobblemonleaderboards.selection.Selection;
import net.alrinix.cobblemonleaderboards.selection.SelectionManager;
import net.alrinix.cobblemonleaderboards.service.ClientBoardCapabilityTracker;
import net.alrinix.cobblemonleaderboards.text.ServerText;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;

public final class WandItemHelper {
    /**
     * Custom-data key marking a stick as a wand. Only its presence is checked, not its value.
     */
    private static final String WAND_FLAG = "CobblemonLeaderboardsWand";

    private WandItemHelper() {
    }

    public static ItemStack createWand() {
        ItemStack stack = new ItemStack(Items.STICK);
        // The display name comes from ServerText as a literal component, not a translatable one.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(ServerText.text("item.cobblemon_leaderboards.wand")));

        CompoundTag tag = new CompoundTag();
        tag.putBoolean(WAND_FLAG, true);
        // The flag goes into the custom_data component, and isWand reads it back from there.
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
        return stack;
    }

    public static boolean isWand(ItemStack stack) {
        // Both conditions are required: a flagged item that is not a stick, or a stick without the
        // flag, is not a wand.
        if (stack == null || stack.isEmpty() || !stack.is(Items.STICK)) {
            return false;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // contains only checks the key, so a flag stored as false still counts as a wand.
        return customData != null && customData.contains(WAND_FLAG);
    }

    public static InteractionResult useOn(UseOnContext ctx, SelectionManager selections) {
        ItemStack stack = ctx.getItemInHand();
        // Non-wand items pass, letting other handlers and normal item use go ahead.
        if (!isWand(stack)) {
            return InteractionResult.PASS;
        }

        // The client reports success without acting, because selection state is kept on the
        // server.
        if (ctx.getLevel().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (!(ctx.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }

        // Client support is checked before permission here. A non-operator without a supporting
        // client therefore sees the client-required notice, not the operator notice.
        if (!ClientBoardCapabilityTracker.isSupported(player)) {
            ClientBoardCapabilityTracker.notifyClientRequired(player);
            return InteractionResult.FAIL;
        }

        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(ServerText.literal("cobblemon_leaderboards.message.wand.op_required"));
            return InteractionResult.FAIL;
        }

        BlockPos pos = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();
        boolean sneak = player.isShiftKeyDown();

        // Sneaking sets the second corner. A plain click sets the first corner and stores the
        // clicked face.
        if (sneak) {
            selections.setPos2(player, pos, face);
            player.sendSystemMessage(ServerText.literal(
                    "cobblemon_leaderboards.message.selection.pos2_set",
                    String.valueOf(selections.getOrCreate(player).second())
            ));
        } else {
            selections.setPos1(player, pos, face);
            player.sendSystemMessage(ServerText.literal(
                    "cobblemon_leaderboards.message.selection.pos1_set",
                    String.valueOf(selections.getOrCreate(player).first()),
                    selections.getOrCreate(player).lockedFace.getName()
            ));
        }

        // Issues are reported and the preview is refreshed after every click, whichever corner
        // changed.
        Selection selection = selections.getOrCreate(player);
        LeaderboardCommands.notifySelectionIssues(player, selection);
        SelectionPreviewHelper.refresh(player, selection);
        return InteractionResult.SUCCESS;
    }
}
