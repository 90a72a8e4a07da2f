/*
 * Turns growth in local Cobblemon leaderboard counters into queued increments for a shared
 * PostgreSQL database, and caches the global snapshots read back for display. onServerTick drives
 * the work: on every tick it reloads and checks the config and applies any finished background
 * results. On every 20th tick it diffs player and event counters into the persistent queue, then
 * starts a flush of that queue and a timed refresh on one background thread. Per-server state sits
 * in a ServerContext whose cache feeds the snapshot getters and footer text, and whose health
 * value controls logging and footer wording. The admin event operations call the backend directly
 * on the calling thread through runGlobalEventOperation.
 */
package net.alrinix.cobblemonleaderboards.network;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.config.LeaderboardsConfig;
import net.alrinix.cobblemonleaderboards.config.NetworkDatabaseConfig;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStatsSavedData;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStatus;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStorage;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardSnapshot;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.alrinix.cobblemonleaderboards.persist.LeaderboardStorage;
import net.alrinix.cobblemonleaderboards.service.LeaderboardService;
import net.alrinix.cobblemonleaderboards.service.PlayerNameResolver;
import net.alrinix.cobblemonleaderboards.stats.CobblemonLeaderboardStats;
import net.alrinix.cobblemonleaderboards.stats.LeaderboardEventStatsSavedData;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;

/**
 * Reached only through get(), since the constructor is private. Every method takes the
 * MinecraftServer whose context it should use.
 */
public final class NetworkDatabaseService {
    private static final NetworkDatabaseService INSTANCE = new NetworkDatabaseService();
    /**
     * Filled once by the static block below with each type whose supportsGlobalLeaderboards() is
     * true. It limits which stats the permanent sync diffs and which players the offline sweep
     * collects.
     */
    private static final Set<LeaderboardType> GLOBAL_TYPES = EnumSet.noneOf(LeaderboardType.class);

    static {
        for (LeaderboardType type : LeaderboardType.values()) {
            if (type.supportsGlobalLeaderboards()) {
                GLOBAL_TYPES.add(type);
            }
        }
    }

    public static NetworkDatabaseService get() {
        return INSTANCE;
    }

    /**
     * Keyed by object identity, so each server instance gets its own context. The async lambdas
     * below capture only copied locals such as config, batch and session token, so the background
     * thread never reads this map or a context.
     */
    private final Map<MinecraftServer, ServerContext> contexts = new IdentityHashMap<>();
    /**
     * A single thread runs flush and refresh tasks one after the other, never at the same time.
     * The daemon flag keeps a pending task from holding the JVM open at shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "CobblemonLeaderboards-NetworkDatabase");
        thread.setDaemon(true);
        return thread;
    });

    private NetworkDatabaseService() {
    }

    /**
     * Config and validation run on every tick, and so does collecting finished futures. Counter
     * diffing and the start of new database work run only on every 20th tick.
     */
    public void onServerTick(MinecraftServer server) {
        // The context is created lazily here. Until the first tick, the getters fall back to empty
        // snapshots, the DISABLED health state or the "standby" footer.
        ServerContext context = contexts.computeIfAbsent(server, ignored -> new ServerContext());
        // Re-reading the config on every tick lets edits to the network settings apply without a
        // restart.
        context.networkConfig = LeaderboardsConfig.networkDatabase().normalized();
        // Cached for the footer text, which is built outside the tick and reads this value instead
        // of the saved data.
        context.pendingQueueSize = NetworkQueueSavedData.get(server).pendingEntryCount();

        // These early returns also skip applyCompletedWork, so a future that finishes after the
        // config is turned off stays unapplied until the config is valid again. updateHealth logs
        // only on a state change, so repeated ticks stay quiet.
        if (!context.networkConfig.enabled()) {
            updateHealth(context, DatabaseHealthState.DISABLED, "Global leaderboard PostgreSQL sync is disabled in config.");
            return;
        }

        if (!context.networkConfig.hasRequiredFields()) {
            updateHealth(
                    context,
                    DatabaseHealthState.CONFIG_INVALID,
                    "Global leaderboard PostgreSQL config is incomplete. Expected jdbc_url, username, and server_id before connecting."
            );
            return;
        }

        if (!context.networkConfig.hasValidJdbcUrl()) {
            updateHealth(
                    context,
                    DatabaseHealthState.CONFIG_INVALID,
                    "Global leaderboard PostgreSQL jdbc_url is invalid. Expected a value starting with jdbc:postgresql://"
            );
            return;
        }

        long now = System.currentTimeMillis();
        // Runs before the 20-tick gate, so a finished flush or refresh is merged on the next tick
        // rather than up to 20 ticks later.
        applyCompletedWork(server, context, now);

        // At Minecraft's normal 20 ticks per second this makes the sync pass roughly once a
        // second.
        if (server.getTickCount() % 20 != 0) {
            return;
        }

        // Counters are diffed before the flush starts, so increments enqueued in this same pass
        // are already part of the batch the flush snapshots.
        syncPermanentGlobalCounters(server, context, now);
        syncGlobalEventCounters(server, context, now);
        startFlushIfNeeded(server, context, now);
        startRefreshIfNeeded(server, context, now);
    }

