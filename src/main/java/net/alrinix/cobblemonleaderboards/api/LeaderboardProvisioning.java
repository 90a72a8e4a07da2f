/*
 * Keeps an in-memory registry of leaderboard definitions keyed by lower-cased id, and turns those
 * definitions into saved leaderboards with their displays. Creating a leaderboard checks
 * suppression first, then an existing entry, then validation (loaded dimension, board area, no
 * overlap), and only then adds it and refreshes or marks the data dirty. Updating and removing
 * tear down the old displays before changing the saved data, and removing records the id as
 * suppressed so later creation is refused. At server start the saved world data is filled from
 * placement JSON, presets and then the registry, after which the world-ready listeners run.
 */
package net.alrinix.cobblemonleaderboards.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.display.DisplayManager;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardSnapshot;
import net.alrinix.cobblemonleaderboards.persist.LeaderboardSavedData;
import net.alrinix.cobblemonleaderboards.persist.LeaderboardStorage;
import net.alrinix.cobblemonleaderboards.persist.PresetLeaderboardManager;
import net.alrinix.cobblemonleaderboards.service.LeaderboardService;
import net.alrinix.cobblemonleaderboards.service.ResourceKeyUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static-only holder; the registry is guarded by the class monitor, which every synchronized
 * static method here and the copy in handleServerStarted share.
 */
public final class LeaderboardProvisioning {
    /**
     * Lower-cased id to definition; insertion order is kept, and re-registering an id replaces the
     * value without moving its position.
     */
    private static final Map<String, LeaderboardProvisionDefinition> REGISTERED = new LinkedHashMap<>();
    /**
     * Copy-on-write, so a listener may be added while handleServerStarted iterates; the running
     * loop does not see it.
     */
    private static final List<Consumer<MinecraftServer>> SERVER_WORLD_READY_LISTENERS = new CopyOnWriteArrayList<>();

    private LeaderboardProvisioning() {
    }

    /**
     * A null id throws from normalize before the map changes; ids differing only in case share one
     * entry.
     */
    public static synchronized void registerLeaderboard(LeaderboardProvisionDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        String key = normalize(definition.id());
        LeaderboardProvisionDefinition previous = REGISTERED.put(key, definition);
        if (previous == null) {
            CobblemonLeaderboards.LOGGER.info("Registered official leaderboard definition '{}'.", definition.id());
        } else {
            CobblemonLeaderboards.LOGGER.info("Replaced registered official leaderboard definition '{}'.", definition.id());
        }
    }

    /**
     * The monitor is re-entered for each element, so the whole batch is registered without
     * interleaving; a null element stops the loop, but earlier elements stay registered.
     */
    public static synchronized void registerLeaderboards(Collection<LeaderboardProvisionDefinition> definitions) {
        for (LeaderboardProvisionDefinition definition : definitions) {
            registerLeaderboard(definition);
        }
    }

    /**
     * Returns an immutable snapshot in registration order; later registrations do not show up in
     * it.
     */
    public static synchronized List<LeaderboardProvisionDefinition> getRegisteredLeaderboards() {
        return List.copyOf(REGISTERED.values());
    }

    /**
     * Registration happens before validation, so if creation throws, the definition stays
     * registered and is tried again at the next server start.
     */
    public static CreationResult registerOrCreateLeaderboard(MinecraftServer server, LeaderboardProvisionDefinition definition) {
        registerLeaderboard(definition);
        return ensureLeaderboardExists(server, definition);
    }

    /**
     * Order matters: a suppressed id returns SUPPRESSED even when no saved entry exists, and an
     * existing entry is returned as-is without validation or any change.
     */
    public static CreationResult ensureLeaderboardExists(MinecraftServer server, LeaderboardProvisionDefinition definition) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(definition, "definition");
        LeaderboardSavedData data = LeaderboardSavedData.get(server);
        if (data.isSuppressed(definition.id())) {
            CobblemonLeaderboards.LOGGER.info("Skipped suppressed official leaderboard '{}'.", definition.id());
            return CreationResult.suppressed(definition.toPersistentDefinition());
        }
        LeaderboardDefinition existing = data.findByKey(definition.id());
        if (existing != null) {
            CobblemonLeaderboards.LOGGER.info("Skipped existing official leaderboard '{}'.", definition.id());
            return CreationResult.skipped(existing);
        }
        // Throws IllegalArgumentException on an unloaded dimension, a bad board area or an
        // overlap, before anything is saved.
        validate(server, definition, null);

