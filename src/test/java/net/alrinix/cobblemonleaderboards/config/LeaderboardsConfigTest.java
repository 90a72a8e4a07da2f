/*
 * Checks that the static LeaderboardsConfig setters raise too-small values to fixed floors and
 * derive milliseconds and ticks from them. It also checks that network database settings are
 * trimmed and completed, and that both duration formatters keep only the two largest units. The
 * first test changes global state, so it ends by reapplying the default properties.
 */
package net.alrinix.cobblemonleaderboards.config;

import static net.alrinix.cobblemonleaderboards.config.LeaderboardsConfig.formatCompactDurationMs;
import static net.alrinix.cobblemonleaderboards.config.LeaderboardsConfig.formatDurationMs;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LeaderboardsConfigTest {
    @Test
    void settingsAreHeldAtTheirMinimums() {
        try {
            // The values 0 minutes, 4 seconds and -100 seconds are raised to the floors 1, 5 and
            // 15 that are read back below.
            LeaderboardsConfig.setRefreshIntervalMinutes(0);
            LeaderboardsConfig.setHologramFooterRefreshSeconds(4);
            LeaderboardsConfig.setPreviewDurationSeconds(-100);
            assertEquals(1, LeaderboardsConfig.refreshIntervalMinutes());
            assertEquals(60_000L, LeaderboardsConfig.refreshIntervalMs());
            assertEquals(5, LeaderboardsConfig.hologramFooterRefreshSeconds());
            // Five seconds at Minecraft's 20 ticks per second gives 100 ticks.
            assertEquals(100, LeaderboardsConfig.hologramFooterRefreshTicks());
            assertEquals(15, LeaderboardsConfig.previewDurationSeconds());
            assertEquals(15_000L, LeaderboardsConfig.previewDurationMs());
            // No int overflow in the milliseconds.
            LeaderboardsConfig.setRefreshIntervalMinutes(50_000);
            // 50,000 minutes times 60,000 ms is 3,000,000,000, which is above Integer.MAX_VALUE
            // (2,147,483,647), so the product must be computed as a long.
            assertEquals(3_000_000_000L, LeaderboardsConfig.refreshIntervalMs());

            LeaderboardsConfig.setNetworkDatabaseConfig(new NetworkDatabaseConfig(true, "  jdbc:postgresql://db/x ", " user ", null, "  ", 10));
            // The URL and the user are trimmed, the null password becomes an empty string, the
            // blank name becomes server_1, and the last value 10 is raised to 30.
            assertEquals(new NetworkDatabaseConfig(true, "jdbc:postgresql://db/x", "user", "", "server_1", 30), LeaderboardsConfig.networkDatabase());
            LeaderboardsConfig.setNetworkDatabaseConfig(null);
            // A null config reads back as the disabled one.
            assertEquals(NetworkDatabaseConfig.disabled(), LeaderboardsConfig.networkDatabase());
        } finally {
            LeaderboardsConfig.apply(LeaderboardsConfig.createDefaultProperties());
        }
    }

    @Test
    void durationsShowTheTwoLargestUnits() {
        long s = 1000L, m = 60 * s, h = 60 * m, d = 24 * h;
        assertEquals("0s", formatDurationMs(-5));
        assertEquals("59s", formatDurationMs(m - 1));
        assertEquals("1m 1s", formatDurationMs(m + s));
        // One hour and 59 seconds prints only 1h: the second unit is minutes, which is zero here,
        // and seconds are dropped rather than rounded up.
        assertEquals("1h", formatDurationMs(h + 59 * s));
        assertEquals("1h 1m", formatDurationMs(h + m + s));
        // One millisecond short of a day truncates to 23h 59m instead of rounding to 1d.
        assertEquals("23h 59m", formatDurationMs(d - 1));
        assertEquals("1d", formatDurationMs(d + 59 * m));
        // Days are the largest unit, so 400 days are not folded into anything bigger.
        assertEquals("400d 2h", formatDurationMs(400 * d + 2 * h + m));

        assertEquals("0s", formatCompactDurationMs(-1));
        // The compact form gives the same units without the space.
        assertEquals("1m1s", formatCompactDurationMs(m + s));
        assertEquals("5h", formatCompactDurationMs(5 * h + 30 * s));
        assertEquals("1h1m", formatCompactDurationMs(h + m + s));
        assertEquals("1d1h", formatCompactDurationMs(d + h + m));
        assertEquals("3d", formatCompactDurationMs(3 * d + 59 * m));
    }
}
