/*
 * Keeps local leaderboard snapshots and their world displays up to date from the server tick. On
 * the first tick of each server instance it runs provisioning, removes stray display armor stands
 * and rebuilds every board. After that it does work on fixed tick intervals: display sync once per
 * 20 ticks, footer refresh on a configured interval, and a due-refresh check once per 200 ticks.
 * LOCAL snapshots are computed by scoring every known player UUID and are cached per type. GLOBAL
 * snapshots come from NetworkDatabaseService. The known-player set is cached per server for 60
 * seconds.
 */
package net.alrinix.cobblemonleaderboards.service;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning;
import net.alrinix.cobblemonleaderboards.compat.CobbleDollarsCompat;
import net.alrinix.cobblemonleaderboards.config.LeaderboardsConfig;
import net.alrinix.cobblemonleaderboards.diagnostic.LeaderboardDiagnostics;
import net.alrinix.cobblemonleaderboards.display.BoardMarkerHelper;
import net.alrinix.cobblemonleaderboards.display.DisplayManager;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStorage;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardEntry;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardSnapshot;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.alrinix.cobblemonleaderboards.network.NetworkDatabaseService;
import net.alrinix.cobblemonleaderboards.persist.LeaderboardStorage;
import net.alrinix.cobblemonleaderboards.stats.CobbleDollarsPeakSavedData;
import net.alrinix.cobblemonleaderboards.stats.CobblemonLeaderboardStats;
import net.alrinix.cobblemonleaderboards.stats.LeaderboardEventHandler;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class LeaderboardService {

    private static final LeaderboardService INSTANCE = new LeaderboardService();

    public static LeaderboardService get() {
        return INSTANCE;
    }

    /**
     * Holds the latest LOCAL snapshot per type and is shared by every definition of that type.
     * resolveSnapshot reads it with no age check. getOrComputeSnapshot treats it as stale after
     * refreshIntervalMs.
     */
    private final Map<LeaderboardType, LeaderboardSnapshot> snapshotCache = new ConcurrentHashMap<>();
    /**
     * Backed by an IdentityHashMap, so a new MinecraftServer instance counts as uninitialized even
     * if it equals an earlier one.
     */
    private final Set<MinecraftServer> initializedServers = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<MinecraftServer, CachedKnownPlayers> knownPlayersCache = new ConcurrentHashMap<>();

    private LeaderboardService() {
    }

    public void onServerTick(MinecraftServer server) {
        LeaderboardEventHandler.setCurrentServer(server);

        // add returns true only the first time a server is seen, so startup work runs once per
        // server instance.
        if (this.initializedServers.add(server)) {
            LeaderboardProvisioning.handleServerStarted(server);
            // The cleanup ends by calling refreshAll, so every board is rebuilt here as well.
            int removedDisplays = this.cleanupOrphanedDisplays(server);
            if (removedDisplays > 0) {
                CobblemonLeaderboards.LOGGER.info(
                        "Startup cleanup removed {} orphan leaderboard display(s).",
                        removedDisplays
                );
            }
            LeaderboardDiagnostics.logStartup(server);
        }

        long now = System.currentTimeMillis();
        int tickCount = server.getTickCount();

        if (tickCount % 20 == 0) {
            NetworkDatabaseService.get().onServerTick(server);
            for (ServerLevel level : server.getAllLevels()) {
                DisplayManager.updateAndCleanupPreviews(level, now);
            }
            this.syncBoardDisplays(server, now);
            EventLeaderboardService.get().syncBoardDisplays(server, now);
        }

        // A value of zero or less turns footer-only refreshes off. With 100, footers update on
        // ticks 0, 100, 200 and so on.
        int hologramFooterRefreshTicks = LeaderboardsConfig.hologramFooterRefreshTicks();
        if (hologramFooterRefreshTicks > 0 && tickCount % hologramFooterRefreshTicks == 0) {
            for (LeaderboardDefinition def : LeaderboardStorage.getAll(server)) {
                ServerLevel level = server.getLevel(ResourceKeyUtil.fromString(def.dimension));
                if (level == null || !DisplayManager.shouldRefreshDisplays(level, def)) {
                    continue;
                }
                DisplayManager.updateFootersOnly(level, def);
            }

            EventLeaderboardService.get().updateLiveFooters(server);
        }

        if (tickCount % 20 == 0) {
            EventLeaderboardService.get().onServerTick(server);
        }

        // The due check runs once per 200 ticks; at 20 ticks per second that is every 10 seconds.
        // A board therefore refreshes up to about 10 seconds after its interval has passed.
        if (tickCount % 200 != 0) {
            return;
        }

        long refreshInterval = LeaderboardsConfig.refreshIntervalMs();
        List<LeaderboardDefinition> allLeaderboards = LeaderboardStorage.getAll(server);
        // This is a cheap pre-check so that refreshDue only builds the list when at least one
        // board is due. With an interval of 60000 ms and a lastRefresh of 1000, a board is due
        // from now = 61000.
        boolean anyNeedsRefresh = allLeaderboards.stream()
                .anyMatch(def -> now - def.lastRefreshEpochMs >= refreshInterval);

        if (!anyNeedsRefresh) {
            return;
        }

        this.refreshDue(server);
    }

    public static LeaderboardService getInstance() {
        return INSTANCE;
    }

    /**
     * Refreshes every board whether or not it is due, then refreshes the event leaderboards using
     * the same timestamp.
     */
    public void refreshAll(MinecraftServer server) {
        long now = System.currentTimeMillis();
        this.refreshLeaderboards(server, now, LeaderboardStorage.getAll(server));
        EventLeaderboardService.get().refreshAll(server, now);
    }

    /**
     * Returns the number of armor stands discarded. Stands carrying a marker payload are kept only
     * if their key resolves to a BOARD-mode definition (normal or event) in the same dimension;
     * preview stands are always discarded. Stands with no payload are kept only if their UUID
     * appears in the display list of a HOLOGRAM-mode definition for this level's dimension. Every
     * other stand carrying ENTITY_TAG is removed.
     */
    public int cleanupOrphanedDisplays(MinecraftServer server) {
        // If two definitions list the same display UUID, the one read later wins in this map.
        Map<UUID, LeaderboardDefinition> displayOwners = new HashMap<>();
        for (LeaderboardDefinition def : LeaderboardStorage.getAll(server)) {
            for (UUID displayId : def.displayEntityIds) {
                displayOwners.put(displayId, def);
            }
        }
        Map<UUID, EventLeaderboardDefinition> eventDisplayOwners = new HashMap<>();
        for (EventLeaderboardDefinition def : EventLeaderboardStorage.getAll(server)) {
            for (UUID displayId : def.displayEntityIds) {
                eventDisplayOwners.put(displayId, def);
            }
        }

        int removed = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (ArmorStand armorStand : level.getEntitiesOfClass(ArmorStand.class, fullLevelBox())) {
                // Stands without the mod's tag are never touched.
                if (!armorStand.getTags().contains(DisplayManager.ENTITY_TAG)) {
                    continue;
                }

                CompoundTag payload = BoardMarkerHelper.getPayload(armorStand);
                if (payload != null) {
                    if (armorStand.getTags().contains(DisplayManager.PREVIEW_TAG)) {
                        armorStand.discard();
                        removed++;
                        continue;
                    }

                    String key = payload.getString("key");
                    LeaderboardDefinition def = key != null && !key.isBlank() ? LeaderboardStorage.findByKey(server, key) : null;
                    EventLeaderboardDefinition eventDef = key != null && !key.isBlank()
                            ? EventLeaderboardStorage.findByDisplayKey(server, key)
                            : null;
                    if ((def != null
                            && def.mode == LeaderboardDefinition.DisplayMode.BOARD
                            && def.dimension.equals(level.dimension().location().toString()))
                            || (eventDef != null
                            && eventDef.mode == LeaderboardDefinition.DisplayMode.BOARD
                            && eventDef.dimension.equals(level.dimension().location().toString()))) {
                        continue;
                    }
                    armorStand.discard();
                    removed++;
                    continue;
                }

                LeaderboardDefinition owner = displayOwners.get(armorStand.getUUID());
                EventLeaderboardDefinition eventOwner = eventDisplayOwners.get(armorStand.getUUID());
                if ((owner != null
                        && owner.mode == LeaderboardDefinition.DisplayMode.HOLOGRAM
                        && owner.dimension.equals(level.dimension().location().toString()))
                        || (eventOwner != null
                        && eventOwner.mode == LeaderboardDefinition.DisplayMode.HOLOGRAM
                        && eventOwner.dimension.equals(level.dimension().location().toString()))) {
                    continue;
                }
                armorStand.discard();
                removed++;
            }
        }

        // Rebuilds the displays that the loop may have removed, so each surviving definition gets
        // its entities back.
        this.refreshAll(server);
        return removed;
    }

    private void refreshDue(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // Repeats the due filter used in onServerTick, with a fresh timestamp, so only boards that
        // are actually due are recomputed.
        List<LeaderboardDefinition> dueLeaderboards = LeaderboardStorage.getAll(server)
                .stream()
                .filter(def -> now - def.lastRefreshEpochMs >= LeaderboardsConfig.refreshIntervalMs())
                .toList();
        this.refreshLeaderboards(server, now, dueLeaderboards);
    }

    /**
     * Computes each LOCAL type once, however many definitions use it. All types share one player
     * set, one name cache and one stats context, so names and stats are looked up at most once per
     * refresh.
     */
    private void refreshLeaderboards(MinecraftServer server, long now, List<LeaderboardDefinition> leaderboardsToRefresh) {
        if (leaderboardsToRefresh.isEmpty()) {
            return;
        }

        // GLOBAL definitions are left out here because resolveSnapshot takes their data from the
        // network service.
        Set<LeaderboardType> needed = leaderboardsToRefresh.stream()
                .filter(def -> def.scope == LeaderboardScope.LOCAL)
                .map(def -> def.type)
                .collect(Collectors.toSet());

        Set<UUID> knownPlayerUuids = collectKnownPlayerUuids(server, needed);
        Map<UUID, String> playerNameCache = new HashMap<>(knownPlayerUuids.size());

        CobblemonLeaderboardStats.RefreshContext statsContext = new CobblemonLeaderboardStats.RefreshContext();
        for (LeaderboardType type : needed) {
            LeaderboardSnapshot snapshot = computeSnapshot(server, type, knownPlayerUuids, playerNameCache, statsContext);
            snapshotCache.put(type, snapshot);
        }

        for (LeaderboardDefinition def : leaderboardsToRefresh) {
            // LOCAL types were just recomputed above, so this read hits the fresh cache entry.
            LeaderboardSnapshot snapshot = this.resolveSnapshot(server, def);

            ServerLevel level = this.resolveLevel(server, def);
            // A board that is hidden or not due for a display refresh keeps its old
            // lastRefreshEpochMs. It therefore stays due and is tried again on the next 200-tick
            // check.
            if (level == null || !this.shouldUpdateDisplay(level, def)) {
                continue;
            }

            def.lastRefreshEpochMs = now;
            DisplayManager.ensureAndUpdateDisplays(level, def, snapshot);
        }

        // All definitions are marked dirty, even ones whose display was skipped above.
        LeaderboardStorage.markAllDirty(server);
    }

    /**
     * Returns false only when resolveLevel gives null, which needs both the dimension and the
     * overworld to be missing. The storage entry is marked dirty even when the display is not
     * updated.
     */
    public boolean refreshOne(MinecraftServer server, LeaderboardDefinition def) {
        ServerLevel level = this.resolveLevel(server, def);
        if (level == null) {
            return false;
        }

        LeaderboardSnapshot snapshot = resolveSnapshot(server, def);
        boolean shouldRefreshDisplay = this.shouldUpdateDisplay(level, def);
        if (shouldRefreshDisplay) {
            // Stores when the data was computed, not the current time. With a cached snapshot this
            // can be older than now, so the board can become due again sooner.
            def.lastRefreshEpochMs = snapshot.calculatedAtEpochMs();
            DisplayManager.ensureAndUpdateDisplays(level, def, snapshot);
        }

        LeaderboardStorage.markDirty(server, def);
        return true;
    }

    /**
     * Unlike resolveSnapshot, this path checks the age of the cached entry. For example, with a
     * 60000 ms interval, a snapshot computed at t=1000 is returned at t=50000 but recomputed at
     * t=61000.
     */
    public LeaderboardSnapshot getOrComputeSnapshot(MinecraftServer server, LeaderboardType type) {
        LeaderboardSnapshot cached = this.snapshotCache.get(type);
        long now = System.currentTimeMillis();
        long refreshInterval = LeaderboardsConfig.refreshIntervalMs();

        if (cached != null && now - cached.calculatedAtEpochMs() < refreshInterval) {
            return cached;
        }

        Set<UUID> knownPlayerUuids = collectKnownPlayerUuids(server, Set.of(type));
        LeaderboardSnapshot snapshot = computeSnapshot(server, type, knownPlayerUuids, new HashMap<>(knownPlayerUuids.size()), new CobblemonLeaderboardStats.RefreshContext());
        this.snapshotCache.put(type, snapshot);
        return snapshot;
    }

    public LeaderboardSnapshot getSnapshot(MinecraftServer server, LeaderboardDefinition definition) {
        return this.resolveSnapshot(server, definition);
    }

    /**
     * Falls back to the overworld when the stored dimension id does not name a loaded level.
     */
    public ServerLevel resolveLevel(MinecraftServer server, LeaderboardDefinition def) {
        ServerLevel level = server.getLevel(Level.OVERWORLD);
        ServerLevel dim = server.getLevel(ResourceKeyUtil.fromString(def.dimension));
        if (dim != null) {
            level = dim;
        }
        return level;
    }

    /**
     * Builds a ranking sorted highest value first. Players whose value is zero or negative are
     * left out, except for POKEDEX_COMPLETION, where zero scores still get a row. Names are
     * resolved only for players who qualify, and the shared cache is used so each UUID is resolved
     * at most once.
     */
    private LeaderboardSnapshot computeSnapshot(
            MinecraftServer server,
            LeaderboardType type,
            Set<UUID> knownPlayerUuids,
            Map<UUID, String> playerNameCache,
            CobblemonLeaderboardStats.RefreshContext statsContext) {
        long now = System.currentTimeMillis();

        List<LeaderboardEntry> entries = new ArrayList<>(knownPlayerUuids.size());

        for (UUID uuid : knownPlayerUuids) {
            BigInteger value = this.getValue(server, uuid, type, statsContext);
            if (value.signum() <= 0 && type != LeaderboardType.POKEDEX_COMPLETION) {
                continue;
            }

            String name = playerNameCache.computeIfAbsent(uuid, ignored ->
                    PlayerNameResolver.resolve(server, uuid)
            );

            entries.add(new LeaderboardEntry(uuid, name, value));
        }

        // List.sort is stable, so tied players keep the order they had in the set iteration.
        entries.sort((left, right) -> right.value().compareTo(left.value()));
        // Keeps the top MAX_ENTRIES entries. For example, 45 qualifying players yield 30 entries.
        // List.copyOf detaches the result from the sublist view.
        if (entries.size() > MAX_ENTRIES) {
            entries = entries.subList(0, MAX_ENTRIES);
        }

        return new LeaderboardSnapshot(type, now, List.copyOf(entries));
    }

    public static final int MAX_ENTRIES = 30;

    /**
     * The three CobbleDollars types read the live balance. The two peak types also record it in
     * CobbleDollarsPeakSavedData, so computing them updates the stored peaks as a side effect. All
     * other types convert the long from CobblemonLeaderboardStats.
     */
    BigInteger getValue(MinecraftServer server, UUID playerUuid, LeaderboardType type, CobblemonLeaderboardStats.RefreshContext statsContext) {
        BigInteger balance;
        switch (type) {
            case COBBLEDOLLARS_BALANCE_CURRENT -> {
                return CobbleDollarsCompat.getBalance(server, playerUuid);
            }
            case COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK -> {
                BigInteger current = CobbleDollarsCompat.getBalance(server, playerUuid);
                CobbleDollarsPeakSavedData peakData = CobbleDollarsPeakSavedData.get(server);
                // The value returned by observeBalance is used as the score directly, and null
                // counts as zero.
                BigInteger total = peakData.observeBalance(playerUuid, current);
                balance = total == null ? BigInteger.ZERO : total;
            }
            case COBBLEDOLLARS_BALANCE_MAX_ALL_TIME -> {
                BigInteger current = CobbleDollarsCompat.getBalance(server, playerUuid);
                CobbleDollarsPeakSavedData peakData = CobbleDollarsPeakSavedData.get(server);
                peakData.observeBalance(playerUuid, current);
                // The balance is recorded first so that the peak read afterwards includes it. A
                // null peak counts as zero.
                BigInteger peak = peakData.getPeakBalance(playerUuid);
                balance = peak == null ? BigInteger.ZERO : peak;
            }
            default -> {
                return BigInteger.valueOf(CobblemonLeaderboardStats.getValue(server, playerUuid, type, statsContext));
            }
        }
        return balance;
    }

    /**
     * The cached set holds online players plus UUIDs parsed from playerdata. Online players are
     * added again on each call, because someone who joined after caching would otherwise be
     * missing for up to 60 seconds. CobbleDollars UUIDs are added after caching, so they depend on
     * each call's requested types. The returned set is a new mutable copy.
     */
    public Set<UUID> collectKnownPlayerUuids(MinecraftServer server, Set<LeaderboardType> requestedTypes) {
        long now = System.currentTimeMillis();
        CachedKnownPlayers cached = this.knownPlayersCache.get(server);

        // The cache entry expires after 60000 ms. An entry made at t=0 serves calls until t=59999.
        if (cached != null && now - cached.cachedAtEpochMs < 60000L) {
            Set<UUID> result = new HashSet<>(cached.uuids);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                result.add(p.getUUID());
            }
            appendCobbleDollarsPlayers(server, requestedTypes, result);
            return result;
        }

        Set<UUID> result = new HashSet<>();

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            result.add(p.getUUID());
        }

        try {
            Path dir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
            if (Files.exists(dir)) {
                try (Stream<Path> stream = Files.list(dir)) {
                    // A file named <uuid>.dat loses its last four characters (the extension) and
                    // the rest is parsed. Names that do not parse are silently skipped.
                    stream.filter(path -> path.getFileName().toString().endsWith(".dat"))
                            .forEach(path -> {
                                String file = path.getFileName().toString();
                                String uuidStr = file.substring(0, file.length() - 4);
                                try {
                                    result.add(UUID.fromString(uuidStr));
                                } catch (Exception ignored) {
                                }
                            });
                }
            }
        } catch (Exception e) {
            // After a scan failure, whatever was collected so far, including online players, is
            // still cached below.
            CobblemonLeaderboards.LOGGER.warn("Failed to scan playerdata directory", e);
        }

        // The copy keeps the cached set unchanged when the caller modifies its own result.
        this.knownPlayersCache.put(server, new CachedKnownPlayers(now, Set.copyOf(result)));
        appendCobbleDollarsPlayers(server, requestedTypes, result);
        return result;
    }

    /**
     * Account holders are added for any of the three balance types. Tracked peak players are added
     * only for the two peak types, since their stored peak can matter even without a current
     * account.
     */
    private void appendCobbleDollarsPlayers(MinecraftServer server, Set<LeaderboardType> requestedTypes, Set<UUID> result) {
        boolean needsCurrent = requestedTypes.contains(LeaderboardType.COBBLEDOLLARS_BALANCE_CURRENT);
        boolean needsEarnedAllTime = requestedTypes.contains(LeaderboardType.COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK);
        boolean needsMaxAllTime = requestedTypes.contains(LeaderboardType.COBBLEDOLLARS_BALANCE_MAX_ALL_TIME);
        if (!needsCurrent && !needsEarnedAllTime && !needsMaxAllTime) {
            return;
        }

        result.addAll(CobbleDollarsCompat.collectAccountUuids(server));
        if (needsEarnedAllTime || needsMaxAllTime) {
            result.addAll(CobbleDollarsPeakSavedData.get(server).getTrackedPlayers());
        }
    }

    /**
     * The box spans plus or minus 30,000,000 blocks horizontally and from -1024 to 4096
     * vertically, so the entity query is not limited by area.
     */
    private static AABB fullLevelBox() {
        return new AABB(-30_000_000, -1024, -30_000_000, 30_000_000, 4096, 30_000_000);
    }

    /**
     * Runs once per 20 ticks for BOARD-mode definitions. When the capability tracker says the
     * board should not show, its displays are removed; otherwise they are created or updated. The
     * definition is marked dirty only if its display UUID list changed.
     */
    private void syncBoardDisplays(MinecraftServer server, long now) {
        for (LeaderboardDefinition def : LeaderboardStorage.getAll(server)) {
            if (def.mode != LeaderboardDefinition.DisplayMode.BOARD) {
                continue;
            }

            ServerLevel level = this.resolveLevel(server, def);
            if (level == null) {
                continue;
            }

            if (!ClientBoardCapabilityTracker.shouldDisplayBoard(
                    level,
                    Vec3.atCenterOf(def.min).add(Vec3.atCenterOf(def.max)).scale(0.5D),
                    Math.abs(def.max.getX() - def.min.getX()) + 1.0D,
                    Math.abs(def.max.getY() - def.min.getY()) + 1.0D,
                    Math.abs(def.max.getZ() - def.min.getZ()) + 1.0D
            )) {
                // DisplayManager edits def.displayEntityIds in place, so a copy is taken first to
                // detect whether anything changed.
                List<UUID> previousDisplayIds = new ArrayList<>(def.displayEntityIds);
                DisplayManager.removeAll(level, def);
                if (!previousDisplayIds.equals(def.displayEntityIds)) {
                    LeaderboardStorage.markDirty(server, def);
                }
                continue;
            }

            LeaderboardSnapshot snapshot = this.resolveSnapshot(server, def);
            List<UUID> previousDisplayIds = new ArrayList<>(def.displayEntityIds);
            DisplayManager.ensureAndUpdateDisplays(level, def, snapshot);
            if (!previousDisplayIds.equals(def.displayEntityIds)) {
                LeaderboardStorage.markDirty(server, def);
            }
        }
    }

    /**
     * BOARD definitions depend on the same capability test used by syncBoardDisplays. Other modes
     * defer to DisplayManager's refresh check.
     */
    private boolean shouldUpdateDisplay(ServerLevel level, LeaderboardDefinition def) {
        if (def.mode == LeaderboardDefinition.DisplayMode.BOARD) {
            return ClientBoardCapabilityTracker.shouldDisplayBoard(
                    level,
                    Vec3.atCenterOf(def.min).add(Vec3.atCenterOf(def.max)).scale(0.5D),
                    Math.abs(def.max.getX() - def.min.getX()) + 1.0D,
                    Math.abs(def.max.getY() - def.min.getY()) + 1.0D,
                    Math.abs(def.max.getZ() - def.min.getZ()) + 1.0D
            );
        }

        return DisplayManager.shouldRefreshDisplays(level, def);
    }

    /**
     * For LOCAL scope, any cached snapshot is returned whatever its age, and one is computed only
     * on a cache miss. Freshness comes from refreshLeaderboards overwriting the cache.
     */
    private LeaderboardSnapshot resolveSnapshot(MinecraftServer server, LeaderboardDefinition def) {
        if (def.scope == LeaderboardScope.GLOBAL) {
            return NetworkDatabaseService.get().getPermanentSnapshot(server, def.type);
        }
        LeaderboardSnapshot snapshot = this.snapshotCache.get(def.type);
        if (snapshot != null) {
            return snapshot;
        }
        Set<UUID> knownPlayerUuids = collectKnownPlayerUuids(server, Set.of(def.type));
        snapshot = computeSnapshot(server, def.type, knownPlayerUuids, new HashMap<>(knownPlayerUuids.size()), new CobblemonLeaderboardStats.RefreshContext());
        this.snapshotCache.put(def.type, snapshot);
        return snapshot;
    }

    /**
     * Pairs a known-player set with the time it was built, for the 60-second expiry.
     */
    private record CachedKnownPlayers(long cachedAtEpochMs, Set<UUID> uuids) {
    }
}
