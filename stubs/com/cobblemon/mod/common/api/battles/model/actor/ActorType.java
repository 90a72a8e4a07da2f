// Stand-in for the Pokemon mod's ActorType: who controls a battle side.
package com.cobblemon.mod.common.api.battles.model.actor;

public enum ActorType {
    PLAYER,
    NPC,
    WILD
}
