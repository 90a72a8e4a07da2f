// Stand-in for Minecraft's ServerLevel: a server-side Level with its saved-data storage, players and loaded chunks.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder, server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Loads (remembers) the chunk at these chunk coordinates; every entity of the level is always present. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        return chunks.computeIfAbsent(key, ignored -> new LevelChunk(chunkX, chunkZ));
    }

    /** One game tick: every live entity ticks once. */
    public void tick() {
        // Only entities tick here, unlike Minecraft, whose level also ticks time, weather, blocks
        // and chunks.
        for (Entity entity : liveEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }
}
