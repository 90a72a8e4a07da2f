/*
 * Holds the entries computed for one leaderboard type and when they were computed.
 */
package net.alrinix.cobblemonleaderboards.leaderboard;

import java.util.List;

public record LeaderboardSnapshot(LeaderboardType type, long calculatedAtEpochMs, List<LeaderboardEntry> entries) {
}
