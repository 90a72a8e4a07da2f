// Stand-in for the Pokemon mod's PokedexEntityData: a Pokemon as the player's Pokedex saw it (species and form may be a disguise).
package com.cobblemon.mod.common.pokedex.scanner;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

public class PokedexEntityData {
    private final Pokemon pokemon;
    private final Species apparentSpecies;
    private final FormData apparentForm;

    public PokedexEntityData(Pokemon pokemon, Species apparentSpecies, FormData apparentForm) {
        this.pokemon = pokemon;
        this.apparentSpecies = apparentSpecies;
        this.apparentForm = apparentForm;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    public Species getApparentSpecies() {
        return apparentSpecies;
    }

    public FormData getApparentForm() {
        return apparentForm;
    }
}
