// Stand-in for the Pokemon mod's Ability: the ability a Pokemon has, pointing at its template.
package com.cobblemon.mod.common.api.abilities;

public class Ability {
    private final AbilityTemplate template;

    public Ability(AbilityTemplate template) {
        this.template = template;
    }

    public AbilityTemplate getTemplate() {
        return template;
    }
}
