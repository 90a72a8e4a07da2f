/*
 * Checks the /eventleaderboard commands end to end through a HostSession. It covers creating event
 * boards and holograms and counting wins and catches only while an event runs. It also covers
 * editing lines, end time and scope, disabling, removing and recreating, and the hand-over from an
 * ended event to a planned one. The refusals with PostgreSQL sync off are tested last. Output with
 * a time left is matched through has, where "~" stands for any run of non-space characters, and
 * date formats epoch milliseconds the way the listings print them, so expected windows are built
 * from the stored end.
 */
package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.alrinix.cobblemonleaderboards.event.EventLeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardSavedData;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStorage;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

class EventLeaderboardTest {
    private static final String EL = "/eventleaderboard ";

    // A "~" in a part stands for a time left, which depends on how long the lines took.
    private static void has(String out, String... parts) {
        for (String part : parts) {
            // Splitting with limit -1 keeps empty pieces, so a leading or trailing "~" still
            // becomes a \S+ gap. Each piece is quoted literally, and find lets the part appear
            // anywhere in out; for example "Ends in 1d~" matches "Ends in 1d1h59m".
            String regex = Arrays.stream(part.split("~", -1)).map(Pattern::quote).collect(Collectors.joining("\\S+"));
            assertTrue(Pattern.compile(regex).matcher(out).find(), "missing <" + part + "> in:\n" + out);
        }
    }

    private static long end(HostSession s, String id) {
        // Reads the stored end time, in epoch milliseconds, from the server's event storage.
        return EventLeaderboardStorage.findById(s.host.server(), id).endEpochMs;
    }

    private static String date(long epochMs) {
        // Uses the system time zone and the O offset pattern so the text matches what list and
        // info print.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss O").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epochMs));
    }

    @Test
    void createdEventHologramShowsStandingsListAndInfo(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // EvA1 wins against an npc and against EvA2, and EvA2 wins one wild battle, so EvA1 has 2
        // and EvA2 has 1.
        String out = s.text("join EvA1", "join EvA2", "as EvA1", "tp 0.5 64 0.5 180 0",
                EL + "create evt_a \"Summer Cup\" battles hologram 1d2h",
                "battle win npc", "battle win pvp EvA2", "as EvA2", "battle win wild", "as EvA1", "render");
        // The trailing "1d~" accepts any time left that starts with one day.
        has(out, "[EvA1] Event leaderboard 'evt_a' created: Summer Cup (Battles Won).",
                "* tag Summer Cup - Battles Won\n* tag #1 EvA1 : 2\n* tag #2 EvA2 : 1\n* tag Ends in 1d~");
        long end = end(s, "evt_a");
        // 1d2h is 26 h, or 93,600,000 ms, so the window starts that long before the stored end.
        String window = date(end - 93_600_000L) + " -> " + date(end);
        assertEquals(List.of("[EvA1] [Event Leaderboards] 1 total", "[EvA1] [evt_a] local hologram\nName: Summer Cup  Status: Active\n"
                + "Type: Battles Won  World: overworld\nWindow: " + window + "  Lines: 10"), s.run(EL + "list"));
        // The id matches regardless of case. The hologram column spans y 64 to 68, which gives
        // Size 1x5.
        assertEquals("[EvA1] [Event Leaderboard] evt_a\nName: Summer Cup\nType: Battles Won  Status: Active\n"
                + "Mode: hologram  Scope: local  Size: 1x5\nStart: " + date(end - 93_600_000L) + "\nEnd: " + date(end)
                + "\nDimension: minecraft:overworld\nMin: 0, 64, 0  Max: 0, 68, 0\nLines: 10", s.text(EL + "info EVT_A"));
        // complete prints the tab suggestions for the partial id, which here are only evt_a.
        assertEquals("[EvA1] Event leaderboards refreshed.\n[EvA1] Event leaderboard 'evt_a' refreshed.\n* [evt_a]",
                s.text(EL + "refresh", EL + "refresh evt_a", "complete /eventleaderboard info evt"));
    }

