// Stand-in for the Pokemon mod's PokedexForm: a form shown in a dex entry and the species forms that unlock it.
package com.cobblemon.mod.common.api.pokedex.entry;

import java.util.List;

public class PokedexForm {
    private final String displayForm;
    private final List<String> unlockForms;

    public PokedexForm(String displayForm, List<String> unlockForms) {
        this.displayForm = displayForm;
        this.unlockForms = List.copyOf(unlockForms);
    }

    public String getDisplayForm() {
        return displayForm;
    }

    public List<String> getUnlockForms() {
        return unlockForms;
    }
}
