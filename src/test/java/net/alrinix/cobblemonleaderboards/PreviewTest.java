/*
 * Checks the selection and move previews: their rendered text, one preview per player, expiry by
 * time or when the owner leaves, and a facing that matches what board create builds. Shared
 * helpers from DisplayTest write the config, select a wall, read a display payload and list the
 * stands, and previews counts only the stands tagged as previews.
 */
package net.alrinix.cobblemonleaderboards;

import static net.alrinix.cobblemonleaderboards.DisplayTest.WALL;
import static net.alrinix.cobblemonleaderboards.DisplayTest.config;
import static net.alrinix.cobblemonleaderboards.DisplayTest.payload;
import static net.alrinix.cobblemonleaderboards.DisplayTest.stands;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.alrinix.cobblemonleaderboards.display.DisplayManager;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreviewTest {
    private static long previews(HostSession s) {
        // Counting only tagged stands keeps live board and hologram displays out of the count.
        return stands(s).stream().filter(a -> a.getTags().contains(DisplayManager.PREVIEW_TAG)).count();
    }

    @Test
    void selectionPreviewShowsTheWallUntilCleared(@TempDir Path dir) throws IOException {
        // The last config value, 15, is the preview length that the messages below report.
        config(dir, 5, 30, 15);
        HostSession s = new HostSession(dir);
        s.run("join PrevA");
        assertEquals("[PrevA] Selection incomplete. Use the wand or /leaderboard pos1 and /leaderboard pos2.", s.text("/leaderboard preview"));
        s.run(WALL);
        assertEquals("[PrevA] Preview shown for 15 seconds.", s.text("/leaderboard preview"));
        List<String> frame = s.run("render");
        // The frame has 12 lines, with the countdown last at index 11.
        assertEquals(List.of(12, "*   Board Preview", "*   north", "*   Preview only", "*   Preview ends in 15s"),
                List.of(frame.size(), frame.get(1), frame.get(2), frame.get(3), frame.get(11)));
        // It replaced the live preview of the selection: one preview per player.
        assertEquals(1, previews(s));
        assertEquals("[PrevA] Preview cleared.", s.text("/leaderboard preview clear"));
        assertEquals(List.of(), s.run("render"));
    }

    @Test
    void previewExpiresAfterItsDurationOrWhenItsOwnerLeaves(@TempDir Path dir) throws IOException {
        config(dir, 5, 30, 15);
        HostSession s = new HostSession(dir);
        s.run("join PrevE");
        s.run(WALL);
        long before = System.currentTimeMillis();
        s.run("/leaderboard preview");
        long after = System.currentTimeMillis();
        long expiresAt = payload(s, "preview:").getLong("previewExpiresAt");
        // Expiry is set 15 s after the command, bounded by clock readings taken just before and
        // just after it.
        assertTrue(expiresAt >= before + 15_000 && expiresAt <= after + 15_000, expiresAt + " " + before);
        // Expiry compares the wall clock the tick passes in; a later instant stands for the 15 s passing.
        ServerLevel level = s.host.server().overworld();
        // An instant 5 s before expiry updates the countdown to 5s without any real waiting.
        DisplayManager.updateAndCleanupPreviews(level, expiresAt - 5_000);
        List<String> frame = s.run("render");
        assertEquals("*   Preview ends in 5s", frame.get(frame.size() - 1));
        // At exactly the expiry instant the preview is removed, so reaching the instant counts as
        // expired.
        DisplayManager.updateAndCleanupPreviews(level, expiresAt);
        assertEquals(0, previews(s));

        // After the owner leaves, the preview survives 18 ticks and is gone after one more.
        s.run("/leaderboard preview", "leave PrevE", "tick 18");
        assertEquals(1, previews(s));
        s.run("tick 1");
        assertEquals(0, previews(s));
    }

    @Test
    void movePreviewNamesTheBoardAndItsType(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        s.run("join PrevM");
        s.run(WALL);
        s.run("/leaderboard create wall total_pokemon_captured board", "tp 0.5 64 0.5 180 0", "/leaderboard create holo battles_won hologram",
                "fill 7 64 5 9 65 5 stone", "tp 7.5 64 2.5 0 0", "use", "tp 9.5 64 2.5 0 20", "use sneak");
        // Hologram targets are rejected, unknown ids are reported, and a board gets a move preview
        // lasting 90 seconds under the default config.
        assertEquals("[PrevM] Preview move currently supports boards only.\n[PrevM] Unknown leaderboard id: nope\n"
                + "[PrevM] Move preview shown for 90 seconds.",
                s.text("/leaderboard preview holo", "/leaderboard preview nope", "/leaderboard preview wall"));
        List<String> frame = s.run("render");
        assertTrue(frame.contains("*   wall - total_pokemon_captured"), String.join("\n", frame));
        assertEquals(1, previews(s));
    }

    @Test
    void previewOfAnEastWestWallFacesLikeTheBoardCreateBuilds(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // The wall lies along the z axis at x = 5, and both corners are clicked while looking
        // toward it at yaw -90.
        s.run("join PrevX", "fill 5 64 2 5 65 4 stone", "/leaderboard wand", "tp 2.5 64 2.5 -90 0", "use", "tp 2.5 64 4.5 -90 20", "use sneak");
        String live = payload(s, "preview:").getString("facing");
        s.run("/leaderboard preview");
        String preview = payload(s, "preview:").getString("facing");
        s.run("/leaderboard create side total_pokemon_captured board");
        // The live selection preview, the explicit preview and the created board all face east.
        assertEquals(List.of("east", "east", "east"), List.of(live, preview, payload(s, "side").getString("facing")));
    }
}
