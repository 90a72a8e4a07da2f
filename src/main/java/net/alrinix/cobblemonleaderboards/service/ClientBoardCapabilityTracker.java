package net.alrinix.cobblemonleaderboards.service;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alrinix.cobblemonleaderboards.text.ServerText;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks players whose client supports boards and decides whether a board
 * of a given size may be shown.
 *
 * <p>A board is only shown when:
 * <ul>
 *   <li>there is at least one nearby player whose client supports boards, and</li>
 *   <li>every nearby player's client supports boards.</li>
 * </ul>
 * If there are no nearby players, or any nearby player is not supported, the
 * board is hidden.
 */
public final class ClientBoardCapabilityTracker {

    /**
     * Base radius of the nearby-player check; the board's largest dimension is added to it.
     */
    private static final double ACTIVE_REFRESH_RANGE_BLOCKS = 192.0D;
    private static final long NOTICE_COOLDOWN_MS = 2500L;

    /**
     * Keyed per server so an integrated server restarted in the same JVM does not inherit stale
     * UUIDs.
     */
    private static final Map<MinecraftServer, Set<UUID>> SUPPORTED_PLAYERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_NOTICE_TIMES = new ConcurrentHashMap<>();

    private ClientBoardCapabilityTracker() {
    }

    public static void markSupported(ServerPlayer player) {
        if (player == null || player.server == null) {
            return;
        }
        supportedPlayers(player.server).add(player.getUUID());
    }

    public static void clear(ServerPlayer player) {
        if (player == null || player.server == null) {
            return;
        }
        supportedPlayers(player.server).remove(player.getUUID());
        LAST_NOTICE_TIMES.remove(player.getUUID());
    }

    /**
     * Removes only the supported set; notice cooldowns stay, as they are kept by player UUID only.
     */
    public static void clear(MinecraftServer server) {
        if (server == null) {
            return;
        }
        SUPPORTED_PLAYERS.remove(server);
    }

    public static boolean isSupported(ServerPlayer player) {
        return player != null
                && player.server != null
                && supportedPlayers(player.server).contains(player.getUUID());
    }

    /**
     * Sends at most one notice per player every 2.5 seconds, so repeated checks do not spam chat.
     */
    public static void notifyClientRequired(ServerPlayer player) {
        if (player == null) {
            return;
        }

        long now = System.currentTimeMillis();
        long lastNotice = LAST_NOTICE_TIMES.getOrDefault(player.getUUID(), 0L);
        if (now - lastNotice < NOTICE_COOLDOWN_MS) {
            return;
        }

        LAST_NOTICE_TIMES.put(player.getUUID(), now);
        player.sendSystemMessage(ServerText.literal("cobblemon_leaderboards.message.client_required"));
    }

    /**
     * Determines whether a board should be displayed.
     *
     * <p>Returns {@code true} only when at least one nearby player is supported and every
     * nearby player is supported.
     *
     * @param level  the server level to check players in
     * @param center the centre of the board
     * @param width  the board width
     * @param height the board height
     * @param depth  the board depth
     * @return {@code true} if the board may be rendered, {@code false} if it should be hidden
     */
    public static boolean shouldDisplayBoard(ServerLevel level, Vec3 center, double width, double height, double depth) {
        if (level == null || center == null) {
            return false;
        }

        // E.g. a 4x3x1 board gives radius 196, compared squared as 38416 to avoid square roots.
        double radius = ACTIVE_REFRESH_RANGE_BLOCKS + Math.max(width, Math.max(height, depth));
        double maxDistanceSquared = radius * radius;

        boolean compatibleNearby = false;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center) > maxDistanceSquared) {
                continue;
            }

            if (!isSupported(player)) {
                // One unsupported nearby player hides the board for everyone.
                return false;
            }
            compatibleNearby = true;
        }

        // False when nobody is in range, so an unwatched board stays hidden.
        return compatibleNearby;
    }

    private static Set<UUID> supportedPlayers(MinecraftServer server) {
        return SUPPORTED_PLAYERS.computeIfAbsent(server, ignored -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
    }
}
