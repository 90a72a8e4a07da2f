/*
 * Covers listing leaderboards, info by id or by the display the player looks at, debug status and
 * fake entries, and the doctor report under both /leaderboard and /clb. Each test builds displays
 * through console lines and compares printed text exactly. DETAILS is the doctor body with three
 * %s slots: the storage suffix, the leaderboard count and the display count. The fake-entries
 * switch is static, so the test that sets it clears it again from the console in a finally block.
 */
package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** list, info [id], debug status|board_info|fake_entries, doctor and /clb doctor. */
class InfoCommandsTest {
    /**
     * The fixed rows describe a fresh session: no events, a 5 minute refresh, a 30 second hologram
     * footer, a 1m 30s preview, no CobbleDollars and network sync off.
     */
    private static final String DETAILS = String.join("\n", "- storage=local-only%s", "- leaderboards=%s", "- displays=%s",
            "- events=0 (0 active, 0 local, 0 global)", "- refresh=5m", "- hologram_footer=30s", "- preview=1m 30s",
            "- cobbledollars=not loaded", "- network=disabled refresh=30s queue=0");

    @Test
    void listAndInfoById(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        s.run("join InfList");
        // With nothing created, list prints a single line.
        assertEquals("[InfList] No leaderboards.", s.text("/leaderboard list"));
        s.run("fill 2 64 5 4 65 5 stone", "tp 2.5 64 2.5 0 0", "/leaderboard pos1", "tp 4.5 64 2.5 0 20", "/leaderboard pos2",
                "/leaderboard create wall captured board", "tp 10.5 64 0.5 180 0", "/leaderboard create holo battles_won hologram");
        // The board takes its 3x2 size, north face and area from the wall selection. The hologram
        // is 5 blocks tall at its spot and, being created while looking north (yaw 180), faces
        // south.
        assertEquals(String.join("\n", "[InfList] [Leaderboards] 2 total",
                "[InfList] [wall] local board", "Type: Total Pokemon Captured  Size: 3x2  Face: north", "World: overworld  Area: 2, 64, 5 -> 4, 65, 5",
                "[InfList] [holo] local hologram", "Type: Battles Won  Size: 1x5  Face: south", "World: overworld  Area: 10, 64, 0 -> 10, 68, 0  Lines: 10"),
                s.text("/leaderboard list"));
        String wallInfo = String.join("\n", "[InfList] [Leaderboard Info] wall", "Type: Total Pokemon Captured", "Mode: board  Scope: local",
                "Size: 3x2", "Facing: north  Mounted: north", "Dimension: minecraft:overworld", "Min: 2, 64, 5  Max: 4, 65, 5",
                "Title Scale: 1.50  Subtitle Scale: 1", "Colors: title white, body white, footer #B0B0B0");
        assertEquals(wallInfo, s.text("/leaderboard info wall"));
        // debug board_info prints exactly what info prints.
        assertEquals(wallInfo, s.text("/leaderboard debug board_info wall"));
        assertEquals(String.join("\n", "[InfList] [Leaderboard Info] holo", "Type: Battles Won", "Mode: hologram  Scope: local",
                "Size: 1x5", "Facing: south  Mounted: south", "Dimension: minecraft:overworld", "Min: 10, 64, 0  Max: 10, 68, 0",
                "Lines: 10  Visible: 10"), s.text("/leaderboard info holo"));
        assertEquals("[InfList] Unknown leaderboard id: nope", s.text("/leaderboard info nope"));
    }

