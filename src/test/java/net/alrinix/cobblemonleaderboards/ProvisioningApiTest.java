/*
 * Exercises the leaderboard provisioning API on hosted servers in two ways: through an example
 * host mod that provisions at every start, and through direct calls that create, skip, import,
 * update, remove and suppress definitions. Each HostSession on the same temporary directory reuses
 * the world and config files left by the sessions before it, so each start sees what the earlier
 * ones did. Registrations and world-ready listeners are held statically by
 * LeaderboardProvisioning, so the AfterEach hook empties them by reflection. Outcomes are read
 * from printed status lines, returned result records and the text of /leaderboard commands.
 */
package net.alrinix.cobblemonleaderboards;

import static net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning.OperationStatus.CREATED;
import static net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning.OperationStatus.SKIPPED_EXISTING;
import static net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning.OperationStatus.SUPPRESSED;
import static net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning.OperationStatus.UPDATED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import leaderboardhost.ProvisioningExample;
import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisionDefinition;
import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning;
import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning.ImportResult;
import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning.RemovalResult;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProvisioningApiTest {
    // The API keeps registrations and listeners for the whole process and has no way to drop them;
    // servers started by other tests must not see this test's ones.
    @AfterEach
    void forgetRegistrations() throws ReflectiveOperationException {
        // Both names must match static fields of LeaderboardProvisioning; if either is renamed,
        // getDeclaredField throws NoSuchFieldException and every test here fails at teardown.
        for (String name : List.of("REGISTERED", "SERVER_WORLD_READY_LISTENERS")) {
            Field field = LeaderboardProvisioning.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            // field.get(null) works only because the fields are static; a value that is neither a
            // Map nor a Collection fails the cast below with ClassCastException.
            if (value instanceof Map<?, ?> map) {
                map.clear();
            } else {
                ((Collection<?>) value).clear();
            }
        }
    }

    /**
     * Holograms built here differ only by id and z, so two with the same z share the column at x=8
     * from y=64; that is how hologram("twin", 0) overlaps api_holo.
     */
    private static LeaderboardProvisionDefinition hologram(String id, int z) {
        return LeaderboardProvisionDefinition.hologram(id, "minecraft:overworld", LeaderboardType.BATTLES_WON, new BlockPos(8, 64, z), 5,
                Direction.SOUTH).build();
    }

    @Test
    void exampleModProvisionsAtEveryStartAndRefusesBadImportsAsAWhole(@TempDir Path dir) throws Exception {
        List<String> printed = new ArrayList<>();
        // Each status line the example reports lands in printed, which is cleared before each
        // later start so that only that start's lines are compared.
        new ProvisioningExample(printed::add);
        // The first start creates example_board, imports two, updates example_battles and removes
        // example_pokedex, which existed until then.
        HostSession s = new HostSession(dir);
        assertEquals(List.of("* example: example_board CREATED", "* example: import created=2 skipped=0 updated=0 suppressed=0 total=2",
                "* example: example_battles UPDATED", "* example: remove example_pokedex removed=true existed=true exists=false"), printed);
        String out = s.text("join ApiEx", "catch pikachu", "/leaderboard refresh", "tp 11.5 64 7.5 0 0", "render", "/leaderboard list");
        assertTrue(out.contains("*   Total Pokemon Captured\n*   #1 ApiEx : 1\n"), out);
        assertTrue(out.contains("[ApiEx] [Leaderboards] 3 total\n[ApiEx] [example_battles] local hologram\n"
                + "Type: Battles Won  Size: 1x5  Face: south\nWorld: overworld  Area: -3, 64, 0 -> -3, 68, 0  Lines: 5\n"
                + "[ApiEx] [example_board] local board\n"), out);
        assertTrue(out.endsWith("[ApiEx] [example_shiny] local hologram\n"
                + "Type: Shiny Captured  Size: 1x5  Face: south\nWorld: overworld  Area: -5, 64, 0 -> -5, 68, 0  Lines: 10"), out);
        // 'mine' is made by command at x=0, z=20, the spot that the imported twin later claims.
        s.run("tp 0.5 64 20.5 0 0", "/leaderboard create mine battles_won hologram", "stop");

        // Each later start: the removed one stays out, then a file with a non-object element is refused
        // whole, then an overlap stops the batch after the definitions before it.
        Path file = dir.resolve("config/provisioning_example/leaderboards.json");
        String eggs = "{\"id\":\"example_eggs\",\"dimension\":\"overworld\",\"type\":\"eggs_hatched\",\"mode\":\"hologram\","
                + "\"origin\":{\"x\":-9,\"y\":64,\"z\":0}}";
        // From eggs: the id changes, x -9 becomes 0 and z 0 becomes 20, giving origin 0, 64, 20,
        // where 'mine' stands.
        String twin = eggs.replace("example_eggs", "example_twin").replace("-9", "0").replace("\"z\":0", "\"z\":20");
        // Each row gives the file content to write (null keeps the file as it is), the expected
        // import line and the expected list total. The total stays at 4 (three from the example
        // plus mine) until the third row adds example_eggs, which precedes the overlapping twin.
        String[][] starts = {
                {null, "import created=0 skipped=1 updated=0 suppressed=1 total=2", "4 total"},
                {"[" + eggs + ", 42]", "import refused: Each imported leaderboard must be a JSON object.", "4 total"},
                {"[" + eggs + ", " + twin + "]", "import refused: Leaderboard 'example_twin' overlaps existing leaderboard 'mine'.", "5 total"}};
        for (String[] start : starts) {
            if (start[0] != null) {
                Files.writeString(file, start[0]);
            }
            printed.clear();
            // Because the world is reused, example_board is SKIPPED_EXISTING and example_pokedex
            // is neither removed nor found on every later start.
            s = new HostSession(dir);
            out = s.text("join ApiEx", "/leaderboard list");
            s.run("stop");
            assertEquals(List.of("* example: example_board SKIPPED_EXISTING", "* example: " + start[1], "* example: example_battles UPDATED",
                    "* example: remove example_pokedex removed=false existed=false exists=false"), printed);
            assertTrue(out.contains("[ApiEx] [Leaderboards] " + start[2] + "\n"), out);
        }
        // out is from the last start; example_eggs, whose JSON gives no facing or line count,
        // lists face north and 10 lines.
        assertTrue(out.endsWith("[ApiEx] [example_eggs] local hologram\n"
                + "Type: Eggs Hatched  Size: 1x5  Face: north\nWorld: overworld  Area: -9, 64, 0 -> -9, 68, 0  Lines: 10"), out);
    }

    @Test
    void apiEnsuresImportsUpdatesAndRemoves(@TempDir Path dir) throws Exception {
        HostSession s = new HostSession(dir);
        MinecraftServer server = s.host.server();
        // The stone wall spans x 10..12 and y 64..65 at z=5, matching api_board's corners, so that
        // board imports without an air error.
        s.run("join ApiUser", "fill 10 64 5 12 65 5 stone");
        assertEquals(CREATED, LeaderboardProvisioning.registerOrCreateLeaderboard(server, hologram("api_holo", 0)).status());
        assertEquals(SKIPPED_EXISTING, LeaderboardProvisioning.ensureLeaderboardExists(server, hologram("api_holo", 0)).status());

        String board = "{\"id\":\"api_board\",\"dimension\":\"minecraft:overworld\",\"type\":\"total_pokemon_captured\","
                + "\"min\":{\"x\":10,\"y\":64,\"z\":5},\"max\":{\"x\":12,\"y\":65,\"z\":5},\"mountedFacing\":\"north\"}";
        // The same definition is imported as a bare array, then from a file wrapped in a
        // 'leaderboards' object. The counts move from the first slot to the second, so the second
        // import skips the one the first import created.
        assertEquals(new ImportResult(1, 0, 0, 1), LeaderboardProvisioning.importLeaderboardJson(server, "[" + board + "]"));
        Path file = dir.resolve("boards.json");
        Files.writeString(file, "{\"leaderboards\":[" + board + "]}");
        assertEquals(new ImportResult(0, 1, 0, 1), LeaderboardProvisioning.importLeaderboardFile(server, file));
        // A single object without the wrapping array or 'leaderboards' key is refused.
        assertEquals("JSON must be an array or an object containing a 'leaderboards' array.", assertThrows(IllegalArgumentException.class,
                () -> LeaderboardProvisioning.importLeaderboardJson(server, board)).getMessage());
        assertEquals("Leaderboard 'bad' is missing 'type'.", assertThrows(IllegalArgumentException.class,
                () -> LeaderboardProvisioning.importLeaderboardJson(server, "[{\"id\":\"bad\",\"dimension\":\"minecraft:overworld\"}]")).getMessage());
        // Replacing "x":1 turns x=10 into 20 and x=12 into 22, outside the stone. The first air
        // block reported is therefore 20, 64, 5.
        assertEquals("Board 'airy' contains air at BlockPos{x=20, y=64, z=5}.", assertThrows(IllegalArgumentException.class,
                () -> LeaderboardProvisioning.importLeaderboardJson(server, "[" + board.replace("api_board", "airy").replace("\"x\":1", "\"x\":2") + "]")).getMessage());
        assertEquals("Leaderboard 'twin' overlaps existing leaderboard 'api_holo'.", assertThrows(IllegalArgumentException.class,
                () -> LeaderboardProvisioning.ensureLeaderboardExists(server, hologram("twin", 0))).getMessage());

        LeaderboardProvisionDefinition moved = LeaderboardProvisionDefinition.hologram("api_holo", "minecraft:overworld",
                LeaderboardType.BATTLES_WON, new BlockPos(8, 64, 3), 5, Direction.SOUTH).hologramLineCount(5).build();
        // The update moves api_holo from z=0 to z=3, and info shows the new 8,64,3 to 8,68,3
        // column.
        assertEquals(UPDATED, LeaderboardProvisioning.update(server, moved).status());
        assertTrue(s.text("/leaderboard info api_holo").contains("Min: 8, 64, 3  Max: 8, 68, 3\nLines: 5  Visible: 5"));

        // The first remove finds the leaderboard and removes it; the second finds nothing and
        // returns false for both fields.
        assertEquals(new RemovalResult(true, true), LeaderboardProvisioning.remove(server, "api_holo"));
        assertEquals(new RemovalResult(false, false), LeaderboardProvisioning.remove(server, "api_holo"));
        // After a removal, ensureLeaderboardExists does not recreate the id in this world and
        // reports SUPPRESSED instead.
        assertEquals(SUPPRESSED, LeaderboardProvisioning.ensureLeaderboardExists(server, moved).status());
        // A registered board whose wall is air fails at the next start; the one after it and the listeners still run.
        LeaderboardProvisioning.registerLeaderboard(LeaderboardProvisionDefinition.board("airy", "minecraft:overworld",
                LeaderboardType.BATTLES_WON, new BlockPos(20, 64, 5), new BlockPos(22, 65, 5), Direction.NORTH).build());
        // 'late' sits at z=20, clear of every other column, so it is created at the next start
        // after airy fails.
        LeaderboardProvisioning.registerLeaderboard(hologram("late", 20));
        List<String> ready = new ArrayList<>();
        // The listener is added after this server started, so it first runs at the next start.
        LeaderboardProvisioning.onServerWorldReady(started -> ready.add("ready"));
        s.run("stop");
        // Still registered, but removed in this world: the next start leaves it out.
        List<String> out = new HostSession(dir).run("join ApiUser", "/leaderboard list");
        // Exactly one entry: the listener ran once at the next start even though airy failed
        // before it.
        assertEquals(List.of("ready"), ready);
        // The two listed are api_board and late; api_holo stays removed and airy was refused.
        assertEquals("[ApiUser] [Leaderboards] 2 total", out.get(1));
        assertTrue(out.get(2).startsWith("[ApiUser] [api_board] local board"), out.get(2));
        assertTrue(out.get(3).startsWith("[ApiUser] [late] local hologram"), out.get(3));
    }
}
