/*
 * Keeps leaderboard totals and event definitions for a group of servers in PostgreSQL and reads
 * ranked snapshots back out. Each operation opens its own JDBC connection and first runs
 * ensureSchemaAndHeartbeat. That call creates or upgrades the tables and views, then records this
 * server's session token. flush writes a batch of increments and event definitions and reloads the
 * affected snapshots in one transaction. refresh loads requested snapshots in auto-commit mode.
 * The archive and purge methods edit event definitions in a transaction that is rolled back on
 * SQLException. The only state held between calls is the normalized config.
 */
package net.alrinix.cobblemonleaderboards.network;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.alrinix.cobblemonleaderboards.config.NetworkDatabaseConfig;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardEntry;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardSnapshot;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;

/**
 * Package-private gateway; no connection is kept between calls, so every method pays for a fresh
 * connection plus the full schema check.
 */
final class PostgreSqlLeaderboardBackend {
    /**
     * Written to clb_schema_version for new or older databases; a stored version above this makes
     * every operation fail in ensureSchemaSupportObjects.
     */
    private static final int CURRENT_SCHEMA_VERSION = 2;

    /**
     * Normalized once in the constructor. Its serverId keys the heartbeat row and fills
     * last_server_id on event definitions, while stat rows take their server id from each
     * increment instead.
     */
    private final NetworkDatabaseConfig config;

    PostgreSqlLeaderboardBackend(NetworkDatabaseConfig config) {
        this.config = config.normalized();
    }

    /**
     * Schema setup and the heartbeat run before auto-commit is switched off, so they are committed
     * even if the later writes roll back. The snapshot reload runs inside the same transaction, so
     * it sees the totals just written. Only permanent types that occur in the batch are reloaded.
     * For example, a batch with two increments of permanent type X and one event-scoped increment
     * yields a snapshot for X alone. The returned event definitions are every non-archived
     * definition in the database.
     */
    FlushResult flush(
            List<PendingStatIncrement> batch,
            List<GlobalEventDefinitionRecord> globalEventDefinitions,
            String sessionToken,
            int maxEntries
    ) throws SQLException {
        try (Connection connection = openConnection()) {
            // Computed before the transaction starts; a rollback below does not undo the heartbeat
            // write.
            DuplicateServerWarning warning = ensureSchemaAndHeartbeat(connection, sessionToken);
            connection.setAutoCommit(false);

            try {
                upsertGlobalEventDefinitions(connection, globalEventDefinitions);
                writeBatch(connection, batch);
                // An empty event list is passed, so the returned eventSnapshots map is always
                // empty; event boards are only loaded by refresh.
                RefreshResult refresh = loadSnapshots(
                        connection,
                        collectPermanentTypes(batch),
                        List.of(),
                        maxEntries
                );
                // Commit comes after the reads, so a failure while loading snapshots also rolls
                // back the definition upserts and the batch.
                connection.commit();
                return new FlushResult(refresh.permanentSnapshots(), refresh.eventSnapshots(), refresh.eventDefinitions(), warning);
            } catch (SQLException exception) {
                // Rolled back before rethrowing so the connection, closed by try-with-resources,
                // leaves no partial batch behind.
                connection.rollback();
                throw exception;
            }
        }
    }

    /**
     * Runs entirely in auto-commit mode, so each upsert statement commits by itself and nothing is
     * rolled back on failure. Local global-event definitions are pushed before reading, so the
     * returned definition list already includes them.
     */
    RefreshResult refresh(
            Set<LeaderboardType> permanentTypes,
            List<EventLeaderboardDefinition> eventDefinitions,
            List<GlobalEventDefinitionRecord> localGlobalEventDefinitions,
            String sessionToken,
            int maxEntries
    ) throws SQLException {
        try (Connection connection = openConnection()) {
            DuplicateServerWarning warning = ensureSchemaAndHeartbeat(connection, sessionToken);
            upsertGlobalEventDefinitions(connection, localGlobalEventDefinitions);
            RefreshResult refresh = loadSnapshots(
                    connection,
                    permanentTypes,
                    eventDefinitions,
                    maxEntries
            );
            // loadSnapshots always returns a null warning, so the result is rebuilt here to carry
            // the heartbeat warning.
            return new RefreshResult(refresh.permanentSnapshots(), refresh.eventSnapshots(), refresh.eventDefinitions(), warning);
        }
    }