    @Test
    void editingLinesTimeAndScope(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        s.run("join EvB1", "tp 0.5 64 0.5 180 0", EL + "create evt_b Edit battles hologram 1h");
        // holo lines without a count reports configured and visible lines. At 15 lines entries
        // pair up two per row, so only 8 rows show.
        assertEquals("[EvB1] [Event Hologram] evt_b\nConfigured: 10  Visible: 10\n[EvB1] Hologram lines of 'evt_b' set to 15.\n"
                        + "[EvB1] [Event Hologram] evt_b\nConfigured: 15  Visible: 8",
                s.text(EL + "holo lines evt_b", EL + "holo lines evt_b 15", EL + "holo lines evt_b"));

        long before = end(s, "evt_b");
        String added = s.text(EL + "addtime evt_b 1d12h30m");
        // 1d12h30m is 36.5 h, or 131,400,000 ms, added to the previous end.
        assertEquals(before + 131_400_000L, end(s, "evt_b"));
        assertEquals("[EvB1] Event leaderboard 'evt_b' extended by 1d12h; it now ends " + date(end(s, "evt_b")) + ".", added);
        // Repeated units add up, so 1h1h is 2 h (7,200,000 ms), and long unit words parse too, so
        // 1day30minutes is 24.5 h (88,200,000 ms).
        s.run(EL + "extend evt_b 1h1h", EL + "extend evt_b 1day30minutes");
        assertEquals(before + 131_400_000L + 7_200_000L + 88_200_000L, end(s, "evt_b"));

        // Setting the current scope is reported as unchanged, and network is accepted for global.
        // Once global, remove tries to archive the shared PostgreSQL copy and fails with sync off.
        // purge is refused while the in-game global event exists, so evt_b is still listed as
        // global afterwards.
        assertEquals(List.of("[EvB1] Event leaderboard scope unchanged: evt_b -> local",
                "[EvB1] Event leaderboard scope updated: evt_b -> global",
                "[EvB1] Failed to archive shared PostgreSQL event 'evt_b': PostgreSQL sync is disabled in config.",
                "[EvB1] Remove/archive the in-game global event first before purging PostgreSQL history: evt_b"),
                s.run(EL + "scope evt_b local", EL + "scope evt_b network", EL + "remove evt_b", EL + "purge evt_b"));
        has(s.text(EL + "list"), "[evt_b] global hologram");

        s.run(EL + "create evt_s Streak best_win_streak hologram 1h");
        // Best Win Streak events stay local-only when switched with scope, just as at creation.
        assertEquals("[EvB1] This statistic does not support global PostgreSQL event leaderboards yet: Best Win Streak",
                s.text(EL + "scope evt_s global"));
    }

    @Test
    void disabledEventFreezesAndRemovedEventLosesItsCounters(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // One npc win counts before disable and the win after it does not, so the frozen hologram
        // keeps 1 and shows Event disabled instead of a countdown.
        s.run("join EvC1", "tp 0.5 64 0.5 180 0", EL + "create evt_c Cup battles hologram 2h", "battle win npc");
        String out = s.text(EL + "disable evt_c", "battle win npc", EL + "disable evt_c", EL + "refresh evt_c", "render", EL + "list");
        has(out, "[EvC1] Event leaderboard 'evt_c' disabled.\n[EvC1] Event leaderboard 'evt_c' is already disabled.",
                "* tag Cup - Battles Won\n* tag #1 EvC1 : 1\n* tag Event disabled", "Name: Cup  Status: Disabled");

        // archive reports the event as removed, and the list is then empty.
        assertEquals("[EvC1] Event leaderboard 'evt_c' removed.\n[EvC1] No event leaderboards.", s.text(EL + "archive evt_c", EL + "list"));
        assertFalse(s.text("render").contains("* tag"));
        s.run(EL + "create evt_c Cup battles hologram 2h");
        // Recreating the same id starts a hologram with no entries, only the title and countdown.
        has(s.text("render"), "* tag Cup - Battles Won\n* tag Ends in ~");

        // Removed by its id in another case, the event still loses its counters.
        s.run("battle win npc", "battle win npc");
        // The reply echoes the id as typed.
        assertEquals("[EvC1] Event leaderboard 'EVT_C' removed.", s.text(EL + "remove EVT_C"));
        s.run(EL + "create evt_c Cup battles hologram 2h", "battle win npc");
        // The recreated event shows 1, not 3.
        has(s.text("render"), "* tag Cup - Battles Won\n* tag #1 EvC1 : 1\n* tag Ends in ~");
    }

