package net.alrinix.cobblemonleaderboards;

import net.alrinix.cobblemonleaderboards.stats.LeaderboardEventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform-neutral entry point: the mod id, the shared logger and the common start-up.
 */
public final class CobblemonLeaderboards {
    public static final String MOD_ID = "cobblemon_leaderboards";
    /**
     * Named after MOD_ID, so this mod's log lines carry its id.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private CobblemonLeaderboards() {
    }

    /**
     * Common start-up; registering LeaderboardEventHandler is its only step.
     */
    public static void init() {
        LeaderboardEventHandler.register();
    }
}