    /**
     * Archives from the caller's copy of the record without checking that a row exists; the upsert
     * inserts one if the event is absent. The copy is forced to enabled=false and archived=true
     * and keeps the caller's updatedAt. A createdAt of 0 falls back to updatedAt, for example
     * createdAt 0 and updatedAt 500 store 500.
     */
    GlobalEventDefinitionRecord archiveEvent(GlobalEventDefinitionRecord record, String sessionToken) throws SQLException {
        try (Connection connection = openConnection()) {
            ensureSchemaAndHeartbeat(connection, sessionToken);
            connection.setAutoCommit(false);

            try {
                GlobalEventDefinitionRecord archivedRecord = new GlobalEventDefinitionRecord(
                        record.eventId(),
                        record.displayName(),
                        record.description(),
                        record.type(),
                        record.hologramLineCount(),
                        record.startEpochMs(),
                        record.endEpochMs(),
                        false,
                        true,
                        normalizeCreatedAt(record.createdAtEpochMs(), record.updatedAtEpochMs()),
                        record.updatedAtEpochMs()
                );
                upsertGlobalEventDefinitions(connection, List.of(archivedRecord));
                connection.commit();
                return archivedRecord;
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        }
    }

    /**
     * Reads the stored row, archived or not, and returns null after rolling back when the id is
     * unknown. Unlike archiveEvent, updated_at becomes the current time. An event that is already
     * archived is written again with a new timestamp.
     */
    GlobalEventDefinitionRecord archiveEventById(String eventId, String sessionToken) throws SQLException {
        try (Connection connection = openConnection()) {
            ensureSchemaAndHeartbeat(connection, sessionToken);
            connection.setAutoCommit(false);

            try {
                // Passing true lets an archived event be found, so archiving twice returns a
                // record instead of null.
                GlobalEventDefinitionRecord existing = queryEventDefinitionById(connection, eventId, true);
                if (existing == null) {
                    connection.rollback();
                    return null;
                }

                GlobalEventDefinitionRecord archivedRecord = new GlobalEventDefinitionRecord(
                        existing.eventId(),
                        existing.displayName(),
                        existing.description(),
                        existing.type(),
                        existing.hologramLineCount(),
                        existing.startEpochMs(),
                        existing.endEpochMs(),
                        false,
                        true,
                        normalizeCreatedAt(existing.createdAtEpochMs(), existing.updatedAtEpochMs()),
                        System.currentTimeMillis()
                );
                upsertGlobalEventDefinitions(connection, List.of(archivedRecord));
                connection.commit();
                return archivedRecord;
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        }
    }

    /**
     * Runs in auto-commit mode. It returns null when no row matches, or when the row is archived
     * and includeArchived is false. A stat_id that is not a LeaderboardType constant makes valueOf
     * throw IllegalArgumentException out of this method.
     */
    GlobalEventDefinitionRecord getEventDefinition(
            String eventId,
            String sessionToken,
            boolean includeArchived
    ) throws SQLException {
        try (Connection connection = openConnection()) {
            ensureSchemaAndHeartbeat(connection, sessionToken);
            return queryEventDefinitionById(connection, eventId, includeArchived);
        }
    }

    /**
     * Deletes an event and its per-player totals, but only once the event is archived. The result
     * is (false,false) when no row exists and (true,false) when the event exists but is not
     * archived; both cases roll back without deleting. (true,true) means both deletes were
     * committed together.
     */
    PurgeResult purgeArchivedEvent(String eventId, String sessionToken) throws SQLException {
        try (Connection connection = openConnection()) {
            ensureSchemaAndHeartbeat(connection, sessionToken);
            connection.setAutoCommit(false);

            try {
                GlobalEventDefinitionRecord existing = queryEventDefinitionById(connection, eventId, true);
                if (existing == null) {
                    connection.rollback();
                    return new PurgeResult(false, false);
                }
                // Non-archived events are refused so that live event totals cannot be dropped by a
                // purge.
                if (!existing.archived()) {
                    connection.rollback();
                    return new PurgeResult(true, false);
                }

                // Both deletes run in the one transaction, so totals and definition disappear
                // together or not at all.
                try (
                        PreparedStatement deleteStats = connection.prepareStatement(
                                "DELETE FROM clb_global_event_stat_totals WHERE event_id = ?"
                        );
                        PreparedStatement deleteDefinition = connection.prepareStatement(
                                "DELETE FROM clb_global_event_definitions WHERE event_id = ?"
                        )
                ) {
                    deleteStats.setString(1, eventId);
                    deleteStats.executeUpdate();

                    deleteDefinition.setString(1, eventId);
                    deleteDefinition.executeUpdate();
                }
                connection.commit();
                return new PurgeResult(true, true);
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        }
    }

    /**
     * Each call opens a new connection from the configured URL and credentials. Loading the driver
     * class by name registers it with DriverManager when it was not picked up automatically. A
     * missing driver is turned into SQLException, so callers deal with one exception type.
     */
    private Connection openConnection() throws SQLException {
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException exception) {
            throw new SQLException("PostgreSQL JDBC driver is not available on the runtime classpath.", exception);
        }

        return DriverManager.getConnection(config.jdbcUrl(), config.username(), config.password());
    }

    /**
     * Idempotent setup that runs on every connection: CREATE TABLE IF NOT EXISTS leaves existing
     * tables untouched, then the support objects and version are handled. The heartbeat then reads
     * this server id's row and warns when another token wrote it less than 120,000 ms ago. For
     * example, a foreign token seen 30 s ago gives a warning carrying that lastSeenAt, one seen
     * 150 s ago gives none, and the same token never warns. The row is then overwritten with this
     * session's token.
     */
    private DuplicateServerWarning ensureSchemaAndHeartbeat(
            Connection connection,
            String sessionToken
    ) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Aggregate tables; external tools can also query them directly or through
            // the clb_view_* helper views created below.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS clb_schema_version (
                        schema_id INTEGER PRIMARY KEY,
                        version INTEGER NOT NULL
                    )
                    """);
            // One row per server id, holding the token of whichever instance wrote last and its
            // heartbeat time.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS clb_network_servers (
                        server_id TEXT PRIMARY KEY,
                        instance_token TEXT NOT NULL,
                        last_seen_at BIGINT NOT NULL
                    )
                    """);
            // Permanent totals, one row per stat and player; writeBatch adds to total rather than
            // replacing it.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS clb_global_stat_totals (
                        stat_id TEXT NOT NULL,
                        player_uuid UUID NOT NULL,
                        latest_player_name TEXT NOT NULL,
                        total BIGINT NOT NULL,
                        last_server_id TEXT NOT NULL,
                        updated_at BIGINT NOT NULL,
                        PRIMARY KEY (stat_id, player_uuid)
                    )
                    """);
            // Per-event totals keyed by event, stat and player, so the same stat can be counted
            // separately for each event.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS clb_global_event_stat_totals (
                        event_id TEXT NOT NULL,
                        stat_id TEXT NOT NULL,
                        player_uuid UUID NOT NULL,
                        latest_player_name TEXT NOT NULL,
                        total BIGINT NOT NULL,
                        last_server_id TEXT NOT NULL,
                        updated_at BIGINT NOT NULL,
                        PRIMARY KEY (event_id, stat_id, player_uuid)
                    )
                    """);
            // Fresh tables get description, archived and created_at with their defaults here.
            // Older tables lacking them are brought to the same shape by the ALTER steps that
            // follow.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS clb_global_event_definitions (
                        event_id TEXT PRIMARY KEY,
                        display_name TEXT NOT NULL,
                        description TEXT NOT NULL DEFAULT '',
                        stat_id TEXT NOT NULL,
                        hologram_line_count INTEGER NOT NULL,
                        start_epoch_ms BIGINT NOT NULL,
                        end_epoch_ms BIGINT NOT NULL,
                        enabled BOOLEAN NOT NULL,
                        archived BOOLEAN NOT NULL DEFAULT FALSE,
                        created_at BIGINT NOT NULL DEFAULT 0,
                        updated_at BIGINT NOT NULL,
                        last_server_id TEXT NOT NULL
                    )
                    """);
        }

        // Must follow the CREATE statements, since the ALTERs and views below reference these
        // tables.
        ensureSchemaSupportObjects(connection);

        // Captured once so the freshness comparison and the stored last_seen_at use the same
        // instant.
        long now = System.currentTimeMillis();
        DuplicateServerWarning warning = null;

        try (PreparedStatement select = connection.prepareStatement(
                "SELECT instance_token, last_seen_at FROM clb_network_servers WHERE server_id = ?"
        )) {
            select.setString(1, config.serverId());
            try (ResultSet resultSet = select.executeQuery()) {
                if (resultSet.next()) {
                    String existingToken = resultSet.getString("instance_token");
                    long lastSeenAt = resultSet.getLong("last_seen_at");
                    // All three must hold: a token is stored, it differs from this session's, and
                    // its heartbeat is under two minutes old.
                    if (existingToken != null
                            && !existingToken.equals(sessionToken)
                            && (now - lastSeenAt) < 120_000L) {
                        warning = new DuplicateServerWarning(config.serverId(), lastSeenAt);
                    }
                }
            }
        }

        // Runs even when a warning was raised, so the most recent caller always takes over the
        // server row.
        try (PreparedStatement upsert = connection.prepareStatement("""
                INSERT INTO clb_network_servers(server_id, instance_token, last_seen_at)
                VALUES (?, ?, ?)
                ON CONFLICT (server_id)
                DO UPDATE SET instance_token = EXCLUDED.instance_token, last_seen_at = EXCLUDED.last_seen_at
                """)) {
            upsert.setString(1, config.serverId());
            upsert.setString(2, sessionToken);
            upsert.setLong(3, now);
            upsert.executeUpdate();
        }

        return warning;
    }

    /**
     * Every ALTER, index and view statement is idempotent, and the backfill UPDATE touches all
     * definition rows on each call. Order matters: columns are added as nullable, nulls are
     * backfilled, and only then are defaults and NOT NULL applied. Setting NOT NULL while nulls
     * remain would fail.
     */
    private void ensureSchemaSupportObjects(Connection connection) throws SQLException {
        // Schema row 1 holds the version. A fresh database gets the current version. A newer
        // version is rejected before any change below, so that this build never writes to a schema
        // it does not know. An older one is bumped once the upgrade steps below have run.
        Integer version = null;
        // Reads the version before any change, so the rejection below happens before anything is
        // altered.
        try (PreparedStatement statement = connection.prepareStatement("SELECT version FROM clb_schema_version WHERE schema_id = 1");
             ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                version = resultSet.getInt(1);
            }
        }

        if (version != null && version > CURRENT_SCHEMA_VERSION) {
            throw new SQLException("Unsupported Cobblemon Leaderboards schema version: " + version);
        }

        try (Statement statement = connection.createStatement()) {
            // Added without NOT NULL so the statement succeeds on tables that already hold rows.
            statement.executeUpdate("ALTER TABLE clb_global_event_definitions ADD COLUMN IF NOT EXISTS description TEXT");
            statement.executeUpdate("ALTER TABLE clb_global_event_definitions ADD COLUMN IF NOT EXISTS archived BOOLEAN");
            statement.executeUpdate("ALTER TABLE clb_global_event_definitions ADD COLUMN IF NOT EXISTS created_at BIGINT");
            // created_at falls back to updated_at, then start_epoch_ms, then the current time in
            // ms. For example, created_at 0, updated_at 0 and start 1000 gives 1000, while an
            // existing positive created_at is kept.
            statement.executeUpdate("""
                    UPDATE clb_global_event_definitions
                    SET description = COALESCE(description, ''),
                        archived = COALESCE(archived, FALSE),
                        created_at = CASE
                            WHEN created_at IS NULL OR created_at <= 0 THEN
                                CASE
                                    WHEN updated_at > 0 THEN updated_at
                                    WHEN start_epoch_ms > 0 THEN start_epoch_ms
                                    ELSE CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT)
                                END
                            ELSE created_at
                        END
                    """);
            // Safe only after the backfill above has replaced every null in these columns.
            statement.executeUpdate("ALTER TABLE clb_global_event_definitions ALTER COLUMN description SET DEFAULT ''");
            statement.executeUpdate("ALTER TABLE clb_global_event_definitions ALTER COLUMN description SET NOT NULL");
            statement.executeUpdate("ALTER TABLE clb_global_event_definitions ALTER COLUMN archived SET DEFAULT FALSE");
            statement.executeUpdate("ALTER TABLE clb_global_event_definitions ALTER COLUMN archived SET NOT NULL");
            statement.executeUpdate("ALTER TABLE clb_global_event_definitions ALTER COLUMN created_at SET NOT NULL");
            // Index column order matches the ORDER BY of queryPermanentEntries, so the top-N query
            // can read the index in order.
            statement.executeUpdate("""
                    CREATE INDEX IF NOT EXISTS idx_clb_global_stat_totals_rank
                    ON clb_global_stat_totals (stat_id, total DESC, latest_player_name ASC)
                    """);
            // Same ordering as queryEventEntries, prefixed by the event and stat filter columns.
            statement.executeUpdate("""
                    CREATE INDEX IF NOT EXISTS idx_clb_global_event_stat_totals_rank
                    ON clb_global_event_stat_totals (event_id, stat_id, total DESC, latest_player_name ASC)
                    """);
            // Covers filtering on archived together with end and update times;
            // queryGlobalEventDefinitions filters on archived.
            statement.executeUpdate("""
                    CREATE INDEX IF NOT EXISTS idx_clb_global_event_definitions_lifecycle
                    ON clb_global_event_definitions (archived, end_epoch_ms, updated_at)
                    """);
            // RANK is ordered by total and then name, so two rows share a rank only when both
            // total and name are equal. For example, totals 50 for A and 50 for B rank 1 and 2.
            statement.executeUpdate("""
                    CREATE OR REPLACE VIEW clb_view_global_leaderboards AS
                    SELECT
                        stat_id,
                        player_uuid,
                        latest_player_name AS player_name,
                        total AS score,
                        last_server_id AS server_id,
                        updated_at,
                        RANK() OVER (
                            PARTITION BY stat_id
                            ORDER BY total DESC, latest_player_name ASC
                        ) AS rank
                    FROM clb_global_stat_totals
                    """);
            // The state checks run in order, so archived wins over disabled, and disabled wins
            // over timing. The window includes the start and excludes the end. For example, an
            // enabled event whose end equals the current ms is FINISHED and not active.
            statement.executeUpdate("""
                    CREATE OR REPLACE VIEW clb_view_event_definitions AS
                    SELECT
                        event_id,
                        display_name AS name,
                        description,
                        stat_id,
                        hologram_line_count,
                        start_epoch_ms AS starts_at,
                        end_epoch_ms AS ends_at,
                        enabled,
                        archived,
                        created_at,
                        updated_at,
                        last_server_id AS server_id,
                        (
                            enabled
                            AND NOT archived
                            AND start_epoch_ms <= CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT)
                            AND end_epoch_ms > CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT)
                        ) AS active,
                        CASE
                            WHEN archived THEN 'ARCHIVED'
                            WHEN NOT enabled THEN 'DISABLED'
                            WHEN CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) < start_epoch_ms THEN 'PLANNED'
                            WHEN CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) >= end_epoch_ms THEN 'FINISHED'
                            ELSE 'ACTIVE'
                        END AS lifecycle_state
                    FROM clb_global_event_definitions
                    """);
            // The LEFT JOIN keeps totals whose event definition row is gone, with the definition
            // columns null.
            statement.executeUpdate("""
                    CREATE OR REPLACE VIEW clb_view_event_leaderboards AS
                    SELECT
                        stats.event_id,
                        definitions.display_name AS event_name,
                        definitions.description,
                        stats.stat_id,
                        stats.player_uuid,
                        stats.latest_player_name AS player_name,
                        stats.total AS score,
                        stats.last_server_id AS server_id,
                        stats.updated_at,
                        definitions.enabled,
                        definitions.archived,
                        definitions.start_epoch_ms AS starts_at,
                        definitions.end_epoch_ms AS ends_at,
                        RANK() OVER (
                            PARTITION BY stats.event_id, stats.stat_id
                            ORDER BY stats.total DESC, stats.latest_player_name ASC
                        ) AS rank
                    FROM clb_global_event_stat_totals stats
                    LEFT JOIN clb_global_event_definitions definitions
                        ON definitions.event_id = stats.event_id
                    """);
        }

        // A fresh database gets row 1 at the current version; return skips the update branch.
        if (version == null) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO clb_schema_version(schema_id, version) VALUES (1, ?)")) {
                statement.setInt(1, CURRENT_SCHEMA_VERSION);
                statement.executeUpdate();
            }
            return;
        }

        // An older version is bumped only after the upgrade statements above have all succeeded.
        if (version < CURRENT_SCHEMA_VERSION) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE clb_schema_version SET version = ? WHERE schema_id = 1")) {
                statement.setInt(1, CURRENT_SCHEMA_VERSION);
                statement.executeUpdate();
            }
        }
    }

    /**
     * Splits the batch into permanent and event-scoped rows and sends each group as one JDBC
     * batch. Conflicts add the delta to the stored total, while name, server and timestamp take
     * the newest values. For example, a stored 10 plus deltas 3 and 2 for the same key gives 15.
     * An empty batch returns before any statement is prepared.
     */
    private void writeBatch(Connection connection, List<PendingStatIncrement> batch) throws SQLException {
        if (batch.isEmpty()) {
            return;
        }

        try (
                PreparedStatement permanent = connection.prepareStatement("""
                        INSERT INTO clb_global_stat_totals(stat_id, player_uuid, latest_player_name, total, last_server_id, updated_at)
                        VALUES (?, ?, ?, ?, ?, ?)
                        ON CONFLICT (stat_id, player_uuid)
                        DO UPDATE SET
                            latest_player_name = EXCLUDED.latest_player_name,
                            total = clb_global_stat_totals.total + EXCLUDED.total,
                            last_server_id = EXCLUDED.last_server_id,
                            updated_at = EXCLUDED.updated_at
                        """);
                PreparedStatement event = connection.prepareStatement("""
                        INSERT INTO clb_global_event_stat_totals(event_id, stat_id, player_uuid, latest_player_name, total, last_server_id, updated_at)
                        VALUES (?, ?, ?, ?, ?, ?, ?)
                        ON CONFLICT (event_id, stat_id, player_uuid)
                        DO UPDATE SET
                            latest_player_name = EXCLUDED.latest_player_name,
                            total = clb_global_event_stat_totals.total + EXCLUDED.total,
                            last_server_id = EXCLUDED.last_server_id,
                            updated_at = EXCLUDED.updated_at
                        """)
        ) {
            for (PendingStatIncrement increment : batch) {
                // Event-scoped increments go only to the event table and skip the permanent one;
                // continue prevents a double count.
                if (increment.isEventScoped()) {
                    event.setString(1, increment.eventId());
                    event.setString(2, increment.type().name());
                    event.setObject(3, increment.playerUuid());
                    event.setString(4, increment.playerName());
                    event.setLong(5, increment.delta());
                    event.setString(6, increment.serverId());
                    event.setLong(7, increment.updatedAtEpochMs());
                    event.addBatch();
                    continue;
                }

                permanent.setString(1, increment.type().name());
                permanent.setObject(2, increment.playerUuid());
                permanent.setString(3, increment.playerName());
                permanent.setLong(4, increment.delta());
                permanent.setString(5, increment.serverId());
                permanent.setLong(6, increment.updatedAtEpochMs());
                permanent.addBatch();
            }

            // Both batches run inside the caller's transaction, so flush's rollback covers them
            // both.
            permanent.executeBatch();
            event.executeBatch();
        }
    }

    /**
     * A null or empty list is a no-op. Otherwise each record is inserted, or replaces every column
     * of an existing row with the same event id. last_server_id always becomes this server's
     * configured id.
     */
    private void upsertGlobalEventDefinitions(
            Connection connection,
            List<GlobalEventDefinitionRecord> globalEventDefinitions
    ) throws SQLException {
        if (globalEventDefinitions == null || globalEventDefinitions.isEmpty()) {
            return;
        }

        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO clb_global_event_definitions(
                    event_id,
                    display_name,
                    description,
                    stat_id,
                    hologram_line_count,
                    start_epoch_ms,
                    end_epoch_ms,
                    enabled,
                    archived,
                    created_at,
                    updated_at,
                    last_server_id
                )
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT (event_id)
                DO UPDATE SET
                    display_name = EXCLUDED.display_name,
                    description = COALESCE(EXCLUDED.description, clb_global_event_definitions.description),
                    stat_id = EXCLUDED.stat_id,
                    hologram_line_count = EXCLUDED.hologram_line_count,
                    start_epoch_ms = EXCLUDED.start_epoch_ms,
                    end_epoch_ms = EXCLUDED.end_epoch_ms,
                    enabled = EXCLUDED.enabled,
                    archived = EXCLUDED.archived,
                    created_at = CASE
                        WHEN EXCLUDED.created_at > 0 THEN EXCLUDED.created_at
                        ELSE clb_global_event_definitions.created_at
                    END,
                    updated_at = EXCLUDED.updated_at,
                    last_server_id = EXCLUDED.last_server_id
                """)) {
            for (GlobalEventDefinitionRecord record : globalEventDefinitions) {
                statement.setString(1, record.eventId());
                statement.setString(2, record.displayName());
                // A null description is stored as an empty string, keeping the NOT NULL column
                // valid.
                statement.setString(3, record.description() == null ? "" : record.description());
                statement.setString(4, record.type().name());
                statement.setInt(5, record.hologramLineCount());
                statement.setLong(6, record.startEpochMs());
                statement.setLong(7, record.endEpochMs());
                statement.setBoolean(8, record.enabled());
                statement.setBoolean(9, record.archived());
                // Never sends 0 here, so a stored created_at is only replaced by a positive value.
                statement.setLong(10, normalizeCreatedAt(record.createdAtEpochMs(), record.updatedAtEpochMs()));
                statement.setLong(11, record.updatedAtEpochMs());
                statement.setString(12, config.serverId());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Reads all non-archived definitions, then the top maxEntries rows for each permanent type and
     * for each event definition. Each snapshot takes its own currentTimeMillis. Event snapshots
     * are keyed by definition id, so a repeated id keeps the last one read. The warning is left
     * null for callers to fill in.
     */
    private RefreshResult loadSnapshots(
            Connection connection,
            Set<LeaderboardType> permanentTypes,
            List<EventLeaderboardDefinition> eventDefinitions,
            int maxEntries
    ) throws SQLException {
        Map<LeaderboardType, LeaderboardSnapshot> permanentSnapshots = new EnumMap<>(LeaderboardType.class);
        Map<String, LeaderboardSnapshot> eventSnapshots = new HashMap<>();
        List<GlobalEventDefinitionRecord> globalEventDefinitions = queryGlobalEventDefinitions(connection);

        for (LeaderboardType type : permanentTypes) {
            permanentSnapshots.put(
                    type,
                    new LeaderboardSnapshot(
                            type,
                            System.currentTimeMillis(),
                            queryPermanentEntries(connection, type, maxEntries)
                    )
            );
        }

        for (EventLeaderboardDefinition definition : eventDefinitions) {
            eventSnapshots.put(
                    definition.id,
                    new LeaderboardSnapshot(
                            definition.type,
                            System.currentTimeMillis(),
                            queryEventEntries(connection, definition.id, definition.type, maxEntries)
                    )
            );
        }

        return new RefreshResult(permanentSnapshots, eventSnapshots, globalEventDefinitions, null);
    }

    /**
     * Returns non-archived definitions sorted by event id as an unmodifiable list. A row that
     * fails conversion, for example a stat_id that is not a LeaderboardType constant, is dropped
     * instead of failing the call.
     */
    private List<GlobalEventDefinitionRecord> queryGlobalEventDefinitions(Connection connection) throws SQLException {
        List<GlobalEventDefinitionRecord> definitions = new ArrayList<>();

        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT event_id, display_name, description, stat_id, hologram_line_count, start_epoch_ms, end_epoch_ms,
                       enabled, archived, created_at, updated_at
                FROM clb_global_event_definitions
                WHERE archived = FALSE
                ORDER BY event_id ASC
                """); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                try {
                    definitions.add(new GlobalEventDefinitionRecord(
                            resultSet.getString("event_id"),
                            resultSet.getString("display_name"),
                            resultSet.getString("description"),
                            LeaderboardType.valueOf(resultSet.getString("stat_id")),
                            resultSet.getInt("hologram_line_count"),
                            resultSet.getLong("start_epoch_ms"),
                            resultSet.getLong("end_epoch_ms"),
                            resultSet.getBoolean("enabled"),
                            resultSet.getBoolean("archived"),
                            resultSet.getLong("created_at"),
                            resultSet.getLong("updated_at")
                    ));
                } catch (Exception ignored) {
                    // Malformed rows should not block the rest of the definition list.
                }
            }
        }

        return List.copyOf(definitions);
    }

    /**
     * event_id is the primary key, so at most one row matches. The non-archived variant adds
     * archived = FALSE. Unlike the list query, a conversion failure propagates to the caller.
     */
    private GlobalEventDefinitionRecord queryEventDefinitionById(
            Connection connection,
            String eventId,
            boolean includeArchived
    ) throws SQLException {
        String sql = includeArchived
                ? """
                SELECT event_id, display_name, description, stat_id, hologram_line_count, start_epoch_ms, end_epoch_ms,
                       enabled, archived, created_at, updated_at
                FROM clb_global_event_definitions
                WHERE event_id = ?
                """
                : """
                SELECT event_id, display_name, description, stat_id, hologram_line_count, start_epoch_ms, end_epoch_ms,
                       enabled, archived, created_at, updated_at
                FROM clb_global_event_definitions
                WHERE event_id = ? AND archived = FALSE
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, eventId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }

                return new GlobalEventDefinitionRecord(
                        resultSet.getString("event_id"),
                        resultSet.getString("display_name"),
                        resultSet.getString("description"),
                        LeaderboardType.valueOf(resultSet.getString("stat_id")),
                        resultSet.getInt("hologram_line_count"),
                        resultSet.getLong("start_epoch_ms"),
                        resultSet.getLong("end_epoch_ms"),
                        resultSet.getBoolean("enabled"),
                        resultSet.getBoolean("archived"),
                        resultSet.getLong("created_at"),
                        resultSet.getLong("updated_at")
                );
            }
        }
    }

    /**
     * First positive value wins: createdAt, then fallback, then the clock. For example, (0, 500)
     * gives 500 and (0, 0) gives the current time.
     */
    private long normalizeCreatedAt(long createdAtEpochMs, long fallbackEpochMs) {
        if (createdAtEpochMs > 0L) {
            return createdAtEpochMs;
        }
        if (fallbackEpochMs > 0L) {
            return fallbackEpochMs;
        }
        return System.currentTimeMillis();
    }

    /**
     * Ties on total are broken by player name ascending, so the same data always yields the same
     * order; LIMIT caps the rows at maxEntries.
     */
    private List<LeaderboardEntry> queryPermanentEntries(Connection connection, LeaderboardType type, int maxEntries) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT player_uuid, latest_player_name, total
                FROM clb_global_stat_totals
                WHERE stat_id = ?
                ORDER BY total DESC, latest_player_name ASC
                LIMIT ?
                """)) {
            statement.setString(1, type.name());
            statement.setInt(2, maxEntries);
            return readEntries(statement);
        }
    }

    /**
     * Same ranking as the permanent query, restricted to one event and stat pair.
     */
    private List<LeaderboardEntry> queryEventEntries(
            Connection connection,
            String eventId,
            LeaderboardType type,
            int maxEntries
    ) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT player_uuid, latest_player_name, total
                FROM clb_global_event_stat_totals
                WHERE event_id = ? AND stat_id = ?
                ORDER BY total DESC, latest_player_name ASC
                LIMIT ?
                """)) {
            statement.setString(1, eventId);
            statement.setString(2, type.name());
            statement.setInt(3, maxEntries);
            return readEntries(statement);
        }
    }

    /**
     * The PostgreSQL driver returns uuid columns as java.util.UUID, which the cast relies on.
     * Negative totals are clamped to zero before wrapping in BigInteger, for example -5 becomes 0.
     * The list returned is unmodifiable.
     */
    private List<LeaderboardEntry> readEntries(PreparedStatement statement) throws SQLException {
        List<LeaderboardEntry> entries = new ArrayList<>();

        try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                UUID playerUuid = (UUID) resultSet.getObject("player_uuid");
                String playerName = resultSet.getString("latest_player_name");
                long total = resultSet.getLong("total");
                entries.add(new LeaderboardEntry(playerUuid, playerName, BigInteger.valueOf(Math.max(0L, total))));
            }
        }

        return List.copyOf(entries);
    }

    /**
     * EnumSet drops repeats, so each permanent type is queried once however many increments it
     * has.
     */
    private static Set<LeaderboardType> collectPermanentTypes(List<PendingStatIncrement> batch) {
        Set<LeaderboardType> types = EnumSet.noneOf(LeaderboardType.class);
        for (PendingStatIncrement increment : batch) {
            if (!increment.isEventScoped()) {
                types.add(increment.type());
            }
        }
        return types;
    }

    /**
     * Outcome of flush: snapshots of the touched permanent types, an always-empty event map, all
     * non-archived definitions and an optional duplicate warning.
     */
    record FlushResult(
            Map<LeaderboardType, LeaderboardSnapshot> permanentSnapshots,
            Map<String, LeaderboardSnapshot> eventSnapshots,
            List<GlobalEventDefinitionRecord> eventDefinitions,
            DuplicateServerWarning duplicateServerWarning
    ) {
    }

    /**
     * Same shape as FlushResult; loadSnapshots builds it with a null warning that refresh then
     * replaces.
     */
    record RefreshResult(
            Map<LeaderboardType, LeaderboardSnapshot> permanentSnapshots,
            Map<String, LeaderboardSnapshot> eventSnapshots,
            List<GlobalEventDefinitionRecord> eventDefinitions,
            DuplicateServerWarning duplicateServerWarning
    ) {
    }

    /**
     * Raised when another token heartbeated this server id within two minutes; the time is that
     * other instance's last heartbeat.
     */
    record DuplicateServerWarning(String serverId, long lastSeenAtEpochMs) {
    }

    /**
     * existed is false only when no definition row was found; purged is true only after both
     * deletes committed.
     */
    record PurgeResult(boolean existed, boolean purged) {
    }
}
