// Stand-in for the Pokemon mod's PlayerBattleActor: a player in a battle, by the player's UUID.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

import java.util.UUID;

public class PlayerBattleActor extends BattleActor {
    public PlayerBattleActor(UUID playerUuid) {
        super(playerUuid);
    }

    @Override
    public ActorType getType() {
        return ActorType.PLAYER;
    }
}
