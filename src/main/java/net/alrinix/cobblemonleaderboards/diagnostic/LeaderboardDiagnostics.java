/*
 * Builds a one-off health snapshot of the leaderboard setup from the saved regular and event
 * leaderboards, the normalized network database config and the live network status. inspect walks
 * each list once to tally scope, display mode, unsupported global types and dimensions with no
 * loaded level. It then turns the tallies into "key=value" detail lines and readable warnings. A
 * Report is healthy exactly when no warning was raised, and detail lines never change that.
 * logStartup runs the same inspection and writes it to the mod logger.
 */
package net.alrinix.cobblemonleaderboards.diagnostic;

import java.util.ArrayList;
import java.util.List;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.config.LeaderboardsConfig;
import net.alrinix.cobblemonleaderboards.config.NetworkDatabaseConfig;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStorage;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.network.DatabaseHealthState;
import net.alrinix.cobblemonleaderboards.network.NetworkDatabaseService;
import net.alrinix.cobblemonleaderboards.persist.LeaderboardStorage;
import net.alrinix.cobblemonleaderboards.service.ResourceKeyUtil;
import net.alrinix.cobblemonleaderboards.state.ModState;
import net.minecraft.server.MinecraftServer;

public final class LeaderboardDiagnostics {
    private LeaderboardDiagnostics() {
    }

    /**
     * Reads all stored state again on every call, so the result reflects the server's current
     * levels and the current network status.
     */
    public static Report inspect(MinecraftServer server) {
        List<LeaderboardDefinition> boards = LeaderboardStorage.getAll(server);
        List<EventLeaderboardDefinition> events = EventLeaderboardStorage.getAll(server);
        NetworkDatabaseConfig networkConfig = LeaderboardsConfig.networkDatabase().normalized();
        NetworkDatabaseService.NetworkStatus networkStatus = NetworkDatabaseService.get().getStatus(server);

        // Each global entry adds to regularGlobal, and also to the board or unsupported-type
        // counters when those apply; every entry adds to exactly one of the local/global and
        // board/hologram pairs.
        int regularLocal = 0;
        int regularGlobal = 0;
        int regularBoards = 0;
        int regularHolos = 0;
        int regularMissingDims = 0;
        int regularUnsupportedGlobal = 0;
        int regularGlobalBoards = 0;
        for (LeaderboardDefinition board : boards) {
            if (board.scope == LeaderboardScope.GLOBAL) {
                regularGlobal++;
                if (!board.type.supportsGlobalLeaderboards()) {
                    regularUnsupportedGlobal++;
                }
                if (board.mode == LeaderboardDefinition.DisplayMode.BOARD) {
                    regularGlobalBoards++;
                }
            } else {
                regularLocal++;
            }
            if (board.mode == LeaderboardDefinition.DisplayMode.BOARD) {
                regularBoards++;
            } else {
                regularHolos++;
            }
            // An entry whose dimension key matches no level on this server counts as missing,
            // whatever its scope.
            if (server.getLevel(ResourceKeyUtil.fromString(board.dimension)) == null) {
                regularMissingDims++;
            }
        }

        int eventLocal = 0;
        int eventGlobal = 0;
        int eventMissingDims = 0;
        int eventUnsupportedGlobal = 0;
        int eventGlobalBoards = 0;
        // One timestamp is taken for the whole loop, so every event is judged against the same
        // instant.
        long nowEpochMs = System.currentTimeMillis();
        int activeEvents = 0;
        for (EventLeaderboardDefinition event : events) {
            if (event.scope == LeaderboardScope.GLOBAL) {
                eventGlobal++;
                if (!event.type.supportsGlobalLeaderboards()) {
                    eventUnsupportedGlobal++;
                }
                if (event.mode == LeaderboardDefinition.DisplayMode.BOARD) {
                    eventGlobalBoards++;
                }
            } else {
                eventLocal++;
            }
            // This uses the same window as resolveStatus: the start is inclusive, the end is
            // exclusive, and disabled events never count. With start 1000 and end 2000, now 1999
            // is active and now 2000 is not.
            if (event.enabled && event.startEpochMs <= nowEpochMs && nowEpochMs < event.endEpochMs) {
                activeEvents++;
            }
            if (server.getLevel(ResourceKeyUtil.fromString(event.dimension)) == null) {
                eventMissingDims++;
            }
        }

        List<String> details = new ArrayList<>();
        // Global counts from both lists are summed, so one global event alone is enough to give
        // "local-only (global disabled)" when sync is off.
        details.add("storage=" + storageMode(networkConfig, regularGlobal + eventGlobal));
        details.add("leaderboards=" + boards.size() + " (" + regularLocal + " local, " + regularGlobal + " global)");
        details.add("displays=" + regularBoards + " boards, " + regularHolos + " holograms");
        details.add("events=" + events.size() + " (" + activeEvents + " active, " + eventLocal + " local, " + eventGlobal + " global)");
        details.add("refresh=" + LeaderboardsConfig.formatDurationMs(LeaderboardsConfig.refreshIntervalMs()));
        // The footer interval is configured in seconds, and multiplying by 1000L makes the product
        // a long before it is formatted as milliseconds.
        details.add("hologram_footer=" + LeaderboardsConfig.formatDurationMs(LeaderboardsConfig.hologramFooterRefreshSeconds() * 1000L));
        details.add("preview=" + LeaderboardsConfig.formatDurationMs(LeaderboardsConfig.previewDurationMs()));
        details.add("cobbledollars=" + (ModState.cobbleDollarsLoaded() ? "loaded" : "not loaded"));
        details.add("network=" + networkLine(networkStatus));

        List<String> warnings = new ArrayList<>();
        if (regularMissingDims > 0) {
            warnings.add(regularMissingDims + " leaderboard(s) reference an unavailable dimension.");
        }
        if (eventMissingDims > 0) {
            warnings.add(eventMissingDims + " event leaderboard(s) reference an unavailable dimension.");
        }
        // Each warning rule below is checked on its own, so one misconfiguration can raise several
        // warnings.
        if (regularGlobal + eventGlobal > 0 && !networkConfig.enabled()) {
            warnings.add("Global leaderboards exist but PostgreSQL sync is disabled.");
        }
        if (networkConfig.enabled() && !networkConfig.hasRequiredFields()) {
            warnings.add("PostgreSQL config is incomplete: jdbc_url, username, and server_id are required.");
        }
        if (networkConfig.enabled() && !networkConfig.hasValidJdbcUrl()) {
            warnings.add("PostgreSQL jdbc_url must start with jdbc:postgresql://");
        }
        // Only these three health states raise a warning, and any other state adds nothing here.
        if (networkConfig.enabled() && (networkStatus.health() == DatabaseHealthState.OFFLINE
            || networkStatus.health() == DatabaseHealthState.DEGRADED
            || networkStatus.health() == DatabaseHealthState.CONFIG_INVALID)) {
            warnings.add("PostgreSQL health is " + networkStatus.health().name().toLowerCase() + ".");
        }
        // The queue size comes from the live status, so entries still waiting are reported even
        // though the config says sync is off.
        if (networkStatus.pendingQueueSize() > 0 && !networkConfig.enabled()) {
            warnings.add(networkStatus.pendingQueueSize() + " network queue entry(s) are waiting while PostgreSQL sync is disabled.");
        }
        if (regularUnsupportedGlobal + eventUnsupportedGlobal > 0) {
            warnings.add((regularUnsupportedGlobal + eventUnsupportedGlobal)
                + " global leaderboard(s) use statistic types that cannot sync globally yet.");
        }
        // Global entries in board mode from both lists are reported here, and they still count in
        // the ordinary tallies above.
        if (regularGlobalBoards + eventGlobalBoards > 0) {
            warnings.add((regularGlobalBoards + eventGlobalBoards)
                + " global board(s) exist; global scope currently supports holograms only.");
        }
        // This hint goes into details, not warnings, so it never makes the report unhealthy.
        if (!networkConfig.enabled() && networkConfig.hasRequiredFields() && regularGlobal + eventGlobal == 0) {
            details.add("network_hint=disabled cleanly; local-only mode is active");
        }
        // The last failure is reported whenever it is non-blank, even while sync is disabled.
        if (networkStatus.lastFailureMessage() != null && !networkStatus.lastFailureMessage().isBlank()) {
            warnings.add("Last PostgreSQL error: " + networkStatus.lastFailureMessage());
        }

        return new Report(warnings.isEmpty(), details, warnings);
    }

