// Host example: plays the game's part (an integrated server with one client) around the mod, driven by typed lines.
package leaderboardhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.abilities.CommonAbility;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokemon.HatchEggEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokedexDataChangedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonNicknamedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonSeenEvent;
import com.cobblemon.mod.common.api.events.pokemon.TradeEvent;
import com.cobblemon.mod.common.api.events.storage.ReleasePokemonEvent;
import com.cobblemon.mod.common.api.mark.Mark;
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.api.pokedex.PokedexManager;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.stats.CobblemonStats;
import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.battles.actor.NPCBattleActor;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokedex.scanner.PokedexEntityData;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbility;
import com.cobblemon.mod.common.trade.PlayerTradeParticipant;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;
import net.alrinix.cobblemonleaderboards.neoforge.NeoForgeCobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.neoforge.NeoForgeCobblemonLeaderboardsClient;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Usage: run in the server directory (world/, config/ and the server config live under it), with
 * --cobbledollars when that mod is present and --example to load the provisioning example mod beside
 * it; then type lines (see the README).
 */
public final class LeaderboardHost {
    /**
     * Used both as the id of the container the mod is built with and as one of the ids reported as
     * loaded by the mod list.
     */
    private static final String MOD_ID = "cobblemon_leaderboards";

    /**
     * Every line the host prints goes through this, including chat the server delivers, which the
     * message listener prefixes with the recipient's name in brackets.
     */
    private final Consumer<String> out;
    private final MinecraftServer server;
    /**
     * The mod's own bus, kept apart from the global NeoForge bus: config loading and reloading and
     * payload registration are posted here, while game events go to the global bus.
     */
    private final EventBus modBus = new EventBus();
    /**
     * Fetched from the container after the mod constructors have run; the reloadconfig verb
     * rereads this same object from disk.
     */
    private final ModConfig serverConfig;
    /**
     * Filled by the RegisterCommandsEvent posted in the constructor; console lines, slash lines
     * and completion all go through it.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * Pace for tick(): with 20, each tick is held to 50 ms; zero or less runs ticks back to back
     * without sleeping.
     */
    private final int ticksPerSecond;
    /**
     * The player the typed lines act as. It is null until the first join, set by join and as, and
     * moved to another online player when it leaves.
     */
    private ServerPlayer current;

    /**
     * The order matters: species exist before the mod is built, the loaded-mod set is in place
     * before the mod constructors run, and the server config is loaded and announced before
     * commands are registered or any tick runs.
     */
    public LeaderboardHost(Path serverDir, boolean cobbleDollars, int ticksPerSecond, Consumer<String> out) {
        this.out = out;
        this.ticksPerSecond = ticksPerSecond;
        registerSpecies();
        ((EventBus) NeoForge.EVENT_BUS).clear();
        // Set before the constructors below, so the mod sees whether cobbledollars is present when
        // it decides what to register.
        ModList.setLoadedMods(cobbleDollars ? Set.of(MOD_ID, "cobblemon", "cobbledollars") : Set.of(MOD_ID, "cobblemon"));
        ModContainer container = new ModContainer(MOD_ID);
        // Both the common and the client entry points share one bus and container, since the host
        // plays an integrated server and its single client at once.
        new NeoForgeCobblemonLeaderboards(modBus, container);
        new NeoForgeCobblemonLeaderboardsClient(modBus, container);

        this.server = new MinecraftServer(serverDir);
        // Chat sent to a player or to the console is printed as "[recipient] message" instead of
        // being shown in a game window.
        server.setMessageListener((recipient, message) -> out.accept("[" + recipient + "] " + message.getString()));
        this.serverConfig = container.getConfig(ModConfig.Type.SERVER);
        // The config file sits in the world's own serverconfig folder, so each world keeps its own
        // server settings.
        serverConfig.load(server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("serverconfig"));
        // Posted before any command or tick runs, so the mod reads its settings before it first
        // uses them.
        modBus.post(new ModConfigEvent.Loading(serverConfig));
        modBus.post(new RegisterPayloadHandlersEvent());
        // The mod's commands land in the host's own dispatcher, registered with the
        // dedicated-server selection.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, CommandBuildContext.simple(), Commands.CommandSelection.DEDICATED));
        // The server has started and ticked once before anyone can join.
        tick(1);
    }

