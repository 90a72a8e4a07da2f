// Stand-in for the Pokemon mod's PokemonStoreManager: every player's party and PC, created empty on first use.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;

/**
 * Stores live only in memory and start empty, and registryAccess is ignored; Cobblemon's manager
 * loads them from its storage factories.
 */
public class PokemonStoreManager {
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();
    private final Map<UUID, PCStore> pcs = new ConcurrentHashMap<>();

    public PlayerPartyStore getParty(UUID playerId, RegistryAccess registryAccess) {
        return parties.computeIfAbsent(playerId, PlayerPartyStore::new);
    }

    public PCStore getPC(UUID playerId, RegistryAccess registryAccess) {
        return pcs.computeIfAbsent(playerId, PCStore::new);
    }
}
