// Stand-in for Minecraft's RegistryAccess: the server's registries; the stand-in server hands out EMPTY.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
