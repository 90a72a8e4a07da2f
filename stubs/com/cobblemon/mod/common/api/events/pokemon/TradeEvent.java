// Stand-in for the Pokemon mod's TradeEvent: two players traded Pokemon.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.trade.TradeParticipant;

public final class TradeEvent {
    private TradeEvent() {
    }

    /**
     * After the trade: its two participants.
     */
    public static class Post {
        private final TradeParticipant tradeParticipant1;
        private final TradeParticipant tradeParticipant2;

        public Post(TradeParticipant tradeParticipant1, TradeParticipant tradeParticipant2) {
            this.tradeParticipant1 = tradeParticipant1;
            this.tradeParticipant2 = tradeParticipant2;
        }

        public TradeParticipant getTradeParticipant1() {
            return tradeParticipant1;
        }

        public TradeParticipant getTradeParticipant2() {
            return tradeParticipant2;
        }
    }
}
