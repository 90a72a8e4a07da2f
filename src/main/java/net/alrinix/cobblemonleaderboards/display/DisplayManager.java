/*
 * Keeps each leaderboard's in-world display in step with its latest snapshot, in one of two forms
 * chosen by the definition's display mode. Hologram mode uses a vertical stack of invisible armor
 * stands whose custom names are the header, the ranking rows and the footer. Board mode uses a
 * single marker armor stand that carries an NBT payload describing the whole board. Event
 * leaderboards go through the same helpers after converting to a display definition with
 * toDisplayDefinition. Spawned entity ids are stored on the definition, so footer-only refreshes
 * can find the footer stand again. Owner-tagged preview boards are tracked per dimension in static
 * sets: they are seeded once by a scan of the level and then pruned on each
 * updateAndCleanupPreviews pass.
 */
package net.alrinix.cobblemonleaderboards.display;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.client.BoardLayout;
import net.alrinix.cobblemonleaderboards.config.LeaderboardsConfig;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStatus;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardEntry;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardSnapshot;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.alrinix.cobblemonleaderboards.network.NetworkDatabaseService;
import net.alrinix.cobblemonleaderboards.service.ClientBoardCapabilityTracker;
import net.alrinix.cobblemonleaderboards.text.ServerText;
import net.alrinix.cobblemonleaderboards.world.LeaderboardBoardEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DisplayManager {
    /**
     * Tag added to every hologram line and matched, together with the payload key, when sweeping
     * for board markers, so removal can find stands whose ids were never recorded.
     */
    public static final String ENTITY_TAG = "cobblemon_leaderboards_display";
    /**
     * Marks preview markers; a preview also carries its owner's UUID string as a second tag, which
     * resolvePreviewOwner parses back.
     */
    public static final String PREVIEW_TAG = "cobblemon_leaderboards_preview";
    /**
     * Volatile, so a toggle made on one thread is seen by the next buildEntries call on any other
     * thread.
     */
    private static volatile boolean debugFakeEntriesEnabled = false;
    /**
     * Prefix of strings built by encodeTranslatable: the key follows it, then each argument after
     * a '|' separator.
     */
    private static final String TRANSLATABLE_PREFIX = "tr:";
    /**
     * Preview marker ids for each dimension; entries are added by trackPreview and hydratePreviews
     * and removed once the entity is gone, discarded or no longer tagged.
     */
    private static final Map<ResourceKey<Level>, Set<UUID>> previewIdsByLevel = new HashMap<>();
    /**
     * Dimensions already scanned by hydratePreviews; Set.add returning false there is what skips a
     * repeat scan.
     */
    private static final Set<ResourceKey<Level>> hydratedPreviewLevels = new HashSet<>();
    /**
     * Base reach used by shouldRefreshDisplays; the display's largest extent is added to it.
     */
    private static final double ACTIVE_REFRESH_RANGE_BLOCKS = 192.0;

    private DisplayManager() {
    }

    /**
     * Hologram path: gathers the stands listed in displayEntityIds, rebuilds the whole stack when
     * the count is wrong, then repositions every line and rewrites its text. Board-mode
     * definitions are handed to ensureAndUpdateBoard instead.
     */
    public static void ensureAndUpdateDisplays(ServerLevel level, LeaderboardDefinition def, LeaderboardSnapshot snapshot) {
        if (def.mode == LeaderboardDefinition.DisplayMode.BOARD) {
            ensureAndUpdateBoard(level, def, snapshot);
            return;
        }

        // Ids whose entity is not loaded, or is not an armor stand, are skipped, so the list can
        // end up shorter than displayEntityIds.
        List<ArmorStand> displays = new ArrayList<>();
        for (UUID id : def.displayEntityIds) {
            Entity e = level.getEntity(id);
            if (e instanceof ArmorStand stand) {
                displays.add(stand);
            }
        }

        // One header stand, the visible rows, and one footer stand; for example 5 visible rows
        // need 7 stands.
        int required = 1 + computeHologramVisibleRows(def) + 1;
        // Any count mismatch clears everything and respawns the full stack. Stands are never
        // reused piecemeal, which keeps the list order fixed: header at index 0, rows next, footer
        // last.
        if (displays.size() != required) {
            removeAll(level, def);
            displays.clear();
            def.displayEntityIds.clear();
            for (int i = 0; i < required; i++) {
                ArmorStand stand = spawnHologramLine(level);
                displays.add(stand);
                def.displayEntityIds.add(stand.getUUID());
            }
        }

        // Positions are set before text is written, and updateText relies on the list having
        // exactly the size computed above.
        updateTransformsHologram(def, displays);
        updateText(level, def, snapshot, displays);
    }

    /**
     * Event counterpart of ensureAndUpdateDisplays; it writes ids to the event definition but
     * sizes and positions the stack from the converted display definition.
     */
    public static void ensureAndUpdateEventDisplays(
            ServerLevel level,
            EventLeaderboardDefinition def,
            LeaderboardSnapshot snapshot,
            EventLeaderboardStatus status
    ) {
        // Built once and used for mode, row count and layout, so every step here reads the same
        // settings.
        LeaderboardDefinition displayDefinition = def.toDisplayDefinition();
        if (displayDefinition.mode == LeaderboardDefinition.DisplayMode.BOARD) {
            ensureAndUpdateEventBoard(level, def, snapshot, status);
            return;
        }

        List<ArmorStand> displays = new ArrayList<>();
        for (UUID id : def.displayEntityIds) {
            Entity entity = level.getEntity(id);
            if (entity instanceof ArmorStand armorStand) {
                displays.add(armorStand);
            }
        }

        // The row count comes from the converted definition, matching what updateEventText and
        // updateEventFootersOnly later compute for the footer index.
        int required = 1 + computeHologramVisibleRows(displayDefinition) + 1;
        if (displays.size() != required) {
            removeAll(level, displayDefinition);
            displays.clear();
            def.displayEntityIds.clear();
            for (int i = 0; i < required; i++) {
                ArmorStand armorStand = spawnHologramLine(level);
                displays.add(armorStand);
                def.displayEntityIds.add(armorStand.getUUID());
            }
        }

        updateTransformsHologram(displayDefinition, displays);
        updateEventText(level, def, snapshot, status, displays);
        // Runs last, so whatever copyRuntimeFrom carries over reflects the removal and rebuild
        // done above on the converted definition.
        def.copyRuntimeFrom(displayDefinition);
    }

    /**
     * Rewrites only the footer stand, for example to refresh its countdown between full snapshot
     * updates. Board mode returns at once because its footer is part of the payload.
     */
    public static void updateFootersOnly(ServerLevel level, LeaderboardDefinition def) {
        if (def.mode == LeaderboardDefinition.DisplayMode.BOARD) {
            return;
        }

        int visibleRows = computeHologramVisibleRows(def);
        // The footer sits right after the header and the rows; with 4 rows the footer index is 5.
        int footerIndex = 1 + visibleRows;
        // Guards against a stack that has not been built yet or is shorter than the current row
        // count; in that case nothing is written.
        if (def.displayEntityIds.size() > footerIndex) {
            Entity e = level.getEntity(def.displayEntityIds.get(footerIndex));
            if (e instanceof ArmorStand stand) {
                setCustomNameIfChanged(stand, buildRefreshFooterComponent(level, def), true);
            }
        }
    }

    /**
     * Event counterpart of updateFootersOnly; the footer text depends on the event status passed
     * in.
     */
    public static void updateEventFootersOnly(ServerLevel level, EventLeaderboardDefinition def, EventLeaderboardStatus status) {
        if (def.mode == LeaderboardDefinition.DisplayMode.BOARD) {
            return;
        }

        // Row count from the converted definition, so the footer index matches the stack built by
        // ensureAndUpdateEventDisplays.
        LeaderboardDefinition displayDefinition = def.toDisplayDefinition();
        int visibleRows = computeHologramVisibleRows(displayDefinition);
        int footerIndex = 1 + visibleRows;
        if (def.displayEntityIds.size() > footerIndex) {
            Entity entity = level.getEntity(def.displayEntityIds.get(footerIndex));
            if (entity instanceof ArmorStand armorStand) {
                setCustomNameIfChanged(armorStand, buildEventFooterComponent(level, def, status), true);
            }
        }
    }

    /**
     * Spawns a temporary board preview seen only through its marker payload, tagged with the owner
     * so it can be cleared or expired later.
     */
    public static void showBoardPreview(ServerLevel level, UUID owner, LeaderboardDefinition def, String title, String subtitle) {
        // Done first, so a new preview replaces the owner's previous one rather than stacking on
        // top of it.
        clearBoardPreview(level, owner);
        // The same visibility gate as a real board; if it fails, the owner is left with no preview
        // at all.
        if (!ClientBoardCapabilityTracker.shouldDisplayBoard(level, displayCenter(def), displayWidth(def), displayHeight(def), displayDepth(def))) {
            return;
        }

        // createMarker may return null, and then no preview is made.
        ArmorStand preview = BoardMarkerHelper.createMarker(level);
        if (preview == null) {
            return;
        }

        // The owner UUID is stored as a plain tag; updateAndCleanupPreviews later parses it back
        // to find the player.
        preview.addTag(PREVIEW_TAG);
        preview.addTag(owner.toString());
        applyBoardPosition(preview, def);
        // The payload is set before the entity is added to the level, so the marker never exists
        // without it.
        BoardMarkerHelper.setPayload(preview, buildPreviewPayload(owner, def, title, subtitle));
        level.addFreshEntity(preview);
        trackPreview(level, preview.getUUID());
    }

    /**
     * Discards every tracked preview that carries both the preview tag and this owner's tag; other
     * owners' previews are kept.
     */
    public static void clearBoardPreview(ServerLevel level, UUID owner) {
        hydratePreviews(level);
        String ownerTag = owner.toString();
        Set<UUID> previewIds = previewIds(level);
        if (previewIds.isEmpty()) {
            return;
        }
        // Iterates over a copy because ids are removed from the live set inside the loop.
        for (UUID previewId : new ArrayList<>(previewIds)) {
            Entity entity = level.getEntity(previewId);
            if (entity instanceof ArmorStand previewStand) {
                // A tracked stand that belongs to someone else stays tracked; only this owner's
                // stands are discarded and dropped.
                if (previewStand.getTags().contains(PREVIEW_TAG) && previewStand.getTags().contains(ownerTag)) {
                    previewStand.discard();
                    previewIds.remove(previewId);
                }
                continue;
            }
            // Reached when the id no longer resolves to an armor stand, so the stale id is pruned.
            previewIds.remove(previewId);
        }
    }

    /**
     * Periodic pass over tracked previews. A preview is discarded when it has no payload, its
     * owner is offline or unsupported, it has expired, or the board gate fails; otherwise its
     * countdown footer is refreshed.
     */
    public static void updateAndCleanupPreviews(ServerLevel level, long now) {
        hydratePreviews(level);
        Set<UUID> previewIds = previewIds(level);
        if (previewIds.isEmpty()) {
            return;
        }

        // Iterates over a copy since removals happen mid-loop.
        for (UUID previewId : new ArrayList<>(previewIds)) {
            Entity entityRef = level.getEntity(previewId);
            if (!(entityRef instanceof ArmorStand entity)) {
                previewIds.remove(previewId);
                continue;
            }
            if (!entity.getTags().contains(PREVIEW_TAG)) {
                previewIds.remove(previewId);
                continue;
            }

            // A preview without a usable payload cannot be rendered, so it is discarded rather
            // than kept.
            CompoundTag payload = BoardMarkerHelper.getPayload(entity);
            if (payload == null || payload.isEmpty()) {
                entity.discard();
                previewIds.remove(previewId);
                continue;
            }
            // The owner must be online and still pass ClientBoardCapabilityTracker.isSupported,
            // otherwise the preview is removed.
            ServerPlayer owner = resolvePreviewOwner(level, entity);
            if (owner == null || !ClientBoardCapabilityTracker.isSupported(owner)) {
                entity.discard();
                previewIds.remove(previewId);
                continue;
            }
            // A stored expiry of 0 or less never triggers removal here. With expiresAt = 1000 and
            // now = 1000 the preview is discarded, because the check uses >=.
            long expiresAt = payload.getLong("previewExpiresAt");
            if (expiresAt > 0L && now >= expiresAt) {
                entity.discard();
                previewIds.remove(previewId);
                continue;
            }
            // Checks visibility against the board size stored in the payload, with each value
            // floored at 1 so a zero or missing int does not pass a zero size.
            if (!ClientBoardCapabilityTracker.shouldDisplayBoard(level, entity.position(), Math.max(1, payload.getInt("width")), Math.max(1, payload.getInt("height")), Math.max(1, payload.getInt("width")))) {
                entity.discard();
                previewIds.remove(previewId);
                continue;
            }
            // Clamped at 0. When expiresAt is 0, this gives 0 rather than a negative duration.
            long remainingMs = Math.max(0L, expiresAt - now);
            String newFooter = encodeTranslatable("cobblemon_leaderboards.board.preview.footer", LeaderboardsConfig.formatDurationMs(remainingMs));
            // The payload is rewritten only when the formatted countdown text changes. The edit
            // goes into a copy that is stored through setPayload, so the tag returned by
            // getPayload is not changed in place.
            if (!newFooter.equals(payload.getString("footer"))) {
                CompoundTag copy = payload.copy();
                copy.putString("footer", newFooter);
                BoardMarkerHelper.setPayload(entity, copy);
            }
        }
    }

    /**
     * One hologram line: no gravity so it stays where teleported, an invisible body, and a visible
     * name as the only thing shown. It throws if the entity type cannot be created.
     */
    private static ArmorStand spawnHologramLine(ServerLevel level) {
        ArmorStand stand = EntityType.ARMOR_STAND.create(level);
        if (stand == null) {
            throw new IllegalStateException("ArmorStand entity type failed to create.");
        }
        stand.setNoGravity(true);
        stand.setInvisible(true);
        stand.setCustomNameVisible(true);
        stand.addTag(ENTITY_TAG);
        level.addFreshEntity(stand);
        return stand;
    }

    /**
     * Removes every display entity for a definition, in both hologram and board mode, and empties
     * its id list.
     */
    public static void removeAll(ServerLevel level, LeaderboardDefinition def) {
        // The chunks covering the display are requested first, so the id lookups below can find
        // stands there.
        ensureDisplayChunksLoaded(level, def);

        // First pass: entities recorded by id, whatever their type.
        for (UUID id : def.displayEntityIds) {
            Entity e = level.getEntity(id);
            if (e != null) {
                e.discard();
            }
        }
        def.displayEntityIds.clear();

        // Second pass sweeps a box grown by 6 blocks around the display for stands with the
        // display tag and a matching key, catching markers whose ids were not recorded.
        AABB box = aabbFrom(def.min, def.max).inflate(6.0);
        for (ArmorStand e : level.getEntitiesOfClass(ArmorStand.class, box)) {
            if (e.getTags().contains(ENTITY_TAG) && BoardMarkerHelper.matchesKey(e, def.key)) {
                e.discard();
            }
        }
    }

    /**
     * Grid size is worked out from the board's width and height alone; capacity bounds how many
     * lines a payload carries.
     */
    private static BoardLayout.GridDimensions computeBoardGrid(LeaderboardDefinition def) {
        return BoardLayout.maxGridForBoard(def.width(), def.height());
    }

    /**
     * Holograms above 10 lines pack two entries per row. After clamping, 10 lines give 10 rows,
     * while 15 lines give (15+1)/2 = 8 rows and 16 lines give 8 rows.
     */
    private static int computeHologramVisibleRows(LeaderboardDefinition def) {
        int lineCount = LeaderboardDefinition.clampHologramLineCount(def.hologramLineCount);
        return lineCount <= 10 ? lineCount : (lineCount + 1) / 2;
    }

    /**
     * Board path: keeps exactly one keyed marker stand near the display with an up-to-date
     * payload, or removes it when the board gate fails.
     */
    private static void ensureAndUpdateBoard(ServerLevel level, LeaderboardDefinition def, LeaderboardSnapshot snapshot) {
        // When the board should not be shown, any marker for this key is removed and no new one is
        // created.
        if (!ClientBoardCapabilityTracker.shouldDisplayBoard(level, displayCenter(def), displayWidth(def), displayHeight(def), displayDepth(def))) {
            removeBoardEntity(level, def.key, aabbFrom(def.min, def.max).inflate(6.0));
            return;
        }

        // Search for keyed markers in the bounds grown by 6 blocks; the first match is kept and
        // each later one is discarded at once.
        ArmorStand existing = null;
        boolean duplicateFound = false;
        AABB search = aabbFrom(def.min, def.max).inflate(6.0);
        List<ArmorStand> boards = level.getEntitiesOfClass(ArmorStand.class, search);
        for (ArmorStand b : boards) {
            if (b.getTags().contains(ENTITY_TAG) && BoardMarkerHelper.matchesKey(b, def.key)) {
                if (existing == null) {
                    existing = b;
                } else {
                    duplicateFound = true;
                    b.discard();
                }
            }
        }

        // After a duplicate the first marker is also dropped, so the board is always rebuilt from
        // one fresh entity instead of trusting a survivor.
        if (duplicateFound) {
            if (existing != null) {
                existing.discard();
                existing = null;
            }
            CobblemonLeaderboards.LOGGER.warn(
                    "Detected duplicate leaderboard board entities for key '{}'. Rebuilding display entity.",
                    def.key
            );
        }

        // New marker: position and payload are set before addFreshEntity, and its id becomes the
        // only entry in displayEntityIds.
        if (existing == null) {
            existing = BoardMarkerHelper.createMarker(level);
            if (existing == null) {
                return;
            }
            applyBoardPosition(existing, def);
            CompoundTag newPayload = buildBoardPayload(def, snapshot);
            BoardMarkerHelper.setPayload(existing, newPayload);
            level.addFreshEntity(existing);
            setBoardDisplayId(def, existing.getUUID());
            return;
        }

        // The position is reapplied every time, so changes in size, facing or bounds move an
        // existing marker.
        applyBoardPosition(existing, def);
        CompoundTag newPayload = buildBoardPayload(def, snapshot);
        CompoundTag previousPayload = BoardMarkerHelper.getPayload(existing);
        // The payload is written only when it differs, so an unchanged board is not reset on every
        // refresh.
        if (!Objects.equals(previousPayload, newPayload)) {
            BoardMarkerHelper.setPayload(existing, newPayload);
        }
        setBoardDisplayId(def, existing.getUUID());
    }

    /**
     * Event version of ensureAndUpdateBoard. It matches markers by displayKey() and builds the
     * payload with event status and timing, while position and size come from the converted
     * definition.
     */
    private static void ensureAndUpdateEventBoard(
            ServerLevel level,
            EventLeaderboardDefinition def,
            LeaderboardSnapshot snapshot,
            EventLeaderboardStatus status
    ) {
        // Used for the gate only; positioning below converts again with toDisplayDefinition.
        LeaderboardDefinition displayDefinition = def.toDisplayDefinition();
        if (!ClientBoardCapabilityTracker.shouldDisplayBoard(level, displayCenter(displayDefinition), displayWidth(displayDefinition), displayHeight(displayDefinition), displayDepth(displayDefinition))) {
            removeBoardEntity(level, def.displayKey(), aabbFrom(def.min, def.max).inflate(6.0));
            return;
        }

        ArmorStand existing = null;
        boolean duplicateFound = false;
        AABB search = aabbFrom(def.min, def.max).inflate(6.0);
        List<ArmorStand> boards = level.getEntitiesOfClass(ArmorStand.class, search);
        for (ArmorStand board : boards) {
            if (board.getTags().contains(ENTITY_TAG) && BoardMarkerHelper.matchesKey(board, def.displayKey())) {
                if (existing == null) {
                    existing = board;
                } else {
                    duplicateFound = true;
                    board.discard();
                }
            }
        }

        if (duplicateFound) {
            if (existing != null) {
                existing.discard();
                existing = null;
            }
            CobblemonLeaderboards.LOGGER.warn(
                    "Detected duplicate event leaderboard board entities for key '{}'. Rebuilding display entity.",
                    def.displayKey()
            );
        }

        if (existing == null) {
            existing = BoardMarkerHelper.createMarker(level);
            if (existing == null) {
                return;
            }
            applyBoardPosition(existing, def.toDisplayDefinition());
            CompoundTag newPayload = buildEventBoardPayload(def, snapshot, status);
            BoardMarkerHelper.setPayload(existing, newPayload);
            level.addFreshEntity(existing);
            setBoardDisplayId(def, existing.getUUID());
            return;
        }

        applyBoardPosition(existing, def.toDisplayDefinition());
        CompoundTag newPayload = buildEventBoardPayload(def, snapshot, status);
        CompoundTag previousPayload = BoardMarkerHelper.getPayload(existing);
        if (!Objects.equals(previousPayload, newPayload)) {
            BoardMarkerHelper.setPayload(existing, newPayload);
        }
        setBoardDisplayId(def, existing.getUUID());
    }

    /**
     * Leaves the list untouched when it already holds exactly this one id; otherwise it replaces
     * the contents with that single id.
     */
    private static void setBoardDisplayId(LeaderboardDefinition def, UUID displayId) {
        if (def.displayEntityIds.size() == 1 && def.displayEntityIds.getFirst().equals(displayId)) {
            return;
        }
        def.displayEntityIds.clear();
        def.displayEntityIds.add(displayId);
    }

    private static void setBoardDisplayId(EventLeaderboardDefinition def, UUID displayId) {
        if (def.displayEntityIds.size() == 1 && def.displayEntityIds.getFirst().equals(displayId)) {
            return;
        }
        def.displayEntityIds.clear();
        def.displayEntityIds.add(displayId);
    }

    /**
     * Builds the board payload: one line string per grid cell, a translatable header and subtitle,
     * plus style and refresh timing for the live footer.
     */
    private static CompoundTag buildBoardPayload(LeaderboardDefinition def, LeaderboardSnapshot snapshot) {
        BoardLayout.GridDimensions grid = computeBoardGrid(def);
        int columns = grid.columns();
        int rows = grid.rows();
        int total = grid.capacity();
        ListTag lines = new ListTag();
        // At most grid-capacity entries; fewer when the snapshot is shorter.
        List<LeaderboardLineData> entries = buildEntries(snapshot, total);
        // Takes the later of the definition's last refresh and the snapshot's calculation time, so
        // a newer snapshot moves the refresh time forward even if the definition lags.
        long displayRefreshEpochMs = Math.max(def.lastRefreshEpochMs, snapshot.calculatedAtEpochMs());

        // Pads to full capacity with empty strings; for example capacity 10 with 4 entries gives 4
        // formatted lines and 6 blanks, keeping the list length fixed for the grid.
        for (int i = 0; i < total; i++) {
            if (i < entries.size()) {
                LeaderboardLineData entry = entries.get(i);
                lines.add(StringTag.valueOf(formatLine(snapshot.type(), entry.rank(), entry.name(), entry.value())));
            } else {
                lines.add(StringTag.valueOf(""));
            }
        }

        // The anchor is the corner block chosen by mounted facing; the same one applyBoardPosition
        // uses, so payload and entity position agree.
        BlockPos anchorPos = computeAnchor(def.min, def.max, def.mountedFacing);
        CompoundTag payload = LeaderboardBoardEntity.buildPayload(
                def.key,
                def.facing,
                anchorPos,
                def.width(),
                def.height(),
                columns,
                rows,
                encodeTranslatable("cobblemon_leaderboards.board.header.title"),
                encodeTranslatable(snapshot.type().translationKey()),
                "",
                lines
        );
        // The footer text is left empty above; the refresh time and interval stored here are
        // provided for rendering it live.
        payload.put("style", def.boardStyle.toTag());
        payload.putLong("lastRefreshEpochMs", displayRefreshEpochMs);
        payload.putLong("refreshIntervalMs", LeaderboardsConfig.refreshIntervalMs());
        payload.putBoolean("liveFooter", true);
        return payload;
    }

    /**
     * Event payload: the same grid and lines as buildBoardPayload, with the event name in the
     * title and event status and start/end times for an event-mode live footer.
     */
    private static CompoundTag buildEventBoardPayload(
            EventLeaderboardDefinition def,
            LeaderboardSnapshot snapshot,
            EventLeaderboardStatus status
    ) {
        LeaderboardDefinition displayDefinition = def.toDisplayDefinition();
        BoardLayout.GridDimensions grid = computeBoardGrid(displayDefinition);
        int columns = grid.columns();
        int rows = grid.rows();
        int total = grid.capacity();
        ListTag lines = new ListTag();
        List<LeaderboardLineData> entries = buildEntries(snapshot, total);
        long displayRefreshEpochMs = Math.max(def.lastRefreshEpochMs, snapshot.calculatedAtEpochMs());

        for (int i = 0; i < total; i++) {
            if (i < entries.size()) {
                LeaderboardLineData entry = entries.get(i);
                lines.add(StringTag.valueOf(formatLine(snapshot.type(), entry.rank(), entry.name(), entry.value())));
            } else {
                lines.add(StringTag.valueOf(""));
            }
        }

        BlockPos anchorPos = computeAnchor(def.min, def.max, def.mountedFacing);
        CompoundTag payload = LeaderboardBoardEntity.buildPayload(
                def.displayKey(),
                def.facing,
                anchorPos,
                def.width(),
                def.height(),
                columns,
                rows,
                encodeTranslatable("cobblemon_leaderboards.event.board.title", def.displayName),
                encodeTranslatable(snapshot.type().translationKey()),
                "",
                lines
        );
        payload.put("style", def.boardStyle.toTag());
        payload.putLong("lastRefreshEpochMs", displayRefreshEpochMs);
        payload.putLong("refreshIntervalMs", LeaderboardsConfig.refreshIntervalMs());
        payload.putBoolean("liveFooter", true);
        // Selects the event footer variant; eventStatus holds the enum constant name.
        payload.putString("liveFooterMode", "event");
        payload.putString("eventStatus", status.name());
        payload.putLong("eventStartEpochMs", def.startEpochMs);
        payload.putLong("eventEndEpochMs", def.endEpochMs);
        return payload;
    }

    /**
     * Preview payload: instead of scores it holds a fixed set of instruction lines, keyed by owner
     * so it never matches a real board's key.
     */
    private static CompoundTag buildPreviewPayload(UUID owner, LeaderboardDefinition def, String title, String subtitle) {
        BoardLayout.GridDimensions grid = computeBoardGrid(def);
        int columns = grid.columns();
        int rows = grid.rows();
        int total = grid.capacity();
        ListTag lines = new ListTag();

        // Eight fixed lines; a grid with fewer cells cuts them off, and one with more pads with
        // blanks.
        String[] previewLines = new String[]{
                encodeTranslatable("cobblemon_leaderboards.board.preview.line.preview_only"),
                encodeTranslatable("cobblemon_leaderboards.board.preview.line.mirror"),
                encodeTranslatable("cobblemon_leaderboards.board.preview.line.refacing"),
                encodeTranslatable("cobblemon_leaderboards.board.preview.line.remount"),
                encodeTranslatable("cobblemon_leaderboards.board.preview.line.resize"),
                encodeTranslatable("cobblemon_leaderboards.board.preview.line.move"),
                encodeTranslatable("cobblemon_leaderboards.board.preview.line.create"),
                encodeTranslatable("cobblemon_leaderboards.board.preview.line.hide")
        };
        for (int i = 0; i < total; i++) {
            lines.add(StringTag.valueOf(i < previewLines.length ? previewLines[i] : ""));
        }

        BlockPos anchorPos = computeAnchor(def.min, def.max, def.mountedFacing);
        // The title is used as given, while the subtitle is wrapped in a translatable template.
        // The initial footer shows the full preview duration, and updateAndCleanupPreviews later
        // rewrites it.
        CompoundTag payload = LeaderboardBoardEntity.buildPayload(
                "preview:" + owner,
                def.facing,
                anchorPos,
                def.width(),
                def.height(),
                columns,
                rows,
                title,
                encodeTranslatable("cobblemon_leaderboards.board.preview.subtitle", subtitle),
                encodeTranslatable("cobblemon_leaderboards.board.preview.footer", LeaderboardsConfig.formatDurationMs(LeaderboardsConfig.previewDurationMs())),
                lines
        );
        payload.put("style", def.boardStyle.toTag());
        // Absolute expiry time compared against now in updateAndCleanupPreviews; liveFooter is
        // false because the footer string itself is kept current.
        payload.putLong("previewExpiresAt", System.currentTimeMillis() + LeaderboardsConfig.previewDurationMs());
        payload.putBoolean("liveFooter", false);
        return payload;
    }

    /**
     * Places the marker at the board's centre, just in front of the mounted face. It starts at the
     * anchor block centre, moves half the extra width along the face's right-hand axis and half
     * the extra height up, then 0.501 blocks out along the face normal.
     */
    private static void applyBoardPosition(ArmorStand entity, LeaderboardDefinition def) {
        Direction face = def.mountedFacing;
        int w = def.width();
        int h = def.height();
        // computeAnchor picks the corner the right vector steps away from, for example maxX for
        // SOUTH, where right is -X, so the width offset stays inside the bounds.
        BlockPos anchorPos = computeAnchor(def.min, def.max, face);
        Vec3 normal = Vec3.atLowerCornerOf(face.getNormal()).normalize();
        Vec3 forward = normal.scale(0.501);
        // Vertical or unexpected facings fall back to +X as the horizontal axis.
        Vec3 right = switch (face) {
            case NORTH -> new Vec3(1.0, 0.0, 0.0);
            case SOUTH -> new Vec3(-1.0, 0.0, 0.0);
            case EAST -> new Vec3(0.0, 0.0, 1.0);
            case WEST -> new Vec3(0.0, 0.0, -1.0);
            default -> new Vec3(1.0, 0.0, 0.0);
        };

        // For a NORTH-mounted board 3 wide and 2 tall, this adds 1.0 along +X, 0.5 up and 0.501
        // toward -Z from the anchor centre.
        Vec3 center = Vec3.atCenterOf(anchorPos)
                .add(right.scale((w - 1) * 0.5))
                .add(0.0, (h - 1) * 0.5, 0.0)
                .add(forward);
        entity.setPos(center.x, center.y, center.z);
    }

    /**
     * Discards every tagged stand in the search box whose payload key matches; used when the board
     * gate fails.
     */
    private static void removeBoardEntity(ServerLevel level, String key, AABB search) {
        for (ArmorStand entity : level.getEntitiesOfClass(ArmorStand.class, search)) {
            if (entity.getTags().contains(ENTITY_TAG) && BoardMarkerHelper.matchesKey(entity, key)) {
                entity.discard();
            }
        }
    }

    /**
     * The midpoint of the two corner block centres; min and max may be given in either order.
     */
    private static Vec3 displayCenter(LeaderboardDefinition def) {
        return Vec3.atCenterOf(def.min).add(Vec3.atCenterOf(def.max)).scale(0.5);
    }

    /**
     * Inclusive block extents, so bounds from x=3 to x=5 give a width of 3.
     */
    private static double displayWidth(LeaderboardDefinition def) {
        return Math.abs(def.max.getX() - def.min.getX()) + 1.0;
    }

    private static double displayHeight(LeaderboardDefinition def) {
        return Math.abs(def.max.getY() - def.min.getY()) + 1.0;
    }

    private static double displayDepth(LeaderboardDefinition def) {
        return Math.abs(def.max.getZ() - def.min.getZ()) + 1.0;
    }

    /**
     * Writes hologram names. The header shows the leaderboard type, each row stand gets its line
     * or an empty, hidden name, and the footer shows refresh timing.
     */
    private static void updateText(ServerLevel level, LeaderboardDefinition def, LeaderboardSnapshot snapshot, List<ArmorStand> displays) {
        ArmorStand header = displays.getFirst();
        setCustomNameIfChanged(
                header,
                ServerText.literal("cobblemon_leaderboards.hologram.header", ServerText.leaderboardType(snapshot.type())),
                true
        );

        // May return fewer lines than visible rows when the snapshot has fewer entries.
        List<MutableComponent> bodyLines = buildHologramComponents(snapshot, def.hologramLineCount);
        int visibleRows = computeHologramVisibleRows(def);
        for (int i = 0; i < visibleRows; i++) {
            ArmorStand stand = displays.get(i + 1);
            if (i < bodyLines.size()) {
                setCustomNameIfChanged(stand, bodyLines.get(i), true);
            } else {
                // Rows with no data are blanked and hidden, so names left over from a longer
                // earlier snapshot do not linger.
                setCustomNameIfChanged(stand, Component.empty(), false);
            }
        }

        // The footer index matches updateFootersOnly: after the header and all visible rows.
        ArmorStand footer = displays.get(1 + visibleRows);
        setCustomNameIfChanged(footer, buildRefreshFooterComponent(level, def), true);
    }

    /**
     * Event version of updateText; the header adds the event name and the footer depends on event
     * status.
     */
    private static void updateEventText(
            ServerLevel level,
            EventLeaderboardDefinition def,
            LeaderboardSnapshot snapshot,
            EventLeaderboardStatus status,
            List<ArmorStand> displays
    ) {
        ArmorStand header = displays.getFirst();
        setCustomNameIfChanged(
                header,
                ServerText.literal(
                        "cobblemon_leaderboards.event.hologram.header",
                        Component.literal(def.displayName),
                        ServerText.leaderboardType(snapshot.type())
                ),
                true
        );

        List<MutableComponent> bodyLines = buildHologramComponents(snapshot, def.hologramLineCount);
        int visibleRows = computeHologramVisibleRows(def.toDisplayDefinition());
        for (int i = 0; i < visibleRows; i++) {
            ArmorStand armorStand = displays.get(i + 1);
            if (i < bodyLines.size()) {
                setCustomNameIfChanged(armorStand, bodyLines.get(i), true);
            } else {
                setCustomNameIfChanged(armorStand, Component.empty(), false);
            }
        }

        ArmorStand footer = displays.get(1 + visibleRows);
        setCustomNameIfChanged(footer, buildEventFooterComponent(level, def, status), true);
    }

    private static void updateTransformsHologram(LeaderboardDefinition def, List<ArmorStand> displays) {
        BlockPos base = def.min;
        Vec3 basePos = new Vec3(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
        int visibleRows = computeHologramVisibleRows(def);
        // Vertical spacing between hologram lines, in blocks.
        double lineStep = 0.25;

        ArmorStand header = displays.getFirst();
        // Above the top row by one step; the top row is at visibleRows + 1 steps.
        Vec3 headerPos = basePos.add(0.0, (visibleRows + 2) * lineStep, 0.0);
        setTransform(header, headerPos, Direction.SOUTH);

        for (int i = 0; i < visibleRows; i++) {
            ArmorStand stand = displays.get(i + 1);
            // The first row is highest, each next one step lower, ending one step above the
            // footer.
            Vec3 pos = basePos.add(0.0, (visibleRows - i + 1) * lineStep, 0.0);
            setTransform(stand, pos, Direction.SOUTH);
        }

        ArmorStand footer = displays.get(visibleRows + 1);
        // The footer is the lowest line, one step above the base block.
        Vec3 footerPos = basePos.add(0.0, lineStep, 0.0);
        setTransform(footer, footerPos, Direction.SOUTH);
    }

    /**
     * Moves a stand with teleportTo and resets yaw and pitch to 0, whatever facing is passed in.
     */
    private static void setTransform(ArmorStand stand, Vec3 pos, Direction facing) {
        stand.teleportTo(pos.x, pos.y, pos.z);
        stand.setYRot(0.0F);
        stand.setXRot(0.0F);
    }

    /**
     * Turns a snapshot into up to requestedCount ranked lines with 1-based ranks; a negative count
     * is treated as 0.
     */
    private static List<LeaderboardLineData> buildEntries(LeaderboardSnapshot snapshot, int requestedCount) {
        int total = Math.max(0, requestedCount);
        List<LeaderboardLineData> entries = new ArrayList<>(total);

        // Debug mode ignores the snapshot and fills every slot. For total 3 it gives Player01 with
        // 21, Player02 with 14 and Player03 with 7; ranks below 10 are zero-padded in the name.
        if (debugFakeEntriesEnabled()) {
            for (int i = 0; i < total; i++) {
                int rank = i + 1;
                String name = "Player" + (rank < 10 ? "0" + rank : rank);
                BigInteger value = BigInteger.valueOf((total - i) * 7L);
                entries.add(new LeaderboardLineData(rank, name, value));
            }
            return entries;
        }

        // Real data is cut to whichever is smaller, the request or the snapshot size. Ranks come
        // from list position, not from the entries.
        int limit = Math.min(total, snapshot.entries().size());
        for (int i = 0; i < limit; i++) {
            LeaderboardEntry entry = snapshot.entries().get(i);
            entries.add(new LeaderboardLineData(i + 1, entry.name(), entry.value()));
        }
        return entries;
    }

    /**
     * Builds hologram row components. Up to 10 lines use one entry per row; above that, entries
     * are split into a left column (the first half) and a right column (the rest), one pair per
     * row.
     */
    private static List<MutableComponent> buildHologramComponents(LeaderboardSnapshot snapshot, int requestedCount) {
        int lineCount = LeaderboardDefinition.clampHologramLineCount(requestedCount);
        List<LeaderboardLineData> entries = buildEntries(snapshot, lineCount);
        List<MutableComponent> lines = new ArrayList<>();

        if (lineCount <= 10) {
            for (LeaderboardLineData entry : entries) {
                lines.add(formatLineComponent(snapshot.type(), entry));
            }
            return lines;
        }

        // For 15 lines this gives 8 rows; row 0 pairs entries 0 and 8, while row 7 holds only
        // entry 7 since index 15 does not exist.
        int rows = (lineCount + 1) / 2;
        for (int row = 0; row < rows; row++) {
            MutableComponent line = Component.empty();
            if (row < entries.size()) {
                line.append(formatLineComponent(snapshot.type(), entries.get(row)));
            }

            // The right column starts right after the left column's rows, not by interleaving.
            int rightIndex = rows + row;
            if (rightIndex < entries.size()) {
                // The separator is added only when a left entry is present, so a right-only row
                // has no leading divider.
                if (!line.getString().isEmpty()) {
                    line.append(Component.literal("   |   ").withStyle(ChatFormatting.DARK_GRAY));
                }
                line.append(formatLineComponent(snapshot.type(), entries.get(rightIndex)));
            }

            // Rows left empty because entries ran out are omitted, so the result can be shorter
            // than rows; updateText blanks the unused stands.
            if (!line.getString().isEmpty()) {
                lines.add(line);
            }
        }

        return lines;
    }

    /**
     * Styles the top three ranks: gold, gray and a fixed RGB colour; other ranks are unstyled.
     */
    private static MutableComponent formatLineComponent(LeaderboardType type, LeaderboardLineData entry) {
        MutableComponent text = Component.literal(formatLine(type, entry.rank(), entry.name(), entry.value()));
        if (entry.rank() == 1) {
            return text.withStyle(ChatFormatting.GOLD);
        }
        if (entry.rank() == 2) {
            return text.withStyle(ChatFormatting.GRAY);
        }
        if (entry.rank() == 3) {
            return text.withStyle(Style.EMPTY.withColor(0xCD7F32));
        }
        return text;
    }

    /**
     * Single line layout shared by boards and holograms, for example "#1 Name : " followed by the
     * type's formatted value.
     */
    private static String formatLine(LeaderboardType type, int rank, String name, BigInteger value) {
        return "#" + rank + " " + name + " : " + type.formatValue(value);
    }

    /**
     * Block-inclusive box from two corners in any order; corners (0,64,0) and (2,66,0) give x
     * 0..3, y 64..67, z 0..1.
     */
    private static AABB aabbFrom(BlockPos a, BlockPos b) {
        int minX = Math.min(a.getX(), b.getX());
        int minY = Math.min(a.getY(), b.getY());
        int minZ = Math.min(a.getZ(), b.getZ());
        int maxX = Math.max(a.getX(), b.getX()) + 1;
        int maxY = Math.max(a.getY(), b.getY()) + 1;
        int maxZ = Math.max(a.getZ(), b.getZ()) + 1;
        return new AABB(
                new Vec3(minX, minY, minZ),
                new Vec3(maxX, maxY, maxZ)
        );
    }

    /**
     * True when at least one player in the level is within reach of the display's centre. The
     * reach is the base range plus the display's largest extent, so a 3×2×1 display uses radius
     * 195 and compares squared distances against 38025.
     */
    public static boolean shouldRefreshDisplays(ServerLevel level, LeaderboardDefinition def) {
        Vec3 center = Vec3.atCenterOf(def.min).add(Vec3.atCenterOf(def.max)).scale(0.5);
        double width = Math.abs(def.max.getX() - def.min.getX()) + 1.0;
        double height = Math.abs(def.max.getY() - def.min.getY()) + 1.0;
        double depth = Math.abs(def.max.getZ() - def.min.getZ()) + 1.0;
        double radius = ACTIVE_REFRESH_RANGE_BLOCKS + Math.max(width, Math.max(height, depth));
        double maxDistanceSquared = radius * radius;

        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center) <= maxDistanceSquared) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fixed, very large box used only by hydratePreviews to scan every armor stand the level
     * returns for it.
     */
    private static AABB fullLevelBox() {
        return new AABB(-3.0E7, -1024.0, -3.0E7, 3.0E7, 4096.0, 3.0E7);
    }

    /**
     * Requests each chunk under the display's horizontal bounds before entities are looked up
     * there.
     */
    private static void ensureDisplayChunksLoaded(ServerLevel level, LeaderboardDefinition def) {
        int minX = Math.min(def.min.getX(), def.max.getX());
        int minZ = Math.min(def.min.getZ(), def.max.getZ());
        int maxX = Math.max(def.min.getX(), def.max.getX());
        int maxZ = Math.max(def.min.getZ(), def.max.getZ());

        // Shift by 4 gives the chunk coordinate and rounds down for negatives too: x from -5 to 20
        // covers chunks -1 to 1.
        int minChunkX = minX >> 4;
        int minChunkZ = minZ >> 4;
        int maxChunkX = maxX >> 4;
        int maxChunkZ = maxZ >> 4;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                level.getChunk(chunkX, chunkZ);
            }
        }
    }

    /**
     * Also marks the dimension as scanned, so hydratePreviews will not rescan it later.
     */
    private static void trackPreview(ServerLevel level, UUID previewId) {
        previewIds(level).add(previewId);
        hydratedPreviewLevels.add(level.dimension());
    }

    /**
     * Finds the preview owner from the first tag that parses as a UUID; it returns null if none
     * parses or that player is not online.
     */
    private static ServerPlayer resolvePreviewOwner(ServerLevel level, Entity entity) {
        for (String tag : entity.getTags()) {
            if (PREVIEW_TAG.equals(tag)) {
                continue;
            }
            // Tags that are not UUIDs throw IllegalArgumentException and are skipped.
            try {
                UUID ownerId = UUID.fromString(tag);
                return level.getServer().getPlayerList().getPlayer(ownerId);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * Lazily creates the per-dimension set, so callers always get a live, modifiable set.
     */
    private static Set<UUID> previewIds(ServerLevel level) {
        return previewIdsByLevel.computeIfAbsent(level.dimension(), ignored -> new HashSet<>());
    }

    /**
     * Seeds tracking once per dimension from armor stands already in the level, so previews that
     * exist before any tracking call can still be cleared or expired.
     */
    private static void hydratePreviews(ServerLevel level) {
        ResourceKey<Level> dimension = level.dimension();
        // Set.add returns false when the dimension was already scanned, which makes every later
        // call return at once.
        if (!hydratedPreviewLevels.add(dimension)) {
            return;
        }

        Set<UUID> previewIds = previewIds(level);
        // Only stands that carry both the preview tag and a payload are tracked; cleanup later
        // decides what to discard.
        for (ArmorStand entity : level.getEntitiesOfClass(ArmorStand.class, fullLevelBox())) {
            if (entity.getTags().contains(PREVIEW_TAG) && BoardMarkerHelper.getPayload(entity) != null) {
                previewIds.add(entity.getUUID());
            }
        }
    }

    /**
     * Picks the board's starting corner at minimum Y. SOUTH takes maxX with minZ, WEST takes minX
     * with maxZ, and any other facing takes the minimum corner, matching the right vectors in
     * applyBoardPosition.
     */
    private static BlockPos computeAnchor(BlockPos min, BlockPos max, Direction facing) {
        int minX = Math.min(min.getX(), max.getX());
        int minY = Math.min(min.getY(), max.getY());
        int minZ = Math.min(min.getZ(), max.getZ());
        int maxX = Math.max(min.getX(), max.getX());
        int maxZ = Math.max(min.getZ(), max.getZ());
        return switch (facing) {
            case SOUTH -> new BlockPos(maxX, minY, minZ);
            case WEST -> new BlockPos(minX, minY, maxZ);
            default -> new BlockPos(minX, minY, minZ);
        };
    }

    /**
     * Footer text for hologram leaderboards: global-scope boards use the network service's footer,
     * and others show time since the last refresh, time until the next, and the interval.
     */
    private static Component buildRefreshFooterComponent(ServerLevel level, LeaderboardDefinition def) {
        // The global path is used only when the level has a server; otherwise it falls through to
        // the local timing footer.
        if (def.scope == LeaderboardScope.GLOBAL && level.getServer() != null) {
            return NetworkDatabaseService.get().buildPermanentFooter(level.getServer(), def.type);
        }
        long lastRefreshEpochMs = def.lastRefreshEpochMs;
        long now = System.currentTimeMillis();
        long interval = LeaderboardsConfig.refreshIntervalMs();
        String every = LeaderboardsConfig.formatDurationMs(interval);

        // A last refresh of 0 or less means it has never run, so only the interval is shown.
        if (lastRefreshEpochMs <= 0L) {
            return ServerText.literal("cobblemon_leaderboards.footer.never", every);
        }

        // With a 60 s interval and a refresh 45 s ago this shows 45 s since and 15 s next. Once
        // past the interval, next stays at 0 instead of going negative.
        long since = Math.max(0L, now - lastRefreshEpochMs);
        long nextIn = Math.max(0L, interval - since);
        String sinceText = LeaderboardsConfig.formatDurationMs(since);
        String nextText = LeaderboardsConfig.formatDurationMs(nextIn);
        return ServerText.literal("cobblemon_leaderboards.footer.updated", sinceText, nextText, every);
    }

    private static String encodeRefreshFooter(long lastRefreshEpochMs) {
        long now = System.currentTimeMillis();
        long interval = LeaderboardsConfig.refreshIntervalMs();
        String every = LeaderboardsConfig.formatDurationMs(interval);

        if (lastRefreshEpochMs <= 0L) {
            return encodeTranslatable("cobblemon_leaderboards.footer.never", every);
        }

        long since = Math.max(0L, now - lastRefreshEpochMs);
        long nextIn = Math.max(0L, interval - since);
        return encodeTranslatable(
                "cobblemon_leaderboards.footer.updated",
                LeaderboardsConfig.formatDurationMs(since),
                LeaderboardsConfig.formatDurationMs(nextIn),
                every
        );
    }

    /**
     * Event hologram footer by status: PLANNED counts down to the start and ACTIVE counts down to
     * the end, both clamped at 0, while ENDED and DISABLED use fixed text.
     */
    private static Component buildEventFooterComponent(
            ServerLevel level,
            EventLeaderboardDefinition def,
            EventLeaderboardStatus status
    ) {
        long now = System.currentTimeMillis();
        return switch (status) {
            case PLANNED -> ServerText.literal(
                    "cobblemon_leaderboards.event.footer.planned",
                    LeaderboardsConfig.formatCompactDurationMs(Math.max(0L, def.startEpochMs - now))
            );
            case ACTIVE -> ServerText.literal(
                    "cobblemon_leaderboards.event.footer.active",
                    LeaderboardsConfig.formatCompactDurationMs(Math.max(0L, def.endEpochMs - now))
            );
            case ENDED -> ServerText.literal("cobblemon_leaderboards.event.footer.ended");
            case DISABLED -> ServerText.literal("cobblemon_leaderboards.event.footer.disabled");
        };
    }

    private static String encodeEventFooter(EventLeaderboardDefinition def, EventLeaderboardStatus status) {
        long now = System.currentTimeMillis();
        return switch (status) {
            case PLANNED -> encodeTranslatable(
                    "cobblemon_leaderboards.event.footer.planned",
                    LeaderboardsConfig.formatCompactDurationMs(Math.max(0L, def.startEpochMs - now))
            );
            case ACTIVE -> encodeTranslatable(
                    "cobblemon_leaderboards.event.footer.active",
                    LeaderboardsConfig.formatCompactDurationMs(Math.max(0L, def.endEpochMs - now))
            );
            case ENDED -> encodeTranslatable("cobblemon_leaderboards.event.footer.ended");
            case DISABLED -> encodeTranslatable("cobblemon_leaderboards.event.footer.disabled");
        };
    }

    /**
     * Builds the "tr:" + key string, adding each argument after a '|' and writing null as empty;
     * key "a.b" with arguments 5 and null gives "tr:a.b|5|".
     */
    private static String encodeTranslatable(String key, Object... args) {
        StringBuilder builder = new StringBuilder(TRANSLATABLE_PREFIX).append(key);
        for (Object arg : args) {
            builder.append('|').append(arg == null ? "" : arg);
        }
        return builder.toString();
    }

    /**
     * Calls each setter only when the value actually differs, so unchanged lines do not re-set
     * entity data on every refresh.
     */
    private static void setCustomNameIfChanged(ArmorStand armorStand, Component component, boolean visible) {
        if (!Objects.equals(armorStand.getCustomName(), component)) {
            armorStand.setCustomName(component);
        }
        if (armorStand.isCustomNameVisible() != visible) {
            armorStand.setCustomNameVisible(visible);
        }
    }

    /**
     * When true, buildEntries produces generated rows in place of snapshot data for both boards
     * and holograms.
     */
    public static boolean debugFakeEntriesEnabled() {
        return debugFakeEntriesEnabled;
    }

    public static void setDebugFakeEntriesEnabled(boolean enabled) {
        debugFakeEntriesEnabled = enabled;
    }

    /**
     * One display row: 1-based rank, player name and raw value, which formatLine formats through
     * the leaderboard type.
     */
    private record LeaderboardLineData(int rank, String name, BigInteger value) {
    }

}
