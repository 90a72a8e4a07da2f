// Stand-in for the Pokemon mod's PokedexEntry: the dex entry of one species, listing its forms.
package com.cobblemon.mod.common.api.pokedex.entry;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class PokedexEntry {
    private final ResourceLocation id;
    private final ResourceLocation speciesId;
    private final List<PokedexForm> forms;
    private final Set<String> displayAspects;
    private final Set<String> conditionAspects;

    public PokedexEntry(ResourceLocation id, ResourceLocation speciesId, List<PokedexForm> forms, Set<String> displayAspects, Set<String> conditionAspects) {
        this.id = id;
        this.speciesId = speciesId;
        this.forms = List.copyOf(forms);
        this.displayAspects = Set.copyOf(displayAspects);
        this.conditionAspects = Set.copyOf(conditionAspects);
    }

    public ResourceLocation getId() {
        return id;
    }

    public ResourceLocation getSpeciesId() {
        return speciesId;
    }

    public List<PokedexForm> getForms() {
        return forms;
    }

    public Set<String> getDisplayAspects() {
        return displayAspects;
    }

    public Set<String> getConditionAspects() {
        return conditionAspects;
    }
}
