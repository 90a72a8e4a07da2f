// Stand-in for the Pokemon mod's PlayerInstancedDataStoreManager: every player's Pokedex, created empty on first use.
package com.cobblemon.mod.common.api.storage.player;

import com.cobblemon.mod.common.api.pokedex.PokedexManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerInstancedDataStoreManager {
    private final Map<UUID, PokedexManager> pokedexes = new ConcurrentHashMap<>();

    public PokedexManager getPokedexData(UUID playerId) {
        return pokedexes.computeIfAbsent(playerId, PokedexManager::new);
    }
}
