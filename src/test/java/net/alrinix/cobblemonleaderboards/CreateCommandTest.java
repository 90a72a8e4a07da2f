/*
 * Runs /leaderboard create and its tab completion through a HostSession and compares the reply
 * lines. Corners are chosen by teleporting with a given pitch and running pos1 or pos2, so each
 * selection follows from the block the player looks at on the stone wall at z 5. A hologram is
 * placed at the player's feet and a board on the selected wall, and both are then rendered. The
 * refusal test walks the checks one at a time: type, mode, CobbleDollars, global scope, size, air,
 * sturdy face, duplicate id, overlap and flatness.
 */
package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /leaderboard create: where holograms and boards go, and every refusal it has. */
class CreateCommandTest {
    /**
     * This is the reply whenever pos1 or pos2 has not been set.
     */
    private static final String INCOMPLETE = "Selection incomplete. Use the wand or /leaderboard pos1 and /leaderboard pos2.";

    @Test
    void hologramAtFeetAndBoardOnSelectedWall(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // Pitch 0 hits (2,65,5) and pitch 20 hits (4,64,5), giving a 3x2 wall.
        s.run("join CrMain", "fill 2 64 5 4 65 5 stone", "tp 2.5 64 2.5 0 0", "/leaderboard pos1", "tp 4.5 64 2.5 0 20", "/leaderboard pos2");
        assertEquals("[CrMain] Leaderboard created: cr_board (Total Pokemon Captured, local board)",
                s.text("/leaderboard create cr_board total_pokemon_captured board"));
        assertEquals("[CrMain] Leaderboard created: cr_holo (Battles Won, local hologram)",
                s.text("tp 10.5 64 0.5 180 0", "/leaderboard create cr_holo battles_won hologram"));
        // One catch and one NPC battle win give CrMain a count of 1 on both displays.
        String frame = s.text("catch pikachu", "battle win npc", "/leaderboard refresh", "tp 3.5 64 1.5 0 0", "render");
        assertTrue(frame.contains("* board cobblemon_leaderboards:textures/entity/leaderboard_board_3x2.png\n*   Leaderboard\n"
                + "*   Total Pokemon Captured\n*   #1 CrMain : 1"), frame);
        // The hologram's lines are rendered as name tags.
        assertTrue(frame.contains("* tag Leaderboard: Battles Won\n* tag #1 CrMain : 1"), frame);
    }