    public static void logStartup(MinecraftServer server) {
        // Details are joined with " | " into one info line, each warning gets its own warn line,
        // and the no-issues line appears only when there are no warnings.
        Report report = inspect(server);
        CobblemonLeaderboards.LOGGER.info("Startup diagnostic: {}", String.join(" | ", report.details()));
        for (String warning : report.warnings()) {
            CobblemonLeaderboards.LOGGER.warn("Startup diagnostic warning: {}", warning);
        }
        if (report.healthy()) {
            CobblemonLeaderboards.LOGGER.info("Startup diagnostic: no issues detected.");
        }
    }

    /**
     * globalCount only changes the wording when sync is off; with sync on, the result ignores it.
     */
    private static String storageMode(NetworkDatabaseConfig config, int globalCount) {
        if (!config.enabled()) {
            return globalCount > 0 ? "local-only (global disabled)" : "local-only";
        }
        return "local+postgresql";
    }

    /**
     * An enabled status shows its health in lower case plus the server id, and a disabled one
     * shows "disabled"; the refresh and queue fields follow in both cases.
     */
    private static String networkLine(NetworkDatabaseService.NetworkStatus status) {
        String line = status.enabled()
            ? status.health().name().toLowerCase() + " server_id=" + status.serverId()
            : "disabled";
        line += " refresh=" + LeaderboardsConfig.formatDurationMs(status.refreshSeconds() * 1000L);
        line += " queue=" + status.pendingQueueSize();
        // A timestamp of zero or less means no recorded success and leaves last_success out;
        // otherwise the elapsed milliseconds since then are formatted and followed by "ago".
        if (status.lastSuccessfulRefreshEpochMs() > 0L) {
            line += " last_success=" + LeaderboardsConfig.formatDurationMs(System.currentTimeMillis() - status.lastSuccessfulRefreshEpochMs()) + " ago";
        }
        return line;
    }

    public record Report(boolean healthy, List<String> details, List<String> warnings) {
    }
}
