// Stand-in for Minecraft's MinecraftServer: a world folder with three levels, the player list, profile cache, tick count and message sink.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements CommandSource {
    private static final String CONSOLE_NAME = "Server";

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache;
    private int tickCount;
    private BiConsumer<String, Component> messageListener = (recipient, message) ->
            System.out.println("[" + recipient + "] " + message.getString());

    /** Host-facing: a server whose world lives in serverDir/world and whose profile cache is serverDir/usercache.json. */
    public MinecraftServer(Path serverDir) {
        Path root = serverDir.toAbsolutePath().normalize();
        this.worldDir = root.resolve("world");
        try {
            Files.createDirectories(worldDir);
            Files.createDirectories(getWorldPath(LevelResource.PLAYER_DATA_DIR));
            Files.createDirectories(getWorldPath(LevelResource.PLAYER_STATS_DIR));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create world folder " + worldDir, e);
        }
        this.profileCache = new GameProfileCache(root.resolve("usercache.json"));
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir.resolve("data")));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldDir.resolve("DIM-1").resolve("data")));
        levels.put(Level.END, new ServerLevel(this, Level.END, worldDir.resolve("DIM1").resolve("data")));
    }

    /** The level of this dimension, or null when no such dimension exists. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Host-facing: one server tick: the tick count goes up and every level ticks its entities. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }

    public RegistryAccess registryAccess() {
        // Always empty, unlike Minecraft, whose server hands out its loaded registries.
        return RegistryAccess.EMPTY;
    }

    /** The console as a command source: permission level 4, named "Server". */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 4, CONSOLE_NAME, this, null);
    }

    /** Host-facing: where every message for a player or the console goes, as (recipient name, message). */
    public void setMessageListener(BiConsumer<String, Component> listener) {
        this.messageListener = listener;
    }

    /** Hands a message for the named recipient to the message listener. */
    public void deliverMessage(String recipient, Component message) {
        messageListener.accept(recipient, message);
    }

    @Override
    public void sendSystemMessage(Component message) {
        deliverMessage(CONSOLE_NAME, message);
    }

    /** Host-facing: saves every level's saved data, every online player's statistics, and the profile cache. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            player.getStats().save();
        }
        profileCache.save();
    }
}
