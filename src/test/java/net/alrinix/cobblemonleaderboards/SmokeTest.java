package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmokeTest {
    @Test
    void boardShowsCaughtCount(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        String out = s.text("join Smoke", "fill 2 64 5 4 65 5 stone", "/leaderboard wand", "tp 2.5 64 2.5 0 0", "use",
                "tp 4.5 64 2.5 0 20", "use sneak", "/leaderboard create caught total_pokemon_captured board",
                "catch pikachu", "/leaderboard refresh", "tp 3.5 64 1.5 0 0", "render");
        assertTrue(out.contains("#1 Smoke : 1"), out);
    }
}
