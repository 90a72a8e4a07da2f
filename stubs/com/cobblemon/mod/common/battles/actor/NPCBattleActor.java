// Stand-in for the Pokemon mod's NPCBattleActor: an NPC trainer in a battle, by the NPC's UUID.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

import java.util.UUID;

public class NPCBattleActor extends BattleActor {
    public NPCBattleActor(UUID npcUuid) {
        super(npcUuid);
    }

    @Override
    public ActorType getType() {
        return ActorType.NPC;
    }
}
