/*
 * Checks that leaderboards, event boards, counters and presets outlive a restart, by running one
 * session, stopping it and starting another on the same directory. It covers the per-dimension
 * placement JSON, which mirrors boards and restores them when the saved data file is deleted. It
 * also covers preset JSON files that apply once per version, the preset mirror that keeps styles,
 * and a round trip of both saved data classes through NBT text. The preset tests write into the
 * store's shared config directory, so they delete their files in finally blocks.
 */
package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.alrinix.cobblemonleaderboards.leaderboard.BoardStyle;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.alrinix.cobblemonleaderboards.persist.ConfigPresetLeaderboardStore;
import net.alrinix.cobblemonleaderboards.persist.LeaderboardSavedData;
import net.alrinix.cobblemonleaderboards.persist.PresetLeaderboardSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {
    @Test
    void restartBringsBackBoardsEventsAndCounters(@TempDir Path dir) {
        // Builds a stone wall, selects its two corners with the wand (a plain use, then a sneaking
        // use), and creates a board, a hologram and an event hologram at separate spots. It then
        // records one catch and one trainer win before stopping.
        new HostSession(dir).run("join PerA", "fill 2 64 5 4 65 5 stone", "/leaderboard wand", "tp 2.5 64 2.5 0 0", "use",
                "tp 4.5 64 2.5 0 20", "use sneak", "/leaderboard create caught total_pokemon_captured board",
                "tp 0.5 64 0.5 180 0", "/leaderboard create wins trainer_battles_won hologram",
                "tp 6.5 64 0.5 180 0", "/eventleaderboard create ev \"Fest\" trainer_battles_won hologram 1d",
                "catch pikachu", "battle win npc", "stop");

        HostSession s = new HostSession(dir);
        // text joins the outputs of several commands, so the checks can match message sequences
        // that cross lines.
        String lists = s.text("join PerA", "/leaderboard list", "/eventleaderboard list");
        assertTrue(lists.contains("[PerA] [Leaderboards] 2 total\n[PerA] [caught] local board"), lists);
        assertTrue(lists.contains("[PerA] [wins] local hologram\nType: Trainer Battles Won"), lists);
        assertTrue(lists.contains("[PerA] [ev] local hologram\nName: Fest  Status: Active"), lists);
        // The board marker comes back without a refresh (display sync).
        String board = s.text("tick 20", "tp 3.5 64 1.5 0 0", "render");
        assertTrue(board.contains("*   Total Pokemon Captured\n*   #1 PerA : 1"), board);
        // Hologram stands are the game's entities, kept with the world; a refresh rebuilds missing ones.
        String holograms = s.text("/leaderboard refresh", "/eventleaderboard refresh", "tp 3.5 64 6.5 180 0", "render");
        // The single trainer win counts on both the plain hologram and the event hologram.
        assertTrue(holograms.contains("* tag Leaderboard: Trainer Battles Won\n* tag Fest - Trainer Battles Won\n"
                + "* tag #1 PerA : 1\n* tag #1 PerA : 1\n"), holograms);
    }

    @Test
    void placementJsonMirrorsBoardsAndRestoresLostSavedData(@TempDir Path dir) throws Exception {
        new HostSession(dir).run("join PerJ", "/leaderboard create jnet total_pokemon_captured hologram global", "stop");
        // The mirror file is named after the dimension, with minecraft:overworld written as
        // minecraft__overworld.
        Path json = dir.resolve("world/data/cobblemon_leaderboards/placed_leaderboards/minecraft__overworld.json");
        assertTrue(Files.readString(json).contains("\"key\": \"jnet\""));
        // Deleting the main saved data leaves the JSON as the board's only record.
        Files.delete(dir.resolve("world/data/cobblemon_leaderboards.dat"));

        HostSession s = new HostSession(dir);
        // The restored board keeps its global scope, its 1x5 single-column area, its north facing
        // and its 10 lines.
        assertEquals(List.of("* PerJ joined (op)", "[PerJ] [Leaderboards] 1 total", "[PerJ] [jnet] global hologram\n"
                + "Type: Total Pokemon Captured  Size: 1x5  Face: north\nWorld: overworld  Area: 0, 64, 0 -> 0, 68, 0  Lines: 10"),
                s.run("join PerJ", "/leaderboard list"));
        s.run("/leaderboard remove jnet", "stop");
        // Removing the last board deletes the dimension's mirror file, so the next start has
        // nothing to restore.
        assertFalse(Files.exists(json));
        assertEquals(List.of("* PerJ joined (op)", "[PerJ] No leaderboards."), new HostSession(dir).run("join PerJ", "/leaderboard list"));
    }

    @Test
    void presetFileAppliesOncePerVersion(@TempDir Path dir) throws Exception {
        // The preset directory is shared rather than per test, which is why the file is deleted in
        // finally.
        Path file = ConfigPresetLeaderboardStore.configDirectory().resolve("minecraft__overworld.json");
        Files.createDirectories(file.getParent());
        try {
            // Version 1 with 10 lines is applied on the first start.
            preset(file, "1", 10, "");
            assertTrue(new HostSession(dir).text("join PerP", "/leaderboard info ph", "stop").contains("Min: 20, 64, 0  Max: 20, 68, 0\nLines: 10"));
            preset(file, "1", 5, "");
            // The same version with 5 lines is ignored, so the board keeps its 10 lines.
            assertTrue(new HostSession(dir).text("join PerP", "/leaderboard info ph", "stop").contains("Lines: 10  Visible: 10"));
            preset(file, "2", 5, "");
            // Version 2 applies the 5-line change; the board is then removed in this world.
            assertTrue(new HostSession(dir).text("join PerP", "/leaderboard info ph", "/leaderboard remove ph", "stop")
                    .contains("Lines: 5  Visible: 5\n[PerP] Leaderboard removed: ph"));
            assertEquals("[PerP] No leaderboards.", new HostSession(dir).run("join PerP", "/leaderboard list", "stop").get(1));
            // A new version is applied again, but a board removed in this world stays removed.
            preset(file, "3", 5, ",{\"key\":\"ph2\",\"type\":\"battles_won\",\"mode\":\"hologram\",\"min\":{\"x\":22,\"y\":64,\"z\":0},"
                    + "\"max\":{\"x\":22,\"y\":68,\"z\":0},\"facing\":\"south\"}");
            List<String> out = new HostSession(dir).run("join PerP", "/leaderboard list");
            // A count of 1 shows that ph2 was the only board version 3 added.
            assertEquals("[PerP] [Leaderboards] 1 total", out.get(1));
            assertTrue(out.get(2).startsWith("[PerP] [ph2] local hologram"), out.get(2));
        } finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void presetMirrorBringsBackEveryPresetWithItsStyle(@TempDir Path dir) throws Exception {
        Path configs = ConfigPresetLeaderboardStore.configDirectory();
        Files.createDirectories(configs);
        List<Path> files = List.of(configs.resolve("spawn.json"), configs.resolve("hub.json"));
        try {
            // Two preset ids that are not resource locations.
            for (int i = 0; i < 2; i++) {
                // Each file's board is a single column at x = 30 + i, from y 64 to 68, in the
                // overworld, so the two boards do not overlap.
                Files.writeString(files.get(i), "{\"dimension\":\"" + (i == 0 ? "Spawn Area" : "Hub Area") + "\",\"leaderboards\":[{\"key\":\"pm"
                        + i + "\",\"dimension\":\"minecraft:overworld\",\"type\":\"battles_won\",\"mode\":\"hologram\",\"min\":{\"x\":"
                        + (30 + i) + ",\"y\":64,\"z\":0},\"max\":{\"x\":" + (30 + i) + ",\"y\":68,\"z\":0}}]}");
            }
            HostSession s = new HostSession(dir);
            // The style is changed directly on the loaded definition; markDirty is needed so the
            // change is written on stop.
            LeaderboardDefinition styled = PresetLeaderboardSavedData.get(s.host.server()).findByKey("pm0");
            styled.boardStyle = styled.boardStyle.withBorderColor(0x123456);
            PresetLeaderboardSavedData.markDirty(s.host.server());
            s.run("stop");
        } finally {
            for (Path file : files) {
                Files.deleteIfExists(file);
            }
        }
        // The preset files are gone and the world lost its saved presets: the mirror brings both back, style included.
        Files.delete(dir.resolve("world/data/cobblemon_leaderboards_preset.dat"));
        PresetLeaderboardSavedData presets = PresetLeaderboardSavedData.get(new HostSession(dir).host.server());
        // The keys are sorted because the order of the restored presets is not checked.
        assertEquals(List.of("pm0", "pm1"), presets.getLeaderboards().stream().map(def -> def.key).sorted().toList());
        assertEquals(0x123456, presets.findByKey("pm0").boardStyle.borderColor);
    }

    private static void preset(Path file, String version, int lines, String more) throws Exception {
        Files.writeString(file, "{\"version\":\"" + version + "\",\"leaderboards\":[{\"key\":\"ph\",\"type\":\"total_pokemon_captured\","
                + "\"mode\":\"hologram\",\"min\":{\"x\":20,\"y\":64,\"z\":0},\"max\":{\"x\":20,\"y\":68,\"z\":0},\"facing\":\"south\","
                + "\"mountedFacing\":\"south\",\"hologramLineCount\":" + lines + "}" + more + "]}");
    }

    @Test
    void savedDataSurvivesNbtSaveAndFreshLoad() throws Exception {
        LeaderboardSavedData data = new LeaderboardSavedData();
        // Distinct values per field make a swapped field visible; the accent colour is checked
        // below as 11.
        BoardStyle style = new BoardStyle(2.0F, 0.5F, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        UUID display = UUID.randomUUID();
        // The mixed-case key "Net", negative coordinates and a non-overworld dimension exercise
        // key handling and signed positions.
        data.add(new LeaderboardDefinition("Net", "minecraft:the_nether", new BlockPos(-5, -60, 7), new BlockPos(-3, -59, 7),
                Direction.WEST, Direction.EAST, LeaderboardType.POKEMON_RELEASED, LeaderboardDefinition.DisplayMode.BOARD, 7, style,
                123L, new ArrayList<>(List.of(display)), LeaderboardScope.GLOBAL, LeaderboardDefinition.SourceType.MANUAL, null, null));
        // Suppression is stored for a mixed-case key and checked below in lowercase.
        data.suppressKey("Gone");
        CompoundTag saved = data.save(new CompoundTag(), null);
        // Parsing the printed tag, rather than reusing the object, forces a real text round trip;
        // the second argument is passed as null.
        LeaderboardSavedData loaded = LeaderboardSavedData.load(TagParser.parseTag(saved.toString()), null);
        // Saving again gives an equal tag, so loading neither drops nor adds anything.
        assertEquals(saved, loaded.save(new CompoundTag(), null));
        // Looking up "net" finds the board saved as "Net", so key lookup ignores case while the
        // key itself keeps its original case.
        LeaderboardDefinition def = loaded.findByKey("net");
        assertEquals(List.of("Net", "minecraft:the_nether", new BlockPos(-5, -60, 7), new BlockPos(-3, -59, 7), Direction.WEST,
                Direction.EAST, LeaderboardType.POKEMON_RELEASED, LeaderboardDefinition.DisplayMode.BOARD, 7, 123L, List.of(display),
                LeaderboardScope.GLOBAL, 11), List.of(def.key, def.dimension, def.min, def.max, def.facing, def.mountedFacing, def.type,
                def.mode, def.hologramLineCount, def.lastRefreshEpochMs, def.displayEntityIds, def.scope, def.boardStyle.accentColor));
        assertTrue(loaded.isSuppressed("gone"));

        PresetLeaderboardSavedData presets = new PresetLeaderboardSavedData();
        // Replacing a preset's boards records its applied version, 4, alongside definitions marked
        // as coming from that preset.
        presets.replaceAllForPreset("minecraft:overworld", "4", List.of(def.withPresetSource("minecraft:overworld", "4")));
        PresetLeaderboardSavedData presetsLoaded = PresetLeaderboardSavedData.load(
                TagParser.parseTag(presets.save(new CompoundTag(), null).toString()), null);
        assertEquals("4", presetsLoaded.getAppliedVersion("minecraft:overworld"));
        LeaderboardDefinition preset = presetsLoaded.findByKey("Net");
        assertEquals(List.of(LeaderboardDefinition.SourceType.PRESET, "minecraft:overworld", "4"),
                List.of(preset.sourceType, preset.sourcePresetId, preset.sourcePresetVersion));
    }
}