    @Test
    void eventEndsAndPlannedEventStartsWhenTheirTimeComes(@TempDir Path dir) throws InterruptedException {
        HostSession s = new HostSession(dir);
        s.run("join EvD1", "tp 0.5 64 0.5 180 0", EL + "create evt_d Short battles hologram 1s");
        // evt_d ends one second after creation. That end becomes the start of the planned event at
        // x 100, which ends 7,200,000 ms (2 h) later.
        long boundary = end(s, "evt_d");
        // No command plans an event (only a global import does): the stored definition is added directly.
        EventLeaderboardSavedData.get(s.host.server()).add(new EventLeaderboardDefinition("evt_next", "Next", "minecraft:overworld",
                new BlockPos(100, 64, 0), new BlockPos(100, 68, 0), Direction.NORTH, Direction.NORTH, LeaderboardType.BATTLES_WON,
                LeaderboardDefinition.DisplayMode.HOLOGRAM, 10, null, 0L, null, boundary, boundary + 7_200_000L, true, 0L, LeaderboardScope.LOCAL));
        String out = s.text("battle win npc", EL + "refresh", "render", "tp 100.5 64 0.5", "render", EL + "list");
        // Before the boundary, Short is Active and counts the npc win, while Next shows Starts in
        // and is Planned.
        has(out, "* tag Short - Battles Won\n* tag #1 EvD1 : 1\n* tag Ends in ~", "* tag Next - Battles Won\n* tag Starts in ~",
                "Name: Short  Status: Active", "Name: Next  Status: Planned");

        // Sleeps until 20 ms past the stored end, so the next tick runs with Short over and Next
        // started; a negative wait is clamped to zero.
        Thread.sleep(Math.max(0L, boundary - System.currentTimeMillis() + 20L));
        out = s.text("tick 20", "battle win npc", "render", "tp 0.5 64 0.5", "render", EL + "list");
        // The win after the boundary counts only for Next, whose 2 h window leaves 1h59m, while
        // Short keeps its 1 and shows Event ended. Adding 1h to Short's passed end then leaves
        // just under an hour, shown as 59m.
        has(out, "* tag Next - Battles Won\n* tag #1 EvD1 : 1\n* tag Ends in 1h59m", "* tag Short - Battles Won\n* tag #1 EvD1 : 1\n* tag Event ended",
                "Name: Short  Status: Ended", "Name: Next  Status: Active");

        // Extending an ended event opens it again.
        has(s.text(EL + "addtime evt_d 1h", "battle win npc", "render"), "* tag #1 EvD1 : 2\n* tag Ends in 59m");
    }

    @Test
    void eventBoardShowsPolledCatchesSinceItsStart(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        s.run("join EvF2", "join EvF1");
        // A board needs a wall selection first.
        assertEquals("[EvF1] Selection incomplete. Use the wand or /leaderboard pos1 and /leaderboard pos2.",
                s.text(EL + "create evt_f \"Board Cup\" captured board 2h"));
        s.run("fill 2 64 5 4 65 5 stone", "/leaderboard wand", "tp 2.5 64 2.5 0 0", "use", "tp 4.5 64 2.5 0 20", "use sneak");
        // global is refused for boards, and the same command without it creates the board under
        // the type name Total Pokemon Captured.
        assertEquals("[EvF1] Global event boards are not supported yet. Use a global event hologram instead.\n"
                        + "[EvF1] Event leaderboard 'evt_f' created: Board Cup (Total Pokemon Captured).",
                s.text(EL + "create evt_f \"Board Cup\" captured board 2h global", EL + "create evt_f \"Board Cup\" captured board 2h"));
        // The first poll after the start only takes the baseline: the catch before it does not count.
        s.run("catch mew", "tick 20", "catch pikachu", "catch eevee", "as EvF2", "catch bulbasaur", "as EvF1", "tick 20");
        // After the baseline poll, EvF1's two catches and EvF2's one count, and render is taken
        // from in front of the wall.
        has(s.text("tp 3.5 64 1.5 0 0", "render"), "*   Event: Board Cup\n*   Total Pokemon Captured\n*   #1 EvF1 : 2\n*   #2 EvF2 : 1\n*   Ends in ~");

        // A second board on the same wall is refused as overlapping, and scope global is refused
        // as at creation. holo lines rejects a board with or without a count.
        assertEquals(List.of("[EvF1] This area overlaps an existing leaderboard.",
                "[EvF1] Global event boards are not supported yet. Use a global event hologram instead.",
                "[EvF1] Event leaderboard 'evt_f' is not a hologram.",
                "[EvF1] Event leaderboard 'evt_f' is not a hologram."),
                s.run(EL + "create evt_f2 Other battles board 1h", EL + "scope evt_f global", EL + "holo lines evt_f", EL + "holo lines evt_f 5"));
        // A player joined with noclient cannot create boards.
        has(s.text("join EvF3 noclient", EL + "create evt_f3 Other battles board 1h"), "[EvF3] Boards need this mod installed on your client.");
    }

