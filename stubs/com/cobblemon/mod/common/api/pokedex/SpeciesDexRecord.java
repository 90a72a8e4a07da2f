// Stand-in for the Pokemon mod's SpeciesDexRecord: one player's knowledge of one species, per form.
package com.cobblemon.mod.common.api.pokedex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SpeciesDexRecord {
    public static final String SHINY = "shiny";
    public static final String NORMAL = "normal";

    private final Map<String, PokedexEntryProgress> formProgress = new LinkedHashMap<>();
    private final Map<String, Set<String>> formShinyStates = new LinkedHashMap<>();

    /**
     * The species' knowledge is the highest knowledge of any of its forms.
     */
    public PokedexEntryProgress getKnowledge() {
        PokedexEntryProgress best = PokedexEntryProgress.NONE;
        for (PokedexEntryProgress progress : formProgress.values()) {
            if (progress.compareTo(best) > 0) {
                best = progress;
            }
        }
        return best;
    }

    public boolean hasAtLeast(PokedexEntryProgress progress) {
        return getKnowledge().compareTo(progress) >= 0;
    }

    public PokedexEntryProgress getFormKnowledge(String formName) {
        return formProgress.getOrDefault(key(formName), PokedexEntryProgress.NONE);
    }

    /**
     * "shiny" and/or "normal", for each shininess the form was seen with.
     */
    public Set<String> getShinyStates(String formName) {
        return Collections.unmodifiableSet(formShinyStates.getOrDefault(key(formName), Set.of()));
    }

    /**
     * Raises the form's knowledge (never lowers it) and notes the shininess seen. True if anything
     * changed.
     */
    boolean learn(String formName, PokedexEntryProgress progress, boolean shiny) {
        String form = key(formName);
        boolean changed = false;
        if (progress.compareTo(getFormKnowledge(form)) > 0) {
            formProgress.put(form, progress);
            changed = true;
        }
        if (formShinyStates.computeIfAbsent(form, ignored -> new LinkedHashSet<>()).add(shiny ? SHINY : NORMAL)) {
            changed = true;
        }
        return changed;
    }

    private static String key(String formName) {
        return formName.toLowerCase(Locale.ROOT);
    }
}
