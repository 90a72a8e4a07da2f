package net.alrinix.cobblemonleaderboards.service;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerNameResolver {
    private PlayerNameResolver() {
    }

    /**
     * An online player's current name wins, then the name last seen in the profile cache; a
     * player known to neither shows as the UUID text.
     */
    public static String resolve(MinecraftServer server, UUID uuid) {
        // Checked first so an online player shows the current name, not the one stored in the
        // cache.
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) {
            return online.getGameProfile().getName();
        }
        // With no profile cache, the UUID text is the only fallback.
        if (server.getProfileCache() == null) {
            return uuid.toString();
        }
        return server.getProfileCache().get(uuid).map(GameProfile::getName).orElse(uuid.toString());
    }
}
