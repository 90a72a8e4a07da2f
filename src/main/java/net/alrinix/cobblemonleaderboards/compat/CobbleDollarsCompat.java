/*
 * Reads CobbleDollars balances when that mod is loaded. For online players, getBalance asks the
 * live player data through a reflected method; otherwise it parses the player's JSON file in the
 * world's cobbledollarsplayerdata folder. collectAccountUuids lists players by those file names.
 * The reflected Method is looked up once and cached in volatile static fields shared across
 * threads, and the shared DecimalFormat is only used under a lock.
 */
package net.alrinix.cobblemonleaderboards.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.state.ModState;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class CobbleDollarsCompat {
    public static final String MOD_ID = "cobbledollars";

    private static final BigInteger ZERO = BigInteger.ZERO;
    /**
     * DecimalFormat is not thread-safe, so formatValue locks on it; with Locale.ROOT, 1234567
     * formats as 1,234,567.
     */
    private static final DecimalFormat INTEGER_FORMAT = new DecimalFormat(
        "#,###",
        DecimalFormatSymbols.getInstance(Locale.ROOT)
    );
    /**
     * Filled on the first successful lookup; volatile so that the unlocked read in
     * resolveGetCobbleDollarsMethod sees a fully published value.
     */
    private static volatile Method getCobbleDollarsMethod;
    private static volatile boolean reflectionInitialized;

    private CobbleDollarsCompat() {
    }

    public static boolean isAvailable() {
        return ModState.cobbleDollarsLoaded();
    }

    /**
     * Returns a new set, empty when the mod is absent, the server is null or the folder is
     * missing. Files not ending in .json, or whose stem is not a UUID, are skipped; a listing
     * failure is logged and whatever was already collected is returned.
     */
    public static Set<UUID> collectAccountUuids(MinecraftServer server) {
        Set<UUID> result = new HashSet<>();
        if (!isAvailable() || server == null) {
            return result;
        }

        Path accountDir = getAccountDirectory(server);
        if (!Files.isDirectory(accountDir)) {
            return result;
        }

        try (Stream<Path> stream = Files.list(accountDir)) {
            stream
                .filter(path -> path.getFileName().toString().endsWith(".json"))
                .forEach(path -> {
                    String fileName = path.getFileName().toString();
                    // Drops the 5-character .json suffix to leave the UUID text.
                    String uuidString = fileName.substring(0, fileName.length() - 5);
                    try {
                        result.add(UUID.fromString(uuidString));
                    } catch (IllegalArgumentException ignored) {
                        // Ignore files that are not CobbleDollars account stores.
                    }
                });
        } catch (Exception exception) {
            CobblemonLeaderboards.LOGGER.warn("Failed to scan CobbleDollars account directory.", exception);
        }

        return result;
    }

    /**
     * A live balance wins when the player is online and the reflective read succeeds; otherwise
     * the stored file is read. Either way, negative values are raised to zero through max.
     */
    public static BigInteger getBalance(MinecraftServer server, UUID playerUuid) {
        if (!isAvailable() || server == null || playerUuid == null) {
            return ZERO;
        }

        ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(playerUuid);
        if (onlinePlayer != null) {
            BigInteger liveBalance = getOnlineBalance(onlinePlayer);
            if (liveBalance != null) {
                return liveBalance.max(ZERO);
            }
        }

        return readOfflineBalance(server, playerUuid).max(ZERO);
    }

    public static String formatValue(BigInteger value) {
        if (value == null) {
            return "0";
        }
        synchronized (INTEGER_FORMAT) {
            return INTEGER_FORMAT.format(value);
        }
    }

    private static BigInteger getOnlineBalance(ServerPlayer player) {
        try {
            Method method = resolveGetCobbleDollarsMethod(player.getClass());
            // Invoked with a null receiver, so the target is a static method taking the player; a
            // result that is not a BigInteger yields null, which makes getBalance read the file
            // instead.
            Object raw = method.invoke(null, player);
            return raw instanceof BigInteger bigInteger ? bigInteger : null;
        } catch (Exception exception) {
            CobblemonLeaderboards.LOGGER.warn(
                "Failed to read live CobbleDollars balance for {}.",
                player.getGameProfile().getName(),
                exception
            );
            return null;
        }
    }

    /**
     * Double-checked lookup: the unlocked read serves the cached Method, and the lock keeps
     * concurrent first callers from resolving it twice.
     */
    private static Method resolveGetCobbleDollarsMethod(Class<?> playerClass) throws ReflectiveOperationException {
        Method cached = getCobbleDollarsMethod;
        if (cached != null) {
            return cached;
        }

        synchronized (CobbleDollarsCompat.class) {
            if (getCobbleDollarsMethod != null) {
                return getCobbleDollarsMethod;
            }
            if (reflectionInitialized) {
                throw new ClassNotFoundException("CobbleDollars reflection initialization already failed.");
            }

            Class<?> extensionClass = Class.forName("fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt");
            // The parameter type is the superclass of the runtime player class, so the lookup
            // depends on that class hierarchy.
            Method method = extensionClass.getMethod("getCobbleDollars", playerClass.getSuperclass());
            method.setAccessible(true);
            getCobbleDollarsMethod = method;
            reflectionInitialized = true;
            return method;
        }
    }

    /**
     * A missing file, a missing or null cobbledollars field, or any read or parse failure gives
     * zero; a read or parse failure is also logged.
     */
    private static BigInteger readOfflineBalance(MinecraftServer server, UUID playerUuid) {
        Path accountFile = getAccountDirectory(server).resolve(playerUuid + ".json");
        if (!Files.exists(accountFile)) {
            return ZERO;
        }

        try {
            JsonObject json = JsonParser.parseString(Files.readString(accountFile)).getAsJsonObject();
            JsonElement balance = json.get("cobbledollars");
            if (balance == null || balance.isJsonNull()) {
                return ZERO;
            }
            return balance.getAsBigInteger();
        } catch (Exception exception) {
            CobblemonLeaderboards.LOGGER.warn("Failed to read CobbleDollars account for {}.", playerUuid, exception);
            return ZERO;
        }
    }

    private static Path getAccountDirectory(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("cobbledollarsplayerdata");
    }
}
