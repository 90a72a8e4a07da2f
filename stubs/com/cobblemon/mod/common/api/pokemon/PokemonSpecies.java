// Stand-in for the Pokemon mod's PokemonSpecies: the species registry, filled by the host.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class PokemonSpecies {
    private static final Map<ResourceLocation, Species> SPECIES = new LinkedHashMap<>();

    private PokemonSpecies() {
    }

    /**
     * Replaces any species registered under the same identifier.
     */
    public static synchronized void register(Species species) {
        SPECIES.put(species.getResourceIdentifier(), species);
    }

    public static synchronized int count() {
        return SPECIES.size();
    }

    public static synchronized Collection<Species> getSpecies() {
        return Collections.unmodifiableCollection(new ArrayList<>(SPECIES.values()));
    }

    public static synchronized Species getByIdentifier(ResourceLocation identifier) {
        return SPECIES.get(identifier);
    }

    /**
     * Matches the species name or identifier path, ignoring case.
     */
    public static synchronized Species getByName(String name) {
        for (Species species : SPECIES.values()) {
            if (species.getName().equalsIgnoreCase(name) || species.getResourceIdentifier().getPath().equalsIgnoreCase(name)) {
                return species;
            }
        }
        return null;
    }
}
