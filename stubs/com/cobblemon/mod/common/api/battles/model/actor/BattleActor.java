// Stand-in for the Pokemon mod's BattleActor: a participant of a battle, of a type and with a UUID.
package com.cobblemon.mod.common.api.battles.model.actor;

import java.util.UUID;

public abstract class BattleActor {
    private final UUID uuid;

    protected BattleActor(UUID uuid) {
        this.uuid = uuid;
    }

    public abstract ActorType getType();

    public UUID getUuid() {
        return uuid;
    }
}
