/*
 * Exercises refresh, repair, cleanup and remove against a board and a hologram built by
 * twoDisplays. The tests check both the printed messages and the armor stands left in the
 * overworld. displays counts only stands carrying DisplayManager.ENTITY_TAG, so tests can discard
 * stands directly or add a stray tagged one and compare counts before and after a command. The
 * remove test also restarts the host on the same directory to see that the removal persists.
 */
package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.alrinix.cobblemonleaderboards.display.BoardMarkerHelper;
import net.alrinix.cobblemonleaderboards.display.DisplayManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** refresh [looked], repair [looked], cleanup, remove [id]. */
class MaintenanceCommandsTest {
    /** A 3x2 board "wall" on z=5 (seen from 3.5 64 1.5 looking south) and a hologram "holo" at 10 64 0. */
    private static HostSession twoDisplays(Path dir, String player) {
        HostSession s = new HostSession(dir);
        // The wall is selected with pos1 and pos2 from z=2.5 looking south, with the second spot
        // tilted down 20 degrees. The hologram is made at 10.5 64 0.5 looking north.
        s.run("join " + player, "fill 2 64 5 4 65 5 stone", "tp 2.5 64 2.5 0 0", "/leaderboard pos1", "tp 4.5 64 2.5 0 20", "/leaderboard pos2",
                "/leaderboard create wall captured board", "tp 10.5 64 0.5 180 0", "/leaderboard create holo captured hologram");
        return s;
    }

    private static List<ArmorStand> displays(HostSession s) {
        ServerLevel level = s.host.server().overworld();
        // Only stands tagged with ENTITY_TAG count, which includes hologram lines, board markers
        // and selection previews.
        return level.getEntitiesOfClass(ArmorStand.class, new AABB(-100, 0, -100, 100, 200, 100)).stream()
                .filter(stand -> stand.getTags().contains(DisplayManager.ENTITY_TAG)).toList();
    }

    @Test
    void refreshAllAndLooked(@TempDir Path dir) {
        HostSession s = twoDisplays(dir, "MntRefresh");
        s.run("catch eevee");
        // A plain refresh redraws both displays, so the new catch appears on the board ("*   ")
        // and on the hologram ("* tag ").
        assertEquals("[MntRefresh] Leaderboards refreshed.", s.text("/leaderboard refresh"));
        String frame = s.text("tp 3.5 64 1.5 0 0", "render");
        assertTrue(frame.contains("*   #1 MntRefresh : 1") && frame.contains("* tag #1 MntRefresh : 1"), frame);
        // refresh looked picks a display by view. From 3.5 64 1.5 looking south it hits the wall,
        // and from 10.5 64 -3.5 looking south it hits the hologram at z=0. Turned north from
        // there, it finds nothing.
        assertEquals("[MntRefresh] Leaderboard refreshed: wall", s.text("/leaderboard refresh looked"));
        assertEquals("[MntRefresh] Leaderboard refreshed: holo", s.text("tp 10.5 64 -3.5 0 0", "/leaderboard refresh looked"));
        assertEquals("[MntRefresh] Look directly at a leaderboard or hologram.", s.text("tp 10.5 64 -3.5 180 0", "/leaderboard refresh looked"));
    }

    @Test
    void repairRebuildsDiscardedDisplays(@TempDir Path dir) {
        HostSession s = twoDisplays(dir, "MntRepair");
        s.run("catch eevee", "/leaderboard refresh");
        int count = displays(s).size();
        // Discarding the stand named after the single ranked entry removes that hologram line, and
        // render no longer shows it.
        displays(s).stream().filter(stand -> stand.getCustomName() != null && stand.getCustomName().getString().equals("#1 MntRepair : 1"))
                .findFirst().orElseThrow().discard();
        assertFalse(s.text("tp 10.5 64 -3.5 0 0", "render").contains("* tag #1 MntRepair"));
        assertEquals("[MntRepair] Leaderboard repaired: holo", s.text("/leaderboard repair looked"));
        assertTrue(s.text("render").contains("* tag #1 MntRepair : 1"));
        // Repair puts back the lost stand, so the tagged count matches the count before the
        // discard.
        assertEquals(count, displays(s).size());
        // The board's marker is gone: repair of all boards draws it again.
        displays(s).stream().filter(stand -> BoardMarkerHelper.getPayload(stand) != null).forEach(ArmorStand::discard);
        // With the marker discarded and hologram lines stripped from the output, render prints
        // nothing, so the board's drawing depends on its marker.
        assertEquals("", s.text("tp 3.5 64 1.5 0 0", "render").replaceAll("\\* tag .*\n?", ""));
        // repair without looked rebuilds every leaderboard, here both, and reports that count.
        assertEquals("[MntRepair] Repaired and rebuilt 2 leaderboard(s).", s.text("/leaderboard repair"));
        assertTrue(s.text("render").contains("* board cobblemon_leaderboards:textures/entity/leaderboard_board_3x2.png"));
        assertEquals(count, displays(s).size());
    }

    @Test
    void cleanupRemovesOrphansOnly(@TempDir Path dir) {
        HostSession s = twoDisplays(dir, "MntClean");
        int owned = displays(s).size();
        // A selection preview and a stray display stand nobody owns.
        s.run("tp 3.5 64 2.5 0 20", "/leaderboard pos2");
        ServerLevel level = s.host.server().overworld();
        ArmorStand stray = EntityType.ARMOR_STAND.create(level);
        stray.setPos(20, 64, 20);
        stray.addTag(DisplayManager.ENTITY_TAG);
        level.addFreshEntity(stray);
        // The preview left by pos2 and the stray both carry the tag, so two more stands are
        // counted.
        assertEquals(owned + 2, displays(s).size());
        assertEquals("[MntClean] Cleanup complete. Removed 2 orphan display(s) and rebuilt active leaderboards.", s.text("/leaderboard cleanup"));
        assertEquals(owned, displays(s).size());
        // Cleanup removes the stray entity itself.
        assertTrue(stray.isRemoved());
    }

    @Test
    void removeByIdAndLookedTakesDisplaysAway(@TempDir Path dir) {
        HostSession s = twoDisplays(dir, "MntRemove");
        assertEquals("[MntRemove] Leaderboard removed: holo", s.text("/leaderboard remove holo"));
        // A second remove of the same id finds nothing.
        assertEquals("[MntRemove] Unknown leaderboard id: holo", s.text("/leaderboard remove holo"));
        assertEquals("[MntRemove] Look directly at a leaderboard or hologram.", s.text("tp 3.5 64 1.5 180 0", "/leaderboard remove"));
        // remove without an id uses the looked-at display: looking north from z=1.5 finds none,
        // and looking south finds the wall.
        assertEquals("[MntRemove] Leaderboard removed: wall", s.text("tp 3.5 64 1.5 0 0", "/leaderboard remove"));
        // The last board is gone for good, also after a restart.
        assertEquals("[MntRemove] No leaderboards.", s.text("/leaderboard list"));
        assertEquals(List.of(), displays(s));
        assertEquals("", s.text("render"));
        // stop, then a new HostSession on the same directory loads saved state again, and the list
        // stays empty.
        s.run("stop");
        HostSession again = new HostSession(dir);
        again.run("join MntRemove");
        assertEquals("[MntRemove] No leaderboards.", again.text("/leaderboard list"));
    }
}