    @Test
    void infoWithoutIdPicksTheLookedAtDisplay(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // "far" on a wall at z=9 is made first, then "near" at z=5 in front of it, then a hologram
        // "holo" standing between the player's spot (3.5, 64, 1.5) and both walls.
        s.run("join InfPick", "fill 2 64 9 4 65 9 stone", "tp 2.5 64 6.5 0 0", "/leaderboard pos1", "tp 4.5 64 6.5 0 20", "/leaderboard pos2",
                "/leaderboard create far captured board", "fill 2 64 5 4 65 5 stone", "tp 2.5 64 2.5 0 0", "/leaderboard pos1",
                "tp 4.5 64 2.5 0 20", "/leaderboard pos2", "/leaderboard create near captured board",
                "tp 3.5 64 3.5 0 0", "/leaderboard create holo captured hologram");
        // From 3.5 64 1.5 looking south (yaw 0), near at z=5 is reported rather than the hologram
        // or the far wall. Only the heading line is compared.
        assertEquals("[InfPick] [Leaderboard Info] near", first(s, "tp 3.5 64 1.5 0 0", "/leaderboard info"));
        // Looking north (yaw 180) from z=12.5 hits the far wall at z=9 first, and looking east
        // (yaw 270) from x 0.5 at z 3.5 finds the hologram.
        assertEquals("[InfPick] [Leaderboard Info] far", first(s, "tp 3.5 64 12.5 180 0", "/leaderboard info"));
        assertEquals("[InfPick] [Leaderboard Info] holo", first(s, "tp 0.5 64 3.5 270 0", "/leaderboard info"));
        // Looking north from z=1.5 faces away from every display.
        assertEquals("[InfPick] Look directly at a leaderboard or hologram.", s.text("tp 3.5 64 1.5 180 0", "/leaderboard info"));
        // The same view in another dimension sees none of them.
        assertEquals("[InfPick] Look directly at a leaderboard or hologram.", s.text("tp 3.5 64 1.5 0 0 minecraft:the_nether", "/leaderboard info"));
    }

    @Test
    void debugFakeEntriesAndDoctor(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        try {
            s.run("join InfDebug", "tp 0.5 64 0.5 180 0", "/leaderboard create holo eggs_hatched hologram", "tp 0.5 64 -3.5 0 0");
            // debug status and fake_entries without a value both report OFF until the switch is
            // turned on, after which status shows ON.
            assertEquals(String.join("\n", "[InfDebug] [Debug Status] Display", "Fake Entries: OFF", "[InfDebug] [Debug Status] Fake Entries", "State: OFF",
                    "[InfDebug] [Debug Updated] Fake Entries", "Value: ON", "[InfDebug] [Debug Status] Display", "Fake Entries: ON"),
                    s.text("/leaderboard debug status", "/leaderboard debug fake_entries", "/leaderboard debug fake_entries on", "/leaderboard debug status"));
            String frame = s.text("render");
            // Fake values drop by 7 per rank from 70 on a 10-line hologram.
            assertTrue(frame.contains("* tag Leaderboard: Eggs Hatched\n* tag #1 Player01 : 70\n* tag #2 Player02 : 63"), frame);
            assertEquals("[InfDebug] [Debug Updated] Fake Entries\nValue: OFF", s.text("/leaderboard debug fake_entries off"));
            assertTrue(!s.text("render").contains("Player01"));

            // With one local hologram the report has no storage suffix and ends with No issues
            // detected, and /clb doctor prints the same report.
            String ok = "[InfDebug] [CLB Doctor] OK\n" + DETAILS.formatted("", "1 (1 local, 0 global)", "0 boards, 1 holograms") + "\nNo issues detected.";
            assertEquals(ok, s.text("/leaderboard doctor"));
            assertEquals(ok, s.text("/clb doctor"));
            s.run("/leaderboard create glob captured hologram global");
            // A global hologram with PostgreSQL sync off adds " (global disabled)" to the storage
            // line, switches the heading to Warnings and lists the reason.
            assertEquals("[InfDebug] [CLB Doctor] Warnings\n" + DETAILS.formatted(" (global disabled)", "2 (1 local, 1 global)", "0 boards, 2 holograms")
                    + "\nWarnings\n- Global leaderboards exist but PostgreSQL sync is disabled.", s.text("/clb doctor"));
            s.run("join InfGuest noop");
            // A noop player has no /clb node, and the error points just past the three letters of
            // clb.
            assertEquals("[InfGuest] Unknown or incomplete command at position 3: clb<--[HERE]", s.text("/clb doctor"));
        } finally {
            // Runs as the console so the reset does not depend on the last joined player's
            // commands.
            s.run("console /leaderboard debug fake_entries off");
        }
    }

    private static String first(HostSession s, String... lines) {
        var out = s.run(lines);
        // Returns the first line of the last printed entry, which for info is its heading, or an
        // empty string when nothing was printed.
        return out.isEmpty() ? "" : out.get(out.size() - 1).lines().findFirst().get();
    }
}