    /**
     * Returns the cached global snapshot, or a fresh empty one stamped with the current time when
     * no context or no cache entry exists. It never blocks on the database.
     */
    public LeaderboardSnapshot getPermanentSnapshot(MinecraftServer server, LeaderboardType type) {
        ServerContext context = contexts.get(server);
        if (context == null) {
            return emptySnapshot(type);
        }

        LeaderboardSnapshot snapshot = context.cache.getPermanent(type);
        if (snapshot != null) {
            return snapshot;
        }
        return emptySnapshot(type);
    }

    /**
     * The definition must be non-null because its type and id are read directly. The lookup is by
     * event id, and the fallback is the same empty snapshot as for permanent boards.
     */
    public LeaderboardSnapshot getEventSnapshot(MinecraftServer server, EventLeaderboardDefinition definition) {
        ServerContext context = contexts.get(server);
        if (context == null) {
            return emptySnapshot(definition.type);
        }

        LeaderboardSnapshot snapshot = context.cache.getEvent(definition.id);
        if (snapshot != null) {
            return snapshot;
        }
        return emptySnapshot(definition.type);
    }

    /**
     * The boolean passed on tells the footer whether to say "cache" or "standby" when the database
     * is down.
     */
    public Component buildPermanentFooter(MinecraftServer server, LeaderboardType type) {
        ServerContext context = contexts.get(server);
        if (context == null) {
            return Component.literal("Global standby").withStyle(ChatFormatting.YELLOW);
        }
        boolean hasCache = context.cache.hasPermanent(type);
        return buildGlobalFooter(context, hasCache, "Global");
    }

    public DatabaseHealthState getHealth(MinecraftServer server) {
        ServerContext context = contexts.get(server);
        return context == null ? DatabaseHealthState.DISABLED : context.health;
    }

    /**
     * Works with a null server, counting the queue as 0. The config is read fresh rather than from
     * the context, so this reflects the file even before the first tick.
     */
    public NetworkStatus getStatus(MinecraftServer server) {
        NetworkDatabaseConfig config = LeaderboardsConfig.networkDatabase().normalized();
        int pendingQueueSize = server == null ? 0 : NetworkQueueSavedData.get(server).pendingEntryCount();

        ServerContext context = server == null ? null : contexts.get(server);
        if (context == null) {
            // With no context yet, no tick has run. An enabled config is reported as STARTING,
            // with zero timestamps and no failure message.
            return new NetworkStatus(
                config.enabled() ? DatabaseHealthState.STARTING : DatabaseHealthState.DISABLED,
                config.enabled(),
                config.hasRequiredFields(),
                config.hasValidJdbcUrl(),
                config.serverId(),
                config.refreshSeconds(),
                pendingQueueSize,
                0L,
                0L,
                null
            );
        }

        return new NetworkStatus(
            context.health,
            context.networkConfig.enabled(),
            context.networkConfig.hasRequiredFields(),
            context.networkConfig.hasValidJdbcUrl(),
            context.networkConfig.serverId(),
            context.networkConfig.refreshSeconds(),
            pendingQueueSize,
            context.cache.lastSuccessfulRefreshEpochMs(),
            context.lastHealthyEpochMs,
            context.lastFailureMessage
        );
    }

    /**
     * Answers only from the cached shared definitions and makes no database call, so it can return
     * null for an event that exists remotely but has not been refreshed yet.
     */
    public GlobalEventDefinitionRecord getGlobalEventDefinition(MinecraftServer server, String eventId) {
        if (server == null || eventId == null || eventId.isBlank()) {
            return null;
        }
        ServerContext context = contexts.get(server);
        if (context == null) {
            return null;
        }
        return context.cache.getEventDefinition(eventId);
    }

    /**
     * Archives from a local definition. The cached snapshot and definition are dropped only after
     * the backend call returns, so a thrown exception leaves the cache untouched.
     */
    public OperationResult archiveGlobalEvent(MinecraftServer server, EventLeaderboardDefinition definition) {
        if (definition == null) {
            return OperationResult.failure("Missing event definition.");
        }
        return runGlobalEventOperation(server, backend -> {
            long now = System.currentTimeMillis();
            // archivedFrom is stamped with the current time, and the per-server session token
            // identifies this server to the backend.
            GlobalEventDefinitionRecord archived = backend.archiveEvent(
                GlobalEventDefinitionRecord.archivedFrom(definition, now),
                contextFor(server).sessionToken
            );
            contextFor(server).cache.removeEvent(definition.id);
            return OperationResult.success("Archived global event '" + definition.id + "' in PostgreSQL.", archived);
        });
    }

