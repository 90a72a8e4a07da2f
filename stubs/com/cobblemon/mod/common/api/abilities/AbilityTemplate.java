// Stand-in for the Pokemon mod's AbilityTemplate: an ability kind, known by its name.
package com.cobblemon.mod.common.api.abilities;

public class AbilityTemplate {
    private final String name;

    public AbilityTemplate(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
