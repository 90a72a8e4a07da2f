// Stand-in for the Pokemon mod's main object: the Pokemon storage and the per-player data (Pokedex).
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.api.storage.player.PlayerInstancedDataStoreManager;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PokemonStoreManager storage = new PokemonStoreManager();
    private final PlayerInstancedDataStoreManager playerDataManager = new PlayerInstancedDataStoreManager();

    private Cobblemon() {
    }

    public PokemonStoreManager getStorage() {
        return storage;
    }

    public PlayerInstancedDataStoreManager getPlayerDataManager() {
        return playerDataManager;
    }
}
