// Stand-in for Minecraft's HolderLookup: only the nested Provider type (the registries handed to save/load) is needed.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
