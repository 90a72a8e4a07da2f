// Stand-in for Minecraft's DataComponents: the item data component keys the project uses.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = register("minecraft:custom_name");
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("minecraft:custom_data");

    private DataComponents() {
    }

    /**
     * Each key is an anonymous object that is equal only to itself and is not entered in any
     * registry, unlike Minecraft's registered component types.
     */
    private static <T> DataComponentType<T> register(String name) {
        return new DataComponentType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
