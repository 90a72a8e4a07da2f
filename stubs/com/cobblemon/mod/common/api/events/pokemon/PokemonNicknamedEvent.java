// Stand-in for the Pokemon mod's PokemonNicknamedEvent: a player is giving a Pokemon a nickname (cancelable).
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.api.Cancelable;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerPlayer;

public class PokemonNicknamedEvent extends Cancelable {
    private final ServerPlayer player;
    private final Pokemon pokemon;
    private final String nicknameString;

    public PokemonNicknamedEvent(ServerPlayer player, Pokemon pokemon, String nicknameString) {
        this.player = player;
        this.pokemon = pokemon;
        this.nicknameString = nicknameString;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    public String getNicknameString() {
        return nicknameString;
    }
}
