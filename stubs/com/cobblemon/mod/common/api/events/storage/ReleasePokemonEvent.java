// Stand-in for the Pokemon mod's ReleasePokemonEvent: a player released a Pokemon.
package com.cobblemon.mod.common.api.events.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerPlayer;

public final class ReleasePokemonEvent {
    private ReleasePokemonEvent() {
    }

    /**
     * After the release: the player and the released Pokemon.
     */
    public static class Post {
        private final ServerPlayer player;
        private final Pokemon pokemon;

        public Post(ServerPlayer player, Pokemon pokemon) {
            this.player = player;
            this.pokemon = pokemon;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public Pokemon getPokemon() {
            return pokemon;
        }
    }
}