    /**
     * Archives by id alone. A null from the backend means no shared definition existed, which is
     * reported as a failure with the cache left alone.
     */
    public OperationResult archiveGlobalEvent(MinecraftServer server, String eventId) {
        if (eventId == null || eventId.isBlank()) {
            return OperationResult.failure("Missing event id.");
        }
        return runGlobalEventOperation(server, backend -> {
            GlobalEventDefinitionRecord archived = backend.archiveEventById(eventId, contextFor(server).sessionToken);
            if (archived == null) {
                return OperationResult.failure("No shared PostgreSQL event definition found for id '" + eventId + "'.");
            }
            contextFor(server).cache.removeEvent(eventId);
            return OperationResult.success("Archived global event '" + eventId + "' in PostgreSQL.", archived);
        });
    }

    /**
     * Purging needs the event to exist and already be archived. The PurgeResult flags separate the
     * two failure messages, and only a real purge evicts the cache entry.
     */
    public OperationResult purgeArchivedGlobalEvent(MinecraftServer server, String eventId) {
        if (eventId == null || eventId.isBlank()) {
            return OperationResult.failure("Missing event id.");
        }
        return runGlobalEventOperation(server, backend -> {
            PostgreSqlLeaderboardBackend.PurgeResult result = backend.purgeArchivedEvent(eventId, contextFor(server).sessionToken);
            if (!result.existed()) {
                return OperationResult.failure("No shared PostgreSQL event definition found for id '" + eventId + "'.");
            }
            if (!result.purged()) {
                return OperationResult.failure("Event '" + eventId + "' is not archived yet. Archive/remove it before purging.");
            }
            contextFor(server).cache.removeEvent(eventId);
            return OperationResult.success("Purged archived PostgreSQL data for event '" + eventId + "'.", null);
        });
    }

    /**
     * Reads straight from the database, unlike getGlobalEventDefinition. When includeArchived is
     * true it can also return archived definitions, which the cache does not hold.
     */
    public OperationResult getStoredGlobalEventDefinition(MinecraftServer server, String eventId, boolean includeArchived) {
        if (eventId == null || eventId.isBlank()) {
            return OperationResult.failure("Missing event id.");
        }
        return runGlobalEventOperation(server, backend -> {
            GlobalEventDefinitionRecord record = backend.getEventDefinition(eventId, contextFor(server).sessionToken, includeArchived);
            if (record == null) {
                return OperationResult.failure("No shared PostgreSQL event definition found for id '" + eventId + "'.");
            }
            return OperationResult.success("Loaded shared PostgreSQL event definition '" + eventId + "'.", record);
        });
    }

    /**
     * Builds the player set for this pass, then for each player and each global type compares the
     * current stat with the last observed value stored in NetworkSyncStateSavedData.
     */
    private void syncPermanentGlobalCounters(MinecraftServer server, ServerContext context, long now) {
        Set<UUID> players = new HashSet<>();
        // Online players are included in every pass.
        players.addAll(server.getPlayerList().getPlayers().stream().map(player -> player.getUUID()).toList());

        // Every 300000 ms, which is five minutes, the pass widens to every player known to the
        // leaderboards. Offline players' growth is then still captured. The field starts at 0, so
        // the first pass always sweeps.
        if (now - context.lastOfflineSweepEpochMs >= 300_000L) {
            players.addAll(LeaderboardService.get().collectKnownPlayerUuids(server, GLOBAL_TYPES));
            context.lastOfflineSweepEpochMs = now;
        }

        if (players.isEmpty()) {
            return;
        }

        // One RefreshContext is shared by every getValue call in this pass.
        CobblemonLeaderboardStats.RefreshContext refreshContext = new CobblemonLeaderboardStats.RefreshContext();
        NetworkQueueSavedData queue = NetworkQueueSavedData.get(server);
        NetworkSyncStateSavedData syncState = NetworkSyncStateSavedData.get(server);

        for (UUID playerId : players) {
            String playerName = PlayerNameResolver.resolve(server, playerId);
            for (LeaderboardType type : GLOBAL_TYPES) {
                // Negative stat values are clamped to 0 before diffing.
                long currentValue = nonNegative(CobblemonLeaderboardStats.getValue(server, playerId, type, refreshContext));
                Long previousValue = syncState.getPermanentObserved(playerId, type);
                // Only the growth since the last observed value is queued for the shared database
                long delta = previousValue == null ? currentValue : Math.max(0L, currentValue - previousValue);
                // Example: observed 10, now 13, so 3 is queued. If the stat falls to 8, the delta
                // is 0 and nothing is queued, but the observed value still resets to 8, so a later
                // 12 queues 4. A player never observed before queues the full current value.
                if (delta > 0L) {
                    // A null event id marks this as a permanent increment. The event path below
                    // passes the event's id in this position.
                    queue.enqueue(new PendingStatIncrement(type, null, playerId, playerName, delta, context.networkConfig.serverId(), now));
                }
                // Written even when the delta is 0, so a drop becomes the new baseline instead of
                // hiding future growth.
                syncState.setPermanentObserved(playerId, type, currentValue);
            }
        }
    }

