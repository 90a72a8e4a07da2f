// Stand-in for Minecraft's PlayerList: the online players; joining records the profile and writes playerdata/<uuid>.dat.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** The online player with this id, or null when offline. */
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** The online player with this name (ignoring case), or null. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Host-facing: the player joins: it enters its level, its profile is cached and its player data file written. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
        server.getProfileCache().add(player.getGameProfile());
        savePlayerData(player);
    }

    /** Host-facing: the player leaves: its statistics and player data are saved and it leaves its level. */
    public void remove(ServerPlayer player) {
        player.getStats().save();
        savePlayerData(player);
        players.remove(player);
        player.discard();
    }

    private void savePlayerData(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("UUID", player.getUUID());
        tag.putString("Name", player.getGameProfile().getName());
        tag.putString("Dimension", player.level().dimension().location().toString());
        Path dir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        try {
            Files.createDirectories(dir);
            // Writes the tag's toString text, unlike Minecraft, which writes gzip-compressed
            // binary NBT.
            Files.writeString(dir.resolve(player.getUUID() + ".dat"), tag.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save player data of " + player.getGameProfile().getName(), e);
        }
    }
}
