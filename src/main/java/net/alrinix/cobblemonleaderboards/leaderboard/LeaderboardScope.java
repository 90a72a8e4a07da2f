/*
 * Two scopes with lenient parsing: a trimmed, case-insensitive "global" or "network" becomes
 * GLOBAL, and null or any other text becomes LOCAL.
 */
package net.alrinix.cobblemonleaderboards.leaderboard;

import java.util.Locale;

public enum LeaderboardScope {
    LOCAL,
    GLOBAL;

    public static LeaderboardScope parse(String raw) {
        if (raw == null) {
            return LOCAL;
        }

        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "global", "network" -> GLOBAL;
            default -> LOCAL;
        };
    }

    public String commandId() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
