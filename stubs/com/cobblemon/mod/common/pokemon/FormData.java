// Stand-in for the Pokemon mod's FormData: a form of a species, with its name and ability pool.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.AbilityPool;

public class FormData {
    private final String name;
    private final AbilityPool abilities;

    public FormData(String name, AbilityPool abilities) {
        this.name = name;
        this.abilities = abilities;
    }

    public String getName() {
        return name;
    }

    public AbilityPool getAbilities() {
        return abilities;
    }
}
