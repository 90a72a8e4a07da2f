// Stand-in for the Pokemon mod's PCStore: a player's PC of 30 boxes of 30 Pokemon.
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.api.storage.PokemonStore;

import java.util.UUID;

public class PCStore extends PokemonStore<Integer> {
    public static final int CAPACITY = 30 * 30;

    public PCStore(UUID playerUuid) {
        super(playerUuid, CAPACITY);
    }
}
