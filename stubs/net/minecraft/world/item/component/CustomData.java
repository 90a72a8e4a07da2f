// Stand-in for Minecraft's CustomData: an item's free-form NBT component.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
        // An empty tag is stored here as well; Minecraft removes the component instead.
        stack.set(type, of(tag));
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }
}
