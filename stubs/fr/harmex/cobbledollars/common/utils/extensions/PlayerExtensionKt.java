// Stand-in for CobbleDollars' player extensions: a player's CobbleDollars balance, mirrored to its account file.
package fr.harmex.cobbledollars.common.utils.extensions;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;

public final class PlayerExtensionKt {
    private static final Map<UUID, BigInteger> BALANCES = new ConcurrentHashMap<>();

    private PlayerExtensionKt() {
    }

    /**
     * The balance set for this player; one never set this run is read from its account file, else
     * zero.
     */
    public static BigInteger getCobbleDollars(Player player) {
        return BALANCES.computeIfAbsent(player.getUUID(), uuid -> readAccountFile(player.getServer(), uuid));
    }

    /**
     * Sets the balance and, when the player's server is known, writes
     * {@code <world>/cobbledollarsplayerdata/<uuid>.json} as {"cobbledollars": n}.
     */
    public static void setCobbleDollars(Player player, BigInteger amount) {
        BALANCES.put(player.getUUID(), amount);
        Path file = accountFile(player.getServer(), player.getUUID());
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{\"cobbledollars\": " + amount + "}\n");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static BigInteger readAccountFile(MinecraftServer server, UUID uuid) {
        Path file = accountFile(server, uuid);
        if (file == null || !Files.exists(file)) {
            return BigInteger.ZERO;
        }
        try {
            JsonElement balance = JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("cobbledollars");
            return balance == null || balance.isJsonNull() ? BigInteger.ZERO : balance.getAsBigInteger();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static Path accountFile(MinecraftServer server, UUID uuid) {
        if (server == null) {
            return null;
        }
        return server.getWorldPath(LevelResource.ROOT).resolve("cobbledollarsplayerdata").resolve(uuid + ".json");
    }
}