    @Test
    void refusalsUnknownIdsAndDatabaseOff(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        s.run("join EvE0 noop");
        // For a player joined with noop the command is not offered, and the parser's error points
        // at position 16, just past "eventleaderboard".
        assertEquals("[EvE0] Unknown or incomplete command at position 16: eventleaderboard<--[HERE]", s.text(EL + "list"));
        // The ordinary leaderboard evt_lb is made at 10.5 64 0.5 so that its id collides below.
        s.run("join EvE1", "tp 0.5 64 0.5 180 0", EL + "create evt_e Cup battles hologram 1h", "tp 10.5 64 0.5", "/leaderboard create evt_lb battles hologram");
        List<String> create = s.run(EL + "create evt_e X battles hologram 1h", EL + "create evt_lb X battles hologram 1h",
                EL + "create x X nope hologram 1h", EL + "create x X pokedex hologram 1h", EL + "create x X money hologram 1h",
                EL + "create x X battles sideways 1h", EL + "create x X best_win_streak hologram 1h global",
                EL + "create x X battles hologram 0s", EL + "create x X battles hologram 5x", EL + "create x X battles hologram 1h-2m",
                EL + "create x X battles hologram 12", EL + "addtime evt_e 99999999999999999999s");
        // Event ids share one namespace with ordinary leaderboards, so evt_lb is taken. pokedex is
        // refused for events, and money needs CobbleDollars, which this session lacks. A duration
        // must be positive and consist only of number-unit pairs that fit without overflow, so 0s,
        // 5x, 1h-2m, a bare 12 and the oversized seconds count given to addtime are all rejected.
        assertEquals(List.of("[EvE1] An event leaderboard with id 'evt_e' already exists.",
                "[EvE1] An event leaderboard with id 'evt_lb' already exists.",
                "[EvE1] Unknown leaderboard type: nope",
                "[EvE1] Type 'pokedex' cannot be used for event leaderboards.",
                "[EvE1] This type needs CobbleDollars installed.",
                "[EvE1] Unknown mode 'sideways'. Use hologram or board.",
                "[EvE1] This statistic does not support global PostgreSQL event leaderboards yet: Best Win Streak",
                "[EvE1] Invalid duration '0s'. Use a form like 1d12h30m.",
                "[EvE1] Invalid duration '5x'. Use a form like 1d12h30m.",
                "[EvE1] Invalid duration '1h-2m'. Use a form like 1d12h30m.",
                "[EvE1] Invalid duration '12'. Use a form like 1d12h30m.",
                "[EvE1] Invalid duration '99999999999999999999s'. Use a form like 1d12h30m."), create);

        // Every id-taking command answers the same way for an unknown id.
        for (String command : List.of("info zz", "disable zz", "addtime zz 1h", "extend zz 1h", "refresh zz", "holo lines zz",
                "holo lines zz 5", "scope zz global")) {
            assertEquals("[EvE1] Unknown event leaderboard: zz", s.text(EL + command), command);
        }
        String noCache = "No cached global event definition found for id: zz. Wait for the network refresh, then try again.";
        // importglobal refuses an id already in use, and a console caller is named [Server].
        // archive and remove on an unknown id join both reasons with " | ", while purge only
        // reports the disabled sync.
        assertEquals(List.of("[EvE1] An event leaderboard with id 'evt_e' already exists.", "[EvE1] " + noCache, "[Server] " + noCache,
                        "[EvE1] Unknown event leaderboard: zz | PostgreSQL sync is disabled in config.",
                        "[EvE1] Unknown event leaderboard: zz | PostgreSQL sync is disabled in config.",
                        "[EvE1] PostgreSQL sync is disabled in config."),
                s.run(EL + "importglobal evt_e", EL + "importglobal zz", "console " + EL + "cloneglobal zz", EL + "archive zz",
                        EL + "remove zz", EL + "purge zz"));
    }
}
