// Stand-in for the Pokemon mod's PokemonBattleActor: a wild Pokemon in a battle, by the Pokemon's UUID.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.pokemon.Pokemon;

public class PokemonBattleActor extends BattleActor {
    public PokemonBattleActor(Pokemon pokemon) {
        super(pokemon.getUuid());
    }

    @Override
    public ActorType getType() {
        return ActorType.WILD;
    }
}
