/*
 * Checks server work on the first tick and on later ticks. At startup this covers importing world
 * placement JSON, removing display stands no definition owns, and logging diagnostics. Later it
 * covers the periodic refresh check for normal leaderboards and the polling of event stats. The
 * first test writes a placement file and registers a world-ready listener that spawns an unowned
 * stand, then captures System.err while the session starts. The remaining steps advance the server
 * with tick commands and compare the rendered frame.
 */
package net.alrinix.cobblemonleaderboards;

import static net.alrinix.cobblemonleaderboards.DisplayTest.frame;
import static net.alrinix.cobblemonleaderboards.DisplayTest.stands;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning;
import net.alrinix.cobblemonleaderboards.display.DisplayManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTickTest {
    @Test
    void firstTickImportsPlacementsRemovesOrphansAndLogs(@TempDir Path dir) throws IOException {
        Path json = dir.resolve("world/data/cobblemon_leaderboards/placed_leaderboards/minecraft__overworld.json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "[{\"key\":\"imp\",\"type\":\"battles_won\",\"mode\":\"hologram\",\"dimension\":\"minecraft:overworld\","
                + "\"facing\":\"south\",\"mountedFacing\":\"south\",\"min\":{\"x\":0,\"y\":64,\"z\":0},\"max\":{\"x\":0,\"y\":68,\"z\":0}}]");
        // A display stand that no definition owns is in the world before the first tick.
        Path world = dir.resolve("world").toAbsolutePath().normalize();
        LeaderboardProvisioning.onServerWorldReady(server -> {
            // Listeners are process-wide, so the orphan is spawned only for this test's world; the
            // path is made absolute and normalized so that equals can match the server's own world
            // path.
            if (server.getWorldPath(LevelResource.ROOT).equals(world)) {
                ArmorStand orphan = EntityType.ARMOR_STAND.create(server.overworld());
                // The display tag makes the stand look like a leaderboard display, which is what
                // startup cleanup looks for.
                orphan.addTag(DisplayManager.ENTITY_TAG);
                server.overworld().addFreshEntity(orphan);
            }
        });
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        HostSession s;
        // Only the session start runs with System.err redirected, so the log holds just the
        // startup messages; finally restores System.err even if the start throws.
        System.setErr(new PrintStream(log, true));
        try {
            s = new HostSession(dir);
        } finally {
            System.setErr(err);
        }
        String text = log.toString();
        assertTrue(text.contains("Imported 1 leaderboard(s) from world placement JSON files.")
                && text.contains("Startup cleanup removed 1 orphan leaderboard display(s).")
                && text.contains("Startup diagnostic: storage=local-only | leaderboards=1 (1 local, 0 global) | displays=0 boards, 1 holograms |")
                && text.contains("Startup diagnostic: no issues detected."), text);
        assertEquals(List.of(), stands(s));

        // Imported with no refresh time, the hologram is due: the check runs every 200 ticks.
        s.run("join TickA", "battle win npc", "tick 198");
        assertEquals(List.of(), frame(s));
        s.run("tick 1");
        assertEquals(List.of("* tag Leaderboard: Battles Won", "* tag #1 TickA : 1", "* tag Updated 0s ago / next in ~ (every 5m)"), frame(s));
        // Refreshed now, it is not due again until the 5 minute interval has passed.
        s.run("battle win npc", "tick 200");
        assertEquals("* tag #1 TickA : 1", frame(s).get(1));
    }

    @Test
    void activeEventStatsArePolledEveryTwentyTicks(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // The event is created after pikachu is caught, so that catch is inside the baseline; only
        // eevee, caught after the first poll, shows as 1 when the next poll comes 20 ticks later.
        s.run("join TickE", "catch pikachu", "/eventleaderboard create cup \"Cup\" total_pokemon_captured hologram 1h", "tick 19");
        // The first poll (tick 20) takes the catch count as the baseline; a catch after it counts at tick 40.
        s.run("catch eevee", "tick 19");
        assertEquals(List.of("* tag Cup - Total Pokemon Captured", "* tag Ends in ~"), frame(s));
        s.run("tick 1");
        assertEquals(List.of("* tag Cup - Total Pokemon Captured", "* tag #1 TickE : 1", "* tag Ends in ~"), frame(s));
    }
}
