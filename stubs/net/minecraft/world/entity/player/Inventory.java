// Stand-in for Minecraft's Inventory: 36 main slots with a selected hotbar slot, plus the off-hand slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;

    public final List<ItemStack> items = new ArrayList<>();
    public final List<ItemStack> offhand = new ArrayList<>();
    public int selected;

    public Inventory() {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            items.add(ItemStack.EMPTY);
        }
        offhand.add(ItemStack.EMPTY);
    }

    /** Puts the stack into the first empty slot; false when the stack is empty or no slot is free. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Unlike Minecraft, never merges into partly filled matching stacks.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack);
                return true;
            }
        }
        return false;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }
}
