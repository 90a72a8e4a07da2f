// Stand-in for the Pokemon mod's AbilityPool: the abilities a form may have, in order.
package com.cobblemon.mod.common.api.abilities;

import java.util.Iterator;
import java.util.List;

public class AbilityPool implements Iterable<PotentialAbility> {
    private final List<PotentialAbility> abilities;

    public AbilityPool(PotentialAbility... abilities) {
        this.abilities = List.of(abilities);
    }

    @Override
    public Iterator<PotentialAbility> iterator() {
        return abilities.iterator();
    }
}
