/*
 * Lifecycle states of an event leaderboard, each giving a lowercase translation key such as
 * cobblemon_leaderboards.event.status.active.
 */
package net.alrinix.cobblemonleaderboards.event;

import java.util.Locale;

public enum EventLeaderboardStatus {
    PLANNED,
    ACTIVE,
    ENDED,
    DISABLED;

    public String translationKey() {
        return "cobblemon_leaderboards.event.status." + name().toLowerCase(Locale.ROOT);
    }
}
