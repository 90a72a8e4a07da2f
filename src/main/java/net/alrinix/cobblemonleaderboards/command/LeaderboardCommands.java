/*
 * Registers the operator-only /leaderboard command tree and implements each subcommand as a static
 * handler. A separate /clb root exposes only doctor. Handlers return 1 on success, or 0 after
 * sending a failure message. Board placement goes from the per-player wall selection in SELECTIONS
 * through resolveBoardArea, resolveBoardMountedFacing, validateBoardSurface and hasOverlap before
 * a LeaderboardDefinition is built or changed, while holograms are anchored at the player's feet.
 * Commands that act on the looked-at leaderboard find it by ray-casting the player's view against
 * boxes built from each stored definition. After any change, refreshDefinition redraws the
 * displays and marks storage dirty, and the remaining helpers build the coloured chat cards used
 * for replies.
 */
package net.alrinix.cobblemonleaderboards.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.alrinix.cobblemonleaderboards.client.BoardLayout;
import net.alrinix.cobblemonleaderboards.config.LeaderboardsConfig;
import net.alrinix.cobblemonleaderboards.diagnostic.LeaderboardDiagnostics;
import net.alrinix.cobblemonleaderboards.display.DisplayManager;
import net.alrinix.cobblemonleaderboards.item.WandItemHelper;
import net.alrinix.cobblemonleaderboards.leaderboard.BoardStyle;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardSnapshot;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.alrinix.cobblemonleaderboards.persist.LeaderboardSavedData;
import net.alrinix.cobblemonleaderboards.persist.LeaderboardStorage;
import net.alrinix.cobblemonleaderboards.selection.Selection;
import net.alrinix.cobblemonleaderboards.selection.SelectionManager;
import net.alrinix.cobblemonleaderboards.service.ClientBoardCapabilityTracker;
import net.alrinix.cobblemonleaderboards.service.LeaderboardService;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LeaderboardCommands {
    /**
     * Captured once when the class loads. Every handler reads and writes selections through this
     * one reference, so pos1, pos2, clear, clone, preview, move and create all see the same
     * per-player selection state.
     */
    private static final SelectionManager SELECTIONS = ModState.selections();

    /**
     * Reach in blocks for every look-based lookup: block picking in setPos and
     * resolveBoardMountedFacing, and the ray used to find the looked-at board or hologram. Squared
     * (400), it is also the starting best distance in those ray searches.
     */
    private static final double LOOK_RANGE = 20.0D;

    /**
     * Holder for static handlers only; the private constructor prevents instances.
     */
    private LeaderboardCommands() {}

    /**
     * Builds one literal root with many branches. Leaves that omit an optional argument fall back
     * to a default: create without a scope passes "local", and both move <id> and move <id> here
     * reach moveLeaderboard. Brigadier enforces the numeric ranges before any handler runs:
     * hologram line counts 3 to 20, resize width and height 2 to 5, title scale 0.5 to 4.0 and
     * subtitle scale 0.5 to 3.0. debug board_info reuses infoById, and each style *_color leaf
     * passes a fixed target name to setBoardColor.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, Commands.CommandSelection environment) {
        // Permission level 2 is checked on the root node, so every subcommand below is unavailable
        // to sources without it.
        dispatcher.register(Commands.literal("leaderboard")
            .requires(src -> src.hasPermission(2))
            .then(Commands.literal("doctor")
                .executes(ctx -> doctor(ctx.getSource())))
            .then(Commands.literal("pos1")
                .executes(ctx -> setPos(ctx.getSource().getPlayerOrException(), 1)))
            .then(Commands.literal("pos2")
                .executes(ctx -> setPos(ctx.getSource().getPlayerOrException(), 2)))
            .then(Commands.literal("clear")
                .executes(ctx -> {
                    var ply = ctx.getSource().getPlayerOrException();
                    // Clears both the stored selection and the preview shown for it; clearing only
                    // one would leave a preview for a selection that no longer exists.
                    SELECTIONS.clear(ply);
                    SelectionPreviewHelper.clear(ply);
                    ctx.getSource().sendSuccess(() -> Component.literal("Selection cleared."), false);
                    return 1;
                }))
            .then(Commands.literal("list")
                .executes(ctx -> list(ctx.getSource())))
            .then(Commands.literal("info")
                .executes(ctx -> infoLookedBoard(ctx.getSource()))
                .then(Commands.argument("id", StringArgumentType.word())
                    .suggests(suggestExistingIds())
                    .executes(ctx -> infoById(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
            .then(Commands.literal("scope")
                .then(Commands.argument("id", StringArgumentType.word())
                    .suggests(suggestExistingIds())
                    .then(Commands.argument("scope", StringArgumentType.word())
                        .suggests(suggestScopes())
                        .executes(ctx -> setScope(ctx.getSource(),
                            StringArgumentType.getString(ctx, "id"),
                            StringArgumentType.getString(ctx, "scope"))))))
            .then(Commands.literal("wand")
                .executes(ctx -> giveWand(ctx.getSource())))
            .then(Commands.literal("holo")
                .then(Commands.literal("lines")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests(suggestExistingIds())
                        .executes(ctx -> hologramLinesInfo(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                        .then(Commands.argument("count", IntegerArgumentType.integer(3, 20))
                            .executes(ctx -> setHologramLines(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                IntegerArgumentType.getInteger(ctx, "count")))))))
            .then(Commands.literal("clone")
                .then(Commands.argument("new_id", StringArgumentType.word())
                    .executes(ctx -> cloneLookedBoard(ctx.getSource(), StringArgumentType.getString(ctx, "new_id")))))
            .then(Commands.literal("preview")
                .executes(ctx -> previewSelection(ctx.getSource()))
                .then(Commands.literal("clear")
                    .executes(ctx -> clearPreview(ctx.getSource())))
                .then(Commands.argument("id", StringArgumentType.word())
                    .suggests(suggestExistingIds())
                    .executes(ctx -> previewMove(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
            .then(Commands.literal("mirror")
                    .executes(ctx -> mirrorLookedBoard(ctx.getSource())))
            .then(Commands.literal("refacing")
                    .then(Commands.argument("direction", StringArgumentType.word())
                        .suggests(suggestDirections())
                        .executes(ctx -> refacingLookedBoard(ctx.getSource(), StringArgumentType.getString(ctx, "direction")))))
            .then(Commands.literal("remount")
                    .then(Commands.argument("direction", StringArgumentType.word())
                        .suggests(suggestDirections())
                        .executes(ctx -> remountLookedBoard(ctx.getSource(), StringArgumentType.getString(ctx, "direction")))))
            .then(Commands.literal("resize")
                    .then(Commands.argument("width", IntegerArgumentType.integer(2, 5))
                        .then(Commands.argument("height", IntegerArgumentType.integer(2, 5))
                            .executes(ctx -> resizeLookedBoard(
                                ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "width"),
                                IntegerArgumentType.getInteger(ctx, "height"))))))
            .then(Commands.literal("remove")
                .executes(ctx -> removeLookedBoard(ctx.getSource()))
                .then(Commands.argument("id", StringArgumentType.word())
                    .suggests(suggestExistingIds())
                    .executes(ctx -> removeById(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
            .then(Commands.literal("move")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests(suggestExistingIds())
                        .executes(ctx -> moveLeaderboard(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                        .then(Commands.literal("here")
                            .executes(ctx -> moveLeaderboard(ctx.getSource(), StringArgumentType.getString(ctx, "id"))))))
            .then(Commands.literal("refresh")
                .executes(ctx -> {
                    // Refreshes every stored leaderboard at once, unlike refresh looked, which
                    // refreshes only the one under the player's crosshair.
                    LeaderboardService.get().refreshAll(ctx.getSource().getServer());
                    // Passing true also announces the success to other operators. State-changing
                    // replies in this class do the same, while read-only replies such as list,
                    // info and doctor pass false.
                    ctx.getSource().sendSuccess(() -> Component.literal("Leaderboards refreshed."), true);
                    return 1;
                })
                .then(Commands.literal("looked")
                    .executes(ctx -> refreshLookedBoard(ctx.getSource()))))
            .then(Commands.literal("repair")
                .executes(ctx -> repairAllLeaderboards(ctx.getSource()))
                .then(Commands.literal("looked")
                    .executes(ctx -> repairLookedBoard(ctx.getSource()))))
            .then(Commands.literal("cleanup")
                .executes(ctx -> cleanupOrphanedDisplays(ctx.getSource())))
            .then(Commands.literal("reload")
                .executes(ctx -> reload(ctx.getSource())))
            .then(Commands.literal("debug")
                .then(Commands.literal("status")
                    .executes(ctx -> debugStatus(ctx.getSource())))
                .then(Commands.literal("board_info")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests(suggestExistingIds())
                        .executes(ctx -> infoById(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("fake_entries")
                    .executes(ctx -> debugFakeEntriesStatus(ctx.getSource()))
                    .then(Commands.literal("on")
                        .executes(ctx -> setDebugFakeEntries(ctx.getSource(), true)))
                    .then(Commands.literal("off")
                        .executes(ctx -> setDebugFakeEntries(ctx.getSource(), false)))))
            .then(Commands.literal("style")
                .then(Commands.argument("id", StringArgumentType.word())
                    .suggests(suggestExistingIds())
                    .executes(ctx -> boardStyleInfo(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                    .then(Commands.literal("title_scale")
                        .then(Commands.argument("value", FloatArgumentType.floatArg(0.5F, 4.0F))
                            .executes(ctx -> setBoardTitleScale(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                FloatArgumentType.getFloat(ctx, "value")))))
                    .then(Commands.literal("subtitle_scale")
                        .then(Commands.argument("value", FloatArgumentType.floatArg(0.5F, 3.0F))
                            .executes(ctx -> setBoardSubtitleScale(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                FloatArgumentType.getFloat(ctx, "value")))))
                    .then(Commands.literal("title_color")
                        .then(Commands.argument("color", StringArgumentType.word())
                            .suggests(suggestMinecraftColors())
                            .executes(ctx -> setBoardColor(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                "title",
                                StringArgumentType.getString(ctx, "color")))))
                    .then(Commands.literal("subtitle_color")
                        .then(Commands.argument("color", StringArgumentType.word())
                            .suggests(suggestMinecraftColors())
                            .executes(ctx -> setBoardColor(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                "subtitle",
                                StringArgumentType.getString(ctx, "color")))))
                    .then(Commands.literal("body_color")
                        .then(Commands.argument("color", StringArgumentType.word())
                            .suggests(suggestMinecraftColors())
                            .executes(ctx -> setBoardColor(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                "body",
                                StringArgumentType.getString(ctx, "color")))))
                    .then(Commands.literal("background_primary_color")
                        .then(Commands.argument("color", StringArgumentType.word())
                            .suggests(suggestMinecraftColors())
                            .executes(ctx -> setBoardColor(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                "background_primary",
                                StringArgumentType.getString(ctx, "color")))))
                    .then(Commands.literal("background_secondary_color")
                        .then(Commands.argument("color", StringArgumentType.word())
                            .suggests(suggestMinecraftColors())
                            .executes(ctx -> setBoardColor(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                "background_secondary",
                                StringArgumentType.getString(ctx, "color")))))
                    .then(Commands.literal("border_color")
                        .then(Commands.argument("color", StringArgumentType.word())
                            .suggests(suggestMinecraftColors())
                            .executes(ctx -> setBoardColor(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                "border",
                                StringArgumentType.getString(ctx, "color")))))
                    .then(Commands.literal("accent_color")
                        .then(Commands.argument("color", StringArgumentType.word())
                            .suggests(suggestMinecraftColors())
                            .executes(ctx -> setBoardColor(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                "accent",
                                StringArgumentType.getString(ctx, "color")))))
                    .then(Commands.literal("footer_color")
                        .then(Commands.argument("color", StringArgumentType.word())
                            .suggests(suggestMinecraftColors())
                            .executes(ctx -> setBoardColor(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                "footer",
                                StringArgumentType.getString(ctx, "color")))))
                    .then(Commands.literal("first_color")
                        .then(Commands.argument("color", StringArgumentType.word())
                            .suggests(suggestMinecraftColors())
                            .executes(ctx -> setBoardColor(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                "first",
                                StringArgumentType.getString(ctx, "color")))))
                    .then(Commands.literal("second_color")
                        .then(Commands.argument("color", StringArgumentType.word())
                            .suggests(suggestMinecraftColors())
                            .executes(ctx -> setBoardColor(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                "second",
                                StringArgumentType.getString(ctx, "color")))))
                    .then(Commands.literal("third_color")
                        .then(Commands.argument("color", StringArgumentType.word())
                            .suggests(suggestMinecraftColors())
                            .executes(ctx -> setBoardColor(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                "third",
                                StringArgumentType.getString(ctx, "color")))))))
            .then(Commands.literal("create")
                    .then(Commands.argument("id", StringArgumentType.word())
                    .then(Commands.argument("type", StringArgumentType.word())
                        .suggests(suggestTypes())
                        .then(Commands.argument("mode", StringArgumentType.word())
                            .suggests(suggestModes())
                            .executes(ctx -> create(ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                StringArgumentType.getString(ctx, "type"),
                                StringArgumentType.getString(ctx, "mode"),
                                "local"))
                            .then(Commands.argument("scope", StringArgumentType.word())
                                .suggests(suggestScopes())
                                .executes(ctx -> create(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "id"),
                                    StringArgumentType.getString(ctx, "type"),
                                    StringArgumentType.getString(ctx, "mode"),
                                    StringArgumentType.getString(ctx, "scope")))))))));

        // A second root that exposes only doctor. It carries its own permission check because the
        // requires on /leaderboard does not apply to a separate root.
        dispatcher.register(Commands.literal("clb")
            .requires(src -> src.hasPermission(2))
            .then(Commands.literal("doctor")
                .executes(ctx -> doctor(ctx.getSource()))));

        // The event-related commands are registered on the same dispatcher, after both roots
        // above.
        EventLeaderboardCommands.register(dispatcher, context, environment);
    }

    /**
     * Suggests the key of every stored definition at the moment of typing. A suggestion is only a
     * hint, so handlers still look the id up and report "Unknown leaderboard id" when it no longer
     * exists.
     */
    private static SuggestionProvider<CommandSourceStack> suggestExistingIds() {
        return (ctx, builder) -> {
            var defs = LeaderboardStorage.getAll(ctx.getSource().getServer());
            for (var def : defs) builder.suggest(def.key);
            return builder.buildFuture();
        };
    }

    /**
     * Offers the two modes that create accepts; create also matches them without regard to case.
     */
    private static SuggestionProvider<CommandSourceStack> suggestModes() {
        return (ctx, builder) -> {
            builder.suggest("hologram");
            builder.suggest("board");
            return builder.buildFuture();
        };
    }

    /**
     * Offers the two scope names; create passes "local" when the scope argument is left out.
     */
    private static SuggestionProvider<CommandSourceStack> suggestScopes() {
        return (ctx, builder) -> {
            builder.suggest("local");
            builder.suggest("global");
            return builder.buildFuture();
        };
    }

    /**
     * Lists only types whose isAvailable() is true, which is the same check parseType applies, so
     * unavailable types are neither suggested nor accepted.
     */
    private static SuggestionProvider<CommandSourceStack> suggestTypes() {
        return (ctx, builder) -> {
            for (LeaderboardType t : LeaderboardType.values()) {
                if (t.isAvailable()) {
                    builder.suggest(t.commandId());
                }
            }
            return builder.buildFuture();
        };
    }

    /**
     * Offers exactly the four horizontal directions, the only ones parseHorizontalDirection
     * accepts.
     */
    private static SuggestionProvider<CommandSourceStack> suggestDirections() {
        return (ctx, builder) -> {
            builder.suggest("north");
            builder.suggest("south");
            builder.suggest("east");
            builder.suggest("west");
            return builder.buildFuture();
        };
    }

    /**
     * Gate for board features. It passes when there is no player or when the tracker reports the
     * player's client as supported. Otherwise the tracker is told to notify the player and false
     * is returned; callers then return 0 without sending a message of their own.
     */
    private static boolean ensureBoardClient(ServerPlayer player) {
        if (player == null || ClientBoardCapabilityTracker.isSupported(player)) {
            return true;
        }
        ClientBoardCapabilityTracker.notifyClientRequired(player);
        return false;
    }

    /**
     * Sources that are not players, such as the console or command blocks, always pass because the
     * pattern match fails and the negation yields true. Only player sources go through the tracker
     * check.
     */
    private static boolean ensureBoardClient(CommandSourceStack source) {
        return !(source.getEntity() instanceof ServerPlayer player) || ensureBoardClient(player);
    }

    /**
     * Stores corner 1 when which is 1 and corner 2 for any other value, using the block the player
     * is looking at and the face that was hit.
     */
    private static int setPos(ServerPlayer player, int which) {
        if (!ensureBoardClient(player)) return 0;

        // The false third argument leaves fluids out of the pick, so the ray passes through water
        // to the block behind it.
        HitResult hr = player.pick(LOOK_RANGE, 0.0F, false);
        // Only a block hit result continues; any other result type ends the command with 0.
        if (!(hr instanceof BlockHitResult bhr)) {
            player.sendSystemMessage(Component.literal("Look at a block on the wall."));
            return 0;
        }

        BlockPos pos = bhr.getBlockPos();

        Selection sel;
        if (which == 1) {
            SELECTIONS.setPos1(player, pos, bhr.getDirection());
            // The card reads the corner and face back from the selection after they are set, so it
            // shows what SELECTIONS stored rather than the raw hit values.
            sel = SELECTIONS.getOrCreate(player);
            player.sendSystemMessage(selectionPositionCard(
                    "Selection Updated",
                    "Position 1 Set",
                    sel.first(),
                    sel.lockedFace));
        } else {
            SELECTIONS.setPos2(player, pos, bhr.getDirection());
            sel = SELECTIONS.getOrCreate(player);
            player.sendSystemMessage(selectionPositionCard(
                    "Selection Updated",
                    "Position 2 Set",
                    sel.second(),
                    sel.lockedFace));
        }

        // Validation feedback and the preview refresh run after either corner changes.
        // notifySelectionIssues stays silent until both corners exist.
        notifySelectionIssues(player, sel);
        SelectionPreviewHelper.refresh(player, sel);

        return 1;
    }

    /**
     * Public, so it can also be called from outside this class with any Selection. It runs the
     * same checks in the same order as resolveBoardArea (shape, then height, then width), but
     * sends the results to the player as status cards. At most one card is sent per call.
     */
    public static void notifySelectionIssues(ServerPlayer player, Selection sel) {
        // Returns without a message when there is no player, no selection, or only one corner set,
        // so setting pos1 alone produces just the position card.
        if (player == null || sel == null || !sel.isComplete()) return;

        WallArea area;
        // WallArea.from signals corners it cannot turn into a wall area with
        // IllegalArgumentException, and that exception's message is shown to the player unchanged.
        try {
            area = WallArea.from(sel.first(), sel.second());
        } catch (IllegalArgumentException ex) {
            player.sendSystemMessage(statusCard(
                    "Selection Invalid",
                    ex.getMessage(),
                    ChatFormatting.RED,
                    ChatFormatting.GRAY));
            return;
        }

        // Both sides must be 2 to 5 blocks, the same range as resolveBoardArea and the resize
        // arguments. Height is checked first, so a selection that fails both checks reports only
        // its height.
        if (area.height < 2 || area.height > 5) {
            player.sendSystemMessage(statusCard(
                    "Selection Invalid",
                    "Height must be between 2 and 5 blocks. Current: " + area.height,
                    ChatFormatting.RED,
                    ChatFormatting.GRAY));
            return;
        }

        if (area.width < 2 || area.width > 5) {
            player.sendSystemMessage(statusCard(
                    "Selection Invalid",
                    "Width must be between 2 and 5 blocks. Current: " + area.width,
                    ChatFormatting.RED,
                    ChatFormatting.GRAY));
            return;
        }

        // lockedFace may be null and is then shown as "unknown"; topLeftOf and bottomRightOf fall
        // to their default branches for that name.
        String face = sel.lockedFace != null ? sel.lockedFace.getName() : "unknown";
        // Capacity is columns times rows of the largest grid BoardLayout reports for this size.
        // For example, a grid of 2 columns by 5 rows is shown as 10 players.
        BoardLayout.GridDimensions grid = BoardLayout.maxGridForBoard(area.width, area.height);
        int maxPlayers = grid.columns() * grid.rows();
        player.sendSystemMessage(selectionReadyCard(area, face, maxPlayers));
    }

    /**
     * Gives one selection wand, after the same supported-client check the other board commands
     * use.
     */
    private static int giveWand(CommandSourceStack source) throws CommandSyntaxException {
        var player = source.getPlayerOrException();
        if (!ensureBoardClient(player)) return 0;
        ItemStack wand = WandItemHelper.createWand();

        // When add returns false, the stack is dropped at the player instead, so a full inventory
        // still yields the wand as an item on the ground.
        if (!player.getInventory().add(wand)) {
            player.drop(wand, false);
        }
        source.sendSuccess(() -> Component.literal("Selection wand given."), true);
        return 1;
    }

    /**
     * Creates a new board under newId that copies type, mode, hologram line count and style from
     * the board the player is looking at, placed on the player's current selection. Facing is not
     * copied directly: preserveFacingRelation carries over whether the source faced the default
     * direction for its mount or the opposite. The clone starts with a zero refresh time and a
     * fresh empty list.
     */
    private static int cloneLookedBoard(CommandSourceStack source, String newId) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        MinecraftServer server = source.getServer();

        // The id is checked before any look or selection work, so a taken id fails first.
        if (LeaderboardStorage.exists(server, newId)) {
            source.sendFailure(Component.literal("This id already exists: " + newId));
            return 0;
        }

        // requireLookedBoardDefinition already runs the supported-client check and sends its own
        // failure, so this method just returns 0 on null.
        LeaderboardDefinition sourceDef = requireLookedBoardDefinition(source, player);
        if (sourceDef == null) return 0;

        if (sourceDef.mode != LeaderboardDefinition.DisplayMode.BOARD) {
            source.sendFailure(Component.literal("Clone currently supports boards only."));
            return 0;
        }

        if (!(player.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Invalid world."));
            return 0;
        }

        Selection sel = SELECTIONS.getOrCreate(player);
        if (!sel.isComplete()) {
            source.sendFailure(Component.literal("Selection incomplete. Use the wand or /leaderboard pos1 and /leaderboard pos2."));
            return 0;
        }

        WallArea area = resolveBoardArea(source, sel);
        if (area == null) return 0;

        Direction mountedFacing = resolveBoardMountedFacing(player, sel, area);
        // Computed before the surface is validated, but only used once all later checks pass.
        Direction facing = preserveFacingRelation(sourceDef.facing, sourceDef.mountedFacing, mountedFacing);
        if (!validateBoardSurface(source, level, area, mountedFacing)) return 0;

        // A null excludeKey excludes nothing: any stored definition in the same dimension whose
        // bounds intersect counts, including the source board itself if the selection covers it.
        if (hasOverlap(server, level, area, null)) {
            source.sendFailure(Component.literal("This area overlaps an existing leaderboard."));
            return 0;
        }

        LeaderboardDefinition clone = new LeaderboardDefinition(
                newId,
                level.dimension().location().toString(),
                area.min,
                area.max,
                facing,
                mountedFacing,
                sourceDef.type,
                sourceDef.mode,
                sourceDef.hologramLineCount,
                sourceDef.boardStyle,
                0L,
                new ArrayList<>()
        );

        // The clone is added to saved data first; refreshDefinition then draws its displays and
        // marks storage dirty.
        LeaderboardSavedData.get(server).add(clone);
        refreshDefinition(server, clone);
        // Clears the selection preview once the board exists; the selection itself stays in
        // SELECTIONS.
        SelectionPreviewHelper.clear(player);

        source.sendSuccess(() -> Component.literal(
                "Leaderboard cloned: " + sourceDef.key + " -> " + clone.key), true);
        return 1;
    }

    /**
     * Shows a temporary board at the current selection without saving anything. The definition
     * keyed "preview" uses the default facing for the mount, a fixed type, 10 lines and the
     * default style, and is passed only to DisplayManager.showBoardPreview for this player's UUID.
     */
    private static int previewSelection(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!ensureBoardClient(player)) return 0;
        if (!(player.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Invalid world."));
            return 0;
        }

        Selection sel = SELECTIONS.getOrCreate(player);
        if (!sel.isComplete()) {
            source.sendFailure(Component.literal("Selection incomplete. Use the wand or /leaderboard pos1 and /leaderboard pos2."));
            return 0;
        }

        WallArea area = resolveBoardArea(source, sel);
        if (area == null) return 0;

        Direction mountedFacing = resolveBoardMountedFacing(player, sel, area);
        // The surface rules match create, so the preview appears only where the wall itself would
        // be accepted.
        if (!validateBoardSurface(source, level, area, mountedFacing)) return 0;

        LeaderboardDefinition previewDef = new LeaderboardDefinition(
                "preview",
                level.dimension().location().toString(),
                area.min,
                area.max,
                defaultFacingForMounted(mountedFacing),
                mountedFacing,
                LeaderboardType.TOTAL_POKEMON_CAPTURED,
                LeaderboardDefinition.DisplayMode.BOARD,
                10,
                BoardStyle.defaults(),
                0L,
                new ArrayList<>()
        );

        DisplayManager.showBoardPreview(level, player.getUUID(), previewDef, "Board Preview", mountedFacing.getName());
        source.sendSuccess(() -> Component.literal("Preview shown for " + LeaderboardsConfig.previewDurationSeconds() + " seconds."), true);
        return 1;
    }

    /**
     * Previews where an existing board would land if moved to the current selection. It uses that
     * board's type, style and line count and the same facing relation
     * applyBoardSelectionToDefinition applies, so the preview matches what move would produce for
     * the same selection. The stored definition is not changed.
     */
    private static int previewMove(CommandSourceStack source, String id) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!ensureBoardClient(player)) return 0;
        if (!(player.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Invalid world."));
            return 0;
        }

        LeaderboardDefinition def = LeaderboardStorage.findByKey(source.getServer(), id);
        if (def == null) {
            source.sendFailure(Component.literal("Unknown leaderboard id: " + id));
            return 0;
        }

        if (def.mode != LeaderboardDefinition.DisplayMode.BOARD) {
            source.sendFailure(Component.literal("Preview move currently supports boards only."));
            return 0;
        }

        Selection sel = SELECTIONS.getOrCreate(player);
        if (!sel.isComplete()) {
            source.sendFailure(Component.literal("Selection incomplete. Use the wand or /leaderboard pos1 and /leaderboard pos2."));
            return 0;
        }

        WallArea area = resolveBoardArea(source, sel);
        if (area == null) return 0;

        Direction mountedFacing = resolveBoardMountedFacing(player, sel, area);
        Direction facing = preserveFacingRelation(def.facing, def.mountedFacing, mountedFacing);
        if (!validateBoardSurface(source, level, area, mountedFacing)) return 0;

        LeaderboardDefinition previewDef = new LeaderboardDefinition(
                "preview_move",
                level.dimension().location().toString(),
                area.min,
                area.max,
                facing,
                mountedFacing,
                def.type,
                def.mode,
                def.hologramLineCount,
                def.boardStyle,
                0L,
                new ArrayList<>()
        );

        // The subtitle joins the board key and the lower-cased enum name of its type.
        DisplayManager.showBoardPreview(level, player.getUUID(), previewDef, "Move Preview", def.key + " - " + def.type.name().toLowerCase());
        source.sendSuccess(() -> Component.literal("Move preview shown for " + LeaderboardsConfig.previewDurationSeconds() + " seconds."), true);
        return 1;
    }

    /**
     * Config is reloaded before refreshing, so every leaderboard is rebuilt with the new settings.
     */
    private static int reload(CommandSourceStack source) {
        LeaderboardsConfig.reload(source.getServer());
        LeaderboardService.get().refreshAll(source.getServer());
        source.sendSuccess(() -> Component.literal("Cobblemon Leaderboards reloaded."), true);
        return 1;
    }

    /**
     * Read-only: it inspects the server and replies with false, so the report is not broadcast.
     */
    private static int doctor(CommandSourceStack source) {
        LeaderboardDiagnostics.Report report = LeaderboardDiagnostics.inspect(source.getServer());
        source.sendSuccess(() -> doctorCard(report), false);
        return 1;
    }

    /**
     * Removes only this player's preview in their current level and needs no supported-client
     * check.
     */
    private static int clearPreview(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!(player.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Invalid world."));
            return 0;
        }

        DisplayManager.clearBoardPreview(level, player.getUUID());
        source.sendSuccess(() -> Component.literal("Preview cleared."), true);
        return 1;
    }

    /**
     * Flips facing to its opposite and leaves mountedFacing, bounds and surface untouched.
     * Opposite directions share an axis, so the facing stays on the mount's axis as refacing
     * requires; for example, facing north becomes south.
     */
    private static int mirrorLookedBoard(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        LeaderboardDefinition def = requireLookedBoardDefinition(source, player);
        if (def == null) return 0;

        def.facing = def.facing.getOpposite();
        refreshDefinition(source.getServer(), def);

        source.sendSuccess(() -> Component.literal("Board rotated 180 degrees: " + def.key + " -> " + def.facing.getName()), true);
        return 1;
    }

    private static int refacingLookedBoard(CommandSourceStack source, String directionRaw) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        LeaderboardDefinition def = requireLookedBoardDefinition(source, player);
        if (def == null) return 0;

        Direction direction = parseHorizontalDirection(source, directionRaw);
        if (direction == null) return 0;

        // Only the mount direction or its opposite passes. For a board mounted on an east face,
        // east and west are accepted and north and south are rejected.
        if (direction.getAxis() != def.mountedFacing.getAxis()) {
            source.sendFailure(Component.literal("Refacing must stay on the same axis as the mounted wall: " + def.mountedFacing.getAxis().name().toLowerCase()));
            return 0;
        }

        // Only facing changes, so no surface or overlap validation is needed.
        def.facing = direction;
        refreshDefinition(source.getServer(), def);

        source.sendSuccess(() -> Component.literal("Board facing set to " + def.facing.getName() + "."), true);
        return 1;
    }

    /**
     * Moves a board to the other face of the same wall blocks. The new mount must share the
     * current axis, which limits it to the current mount or its opposite; the bounds stay the
     * same.
     */
    private static int remountLookedBoard(CommandSourceStack source, String directionRaw) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        LeaderboardDefinition def = requireLookedBoardDefinition(source, player);
        if (def == null) return 0;

        if (!(player.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Invalid world."));
            return 0;
        }

        Direction direction = parseHorizontalDirection(source, directionRaw);
        if (direction == null) return 0;

        if (direction.getAxis() != def.mountedFacing.getAxis()) {
            source.sendFailure(Component.literal("Remount must stay on the same wall axis as the current board."));
            return 0;
        }

        // Saved so both fields can be restored if validation fails.
        Direction oldMounted = def.mountedFacing;
        Direction oldFacing = def.facing;

        // The definition is changed before the surface check. The lines below undo both fields on
        // failure; otherwise the rejected direction would stay on the definition.
        def.mountedFacing = direction;
        // Keeps the facing relation. For example, a board mounted east and facing west (the
        // default) remounted west ends up facing east, the default for west.
        def.facing = preserveFacingRelation(oldFacing, oldMounted, direction);

        // Reuses the stored bounds; only the face tested for sturdiness changes.
        WallArea area = WallArea.from(def.min, def.max);
        if (!validateBoardSurface(source, level, area, def.mountedFacing)) {
            def.mountedFacing = oldMounted;
            def.facing = oldFacing;
            return 0;
        }

        refreshDefinition(source.getServer(), def);

        source.sendSuccess(() -> Component.literal("Board remounted to " + def.mountedFacing.getName() + "."), true);
        return 1;
    }

    /**
     * Resizes the looked-at board to newWidth by newHeight while keeping its top-left corner, as
     * seen from the front, fixed. The new area is checked for surface and overlap, ignoring the
     * board's own key, before anything is changed.
     */
    private static int resizeLookedBoard(CommandSourceStack source, int newWidth, int newHeight) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        LeaderboardDefinition def = requireLookedBoardDefinition(source, player);
        if (def == null) return 0;

        if (!(player.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Invalid world."));
            return 0;
        }

        // resizedBoardArea works from stored coordinates, but the surface is tested in the
        // player's level, so the player must be in the board's dimension.
        if (!def.dimension.equals(level.dimension().location().toString())) {
            source.sendFailure(Component.literal("You must be in the same dimension as this board to resize it."));
            return 0;
        }

        WallArea area = resizedBoardArea(def, newWidth, newHeight);
        if (area == null) {
            source.sendFailure(Component.literal("Unable to compute resized board area."));
            return 0;
        }

        if (!validateBoardSurface(source, level, area, def.mountedFacing)) return 0;
        // Passing def.key excludes the board's own current bounds, which the new area normally
        // overlaps.
        if (hasOverlap(source.getServer(), level, area, def.key)) {
            source.sendFailure(Component.literal("This resized area overlaps an existing leaderboard."));
            return 0;
        }

        // Displays are removed while def still holds the old bounds, before min and max are
        // replaced.
        DisplayManager.removeAll(level, def);
        def.min = area.min;
        def.max = area.max;
        // Reset to zero, the same value a new definition starts with, before refreshDefinition
        // redraws the displays.
        def.lastRefreshEpochMs = 0L;
        refreshDefinition(source.getServer(), def);
        SelectionPreviewHelper.clear(player);

        source.sendSuccess(() -> Component.literal("Board resized: " + def.key + " -> " + newWidth + "x" + newHeight), true);
        return 1;
    }

    /**
     * Unlike the board-only handlers, this accepts a looked-at board or hologram and needs no
     * supported-client check.
     */
    private static int infoLookedBoard(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        LeaderboardDefinition def = requireLookedLeaderboardDefinition(source, player);
        if (def == null) return 0;
        sendDefinitionInfo(source, def);
        return 1;
    }

    private static int infoById(CommandSourceStack source, String id) {
        LeaderboardDefinition def = LeaderboardStorage.findByKey(source.getServer(), id);
        if (def == null) {
            source.sendFailure(Component.literal("Unknown leaderboard id: " + id));
            return 0;
        }
        sendDefinitionInfo(source, def);
        return 1;
    }

    /**
     * A false result from refreshOne is reported as a failure and returns 0.
     */
    private static int refreshLookedBoard(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        LeaderboardDefinition def = requireLookedLeaderboardDefinition(source, player);
        if (def == null) return 0;

        if (!LeaderboardService.get().refreshOne(source.getServer(), def)) {
            source.sendFailure(Component.literal("Unable to refresh this leaderboard."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Leaderboard refreshed: " + def.key), true);
        return 1;
    }

    /**
     * For every stored definition whose level resolves, removes its displays and resets its
     * refresh time, then refreshes all definitions in one call. Definitions whose level does not
     * resolve are skipped and not counted, but still go through refreshAll. Returns the repaired
     * count, or 1 when it is zero, so the command still reports success.
     */
    private static int repairAllLeaderboards(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        int repaired = 0;

        for (LeaderboardDefinition def : LeaderboardStorage.getAll(server)) {
            var level = LeaderboardService.get().resolveLevel(server, def);
            if (level == null) continue;

            DisplayManager.removeAll(level, def);
            def.lastRefreshEpochMs = 0L;
            repaired++;
        }

        LeaderboardService.get().refreshAll(server);
        // An effectively final copy is needed because the reply lambda cannot capture the loop
        // counter, which changes.
        int repairedCount = repaired;
        source.sendSuccess(() -> Component.literal("Repaired and rebuilt " + repairedCount + " leaderboard(s)."), true);
        return repaired > 0 ? repaired : 1;
    }

    /**
     * Performs the same steps as one iteration of repairAllLeaderboards, except that an unresolved
     * level is a failure here.
     */
    private static int repairLookedBoard(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        LeaderboardDefinition def = requireLookedLeaderboardDefinition(source, player);
        if (def == null) return 0;

        var level = LeaderboardService.get().resolveLevel(source.getServer(), def);
        if (level == null) {
            source.sendFailure(Component.literal("Unable to resolve the world for this leaderboard."));
            return 0;
        }

        DisplayManager.removeAll(level, def);
        def.lastRefreshEpochMs = 0L;
        refreshDefinition(source.getServer(), def);

        source.sendSuccess(() -> Component.literal("Leaderboard repaired: " + def.key), true);
        return 1;
    }

    /**
     * The service returns how many displays it removed; the command result is that count, or 1
     * when nothing was removed.
     */
    private static int cleanupOrphanedDisplays(CommandSourceStack source) {
        int removed = LeaderboardService.get().cleanupOrphanedDisplays(source.getServer());
        source.sendSuccess(() -> Component.literal(
                "Cleanup complete. Removed " + removed + " orphan display(s) and rebuilt active leaderboards."), true);
        return removed > 0 ? removed : 1;
    }

    /**
     * Displays are removed only when the level resolves, while the stored definition is removed in
     * either case. A definition whose level does not resolve can therefore still be deleted by id.
     */
    private static int removeById(CommandSourceStack source, String id) {
        MinecraftServer server = source.getServer();
        LeaderboardDefinition def = LeaderboardStorage.findByKey(server, id);
        if (def == null) {
            source.sendFailure(Component.literal("Unknown leaderboard id: " + id));
            return 0;
        }

        var level = LeaderboardService.get().resolveLevel(server, def);
        if (level != null) {
            DisplayManager.removeAll(level, def);
        }

        LeaderboardStorage.remove(server, def.key);
        source.sendSuccess(() -> Component.literal("Leaderboard removed: " + def.key), true);
        return 1;
    }

    private static int removeLookedBoard(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        LeaderboardDefinition def = requireLookedLeaderboardDefinition(source, player);
        if (def == null) return 0;
        // Delegates by key, so both forms of remove share one removal path.
        return removeById(source, def.key);
    }

    /**
     * Holograms move to the player's feet with no selection and no supported-client check. Boards
     * need a supported client and move onto the player's current wall selection.
     */
    private static int moveLeaderboard(CommandSourceStack source, String id) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        MinecraftServer server = source.getServer();

        LeaderboardDefinition def = LeaderboardStorage.findByKey(server, id);
        if (def == null) {
            source.sendFailure(Component.literal("Unknown leaderboard id: " + id));
            return 0;
        }

        if (def.mode == LeaderboardDefinition.DisplayMode.HOLOGRAM) {
            return moveHologramHere(source, player, def);
        }

        if (!ensureBoardClient(player)) return 0;
        return applyBoardSelectionToDefinition(source, player, def, "Board moved");
    }

    /**
     * Places the hologram so min is the block at the player's feet and max is four blocks above.
     * For example, standing at (100, 64, -20) gives min (100, 64, -20) and max (100, 68, -20). The
     * player must be in the hologram's dimension.
     */
    private static int moveHologramHere(CommandSourceStack source, ServerPlayer player, LeaderboardDefinition def) {
        if (!(player.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Invalid world."));
            return 0;
        }

        if (!def.dimension.equals(level.dimension().location().toString())) {
            source.sendFailure(Component.literal("Move this hologram from the same dimension where it was created."));
            return 0;
        }

        // Old displays are removed while def still holds the old position.
        DisplayManager.removeAll(level, def);
        BlockPos base = player.blockPosition();
        def.lastRefreshEpochMs = 0L;
        def.min = base;
        def.max = base.above(4);
        refreshDefinition(source.getServer(), def);
        source.sendSuccess(() -> Component.literal("Leaderboard moved here: " + def.key), true);
        return 1;
    }

    /**
     * Sends a header and then one message per definition. An empty store produces a single line
     * and still counts as success.
     */
    private static int list(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        var defs = LeaderboardStorage.getAll(server);

        if (defs.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No leaderboards."), false);
            return 1;
        }

        source.sendSuccess(() -> titleLine("Leaderboards", defs.size() + " total", ChatFormatting.AQUA), false);

        for (var d : defs) {
            // Each entry is its own message, so a long list arrives as separate chat lines.
            source.sendSuccess(() -> leaderboardListEntry(d), false);
        }

        return 1;
    }

    /**
     * Shows the DisplayManager fake-entries flag as ON in green or OFF in red.
     */
    private static int debugStatus(CommandSourceStack source) {
        source.sendSuccess(() -> Component.empty()
                .append(titleLine("Debug Status", "Display", ChatFormatting.AQUA))
                .append(newLine())
                .append(infoLine(
                        "Fake Entries",
                        Component.literal(DisplayManager.debugFakeEntriesEnabled() ? "ON" : "OFF"),
                        ChatFormatting.GRAY,
                        DisplayManager.debugFakeEntriesEnabled() ? ChatFormatting.GREEN : ChatFormatting.RED)), false);
        return 1;
    }

    /**
     * Returns the flag as the command result, 1 when on and 0 when off, so other commands can test
     * the value, for example through execute store.
     */
    private static int debugFakeEntriesStatus(CommandSourceStack source) {
        boolean enabled = DisplayManager.debugFakeEntriesEnabled();
        source.sendSuccess(() -> Component.empty()
                .append(titleLine("Debug Status", "Fake Entries", ChatFormatting.AQUA))
                .append(newLine())
                .append(infoLine(
                        "State",
                        Component.literal(enabled ? "ON" : "OFF"),
                        ChatFormatting.GRAY,
                        enabled ? ChatFormatting.GREEN : ChatFormatting.RED)), false);
        return enabled ? 1 : 0;
    }

    /**
     * Changes the global flag and then refreshes all leaderboards, so every display picks up the
     * change straight away.
     */
    private static int setDebugFakeEntries(CommandSourceStack source, boolean enabled) {
        DisplayManager.setDebugFakeEntriesEnabled(enabled);
        LeaderboardService.get().refreshAll(source.getServer());
        source.sendSuccess(() -> updateCard("Debug Updated", "Fake Entries", enabled ? "ON" : "OFF", enabled ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        return 1;
    }

    /**
     * Reports configured lines, visible rows and layout for a hologram. More than 10 configured
     * lines means two columns, and visibleHologramRows gives the row count; for example, 15 lines
     * give 8 rows in 2 columns and 10 lines give 10 rows in 1 column.
     */
    private static int hologramLinesInfo(CommandSourceStack source, String id) {
        LeaderboardDefinition def = LeaderboardStorage.findByKey(source.getServer(), id);
        if (def == null) {
            source.sendFailure(Component.literal("Unknown leaderboard id: " + id));
            return 0;
        }
        if (def.mode != LeaderboardDefinition.DisplayMode.HOLOGRAM) {
            source.sendFailure(Component.literal("This leaderboard is not a hologram."));
            return 0;
        }

        int visibleRows = visibleHologramRows(def.hologramLineCount);
        source.sendSuccess(() -> Component.empty()
                .append(titleLine("Hologram Lines", def.key, ChatFormatting.LIGHT_PURPLE))
                .append(newLine())
                .append(infoLine("Configured", Component.literal(String.valueOf(def.hologramLineCount)), ChatFormatting.GRAY, ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal("  "))
                .append(infoLine("Visible", Component.literal(String.valueOf(visibleRows)), ChatFormatting.GRAY, ChatFormatting.WHITE))
                .append(Component.literal("  "))
                .append(infoLine("Layout", Component.literal(def.hologramLineCount > 10 ? "2 columns" : "1 column"), ChatFormatting.GRAY, ChatFormatting.AQUA)), false);
        return 1;
    }

    private static int setHologramLines(CommandSourceStack source, String id, int count) {
        LeaderboardDefinition def = LeaderboardStorage.findByKey(source.getServer(), id);
        if (def == null) {
            source.sendFailure(Component.literal("Unknown leaderboard id: " + id));
            return 0;
        }
        if (def.mode != LeaderboardDefinition.DisplayMode.HOLOGRAM) {
            source.sendFailure(Component.literal("This leaderboard is not a hologram."));
            return 0;
        }

        // Brigadier already limits count to 3 to 20, but clampHologramLineCount is still applied,
        // so the stored value always passes through the definition's own limits.
        def.hologramLineCount = LeaderboardDefinition.clampHologramLineCount(count);
        refreshDefinition(source.getServer(), def);
        source.sendSuccess(() -> Component.empty()
                .append(titleLine("Hologram Updated", def.key, ChatFormatting.LIGHT_PURPLE))
                .append(newLine())
                .append(infoLine("Configured", Component.literal(String.valueOf(def.hologramLineCount)), ChatFormatting.GRAY, ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal("  "))
                .append(infoLine("Visible", Component.literal(String.valueOf(visibleHologramRows(def.hologramLineCount))), ChatFormatting.GRAY, ChatFormatting.WHITE)), true);
        return 1;
    }

    /**
     * The sixteen names here are exactly the ones parseMinecraftColor accepts.
     */
    private static SuggestionProvider<CommandSourceStack> suggestMinecraftColors() {
        return (ctx, builder) -> {
            builder.suggest("black");
            builder.suggest("dark_blue");
            builder.suggest("dark_green");
            builder.suggest("dark_aqua");
            builder.suggest("dark_red");
            builder.suggest("dark_purple");
            builder.suggest("gold");
            builder.suggest("gray");
            builder.suggest("dark_gray");
            builder.suggest("blue");
            builder.suggest("green");
            builder.suggest("aqua");
            builder.suggest("red");
            builder.suggest("light_purple");
            builder.suggest("yellow");
            builder.suggest("white");
            return builder.buildFuture();
        };
    }

    /**
     * Requires a supported client and a board definition, then lists both scales and all eleven
     * colour slots by name, or by hex when a value matches no name.
     */
    private static int boardStyleInfo(CommandSourceStack source, String id) {
        if (!ensureBoardClient(source)) return 0;
        LeaderboardDefinition def = requireBoardDefinitionById(source, id);
        if (def == null) return 0;

        BoardStyle style = def.boardStyle;
        source.sendSuccess(() -> Component.empty()
                .append(titleLine("Board Style", def.key, ChatFormatting.GOLD))
                .append(newLine())
                .append(infoLine("Title Scale", Component.literal(trimFloat(style.titleScale)), ChatFormatting.GRAY, ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal("  "))
                .append(infoLine("Subtitle Scale", Component.literal(trimFloat(style.subtitleScale)), ChatFormatting.GRAY, ChatFormatting.LIGHT_PURPLE))
                .append(newLine())
                .append(infoLine("Background", Component.literal(formatMinecraftColor(style.backgroundPrimaryColor)), ChatFormatting.DARK_GRAY, ChatFormatting.BLUE))
                .append(Component.literal("  "))
                .append(infoLine("Shade", Component.literal(formatMinecraftColor(style.backgroundSecondaryColor)), ChatFormatting.DARK_GRAY, ChatFormatting.AQUA))
                .append(Component.literal("  "))
                .append(infoLine("Border", Component.literal(formatMinecraftColor(style.borderColor)), ChatFormatting.DARK_GRAY, ChatFormatting.GOLD))
                .append(Component.literal("  "))
                .append(infoLine("Accent", Component.literal(formatMinecraftColor(style.accentColor)), ChatFormatting.DARK_GRAY, ChatFormatting.YELLOW))
                .append(newLine())
                .append(infoLine("Title", Component.literal(formatMinecraftColor(style.titleColor)), ChatFormatting.DARK_GRAY, ChatFormatting.GOLD))
                .append(Component.literal("  "))
                .append(infoLine("Subtitle", Component.literal(formatMinecraftColor(style.subtitleColor)), ChatFormatting.DARK_GRAY, ChatFormatting.YELLOW))
                .append(Component.literal("  "))
                .append(infoLine("Body", Component.literal(formatMinecraftColor(style.bodyColor)), ChatFormatting.DARK_GRAY, ChatFormatting.WHITE))
                .append(Component.literal("  "))
                .append(infoLine("Footer", Component.literal(formatMinecraftColor(style.footerColor)), ChatFormatting.DARK_GRAY, ChatFormatting.AQUA))
                .append(newLine())
                .append(infoLine("1st", Component.literal(formatMinecraftColor(style.firstPlaceColor)), ChatFormatting.DARK_GRAY, ChatFormatting.GOLD))
                .append(Component.literal("  "))
                .append(infoLine("2nd", Component.literal(formatMinecraftColor(style.secondPlaceColor)), ChatFormatting.DARK_GRAY, ChatFormatting.GRAY))
                .append(Component.literal("  "))
                .append(infoLine("3rd", Component.literal(formatMinecraftColor(style.thirdPlaceColor)), ChatFormatting.DARK_GRAY, ChatFormatting.RED)), false);
        return 1;
    }

    /**
     * The argument already restricts value to 0.5 to 4.0. withTitleScale returns the style to
     * store, and the reply shows the scale read back from that stored style.
     */
    private static int setBoardTitleScale(CommandSourceStack source, String id, float value) {
        if (!ensureBoardClient(source)) return 0;
        LeaderboardDefinition def = requireBoardDefinitionById(source, id);
        if (def == null) return 0;

        def.boardStyle = def.boardStyle.withTitleScale(value);
        refreshDefinition(source.getServer(), def);
        source.sendSuccess(() -> updateCard("Board Updated", "Title Scale", def.key + " -> " + trimFloat(def.boardStyle.titleScale), ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    /**
     * Same pattern for the subtitle, with the argument range 0.5 to 3.0.
     */
    private static int setBoardSubtitleScale(CommandSourceStack source, String id, float value) {
        if (!ensureBoardClient(source)) return 0;
        LeaderboardDefinition def = requireBoardDefinitionById(source, id);
        if (def == null) return 0;

        def.boardStyle = def.boardStyle.withSubtitleScale(value);
        refreshDefinition(source.getServer(), def);
        source.sendSuccess(() -> updateCard("Board Updated", "Subtitle Scale", def.key + " -> " + trimFloat(def.boardStyle.subtitleScale), ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    /**
     * Applies a named colour to one style slot. The targets background_primary,
     * background_secondary, border and accent are intercepted first: the reply says they are not
     * available yet, and the command returns 0 without parsing the colour. The other seven targets
     * each map to one with*Color call, and any other target keeps the current style unchanged.
     */
    private static int setBoardColor(CommandSourceStack source, String id, String target, String rawColor) {
        if (!ensureBoardClient(source)) return 0;
        LeaderboardDefinition def = requireBoardDefinitionById(source, id);
        if (def == null) return 0;

        if (isGeneratedBoardStyleTarget(target)) {
            source.sendSuccess(() -> Component.empty()
                    .append(titleLine("Coming Soon", "Generated Board Themes", ChatFormatting.GOLD))
                    .append(newLine())
                    .append(Component.literal("Background, border and accent customization is still in development and is not available yet.")
                            .withStyle(ChatFormatting.GRAY)), false);
            return 0;
        }

        // The colour is parsed only after the target check, so an invalid colour on an intercepted
        // target gets the availability message, not the colour error.
        Integer parsedColor = parseMinecraftColor(source, rawColor);
        if (parsedColor == null) return 0;

        BoardStyle style;
        switch (target) {
            case "title" -> style = def.boardStyle.withTitleColor(parsedColor);
            case "subtitle" -> style = def.boardStyle.withSubtitleColor(parsedColor);
            case "body" -> style = def.boardStyle.withBodyColor(parsedColor);
            case "footer" -> style = def.boardStyle.withFooterColor(parsedColor);
            case "first" -> style = def.boardStyle.withFirstPlaceColor(parsedColor);
            case "second" -> style = def.boardStyle.withSecondPlaceColor(parsedColor);
            case "third" -> style = def.boardStyle.withThirdPlaceColor(parsedColor);
            default -> style = def.boardStyle;
        }

        def.boardStyle = style;
        refreshDefinition(source.getServer(), def);
        // The reply passes the colour through formatMinecraftColor, so it shows the canonical
        // name; an input of "GOLD" is echoed as "gold".
        source.sendSuccess(() -> updateCard("Board Updated", capitalize(target) + " Color", def.key + " -> " + formatMinecraftColor(parsedColor), ChatFormatting.AQUA), true);
        return 1;
    }

    /**
     * Shared lookup for the style commands: an unknown id or a definition that is not in board
     * mode sends a failure and returns null.
     */
    private static LeaderboardDefinition requireBoardDefinitionById(CommandSourceStack source, String id) {
        LeaderboardDefinition def = LeaderboardStorage.findByKey(source.getServer(), id);
        if (def == null) {
            source.sendFailure(Component.literal("Unknown leaderboard id: " + id));
            return null;
        }
        if (def.mode != LeaderboardDefinition.DisplayMode.BOARD) {
            source.sendFailure(Component.literal("This leaderboard is not a board."));
            return null;
        }
        return def;
    }

    /**
     * Trims and lower-cases with Locale.ROOT, so " Gold " maps to 0xFFAA00. The values are the
     * sixteen standard chat colour RGB values. An unknown name sends a hint and returns null.
     */
    private static Integer parseMinecraftColor(CommandSourceStack source, String raw) {
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        Integer value = switch (normalized) {
            case "black" -> 0x000000;
            case "dark_blue" -> 0x0000AA;
            case "dark_green" -> 0x00AA00;
            case "dark_aqua" -> 0x00AAAA;
            case "dark_red" -> 0xAA0000;
            case "dark_purple" -> 0xAA00AA;
            case "gold" -> 0xFFAA00;
            case "gray" -> 0xAAAAAA;
            case "dark_gray" -> 0x555555;
            case "blue" -> 0x5555FF;
            case "green" -> 0x55FF55;
            case "aqua" -> 0x55FFFF;
            case "red" -> 0xFF5555;
            case "light_purple" -> 0xFF55FF;
            case "yellow" -> 0xFFFF55;
            case "white" -> 0xFFFFFF;
            default -> null;
        };

        if (value == null) source.sendFailure(Component.literal("Use a Minecraft color name like gold, red, dark_blue or white."));
        return value;
    }

    /**
     * Inverse of parseMinecraftColor. The top byte is masked off first, so 0xFFFFAA00 still prints
     * "gold". A value that matches no name prints as six hex digits, for example 0x123456 gives
     * "#123456".
     */
    private static String formatMinecraftColor(int color) {
        return switch (color & 0xFFFFFF) {
            case 0x000000 -> "black";
            case 0x0000AA -> "dark_blue";
            case 0x00AA00 -> "dark_green";
            case 0x00AAAA -> "dark_aqua";
            case 0xAA0000 -> "dark_red";
            case 0xAA00AA -> "dark_purple";
            case 0xFFAA00 -> "gold";
            case 0xAAAAAA -> "gray";
            case 0x555555 -> "dark_gray";
            case 0x5555FF -> "blue";
            case 0x55FF55 -> "green";
            case 0x55FFFF -> "aqua";
            case 0xFF5555 -> "red";
            case 0xFF55FF -> "light_purple";
            case 0xFFFF55 -> "yellow";
            case 0xFFFFFF -> "white";
            default -> String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
        };
    }

    /**
     * Any exception from LeaderboardType.parse is reported as an unknown type, while a known but
     * unavailable type gets a separate message. Both cases return null.
     */
    private static LeaderboardType parseType(CommandSourceStack source, String typeRaw) {
        try {
            LeaderboardType type = LeaderboardType.parse(typeRaw);
            if (!type.isAvailable()) {
                source.sendFailure(Component.literal("This leaderboard type requires CobbleDollars to be installed."));
                return null;
            }
            return type;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Unknown leaderboard type: " + typeRaw));
            return null;
        }
    }

    /**
     * Direction.byName returns null for unknown names, and up and down are rejected by the
     * horizontal-axis check.
     */
    private static Direction parseHorizontalDirection(CommandSourceStack source, String raw) {
        Direction direction = Direction.byName(raw);
        if (direction == null || !direction.getAxis().isHorizontal()) {
            source.sendFailure(Component.literal("Direction must be north, south, east or west."));
            return null;
        }
        return direction;
    }

    /**
     * Counterpart of notifySelectionIssues for command sources: the same WallArea conversion and 2
     * to 5 limits, height before width, but failures go to the source and null is returned.
     */
    private static WallArea resolveBoardArea(CommandSourceStack source, Selection sel) {
        WallArea area;
        try {
            area = WallArea.from(sel.first(), sel.second());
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
     * Picks the wall face a board will mount on. The selection's lockedFace is used when it is
     * horizontal. Otherwise the choice starts from the opposite of the player's facing and is
     * replaced by the face of the looked-at block when that face is horizontal. A result that is
     * not on the area's normal axis goes through fallbackFacing; for example, normal axis X with
     * preferred NORTH yields EAST.
     */
    private static Direction resolveBoardMountedFacing(ServerPlayer player, Selection sel, WallArea area) {
        Direction preferred = sel.lockedFace;
        if (preferred == null || !preferred.getAxis().isHorizontal()) {
            preferred = resolveHorizontalFacing(player.getDirection().getOpposite());
            HitResult hr = player.pick(LOOK_RANGE, 0.0F, false);
            if (hr instanceof BlockHitResult bhr && bhr.getDirection().getAxis().isHorizontal()) {
                preferred = bhr.getDirection();
            }
        }

        if (preferred.getAxis() == area.normalAxis) return preferred;

        return fallbackFacing(area.normalAxis, preferred);
    }

    /**
     * Maps any non-horizontal direction to NORTH, so the result always lies on a horizontal axis.
     */
    private static Direction resolveHorizontalFacing(Direction direction) {
        return direction.getAxis().isHorizontal() ? direction : Direction.NORTH;
    }

    /**
     * Keeps the hint only when it is WEST on axis X or SOUTH on axis Z, and otherwise returns EAST
     * or NORTH. Any other axis yields NORTH.
     */
    private static Direction fallbackFacing(Direction.Axis axis, Direction hint) {
        return switch (axis) {
            case X -> hint == Direction.WEST ? Direction.WEST : Direction.EAST;
            case Z -> hint == Direction.SOUTH ? Direction.SOUTH : Direction.NORTH;
            default -> Direction.NORTH;
        };
    }

    /**
     * True when any stored definition in the same dimension intersects the area, holograms
     * included, using their stored min and max. excludeKey is compared without regard to case, so
     * the board being edited never counts against itself; null excludes nothing.
     */
    private static boolean hasOverlap(MinecraftServer server, ServerLevel level, WallArea area, String excludeKey) {
        for (var existing : LeaderboardStorage.getAll(server)) {
            if (excludeKey != null && existing.key.equalsIgnoreCase(excludeKey)) continue;
            if (!existing.dimension.equals(level.dimension().location().toString())) continue;
            if (WallArea.intersects(area.min, area.max, existing.min, existing.max)) return true;
        }
        return false;
    }

    /**
     * Requires the mount face to lie on the area's normal axis. It then walks every block in the
     * box (y outer, then x, then z) and stops at the first air block or block whose mount face is
     * not sturdy, naming its position. A 3x2 board one block thick checks 6 blocks.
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
     * Boards take priority: holograms are searched only when no board box is hit within range,
     * even if a hologram is nearer.
     */
    private static String findLookedAtLeaderboardKey(MinecraftServer server, ServerPlayer player) {
        String boardKey = findLookedAtBoardKey(server, player);
        if (boardKey != null) return boardKey;
        return findLookedAtHologramKey(server, player);
    }

    /**
     * Casts a ray of LOOK_RANGE from the player's eyes and keeps the nearest board in the player's
     * dimension whose look box it hits. Distances are compared squared against 400 with a strict
     * less-than, so a hit exactly at range is ignored. Returns null when nothing is hit.
     */
    private static String findLookedAtBoardKey(MinecraftServer server, ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return null;

        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(LOOK_RANGE));
        String bestKey = null;
        double bestDistanceSqr = LOOK_RANGE * LOOK_RANGE;

        for (var def : LeaderboardStorage.getAll(server)) {
            if (def.mode != LeaderboardDefinition.DisplayMode.BOARD) continue;
            if (!def.dimension.equals(level.dimension().location().toString())) continue;

            var hit = boardLookBox(def).clip(start, end);
            if (hit.isEmpty()) continue;

            double distanceSqr = start.distanceToSqr(hit.get());
            if (distanceSqr < bestDistanceSqr) {
                bestDistanceSqr = distanceSqr;
                bestKey = def.key;
            }
        }

        return bestKey;
    }

    /**
     * Same nearest-hit search for hologram definitions, using hologramLookBox.
     */
    private static String findLookedAtHologramKey(MinecraftServer server, ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return null;

        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(LOOK_RANGE));
        String bestKey = null;
        double bestDistanceSqr = LOOK_RANGE * LOOK_RANGE;

        for (var def : LeaderboardStorage.getAll(server)) {
            if (def.mode != LeaderboardDefinition.DisplayMode.HOLOGRAM) continue;
            if (!def.dimension.equals(level.dimension().location().toString())) continue;

            AABB hologramBox = hologramLookBox(def);
            var hit = hologramBox.clip(start, end);
            if (hit.isEmpty()) continue;

            double distanceSqr = start.distanceToSqr(hit.get());
            if (distanceSqr < bestDistanceSqr) {
                bestDistanceSqr = distanceSqr;
                bestKey = def.key;
            }
        }

        return bestKey;
    }

    /**
     * Normalises min and max on each axis, adds 1 so the box covers whole blocks, then grows it by
     * 0.75 on every side so a look slightly off the edge still counts. For example, min (0,64,0)
     * and max (2,66,0) give (0,64,0) to (3,67,1), inflated to (-0.75,63.25,-0.75) to
     * (3.75,67.75,1.75).
     */
    private static AABB boardLookBox(LeaderboardDefinition def) {
        int minX = Math.min(def.min.getX(), def.max.getX());
        int minY = Math.min(def.min.getY(), def.max.getY());
        int minZ = Math.min(def.min.getZ(), def.max.getZ());
        int maxX = Math.max(def.min.getX(), def.max.getX()) + 1;
        int maxY = Math.max(def.min.getY(), def.max.getY()) + 1;
        int maxZ = Math.max(def.min.getZ(), def.max.getZ()) + 1;
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(0.75D);
    }

    /**
     * Box around a hologram column centred on the block at def.min. It spans from a quarter block
     * above the base to two rows above the visible rows, at 0.25 per row, with 0.15 of padding at
     * each end. With 10 lines at base y 64 it runs from y 64.1 to 67.15 with a half width of 0.7;
     * above 10 lines the half width grows to 1.1 for two columns.
     */
    private static AABB hologramLookBox(LeaderboardDefinition def) {
        BlockPos base = def.min;
        int visibleRows = visibleHologramRows(def.hologramLineCount);
        double lineStep = 0.25D;
        double centerX = base.getX() + 0.5D;
        double centerZ = base.getZ() + 0.5D;
        double halfWidth = def.hologramLineCount > 10 ? 1.1D : 0.7D;
        double minY = (base.getY() + lineStep - 0.15D);
        double maxY = base.getY() + ((visibleRows + 2) * lineStep) + 0.15D;
        return new AABB(centerX - halfWidth, minY, centerZ - halfWidth, centerX + halfWidth, maxY, centerZ + halfWidth);
    }

    /**
     * Resolves the looked-at board or hologram to its stored definition. A miss and a key that
     * storage no longer holds each send their own failure.
     */
    private static LeaderboardDefinition requireLookedLeaderboardDefinition(CommandSourceStack source, ServerPlayer player) {
        String key = findLookedAtLeaderboardKey(source.getServer(), player);
        if (key == null || key.isEmpty()) {
            source.sendFailure(Component.literal("Look directly at a leaderboard or hologram."));
            return null;
        }

        var def = LeaderboardStorage.findByKey(source.getServer(), key);
        if (def == null) {
            source.sendFailure(Component.literal("Unable to find leaderboard definition for: " + key));
            return null;
        }
        return def;
    }

    /**
     * Board-only variant: the supported-client check first, then the general lookup, then
     * holograms are rejected.
     */
    private static LeaderboardDefinition requireLookedBoardDefinition(CommandSourceStack source, ServerPlayer player) {
        if (!ensureBoardClient(player)) return null;

        LeaderboardDefinition def = requireLookedLeaderboardDefinition(source, player);
        if (def == null) return null;
        if (def.mode != LeaderboardDefinition.DisplayMode.BOARD) {
            source.sendFailure(Component.literal("Look directly at a leaderboard board."));
            return null;
        }
        return def;
    }

    /**
     * Info is read-only, so the reply is not broadcast.
     */
    private static void sendDefinitionInfo(CommandSourceStack source, LeaderboardDefinition def) {
        source.sendSuccess(() -> leaderboardInfoCard(def), false);
    }

    /**
     * Shows the fields common to every mode, then either hologram line counts or board scales plus
     * three colours, depending on the mode.
     */
    private static Component leaderboardInfoCard(LeaderboardDefinition def) {
        MutableComponent card = Component.empty()
                .append(titleLine("Leaderboard Info", def.key, ChatFormatting.AQUA))
                .append(newLine())
                .append(infoLine("Type", Component.literal(ServerText.leaderboardType(def.type)), ChatFormatting.GRAY, ChatFormatting.GOLD))
                .append(newLine())
                .append(infoLine("Mode", Component.literal(def.mode.name().toLowerCase(Locale.ROOT)), ChatFormatting.GRAY, ChatFormatting.YELLOW))
                .append(Component.literal("  "))
                .append(infoLine("Scope", Component.literal(def.scope.commandId()), ChatFormatting.GRAY, def.scope == LeaderboardScope.GLOBAL ? ChatFormatting.AQUA : ChatFormatting.GREEN))
                .append(newLine())
                .append(infoLine("Size", Component.literal(def.width() + "x" + def.height()), ChatFormatting.GRAY, ChatFormatting.GREEN))
                .append(newLine())
                .append(infoLine("Facing", Component.literal(def.facing.getName()), ChatFormatting.GRAY, ChatFormatting.WHITE))
                .append(Component.literal("  "))
                .append(infoLine("Mounted", Component.literal(def.mountedFacing.getName()), ChatFormatting.GRAY, ChatFormatting.WHITE))
                .append(newLine())
                .append(infoLine("Dimension", Component.literal(def.dimension), ChatFormatting.GRAY, ChatFormatting.DARK_AQUA))
                .append(newLine())
                .append(infoLine("Min", Component.literal(formatPos(def.min)), ChatFormatting.GRAY, ChatFormatting.WHITE))
                .append(Component.literal("  "))
                .append(infoLine("Max", Component.literal(formatPos(def.max)), ChatFormatting.GRAY, ChatFormatting.WHITE));

        if (def.mode == LeaderboardDefinition.DisplayMode.HOLOGRAM) {
            card.append(newLine())
                    .append(infoLine("Lines", Component.literal(String.valueOf(def.hologramLineCount)), ChatFormatting.GRAY, ChatFormatting.LIGHT_PURPLE))
                    .append(Component.literal("  "))
                    .append(infoLine("Visible", Component.literal(String.valueOf(visibleHologramRows(def.hologramLineCount))), ChatFormatting.GRAY, ChatFormatting.LIGHT_PURPLE));
        } else {
            card.append(newLine())
                    .append(infoLine("Title Scale", Component.literal(trimFloat(def.boardStyle.titleScale)), ChatFormatting.GRAY, ChatFormatting.LIGHT_PURPLE))
                    .append(Component.literal("  "))
                    .append(infoLine("Subtitle Scale", Component.literal(trimFloat(def.boardStyle.subtitleScale)), ChatFormatting.GRAY, ChatFormatting.LIGHT_PURPLE))
                    .append(newLine())
                    .append(infoLine("Colors", Component.literal(
                            "title " + formatMinecraftColor(def.boardStyle.titleColor)
                                    + ", body " + formatMinecraftColor(def.boardStyle.bodyColor)
                                    + ", footer " + formatMinecraftColor(def.boardStyle.footerColor)
                    ), ChatFormatting.GRAY, ChatFormatting.AQUA));
        }

        return card;
    }

    /**
     * Compact two-line entry. The title colour is aqua for global scope and yellow otherwise, and
     * holograms also show their line count.
     */
    private static Component leaderboardListEntry(LeaderboardDefinition def) {
        MutableComponent card = Component.empty()
                .append(titleLine(def.key, def.scope.commandId() + " " + def.mode.name().toLowerCase(Locale.ROOT), def.scope == LeaderboardScope.GLOBAL ? ChatFormatting.AQUA : ChatFormatting.YELLOW))
                .append(newLine())
                .append(infoLine("Type", Component.literal(ServerText.leaderboardType(def.type)), ChatFormatting.GRAY, ChatFormatting.GOLD))
                .append(Component.literal("  "))
                .append(infoLine("Size", Component.literal(def.width() + "x" + def.height()), ChatFormatting.GRAY, ChatFormatting.GREEN))
                .append(Component.literal("  "))
                .append(infoLine("Face", Component.literal(def.facing.getName()), ChatFormatting.GRAY, ChatFormatting.WHITE))
                .append(newLine())
                .append(infoLine("World", Component.literal(shortDimension(def.dimension)), ChatFormatting.DARK_GRAY, ChatFormatting.DARK_AQUA))
                .append(Component.literal("  "))
                .append(infoLine("Area", Component.literal(formatPos(def.min) + " -> " + formatPos(def.max)), ChatFormatting.DARK_GRAY, ChatFormatting.GRAY));

        if (def.mode == LeaderboardDefinition.DisplayMode.HOLOGRAM) {
            card.append(Component.literal("  "))
                    .append(infoLine("Lines", Component.literal(String.valueOf(def.hologramLineCount)), ChatFormatting.DARK_GRAY, ChatFormatting.LIGHT_PURPLE));
        }

        return card;
    }

    /**
     * The header shows OK in green when the report is healthy and Warnings in yellow otherwise.
     * Details always follow, then either a no-issues line or the warning list.
     */
    private static Component doctorCard(LeaderboardDiagnostics.Report report) {
        MutableComponent card = Component.empty()
                .append(titleLine("CLB Doctor", report.healthy() ? "OK" : "Warnings", report.healthy() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));

        for (String detail : report.details()) {
            card.append(newLine())
                    .append(Component.literal("- ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(detail).withStyle(ChatFormatting.GRAY));
        }

        List<String> warnings = report.warnings();
        if (warnings.isEmpty()) {
            card.append(newLine()).append(Component.literal("No issues detected.").withStyle(ChatFormatting.GREEN));
        } else {
            card.append(newLine()).append(Component.literal("Warnings").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            for (String warning : warnings) {
                card.append(newLine())
                        .append(Component.literal("- ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(warning).withStyle(ChatFormatting.YELLOW));
            }
        }

        return card;
    }

    /**
     * The face line appears only when a face is known.
     */
    private static Component selectionPositionCard(String section, String title, BlockPos pos, Direction face) {
        MutableComponent card = Component.empty()
                .append(titleLine(section, title, ChatFormatting.AQUA))
                .append(newLine())
                .append(infoLine("Position", Component.literal(formatPos(pos)), ChatFormatting.GRAY, ChatFormatting.WHITE));

        if (face != null) {
            card.append(newLine())
                    .append(infoLine("Face", Component.literal(face.getName()), ChatFormatting.GRAY, ChatFormatting.YELLOW));
        }

        return card;
    }

    /**
     * Corners are named as seen from the front for the given face name; an unrecognised name uses
     * the default branches.
     */
    private static Component selectionReadyCard(WallArea area, String face, int maxPlayers) {
        BlockPos topLeft = topLeftOf(area, face);
        BlockPos bottomRight = bottomRightOf(area, face);

        return Component.empty()
                .append(titleLine("Selection Ready", area.width + "x" + area.height, ChatFormatting.GREEN))
                .append(newLine())
                .append(infoLine("Face", Component.literal(face), ChatFormatting.GRAY, ChatFormatting.YELLOW))
                .append(Component.literal("  "))
                .append(infoLine("Players", Component.literal(String.valueOf(maxPlayers)), ChatFormatting.GRAY, ChatFormatting.GOLD))
                .append(newLine())
                .append(infoLine("Top Left", Component.literal(formatPos(topLeft)), ChatFormatting.GRAY, ChatFormatting.WHITE))
                .append(Component.literal("  "))
                .append(infoLine("Bottom Right", Component.literal(formatPos(bottomRight)), ChatFormatting.GRAY, ChatFormatting.WHITE));
    }

    /**
     * Generic two-line card under the fixed section name "Leaderboard".
     */
    private static Component statusCard(String title, String detail, ChatFormatting titleColor, ChatFormatting detailColor) {
        return Component.empty()
                .append(titleLine("Leaderboard", title, titleColor))
                .append(newLine())
                .append(Component.literal(detail).withStyle(detailColor));
    }

    /**
     * Two-line card reporting a changed setting and its new value.
     */
    private static Component updateCard(String section, String label, String value, ChatFormatting valueColor) {
        return Component.empty()
                .append(titleLine(section, label, ChatFormatting.GREEN))
                .append(newLine())
                .append(infoLine("Value", Component.literal(value), ChatFormatting.GRAY, valueColor));
    }

    /**
     * Renders as "[section] accent", with dark grey brackets, the section in white bold and the
     * accent in bold in the given colour.
     */
    private static MutableComponent titleLine(String section, String accent, ChatFormatting accentColor) {
        return Component.empty()
                .append(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(section).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(accent).withStyle(accentColor, ChatFormatting.BOLD));
    }

    /**
     * copy() styles a copy, so the component passed in is left unchanged.
     */
    private static MutableComponent infoLine(String label, Component value, ChatFormatting labelColor, ChatFormatting valueColor) {
        return Component.empty()
                .append(Component.literal(label + ": ").withStyle(labelColor))
                .append(value.copy().withStyle(valueColor));
    }

    private static Component newLine() {
        return Component.literal("\n");
    }

    private static String formatPos(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /**
     * Whole values print without decimals and others with two: 2.0 gives "2" and 1.5 gives "1.50".
     */
    private static String trimFloat(float value) {
        if (value == (long) value) return String.format(Locale.ROOT, "%d", (long) value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Upper-cases only the first character, so "title" becomes "Title"; null or empty gives "".
     */
    private static String capitalize(String value) {
        if (value == null || value.isEmpty()) return "";
        if (value.length() == 1) return value.toUpperCase(Locale.ROOT);
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }

    /**
     * The style targets that setBoardColor currently refuses.
     */
    private static boolean isGeneratedBoardStyleTarget(String target) {
        return switch (target) {
            case "background_primary", "background_secondary", "border", "accent" -> true;
            default -> false;
        };
    }

    /**
     * Drops the namespace, so "minecraft:overworld" becomes "overworld". A string without a colon,
     * or one ending in a colon, is returned unchanged.
     */
    private static String shortDimension(String dimension) {
        int index = dimension.indexOf(':');
        if (index >= 0 && index + 1 < dimension.length()) return dimension.substring(index + 1);
        return dimension;
    }

    /**
     * Top-left block of a wall area as seen from the front for each mount face name, using
     * area.min and area.max as given without reordering. East and north share a corner; for south
     * it is x from max, y from max and z from min.
     */
    private static BlockPos topLeftOf(WallArea area, String face) {
        int minX = area.min.getX();
        int maxX = area.max.getX();
        int maxY = area.max.getY();
        int minZ = area.min.getZ();
        int maxZ = area.max.getZ();
        return switch (face.toLowerCase(Locale.ROOT)) {
            case "south" -> new BlockPos(maxX, maxY, minZ);
            case "west" -> new BlockPos(minX, maxY, maxZ);
            case "east", "north" -> new BlockPos(minX, maxY, minZ);
            default -> new BlockPos(minX, maxY, minZ);
        };
    }

    /**
     * The matching bottom-right corner. For north with minX 10, maxX 12 and minY 69, it is (12,
     * 69, minZ).
     */
    private static BlockPos bottomRightOf(WallArea area, String face) {
        int minX = area.min.getX();
        int minY = area.min.getY();
        int maxX = area.max.getX();
        int minZ = area.min.getZ();
        int maxZ = area.max.getZ();
        return switch (face.toLowerCase(Locale.ROOT)) {
            case "south" -> new BlockPos(minX, minY, minZ);
            case "west" -> new BlockPos(minX, minY, minZ);
            case "east" -> new BlockPos(minX, minY, maxZ);
            case "north" -> new BlockPos(maxX, minY, minZ);
            default -> new BlockPos(maxX, minY, maxZ);
        };
    }

    /**
     * Up to 10 lines show one per row; above that, two columns halve the row count, rounding up.
     * The input is clamped first, and after clamping 11 gives 6 and 20 gives 10.
     */
    private static int visibleHologramRows(int configuredLines) {
        int clamped = LeaderboardDefinition.clampHologramLineCount(configuredLines);
        return clamped <= 10 ? clamped : ((clamped + 1) / 2);
    }

    /**
     * Mounts on the X axis face the opposite way by default, while mounts on the Z axis face the
     * same way: EAST gives WEST and NORTH gives NORTH.
     */
    private static Direction defaultFacingForMounted(Direction mountedFacing) {
        return mountedFacing.getAxis() == Direction.Axis.X ? mountedFacing.getOpposite() : mountedFacing;
    }

    /**
     * Keeps whether a board used the default facing for its mount or its opposite when the mount
     * changes. For example, mount EAST with facing WEST (the default) moved to mount SOUTH yields
     * SOUTH; with facing EAST it would yield NORTH.
     */
    private static Direction preserveFacingRelation(Direction oldFacing, Direction oldMountedFacing, Direction newMountedFacing) {
        boolean usedDefaultFacing = oldFacing == defaultFacingForMounted(oldMountedFacing);
        return usedDefaultFacing
                ? defaultFacingForMounted(newMountedFacing)
                : defaultFacingForMounted(newMountedFacing).getOpposite();
    }

    /**
     * Builds the new area from the board's top-left corner, extending the height downward and the
     * width sideways along the wall according to the mount. For example, mount NORTH with top-left
     * (10,70,5) at 3x2 gives corners (10,70,5) and (12,69,5). Returns null for a vertical mount or
     * when WallArea.from rejects the corners.
     */
    private static WallArea resizedBoardArea(LeaderboardDefinition def, int newWidth, int newHeight) {
        BlockPos topLeft = topLeftOf(def);
        int x1 = topLeft.getX();
        int y1 = topLeft.getY();
        int z1 = topLeft.getZ();

        int x2 = x1;
        int y2 = y1 - (newHeight - 1);
        int z2 = z1;

        switch (def.mountedFacing) {
            case NORTH -> x2 = x1 + (newWidth - 1);
            case SOUTH -> x2 = x1 - (newWidth - 1);
            case EAST -> z2 = z1 + (newWidth - 1);
            case WEST -> z2 = z1 - (newWidth - 1);
            default -> {
                return null;
            }
        }

        try {
            return WallArea.from(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Same corner rule as topLeftOf(WallArea, String), but it normalises the stored min and max
     * first and switches on the mount enum.
     */
    private static BlockPos topLeftOf(LeaderboardDefinition def) {
        int minX = Math.min(def.min.getX(), def.max.getX());
        int maxX = Math.max(def.min.getX(), def.max.getX());
        int maxY = Math.max(def.min.getY(), def.max.getY());
        int minZ = Math.min(def.min.getZ(), def.max.getZ());
        int maxZ = Math.max(def.min.getZ(), def.max.getZ());

        return switch (def.mountedFacing) {
            case NORTH, EAST -> new BlockPos(minX, maxY, minZ);
            case SOUTH -> new BlockPos(maxX, maxY, minZ);
            case WEST -> new BlockPos(minX, maxY, maxZ);
            default -> new BlockPos(minX, maxY, minZ);
        };
    }

    /**
     * Computes the snapshot, draws or updates the displays when the level resolves, and always
     * marks the definition dirty, so the change is saved even when no display could be drawn.
     */
    private static void refreshDefinition(MinecraftServer server, LeaderboardDefinition def) {
        LeaderboardSnapshot snapshot = LeaderboardService.get().getSnapshot(server, def);
        var level = LeaderboardService.get().resolveLevel(server, def);
        if (level != null) DisplayManager.ensureAndUpdateDisplays(level, def, snapshot);
        LeaderboardStorage.markDirty(server, def);
    }

    /**
     * Moves or re-places a board onto the player's selection. Every check (dimension, complete
     * selection, size, surface, and overlap ignoring the board's own key) runs before anything
     * changes, so a failed check leaves the board and its displays as they were.
     */
    private static int applyBoardSelectionToDefinition(CommandSourceStack source, ServerPlayer player, LeaderboardDefinition def, String successPrefix) {
        if (!ensureBoardClient(player)) return 0;
        if (!(player.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Invalid world."));
            return 0;
        }

        if (!def.dimension.equals(level.dimension().location().toString())) {
            source.sendFailure(Component.literal("You must be in the same dimension as this board to edit its wall area."));
            return 0;
        }

        Selection sel = SELECTIONS.getOrCreate(player);
        if (!sel.isComplete()) {
            source.sendFailure(Component.literal("Selection incomplete. Use the wand or /leaderboard pos1 and /leaderboard pos2."));
            return 0;
        }

        WallArea area = resolveBoardArea(source, sel);
        if (area == null) return 0;

        Direction newMountedFacing = resolveBoardMountedFacing(player, sel, area);
        Direction newFacing = preserveFacingRelation(def.facing, def.mountedFacing, newMountedFacing);
        if (!validateBoardSurface(source, level, area, newMountedFacing)) return 0;
        if (hasOverlap(source.getServer(), level, area, def.key)) {
            source.sendFailure(Component.literal("This area overlaps an existing leaderboard."));
            return 0;
        }

        // Displays are removed while def still describes the old location; then bounds, mount and
        // facing are replaced together.
        DisplayManager.removeAll(level, def);
        def.min = area.min;
        def.max = area.max;
        def.mountedFacing = newMountedFacing;
        def.facing = newFacing;
        def.lastRefreshEpochMs = 0L;
        refreshDefinition(source.getServer(), def);
        SelectionPreviewHelper.clear(player);

        source.sendSuccess(() -> Component.literal(successPrefix + ": " + def.key + " | face=" + def.facing.getName() + " | mounted=" + def.mountedFacing.getName()), true);
        return 1;
    }

    /**
     * Creates a new leaderboard. Type, mode and scope are checked first, and global scope is
     * refused for boards and for types without global support. Boards then need a supported client
     * and a complete selection in a server level, and are validated as move does; holograms get a
     * five-block-tall column at the player's feet. The new definition starts with 10 lines, the
     * default style, a zero refresh time and the MANUAL source type.
     */
    private static int create(CommandSourceStack source, String id, String typeRaw, String modeRaw, String scopeRaw) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        MinecraftServer server = source.getServer();

        LeaderboardType type = parseType(source, typeRaw);
        if (type == null) return 0;

        LeaderboardDefinition.DisplayMode mode;
        // Mode matching ignores case, so "Board" and "HOLOGRAM" both work.
        if (modeRaw.equalsIgnoreCase("board")) {
            mode = LeaderboardDefinition.DisplayMode.BOARD;
        } else if (modeRaw.equalsIgnoreCase("hologram")) {
            mode = LeaderboardDefinition.DisplayMode.HOLOGRAM;
        } else {
            source.sendFailure(Component.literal("Unknown mode: " + modeRaw + " (use hologram or board)"));
            return 0;
        }

        LeaderboardScope scope = LeaderboardScope.parse(scopeRaw);
        if (scope == LeaderboardScope.GLOBAL && !type.supportsGlobalLeaderboards()) {
            source.sendFailure(Component.literal("This statistic does not support global PostgreSQL leaderboards yet: " + type.displayName()));
            return 0;
        }
        if (scope == LeaderboardScope.GLOBAL && mode == LeaderboardDefinition.DisplayMode.BOARD) {
            source.sendFailure(Component.literal("Global boards are not supported yet. Use a global hologram instead."));
            return 0;
        }

        Selection sel = SELECTIONS.getOrCreate(player);
        ServerLevel level;
        if (mode == LeaderboardDefinition.DisplayMode.BOARD) {
            if (!ensureBoardClient(player)) return 0;
            if (!sel.isComplete()) {
                source.sendFailure(Component.literal("Selection incomplete. Use the wand or /leaderboard pos1 and /leaderboard pos2."));
                return 0;
            }
            // For boards the level comes from the selection, not from where the player stands; the
            // hologram branch uses the player's level.
            if (!(sel.level() instanceof ServerLevel sl)) {
                source.sendFailure(Component.literal("Invalid world."));
                return 0;
            }
            level = sl;
        } else {
            if (!(player.level() instanceof ServerLevel sl)) {
                source.sendFailure(Component.literal("Invalid world."));
                return 0;
            }
            level = sl;
        }

        // Checked after the world is resolved, so a taken id is reported only once mode, scope and
        // world are acceptable.
        if (LeaderboardStorage.exists(server, id)) {
            source.sendFailure(Component.literal("This id already exists: " + id));
            return 0;
        }

        WallArea area;
        Direction mountedFacing;
        Direction facing;

        if (mode == LeaderboardDefinition.DisplayMode.BOARD) {
            area = resolveBoardArea(source, sel);
            if (area == null) return 0;

            mountedFacing = resolveBoardMountedFacing(player, sel, area);
            if (!validateBoardSurface(source, level, area, mountedFacing)) return 0;

            if (hasOverlap(server, level, area, null)) {
                source.sendFailure(Component.literal("This area overlaps an existing leaderboard."));
                return 0;
            }

            facing = defaultFacingForMounted(mountedFacing);
        } else {
            BlockPos base = player.blockPosition();
            // Same five-block column as moveHologramHere: from the base up to four blocks above
            // it.
            area = WallArea.from(base, base.above(4));
            // Holograms take the opposite of the player's facing as their mount, and facing then
            // follows defaultFacingForMounted.
            mountedFacing = resolveHorizontalFacing(player.getDirection().getOpposite());
            facing = defaultFacingForMounted(mountedFacing);
        }

        LeaderboardDefinition def = new LeaderboardDefinition(
                id,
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
                scope,
                LeaderboardDefinition.SourceType.MANUAL,
                null,
                null
        );

        // Clears any suppression recorded under this id before the definition is added and drawn.
        LeaderboardSavedData.get(server).clearSuppressedKey(id);
        LeaderboardSavedData.get(server).add(def);
        refreshDefinition(server, def);
        SelectionPreviewHelper.clear(player);

        source.sendSuccess(() -> Component.literal("Leaderboard created: " + id + " (" + type.displayName() + ", " + scope.commandId() + " " + mode.name().toLowerCase() + ")"), true);
        return 1;
    }

    /**
     * Changes the scope in place. When the scope is already set, the reply says it is unchanged
     * and nothing is refreshed. Switching to global follows the same two restrictions as create.
     */
    private static int setScope(CommandSourceStack source, String id, String scopeRaw) {
        MinecraftServer server = source.getServer();
        LeaderboardDefinition def = LeaderboardStorage.findByKey(server, id);
        if (def == null) {
            source.sendFailure(Component.literal("Unknown leaderboard id: " + id));
            return 0;
        }

        LeaderboardScope scope = LeaderboardScope.parse(scopeRaw);
        if (def.scope == scope) {
            source.sendSuccess(() -> Component.literal("Leaderboard scope unchanged: " + id + " -> " + scope.commandId()), false);
            return 1;
        }

        if (scope == LeaderboardScope.GLOBAL && !def.type.supportsGlobalLeaderboards()) {
            source.sendFailure(Component.literal("This statistic does not support global PostgreSQL leaderboards yet: " + def.type.displayName()));
            return 0;
        }
        if (scope == LeaderboardScope.GLOBAL && def.mode == LeaderboardDefinition.DisplayMode.BOARD) {
            source.sendFailure(Component.literal("Global boards are not supported yet. Use a global hologram instead."));
            return 0;
        }

        def.scope = scope;
        refreshDefinition(server, def);
        source.sendSuccess(() -> Component.literal("Leaderboard scope updated: " + id + " -> " + scope.commandId()), true);
        return 1;
    }
}
