// Stand-in for Minecraft's ItemLike: something that names an item (an Item itself).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
