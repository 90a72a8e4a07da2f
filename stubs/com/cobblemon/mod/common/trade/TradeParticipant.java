// Stand-in for the Pokemon mod's TradeParticipant: one side of a trade, known by its UUID.
package com.cobblemon.mod.common.trade;

import java.util.UUID;

public interface TradeParticipant {
    UUID getUuid();
}
