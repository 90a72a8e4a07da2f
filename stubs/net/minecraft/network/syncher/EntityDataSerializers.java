// Stand-in for Minecraft's EntityDataSerializers: the synced-field value types the project uses.
package net.minecraft.network.syncher;

import net.minecraft.nbt.CompoundTag;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = new EntityDataSerializer<>() {
    };

    private EntityDataSerializers() {
    }
}
