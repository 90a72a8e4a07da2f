/*
 * Keeps in-world event leaderboard displays in step with per-event player stats. The shared
 * instance is driven by the server tick. Each tick, onServerTick first adds polled stat growth
 * into saved event data, then refreshes every definition that just crossed its start or end time
 * or whose refresh interval has run out. recordStat and recordBattleLoss update stats for each
 * matching active event and redraw it at once. Each definition's lastRefreshEpochMs is read by
 * both the boundary check and the interval check, so refreshOne must only advance it when it
 * actually draws.
 */
package net.alrinix.cobblemonleaderboards.service;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.alrinix.cobblemonleaderboards.config.LeaderboardsConfig;
import net.alrinix.cobblemonleaderboards.display.DisplayManager;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStatsSavedData;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStatus;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStorage;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardEntry;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardSnapshot;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.alrinix.cobblemonleaderboards.network.NetworkDatabaseService;
import net.alrinix.cobblemonleaderboards.network.NetworkSyncStateSavedData;
import net.alrinix.cobblemonleaderboards.stats.CobblemonLeaderboardStats;
import net.alrinix.cobblemonleaderboards.stats.LeaderboardEventStatsSavedData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class EventLeaderboardService {
    /**
     * Created eagerly when the class loads; the private constructor means callers always go
     * through get().
     */
    private static final EventLeaderboardService INSTANCE = new EventLeaderboardService();

    public static EventLeaderboardService get() {
        return INSTANCE;
    }

    private EventLeaderboardService() {
    }

    /**
     * The storage is marked dirty at most once per tick, after the loop, rather than once per
     * refreshed definition.
     */
    public void onServerTick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // Polling runs before the due check, so growth seen this tick is already in the runtime
        // data when displays are drawn below.
        syncPolledEventStats(server, now);
        boolean dirty = false;
        for (EventLeaderboardDefinition definition : EventLeaderboardStorage.getAll(server)) {
            // A definition is skipped only when neither trigger fires. For example, an event
            // starting this tick is refreshed even if its interval has not elapsed.
            if (!didCrossStatusBoundary(definition, now) && !isRefreshDue(definition, now)) {
                continue;
            }

            refreshOne(server, definition, now);
            dirty = true;
        }

        if (dirty) {
            EventLeaderboardStorage.markDirty(server);
        }
    }

    /**
     * Forces a refresh of every definition, ignoring due times. The storage is marked dirty
     * whenever any definition exists, even if refreshOne bailed out for an unloaded level.
     */
    public void refreshAll(MinecraftServer server, long now) {
        boolean dirty = false;
        for (EventLeaderboardDefinition definition : EventLeaderboardStorage.getAll(server)) {
            refreshOne(server, definition, now);
            dirty = true;
        }

        if (dirty) {
            EventLeaderboardStorage.markDirty(server);
        }
    }

    public boolean refreshOne(MinecraftServer server, EventLeaderboardDefinition definition) {
        return refreshOne(server, definition, System.currentTimeMillis());
    }

    /**
     * Returns false only for a null definition or an unloaded dimension. It returns true in every
     * other case, including when nothing was drawn because displays were not due or no capable
     * client is near a board.
     */
    public boolean refreshOne(MinecraftServer server, EventLeaderboardDefinition definition, long now) {
        if (definition == null) {
            return false;
        }

        ServerLevel level = resolveLevel(server, definition);
        if (level == null) {
            return false;
        }

        // The crossing is computed before lastRefreshEpochMs is updated below; checking it
        // afterwards would always see no crossing.
        boolean crossedBoundary = didCrossStatusBoundary(definition, now);
        LeaderboardSnapshot snapshot = getSnapshot(server, definition, now);
        LeaderboardDefinition displayDefinition = definition.toDisplayDefinition();
        boolean updatedDisplay = false;
        // For boards, the region passed on is the cuboid between min and max. Its centre is the
        // midpoint of the two block centres, and each size is the inclusive block extent, so min x
        // 0 and max x 3 give a width of 4.
        if (DisplayManager.shouldRefreshDisplays(level, displayDefinition) || crossedBoundary) {
            // Boards are only shown when nearby clients can render them
            if (definition.mode == LeaderboardDefinition.DisplayMode.BOARD
                    && !ClientBoardCapabilityTracker.shouldDisplayBoard(
                    level,
                    Vec3.atCenterOf(definition.min).add(Vec3.atCenterOf(definition.max)).scale(0.5D),
                    Math.abs(definition.max.getX() - definition.min.getX()) + 1.0D,
                    Math.abs(definition.max.getY() - definition.min.getY()) + 1.0D,
                    Math.abs(definition.max.getZ() - definition.min.getZ()) + 1.0D
            )) {
                // Leaves lastRefreshEpochMs unchanged, so a pending boundary crossing or an
                // overdue interval stays pending and is retried on later ticks.
                return true;
            }
            definition.lastRefreshEpochMs = now;
            displayDefinition.lastRefreshEpochMs = now;
            // The status is resolved at the same now used for the boundary check, so a
            // just-started event is drawn as active.
            DisplayManager.ensureAndUpdateEventDisplays(level, definition, snapshot, definition.resolveStatus(now));
            updatedDisplay = true;
        }

        if (updatedDisplay) {
            EventLeaderboardStorage.markDirty(server);
        }

        return true;
    }

    /**
     * Only hologram definitions are touched here, and only their footers are redrawn from the
     * current status; the ranked entries are left as they are.
     */
    public void updateLiveFooters(MinecraftServer server) {
        long now = System.currentTimeMillis();

        for (EventLeaderboardDefinition definition : EventLeaderboardStorage.getAll(server)) {
            if (definition.mode != LeaderboardDefinition.DisplayMode.HOLOGRAM) {
                continue;
            }

            ServerLevel level = resolveLevel(server, definition);
            if (level == null) {
                continue;
            }

            LeaderboardDefinition displayDefinition = definition.toDisplayDefinition();
            if (!DisplayManager.shouldRefreshDisplays(level, displayDefinition)) {
                continue;
            }

            DisplayManager.updateEventFootersOnly(level, definition, definition.resolveStatus(now));
        }
    }

    /**
     * Boards are kept or torn down based on whether nearby clients can render them. Storage is
     * marked dirty only when the tracked entity id list actually changed.
     */
    public void syncBoardDisplays(MinecraftServer server, long now) {
        for (EventLeaderboardDefinition definition : EventLeaderboardStorage.getAll(server)) {
            if (definition.mode != LeaderboardDefinition.DisplayMode.BOARD) {
                continue;
            }

            ServerLevel level = resolveLevel(server, definition);
            if (level == null) {
                continue;
            }

            if (!ClientBoardCapabilityTracker.shouldDisplayBoard(
                    level,
                    Vec3.atCenterOf(definition.min).add(Vec3.atCenterOf(definition.max)).scale(0.5D),
                    Math.abs(definition.max.getX() - definition.min.getX()) + 1.0D,
                    Math.abs(definition.max.getY() - definition.min.getY()) + 1.0D,
                    Math.abs(definition.max.getZ() - definition.min.getZ()) + 1.0D
            )) {
                // A copy is taken before removal because DisplayManager updates
                // definition.displayEntityIds itself. Comparing against the copy shows whether
                // anything was removed.
                var previousDisplayIds = new ArrayList<>(definition.displayEntityIds);
                DisplayManager.removeAll(level, definition.toDisplayDefinition());
                if (!previousDisplayIds.equals(definition.displayEntityIds)) {
                    EventLeaderboardStorage.markDirty(server);
                }
                continue;
            }

            LeaderboardSnapshot snapshot = getSnapshot(server, definition, now);
            var previousDisplayIds = new ArrayList<>(definition.displayEntityIds);
            DisplayManager.ensureAndUpdateEventDisplays(level, definition, snapshot, definition.resolveStatus(now));
            if (!previousDisplayIds.equals(definition.displayEntityIds)) {
                EventLeaderboardStorage.markDirty(server);
            }
        }
    }

    /**
     * With no loaded level, the tracked ids are simply cleared and no entity removal is attempted.
     */
    public void removeDisplays(MinecraftServer server, EventLeaderboardDefinition definition) {
        ServerLevel level = resolveLevel(server, definition);
        if (level == null) {
            definition.displayEntityIds.clear();
            return;
        }

        DisplayManager.removeAll(level, definition.toDisplayDefinition());
    }

    /**
     * Returns null when the stored dimension string does not match a loaded level; every caller
     * treats null as "skip".
     */
    public ServerLevel resolveLevel(MinecraftServer server, EventLeaderboardDefinition definition) {
        return server.getLevel(ResourceKeyUtil.fromString(definition.dimension));
    }

    /**
     * Global scope reads from the network database. Otherwise entries are built from the locally
     * saved stats for this event id, with the entry created if absent.
     */
    public LeaderboardSnapshot getSnapshot(MinecraftServer server, EventLeaderboardDefinition definition, long now) {
        if (definition.scope == LeaderboardScope.GLOBAL) {
            return NetworkDatabaseService.get().getEventSnapshot(server, definition);
        }

        EventLeaderboardStatsSavedData.EventRuntimeData runtime = EventLeaderboardStatsSavedData.get(server).getOrCreate(definition.id);
        List<LeaderboardEntry> entries = new ArrayList<>(runtime.getAllPlayerStats().size());
        for (var entry : runtime.getAllPlayerStats().entrySet()) {
            BigInteger value = extractValue(definition.type, entry.getValue());
            // Players whose value for this board's type is zero are left out. For example, a
            // player with only battle wins does not appear on a shiny capture board.
            if (value.signum() <= 0) {
                continue;
            }

            String name = PlayerNameResolver.resolve(server, entry.getKey());
            entries.add(new LeaderboardEntry(entry.getKey(), name, value));
        }

        // List.sort is stable, so tied values keep the iteration order of the stats map.
        entries.sort(Comparator.comparing(LeaderboardEntry::value).reversed());
        // Entries are trimmed to the top LeaderboardService.MAX_ENTRIES after sorting, so the cap
        // keeps the highest values.
        if (entries.size() > LeaderboardService.MAX_ENTRIES) {
            entries = entries.subList(0, LeaderboardService.MAX_ENTRIES);
        }

        // List.copyOf gives the snapshot an unmodifiable list that is separate from the sublist
        // view.
        return new LeaderboardSnapshot(definition.type, now, List.copyOf(entries));
    }

    /**
     * For active events whose type needs polling, compares each online player's cumulative stat
     * with the last value observed for that event. Only positive growth is added to the event's
     * tally, so progress made before the event started is not counted.
     */
    public void syncPolledEventStats(MinecraftServer server, long now) {
        List<EventLeaderboardDefinition> polledDefinitions = EventLeaderboardStorage.getAll(server).stream()
                .filter(candidate -> candidate.resolveStatus(now) == EventLeaderboardStatus.ACTIVE)
                .filter(candidate -> candidate.type.requiresEventPolling())
                .toList();
        if (polledDefinitions.isEmpty()) {
            return;
        }

        var syncState = NetworkSyncStateSavedData.get(server);
        var eventStats = EventLeaderboardStatsSavedData.get(server);
        var refreshContext = new CobblemonLeaderboardStats.RefreshContext();
        boolean changed = false;
        for (EventLeaderboardDefinition definition : polledDefinitions) {
            var runtime = eventStats.getOrCreate(definition.id);
            for (var player : server.getPlayerList().getPlayers()) {
                // Negative readings are clamped to 0 so that they cannot produce a negative
                // baseline.
                long currentValue = Math.max(0L, CobblemonLeaderboardStats.getValue(server, player.getUUID(), definition.type, refreshContext));
                Long previousValue = syncState.getLocalEventPollObserved(definition.id, player.getUUID(), definition.type);
                // The first observation only sets a baseline
                long delta = previousValue == null ? 0L : Math.max(0L, currentValue - previousValue);
                if (delta > 0L) {
                    applyPolledDelta(runtime.getOrCreatePlayerStats(player.getUUID()), definition.type, delta);
                    // The event is redrawn once for each player whose stat grew this tick, not
                    // once per event.
                    refreshOne(server, definition, now);
                    changed = true;
                }

                // The observation is stored even when nothing was added, so the baseline follows
                // decreases and the first reading.
                syncState.setLocalEventPollObserved(definition.id, player.getUUID(), definition.type, currentValue);
            }
        }

        // Only the event stats store is marked dirty here; changes to syncState are not flagged by
        // this method.
        if (changed) {
            eventStats.setDirty();
        }
    }

    /**
     * The consumer runs once per active event of the given type, on that event's own stats for the
     * player. When no such event exists, the stat is not kept anywhere by this service. Null
     * arguments make the call a no-op.
     */
    public void recordStat(MinecraftServer server, LeaderboardType type, UUID playerId, Consumer<LeaderboardEventStatsSavedData.PlayerEventStats> consumer) {
        if (server == null || type == null || playerId == null || consumer == null) {
            return;
        }

        long now = System.currentTimeMillis();
        EventLeaderboardStatsSavedData data = EventLeaderboardStatsSavedData.get(server);
        boolean changed = false;
        for (EventLeaderboardDefinition definition : EventLeaderboardStorage.getAll(server)) {
            if (definition.type != type || definition.resolveStatus(now) != EventLeaderboardStatus.ACTIVE) {
                continue;
            }

            var playerStats = data.getOrCreate(definition.id).getOrCreatePlayerStats(playerId);
            consumer.accept(playerStats);
            changed = true;
            refreshOne(server, definition, now);
        }

        if (changed) {
            data.setDirty();
        }
    }

    /**
     * Applies only to active BEST_WIN_STREAK events, calling resetWinStreak on the player's stats
     * in each one and redrawing it.
     */
    public void recordBattleLoss(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null) {
            return;
        }

        long now = System.currentTimeMillis();
        EventLeaderboardStatsSavedData data = EventLeaderboardStatsSavedData.get(server);
        boolean changed = false;
        for (EventLeaderboardDefinition definition : EventLeaderboardStorage.getAll(server)) {
            if (definition.type != LeaderboardType.BEST_WIN_STREAK || definition.resolveStatus(now) != EventLeaderboardStatus.ACTIVE) {
                continue;
            }

            var playerStats = data.getOrCreate(definition.id).getOrCreatePlayerStats(playerId);
            playerStats.resetWinStreak();
            changed = true;
            refreshOne(server, definition, now);
        }

        if (changed) {
            data.setDirty();
        }
    }

    /**
     * Global boards use the network database interval in seconds, so 30 becomes 30000 ms; local
     * boards use the general refresh interval.
     */
    private boolean isRefreshDue(EventLeaderboardDefinition definition, long now) {
        long refreshIntervalMs = definition.scope == LeaderboardScope.GLOBAL
                ? LeaderboardsConfig.networkDatabase().refreshSeconds() * 1000L
                : LeaderboardsConfig.refreshIntervalMs();
        // The comparison is inclusive, so a board refreshed at 0 with a 5000 ms interval is due
        // again at exactly 5000.
        return now - definition.lastRefreshEpochMs >= refreshIntervalMs;
    }

    /**
     * True when the last refresh was before a boundary and now is at or past it. Example: start
     * 1000, last refresh 900, now 1005 gives true; once refreshOne stamps 1005, it stays false
     * until the end time is reached.
     */
    private boolean didCrossStatusBoundary(EventLeaderboardDefinition definition, long now) {
        return (definition.lastRefreshEpochMs < definition.startEpochMs && now >= definition.startEpochMs)
                || (definition.lastRefreshEpochMs < definition.endEpochMs && now >= definition.endEpochMs);
    }

    /**
     * Types without a case yield 0, which getSnapshot then filters out. Negative stored values are
     * clamped to 0 before ranking.
     */
    private BigInteger extractValue(LeaderboardType type, LeaderboardEventStatsSavedData.PlayerEventStats stats) {
        long value = switch (type) {
            case TOTAL_POKEMON_CAPTURED -> stats.totalPokemonCaptured();
            case SHINY_CAPTURED -> stats.shinyCaptured();
            case EGGS_HATCHED -> stats.eggsHatched();
            case BATTLES_WON -> stats.battlesWon();
            case PERFECT_IV_POKEMON_BRED -> stats.perfectIvPokemonBred();
            case HIDDEN_ABILITY_POKEMON_BRED -> stats.hiddenAbilityPokemonBred();
            case SHINY_POKEMON_BRED -> stats.shinyPokemonBred();
            case PVP_BATTLES_WON -> stats.pvpBattlesWon();
            case TRAINER_BATTLES_WON -> stats.trainerBattlesWon();
            case WILD_BATTLES_WON -> stats.wildBattlesWon();
            case POKEMON_FAINTED -> stats.pokemonFainted();
            case BEST_WIN_STREAK -> stats.bestWinStreak();
            case LEGENDARY_ENCOUNTERS -> stats.legendaryEncounters();
            case SHINY_ENCOUNTERS -> stats.shinyEncounters();
            case FIRST_TIME_ENCOUNTERS -> stats.firstTimeEncounters();
            case POKEMON_NICKNAMED -> stats.pokemonNicknamed();
            case POKEMON_TRADED -> stats.pokemonTraded();
            case POKEMON_RELEASED -> stats.pokemonReleased();
            default -> 0L;
        };
        return BigInteger.valueOf(Math.max(0L, value));
    }

    /**
     * Only the two capture counters receive polled growth; for any other type the stats are left
     * unchanged.
     */
    private void applyPolledDelta(LeaderboardEventStatsSavedData.PlayerEventStats stats, LeaderboardType type, long delta) {
        switch (type) {
            case TOTAL_POKEMON_CAPTURED -> stats.addTotalPokemonCaptured(delta);
            case SHINY_CAPTURED -> stats.addShinyCaptured(delta);
            default -> {
            }
        }
    }
}
