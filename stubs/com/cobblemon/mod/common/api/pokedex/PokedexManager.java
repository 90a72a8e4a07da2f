// Stand-in for the Pokemon mod's PokedexManager: one player's Pokedex, fed by encounters and catches.
package com.cobblemon.mod.common.api.pokedex;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.UUID;

public class PokedexManager extends AbstractPokedexManager {
    private final UUID uuid;

    public PokedexManager(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * The player saw this species form: at least ENCOUNTERED. True if the record changed.
     */
    public boolean recordEncounter(Species species, FormData form, boolean shiny) {
        return learn(species.getResourceIdentifier(), form.getName(), PokedexEntryProgress.ENCOUNTERED, shiny);
    }

    /**
     * The player obtained this species form: CAUGHT. True if the record changed.
     */
    public boolean recordCatch(Species species, FormData form, boolean shiny) {
        return learn(species.getResourceIdentifier(), form.getName(), PokedexEntryProgress.CAUGHT, shiny);
    }
}
