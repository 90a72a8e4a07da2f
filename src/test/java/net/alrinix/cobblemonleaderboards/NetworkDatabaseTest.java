/*
 * Runs the mod against a live PostgreSQL server. It checks that stat growth is queued and flushed
 * into shared total tables, shown on global holograms, kept during an outage, and that a global
 * event is shared between two worlds, imported, archived and purged. Each test starts from dropped
 * tables. The helpers write a config that turns the network database on, read table rows as
 * pipe-joined strings, and tick a session until a condition that settles on another thread holds.
 * One test uses the queue class directly, without a database.
 */
package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.alrinix.cobblemonleaderboards.network.NetworkQueueSavedData;
import net.alrinix.cobblemonleaderboards.network.PendingStatIncrement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The network database against a real PostgreSQL (URL, user and password from CLB_TEST_JDBC_URL, CLB_TEST_DB_USER, CLB_TEST_DB_PASSWORD). */
class NetworkDatabaseTest {
    /**
     * Each connection setting falls back to a local test default when its environment variable is
     * missing.
     */
    static final String URL = env("CLB_TEST_JDBC_URL", "jdbc:postgresql://localhost:5432/clb_test");
    static final String USER = env("CLB_TEST_DB_USER", "clb");
    static final String PASSWORD = env("CLB_TEST_DB_PASSWORD", "clb");

    static String env(String name, String fallback) {
        String value = System.getenv(name);
        // A blank value counts as unset, so a variable that is exported but empty still gets the
        // fallback.
        return value == null || value.isBlank() ? fallback : value;
    }