    /**
     * Applies the same delta rule to the per-event stats of GLOBAL events, with the baselines
     * keyed by event id, player and type.
     */
    private void syncGlobalEventCounters(MinecraftServer server, ServerContext context, long now) {
        NetworkQueueSavedData queue = NetworkQueueSavedData.get(server);
        NetworkSyncStateSavedData syncState = NetworkSyncStateSavedData.get(server);
        EventLeaderboardStatsSavedData allEventStats = EventLeaderboardStatsSavedData.get(server);

        for (EventLeaderboardDefinition definition : EventLeaderboardStorage.getAll(server)) {
            if (definition.scope != LeaderboardScope.GLOBAL) {
                continue;
            }
            // Planned events are skipped so that nothing counted before the start is sent. Events
            // in any other status are still diffed, so growth recorded after the end is also
            // picked up.
            if (definition.resolveStatus(now) == EventLeaderboardStatus.PLANNED) {
                continue;
            }

            // An event with no runtime stats has nothing to diff yet.
            EventLeaderboardStatsSavedData.EventRuntimeData runtime = allEventStats.get(definition.id);
            if (runtime == null) {
                continue;
            }

            for (Map.Entry<UUID, LeaderboardEventStatsSavedData.PlayerEventStats> entry : runtime.getAllPlayerStats().entrySet()) {
                // eventValue returns 0 for types that have no per-event field, so such events
                // never enqueue anything.
                long currentValue = eventValue(definition.type, entry.getValue());
                Long previousValue = syncState.getEventObserved(definition.id, entry.getKey(), definition.type);
                long delta = previousValue == null ? currentValue : Math.max(0L, currentValue - previousValue);
                if (delta > 0L) {
                    queue.enqueue(new PendingStatIncrement(definition.type, definition.id, entry.getKey(), PlayerNameResolver.resolve(server, entry.getKey()), delta, context.networkConfig.serverId(), now));
                }
                syncState.setEventObserved(definition.id, entry.getKey(), definition.type, currentValue);
            }
        }
    }

    /**
     * Only one flush runs at a time, and nothing starts while the queue is empty.
     */
    private void startFlushIfNeeded(MinecraftServer server, ServerContext context, long now) {
        if (context.flushFuture != null || NetworkQueueSavedData.get(server).pendingEntryCount() == 0) {
            return;
        }

        // The queue is only copied here. Entries are removed in applyCompletedWork after a
        // successful flush, so a failed flush leaves them to be sent again on a later pass.
        List<PendingStatIncrement> batch = NetworkQueueSavedData.get(server).snapshot();
        // Changed definitions of global hologram events travel with the batch so the database
        // learns about them in the same call.
        List<GlobalEventDefinitionRecord> globalEventDefinitions = collectGlobalEventDefinitions(server, context, now);
        // If the snapshot comes back empty, any definition changes are handed to
        // startRefreshIfNeeded, which still applies its own interval and in-flight checks.
        if (batch.isEmpty()) {
            if (!globalEventDefinitions.isEmpty()) {
                startRefreshIfNeeded(server, context, now);
            }
            return;
        }

        markSyncAttempt(context, now);
        NetworkDatabaseConfig config = context.networkConfig;
        // Config and token are copied into locals so the background task never reads the mutable
        // context.
        String sessionToken = context.sessionToken;
        // A new backend is built for each task. Any exception is packed into the result rather
        // than failing the future, so applyCompletedWork can join without a try block.
        context.flushFuture = CompletableFuture.supplyAsync(() -> {
            try {
                PostgreSqlLeaderboardBackend backend = new PostgreSqlLeaderboardBackend(config);
                return new AsyncFlushResult(batch, backend.flush(batch, globalEventDefinitions, sessionToken, LeaderboardService.MAX_ENTRIES), null);
            } catch (Exception exception) {
                return new AsyncFlushResult(batch, null, exception);
            }
        }, executor);
        context.lastFlushAttemptEpochMs = now;
    }

