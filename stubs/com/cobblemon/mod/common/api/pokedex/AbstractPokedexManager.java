// Stand-in for the Pokemon mod's AbstractPokedexManager: a player's Pokedex, one record per species.
package com.cobblemon.mod.common.api.pokedex;

import com.cobblemon.mod.common.api.pokedex.entry.PokedexEntry;
import com.cobblemon.mod.common.api.pokedex.entry.PokedexForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public abstract class AbstractPokedexManager {
    private final Map<ResourceLocation, SpeciesDexRecord> speciesRecords = new LinkedHashMap<>();

    public Map<ResourceLocation, SpeciesDexRecord> getSpeciesRecords() {
        return Collections.unmodifiableMap(speciesRecords);
    }

    public SpeciesDexRecord getSpeciesRecord(ResourceLocation speciesId) {
        return speciesRecords.get(speciesId);
    }

    /**
     * The entry's dex forms of which any unlocking form has been caught.
     */
    public List<PokedexForm> getCaughtForms(PokedexEntry entry) {
        List<PokedexForm> caught = new ArrayList<>();
        SpeciesDexRecord record = speciesRecords.get(entry.getSpeciesId());
        if (record == null) {
            return caught;
        }
        for (PokedexForm form : entry.getForms()) {
            for (String unlockForm : form.getUnlockForms()) {
                if (record.getFormKnowledge(unlockForm) == PokedexEntryProgress.CAUGHT) {
                    caught.add(form);
                    break;
                }
            }
        }
        return caught;
    }

    /**
     * Every shininess ("shiny", "normal") the dex form's unlocking forms were seen with.
     */
    public Set<String> getSeenShinyStates(PokedexEntry entry, PokedexForm form) {
        Set<String> states = new LinkedHashSet<>();
        SpeciesDexRecord record = speciesRecords.get(entry.getSpeciesId());
        if (record == null) {
            return states;
        }
        for (String unlockForm : form.getUnlockForms()) {
            states.addAll(record.getShinyStates(unlockForm));
        }
        return states;
    }

    /**
     * Raises the species form's knowledge to at least `progress` and notes its shininess. True if
     * the record changed.
     */
    protected boolean learn(ResourceLocation speciesId, String formName, PokedexEntryProgress progress, boolean shiny) {
        return speciesRecords.computeIfAbsent(speciesId, ignored -> new SpeciesDexRecord()).learn(formName, progress, shiny);
    }
}
