/*
 * Keeps the leaderboard settings in volatile static fields, fills and upgrades a Properties map,
 * and turns that map into those settings. migrateProperties, or ensureDefaults which wraps it,
 * mutates the map by stamping the schema version, copying legacy network keys and adding defaults
 * for missing keys. apply then parses each key with a fallback and passes the value to setters
 * that clamp it to the MIN constants. Readers use the accessors and the derived millisecond or
 * tick values. reload runs whatever handler was installed through setReloadHandler, and the
 * formatters are standalone helpers for display text.
 */
package net.alrinix.cobblemonleaderboards.config;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public final class LeaderboardsConfig {

    /**
     * Stored under config_version, and migrateProperties treats a map without that key, or with an
     * unparsable value, as version 1.
     */
    public static final int CURRENT_CONFIG_SCHEMA_VERSION = 2;
    public static final int DEFAULT_REFRESH_INTERVAL_MINUTES = 5;
    public static final int MIN_REFRESH_INTERVAL_MINUTES = 1;
    public static final int DEFAULT_HOLOGRAM_FOOTER_REFRESH_SECONDS = 30;
    public static final int MIN_HOLOGRAM_FOOTER_REFRESH_SECONDS = 5;
    public static final int DEFAULT_PREVIEW_DURATION_SECONDS = 90;
    public static final int MIN_PREVIEW_DURATION_SECONDS = 15;
    private static final String NETWORK_ENABLED_KEY = "network_database.enabled";
    private static final String NETWORK_JDBC_URL_KEY = "network_database.jdbc_url";
    private static final String NETWORK_USERNAME_KEY = "network_database.username";
    private static final String NETWORK_PASSWORD_KEY = "network_database.password";
    private static final String NETWORK_SERVER_ID_KEY = "network_database.server_id";
    private static final String NETWORK_REFRESH_SECONDS_KEY = "network_database.refresh_seconds";
    private static final String CONFIG_VERSION_KEY = "config_version";

    /**
     * Volatile so a value stored by apply on one thread is visible to readers on other threads;
     * each setter clamps before storing, so reads never fall below the matching MIN constant.
     */
    private static volatile int refreshIntervalMinutes = DEFAULT_REFRESH_INTERVAL_MINUTES;
    private static volatile int hologramFooterRefreshSeconds = DEFAULT_HOLOGRAM_FOOTER_REFRESH_SECONDS;
    private static volatile int previewDurationSeconds = DEFAULT_PREVIEW_DURATION_SECONDS;
    /**
     * Starts as the disabled config, so networkDatabase() returns a non-null value even before
     * apply has run.
     */
    private static volatile NetworkDatabaseConfig networkDatabaseConfig = NetworkDatabaseConfig.disabled();
    /**
     * A no-op by default, so reload does nothing until a handler is installed.
     */
    private static volatile Consumer<MinecraftServer> reloadHandler = server -> {};

    private LeaderboardsConfig() {}

    /**
     * Builds a fresh map with every key at the same default that migrateProperties would fill in
     * for that key if it were missing.
     */
    public static Properties createDefaultProperties() {
        Properties props = new Properties();
        props.setProperty(CONFIG_VERSION_KEY, Integer.toString(CURRENT_CONFIG_SCHEMA_VERSION));
        props.setProperty("refresh_interval_minutes", Integer.toString(DEFAULT_REFRESH_INTERVAL_MINUTES));
        props.setProperty("hologram_footer_refresh_seconds", Integer.toString(DEFAULT_HOLOGRAM_FOOTER_REFRESH_SECONDS));
        props.setProperty("preview_duration_seconds", Integer.toString(DEFAULT_PREVIEW_DURATION_SECONDS));
        props.setProperty(NETWORK_ENABLED_KEY, "false");
        props.setProperty(NETWORK_JDBC_URL_KEY, "jdbc:postgresql://localhost:5432/cobblemon_leaderboards");
        props.setProperty(NETWORK_USERNAME_KEY, "");
        props.setProperty(NETWORK_PASSWORD_KEY, "");
        props.setProperty(NETWORK_SERVER_ID_KEY, "server_1");
        props.setProperty(NETWORK_REFRESH_SECONDS_KEY, Integer.toString(NetworkDatabaseConfig.DEFAULT_REFRESH_SECONDS));
        return props;
    }

    /**
     * True when migration added, copied or re-stamped any key, meaning the map now differs from
     * what was passed in.
     */
    public static boolean ensureDefaults(Properties props) {
        return migrateProperties(props).changed();
    }

    /**
     * Mutates props in place; fromVersion is read before the version key is overwritten, so the
     * result reports the schema the map had on entry.
     */
    public static ConfigMigrationResult migrateProperties(Properties props) {
        int fromVersion = parseInt(props, CONFIG_VERSION_KEY, 1);
        List<String> addedKeys = new ArrayList<>();
        List<String> migratedKeys = new ArrayList<>();
        boolean changed = false;

        // A missing version key counts as added, while an older number counts as migrated; a
        // number above the current version is left unchanged. For example, config_version=1
        // becomes 2 and migratedKeys gets "config_version=2".
        if (!props.containsKey(CONFIG_VERSION_KEY)) {
            props.setProperty(CONFIG_VERSION_KEY, Integer.toString(CURRENT_CONFIG_SCHEMA_VERSION));
            addedKeys.add(CONFIG_VERSION_KEY);
            changed = true;
        } else if (fromVersion < CURRENT_CONFIG_SCHEMA_VERSION) {
            props.setProperty(CONFIG_VERSION_KEY, Integer.toString(CURRENT_CONFIG_SCHEMA_VERSION));
            migratedKeys.add(CONFIG_VERSION_KEY + "=" + CURRENT_CONFIG_SCHEMA_VERSION);
            changed = true;
        }

        changed |= ensureProperty(props, "refresh_interval_minutes", DEFAULT_REFRESH_INTERVAL_MINUTES, addedKeys);
        changed |= ensureProperty(props, "hologram_footer_refresh_seconds", DEFAULT_HOLOGRAM_FOOTER_REFRESH_SECONDS, addedKeys);
        changed |= ensureProperty(props, "preview_duration_seconds", DEFAULT_PREVIEW_DURATION_SECONDS, addedKeys);

        // Legacy keys must be copied before the network defaults below are filled, otherwise
        // ensureProperty would create the current key first and the legacy value would then be
        // skipped.
        changed |= migrateLegacyProperty(props, "network_db_enabled", NETWORK_ENABLED_KEY, migratedKeys);
        changed |= migrateLegacyProperty(props, "network_jdbc_url", NETWORK_JDBC_URL_KEY, migratedKeys);
        changed |= migrateLegacyProperty(props, "network_username", NETWORK_USERNAME_KEY, migratedKeys);
        changed |= migrateLegacyProperty(props, "network_password", NETWORK_PASSWORD_KEY, migratedKeys);
        changed |= migrateLegacyProperty(props, "network_server_id", NETWORK_SERVER_ID_KEY, migratedKeys);
        changed |= migrateLegacyProperty(props, "network_refresh_seconds", NETWORK_REFRESH_SECONDS_KEY, migratedKeys);

        changed |= ensureProperty(props, NETWORK_ENABLED_KEY, false, addedKeys);
        changed |= ensureProperty(props, NETWORK_JDBC_URL_KEY, "jdbc:postgresql://localhost:5432/cobblemon_leaderboards", addedKeys);
        changed |= ensureProperty(props, NETWORK_USERNAME_KEY, "", addedKeys);
        changed |= ensureProperty(props, NETWORK_PASSWORD_KEY, "", addedKeys);
        changed |= ensureProperty(props, NETWORK_SERVER_ID_KEY, "server_1", addedKeys);
        changed |= ensureProperty(props, NETWORK_REFRESH_SECONDS_KEY, NetworkDatabaseConfig.DEFAULT_REFRESH_SECONDS, addedKeys);
        return new ConfigMigrationResult(changed, fromVersion, CURRENT_CONFIG_SCHEMA_VERSION, addedKeys, migratedKeys);
    }

    public record ConfigMigrationResult(
        boolean changed,
        int fromVersion,
        int toVersion,
        List<String> addedKeys,
        List<String> migratedKeys
    ) {
        /**
         * Also true for a map that had no version key, since that reads as version 1; changed can
         * be true without this when only keys were added.
         */
        public boolean upgradedSchema() {
            return fromVersion < toVersion;
        }
    }

    /**
     * Each integer falls back to its default when missing or non-numeric, then the setter clamps
     * it. For example, refresh_interval_minutes=0 parses to 0 and is stored as 1, while "abc"
     * yields 5. A missing JDBC URL becomes an empty string here, not the localhost URL used when
     * filling defaults.
     */
    public static void apply(Properties props) {
        setRefreshIntervalMinutes(parseInt(props, "refresh_interval_minutes", DEFAULT_REFRESH_INTERVAL_MINUTES));
        setHologramFooterRefreshSeconds(parseInt(props, "hologram_footer_refresh_seconds", DEFAULT_HOLOGRAM_FOOTER_REFRESH_SECONDS));
        setPreviewDurationSeconds(parseInt(props, "preview_duration_seconds", DEFAULT_PREVIEW_DURATION_SECONDS));
        setNetworkDatabaseConfig(new NetworkDatabaseConfig(
            parseBoolean(props, NETWORK_ENABLED_KEY, false),
            props.getProperty(NETWORK_JDBC_URL_KEY, ""),
            props.getProperty(NETWORK_USERNAME_KEY, ""),
            props.getProperty(NETWORK_PASSWORD_KEY, ""),
            props.getProperty(NETWORK_SERVER_ID_KEY, "server_1"),
            parseInt(props, NETWORK_REFRESH_SECONDS_KEY, NetworkDatabaseConfig.DEFAULT_REFRESH_SECONDS)
        ));
    }

    public static void setReloadHandler(Consumer<MinecraftServer> handler) {
        // Passing null restores the no-op handler, so reload never calls a null consumer.
        reloadHandler = handler == null ? server -> {} : handler;
    }

    public static void reload(MinecraftServer server) {
        reloadHandler.accept(server);
    }

    public static int refreshIntervalMinutes() {
        return refreshIntervalMinutes;
    }

    /**
     * The long literal forces long arithmetic, so the default 5 minutes gives 300000 ms.
     */
    public static long refreshIntervalMs() {
        return refreshIntervalMinutes * 60_000L;
    }

    public static void setRefreshIntervalMinutes(int minutes) {
        refreshIntervalMinutes = Math.max(MIN_REFRESH_INTERVAL_MINUTES, minutes);
    }

    public static int hologramFooterRefreshSeconds() {
        return hologramFooterRefreshSeconds;
    }

    /**
     * A Minecraft server runs at 20 ticks per second, so the default 30 seconds gives 600 ticks.
     */
    public static int hologramFooterRefreshTicks() {
        return hologramFooterRefreshSeconds * 20;
    }

    public static void setHologramFooterRefreshSeconds(int seconds) {
        hologramFooterRefreshSeconds = Math.max(MIN_HOLOGRAM_FOOTER_REFRESH_SECONDS, seconds);
    }

    public static int previewDurationSeconds() {
        return previewDurationSeconds;
    }

    public static long previewDurationMs() {
        // The long literal forces long arithmetic, so the default 90 seconds gives 90000 ms.
        return previewDurationSeconds * 1000L;
    }

    public static void setPreviewDurationSeconds(int seconds) {
        previewDurationSeconds = Math.max(MIN_PREVIEW_DURATION_SECONDS, seconds);
    }

    public static NetworkDatabaseConfig networkDatabase() {
        return networkDatabaseConfig;
    }

    public static void setNetworkDatabaseConfig(NetworkDatabaseConfig config) {
        // null stores the disabled config; otherwise the normalized copy is stored, so readers
        // always see trimmed fields, a non-blank server id and the refresh minimum.
        networkDatabaseConfig = config == null
            ? NetworkDatabaseConfig.disabled()
            : config.normalized();
    }

    /**
     * Negative input is treated as zero, and the output shows at most the two largest units,
     * dropping the second one when it is zero. For example, 3725000 ms is 3725 s, which is 62
     * minutes and 1 hour, so it formats as "1h 2m" and the remaining 5 seconds are not shown.
     */
    public static String formatDurationMs(long ms) {
        if (ms < 0L) {
            ms = 0L;
        }
        long totalSeconds = ms / 1000L;
        long seconds = totalSeconds % 60L;
        long minutes = totalSeconds / 60L;
        long hours = minutes / 60L;
        long days = hours / 24L;

        if (days > 0L) {
            long remHours = hours % 24L;
            return remHours > 0L ? days + "d " + remHours + "h" : days + "d";
        }
        if (hours > 0L) {
            long remMin = minutes % 60L;
            return remMin > 0L ? hours + "h " + remMin + "m" : hours + "h";
        }
        if (minutes > 0L) {
            return seconds > 0L ? minutes + "m " + seconds + "s" : minutes + "m";
        }
        return seconds + "s";
    }

    /**
     * Picks units the same way as formatDurationMs but leaves no space between them. For example,
     * 90000 ms is 1 minute and 30 seconds, giving "1m30s", and 86400000 ms gives "1d".
     */
    public static String formatCompactDurationMs(long ms) {
        if (ms < 0L) {
            ms = 0L;
        }
        long totalSeconds = ms / 1000L;
        long seconds = totalSeconds % 60L;
        long totalMinutes = totalSeconds / 60L;
        long minutes = totalMinutes % 60L;
        long totalHours = totalMinutes / 60L;
        long hours = totalHours % 24L;
        long days = totalHours / 24L;

        if (days > 0L) {
            return hours > 0L ? days + "d" + hours + "h" : days + "d";
        }
        if (totalHours > 0L) {
            return minutes > 0L ? totalHours + "h" + minutes + "m" : totalHours + "h";
        }
        if (totalMinutes > 0L) {
            return seconds > 0L ? totalMinutes + "m" + seconds + "s" : totalMinutes + "m";
        }
        return Math.max(0L, totalSeconds) + "s";
    }

    /**
     * Formats to the minute in the JVM's default time zone and builds a new formatter on each
     * call.
     */
    public static String formatTimestamp(long epochMs) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(epochMs));
    }

    private static boolean ensureProperty(Properties props, String key, int defaultValue) {
        return ensureProperty(props, key, defaultValue, null);
    }

    /**
     * Only absence of the key triggers the default; an existing empty or invalid value is left
     * untouched and is reported neither as added nor as changed.
     */
    private static boolean ensureProperty(Properties props, String key, int defaultValue, List<String> addedKeys) {
        if (props.containsKey(key)) {
            return false;
        }
        props.setProperty(key, Integer.toString(defaultValue));
        if (addedKeys != null) {
            addedKeys.add(key);
        }
        return true;
    }

    /**
     * Surrounding whitespace is trimmed; an empty value, a decimal or a number outside int range
     * throws NumberFormatException and yields the default.
     */
    private static int parseInt(Properties props, String key, int defaultValue) {
        String raw = props.getProperty(key);
        if (raw == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private static boolean ensureProperty(Properties props, String key, boolean defaultValue) {
        return ensureProperty(props, key, defaultValue, null);
    }

    private static boolean ensureProperty(Properties props, String key, boolean defaultValue, List<String> addedKeys) {
        if (props.containsKey(key)) {
            return false;
        }
        props.setProperty(key, Boolean.toString(defaultValue));
        if (addedKeys != null) {
            addedKeys.add(key);
        }
        return true;
    }

    private static boolean ensureProperty(Properties props, String key, String defaultValue) {
        return ensureProperty(props, key, defaultValue, null);
    }

    private static boolean ensureProperty(Properties props, String key, String defaultValue, List<String> addedKeys) {
        if (props.containsKey(key)) {
            return false;
        }
        props.setProperty(key, defaultValue);
        if (addedKeys != null) {
            addedKeys.add(key);
        }
        return true;
    }

    // Copies a legacy key's value to its current key unless the current key is already set.
    private static boolean migrateLegacyProperty(Properties props, String legacyKey, String currentKey, List<String> migratedKeys) {
        if (!props.containsKey(legacyKey) || props.containsKey(currentKey)) {
            return false;
        }
        // The legacy key stays in the map, so on later runs the current key already exists and
        // this returns false.
        props.setProperty(currentKey, props.getProperty(legacyKey));
        if (migratedKeys != null) {
            migratedKeys.add(legacyKey + " -> " + currentKey);
        }
        return true;
    }

    /**
     * Any text other than "true", ignoring case, parses as false, so "yes" or "1" disables the
     * setting.
     */
    private static boolean parseBoolean(Properties props, String key, boolean defaultValue) {
        String raw = props.getProperty(key);
        if (raw == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(raw.trim());
    }
}