        LeaderboardDefinition created = definition.toPersistentDefinition();
        data.add(created);
        refreshIfRequested(server, definition, created);
        CobblemonLeaderboards.LOGGER.info("Created official leaderboard '{}' in dimension '{}'.", definition.id(), definition.dimension());
        return CreationResult.created(created);
    }

    /**
     * Stops at the first definition that throws, leaving earlier ones already saved; SUPPRESSED
     * results count only toward total, e.g. three definitions giving created, skipped and
     * suppressed yield (1, 1, 0, 3).
     */
    public static ImportResult importLeaderboards(MinecraftServer server, Collection<LeaderboardProvisionDefinition> definitions) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(definitions, "definitions");
        int created = 0;
        int skipped = 0;
        int updated = 0;
        for (LeaderboardProvisionDefinition definition : definitions) {
            CreationResult result = ensureLeaderboardExists(server, definition);
            if (result.status() == OperationStatus.CREATED) {
                created++;
            } else if (result.status() == OperationStatus.SKIPPED_EXISTING) {
                skipped++;
            } else if (result.status() == OperationStatus.UPDATED) {
                updated++;
            }
        }
        return new ImportResult(created, skipped, updated, definitions.size());
    }

    /**
     * Parsing finishes before any import, so malformed JSON or a bad element saves nothing.
     */
    public static ImportResult importLeaderboardJson(MinecraftServer server, String json) {
        return importLeaderboards(server, parseJsonDefinitions(json));
    }

    public static ImportResult importLeaderboardFile(MinecraftServer server, Path path) throws IOException {
        return importLeaderboardJson(server, Files.readString(path, StandardCharsets.UTF_8));
    }

    /**
     * Looks at saved leaderboards only, so an id that is registered but not yet created gives
     * false.
     */
    public static boolean exists(MinecraftServer server, String id) {
        return LeaderboardStorage.findByKey(server, id) != null;
    }

    /**
     * existed is true whenever a saved entry was found, even if the removal itself reported false.
     */
    public static RemovalResult remove(MinecraftServer server, String id) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(id, "id");
        LeaderboardSavedData data = LeaderboardSavedData.get(server);
        LeaderboardDefinition existing = data.findByKey(id);
        if (existing == null) {
            CobblemonLeaderboards.LOGGER.info("Skipped removal for missing official leaderboard '{}'.", id);
            return new RemovalResult(false, false);
        }
        ServerLevel level = LeaderboardService.get().resolveLevel(server, existing);
        if (level != null) {
            DisplayManager.removeAll(level, existing);
        }
        // Suppressing before removing keeps ensureLeaderboardExists, including the registry pass
        // at server start, from recreating this id.
        data.suppressKey(id);
        boolean removed = data.remove(id);
        if (removed) {
            LeaderboardSavedData.markDirty(server);
            CobblemonLeaderboards.LOGGER.info("Removed official leaderboard '{}'.", id);
        }
        return new RemovalResult(removed, true);
    }

    /**
     * With no saved entry this falls back to creation, which can still return SUPPRESSED or
     * SKIPPED_EXISTING rather than UPDATED.
     */
    public static CreationResult update(MinecraftServer server, LeaderboardProvisionDefinition definition) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(definition, "definition");
        LeaderboardSavedData data = LeaderboardSavedData.get(server);
        LeaderboardDefinition existing = data.findByKey(definition.id());
        if (existing == null) {
            return ensureLeaderboardExists(server, definition);
        }
        // The leaderboard's own id is excluded so its current area does not count as an overlap
        // with the new one.
        validate(server, definition, definition.id());

        // Displays are removed from the old level before replacing, since the new definition may
        // point to another dimension or area.
        ServerLevel oldLevel = LeaderboardService.get().resolveLevel(server, existing);
        if (oldLevel != null) {
            DisplayManager.removeAll(oldLevel, existing);
        }
        LeaderboardDefinition replacement = definition.toPersistentDefinition();
        data.replace(replacement);
        refreshIfRequested(server, definition, replacement);
        CobblemonLeaderboards.LOGGER.info("Updated official leaderboard '{}'.", definition.id());
        return CreationResult.updated(replacement);
    }


    /**
     * Registers a callback that runs once the server world is ready.
     */
    public static void onServerWorldReady(Consumer<MinecraftServer> listener) {
        // Listeners added after handleServerStarted has run wait until the next time it is called.
        SERVER_WORLD_READY_LISTENERS.add(listener);
    }

    /**
     * Imports world placement JSON, configured presets and registered leaderboards,
     * then runs the world-ready listeners.
     */
    public static void handleServerStarted(MinecraftServer server) {
        // Placement JSON and presets are applied first, so registry entries with the same id find
        // them and are skipped.
        int importedFromWorldJson = LeaderboardSavedData.importPlacementJson(server);
        if (importedFromWorldJson > 0) {
            CobblemonLeaderboards.LOGGER.info("Imported {} leaderboard(s) from world placement JSON files.", importedFromWorldJson);
        }
        PresetLeaderboardManager.applyConfiguredPresets(server);
        List<LeaderboardProvisionDefinition> registered;
        synchronized (LeaderboardProvisioning.class) {
            // The copy is taken under the same monitor the register methods use, so the loop below
            // runs unlocked and is not disturbed by concurrent registration.
            registered = new ArrayList<>(REGISTERED.values());
        }
        if (!registered.isEmpty()) {
            // Each definition is imported on its own, so one that fails validation is logged and
            // the rest, and the world-ready listeners below, still run.
            ImportResult result = new ImportResult(0, 0, 0, registered.size());
            for (LeaderboardProvisionDefinition definition : registered) {
                try {
                    // Only IllegalArgumentException is caught here; other exception types leave
                    // this method before the listeners run.
                    ImportResult one = importLeaderboards(server, List.of(definition));
                    result = new ImportResult(result.created() + one.created(), result.skipped() + one.skipped(),
                            result.updated() + one.updated(), result.total());
                } catch (IllegalArgumentException e) {
                    CobblemonLeaderboards.LOGGER.warn("Failed to apply registered official leaderboard '{}'.", definition.id(), e);
                }
            }
            // total is the number of registered definitions, including any that failed, so the
            // three counts can add up to less than it.
            CobblemonLeaderboards.LOGGER.info("Applied registered official leaderboards: created={}, skipped={}, updated={}, total={}.",
                    result.created(),
                    result.skipped(),
                    result.updated(),
                    result.total());
        }
        // Each listener runs in its own try, so one that throws is logged and the others still
        // run.
        for (Consumer<MinecraftServer> listener : SERVER_WORLD_READY_LISTENERS) {
            try {
                listener.accept(server);
            } catch (Exception e) {
                CobblemonLeaderboards.LOGGER.warn("Failed to run onServerWorldReady listener.", e);
            }
        }
    }

    /**
     * Accepts either a bare array or an object with a "leaderboards" array; malformed JSON makes
     * Gson throw before these checks, and an empty array gives an empty list.
     */
    public static List<LeaderboardProvisionDefinition> parseJsonDefinitions(String json) {
        JsonElement root = JsonParser.parseString(json);
        JsonArray array;
        if (root.isJsonArray()) {
            array = root.getAsJsonArray();
        } else if (root.isJsonObject()) {
            JsonObject rootObject = root.getAsJsonObject();
            JsonElement leaderboards = rootObject.get("leaderboards");
            if (leaderboards == null || !leaderboards.isJsonArray()) {
                throw new IllegalArgumentException("JSON must be an array or an object containing a 'leaderboards' array.");
            }
            array = leaderboards.getAsJsonArray();
        } else {
            throw new IllegalArgumentException("Unsupported JSON format for leaderboard import.");
        }

        List<LeaderboardProvisionDefinition> definitions = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            // One non-object element rejects the whole input, so no partial list is returned.
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("Each imported leaderboard must be a JSON object.");
            }
            definitions.add(LeaderboardProvisionDefinition.fromJson(element.getAsJsonObject()));
        }
        return Collections.unmodifiableList(definitions);
    }

    /**
     * Either way the saved data is marked dirty; a refresh computes the snapshot for the
     * leaderboard's type and only updates displays and the refresh time when the level resolves.
     */
    private static void refreshIfRequested(MinecraftServer server, LeaderboardProvisionDefinition provisionDefinition, LeaderboardDefinition persistedDefinition) {
        if (!provisionDefinition.refreshAfterCreateOrUpdate()) {
            LeaderboardSavedData.markDirty(server);
            return;
        }
        LeaderboardSnapshot snapshot = LeaderboardService.get().getOrComputeSnapshot(server, persistedDefinition.type);
        ServerLevel level = LeaderboardService.get().resolveLevel(server, persistedDefinition);
        if (level != null) {
            DisplayManager.ensureAndUpdateDisplays(level, persistedDefinition, snapshot);
            persistedDefinition.lastRefreshEpochMs = snapshot.calculatedAtEpochMs();
        }
        LeaderboardSavedData.markDirty(server);
    }

    /**
     * excludeId is null on creation, so every saved leaderboard in the same dimension is checked
     * for overlap.
     */
    private static void validate(MinecraftServer server, LeaderboardProvisionDefinition definition, String excludeId) {
        ServerLevel level = server.getLevel(ResourceKeyUtil.fromString(definition.dimension()));
        if (level == null) {
            throw new IllegalArgumentException("Dimension is not loaded on this server: " + definition.dimension());
        }

        // Only BOARD mode gets the size, plane and block checks; every mode gets the overlap
        // check.
        if (definition.mode() == LeaderboardDefinition.DisplayMode.BOARD) {
            validateBoardArea(level, definition);
        }

        validateNoOverlap(server, definition, excludeId);
    }

    /**
     * Width and height come from the definition and are not compared with the box here; both must
     * lie in 2..5 inclusive.
     */
    private static void validateBoardArea(ServerLevel level, LeaderboardProvisionDefinition definition) {
        BlockPos min = definition.min();
        BlockPos max = definition.max();
        int width = definition.width();
        int height = definition.height();
        if (width < 2 || width > 5) {
            throw new IllegalArgumentException("Board width must be between 2 and 5 blocks for '" + definition.id() + "'.");
        }
        if (height < 2 || height > 5) {
            throw new IllegalArgumentException("Board height must be between 2 and 5 blocks for '" + definition.id() + "'.");
        }
        // A facing on the X axis needs a box one block thick in X, and a facing on the Z axis one
        // block thick in Z; a facing on the Y axis gets no plane check.
        if (definition.mountedFacing().getAxis() == Direction.Axis.X && min.getX() != max.getX()) {
            throw new IllegalArgumentException("Board '" + definition.id() + "' must stay on a single X plane.");
        }
        if (definition.mountedFacing().getAxis() == Direction.Axis.Z && min.getZ() != max.getZ()) {
            throw new IllegalArgumentException("Board '" + definition.id() + "' must stay on a single Z plane.");
        }

        // Bounds are sorted per axis, so swapped corners still scan the same box; e.g. (13,66,5)
        // to (10,64,5) facing north scans 4 × 3 × 1 = 12 blocks.
        for (int y = Math.min(min.getY(), max.getY()); y <= Math.max(min.getY(), max.getY()); y++) {
            for (int x = Math.min(min.getX(), max.getX()); x <= Math.max(min.getX(), max.getX()); x++) {
                for (int z = Math.min(min.getZ(), max.getZ()); z <= Math.max(min.getZ(), max.getZ()); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        throw new IllegalArgumentException("Board '" + definition.id() + "' contains air at " + pos + '.');
                    }
                    // Each block must present a sturdy face in the mounted direction, not only be
                    // solid somewhere.
                    if (!state.isFaceSturdy(level, pos, definition.mountedFacing())) {
                        throw new IllegalArgumentException("Board '" + definition.id() + "' is not sturdy at " + pos + " for face " + definition.mountedFacing().getName() + '.');
                    }
                }
            }
        }
    }

    /**
     * Keys are excluded ignoring case, while dimensions must match as exact strings.
     */
    private static void validateNoOverlap(MinecraftServer server, LeaderboardProvisionDefinition definition, String excludeId) {
        for (LeaderboardDefinition existing : LeaderboardStorage.getAll(server)) {
            if (excludeId != null && existing.key.equalsIgnoreCase(excludeId)) {
                continue;
            }
            if (!existing.dimension.equals(definition.dimension())) {
                continue;
            }
            if (intersects(existing.min, existing.max, definition.min(), definition.max())) {
                throw new IllegalArgumentException("Leaderboard '" + definition.id() + "' overlaps existing leaderboard '" + existing.key + "'.");
            }
        }
    }

    /**
     * Box test with inclusive bounds on all three axes; x ranges 0..2 and 2..4 overlap at x = 2,
     * while 0..2 and 3..5 do not.
     */
    private static boolean intersects(BlockPos aMin, BlockPos aMax, BlockPos bMin, BlockPos bMax) {
        int aMinX = Math.min(aMin.getX(), aMax.getX());
        int aMinY = Math.min(aMin.getY(), aMax.getY());
        int aMinZ = Math.min(aMin.getZ(), aMax.getZ());
        int aMaxX = Math.max(aMin.getX(), aMax.getX());
        int aMaxY = Math.max(aMin.getY(), aMax.getY());
        int aMaxZ = Math.max(aMin.getZ(), aMax.getZ());

        int bMinX = Math.min(bMin.getX(), bMax.getX());
        int bMinY = Math.min(bMin.getY(), bMax.getY());
        int bMinZ = Math.min(bMin.getZ(), bMax.getZ());
        int bMaxX = Math.max(bMin.getX(), bMax.getX());
        int bMaxY = Math.max(bMin.getY(), bMax.getY());
        int bMaxZ = Math.max(bMin.getZ(), bMax.getZ());

        return aMinX <= bMaxX && aMaxX >= bMinX
                && aMinY <= bMaxY && aMaxY >= bMinY
                && aMinZ <= bMaxZ && aMaxZ >= bMinZ;
    }

    /**
     * Locale.ROOT keeps the key independent of the server's default locale, whose casing rules can
     * differ.
     */
    private static String normalize(String id) {
        return id.toLowerCase(Locale.ROOT);
    }

    /**
     * ensureLeaderboardExists can give CREATED, SKIPPED_EXISTING or SUPPRESSED; only update gives
     * UPDATED.
     */
    public enum OperationStatus {
        CREATED,
        SKIPPED_EXISTING,
        SUPPRESSED,
        UPDATED
    }

    /**
     * For SUPPRESSED the definition is built fresh from the input and is not saved; for
     * SKIPPED_EXISTING it is the saved one.
     */
    public record CreationResult(OperationStatus status, LeaderboardDefinition definition) {
        public static CreationResult created(LeaderboardDefinition definition) {
            return new CreationResult(OperationStatus.CREATED, definition);
        }

        public static CreationResult skipped(LeaderboardDefinition definition) {
            return new CreationResult(OperationStatus.SKIPPED_EXISTING, definition);
        }

        public static CreationResult updated(LeaderboardDefinition definition) {
            return new CreationResult(OperationStatus.UPDATED, definition);
        }

        public static CreationResult suppressed(LeaderboardDefinition definition) {
            return new CreationResult(OperationStatus.SUPPRESSED, definition);
        }
    }

    /**
     * Counts per outcome plus the number of definitions handed in; SUPPRESSED outcomes and
     * failures have no counter of their own.
     */
    public record ImportResult(int created, int skipped, int updated, int total) {
    }

    /**
     * removed comes from the saved-data removal; existed tells whether a saved entry was found at
     * all.
     */
    public record RemovalResult(boolean removed, boolean existed) {
    }
}