    private void startRefreshIfNeeded(MinecraftServer server, ServerContext context, long now) {
        if (context.refreshFuture != null) {
            return;
        }

        // Example: refreshSeconds 30 gives 30000 ms. lastRefreshAttemptEpochMs starts at 0, so the
        // first valid pass always refreshes. The interval is counted from when an attempt starts,
        // not from when it finishes.
        long refreshMs = context.networkConfig.refreshSeconds() * 1000L;
        if (now - context.lastRefreshAttemptEpochMs < refreshMs) {
            return;
        }

        // Only permanent types that some GLOBAL hologram definition displays are requested. GLOBAL
        // events in hologram mode are collected the same way just below.
        Set<LeaderboardType> permanentTypes = EnumSet.noneOf(LeaderboardType.class);
        List<EventLeaderboardDefinition> globalEvents = new ArrayList<>();
        List<GlobalEventDefinitionRecord> localGlobalEventDefinitions = collectGlobalEventDefinitions(server, context, now);
        for (LeaderboardDefinition definition : LeaderboardStorage.getAll(server)) {
            if (definition.scope == LeaderboardScope.GLOBAL && definition.mode == LeaderboardDefinition.DisplayMode.HOLOGRAM) {
                permanentTypes.add(definition.type);
            }
        }
        for (EventLeaderboardDefinition definition : EventLeaderboardStorage.getAll(server)) {
            if (definition.scope == LeaderboardScope.GLOBAL && definition.mode == LeaderboardDefinition.DisplayMode.HOLOGRAM) {
                globalEvents.add(definition);
            }
        }

        markSyncAttempt(context, now);
        NetworkDatabaseConfig config = context.networkConfig;
        String sessionToken = context.sessionToken;
        context.refreshFuture = CompletableFuture.supplyAsync(() -> {
            try {
                PostgreSqlLeaderboardBackend backend = new PostgreSqlLeaderboardBackend(config);
                return new AsyncRefreshResult(
                    backend.refresh(permanentTypes, globalEvents, localGlobalEventDefinitions, sessionToken, LeaderboardService.MAX_ENTRIES),
                    null
                );
            } catch (Exception exception) {
                return new AsyncRefreshResult(null, exception);
            }
        }, executor);
        context.lastRefreshAttemptEpochMs = now;
    }

    /**
     * isDone is checked first, so join returns at once and the tick thread never waits on the
     * database.
     */
    private void applyCompletedWork(MinecraftServer server, ServerContext context, long now) {
        if (context.flushFuture != null && context.flushFuture.isDone()) {
            AsyncFlushResult result = context.flushFuture.join();
            context.flushFuture = null;
            if (result.error() == null && result.result() != null) {
                // Only the snapshotted batch is removed, so increments enqueued while the flush
                // was running stay queued.
                NetworkQueueSavedData.get(server).removeBatch(result.batch());
                // A successful flush also returns fresh snapshots and definitions, so it refreshes
                // the cache just as a refresh does.
                mergeRefreshResult(
                        context,
                        result.result().permanentSnapshots(),
                        result.result().eventSnapshots(),
                        result.result().eventDefinitions(),
                        now
                );
                handleDuplicateWarning(result.result().duplicateServerWarning());
                handleSuccess(context);
            } else {
                handleFailure(context, result.error());
            }
        }

        // If both futures finish in the same tick, the refresh is merged second, and its entries
        // win wherever the keys overlap.
        if (context.refreshFuture != null && context.refreshFuture.isDone()) {
            AsyncRefreshResult result = context.refreshFuture.join();
            context.refreshFuture = null;
            if (result.error() == null && result.result() != null) {
                mergeRefreshResult(context, result.result().permanentSnapshots(), result.result().eventSnapshots(), result.result().eventDefinitions(), now);
                handleDuplicateWarning(result.result().duplicateServerWarning());
                handleSuccess(context);
            } else {
                handleFailure(context, result.error());
            }
        }
    }

