// Stand-in for Minecraft's Blocks: the few block kinds the host places (air, a full block, a thin block), as states.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final BlockState AIR = new BlockState("minecraft:air", true, false);
    public static final BlockState STONE = new BlockState("minecraft:stone", false, true);
    public static final BlockState OAK_FENCE = new BlockState("minecraft:oak_fence", false, false);

    private static final Map<String, BlockState> BY_NAME = Map.of(
            "minecraft:air", AIR,
            "minecraft:stone", STONE,
            "minecraft:oak_fence", OAK_FENCE
    );

    private Blocks() {
    }

    /** The state named "stone" or "minecraft:stone" etc., or null when unknown. */
    public static BlockState byName(String name) {
        String id = name.contains(":") ? name : "minecraft:" + name;
        return BY_NAME.get(id);
    }
}
