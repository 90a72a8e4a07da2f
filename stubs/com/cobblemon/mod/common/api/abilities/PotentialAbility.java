// Stand-in for the Pokemon mod's PotentialAbility: one entry of a form's ability pool.
package com.cobblemon.mod.common.api.abilities;

public interface PotentialAbility {
    AbilityTemplate getTemplate();
}
