// Stand-in for NeoForge's UseItemOnBlockEvent: an item used on a block, per phase; cancellable with a result.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Has no player, level or position getters, unlike NeoForge's event; read them from
 * getUseOnContext().
 */
public class UseItemOnBlockEvent extends Event implements ICancellableEvent {
    private final UseOnContext context;
    private final UsePhase phase;
    private ItemInteractionResult cancellationResult = ItemInteractionResult.FAIL;

    public UseItemOnBlockEvent(UseOnContext context, UsePhase phase) {
        this.context = context;
        this.phase = phase;
    }

    public UseOnContext getUseOnContext() {
        return context;
    }

    public UsePhase getUsePhase() {
        return phase;
    }

    public void cancelWithResult(ItemInteractionResult result) {
        setCanceled(true);
        cancellationResult = result;
    }

    // Host-facing: the result of a cancelled use (FAIL when cancelled without one).
    public ItemInteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public enum UsePhase {
        ITEM_BEFORE_BLOCK,
        BLOCK,
        ITEM_AFTER_BLOCK
    }
}
