// Stand-in for Minecraft's InteractionResult: the outcome of using an item; SUCCESS and CONSUME consume the action.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