    public MinecraftServer server() {
        return server;
    }

    public static void main(String[] args) throws IOException {
        boolean cobbleDollars = Arrays.asList(args).contains("--cobbledollars");
        if (Arrays.asList(args).contains("--example")) {
            // Another mod is loaded beside this one: its constructor runs before the server starts.
            new ProvisioningExample(System.out::println);
        }
        // The server directory is the working directory (an empty path), and the game is paced at
        // 20 ticks per second.
        LeaderboardHost host = new LeaderboardHost(Path.of(""), cobbleDollars, 20, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Reading stops at end of input, which saves through stop(). The stop verb has already
        // saved inside execute, so main returns without saving a second time.
        while ((line = in.readLine()) != null) {
            if (!host.execute(line)) {
                return;
            }
        }
        host.stop();
    }

    /** Runs one typed line; false once the host has stopped. */
    public boolean execute(String line) {
        // Blank lines and lines starting with # are skipped, so scripts can carry their own notes.
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return true;
        }
        // a[0] is the verb. Reading a missing word further on throws
        // ArrayIndexOutOfBoundsException, which the catch below turns into a message.
        String[] a = trimmed.split("\\s+");
        try {
            switch (a[0]) {
                // substring(7) drops the word "console" and runs the rest with the server's own
                // command source. Syntax errors are then delivered to "Server".
                case "console" -> runCommand(server.createCommandSourceStack(), "Server", trimmed.substring(7).trim());
                // "join NAME [noop] [noclient]": noop joins without operator rights, and noclient
                // joins without a client that has the mod.
                case "join" -> join(a[1], has(a, "noop"), !has(a, "noclient"));
                case "leave" -> leave(player(a[1]));
                case "as" -> current = player(a[1]);
                case "tp" -> teleport(a);
                // One block is a fill whose two corners are the same position.
                case "setblock" -> fill(a[1], a[2], a[3], a[1], a[2], a[3], a[4]);
                case "fill" -> fill(a[1], a[2], a[3], a[4], a[5], a[6], a[7]);
                case "use" -> use(has(a, "sneak"));
                case "interact", "attack" -> touchNearestDisplay(a[0].equals("attack"));
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "render" -> render();
                // Works on the raw line rather than the trimmed one, so trailing spaces survive:
                // "complete lb " asks for the next argument, not for completions of "lb".
                // substring(8) drops the word "complete".
                case "complete" -> out.accept("* " + dispatcher.suggest(stripSlash(line.stripLeading().substring(8).stripLeading()), source()));
                // The file is reread first, then Reloading is posted on the mod bus so the mod
                // picks up the new values.
                case "reloadconfig" -> {
                    serverConfig.reload();
                    modBus.post(new ModConfigEvent.Reloading(serverConfig));
                }
                case "catch" -> catchPokemon(a);
                case "seen" -> see(wild(a));
                case "hatch" -> hatch(a);
                case "battle" -> battle(a);
                case "faint" -> faint(a);
                case "trade" -> trade(a);
                case "release" -> release(a);
                case "nickname" -> nickname(a);
                // The amount is parsed as a BigInteger, so any number of digits is accepted; a
                // non-numeric amount throws NumberFormatException and is printed.
                case "money" -> PlayerExtensionKt.setCobbleDollars(requireCurrent(), new BigInteger(a[1]));
                case "stop" -> {
                    stop();
                    // False ends the loop in main.
                    return false;
                }
                default -> {
                    // Anything else is a command typed by the current player, but only when it
                    // begins with a slash.
                    if (!trimmed.startsWith("/")) {
                        throw new IllegalArgumentException("unknown verb: " + a[0]);
                    }
                    runCommand(source(), requireCurrent().getGameProfile().getName(), trimmed);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Example: "fill 0 0 0" reads a[4] past the end and prints "* missing argument for
            // fill".
            out.accept("* missing argument for " + a[0]);
        } catch (RuntimeException e) {
            // Covers bad numbers, unknown names and the host's own IllegalArgument and
            // IllegalState errors; the line is reported and the host keeps running.
            out.accept("* " + e.getMessage());
        }
        return true;
    }

    public void stop() {
        server.saveAll();
        out.accept("* saved and stopped");
    }

    private static boolean has(String[] args, String word) {
        // Only the words after the verb are searched. "join Alex noop" gives true for noop.
        return Arrays.asList(args).subList(1, args.length).contains(word);
    }

    private static String stripSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    /**
     * Syntax errors reach the sender as chat, named by the given name, and so come out through the
     * message listener; any other exception passes up to execute.
     */
    private void runCommand(CommandSourceStack source, String name, String command) {
        try {
            dispatcher.execute(stripSlash(command), source);
        } catch (CommandSyntaxException e) {
            server.deliverMessage(name, net.minecraft.network.chat.Component.literal(e.getMessage()));
        }
    }

    private CommandSourceStack source() {
        // Throws if no player has joined yet, so every slash command needs a current player.
        return requireCurrent().createCommandSourceStack();
    }

    private ServerPlayer requireCurrent() {
        if (current == null) {
            throw new IllegalStateException("no player: join one first");
        }
        return current;
    }

    private static ServerLevel level(ServerPlayer player) {
        return (ServerLevel) player.level();
    }

    private ServerPlayer player(String name) {
        // Only players who are online are found.
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("no such player online: " + name);
        }
        return player;
    }

    // Offline-mode ids, as a server without sign-in gives them, so a name keeps its id across restarts.
    private void join(String name, boolean noOp, boolean withClient) {
        // Example: the name "Alex" always hashes to the same version 3 UUID, so its stats and dex
        // survive a restart of the host.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        // Centred on block 0,0 at height 64.
        player.setPos(0.5, 64, 0.5);
        // Level 4 is full operator rights, and noop gives level 0.
        player.setPermissionLevel(noOp ? 0 : 4);
        server.getPlayerList().placeNewPlayer(player);
        // The player who joins last becomes the one lines act as.
        current = player;
        out.accept("* " + name + " joined" + (noOp ? "" : " (op)") + (withClient ? "" : " without the mod on the client"));
        if (withClient) {
            // Only a player with the client mod gets a payload channel and the client-side login
            // event; a noclient player gets neither.
            PacketDistributor.connectClient(player);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        }
    }

    private void leave(ServerPlayer player) {
        // The logout event is posted while the player is still in the player list, so listeners
        // can still find it there.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        if (player == current) {
            // The first remaining online player takes over, or no one when the server is empty.
            current = server.getPlayerList().getPlayers().stream().findFirst().orElse(null);
        }
        out.accept("* " + player.getGameProfile().getName() + " left");
    }

