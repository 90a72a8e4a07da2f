/*
 * Drives a scripted host session to check what boards and holograms render: ranked entries and
 * footers, the board marker's stored payload, hologram line stacking, debug fake entries, footer
 * timing and visibility sync. Each test sets up players and displays through console lines. It
 * then compares the output of render, passed through frame to mask time-dependent text, against
 * exact lists. Fake entries are a static switch on DisplayManager, so the test that turns them on
 * turns them off again in a finally block.
 */
package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.alrinix.cobblemonleaderboards.display.BoardMarkerHelper;
import net.alrinix.cobblemonleaderboards.display.DisplayManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DisplayTest {
    /**
     * Builds a 3x2 stone wall on z=5 (x 2 to 4, y 64 to 65) and takes the wand. It then marks the
     * selection from two spots at z=2.5 facing the wall (yaw 0, south), the second with sneak.
     */
    static final String[] WALL = {"fill 2 64 5 4 65 5 stone", "/leaderboard wand", "tp 2.5 64 2.5 0 0", "use", "tp 4.5 64 2.5 0 20", "use sneak"};

    /**
     * Collects every armor stand in a box around the origin that is large enough for all displays
     * these tests create, both markers and hologram lines.
     */
    static List<ArmorStand> stands(HostSession s) {
        return s.host.server().overworld().getEntitiesOfClass(ArmorStand.class, new AABB(-999, -99, -999, 999, 999, 999));
    }

    /**
     * Returns the payload of the first stand whose payload key starts with the given prefix, or
     * null when none matches; the null check skips stands without a payload.
     */
    static CompoundTag payload(HostSession s, String key) {
        return stands(s).stream().map(BoardMarkerHelper::getPayload)
                .filter(p -> p != null && p.getString("key").startsWith(key)).findFirst().orElse(null);
    }

    static void config(Path dir, int refreshMinutes, int footerSeconds, int previewSeconds) throws IOException {
        // The host reads this per-world server config; the test writes it before starting the
        // session, and again before a reloadconfig to change values at run time.
        Path file = dir.resolve("world/serverconfig/cobblemon_leaderboards-server.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[general]\nconfig_version = 2\nrefresh_interval_minutes = " + refreshMinutes
                + "\nhologram_footer_refresh_seconds = " + footerSeconds + "\npreview_duration_seconds = " + previewSeconds + "\n");
    }

    // The time left until the next refresh (or an event's end) depends on the milliseconds that passed.
    static List<String> frame(HostSession s) {
        // The first pattern takes everything after "next in " up to the opening parenthesis, so
        // any countdown becomes "next in ~ (every 5m)". The second only touches "Ends in" at the
        // end of a line.
        return s.run("render").stream().map(l -> l.replaceAll("next in [^(]*\\(", "next in ~ (").replaceAll("Ends in \\S+$", "Ends in ~")).toList();
    }

    @Test
    void hologramAndBoardShowRankedEntriesAndFooters(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // DispB catches one Pokemon and DispA two, so DispA ranks first with 2 and DispB second
        // with 1.
        s.run("join DispB", "catch pikachu", "join DispA", "catch eevee", "catch mew");
        s.run(WALL);
        s.run("/leaderboard create wall total_pokemon_captured board", "tp 0.5 64 0.5 180 0",
                "/leaderboard create holo total_pokemon_captured hologram", "/leaderboard refresh", "tp 3.5 64 1.5 0 0");
        String footer = "Updated 0s ago / next in ~ (every 5m)";
        // Board lines follow a "* board" line naming the 3x2 texture and are prefixed "*   ",
        // while hologram lines are prefixed "* tag ". Empty hologram rows produce no tag line.
        assertEquals(List.of("* board cobblemon_leaderboards:textures/entity/leaderboard_board_3x2.png",
                "*   Leaderboard", "*   Total Pokemon Captured", "*   #1 DispA : 2", "*   #2 DispB : 1", "*   " + footer,
                "* tag Leaderboard: Total Pokemon Captured", "* tag #1 DispA : 2", "* tag #2 DispB : 1", "* tag " + footer), frame(s));

        // The board is one marker in front of the wall's middle; its payload holds a 2x10 grid.
        ArmorStand marker = stands(s).stream().filter(a -> BoardMarkerHelper.matchesKey(a, "wall")).findFirst().orElseThrow();
        // x 3.5 is the middle of blocks 2 to 4 (2.0 to 5.0) and y 65.0 the middle of blocks 64 to
        // 65. z 4.999 sits just off the wall's north face at z=5.0.
        assertEquals(new Vec3(3.5, 65.0, 4.999), marker.position());
        CompoundTag p = BoardMarkerHelper.getPayload(marker);
        // List type 8 asks NBT for strings. The 20 lines fill the 2x10 grid, and with only two
        // ranked players the slot at index 2 stays blank.
        assertEquals(List.of("north", 2, 10, 20, "", true), List.of(p.getString("facing"), p.getInt("columns"), p.getInt("rows"),
                p.getList("lines", 8).size(), p.getList("lines", 8).getString(2), p.getBoolean("liveFooter")));
        // A hologram of 10 lines is a header, 10 rows and a footer stacked 0.25 apart above its base.
        List<ArmorStand> holo = stands(s).stream().filter(a -> a.getX() == 0.5).toList();
        // Only the hologram was placed at x 0.5. Its 12 stands are header, 10 rows and footer, and
        // 11 gaps of 0.25 take the top at 67.0 down to 64.25.
        assertEquals(List.of(12, 67.0, 64.25), List.of(holo.size(), holo.get(0).getY(), holo.get(11).getY()));
    }

    @Test
    void debugFakeEntriesFillEveryLine(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        s.run("join DispF");
        s.run(WALL);
        s.run("/leaderboard create wall total_pokemon_captured board", "tp 0.5 64 0.5 180 0",
                "/leaderboard create holo battles_won hologram", "tp 3.5 64 1.5 0 0");
        try {
            // From here every display draws made-up entries instead of DispF's real data, and the
            // command echoes the new value.
            assertEquals("[DispF] [Debug Updated] Fake Entries\nValue: ON", s.text("/leaderboard debug fake_entries on"));
            List<String> frame = frame(s);
            // Fake values follow 7 × (lines − rank + 1): the 20-row board runs from 140 down to 7,
            // and the 10-line hologram starts at 70. Index 3 is the board's first entry after the
            // texture, heading and title lines, 22 its twentieth, and 25 the hologram's first row
            // after the board footer and tag header.
            assertEquals(List.of("*   #1 Player01 : 140", "*   #20 Player20 : 7", "* tag #1 Player01 : 70", "* tag #10 Player10 : 7"),
                    List.of(frame.get(3), frame.get(22), frame.get(25), frame.get(34)));
            // Above 10 lines a hologram pairs entry r with entry rows+r on one row: 15 lines take 8 rows.
            s.run("/leaderboard holo lines holo 15");
            frame = frame(s);
            // The 34 lines are the board's 24 plus a tag header, 8 paired rows and a footer. At 15
            // lines #1 shows 7 × 15 = 105 and #9 shows 7 × 7 = 49, and row 8 has no partner
            // because entry 16 does not exist.
            assertEquals(List.of(34, "* tag #1 Player01 : 105   |   #9 Player09 : 49", "* tag #8 Player08 : 56"),
                    List.of(frame.size(), frame.get(25), frame.get(32)));
            assertEquals("[DispF] [Debug Updated] Fake Entries\nValue: OFF", s.text("/leaderboard debug fake_entries off"));
            // With fake entries off and no battles won, the hologram keeps only its header and
            // footer.
            assertEquals(List.of("* tag Leaderboard: Battles Won", "* tag Updated 0s ago / next in ~ (every 5m)"),
                    frame(s).stream().filter(l -> l.startsWith("* tag")).toList());
        } finally {
            // The switch is static, so it is reset even when an assertion fails, keeping later
            // tests on real data.
            DisplayManager.setDebugFakeEntriesEnabled(false);
        }
    }

    @Test
    void hologramFooterFollowsItsOwnTimer(@TempDir Path dir) throws IOException {
        // Sets refresh to every 5 minutes and the footer to every 5 seconds, which is 100 ticks.
        config(dir, 5, 5, 90);
        HostSession s = new HostSession(dir);
        s.run("join DispT", "/leaderboard create holo total_pokemon_captured hologram", "/leaderboard refresh", "catch pikachu");
        // The raised 10-minute interval only appears once the footer is redrawn. After 98 ticks
        // the footer still reads every 5m, and the catch made after the refresh is not listed.
        config(dir, 10, 5, 90);
        s.run("reloadconfig", "tick 98");
        assertEquals(List.of("* tag Leaderboard: Total Pokemon Captured", "* tag Updated 0s ago / next in ~ (every 5m)"), frame(s));
        // At tick 100 (5 s) only the footer is rewritten: the new catch waits for the next refresh.
        s.run("tick 1");
        assertEquals(List.of("* tag Leaderboard: Total Pokemon Captured", "* tag Updated 0s ago / next in ~ (every 10m)"), frame(s));
    }

    @Test
    void boardsShowOnlyWhileEveryNearbyPlayerHasTheClient(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        s.run("join SyncA");
        s.run(WALL);
        s.run("/leaderboard create wall total_pokemon_captured board", "tp 0.5 64 0.5 180 0",
                "/leaderboard create holo battles_won hologram", "/leaderboard refresh", "join SyncB noclient");
        // The sync runs every 20 ticks; the board's middle is (3.5, 65, 5.5) and its reach 192 + 3 blocks.
        List<Long> boards = new ArrayList<>();
        // After each step the board markers are counted. Tick 18 comes before the sync, and tick 1
        // runs it with the client-less SyncB beside the wall. At x 199.5 SyncB is 196 blocks from
        // x 3.5, past 195, so the board returns; at 198.5 it is exactly 195 and the board hides.
        // The board shows again once SyncB leaves, and is gone once the remaining player moves to
        // x 300.
        for (String[] step : new String[][] {{"tick 18"}, {"tick 1"}, {"tp 199.5 65 5.5", "tick 20"}, {"tp 198.5 65 5.5", "tick 20"},
                {"leave SyncB", "tick 20"}, {"battle win npc", "tp 300 64 5.5", "tick 20"}}) {
            s.run(step);
            boards.add(stands(s).stream().filter(a -> BoardMarkerHelper.getPayload(a) != null).count());
        }
        assertEquals(List.of(1L, 0L, 1L, 0L, 1L, 0L), boards);
        // Holograms are refreshed only with a player in reach (192 blocks plus their 5 high column).
        s.run("/leaderboard refresh", "tp 0.5 64 0.5");
        // The remaining player was out of reach at the refresh, so even after moving back the
        // hologram still lists no entry for the npc win.
        assertEquals(List.of("* tag Leaderboard: Battles Won", "* tag Updated 0s ago / next in ~ (every 5m)"), frame(s));
        // A refresh with the player back at 0.5 64 0.5 now lists the win.
        s.run("/leaderboard refresh");
        assertEquals(List.of("* tag Leaderboard: Battles Won", "* tag #1 SyncA : 1", "* tag Updated 0s ago / next in ~ (every 5m)"),
                frame(s).stream().filter(l -> l.startsWith("* tag")).toList());
    }
}
