/*
 * Pairs a UUID and a name with a BigInteger value of unbounded size.
 */
package net.alrinix.cobblemonleaderboards.leaderboard;

import java.math.BigInteger;
import java.util.UUID;

public record LeaderboardEntry(UUID uuid, String name, BigInteger value) {
}
