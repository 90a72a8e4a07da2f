package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.alrinix.cobblemonleaderboards.item.WandItemHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: board commands and the wand need the mod on the client; logout forgets it. */
class ClientCapabilityTest {
    private static final String REFUSED = "Boards need this mod installed on your client.";

    @Test
    void boardCommandsNeedTheClientUntilLogout(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        s.run("fill 2 64 5 4 65 5 stone");
        // Without the client, create is refused before any selection check.
        assertEquals(List.of("* CcPlayer joined (op) without the mod on the client", "[CcPlayer] " + REFUSED),
                s.run("join CcPlayer noclient", "/leaderboard create ccbare total_pokemon_captured board"));

        List<String> out = s.run("leave CcPlayer", "join CcPlayer", "tp 2.5 64 2.5 0 0", "/leaderboard pos1",
                "tp 4.5 64 2.5 0 20", "/leaderboard pos2", "/leaderboard create ccmod total_pokemon_captured board");
        // After rejoining with the mod, the same player can select and create on this server.
        assertEquals("[CcPlayer] Leaderboard created: ccmod (Total Pokemon Captured, local board)", out.getLast(), out.toString());

        // Logout clears the capability and the notice cooldown: a rejoin without the client is refused and told
        // again at once.
        assertEquals(List.of("* CcPlayer left", "* CcPlayer joined (op) without the mod on the client", "[CcPlayer] " + REFUSED),
                s.run("leave CcPlayer", "join CcPlayer noclient", "/leaderboard pos1"));

        // A wand got some other way does not help a player without the client either.
        s.run("join CcWand noclient", "tp 2.5 64 2.5 0 0");
        // The wand goes straight into the inventory, so the refusal is shown to sit on use, not on
        // getting the wand.
        s.host.server().getPlayerList().getPlayerByName("CcWand").getInventory().add(WandItemHelper.createWand());
        assertEquals(List.of("[CcWand] " + REFUSED), s.run("use"));
    }
}
