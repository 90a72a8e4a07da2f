// Stand-in for the Pokemon mod's HiddenAbility: the hidden entry of a form's ability pool.
package com.cobblemon.mod.common.pokemon.abilities;

import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;

public class HiddenAbility implements PotentialAbility {
    private final AbilityTemplate template;

    public HiddenAbility(AbilityTemplate template) {
        this.template = template;
    }

    @Override
    public AbilityTemplate getTemplate() {
        return template;
    }
}