    @Test
    void everyRefusal(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // A stone wall x 1..8, y 64..71 backs every selection below.
        s.run("join CrRefuse", "fill 1 64 5 8 71 5 stone");
        // This session is built without CobbleDollars, which is why the money type is refused. The
        // short name "captured" is accepted as a type wherever the selection is valid.
        assertEquals(String.join("\n",
                "[CrRefuse] " + INCOMPLETE,
                "[CrRefuse] Unknown leaderboard type: nope",
                "[CrRefuse] Unknown mode: wall (use hologram or board)",
                "[CrRefuse] This leaderboard type requires CobbleDollars to be installed.",
                "[CrRefuse] This statistic does not support global PostgreSQL leaderboards yet: Pokedex Completion",
                "[CrRefuse] Global boards are not supported yet. Use a global hologram instead."),
                s.text("/leaderboard create b captured board", "/leaderboard create b nope board", "/leaderboard create b captured wall",
                        "/leaderboard create b money_current hologram", "/leaderboard create b pokedex hologram global",
                        "/leaderboard create b captured board global"));
        // pos1 alone is still incomplete.
        assertEquals("[CrRefuse] " + INCOMPLETE, last(s, "tp 2.5 64 2.5 0 0", "/leaderboard pos1", "/leaderboard create b captured board"));
        // Sizes from pos1 2,65,5: 3 wide and 6 high, then 6 wide and 2 high.
        assertEquals("[CrRefuse] Height must be between 2 and 5 blocks.", last(s, "tp 4.5 64 3.5 0 -72", "/leaderboard pos2", "/leaderboard create b captured board"));
        // Pitch -20 from z 2.5 rises about 0.9 and hits (7,66,5).
        assertEquals("[CrRefuse] Width must be between 2 and 5 blocks.", last(s, "tp 7.5 64 2.5 0 -20", "/leaderboard pos2", "/leaderboard create b captured board"));
        // A 2x2 wall 2..3 x 65..66: air, then a block whose face is not sturdy, then fine.
        s.run("tp 3.5 64 2.5 0 -10", "/leaderboard pos2");
        assertEquals("[CrRefuse] Selection contains air at BlockPos{x=3, y=65, z=5}.",
                s.text("setblock 3 65 5 air", "/leaderboard create b captured board"));
        assertEquals("[CrRefuse] Block face is not sturdy enough at BlockPos{x=3, y=65, z=5} for face north.",
                s.text("setblock 3 65 5 oak_fence", "/leaderboard create b captured board"));
        assertEquals("[CrRefuse] Leaderboard created: b (Total Pokemon Captured, local board)",
                s.text("setblock 3 65 5 stone", "/leaderboard create b captured board"));
        // The same area would also overlap b, yet the duplicate id is what is reported, so the id
        // is checked first.
        assertEquals("[CrRefuse] This id already exists: b", s.text("/leaderboard create b captured board"));
        // 3..4 shares the column x=3 with board b: overlap is inclusive.
        s.run("tp 4.5 64 2.5 0 -10", "/leaderboard pos1");
        // pos1 is (4,66,5) and pos2 is (3,65,5).
        assertEquals("[CrRefuse] This area overlaps an existing leaderboard.", last(s, "tp 3.5 64 2.5 0 0", "/leaderboard pos2", "/leaderboard create c captured board"));
        // With pos2 at (5,65,5) the area is 4..5 and no longer touches x 3.
        assertEquals("[CrRefuse] Leaderboard created: c (Total Pokemon Captured, local board)",
                last(s, "tp 5.5 64 2.5 0 0", "/leaderboard pos2", "/leaderboard create c captured board"));
        // The same wall in the nether overlaps nothing (a selection keeps the level it was started in: clear it first).
        s.run("tp 3.5 64 2.5 0 -10 minecraft:the_nether", "fill 1 64 5 8 71 5 stone", "/leaderboard clear", "/leaderboard pos1", "tp 2.5 64 2.5 0 0", "/leaderboard pos2");
        // Overlap is checked per level, so the same coordinates in the nether are free.
        assertEquals("[CrRefuse] Leaderboard created: n (Total Pokemon Captured, local board)", s.text("/leaderboard create n captured board"));
        // Corners set pos2-first are not flattened: two corners that are on no single wall.
        s.run("tp 3.5 64 2.5 0 0 minecraft:overworld", "/leaderboard clear", "setblock 6 65 3 stone", "/leaderboard pos2", "tp 6.5 64 0.5 0 0", "/leaderboard pos1");
        // This is WallArea.from's refusal: the two corners differ in both X and Z.
        assertEquals("[CrRefuse] Selection must be a flat vertical wall, one block thick: both corners need the same X or the same Z.",
                s.text("/leaderboard create d captured board"));
    }

    @Test
    void cobbleDollarsTypeWhenCobbleDollarsIsLoaded(@TempDir Path dir) {
        // The second argument makes the session run with CobbleDollars loaded.
        HostSession s = new HostSession(dir, true);
        assertEquals("[CrMoney] Leaderboard created: m (CobbleDollars Balance, local hologram)",
                last(s, "join CrMoney", "/leaderboard create m money_current hologram"));
        // The money types are offered only with CobbleDollars present; without it the same
        // completion is empty.
        assertEquals("* [money_all_time, money_current, money_max_all_time]", s.text("complete /leaderboard create x money"));
    }

    @Test
    void completionOffersIdsTypesModesAndScopes(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        s.run("join CrComplete", "/leaderboard create tops captured hologram", "/leaderboard create total captured hologram");
        // A trailing space asks for the next argument, the mode. "g" after a board completes to
        // the one scope, global. The info command offers existing ids, sorted.
        assertEquals(String.join("\n",
                "* [total_level_100_pokemon_owned, total_pokemon_captured, total_pokemon_owned, total_shiny_pokemon_owned]",
                "* []",
                "* [board, hologram]",
                "* [global]",
                "* [tops, total]"),
                s.text("complete /leaderboard create x tot", "complete /leaderboard create x money",
                        "complete /leaderboard create x captured ", "complete /leaderboard create x captured board g",
                        "complete /leaderboard info "));
    }

    /**
     * Returns only the final reply; the teleport and pos commands before it give setup output that
     * is not checked.
     */
    private static String last(HostSession s, String... lines) {
        var out = s.run(lines);
        return out.get(out.size() - 1);
    }
}