    @BeforeEach
    void dropTables() throws Exception {
        // Dropping with CASCADE before each test means the mod has to create the schema again on
        // its first pass, so no test sees rows or a schema version left by another.
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS clb_schema_version, clb_network_servers, clb_global_stat_totals,"
                    + " clb_global_event_stat_totals, clb_global_event_definitions CASCADE");
        }
    }

    /**
     * Returns each row as its column values joined by '|'; for example, a total of 2 last written
     * by nd_main reads "2|nd_main", and a null cell reads "null".
     */
    static List<String> rows(String sql, Object... params) {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC statement parameters are numbered from 1.
                s.setObject(i + 1, params[i]);
            }
            List<String> rows = new ArrayList<>();
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    List<String> cells = new ArrayList<>();
                    for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                        cells.add(String.valueOf(r.getObject(i)));
                    }
                    rows.add(String.join("|", cells));
                }
            }
            return rows;
        } catch (Exception e) {
            // Errors become a single error row instead of an exception, so await conditions that
            // poll a table not yet created just stay false and keep waiting.
            return List.of("error: " + e.getMessage());
        }
    }

    static List<String> caught(String player) {
        // Matches players by their latest recorded name; an empty list means no row has been
        // flushed for that player yet.
        return rows("SELECT total, last_server_id FROM clb_global_stat_totals WHERE stat_id = 'TOTAL_POKEMON_CAPTURED' AND latest_player_name = ?", player);
    }

    static void config(Path dir, String jdbcUrl, String serverId) throws Exception {
        Path file = dir.resolve("world/serverconfig/cobblemon_leaderboards-server.toml");
        Files.createDirectories(file.getParent());
        // Only the networkDatabase section is written, so every other setting takes its default;
        // the URL, user, password and server id are placed between TOML quotes exactly as given.
        Files.writeString(file, "[networkDatabase]\nenabled = true\njdbc_url = \"" + jdbcUrl + "\"\nusername = \"" + USER
                + "\"\npassword = \"" + PASSWORD + "\"\nserver_id = \"" + serverId + "\"\nrefresh_seconds = 30\n");
    }

    /** Ticks in passes of 20 while the database work runs on its own thread, until the condition holds. */
    static void await(HostSession s, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so a condition that already holds costs no
        // ticks; at most 250 passes with 20 ms sleeps bound the wait to about 5 seconds of
        // sleeping plus tick time.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            s.run("tick 20");
            Thread.sleep(20);
        }
        // On timeout the doctor report is attached, because it shows the network state, queue
        // length and last error.
        assertTrue(condition.getAsBoolean(), "condition not reached; doctor:\n" + s.text("/leaderboard doctor"));
    }

    @Test
    void globalHologramFlushesToPostgresAndShowsTheSharedTotals(@TempDir Path dir) throws Exception {
        config(dir, URL, "nd_main");
        HostSession s = new HostSession(dir);
        // Index 2 is the create reply: each join prints one line and the teleport prints nothing.
        assertEquals("[NdAsh] Leaderboard created: nd_caught (Total Pokemon Captured, global hologram)",
                s.run("join NdBrock", "join NdAsh", "tp 0.5 64 0.5 180 0", "/leaderboard create nd_caught total_pokemon_captured hologram global").get(2));
        // The first pass connects, creates the schema and refreshes at once.
        await(s, () -> s.text("/leaderboard doctor").contains("- network=available server_id=nd_main refresh=30s queue=0"));
        // Another server of the network already counted a player.
        assertEquals(List.of("5"), rows("INSERT INTO clb_global_stat_totals VALUES ('TOTAL_POKEMON_CAPTURED',"
                + " '00000000-0000-0000-0000-00000000000a', 'NdRemote', 5, 'other', 0) RETURNING total"));

        // Commands act as the last player who joined until "as" switches, so one player gets two
        // catches and the other gets one before control switches back.
        s.run("catch pikachu", "catch eevee", "as NdBrock", "catch mew", "as NdAsh");
        // Each total equals that player's catches and names this server as the last writer, which
        // shows that the flush wrote a row for both.
        await(s, () -> caught("NdAsh").equals(List.of("2|nd_main")) && caught("NdBrock").equals(List.of("1|nd_main")));
        // Waits for the queue to drain and for a successful sync to be recorded, so the refresh
        // that follows reads the totals just written.
        await(s, () -> s.text("/leaderboard doctor").contains("queue=0 last_success="));
        String out = s.text("/leaderboard refresh", "render", "/leaderboard doctor");
        // The remote player's 5 ranks above the local 2 and 1, which shows the global hologram
        // reads the shared table rather than local counters.
        assertTrue(out.contains("* tag Leaderboard: Total Pokemon Captured\n* tag #1 NdRemote : 5\n* tag #2 NdAsh : 2\n* tag #3 NdBrock : 1\n* tag Global updated "), out);
        // Storage reports both the local store and PostgreSQL, and the single leaderboard is
        // counted as global.
        assertTrue(out.contains("[NdAsh] [CLB Doctor] OK\n- storage=local+postgresql\n- leaderboards=1 (0 local, 1 global)"), out);

        // Only the growth is sent: one more catch adds 1 to the shared total.
        s.run("catch bulbasaur");
        // A total of 3 and nothing higher confirms that the two earlier catches were not sent
        // again with the new one.
        await(s, () -> caught("NdAsh").equals(List.of("3|nd_main")));
    }

    @Test
    void incrementsQueuedWhileABatchIsSentStayQueued() {
        // Models a flush in flight: a snapshot is taken for sending, a new increment arrives, and
        // then only the sent batch is removed.
        NetworkQueueSavedData queue = new NetworkQueueSavedData();
        UUID player = UUID.randomUUID();
        queue.enqueue(new PendingStatIncrement(LeaderboardType.BATTLES_WON, null, player, "NdQ", 3L, "nd_q", 1L));
        List<PendingStatIncrement> sent = queue.snapshot();
        queue.enqueue(new PendingStatIncrement(LeaderboardType.BATTLES_WON, null, player, "NdQ", 5L, "nd_q", 2L));
        queue.removeBatch(sent);
        // Only the increment with delta 5, added after the snapshot, remains, so removing a batch
        // must leave later entries alone.
        assertEquals(List.of(5L), queue.snapshot().stream().map(PendingStatIncrement::delta).toList());
    }

    @Test
    void unreachableDatabaseKeepsIncrementsQueuedUntilItIsBack(@TempDir Path dir) throws Exception {
        // Port 1 on localhost refuses the connection, giving the refused-connection error that the
        // doctor text below expects.
        config(dir, "jdbc:postgresql://localhost:1/clb_test", "nd_out");
        HostSession s = new HostSession(dir);
        s.run("join NdMisty", "/leaderboard create nd_out_board total_pokemon_captured hologram global");
        await(s, () -> s.text("/leaderboard doctor").contains("network=offline"));
        String out = s.text("/leaderboard doctor", "/leaderboard refresh", "render");
        assertTrue(out.contains("- network=offline server_id=nd_out refresh=30s queue=0\nWarnings\n"
                + "- PostgreSQL health is offline.\n- Last PostgreSQL error: Connection to localhost:1 refused."), out);
        // While the database is offline, the global hologram shows a standby line with the status
        // and the queue length instead of totals.
        assertTrue(out.contains("* tag Global standby | database offline | queue 0"), out);

        s.run("catch pikachu", "tick 40");
        // After one catch and 40 ticks the queue holds 2 entries that could not be sent.
        assertTrue(s.text("/leaderboard doctor").contains(" server_id=nd_out refresh=30s queue=2\n"));
        // Nothing from this server has reached the shared table.
        assertFalse(caught("NdMisty").contains("1|nd_out"));

        // Pointing the same server id at the reachable URL and reloading the config lets the
        // queued entries flush, which gives a total of 1.
        config(dir, URL, "nd_out");
        s.run("reloadconfig");
        await(s, () -> caught("NdMisty").equals(List.of("1|nd_out")));
        await(s, () -> s.text("/leaderboard doctor").contains("[NdMisty] [CLB Doctor] OK\n"));
        assertTrue(s.text("/leaderboard doctor").contains("- network=available server_id=nd_out refresh=30s queue=0 last_success="));
    }

    @Test
    void globalEventIsSharedImportedArchivedAndPurged(@TempDir Path dir) throws Exception {
        // Two world directories under one temp directory stand for two servers that share the same
        // database.
        Path first = dir.resolve("first");
        Path second = dir.resolve("second");
        config(first, URL, "nd_a");
        HostSession a = new HostSession(first);
        assertEquals("[NdGary] Event leaderboard 'nd_cup' created: Net Cup (Battles Won).",
                a.run("join NdGary", "/eventleaderboard create nd_cup \"Net Cup\" battles_won hologram 1d global", "battle win npc").get(1));
        // Waits until the event definition and its single battle win are in the shared tables,
        // with the creating server recorded as the last writer.
        await(a, () -> rows("SELECT display_name, stat_id, enabled, archived, last_server_id FROM clb_global_event_definitions")
                .equals(List.of("Net Cup|BATTLES_WON|true|false|nd_a"))
                && rows("SELECT event_id, latest_player_name, total FROM clb_global_event_stat_totals").equals(List.of("nd_cup|NdGary|1")));

        config(second, URL, "nd_b");
        HostSession b = new HostSession(second);
        b.run("join NdOak");
        // Before the import, the second world has no copy of the event, and purge is refused
        // because the shared definition is not archived.
        assertEquals("[NdOak] Event 'nd_cup' is not archived yet. Use /eventleaderboard archive nd_cup first.",
                b.text("/eventleaderboard purge nd_cup"));
        // A recorded success means the second server has completed a sync pass before it imports.
        await(b, () -> b.text("/leaderboard doctor").contains("last_success="));
        // A snapshot of the definition's creation time and last writer, compared after the second
        // server's flush.
        List<String> shared = rows("SELECT created_at, last_server_id FROM clb_global_event_definitions");
        assertEquals("[NdOak] Imported global event hologram: nd_cup | synced by shared event id", b.text("/eventleaderboard importglobal nd_cup"));
        // The imported copy matches the shared definition, so the second server's flush leaves it as it is.
        b.run("tick 20", "battle win wild", "battle win wild");
        // This player's two wins give a shared total of 2, in a row separate from the first
        // player's 1.
        await(b, () -> rows("SELECT latest_player_name, total FROM clb_global_event_stat_totals WHERE total = 2").equals(List.of("NdOak|2"))
                && b.text("/leaderboard doctor").contains("queue=0 last_success="));
        // The row is unchanged, so the second server did not rewrite the definition or take over
        // as last writer.
        assertEquals(shared, rows("SELECT created_at, last_server_id FROM clb_global_event_definitions"));
        b.run("stop");
        // Started again, the second server's first refresh fetches the shared event totals.
        HostSession b2 = new HostSession(second);
        b2.run("join NdOak");
        // The ranking lists both servers' players, 2 ahead of 1.
        await(b2, () -> b2.text("/eventleaderboard refresh nd_cup", "render").contains("* tag #1 NdOak : 2\n* tag #2 NdGary : 1"));

        // Now that the event exists in this world, purge asks for it to be removed or archived
        // in-game first.
        assertEquals("[NdOak] Remove/archive the in-game global event first before purging PostgreSQL history: nd_cup",
                b2.text("/eventleaderboard purge nd_cup"));
        assertEquals("[NdOak] Global event archived and removed in-game: nd_cup", b2.text("/eventleaderboard archive nd_cup"));
        // Archiving disables the shared definition, marks it archived and records this server as
        // the last writer.
        assertEquals(List.of("false|true|nd_b"), rows("SELECT enabled, archived, last_server_id FROM clb_global_event_definitions"));
        assertEquals("[NdOak] Archived PostgreSQL event data purged: nd_cup", b2.text("/eventleaderboard purge nd_cup"));
        // Purge deletes both the definition and all of its totals.
        assertEquals(List.of("0|0"), rows("SELECT (SELECT count(*) FROM clb_global_event_definitions), (SELECT count(*) FROM clb_global_event_stat_totals)"));
        // Purge and archive, repeated after the purge, report the missing shared definition
        // instead of failing.
        assertEquals("[NdOak] No shared PostgreSQL event definition found for id 'nd_cup'.", b2.text("/eventleaderboard purge nd_cup"));
        assertEquals("[NdOak] Unknown event leaderboard: nd_cup | No shared PostgreSQL event definition found for id 'nd_cup'.",
                b2.text("/eventleaderboard archive nd_cup"));
    }
}
