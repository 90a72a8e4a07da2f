// Stand-in for the Pokemon mod's BattleVictoryEvent: a battle ended with winners and losers.
package com.cobblemon.mod.common.api.events.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

import java.util.List;

public class BattleVictoryEvent {
    private final PokemonBattle battle;
    private final List<BattleActor> winners;
    private final List<BattleActor> losers;

    /**
     * Copies both lists; the mod's event keeps the given lists as they are.
     */
    public BattleVictoryEvent(PokemonBattle battle, List<BattleActor> winners, List<BattleActor> losers) {
        this.battle = battle;
        this.winners = List.copyOf(winners);
        this.losers = List.copyOf(losers);
    }

    public PokemonBattle getBattle() {
        return battle;
    }

    public List<BattleActor> getWinners() {
        return winners;
    }

    public List<BattleActor> getLosers() {
        return losers;
    }
}
