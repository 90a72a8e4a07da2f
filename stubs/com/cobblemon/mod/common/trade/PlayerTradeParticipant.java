// Stand-in for the Pokemon mod's PlayerTradeParticipant: a player side of a trade.
package com.cobblemon.mod.common.trade;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerTradeParticipant implements TradeParticipant {
    private final ServerPlayer player;

    public PlayerTradeParticipant(ServerPlayer player) {
        this.player = player;
    }

    @Override
    public UUID getUuid() {
        return player.getUUID();
    }
}
