// Stand-in for the Pokemon mod's CommonAbility: a regular (non-hidden) entry of an ability pool.
package com.cobblemon.mod.common.api.abilities;

public class CommonAbility implements PotentialAbility {
    private final AbilityTemplate template;

    public CommonAbility(AbilityTemplate template) {
        this.template = template;
    }

    @Override
    public AbilityTemplate getTemplate() {
        return template;
    }
}
