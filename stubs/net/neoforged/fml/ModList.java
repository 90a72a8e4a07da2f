// Stand-in for NeoForge's ModList: answers which mod ids are loaded, from the set the host gives.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private volatile Set<String> loadedMods = Set.of();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    // Host-facing: the ids of every loaded mod.
    public static void setLoadedMods(Set<String> modIds) {
        INSTANCE.loadedMods = Set.copyOf(modIds);
    }

    public boolean isLoaded(String modId) {
        return loadedMods.contains(modId);
    }
}