    /**
     * Accepts "tp X Y Z", "tp X Y Z DIM", "tp X Y Z YAW PITCH" and "tp X Y Z YAW PITCH DIM".
     * Example: "tp 0 64 0 minecraft:the_nether" has five words, so a[4] is the dimension and yaw
     * and pitch are kept as they were.
     */
    private void teleport(String[] a) {
        ServerPlayer player = requireCurrent();
        float yaw = a.length > 5 ? Float.parseFloat(a[4]) : player.getYRot();
        float pitch = a.length > 5 ? Float.parseFloat(a[5]) : player.getXRot();
        // Six or more words mean a[4] and a[5] are rotation, so a dimension can only be a[6]. With
        // exactly five words a[4] is the dimension.
        String dimension = a.length > 6 ? a[6] : a.length == 5 ? a[4] : null;
        ServerLevel level = level(player);
        if (dimension != null) {
            level = server.getLevel(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.parse(dimension)));
            if (level == null) {
                throw new IllegalArgumentException("no such dimension: " + dimension);
            }
        }
        // Without a dimension the player stays in its current level.
        player.teleportTo(level, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), yaw, pitch);
    }

    private void fill(String x1, String y1, String z1, String x2, String y2, String z2, String blockName) {
        BlockState state = Blocks.byName(blockName);
        // An unknown block name gives null here instead of an exception, so the check reports it
        // by name.
        if (state == null) {
            throw new IllegalArgumentException("unknown block: " + blockName);
        }
        BlockPos a = new BlockPos(Integer.parseInt(x1), Integer.parseInt(y1), Integer.parseInt(z1));
        BlockPos b = new BlockPos(Integer.parseInt(x2), Integer.parseInt(y2), Integer.parseInt(z2));
        // Uses the current player's level, or the overworld before anyone has joined, so the world
        // can be built first.
        ServerLevel level = current != null ? level(current) : server.overworld();
        // Corners may be given in any order and both ends are included: "fill 0 64 0 2 65 0 stone"
        // sets 3 × 2 × 1 = 6 blocks.
        for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) {
            for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++) {
                for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) {
                    level.setBlock(new BlockPos(x, y, z), state);
                }
            }
        }
    }

    // The game's item use: the block-first, then item phases, each of which a listener may cancel.
    private void use(boolean sneak) {
        ServerPlayer player = requireCurrent();
        // Set so listeners see a sneaking player. The finally block clears it again on every exit,
        // including a miss, a cancel or an exception.
        player.setShiftKeyDown(sneak);
        try {
            // Five blocks of reach, ignoring fluids.
            HitResult hit = player.pick(5.0, 0.0F, false);
            if (!(hit instanceof BlockHitResult blockHit) || blockHit.getType() == HitResult.Type.MISS) {
                out.accept("* no block in reach");
                return;
            }
            UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND, blockHit);
            // Phases are posted in their declared order. The first cancel ends the use, and the
            // item's own useOn never runs.
            for (UseItemOnBlockEvent.UsePhase phase : UseItemOnBlockEvent.UsePhase.values()) {
                if (NeoForge.EVENT_BUS.post(new UseItemOnBlockEvent(context, phase)).isCanceled()) {
                    return;
                }
            }
            player.getMainHandItem().getItem().useOn(context);
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    private void touchNearestDisplay(boolean attack) {
        ServerPlayer player = requireCurrent();
        // Looks in a box reaching 8 blocks each way and picks the stand with the smallest squared
        // distance.
        ArmorStand target = level(player).getEntitiesOfClass(ArmorStand.class, new AABB(player.position(), player.position()).inflate(8.0))
                .stream().min(Comparator.comparingDouble(stand -> stand.distanceToSqr(player.position()))).orElse(null);
        if (target == null) {
            out.accept("* nothing to " + (attack ? "attack" : "interact with"));
            return;
        }
        // Only the event is posted and its cancel reported; the host performs no attack or
        // interaction itself.
        boolean refused = attack
                ? NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled()
                : NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target)).isCanceled();
        out.accept("* " + (attack ? "attack" : "interaction") + (refused ? " cancelled" : " allowed"));
    }

    public void tick(int count) {
        // Each tick is timed against one start, not against the previous tick. At 20 per second,
        // tick 3 is due 150 ms after start, so after 140 ms the host sleeps 10 ms, and a slow tick
        // is made up instead of shifting every later one.
        long start = System.nanoTime();
        for (int i = 1; i <= count; i++) {
            server.tickServer();
            // The Post event follows each server tick, so mod tick handlers see the state after
            // the tick.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            if (ticksPerSecond > 0) {
                // The multiplication is done in long, because i times a billion overflows int from
                // the third tick on.
                long wait = start + i * 1_000_000_000L / ticksPerSecond - System.nanoTime();
                if (wait > 0) {
                    try {
                        // The wait in nanoseconds is split into milliseconds and the leftover
                        // nanoseconds that sleep takes.
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the remaining ticks are dropped.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    // One client frame from the current player's eyes: the mod's boards, then the name tags the game draws itself.
    private void render() {
        ServerPlayer player = requireCurrent();
        Minecraft client = Minecraft.getInstance();
        // A fresh client level wraps the player's server level for each frame, so the client sees
        // the world as it stands at this moment.
        client.level = new ClientLevel(level(player));
        MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        // The buffers are cleared before and after the event, so only this frame's quads and texts
        // are printed.
        buffers.clearFrame();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(), new Camera(player.getEyePosition())));
        for (MultiBufferSource.DrawnQuad quad : buffers.drawnQuads()) {
            out.accept("* board " + quad.texture());
        }
        for (MultiBufferSource.DrawnText text : buffers.drawnTexts()) {
            out.accept("*   " + text.text());
        }
        // Name tags are gathered from a box reaching 64 blocks each way. Only stands with a
        // visible custom name count, and the highest is printed first so stacked tags read top to
        // bottom.
        List<ArmorStand> tags = new ArrayList<>(level(player).getEntitiesOfClass(ArmorStand.class, new AABB(player.position(), player.position()).inflate(64.0)));
        tags.removeIf(stand -> !stand.isCustomNameVisible() || stand.getCustomName() == null);
        tags.sort(Comparator.comparingDouble(ArmorStand::getY).reversed());
        for (ArmorStand stand : tags) {
            out.accept("* tag " + stand.getCustomName().getString());
        }
        buffers.clearFrame();
    }

    // The Pokemon mod's data: a few species the host's "datapack" holds.
    private static void registerSpecies() {
        // Skipped when the registry already holds species, so a second host in the same process
        // registers nothing twice.
        if (PokemonSpecies.count() > 0) {
            return;
        }
        species("bulbasaur", Set.of(), "overgrow", "chlorophyll");
        species("pikachu", Set.of(), "static", "lightning_rod");
        species("eevee", Set.of(), "run_away", "anticipation");
        species("vulpix", Set.of(), "flash_fire", "drought", "Alolan");
        species("greattusk", Set.of(), "protosynthesis", null);
        species("mewtwo", Set.of(Species.LEGENDARY), "pressure", "unnerve");
        species("mew", Set.of(Species.MYTHICAL), "synchronize", null);
        species("nihilego", Set.of(Species.ULTRA_BEAST), "beast_boost", null);
    }

    /**
     * Every species gets a "Normal" form; vulpix also gets "Alolan". All forms of a species share
     * the same abilities.
     */
    private static void species(String name, Set<String> labels, String ability, String hiddenAbility, String... otherForms) {
        List<FormData> forms = new ArrayList<>();
        for (String form : otherForms) {
            forms.add(form(form, ability, hiddenAbility));
        }
        PokemonSpecies.register(new Species(ResourceLocation.fromNamespaceAndPath("cobblemon", name), name, labels,
                form("Normal", ability, hiddenAbility), forms.toArray(FormData[]::new)));
    }

    private static FormData form(String name, String ability, String hiddenAbility) {
        // A null hidden ability leaves the pool with its common ability alone, and the "hidden"
        // option then changes nothing.
        return hiddenAbility == null
                ? new FormData(name, new AbilityPool(new CommonAbility(new AbilityTemplate(ability))))
                : new FormData(name, new AbilityPool(new CommonAbility(new AbilityTemplate(ability)), new HiddenAbility(new AbilityTemplate(hiddenAbility))));
    }

    // A wild Pokemon from "SPECIES [shiny] [hidden] [alpha] [form=F] [level=N] [ivs=N]".
    private static Pokemon wild(String[] a) {
        Species species = PokemonSpecies.getByName(a[1]);
        if (species == null) {
            throw new IllegalArgumentException("unknown species: " + a[1]);
        }
        Pokemon pokemon = new Pokemon(species);
        // Options are applied left to right, so "form=Alolan hidden" takes the hidden ability from
        // the chosen form. A bare "form" with no value reads kv[1] past the end and is reported as
        // a missing argument.
        for (String option : Arrays.asList(a).subList(2, a.length)) {
            String[] kv = option.split("=", 2);
            switch (kv[0]) {
                case "shiny" -> pokemon.setShiny(true);
                case "alpha" -> pokemon.setActiveMark(new Mark(ResourceLocation.fromNamespaceAndPath("cobblemon", "mark_alpha")));
                case "form" -> pokemon.setForm(species.getFormByName(kv[1]));
                case "level" -> pokemon.setLevel(Integer.parseInt(kv[1]));
                case "ivs" -> {
                    int iv = Integer.parseInt(kv[1]);
                    // All six IVs get the same value.
                    pokemon.setIvs(new IVs(iv, iv, iv, iv, iv, iv));
                }
                case "hidden" -> {
                    // The loop does not stop at the first match, so the last hidden ability in the
                    // pool is the one kept.
                    for (var potential : pokemon.getForm().getAbilities()) {
                        if (potential instanceof HiddenAbility hidden) {
                            pokemon.setAbility(new Ability(hidden.getTemplate()));
                        }
                    }
                }
                default -> throw new IllegalArgumentException("unknown option: " + option);
            }
        }
        return pokemon;
    }

    private PokedexManager dex(ServerPlayer player) {
        // Pokedex data is kept per player UUID by Cobblemon's player data manager.
        return Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(player.getUUID());
    }

    private void dexChanged(ServerPlayer player, Pokemon pokemon, PokedexEntryProgress progress) {
        // Announces the new progress for this species and form to the player's dex listeners.
        CobblemonEvents.POKEDEX_DATA_CHANGED_POST.emit(new PokedexDataChangedEvent.Post(progress,
                new PokedexEntityData(pokemon, pokemon.getSpecies(), pokemon.getForm()), player.getUUID()));
    }

    private void see(Pokemon pokemon) {
        ServerPlayer player = requireCurrent();
        // The seen event fires on every call; a dex change is announced only when recordEncounter
        // reports one.
        CobblemonEvents.POKEMON_SEEN.emit(new PokemonSeenEvent(player.getUUID(), pokemon));
        if (dex(player).recordEncounter(pokemon.getSpecies(), pokemon.getForm(), pokemon.getShiny())) {
            dexChanged(player, pokemon, PokedexEntryProgress.ENCOUNTERED);
        }
    }

    private void store(ServerPlayer player, Pokemon pokemon) {
        // The party comes first, and the PC takes the Pokemon only when the party refuses it.
        if (!Cobblemon.INSTANCE.getStorage().getParty(player.getUUID(), server.registryAccess()).add(pokemon)) {
            Cobblemon.INSTANCE.getStorage().getPC(player.getUUID(), server.registryAccess()).add(pokemon);
        }
        // Any Pokemon stored this way counts as caught in the receiver's dex, including Pokemon
        // that came from a trade or a hatch.
        if (dex(player).recordCatch(pokemon.getSpecies(), pokemon.getForm(), pokemon.getShiny())) {
            dexChanged(player, pokemon, PokedexEntryProgress.CAUGHT);
        }
    }

    private void catchPokemon(String[] a) {
        ServerPlayer player = requireCurrent();
        Pokemon pokemon = wild(a);
        // Seen before stored, so the encounter is recorded before the catch, as in a real capture.
        see(pokemon);
        store(player, pokemon);
        player.awardStat(CobblemonStats.CAPTURED.getResourceLocation(), 1);
        if (pokemon.getShiny()) {
            // A shiny capture raises both counters by one.
            player.awardStat(CobblemonStats.SHINIES_CAPTURED.getResourceLocation(), 1);
        }
        out.accept("* " + player.getGameProfile().getName() + " caught " + pokemon.getSpecies().getName());
    }

    private void hatch(String[] a) {
        ServerPlayer player = requireCurrent();
        Pokemon pokemon = wild(a);
        // A hatch emits no seen event, but store still records the catch in the dex.
        store(player, pokemon);
        player.awardStat(CobblemonStats.EGGS_HATCHED.getResourceLocation(), 1);
        CobblemonEvents.HATCH_EGG_POST.emit(new HatchEggEvent.Post(player, pokemon));
        out.accept("* " + player.getGameProfile().getName() + " hatched " + pokemon.getSpecies().getName());
    }

    // "battle win|lose pvp|npc|wild [OPPONENT]": the current player's battle ends.
    private void battle(String[] a) {
        ServerPlayer player = requireCurrent();
        List<BattleActor> mine = List.of(new PlayerBattleActor(player.getUUID()));
        List<BattleActor> theirs = switch (a[2]) {
            // A pvp opponent must be online, or player() throws before anything is awarded.
            case "pvp" -> List.of(new PlayerBattleActor(player(a[3]).getUUID()));
            case "npc" -> List.of(new NPCBattleActor(UUID.randomUUID()));
            // The empty first word stands where wild() expects a verb; with no species given, a
            // pikachu is the opponent.
            case "wild" -> List.of(new PokemonBattleActor(wild(new String[] {"", a.length > 3 ? a[3] : "pikachu"})));
            default -> throw new IllegalArgumentException("battle kind is pvp, npc or wild");
        };
        // Any word other than "win" counts as a loss.
        boolean won = a[1].equals("win");
        List<BattleActor> winners = won ? mine : theirs;
        List<BattleActor> losers = won ? theirs : mine;
        for (BattleActor winner : winners) {
            // Only player actors who are online gain a win: "battle lose pvp Bob" gives Bob one
            // more battle won, while a win against an NPC gives only the current player one.
            ServerPlayer winning = winner instanceof PlayerBattleActor ? server.getPlayerList().getPlayer(winner.getUuid()) : null;
            if (winning != null) {
                winning.awardStat(CobblemonStats.BATTLES_WON.getResourceLocation(), 1);
            }
        }
        CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(new PokemonBattle(mine, theirs), winners, losers));
    }

    private Pokemon owned(ServerPlayer player, String speciesName) {
        // The party is searched first, then the PC, and the first filled slot that matches wins.
        // Names match without regard to case, and a null name matches any Pokemon.
        for (PokemonStore<?> store : List.of(Cobblemon.INSTANCE.getStorage().getParty(player.getUUID(), server.registryAccess()),
                Cobblemon.INSTANCE.getStorage().getPC(player.getUUID(), server.registryAccess()))) {
            for (Pokemon pokemon : store) {
                if (pokemon != null && (speciesName == null || pokemon.getSpecies().getName().equalsIgnoreCase(speciesName))) {
                    return pokemon;
                }
            }
        }
        throw new IllegalArgumentException(player.getGameProfile().getName() + " owns no " + (speciesName == null ? "Pokemon" : speciesName));
    }

    // "faint [SPECIES]": one of the current player's Pokemon faints in battle.
    private void faint(String[] a) {
        Pokemon pokemon = owned(requireCurrent(), a.length > 1 ? a[1] : null);
        // The faint takes place in a fresh battle against an NPC with a random id.
        PokemonBattle battle = new PokemonBattle(List.of(new PlayerBattleActor(requireCurrent().getUUID())), List.of(new NPCBattleActor(UUID.randomUUID())));
        CobblemonEvents.BATTLE_FAINTED.emit(new BattleFaintedEvent(battle, new BattlePokemon(pokemon)));
    }

    // "trade NAME": the current player's first Pokemon for NAME's first Pokemon.
    private void trade(String[] a) {
        ServerPlayer first = requireCurrent();
        ServerPlayer second = player(a[1]);
        // Both Pokemon are picked before either is stored, so received is still the second
        // player's own first Pokemon and not the one just handed over.
        Pokemon given = owned(first, null);
        Pokemon received = owned(second, null);
        // Each side receives through store(), so the trade also counts as a catch in the
        // receiver's dex.
        store(second, given);
        store(first, received);
        CobblemonEvents.TRADE_EVENT_POST.emit(new TradeEvent.Post(new PlayerTradeParticipant(first), new PlayerTradeParticipant(second)));
    }

    private void release(String[] a) {
        ServerPlayer player = requireCurrent();
        Pokemon pokemon = owned(player, a.length > 1 ? a[1] : null);
        // Removed from whichever store holds it before the release is announced.
        pokemon.getStore().remove(pokemon);
        CobblemonEvents.POKEMON_RELEASED_EVENT_POST.emit(new ReleasePokemonEvent.Post(player, pokemon));
    }

    // "nickname SPECIES NAME": the first owned Pokemon of that species is renamed.
    private void nickname(String[] a) {
        ServerPlayer player = requireCurrent();
        Pokemon pokemon = owned(player, a[1]);
        String name = a[2];
        // The rename is handed to emitThen as its follow-up action instead of being set before the
        // event.
        CobblemonEvents.POKEMON_NICKNAMED.emitThen(new PokemonNicknamedEvent(player, pokemon, name), () -> pokemon.setNickname(name));
    }
}
