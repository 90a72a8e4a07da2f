/*
 * Shows the order PlayerNameResolver follows: an online player's current name wins, then the
 * server's profile cache is used, and finally the UUID's own text. Players join and leave through
 * text commands on a LeaderboardHost.
 */
package net.alrinix.cobblemonleaderboards.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.authlib.GameProfile;
import leaderboardhost.LeaderboardHost;
import net.minecraft.server.MinecraftServer;

class PlayerNameResolverTest {
    @Test
    void onlineNameThenCachedNameThenUuidText(@TempDir Path dir) {
        LeaderboardHost host = new LeaderboardHost(dir, false, 0, line -> {});
        MinecraftServer server = host.server();
        host.execute("join PnrAlex");
        UUID alex = server.getPlayerList().getPlayerByName("PnrAlex").getUUID();
        // The online player's own name wins over an older name in the profile cache.
        server.getProfileCache().add(new GameProfile(alex, "PnrOldAlex"));
        assertEquals("PnrAlex", PlayerNameResolver.resolve(server, alex));

        host.execute("leave PnrAlex");
        assertEquals(null, server.getPlayerList().getPlayer(alex));
        // Once the player is offline, the cached name is returned.
        assertEquals("PnrOldAlex", PlayerNameResolver.resolve(server, alex));
        host.execute("join PnrAlex");
        host.execute("leave PnrAlex");
        // After another session the resolver gives PnrAlex again, so that session replaced the old
        // name in the cache.
        assertEquals("PnrAlex", PlayerNameResolver.resolve(server, alex));

        UUID stranger = UUID.fromString("12345678-9abc-def0-1234-56789abcdef0");
        // A UUID with no player and no cache entry comes back as its standard hyphenated text.
        assertEquals("12345678-9abc-def0-1234-56789abcdef0", PlayerNameResolver.resolve(server, stranger));
    }
}
