package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Wall selection: the wand, pos1/pos2/clear, the selection cards and the live preview. */
class SelectionTest {
    /**
     * The countdown shows the full 1m 30s because each preview is rendered before any tick passes.
     */
    private static final String PREVIEW_LINES = String.join("\n", "*   Preview only", "*   /leaderboard mirror",
            "*   /leaderboard refacing <dir>", "*   /leaderboard remount <dir>", "*   /leaderboard resize <w> <h>",
            "*   /leaderboard move <id> here", "*   /leaderboard create <id> <type> board", "*   /leaderboard preview clear",
            "*   Preview ends in 1m 30s");

    @Test
    void wandSetsCornersFlattensTheSecondAndShowsThePreview(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // Commands act as the last player to join until 'as' switches, so the wand goes to
        // SelWand.
        s.run("join SelPlain", "join SelWand", "fill 2 64 5 4 66 5 stone", "setblock 4 66 3 stone");
        assertEquals("[SelWand] Selection wand given.", s.text("/leaderboard wand"));
        // Standing at y=64 and looking level, the ray hits y=65, and the face it hits becomes the
        // selection's locked face.
        assertEquals("[SelWand] Position 1 set: BlockPos{x=2, y=65, z=5} (face north)", s.text("tp 2.5 64 2.5 0 0", "use"));
        // One corner alone shows no preview.
        assertEquals("", s.text("render"));
        // The block hit sticks out of the wall at z=3: the corner is put back on the first corner's plane.
        assertEquals(String.join("\n", "[SelWand] Position 2 set: BlockPos{x=4, y=66, z=5}",
                "[SelWand] [Selection Ready] 3x2", "Face: north  Players: 20", "Top Left: 2, 66, 5  Bottom Right: 4, 65, 5"),
                s.text("tp 4.5 66 1.5 0 40", "use sneak"));
        // The texture name carries the selection size, 3x2.
        assertEquals(String.join("\n", "* board cobblemon_leaderboards:textures/entity/leaderboard_board_3x2.png",
                "*   Board Preview", "*   north", PREVIEW_LINES), s.text("tp 3.5 64 1.5 0 0", "render"));
        assertEquals("[SelWand] Selection cleared.", s.text("/leaderboard clear"));
        assertEquals("", s.text("render"));
        // A hand without the wand selects nothing.
        assertEquals("", s.text("as SelPlain", "tp 2.5 64 2.5 0 0", "use"));
        // No first corner: no locked face on the card, nothing to be ready.
        assertEquals("[SelPlain] [Selection Updated] Position 2 Set\nPosition: 2, 65, 5", s.text("/leaderboard pos2"));
    }

    @Test
    void commandCornersCardsAndPreviewFollowTheSelection(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // A wall along Z at x=5, seen from the west, and a block sticking out of it at x=3.
        s.run("join SelCmd", "fill 5 64 2 5 66 4 stone", "setblock 3 66 2 stone");
        assertEquals(String.join("\n", "[SelCmd] [Selection Updated] Position 1 Set", "Position: 5, 65, 3", "Face: west"),
                s.text("tp 2.5 64 3.5 270 0", "/leaderboard pos1"));
        assertEquals(String.join("\n", "[SelCmd] [Selection Updated] Position 2 Set", "Position: 5, 66, 2", "Face: west",
                "[SelCmd] [Selection Ready] 2x2", "Face: west  Players: 10", "Top Left: 5, 66, 3  Bottom Right: 5, 65, 2"),
                s.text("tp 1.5 64 2.5 270 -20", "/leaderboard pos2"));
        assertEquals(String.join("\n", "* board cobblemon_leaderboards:textures/entity/leaderboard_board_2x2.png",
                "*   Board Preview", "*   west", PREVIEW_LINES),
                s.text("tp 3.5 64 3 270 0", "render"));
        // Invalid sizes: the card says why and the preview goes.
        assertEquals(String.join("\n", "[SelCmd] [Selection Updated] Position 2 Set", "Position: 5, 65, 4", "Face: west",
                "[SelCmd] [Leaderboard] Selection Invalid", "Height must be between 2 and 5 blocks. Current: 1"),
                s.text("tp 2.5 64 4.5 270 0", "/leaderboard pos2"));
        // An invalid selection removes the preview.
        assertEquals("", s.text("tp 3.5 64 3 270 0", "render"));
        // This extends the wall to z=8, so a second corner there spans z 3..8, which is 6 blocks.
        s.run("fill 5 64 5 5 66 8 stone");
        assertEquals("[SelCmd] [Leaderboard] Selection Invalid\nWidth must be between 2 and 5 blocks. Current: 6",
                last(s, "tp 2.5 64 8.5 270 -20", "/leaderboard pos2"));
        // A ready selection over a hole in the wall: the card is shown, the preview is not.
        s.run("setblock 5 65 3 air", "tp 2.5 64 2.5 270 -20");
        assertEquals("[SelCmd] [Selection Ready] 2x2\nFace: west  Players: 10\nTop Left: 5, 66, 3  Bottom Right: 5, 65, 2",
                last(s, "/leaderboard pos2"));
        assertEquals("", s.text("tp 3.5 64 3 270 0", "render"));
    }

    /**
     * Only the final output line is returned, which skips the position card printed before it.
     */
    private static String last(HostSession s, String... lines) {
        var out = s.run(lines);
        return out.get(out.size() - 1);
    }
}
