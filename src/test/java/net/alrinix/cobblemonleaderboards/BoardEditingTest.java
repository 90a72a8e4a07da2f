/*
 * Drives a scripted HostSession through the /leaderboard editing commands and checks both the chat
 * replies and the state each board stores. The helpers read a board's payload through
 * DisplayTest.payload and pick its marker armor stands by key. boardAndHologram builds the shared
 * start: a board "wall" on the DisplayTest.WALL selection and a hologram "holo", with the player
 * left looking at the wall. Each test then edits that pair: geometry (mirror, refacing, remount,
 * resize), placement (move, clone), scope and hologram lines, and style. Every test runs in its
 * own temporary directory under its own player name.
 */
package net.alrinix.cobblemonleaderboards;

import static net.alrinix.cobblemonleaderboards.DisplayTest.WALL;
import static net.alrinix.cobblemonleaderboards.DisplayTest.payload;
import static net.alrinix.cobblemonleaderboards.DisplayTest.stands;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.alrinix.cobblemonleaderboards.display.BoardMarkerHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoardEditingTest {
    /**
     * The stored facing is a lower-case direction name, such as "south" after a mirror.
     */
    private static String facing(HostSession s, String key) {
        return payload(s, key).getString("facing");
    }

    /**
     * The anchor is kept in the payload as a packed long, and BlockPos.of unpacks it.
     */
    private static BlockPos anchor(HostSession s, String key) {
        return BlockPos.of(payload(s, key).getLong("anchor"));
    }

    /**
     * A board is expected to keep exactly one marker stand per key, even after it is remounted,
     * resized or moved.
     */
    private static List<ArmorStand> markers(HostSession s, String key) {
        return stands(s).stream().filter(a -> BoardMarkerHelper.matchesKey(a, key)).toList();
    }

    /**
     * The hologram goes at the player's feet, so the first teleport fixes where "holo" stands. The
     * last teleport leaves the player at 3.5 64 1.5 with yaw 0, looking along +Z at the wall at z
     * 5, so that commands given without an id act on the looked-at board.
     */
    private static HostSession boardAndHologram(Path dir, String player) {
        HostSession s = new HostSession(dir);
        s.run("join " + player);
        s.run(WALL);
        s.run("/leaderboard create wall total_pokemon_captured board", "tp 0.5 64 0.5 180 0",
                "/leaderboard create holo battles_won hologram", "tp 3.5 64 1.5 0 0");
        return s;
    }

    @Test
    void lookedBoardIsMirroredRefacedRemountedAndResized(@TempDir Path dir) {
        HostSession s = boardAndHologram(dir, "EditA");
        // The board starts facing north, and a mirror turns it to the opposite side of the same
        // wall.
        assertEquals("[EditA] Board rotated 180 degrees: wall -> south", s.text("/leaderboard mirror"));
        assertEquals("south", facing(s, "wall"));
        // The wall runs along X, so its normal axis is Z and east is refused. "up" is not a
        // horizontal direction. Only north is taken, and each command adds one reply line.
        assertEquals("[EditA] Refacing must stay on the same axis as the mounted wall: z\n"
                + "[EditA] Direction must be north, south, east or west.\n[EditA] Board facing set to north.",
                s.text("/leaderboard refacing east", "/leaderboard refacing up", "/leaderboard refacing north"));
        assertEquals("north", facing(s, "wall"));

        // A failed remount leaves the mount and facing as they were.
        assertEquals("[EditA] Remount must stay on the same wall axis as the current board.\n"
                + "[EditA] Block face is not sturdy enough at BlockPos{x=3, y=64, z=5} for face south.",
                s.text("/leaderboard remount west", "setblock 3 64 5 oak_fence", "/leaderboard remount south"));
        assertEquals("Facing: north  Mounted: north", s.text("/leaderboard info wall").split("\n")[4]);
        // Once the fence is stone again, the block face is sturdy and the remount goes through.
        assertEquals("[EditA] Board remounted to south.", s.text("setblock 3 64 5 stone", "/leaderboard remount south"));
        assertEquals(List.of("south", new BlockPos(4, 64, 5)), List.of(facing(s, "wall"), anchor(s, "wall")));
        // The marker sits at x 3.5, the middle of the 3-wide wall 2..4, and at y 65.0, halfway up
        // rows 64..65. Its z is 6.001, just past the south face of the z 5 blocks.
        assertEquals(new Vec3(3.5, 65.0, 6.001), markers(s, "wall").get(0).position());

        // Resizing keeps the top-left block (x=4 for a south mount) and grows down and sideways.
        assertEquals("[EditA] Selection contains air at BlockPos{x=3, y=63, z=5}.", s.text("/leaderboard resize 2 3"));
        // Filling row 63 from x 2 to 4 makes the new area solid, so the same resize now succeeds.
        assertEquals("[EditA] Board resized: wall -> 2x3", s.text("fill 2 63 5 4 63 5 stone", "/leaderboard resize 2 3"));
        CompoundTag p = payload(s, "wall");
        // The anchor drops from y 64 to the new bottom row, 63, and keeps x 4. Only one marker is
        // left.
        assertEquals(List.of(2, 3, new BlockPos(4, 63, 5), 1), List.of(p.getInt("width"), p.getInt("height"), anchor(s, "wall"),
                markers(s, "wall").size()));
        // Hologram "col" is made at x 0, z 5, on the same wall plane. A 5-wide resize from x 4
        // reaches x 0..4, and the filled blocks keep it from failing on air, so the overlap check
        // answers. split keeps only the reply that follows the create line.
        assertEquals("[EditA] This resized area overlaps an existing leaderboard.", s.text("fill 0 63 5 1 65 5 stone",
                "tp 0.5 60 5.5", "/leaderboard create col battles_won hologram", "tp 3.5 64 1.5 0 0", "/leaderboard resize 5 3").split("\n", 2)[1]);
    }

    /**
     * The wand corners come from eye height 65.62: at pitch 0 the ray hits (7,65,5), and at pitch
     * 20 it drops about 0.9 over 2.5 blocks and hits (9,64,5). The selection is therefore the 3x2
     * wall 7..9.
     */
    @Test
    void boardsMoveAndCloneToTheSelectionAndHologramsMoveHere(@TempDir Path dir) {
        HostSession s = boardAndHologram(dir, "EditM");
        s.run("fill 7 64 5 9 65 5 stone", "fill 12 64 5 14 65 5 stone", "tp 7.5 64 2.5 0 0", "use", "tp 9.5 64 2.5 0 20", "use sneak",
                "tp 3.5 64 1.5 0 0");
        // The argument of clone is the new id, so "wall" clashes with itself. Once "copy" fills
        // the selection, both clone copy2 and move wall find that area taken.
        assertEquals("[EditM] This id already exists: wall\n[EditM] Leaderboard cloned: wall -> copy\n"
                + "[EditM] This area overlaps an existing leaderboard.\n[EditM] Unknown leaderboard id: nope\n"
                + "[EditM] This area overlaps an existing leaderboard.",
                s.text("/leaderboard clone wall", "/leaderboard clone copy", "/leaderboard clone copy2", "/leaderboard move nope",
                        "/leaderboard move wall"));
        // The clone takes the selection's bottom-left anchor and keeps the source's north facing.
        assertEquals(List.of("north", new BlockPos(7, 64, 5)), List.of(facing(s, "copy"), anchor(s, "copy")));

        s.run("tp 12.5 64 2.5 0 0", "use", "tp 14.5 64 2.5 0 20", "use sneak");
        // With "here" the board moves to the current selection, 12..14.
        assertEquals("[EditM] Board moved: wall | face=north | mounted=north", s.text("/leaderboard move wall here"));
        // Only one marker is left after the move, so the old one was removed.
        assertEquals(List.of(new BlockPos(12, 64, 5), 1), List.of(anchor(s, "wall"), markers(s, "wall").size()));

        assertEquals("[EditM] Leaderboard moved here: holo", s.text("tp 20.5 70 0.5", "/leaderboard move holo"));
        // Hologram stands carry no board payload, which sets them apart from board markers.
        List<ArmorStand> holo = stands(s).stream().filter(a -> BoardMarkerHelper.getPayload(a) == null).toList();
        // Twelve stands are a header, the default 10 lines and a footer. The last one stands 0.25
        // above the new feet position, 20.5 70.
        assertEquals(List.of(12, 20.5, 70.25), List.of(holo.size(), holo.get(11).getX(), holo.get(11).getY()));
    }

    @Test
    void scopeAndHologramLines(@TempDir Path dir) {
        HostSession s = boardAndHologram(dir, "EditS");
        // The pokedex hologram sits far off at z 80.5, so it stays clear of the render checks near
        // the origin.
        s.run("tp 0.5 64 80.5", "/leaderboard create dex pokedex hologram");
        // Boards can only be local. Asking for the scope a board already has replies "unchanged".
        // "network" is accepted for a hologram and reported as global.
        assertEquals("[EditS] Global boards are not supported yet. Use a global hologram instead.\n"
                + "[EditS] Leaderboard scope unchanged: wall -> local\n"
                + "[EditS] This statistic does not support global PostgreSQL leaderboards yet: Pokedex Completion\n"
                + "[EditS] Leaderboard scope updated: holo -> global\n[EditS] Unknown leaderboard id: nope",
                s.text("/leaderboard scope wall global", "/leaderboard scope wall local", "/leaderboard scope dex global",
                        "/leaderboard scope holo network", "/leaderboard scope nope local"));
        // Once it is global, holo shows a standby line under its header instead of ranked rows.
        assertEquals(List.of("* tag Leaderboard: Battles Won", "* tag Global standby"),
                s.run("tp 0.5 64 0.5", "render").stream().filter(l -> l.startsWith("* tag")).toList());

        // Configuring 15 lines shows 8 visible in 2 columns. The argument parser caps the count at
        // 20. The command is refused on a board.
        assertEquals("[EditS] [Hologram Lines] holo\nConfigured: 10  Visible: 10  Layout: 1 column\n"
                + "[EditS] [Hologram Updated] holo\nConfigured: 15  Visible: 8\n"
                + "[EditS] Integer must not be more than 20, found 21 at position 28: leaderboard holo lines holo <--[HERE]\n"
                + "[EditS] This leaderboard is not a hologram.\n[EditS] [Hologram Lines] holo\nConfigured: 15  Visible: 8  Layout: 2 columns",
                s.text("/leaderboard holo lines holo", "/leaderboard holo lines holo 15", "/leaderboard holo lines holo 21",
                        "/leaderboard holo lines wall 5", "/leaderboard holo lines holo"));
        // Header, 8 rows and footer.
        assertEquals(10, stands(s).stream().filter(a -> a.getX() == 0.5 && a.getZ() == 0.5).count());
    }

    @Test
    void styleScalesAndColours(@TempDir Path dir) {
        // Each reply block below answers one command in order, and the stored style is checked
        // afterwards.
        HostSession s = boardAndHologram(dir, "EditC");
        assertEquals("[EditC] [Board Updated] Title Scale\nValue: wall -> 2.50\n"
                + "[EditC] Float must not be more than 3.0, found 3.5 at position 38: leaderboard style wall subtitle_scale <--[HERE]\n"
                + "[EditC] [Board Updated] Title Color\nValue: wall -> gold\n"
                + "[EditC] Use a Minecraft color name like gold, red, dark_blue or white.\n"
                + "[EditC] [Coming Soon] Generated Board Themes\n"
                + "Background, border and accent customization is still in development and is not available yet.\n"
                + "[EditC] This leaderboard is not a board.\n[EditC] Unknown leaderboard id: nope",
                s.text("/leaderboard style wall title_scale 2.5", "/leaderboard style wall subtitle_scale 3.5",
                        "/leaderboard style wall title_color GOLD", "/leaderboard style wall third_color pink",
                        "/leaderboard style wall accent_color red", "/leaderboard style holo", "/leaderboard style nope"));
        CompoundTag style = payload(s, "wall").getCompound("style");
        // The color name is matched regardless of case, so GOLD is stored as 0xFFAA00. The refused
        // subtitle, third-place and accent changes leave those entries as they were.
        assertEquals(List.of(2.5F, 1.0F, 0xFFAA00, 0xCD7F32, 0xC9A85A), List.of(style.getFloat("titleScale"),
                style.getFloat("subtitleScale"), style.getInt("titleColor"), style.getInt("thirdPlaceColor"), style.getInt("accentColor")));
    }
}
