/*
 * Runs scripted host sessions to check two things: that the entry class wires up its commands,
 * tick listener and battle hooks, and that the server TOML config is read, upgraded, corrected and
 * reloaded. Each test gets a fresh temp directory, so the config file sits under that directory's
 * world/serverconfig folder. configFile builds that path, and assertLines checks doctor output
 * line by line however the lines are grouped into messages.
 */
package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.alrinix.cobblemonleaderboards.config.LeaderboardsConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 2: the entry class's listeners and the TOML server config. */
class ModStartAndConfigTest {
    /**
     * Tests write or edit this file either before starting a HostSession or after it has started.
     */
    private static Path configFile(Path dir) {
        return dir.resolve("world/serverconfig/cobblemon_leaderboards-server.toml");
    }

    // Each expected text is one whole printed line (a message may span several).
    private static void assertLines(List<String> out, String... expected) {
        // Joining and then splitting flattens multi-line messages, so a doctor report that arrives
        // as one element still yields its separate lines; for example ["a\nb", "c"] becomes [a, b,
        // c].
        List<String> lines = List.of(String.join("\n", out).split("\n"));
        for (String line : expected) {
            // Only presence is checked, not order; on failure the message prints the whole
            // flattened list.
            assertTrue(lines.contains(line), line + " in " + lines);
        }
    }

    @Test
    void entryClassRegistersCommandsTickAndPokemonEventHooks(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // Trainer wins are counted only by the subscribed BATTLE_VICTORY hook, which needs the
        // server the tick listener hands over.
        List<String> out = s.run("join MsStart", "tp 0.5 64 0.5 180 0",
                "/leaderboard create mswins trainer_wins hologram", "battle win npc", "/leaderboard refresh", "render");
        // Only the first five outputs are compared, so any further render lines do not affect the
        // result; the battle command itself adds no line.
        assertEquals(List.of(
                "* MsStart joined (op)",
                "[MsStart] Leaderboard created: mswins (Trainer Battles Won, local hologram)",
                "[MsStart] Leaderboards refreshed.",
                "* tag Leaderboard: Trainer Battles Won",
                "* tag #1 MsStart : 1"), out.subList(0, 5));
    }

    @Test
    void versionOneFileIsBumpedSavedAndOutOfRangeValuesCorrected(@TempDir Path dir) throws Exception {
        Path file = configFile(dir);
        Files.createDirectories(file.getParent());
        // The values are chosen so that 7 and 20 stay as written, while a footer of 2 seconds is
        // out of range and is expected back as 30.
        Files.writeString(file, "[general]\nconfig_version = 1\nrefresh_interval_minutes = 7\n"
                + "hologram_footer_refresh_seconds = 2\npreview_duration_seconds = 20\n");
        // No command runs before the file is read back, so the version bump and the correction
        // must both be saved while the session starts.
        HostSession s = new HostSession(dir);
        String saved = Files.readString(file);
        assertTrue(saved.contains("config_version = 2"), saved);
        assertTrue(saved.contains("hologram_footer_refresh_seconds = 30"), saved);
        // The doctor reports the values in effect, which shows that the kept and corrected values
        // were applied and not only written.
        assertLines(s.run("join MsLoad", "/leaderboard doctor"), "- refresh=7m", "- hologram_footer=30s", "- preview=20s");
    }

    @Test
    void reloadconfigAndLeaderboardReloadApplyTheFileValues(@TempDir Path dir) throws Exception {
        HostSession s = new HostSession(dir);
        Path file = configFile(dir);
        // This relies on the freshly written file holding refresh 5 and preview 90; if those
        // defaults change, the replace calls match nothing and the assertions below fail.
        Files.writeString(file, Files.readString(file)
                .replace("refresh_interval_minutes = 5", "refresh_interval_minutes = 9")
                .replace("preview_duration_seconds = 90", "preview_duration_seconds = 45"));
        assertLines(s.run("join MsReload", "reloadconfig", "/leaderboard doctor"), "- refresh=9m", "- preview=45s");

        // /leaderboard reload puts the loaded config values back and refreshes every display.
        LeaderboardsConfig.setPreviewDurationSeconds(600);
        List<String> out = s.run("tp 0.5 64 0.5 180 0", "/leaderboard create msreload battles_won hologram", "render",
                "/leaderboard reload", "/leaderboard doctor", "render");
        // The first render shows the not-yet-updated footer with the file's 9-minute interval, and
        // the doctor shows 45 again after the in-memory 600.
        assertLines(out, "* tag Not updated yet (every 9m)", "[MsReload] Cobblemon Leaderboards reloaded.", "- preview=45s");
        // The pattern allows any age and countdown, such as "Updated 0s ago / next in 8m 59s
        // (every 9m)", because both depend on timing.
        assertTrue(out.getLast().matches("\\* tag Updated \\d+s ago / next in [0-9ms ]+ \\(every 9m\\)"), out.getLast());
    }
}
