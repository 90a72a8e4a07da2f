// Stand-in for the Pokemon mod's PlayerPartyStore: a player's party of at most six Pokemon.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.api.storage.PokemonStore;

import java.util.UUID;

public class PlayerPartyStore extends PokemonStore<Integer> {
    public static final int CAPACITY = 6;

    public PlayerPartyStore(UUID playerUuid) {
        super(playerUuid, CAPACITY);
    }
}
