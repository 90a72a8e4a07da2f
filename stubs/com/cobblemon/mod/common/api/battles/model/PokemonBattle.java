// Stand-in for the Pokemon mod's PokemonBattle: two sides of actors; its kind follows from who takes part.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

import java.util.ArrayList;
import java.util.List;

public class PokemonBattle {
    private final List<BattleActor> side1;
    private final List<BattleActor> side2;

    public PokemonBattle(List<BattleActor> side1, List<BattleActor> side2) {
        this.side1 = List.copyOf(side1);
        this.side2 = List.copyOf(side2);
    }

    public List<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>(side1);
        actors.addAll(side2);
        return actors;
    }

    /**
     * Every actor is a player.
     */
    public boolean isPvP() {
        return getActors().stream().allMatch(actor -> actor.getType() == ActorType.PLAYER);
    }

    /**
     * Players against at least one NPC trainer.
     */
    public boolean isPvN() {
        return has(ActorType.PLAYER) && has(ActorType.NPC);
    }

    /**
     * Players against at least one wild Pokemon.
     */
    public boolean isPvW() {
        return has(ActorType.PLAYER) && has(ActorType.WILD);
    }

    private boolean has(ActorType type) {
        return getActors().stream().anyMatch(actor -> actor.getType() == type);
    }
}