    /**
     * Snapshots are upserted by key, so boards missing from this result keep their older cached
     * values. Event definitions are replaced as a whole list, and the success time is recorded,
     * which later decides between DEGRADED and OFFLINE and feeds the footer age.
     */
    private void mergeRefreshResult(
            ServerContext context,
            Map<LeaderboardType, LeaderboardSnapshot> permanentSnapshots,
            Map<String, LeaderboardSnapshot> eventSnapshots,
            List<GlobalEventDefinitionRecord> eventDefinitions,
            long now
    ) {
        for (Map.Entry<LeaderboardType, LeaderboardSnapshot> entry : permanentSnapshots.entrySet()) {
            context.cache.putPermanent(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, LeaderboardSnapshot> entry : eventSnapshots.entrySet()) {
            context.cache.putEvent(entry.getKey(), entry.getValue());
        }
        context.cache.replaceEventDefinitions(eventDefinitions);
        context.cache.markSuccessfulRefresh(now);
    }

    /**
     * DEGRADED means some refresh has succeeded before and cached data exists. OFFLINE means
     * nothing has ever been loaded.
     */
    private void handleFailure(ServerContext context, Throwable error) {
        DatabaseHealthState nextHealth = context.cache.lastSuccessfulRefreshEpochMs() > 0L
                ? DatabaseHealthState.DEGRADED
                : DatabaseHealthState.OFFLINE;
        // A failure already logged since the last success means this outage was announced; the
        // STARTING flip before each retry would otherwise repeat the line on every attempt.
        if (context.lastFailureMessage != null) {
            // Health is set directly, bypassing updateHealth's info line.
            context.health = nextHealth;
        } else if (nextHealth == DatabaseHealthState.DEGRADED) {
            updateHealth(
                    context,
                    nextHealth,
                    "Global leaderboard PostgreSQL sync lost live connectivity. Serving cached global data while retrying."
            );
        } else {
            updateHealth(
                    context,
                    nextHealth,
                    "Global leaderboard PostgreSQL sync is offline. No shared data is available yet; retrying automatically."
            );
        }
        // Without an error object, only the health changes and no warning is logged.
        if (error == null) {
            return;
        }
        // Passwords and user names are stripped before the message is logged or stored.
        String message = sanitizeErrorMessage(error.getMessage());
        long now = System.currentTimeMillis();
        if (message == null || message.isBlank()) {
            message = "Unexpected PostgreSQL sync failure.";
        }

        // The same message is logged at most once a minute. Example: logged at 0 s, suppressed at
        // 30 s, logged again at 61 s. A different message is logged at once.
        if (message.equals(context.lastFailureMessage) && now - context.lastFailureLogEpochMs < 60_000L) {
            return;
        }

        // A non-null lastFailureMessage marks the outage as announced. handleSuccess clears it.
        context.lastFailureMessage = message;
        context.lastFailureLogEpochMs = now;
        CobblemonLeaderboards.LOGGER.warn("Global leaderboard PostgreSQL sync failed: {}", message);
    }

    /**
     * The first success logs at info level and later recoveries log at debug level. The health
     * becomes AVAILABLE in both cases.
     */
    private void handleSuccess(ServerContext context) {
        DatabaseHealthState previousHealth = context.health;
        // mergeRefreshResult has already stamped a refresh time before this runs. On the first
        // success, that time is positive while lastHealthyEpochMs is still 0, which is how the
        // first connection is detected.
        boolean firstConnection = context.cache.lastSuccessfulRefreshEpochMs() > 0L && context.lastHealthyEpochMs <= 0L;
        context.lastHealthyEpochMs = System.currentTimeMillis();
        context.lastFailureMessage = null;
        context.health = DatabaseHealthState.AVAILABLE;

        if (firstConnection) {
            CobblemonLeaderboards.LOGGER.info(
                    "Global leaderboard PostgreSQL connection validated for {}",
                    describeConnectionTarget(context.networkConfig)
            );
            return;
        }

        if (previousHealth != DatabaseHealthState.AVAILABLE) {
            CobblemonLeaderboards.LOGGER.debug(
                    "Global leaderboard PostgreSQL sync connection restored for {}",
                    describeConnectionTarget(context.networkConfig)
            );
        }
    }

    /**
     * An AVAILABLE server stays AVAILABLE during attempts, so the footer does not flicker to
     * "syncing".
     */
    private void markSyncAttempt(ServerContext context, long now) {
        if (context.health == DatabaseHealthState.AVAILABLE) {
            return;
        }

        // While already STARTING, nothing changes for five minutes after the last recorded
        // attempt.
        if (context.health == DatabaseHealthState.STARTING && now - context.lastAttemptLogEpochMs < 300_000L) {
            context.health = DatabaseHealthState.STARTING;
            return;
        }

        // Otherwise the attempt time is recorded and the health set to STARTING. The debug line
        // appears only when coming from another state, such as DEGRADED or OFFLINE after a
        // failure.
        context.lastAttemptLogEpochMs = now;
        DatabaseHealthState previousHealth = context.health;
        context.health = DatabaseHealthState.STARTING;
        if (previousHealth != DatabaseHealthState.STARTING) {
            CobblemonLeaderboards.LOGGER.debug(
                    "Attempting global leaderboard PostgreSQL connection to {}",
                    describeConnectionTarget(context.networkConfig)
            );
        }
    }

    /**
     * Logs at info only when a message is given and the state actually changes. Ticks that repeat
     * the same state stay silent.
     */
    private void updateHealth(ServerContext context, DatabaseHealthState nextHealth, String message) {
        DatabaseHealthState previousHealth = context.health;
        context.health = nextHealth;
        if (message != null && previousHealth != nextHealth) {
            CobblemonLeaderboards.LOGGER.info(message);
        }
    }

    /**
     * The JDBC URL is passed through sanitizeErrorMessage before being written into log lines.
     */
    private String describeConnectionTarget(NetworkDatabaseConfig config) {
        return "'" + sanitizeErrorMessage(config.jdbcUrl())
                + "' with serverId '" + config.serverId() + "'"
                + " (refresh every " + LeaderboardsConfig.formatDurationMs(config.refreshSeconds() * 1000L) + ")";
    }

    private String sanitizeErrorMessage(String message) {
        if (message == null || message.isBlank()) {
            return message;
        }

        // Case-insensitive. Every value after password= is replaced up to the next & or
        // whitespace. The second pattern does the same for a user= value when it follows :// and a
        // ? in the same token. For example, user=name&password=pw becomes
        // user=<redacted>&password=<redacted>.
        String sanitized = message.replaceAll("(?i)(password=)[^&\\s]+", "$1<redacted>");
        sanitized = sanitized.replaceAll("(?i)(://[^\\s?]+\\?[^\\s]*user=)([^&\\s]+)", "$1<redacted>");
        return sanitized;
    }

    /**
     * Logs a warning each time a flush or refresh reports another live server with the same
     * serverId, with no rate limit here.
     */
    private void handleDuplicateWarning(PostgreSqlLeaderboardBackend.DuplicateServerWarning warning) {
        if (warning == null) {
            return;
        }
        CobblemonLeaderboards.LOGGER.warn(
            "Detected another live Cobblemon Leaderboards server using serverId '{}' (last heartbeat {}).",
            warning.serverId(),
            LeaderboardsConfig.formatTimestamp(warning.lastSeenAtEpochMs())
        );
    }

    private Component buildGlobalFooter(ServerContext context, boolean hasCache, String label) {
        return buildGlobalFooterText(context, hasCache, label);
    }

    /**
     * Runs the operation on the calling thread, not the executor, so the caller waits for the
     * database round trip. The config is reloaded and validated first, and an exception also
     * passes through handleFailure, so admin failures update health and logging too.
     */
    private OperationResult runGlobalEventOperation(MinecraftServer server, DatabaseOperation operation) {
        if (server == null) {
            return OperationResult.failure("Server is not available.");
        }

        // contextFor creates the context if needed, so these operations work even before the first
        // tick.
        ServerContext context = contextFor(server);
        context.networkConfig = LeaderboardsConfig.networkDatabase().normalized();
        OperationResult validation = validateNetworkOperation(context);
        if (!validation.success()) {
            return validation;
        }

        try {
            PostgreSqlLeaderboardBackend backend = new PostgreSqlLeaderboardBackend(context.networkConfig);
            return operation.run(backend);
        } catch (Exception exception) {
            handleFailure(context, exception);
            String message = sanitizeErrorMessage(exception.getMessage());
            if (message == null || message.isBlank()) {
                message = "Unexpected PostgreSQL operation failure.";
            }
            return OperationResult.failure(message);
        }
    }

    private ServerContext contextFor(MinecraftServer server) {
        return contexts.computeIfAbsent(server, ignored -> new ServerContext());
    }

    /**
     * Repeats the three config checks from onServerTick and returns the first failure. A pass is a
     * success with a null message and no record.
     */
    private OperationResult validateNetworkOperation(ServerContext context) {
        if (!context.networkConfig.enabled()) {
            return OperationResult.failure("PostgreSQL sync is disabled in config.");
        }
        if (!context.networkConfig.hasRequiredFields()) {
            return OperationResult.failure("PostgreSQL config is incomplete. Expected jdbc_url, username, and server_id.");
        }
        if (!context.networkConfig.hasValidJdbcUrl()) {
            return OperationResult.failure("PostgreSQL jdbc_url is invalid. Expected jdbc:postgresql://...");
        }
        return OperationResult.success(null, null);
    }

    /**
     * Picks wording and colour from the health state. The queue count is the value cached on the
     * last tick. The "updated ... ago" age is clamped at zero and formatted by
     * LeaderboardsConfig.formatDurationMs, as is the refresh interval.
     */
    private MutableComponent buildGlobalFooterText(ServerContext context, boolean hasCache, String label) {
        long now = System.currentTimeMillis();
        String refreshEvery = LeaderboardsConfig.formatDurationMs(context.networkConfig.refreshSeconds() * 1000L);

        return switch (context.health) {
            case AVAILABLE -> Component.literal(
                    label
                            + " updated "
                            + LeaderboardsConfig.formatDurationMs(Math.max(0L, now - context.cache.lastSuccessfulRefreshEpochMs()))
                            + " ago | Every "
                            + refreshEvery
                            + " | queue "
                            + context.pendingQueueSize
            ).withStyle(ChatFormatting.AQUA);
            case DEGRADED, OFFLINE -> Component.literal(
                    (hasCache ? label + " cache" : label + " standby")
                            + " | database offline | queue "
                            + context.pendingQueueSize
            ).withStyle(ChatFormatting.YELLOW);
            case CONFIG_INVALID -> Component.literal(label + " standby | invalid database config").withStyle(ChatFormatting.RED);
            case STARTING -> Component.literal(label + " syncing | Every " + refreshEvery).withStyle(ChatFormatting.YELLOW);
            case DISABLED -> Component.literal(label + " disabled").withStyle(ChatFormatting.DARK_GRAY);
        };
    }

    /**
     * The snapshot is stamped with the current time and holds no entries. A new one is built on
     * every call.
     */
    private static LeaderboardSnapshot emptySnapshot(LeaderboardType type) {
        return new LeaderboardSnapshot(type, System.currentTimeMillis(), List.of());
    }

    private static long nonNegative(long value) {
        return Math.max(0L, value);
    }

    /**
     * Maps a leaderboard type to the matching field of a player's per-event stats. The default
     * branch yields 0 for any type not listed.
     */
    private static long eventValue(LeaderboardType type, LeaderboardEventStatsSavedData.PlayerEventStats stats) {
        return switch (type) {
            case TOTAL_POKEMON_CAPTURED -> stats.totalPokemonCaptured();
            case SHINY_CAPTURED -> stats.shinyCaptured();
            case BATTLES_WON -> stats.battlesWon();
            case EGGS_HATCHED -> stats.eggsHatched();
            case PERFECT_IV_POKEMON_BRED -> stats.perfectIvPokemonBred();
            case HIDDEN_ABILITY_POKEMON_BRED -> stats.hiddenAbilityPokemonBred();
            case SHINY_POKEMON_BRED -> stats.shinyPokemonBred();
            case PVP_BATTLES_WON -> stats.pvpBattlesWon();
            case TRAINER_BATTLES_WON -> stats.trainerBattlesWon();
            case WILD_BATTLES_WON -> stats.wildBattlesWon();
            case POKEMON_FAINTED -> stats.pokemonFainted();
            case LEGENDARY_ENCOUNTERS -> stats.legendaryEncounters();
            case SHINY_ENCOUNTERS -> stats.shinyEncounters();
            case FIRST_TIME_ENCOUNTERS -> stats.firstTimeEncounters();
            case POKEMON_NICKNAMED -> stats.pokemonNicknamed();
            case POKEMON_TRADED -> stats.pokemonTraded();
            case POKEMON_RELEASED -> stats.pokemonReleased();
            default -> 0L;
        };
    }

    /**
     * Builds the definitions of GLOBAL hologram events that still need sending. An event is
     * skipped when the cached shared copy already matches it, so unchanged definitions are not
     * resent on every flush or refresh.
     */
    private List<GlobalEventDefinitionRecord> collectGlobalEventDefinitions(MinecraftServer server, ServerContext context, long now) {
        List<GlobalEventDefinitionRecord> definitions = new ArrayList<>();
        for (EventLeaderboardDefinition definition : EventLeaderboardStorage.getAll(server)) {
            if (definition.scope != LeaderboardScope.GLOBAL || definition.mode != LeaderboardDefinition.DisplayMode.HOLOGRAM) {
                continue;
            }
            // The record is built with the current time before the cache is checked.
            GlobalEventDefinitionRecord record = GlobalEventDefinitionRecord.from(definition, now);
            GlobalEventDefinitionRecord cached = context.cache.getEventDefinition(definition.id);
            if (cached != null && cached.matches(definition)) {
                continue;
            }
            definitions.add(record);
        }
        return definitions;
    }

    @FunctionalInterface
    private interface DatabaseOperation {
        OperationResult run(PostgreSqlLeaderboardBackend backend) throws Exception;
    }

    /**
     * Returned by the admin operations. Failures never carry a record, and success carries one
     * only when the backend produced it.
     */
    public record OperationResult(
        boolean success,
        String message,
        GlobalEventDefinitionRecord record
    ) {
        public static OperationResult success(String message, GlobalEventDefinitionRecord record) {
            return new OperationResult(true, message, record);
        }

        public static OperationResult failure(String message) {
            return new OperationResult(false, message, null);
        }
    }

    /**
     * An immutable status picture. The three timestamp and message fields come from the context,
     * or are 0 and null before the first tick.
     */
    public record NetworkStatus(
        DatabaseHealthState health,
        boolean enabled,
        boolean hasRequiredFields,
        boolean hasValidJdbcUrl,
        String serverId,
        int refreshSeconds,
        int pendingQueueSize,
        long lastSuccessfulRefreshEpochMs,
        long lastHealthyEpochMs,
        String lastFailureMessage
    ) {
    }

    /**
     * Per-server state, touched only by the calling server thread. The background tasks get copies
     * of the values they need.
     */
    private static final class ServerContext {
        private final GlobalLeaderboardCache cache = new GlobalLeaderboardCache();
        /**
         * A random token created with the context and passed to every backend call from this
         * server instance.
         */
        private final String sessionToken = UUID.randomUUID().toString();
        /**
         * Starts as the disabled config and DISABLED health until the first tick loads the real
         * config.
         */
        private NetworkDatabaseConfig networkConfig = NetworkDatabaseConfig.disabled();
        private DatabaseHealthState health = DatabaseHealthState.DISABLED;
        /**
         * Non-null while a task is in flight. applyCompletedWork sets it back to null once the
         * result is merged.
         */
        private CompletableFuture<AsyncFlushResult> flushFuture;
        private CompletableFuture<AsyncRefreshResult> refreshFuture;
        private long lastFlushAttemptEpochMs;
        private long lastRefreshAttemptEpochMs;
        private long lastOfflineSweepEpochMs;
        private int pendingQueueSize;
        private long lastFailureLogEpochMs;
        /**
         * Null means no outage has been announced since the last success.
         */
        private String lastFailureMessage;
        private long lastAttemptLogEpochMs;
        /**
         * 0 until the first success. handleSuccess uses that to spot the first connection.
         */
        private long lastHealthyEpochMs;
    }

    /**
     * Carries the exact batch that was sent, so success removes only those entries from the queue.
     */
    private record AsyncFlushResult(List<PendingStatIncrement> batch, PostgreSqlLeaderboardBackend.FlushResult result, Throwable error) {
    }

    private record AsyncRefreshResult(PostgreSqlLeaderboardBackend.RefreshResult result, Throwable error) {
    }
}
