// Stand-in for the Pokemon mod's DexEntries: the dex entries, one per registered species, each form its own dex form.
package com.cobblemon.mod.common.api.pokedex.entry;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class DexEntries {
    public static final DexEntries INSTANCE = new DexEntries();

    private DexEntries() {
    }

    /**
     * Built from the species registered at the time of the call. A dex form shows the species
     * form's name and is unlocked by that form.
     */
    public Map<ResourceLocation, PokedexEntry> getEntries() {
        Map<ResourceLocation, PokedexEntry> entries = new LinkedHashMap<>();
        for (Species species : PokemonSpecies.getSpecies()) {
            List<PokedexForm> forms = new ArrayList<>();
            for (FormData form : species.getForms()) {
                forms.add(new PokedexForm(form.getName(), List.of(form.getName().toLowerCase(Locale.ROOT))));
            }
            ResourceLocation id = species.getResourceIdentifier();
            entries.put(id, new PokedexEntry(id, id, forms, Set.of(), Set.of()));
        }
        return entries;
    }
}
