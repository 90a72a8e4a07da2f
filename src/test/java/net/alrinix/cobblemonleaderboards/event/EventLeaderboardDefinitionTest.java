/*
 * Round-trips an event leaderboard definition through NBT and its SNBT text and confirms that
 * every saved field comes back. It then loads an unnamed record and a bare legacy tag to show the
 * defaults filled in on read.
 */
package net.alrinix.cobblemonleaderboards.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.alrinix.cobblemonleaderboards.leaderboard.BoardStyle;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition.DisplayMode;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

class EventLeaderboardDefinitionTest {
    @Test
    void eventDefinitionRoundTripsThroughSnbtAndReadsOldRecords() throws Exception {
        // The list is mutable, and its contents must survive the round trip in order.
        List<UUID> ids = new ArrayList<>(List.of(UUID.randomUUID()));
        EventLeaderboardDefinition def = new EventLeaderboardDefinition("spring", "Spring \"Cup\"", "minecraft:overworld",
                new BlockPos(-5, 60, 7), new BlockPos(-5, 63, 10), Direction.EAST, Direction.WEST,
                LeaderboardType.BEST_WIN_STREAK, DisplayMode.BOARD, 15, BoardStyle.defaults().withSubtitleScale(1.7F), 42L, ids,
                1_700_000_000_000L, 1_700_086_400_000L, false, 1_699_999_999_999L, LeaderboardScope.GLOBAL);
        CompoundTag tag = def.toTag();
        // Printing the tag to SNBT and parsing it back tests that the quoted display name is
        // escaped correctly, not only that the tag object itself is preserved.
        EventLeaderboardDefinition back = EventLeaderboardDefinition.fromTag(TagParser.parseTag(tag.toString()));
        // Comparing the whole re-saved tag covers every field that toTag writes, including the
        // style, the time window and the scope.
        assertEquals(tag, back.toTag());
        assertEquals("Spring \"Cup\"", back.displayName);
        assertEquals(1_700_086_400_000L, back.endEpochMs);
        assertFalse(back.enabled);
        assertEquals(ids, back.displayEntityIds);

        // No display name is saved as the id; a record without the newer fields loads enabled.
        EventLeaderboardDefinition unnamed = new EventLeaderboardDefinition("e1", null, "minecraft:overworld",
                new BlockPos(0, 64, 0), new BlockPos(0, 68, 0), Direction.NORTH, Direction.NORTH,
                LeaderboardType.BATTLES_WON, DisplayMode.HOLOGRAM, 99, null, 0L, null, 10L, 20L, true, 5L, null);
        // 99 hologram lines are clamped to the maximum of 20.
        assertEquals(20, unnamed.hologramLineCount);
        // With no display name, the id "e1" is written in its place and read back.
        assertEquals("e1", EventLeaderboardDefinition.fromTag(unnamed.toTag()).displayName);
        // This tag holds only an id and a type, the shape of a record without the newer fields.
        CompoundTag old = new CompoundTag();
        old.putString("id", "old");
        old.putString("type", "EGGS_HATCHED");
        EventLeaderboardDefinition loaded = EventLeaderboardDefinition.fromTag(old);
        assertEquals("old", loaded.displayName);
        // A missing enabled flag loads as true, so older events stay visible.
        assertTrue(loaded.enabled);
    }
}
