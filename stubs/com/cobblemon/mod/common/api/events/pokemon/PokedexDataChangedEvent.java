// Stand-in for the Pokemon mod's PokedexDataChangedEvent: a player's Pokedex record changed.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.pokedex.scanner.PokedexEntityData;

import java.util.UUID;

public final class PokedexDataChangedEvent {
    private PokedexDataChangedEvent() {
    }

    /**
     * After the change: the knowledge learned, what it was learned from, and whose Pokedex.
     */
    public static class Post {
        private final PokedexEntryProgress knowledge;
        private final PokedexEntityData dataSource;
        private final UUID playerUUID;

        public Post(PokedexEntryProgress knowledge, PokedexEntityData dataSource, UUID playerUUID) {
            this.knowledge = knowledge;
            this.dataSource = dataSource;
            this.playerUUID = playerUUID;
        }

        public PokedexEntryProgress getKnowledge() {
            return knowledge;
        }

        public PokedexEntityData getDataSource() {
            return dataSource;
        }

        public UUID getPlayerUUID() {
            return playerUUID;
        }
    }
}
