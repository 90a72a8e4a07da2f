/*
 * Implements the "/eventleaderboard" command tree, which requires permission level 2 and manages
 * time-boxed event leaderboards. Most handlers look up a definition by id, change it in place,
 * mark event storage dirty and ask EventLeaderboardService to refresh that one definition so its
 * display matches. Creation and import choose a placement: board mode uses the player's two-corner
 * wall selection, and hologram mode uses a column at the player's feet. Facings for both come from
 * where the player is looking. Global-scope events also go through NetworkDatabaseService for
 * import, archive and purge. Each handler returns 1 on success, or 0 after sending its own failure
 * message.
 */
package net.alrinix.cobblemonleaderboards.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alrinix.cobblemonleaderboards.config.LeaderboardsConfig;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardSavedData;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStatsSavedData;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStatus;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStorage;
import net.alrinix.cobblemonleaderboards.leaderboard.BoardStyle;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.alrinix.cobblemonleaderboards.network.GlobalEventDefinitionRecord;
import net.alrinix.cobblemonleaderboards.network.NetworkDatabaseService;
import net.alrinix.cobblemonleaderboards.network.NetworkSyncStateSavedData;
import net.alrinix.cobblemonleaderboards.persist.LeaderboardStorage;
import net.alrinix.cobblemonleaderboards.selection.Selection;
import net.alrinix.cobblemonleaderboards.selection.SelectionManager;
import net.alrinix.cobblemonleaderboards.service.ClientBoardCapabilityTracker;
import net.alrinix.cobblemonleaderboards.service.EventLeaderboardService;
import net.alrinix.cobblemonleaderboards.state.ModState;
import net.alrinix.cobblemonleaderboards.text.ServerText;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public final class EventLeaderboardCommands {
    /**
     * The shared selection manager from ModState; create reads the player's pos1/pos2 wall
     * selection from it in board mode.
     */
    private static final SelectionManager SELECTIONS = ModState.selections();
    /**
     * Reach in blocks for the look raycast in resolveBoardMountedFacing; a block face farther than
     * 20 blocks away does not influence the chosen facing.
     */
    private static final double LOOK_RANGE = 20.0D;
    /**
     * The regex tries the alternatives left to right, so each unit's longer words come before its
     * shorter forms; otherwise "min" would match "m" and leave "in" as a gap.
     */
    private static final Pattern DURATION_TOKEN = Pattern.compile("(\\d+)\\s*(days|day|d|hours|hour|hrs|hr|h|minutes|minute|mins|min|m|seconds|second|secs|sec|s)", Pattern.CASE_INSENSITIVE);
    /**
     * Renders epoch milliseconds in the server's default time zone; the trailing "O" adds the
     * localized zone offset, so readers in other zones can interpret the times.
     */
    private static final DateTimeFormatter DISPLAY_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss O").withZone(ZoneId.systemDefault());

    private EventLeaderboardCommands() {
    }

    /**
     * Builds one Brigadier tree whose root carries the permission check, so every subcommand
     * inherits it. Several literals are aliases for the same handler: remove and archive call
     * archive, importglobal and cloneglobal call importGlobal, and addtime and extend call
     * addTime. The purge and import ids get no suggestions, because suggestEventIds lists only
     * in-game definitions. In create, display_name is parsed with string(), so quoted names may
     * contain spaces. The trailing scope literal is optional and defaults to "local". Hologram
     * line counts outside 3..20 are rejected by the argument before setHologramLines runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, Commands.CommandSelection environment) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("eventleaderboard")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx.getSource())))
                .then(Commands.literal("info")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(suggestEventIds())
                                .executes(ctx -> info(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(suggestEventIds())
                                .executes(ctx -> archive(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("archive")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(suggestEventIds())
                                .executes(ctx -> archive(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("purge")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(ctx -> purge(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("scope")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(suggestEventIds())
                                .then(Commands.argument("scope", StringArgumentType.word())
                                        .executes(ctx -> setScope(ctx.getSource(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "scope"))))))
                .then(Commands.literal("disable")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(suggestEventIds())
                                .executes(ctx -> disable(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("importglobal")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(ctx -> importGlobal(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("cloneglobal")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(ctx -> importGlobal(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("addtime")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(suggestEventIds())
                                .then(Commands.argument("duration", StringArgumentType.word())
                                        .executes(ctx -> addTime(ctx.getSource(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "duration"))))))
                .then(Commands.literal("extend")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(suggestEventIds())
                                .then(Commands.argument("duration", StringArgumentType.word())
                                        .executes(ctx -> addTime(ctx.getSource(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "duration"))))))
                .then(Commands.literal("refresh")
                        .executes(ctx -> refreshAll(ctx.getSource()))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(suggestEventIds())
                                .executes(ctx -> refreshOne(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("holo")
                        .then(Commands.literal("lines")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(suggestEventIds())
                                        .executes(ctx -> hologramLinesInfo(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(3, 20))
                                                .executes(ctx -> setHologramLines(ctx.getSource(), StringArgumentType.getString(ctx, "id"), IntegerArgumentType.getInteger(ctx, "count")))))))
                .then(Commands.literal("create")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.argument("display_name", StringArgumentType.string())
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .suggests(suggestEventTypes())
                                                .then(Commands.argument("mode", StringArgumentType.word())
                                                        .suggests(suggestModes())
                                                        .then(Commands.argument("duration", StringArgumentType.word())
                                                                .executes(ctx -> create(ctx.getSource(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "display_name"), StringArgumentType.getString(ctx, "type"), StringArgumentType.getString(ctx, "mode"), "local", StringArgumentType.getString(ctx, "duration")))
                                                                .then(Commands.literal("local")
                                                                        .executes(ctx -> create(ctx.getSource(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "display_name"), StringArgumentType.getString(ctx, "type"), StringArgumentType.getString(ctx, "mode"), "local", StringArgumentType.getString(ctx, "duration"))))
                                                                .then(Commands.literal("global")
                                                                        .executes(ctx -> create(ctx.getSource(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "display_name"), StringArgumentType.getString(ctx, "type"), StringArgumentType.getString(ctx, "mode"), "global", StringArgumentType.getString(ctx, "duration"))))))))));

        // Registering the assembled root adds the whole tree to the dispatcher at once; branches
        // added to the builder after this call would not be registered.
        dispatcher.register(root);
    }

    /**
     * Reads event storage again on each suggestion request, so ids created or removed since
     * registration are reflected straight away.
     */
    private static SuggestionProvider<CommandSourceStack> suggestEventIds() {
        return (ctx, builder) -> {
            for (EventLeaderboardDefinition definition : EventLeaderboardStorage.getAll(ctx.getSource().getServer())) {
                builder.suggest(definition.id);
            }
            return builder.buildFuture();
        };
    }

    /**
     * Offers only types that pass the same two checks parseEventType applies, so a suggested type
     * is never rejected for availability or event support.
     */
    private static SuggestionProvider<CommandSourceStack> suggestEventTypes() {
        return (ctx, builder) -> {
            for (LeaderboardType type : LeaderboardType.values()) {
                if (type.isAvailable() && type.supportsEventLeaderboards()) {
                    builder.suggest(type.commandId());
                }
            }
            return builder.buildFuture();
        };
    }

    /**
     * Suggests exactly the two words parseMode accepts; parseMode also accepts other letter cases
     * of them.
     */
    private static SuggestionProvider<CommandSourceStack> suggestModes() {
        return (ctx, builder) -> {
            builder.suggest("hologram");
            builder.suggest("board");
            return builder.buildFuture();
        };
    }

    /**
     * Changes an existing definition's scope. All checks run before the field is written, so a
     * rejected change leaves the definition and its display untouched.
     */
    private static int setScope(CommandSourceStack source, String id, String scopeRaw) {
        MinecraftServer server = source.getServer();
        EventLeaderboardDefinition definition = EventLeaderboardStorage.findById(server, id);
        if (definition == null) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.unknown_id", id));
            return 0;
        }

        LeaderboardScope scope = LeaderboardScope.parse(scopeRaw);
        // A request for the current scope succeeds without marking storage dirty or refreshing, so
        // repeating the command has no side effects.
        if (definition.scope == scope) {
            source.sendSuccess(() -> Component.literal("Event leaderboard scope unchanged: " + id + " -> " + scope.commandId()), false);
            return 1;
        }

        // These two global-scope checks mirror the ones in create, so a definition cannot reach a
        // global combination by a later scope change that create would have refused.
        if (scope == LeaderboardScope.GLOBAL && !definition.type.supportsGlobalLeaderboards()) {
            source.sendFailure(Component.literal("This statistic does not support global PostgreSQL event leaderboards yet: " + definition.type.displayName()));
            return 0;
        }
        if (scope == LeaderboardScope.GLOBAL && definition.mode == LeaderboardDefinition.DisplayMode.BOARD) {
            source.sendFailure(Component.literal("Global event boards are not supported yet. Use a global event hologram instead."));
            return 0;
        }

        // The order is mutate, then markDirty so the saved data is persisted, then refreshOne so
        // the display is rebuilt from the new scope.
        definition.scope = scope;
        EventLeaderboardStorage.markDirty(server);
        EventLeaderboardService.get().refreshOne(server, definition);
        source.sendSuccess(() -> Component.literal("Event leaderboard scope updated: " + id + " -> " + scope.commandId()), true);
        return 1;
    }

    /**
     * Copies a definition held by the network database service into this server as a global
     * hologram at the caller's feet. The id must be free in both regular and event leaderboard
     * storage, and the record must already be available from the service; otherwise the command
     * fails with a hint to wait for the network refresh.
     */
    private static int importGlobal(CommandSourceStack source, String id) throws CommandSyntaxException {
        MinecraftServer server = source.getServer();
        // Regular and event leaderboards are checked together because both creation paths in this
        // class treat an id as taken if either store has it.
        if (EventLeaderboardStorage.exists(server, id) || LeaderboardStorage.exists(server, id)) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.id_exists", id));
            return 0;
        }

        GlobalEventDefinitionRecord record = NetworkDatabaseService.get().getGlobalEventDefinition(server, id);
        if (record == null) {
            source.sendFailure(Component.literal("No cached global event definition found for id: " + id + ". Wait for the network refresh, then try again."));
            return 0;
        }

        // A player is needed to provide the position and facing; getPlayerOrException throws
        // CommandSyntaxException for non-player sources such as the console.
        ServerPlayer player = source.getPlayerOrException();
        if (!(player.level() instanceof ServerLevel playerLevel)) {
            source.sendFailure(Component.literal("Invalid world."));
            return 0;
        }

        // The area runs from the feet block to four blocks above, giving a 1-wide, 5-tall column.
        // The mounted face is the side facing back toward the player. For example, a player
        // looking north gets SOUTH mounted and SOUTH facing, while a player looking east gets WEST
        // mounted, which defaultFacingForMounted flips to EAST.
        BlockPos base = player.blockPosition();
        WallArea area = WallArea.from(base, base.above(4));
        Direction mountedFacing = resolveHorizontalFacing(player.getDirection().getOpposite());
        Direction facing = defaultFacingForMounted(mountedFacing);

        // Mode is forced to HOLOGRAM and scope to GLOBAL. Name, type, line count, start, end,
        // enabled flag and creation time all come from the shared record, so every server
        // importing it shows the same window; only the placement is local.
        EventLeaderboardDefinition definition = new EventLeaderboardDefinition(
                record.eventId(),
                record.displayName(),
                playerLevel.dimension().location().toString(),
                area.min,
                area.max,
                facing,
                mountedFacing,
                record.type(),
                LeaderboardDefinition.DisplayMode.HOLOGRAM,
                record.hologramLineCount(),
                BoardStyle.defaults(),
                0L,
                new ArrayList<>(),
                record.startEpochMs(),
                record.endEpochMs(),
                record.enabled(),
                record.createdAtEpochMs(),
                LeaderboardScope.GLOBAL
        );

        EventLeaderboardSavedData.get(server).add(definition);
        // An explicit timestamp is passed so the first render judges the event window against the
        // moment of import.
        EventLeaderboardService.get().refreshOne(server, definition, System.currentTimeMillis());

        source.sendSuccess(() -> Component.literal("Imported global event hologram: " + id + " | synced by shared event id"), true);
        return 1;
    }

    /**
     * Validation runs in a fixed order: player source, free id, stat type, display mode, global
     * restrictions, duration, then placement. Each failing step returns 0 before anything is
     * stored, so a rejected create leaves no partial definition behind.
     */
    private static int create(CommandSourceStack source, String id, String displayName, String typeRaw, String modeRaw, String scopeRaw, String durationRaw) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        MinecraftServer server = source.getServer();

        if (LeaderboardStorage.exists(server, id) || EventLeaderboardStorage.exists(server, id)) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.id_exists", id));
            return 0;
        }

        // parseEventType and parseMode send their own failure messages, so a null here only needs
        // to end the command.
        LeaderboardType type = parseEventType(source, typeRaw);
        if (type == null) {
            return 0;
        }

        LeaderboardDefinition.DisplayMode mode = parseMode(source, modeRaw);
        if (mode == null) {
            return 0;
        }

        // scopeRaw can only be "local" or "global" here, because the command tree passes one of
        // those two literals.
        LeaderboardScope scope = LeaderboardScope.parse(scopeRaw);
        if (scope == LeaderboardScope.GLOBAL && !type.supportsGlobalLeaderboards()) {
            source.sendFailure(Component.literal("This statistic does not support global PostgreSQL event leaderboards yet: " + type.displayName()));
            return 0;
        }
        if (scope == LeaderboardScope.GLOBAL && mode == LeaderboardDefinition.DisplayMode.BOARD) {
            source.sendFailure(Component.literal("Global event boards are not supported yet. Use a global event hologram instead."));
            return 0;
        }

        // parseDuration returns -1 for malformed input, and a well-formed zero such as "0m" gives
        // 0; the <= 0 test rejects both.
        long durationMs = parseDuration(durationRaw);
        if (durationMs <= 0L) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.invalid_duration", durationRaw));
            return 0;
        }

        // The event window starts now. For example, a duration of "1d" sets endEpochMs to now +
        // 86,400,000.
        long now = System.currentTimeMillis();
        long startEpochMs = now;
        long endEpochMs = now + durationMs;

        // getOrCreate always returns a Selection, but the selection is only read in the board
        // branch below.
        Selection selection = SELECTIONS.getOrCreate(player);
        WallArea area;
        Direction mountedFacing;
        Direction facing;
        ServerLevel level;
        // Board mode requires a capable client, a complete selection in a server world, a size of
        // 2 to 5 blocks on both sides, a sturdy solid wall and no overlap with any stored
        // leaderboard.
        if (mode == LeaderboardDefinition.DisplayMode.BOARD) {
            // Returns 0 without a failure message of its own; informing the player is left to
            // notifyClientRequired.
            if (!ClientBoardCapabilityTracker.isSupported(player)) {
                ClientBoardCapabilityTracker.notifyClientRequired(player);
                return 0;
            }

            if (!selection.isComplete()) {
                source.sendFailure(Component.literal("Selection incomplete. Use the wand or /leaderboard pos1 and /leaderboard pos2."));
                return 0;
            }
            if (!(selection.level() instanceof ServerLevel selectionLevel)) {
                source.sendFailure(Component.literal("Invalid world."));
                return 0;
            }
            level = selectionLevel;
            // resolveBoardArea reports size errors itself; it is called before the facing is
            // resolved because the facing depends on the area's normal axis.
            area = resolveBoardArea(source, selection);
            if (area == null) {
                return 0;
            }
            // Facing is resolved before the surface check because validateBoardSurface tests each
            // block's sturdiness on this specific face.
            mountedFacing = resolveBoardMountedFacing(player, selection, area);
            if (!validateBoardSurface(source, level, area, mountedFacing)) {
                return 0;
            }
            // A null exclude id means every existing event definition counts, which is correct for
            // a brand-new id.
            if (hasOverlap(server, level, area, null)) {
                source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.overlap"));
                return 0;
            }
            facing = defaultFacingForMounted(mountedFacing);
        } else {
            // Hologram placement uses the same feet-to-four-above column and facing rules as
            // importGlobal.
            if (!(player.level() instanceof ServerLevel playerLevel)) {
                source.sendFailure(Component.literal("Invalid world."));
                return 0;
            }
            level = playerLevel;
            BlockPos base = player.blockPosition();
            area = WallArea.from(base, base.above(4));
            mountedFacing = resolveHorizontalFacing(player.getDirection().getOpposite());
            facing = defaultFacingForMounted(mountedFacing);
        }

        // A new event always starts enabled, with 10 hologram lines, default board style, and a
        // creation time equal to its start time.
        EventLeaderboardDefinition definition = new EventLeaderboardDefinition(
                id,
                displayName,
                level.dimension().location().toString(),
                area.min,
                area.max,
                facing,
                mountedFacing,
                type,
                mode,
                10,
                BoardStyle.defaults(),
                0L,
                new ArrayList<>(),
                startEpochMs,
                endEpochMs,
                true,
                now,
                scope
        );

        EventLeaderboardSavedData.get(server).add(definition);
        EventLeaderboardService.get().refreshOne(server, definition, now);
        // Clears the selection preview only after a successful create; a failed create keeps the
        // preview so the player can adjust it and retry.
        SelectionPreviewHelper.clear(player);
        source.sendSuccess(() -> ServerText.literal("cobblemon_leaderboards.event.message.created", definition.id, definition.displayName, ServerText.leaderboardType(definition.type)), true);
        return 1;
    }

    /**
     * Sends a header followed by one chat message per definition; an empty store produces only the
     * "none" message.
     */
    private static int list(CommandSourceStack source) {
        List<EventLeaderboardDefinition> definitions = EventLeaderboardStorage.getAll(source.getServer());
        if (definitions.isEmpty()) {
            source.sendSuccess(() -> ServerText.literal("cobblemon_leaderboards.event.message.none"), false);
            return 1;
        }

        source.sendSuccess(() -> titleLine("Event Leaderboards", definitions.size() + " total", ChatFormatting.AQUA), false);
        // One timestamp is captured for all entries, so every status in the listing is judged
        // against the same instant.
        long now = System.currentTimeMillis();
        for (EventLeaderboardDefinition definition : definitions) {
            source.sendSuccess(() -> eventListEntry(definition, definition.resolveStatus(now)), false);
        }
        return 1;
    }

    /**
     * Computes the status at the moment of the call and sends one multi-line card.
     */
    private static int info(CommandSourceStack source, String id) {
        EventLeaderboardDefinition definition = EventLeaderboardStorage.findById(source.getServer(), id);
        if (definition == null) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.unknown_id", id));
            return 0;
        }

        source.sendSuccess(() -> eventInfoCard(definition, definition.resolveStatus(System.currentTimeMillis())), false);
        return 1;
    }

    /**
     * Has three paths. An in-game global event is archived in the database first and then removed
     * locally. An in-game local event is only removed locally. An id with no in-game definition is
     * archived directly in the database, which covers events that exist only there.
     */
    private static int archive(CommandSourceStack source, String id) {
        MinecraftServer server = source.getServer();
        EventLeaderboardDefinition definition = EventLeaderboardStorage.findById(server, id);
        if (definition != null && definition.scope == LeaderboardScope.GLOBAL) {
            // The database step comes first; if it fails, nothing local has been removed yet, so
            // the command can be retried.
            NetworkDatabaseService.OperationResult archiveResult = NetworkDatabaseService.get().archiveGlobalEvent(server, definition);
            if (!archiveResult.success()) {
                source.sendFailure(Component.literal("Failed to archive shared PostgreSQL event '" + id + "': " + archiveResult.message()));
                return 0;
            }
            // Displays are removed while the definition is still available; the definition, its
            // stats and its network sync state are then dropped under the same id.
            EventLeaderboardService.get().removeDisplays(server, definition);
            EventLeaderboardStorage.remove(server, definition.id);
            EventLeaderboardStatsSavedData.get(server).remove(definition.id);
            NetworkSyncStateSavedData.get(server).clearEvent(definition.id);
            source.sendSuccess(() -> Component.literal("Global event archived and removed in-game: " + id), true);
            return 1;
        }
        // A local-scope definition never touches the database; it gets the same four cleanup steps
        // as the global path.
        if (definition != null) {
            EventLeaderboardService.get().removeDisplays(server, definition);
            EventLeaderboardStorage.remove(server, definition.id);
            EventLeaderboardStatsSavedData.get(server).remove(definition.id);
            NetworkSyncStateSavedData.get(server).clearEvent(definition.id);
            source.sendSuccess(() -> ServerText.literal("cobblemon_leaderboards.event.message.removed", id), true);
            return 1;
        }

        NetworkDatabaseService.OperationResult archiveResult = NetworkDatabaseService.get().archiveGlobalEvent(server, id);
        if (!archiveResult.success()) {
            // Reports the unknown-id message with the database's reason appended in gray, since a
            // missing in-game definition combined with a failed archive usually means the id is
            // unknown everywhere.
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.unknown_id", id).copy().append(Component.literal(" | " + archiveResult.message()).withStyle(ChatFormatting.GRAY)));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Global PostgreSQL event archived: " + id), true);
        return 1;
    }

    /**
     * Permanently deletes archived shared event data. It refuses while an in-game global
     * definition with this id exists, and while the stored record is not archived.
     */
    private static int purge(CommandSourceStack source, String id) {
        MinecraftServer server = source.getServer();
        EventLeaderboardDefinition definition = EventLeaderboardStorage.findById(server, id);
        if (definition != null && definition.scope == LeaderboardScope.GLOBAL) {
            source.sendFailure(Component.literal("Remove/archive the in-game global event first before purging PostgreSQL history: " + id));
            return 0;
        }

        // If the inspection call itself fails, its message is passed straight to the caller and
        // nothing is purged.
        NetworkDatabaseService.OperationResult inspectResult = NetworkDatabaseService.get().getStoredGlobalEventDefinition(server, id, true);
        if (!inspectResult.success()) {
            source.sendFailure(Component.literal(inspectResult.message()));
            return 0;
        }

        // When inspection succeeds but returns no record, the purge is still attempted, and its
        // own result decides the outcome.
        GlobalEventDefinitionRecord record = inspectResult.record();
        if (record != null && !record.archived()) {
            source.sendFailure(Component.literal("Event '" + id + "' is not archived yet. Use /eventleaderboard archive " + id + " first."));
            return 0;
        }

        NetworkDatabaseService.OperationResult purgeResult = NetworkDatabaseService.get().purgeArchivedGlobalEvent(server, id);
        if (!purgeResult.success()) {
            source.sendFailure(Component.literal("Failed to purge archived PostgreSQL event '" + id + "': " + purgeResult.message()));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Archived PostgreSQL event data purged: " + id), true);
        return 1;
    }

    /**
     * Unlike setScope, disabling an already-disabled event is a failure that returns 0 rather than
     * a no-op success.
     */
    private static int disable(CommandSourceStack source, String id) {
        MinecraftServer server = source.getServer();
        EventLeaderboardDefinition definition = EventLeaderboardStorage.findById(server, id);
        if (definition == null) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.unknown_id", id));
            return 0;
        }

        if (!definition.enabled) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.already_disabled", id));
            return 0;
        }

        // Only the enabled flag changes; the time window is kept, and refreshOne re-renders the
        // display with the disabled state.
        definition.enabled = false;
        EventLeaderboardStorage.markDirty(server);
        EventLeaderboardService.get().refreshOne(server, definition);
        source.sendSuccess(() -> ServerText.literal("cobblemon_leaderboards.event.message.disabled", id), true);
        return 1;
    }

    /**
     * Moves only the end time, adding the parsed duration to the current endEpochMs whatever the
     * event's status. For example, an end at 12:00 plus "2h" becomes 14:00.
     */
    private static int addTime(CommandSourceStack source, String id, String durationRaw) {
        MinecraftServer server = source.getServer();
        EventLeaderboardDefinition definition = EventLeaderboardStorage.findById(server, id);
        if (definition == null) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.unknown_id", id));
            return 0;
        }

        long durationMs = parseDuration(durationRaw);
        if (durationMs <= 0L) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.invalid_duration", durationRaw));
            return 0;
        }

        definition.endEpochMs += durationMs;
        EventLeaderboardStorage.markDirty(server);
        EventLeaderboardService.get().refreshOne(server, definition);
        // The message shows the added amount in compact form and the new end time in the server's
        // time zone.
        source.sendSuccess(() -> ServerText.literal("cobblemon_leaderboards.event.message.time_added", id, LeaderboardsConfig.formatCompactDurationMs(durationMs), formatInstant(definition.endEpochMs)), true);
        return 1;
    }

    /**
     * Refreshes every event definition against a single timestamp taken here.
     */
    private static int refreshAll(CommandSourceStack source) {
        EventLeaderboardService.get().refreshAll(source.getServer(), System.currentTimeMillis());
        source.sendSuccess(() -> ServerText.literal("cobblemon_leaderboards.event.message.refreshed_all"), true);
        return 1;
    }

    /**
     * Storage lookup and refresh failures get separate messages, because refreshOne reports
     * through its boolean result.
     */
    private static int refreshOne(CommandSourceStack source, String id) {
        EventLeaderboardDefinition definition = EventLeaderboardStorage.findById(source.getServer(), id);
        if (definition == null) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.unknown_id", id));
            return 0;
        }
        if (!EventLeaderboardService.get().refreshOne(source.getServer(), definition)) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.refresh_failed", id));
            return 0;
        }
        source.sendSuccess(() -> ServerText.literal("cobblemon_leaderboards.event.message.refreshed_one", id), true);
        return 1;
    }

    /**
     * Read-only: reports the stored line count next to the number of rows visibleHologramRows
     * derives from it.
     */
    private static int hologramLinesInfo(CommandSourceStack source, String id) {
        EventLeaderboardDefinition definition = EventLeaderboardStorage.findById(source.getServer(), id);
        if (definition == null) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.unknown_id", id));
            return 0;
        }
        if (definition.mode != LeaderboardDefinition.DisplayMode.HOLOGRAM) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.not_hologram", id));
            return 0;
        }
        // For example, a configured count of 16 gives 8 visible rows.
        int visibleRows = visibleHologramRows(definition.hologramLineCount);
        source.sendSuccess(() -> Component.empty()
                .append(titleLine("Event Hologram", definition.id, ChatFormatting.LIGHT_PURPLE))
                .append(newLine())
                .append(infoLine("Configured", Component.literal(String.valueOf(definition.hologramLineCount)), ChatFormatting.GRAY, ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal("  "))
                .append(infoLine("Visible", Component.literal(String.valueOf(visibleRows)), ChatFormatting.GRAY, ChatFormatting.WHITE)), false);
        return 1;
    }

    /**
     * Only holograms have a line count; boards are rejected with not_hologram.
     */
    private static int setHologramLines(CommandSourceStack source, String id, int count) {
        EventLeaderboardDefinition definition = EventLeaderboardStorage.findById(source.getServer(), id);
        if (definition == null) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.unknown_id", id));
            return 0;
        }
        if (definition.mode != LeaderboardDefinition.DisplayMode.HOLOGRAM) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.not_hologram", id));
            return 0;
        }
        // The argument is already limited to 3..20, but the value is clamped again with the
        // definition's own rule, and the success message reports the stored, clamped count.
        definition.hologramLineCount = LeaderboardDefinition.clampHologramLineCount(count);
        EventLeaderboardStorage.markDirty(source.getServer());
        EventLeaderboardService.get().refreshOne(source.getServer(), definition);
        source.sendSuccess(() -> ServerText.literal("cobblemon_leaderboards.event.message.hologram_lines_updated", id, definition.hologramLineCount), true);
        return 1;
    }

    /**
     * Returns null after sending a failure message. Any exception from LeaderboardType.parse is
     * reported as an invalid stat. An unavailable type gets the availability message, which is
     * checked before event support.
     */
    private static LeaderboardType parseEventType(CommandSourceStack source, String typeRaw) {
        try {
            LeaderboardType type = LeaderboardType.parse(typeRaw);
            if (!type.isAvailable()) {
                source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.requires_cobbledollars"));
                return null;
            }
            if (!type.supportsEventLeaderboards()) {
                source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.unsupported_type", typeRaw));
                return null;
            }
            return type;
        } catch (Exception ignored) {
            source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.invalid_stat", typeRaw));
            return null;
        }
    }

    /**
     * Matches "board" or "hologram" in any letter case; anything else sends invalid_mode and
     * returns null.
     */
    private static LeaderboardDefinition.DisplayMode parseMode(CommandSourceStack source, String modeRaw) {
        if (modeRaw.equalsIgnoreCase("board")) {
            return LeaderboardDefinition.DisplayMode.BOARD;
        }
        if (modeRaw.equalsIgnoreCase("hologram")) {
            return LeaderboardDefinition.DisplayMode.HOLOGRAM;
        }
        source.sendFailure(ServerText.literal("cobblemon_leaderboards.event.message.invalid_mode", modeRaw));
        return null;
    }

    // Parses compact durations such as "1d12h30m"; returns -1 when the input is not fully made of valid tokens.
    private static long parseDuration(String raw) {
        // Null and blank input are rejected before matching, so the token loop never runs on empty
        // input.
        if (raw == null || raw.isBlank()) {
            return -1L;
        }

        // Spaces are removed and the text is lowercased first, so "1D 12H" is parsed the same as
        // "1d12h".
        String normalized = raw.replace(" ", "").toLowerCase(Locale.ROOT);
        Matcher matcher = DURATION_TOKEN.matcher(normalized);
        long totalMs = 0L;
        int consumed = 0;
        // Each token must start exactly where the previous one ended, so any stray character
        // fails. "x1h" fails because its first match starts at 1, not 0.
        while (matcher.find()) {
            if (matcher.start() != consumed) {
                return -1L;
            }
            // Worked example: "1d12h30m" gives 86,400,000 + 43,200,000 + 1,800,000 = 131,400,000
            // ms.
            String unit = matcher.group(2).toLowerCase(Locale.ROOT);
            try {
                // The digit group can exceed the long range, and so can the milliseconds or the
                // sum; either throws and is reported as an invalid duration instead of wrapping.
                long value = Long.parseLong(matcher.group(1));
                totalMs = Math.addExact(totalMs, switch (unit) {
                    case "d", "day", "days" -> Math.multiplyExact(value, 24L * 60L * 60L * 1000L);
                    case "h", "hr", "hrs", "hour", "hours" -> Math.multiplyExact(value, 60L * 60L * 1000L);
                    case "m", "min", "mins", "minute", "minutes" -> Math.multiplyExact(value, 60L * 1000L);
                    case "s", "sec", "secs", "second", "seconds" -> Math.multiplyExact(value, 1000L);
                    // The regex only admits the listed unit words, so this branch exists only to
                    // make the switch expression complete.
                    default -> 0L;
                });
            } catch (ArithmeticException | NumberFormatException ignored) {
                return -1L;
            }
            // Advancing consumed to the end of this match sets the position the next token must
            // start at.
            consumed = matcher.end();
        }
        // Trailing text that is not a token leaves consumed short of the length. For example,
        // "1hx" stops at 2 of 3 and returns -1. Input with no tokens at all also fails here.
        return consumed == normalized.length() ? totalMs : -1L;
    }

    /**
     * Builds the wall from the two selection corners. The message of any IllegalArgumentException
     * thrown by WallArea.from is passed to the player. Both width and height must be between 2 and
     * 5 inclusive.
     */
    private static WallArea resolveBoardArea(CommandSourceStack source, Selection selection) {
        WallArea area;
        try {
            area = WallArea.from(selection.first(), selection.second());
        } catch (IllegalArgumentException ex) {
            source.sendFailure(Component.literal(ex.getMessage()));
            return null;
        }
        if (area.height < 2 || area.height > 5) {
            source.sendFailure(Component.literal("Height must be between 2 and 5 blocks."));
            return null;
        }
        if (area.width < 2 || area.width > 5) {
            source.sendFailure(Component.literal("Width must be between 2 and 5 blocks."));
            return null;
        }
        return area;
    }

    /**
     * The facing is chosen in priority order: a horizontal locked face on the selection; otherwise
     * the face of the block the player is looking at, if horizontal; otherwise the side opposite
     * the player's facing. The result must lie on the wall's normal axis. For example, if a wall's
     * normal is Z and the preferred face is EAST, fallbackFacing returns NORTH.
     */
    private static Direction resolveBoardMountedFacing(ServerPlayer player, Selection selection, WallArea area) {
        Direction preferred = selection.lockedFace;
        if (preferred == null || !preferred.getAxis().isHorizontal()) {
            preferred = resolveHorizontalFacing(player.getDirection().getOpposite());
            // The raycast ignores fluids and uses a partial tick of 0.
            HitResult hit = player.pick(LOOK_RANGE, 0.0F, false);
            if (hit instanceof BlockHitResult blockHit && blockHit.getDirection().getAxis().isHorizontal()) {
                preferred = blockHit.getDirection();
            }
        }
        if (preferred.getAxis() == area.normalAxis) {
            return preferred;
        }
        return fallbackFacing(area.normalAxis, preferred);
    }

    /**
     * Maps UP or DOWN to NORTH and passes horizontal directions through unchanged.
     */
    private static Direction resolveHorizontalFacing(Direction direction) {
        return direction.getAxis().isHorizontal() ? direction : Direction.NORTH;
    }

    /**
     * Keeps the hint only when it is the less common side of the axis; otherwise it returns a
     * fixed default. On X, only WEST is kept and anything else becomes EAST. On Z, only SOUTH is
     * kept and anything else becomes NORTH. Any other axis gives NORTH.
     */
    private static Direction fallbackFacing(Direction.Axis axis, Direction hint) {
        return switch (axis) {
            case X -> hint == Direction.WEST ? Direction.WEST : Direction.EAST;
            case Z -> hint == Direction.SOUTH ? Direction.SOUTH : Direction.NORTH;
            default -> Direction.NORTH;
        };
    }

    /**
     * Flips X-axis faces and keeps Z-axis faces, so WEST becomes EAST while SOUTH stays SOUTH.
     */
    private static Direction defaultFacingForMounted(Direction mountedFacing) {
        return mountedFacing.getAxis() == Direction.Axis.X ? mountedFacing.getOpposite() : mountedFacing;
    }

    /**
     * Regular leaderboards are always checked, while event definitions whose id matches excludeId,
     * ignoring case, are skipped. Only definitions in the same dimension, compared by
     * resource-location string, are tested for box intersection.
     */
    private static boolean hasOverlap(MinecraftServer server, ServerLevel level, WallArea area, String excludeId) {
        for (LeaderboardDefinition existing : LeaderboardStorage.getAll(server)) {
            if (!existing.dimension.equals(level.dimension().location().toString())) {
                continue;
            }
            if (WallArea.intersects(area.min, area.max, existing.min, existing.max)) {
                return true;
            }
        }
        for (EventLeaderboardDefinition existing : EventLeaderboardStorage.getAll(server)) {
            if (excludeId != null && existing.id.equalsIgnoreCase(excludeId)) {
                continue;
            }
            if (!existing.dimension.equals(level.dimension().location().toString())) {
                continue;
            }
            if (WallArea.intersects(area.min, area.max, existing.min, existing.max)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The axis check runs first so a mismatched face fails quickly. Every block in the inclusive
     * box must then be non-air and sturdy on the mounted face; a 3x2 wall checks 6 blocks. The
     * first failing block's position is reported and the check stops there.
     */
    private static boolean validateBoardSurface(CommandSourceStack source, ServerLevel level, WallArea area, Direction mountedFacing) {
        if (mountedFacing.getAxis() != area.normalAxis) {
            source.sendFailure(Component.literal("Selected wall axis and mounted face do not match."));
            return false;
        }

        for (int y = area.min.getY(); y <= area.max.getY(); y++) {
            for (int x = area.min.getX(); x <= area.max.getX(); x++) {
                for (int z = area.min.getZ(); z <= area.max.getZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        source.sendFailure(Component.literal("Selection contains air at " + pos + "."));
                        return false;
                    }
                    if (!state.isFaceSturdy(level, pos, mountedFacing)) {
                        source.sendFailure(Component.literal("Block face is not sturdy enough at " + pos + " for face " + mountedFacing.getName() + "."));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Builds the info card as one multi-line component; the "Lines" row is added only for
     * holograms, since boards have no line count.
     */
    private static Component eventInfoCard(EventLeaderboardDefinition definition, EventLeaderboardStatus status) {
        MutableComponent card = Component.empty()
                .append(titleLine("Event Leaderboard", definition.id, ChatFormatting.AQUA))
                .append(newLine())
                .append(infoLine("Name", Component.literal(definition.displayName), ChatFormatting.GRAY, ChatFormatting.GOLD))
                .append(newLine())
                .append(infoLine("Type", Component.literal(ServerText.leaderboardType(definition.type)), ChatFormatting.GRAY, ChatFormatting.GOLD))
                .append(Component.literal("  "))
                .append(infoLine("Status", Component.literal(ServerText.eventStatus(status)), ChatFormatting.GRAY, statusColor(status)))
                .append(newLine())
                .append(infoLine("Mode", Component.literal(definition.mode.name().toLowerCase(Locale.ROOT)), ChatFormatting.GRAY, ChatFormatting.YELLOW))
                .append(Component.literal("  "))
                .append(infoLine("Scope", Component.literal(definition.scope.commandId()), ChatFormatting.GRAY, definition.scope == LeaderboardScope.GLOBAL ? ChatFormatting.AQUA : ChatFormatting.GREEN))
                .append(Component.literal("  "))
                .append(infoLine("Size", Component.literal(definition.width() + "x" + definition.height()), ChatFormatting.GRAY, ChatFormatting.GREEN))
                .append(newLine())
                .append(infoLine("Start", Component.literal(formatInstant(definition.startEpochMs)), ChatFormatting.GRAY, ChatFormatting.WHITE))
                .append(newLine())
                .append(infoLine("End", Component.literal(formatInstant(definition.endEpochMs)), ChatFormatting.GRAY, ChatFormatting.WHITE))
                .append(newLine())
                .append(infoLine("Dimension", Component.literal(definition.dimension), ChatFormatting.GRAY, ChatFormatting.DARK_AQUA))
                .append(newLine())
                .append(infoLine("Min", Component.literal(formatPos(definition.min)), ChatFormatting.GRAY, ChatFormatting.WHITE))
                .append(Component.literal("  "))
                .append(infoLine("Max", Component.literal(formatPos(definition.max)), ChatFormatting.GRAY, ChatFormatting.WHITE));

        if (definition.mode == LeaderboardDefinition.DisplayMode.HOLOGRAM) {
            card.append(newLine())
                    .append(infoLine("Lines", Component.literal(String.valueOf(definition.hologramLineCount)), ChatFormatting.GRAY, ChatFormatting.LIGHT_PURPLE));
        }

        return card;
    }

    /**
     * A compact version of the info card for list. Global entries get an aqua title and local ones
     * yellow, and the world is shown without its namespace.
     */
    private static Component eventListEntry(EventLeaderboardDefinition definition, EventLeaderboardStatus status) {
        MutableComponent card = Component.empty()
                .append(titleLine(definition.id, definition.scope.commandId() + " " + definition.mode.name().toLowerCase(Locale.ROOT), definition.scope == LeaderboardScope.GLOBAL ? ChatFormatting.AQUA : ChatFormatting.YELLOW))
                .append(newLine())
                .append(infoLine("Name", Component.literal(definition.displayName), ChatFormatting.GRAY, ChatFormatting.GOLD))
                .append(Component.literal("  "))
                .append(infoLine("Status", Component.literal(ServerText.eventStatus(status)), ChatFormatting.GRAY, statusColor(status)))
                .append(newLine())
                .append(infoLine("Type", Component.literal(ServerText.leaderboardType(definition.type)), ChatFormatting.GRAY, ChatFormatting.GOLD))
                .append(Component.literal("  "))
                .append(infoLine("World", Component.literal(shortDimension(definition.dimension)), ChatFormatting.DARK_GRAY, ChatFormatting.DARK_AQUA))
                .append(newLine())
                .append(infoLine("Window", Component.literal(formatInstant(definition.startEpochMs) + " -> " + formatInstant(definition.endEpochMs)), ChatFormatting.DARK_GRAY, ChatFormatting.GRAY));

        if (definition.mode == LeaderboardDefinition.DisplayMode.HOLOGRAM) {
            card.append(Component.literal("  "))
                    .append(infoLine("Lines", Component.literal(String.valueOf(definition.hologramLineCount)), ChatFormatting.DARK_GRAY, ChatFormatting.LIGHT_PURPLE));
        }

        return card;
    }

    /**
     * Renders "[section] accent", with the section in white bold and the accent in its given color
     * and bold.
     */
    private static MutableComponent titleLine(String section, String accent, ChatFormatting accentColor) {
        return Component.empty()
                .append(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(section).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(accent).withStyle(accentColor, ChatFormatting.BOLD));
    }

    /**
     * Styles a copy of the value, so a component passed in is not altered by the color applied
     * here.
     */
    private static MutableComponent infoLine(String label, Component value, ChatFormatting labelColor, ChatFormatting valueColor) {
        return Component.empty()
                .append(Component.literal(label + ": ").withStyle(labelColor))
                .append(value.copy().withStyle(valueColor));
    }

    private static Component newLine() {
        return Component.literal("\n");
    }

    /**
     * The switch has no default, so adding a status constant causes a compile error here until it
     * is given a color.
     */
    private static ChatFormatting statusColor(EventLeaderboardStatus status) {
        return switch (status) {
            case PLANNED -> ChatFormatting.YELLOW;
            case ACTIVE -> ChatFormatting.GREEN;
            case ENDED -> ChatFormatting.GOLD;
            case DISABLED -> ChatFormatting.RED;
        };
    }

    /**
     * Uses DISPLAY_DATE_FORMAT, so every time shown by these commands is in the server's default
     * zone.
     */
    private static String formatInstant(long epochMs) {
        return DISPLAY_DATE_FORMAT.format(Instant.ofEpochMilli(epochMs));
    }

    private static String formatPos(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /**
     * Drops the namespace, so "minecraft:overworld" becomes "overworld". Strings with no colon, or
     * with a colon as their last character, are returned unchanged.
     */
    private static String shortDimension(String dimension) {
        int index = dimension.indexOf(':');
        if (index >= 0 && index + 1 < dimension.length()) {
            return dimension.substring(index + 1);
        }
        return dimension;
    }

    /**
     * Counts up to 10 are shown one row per line; above 10, the count is halved and rounded up. So
     * 10 gives 10, 11 gives 6, and 20 gives 10.
     */
    private static int visibleHologramRows(int configuredLines) {
        int clamped = LeaderboardDefinition.clampHologramLineCount(configuredLines);
        return clamped <= 10 ? clamped : (clamped + 1) / 2;
    }
}
