/*
 * Immutable connection settings for the optional network database. normalized() returns a cleaned
 * copy, with trimmed fields, a fallback server id and the refresh minimum applied, and the check
 * methods inspect the values without altering the record.
 */
package net.alrinix.cobblemonleaderboards.config;

public record NetworkDatabaseConfig(
    boolean enabled,
    String jdbcUrl,
    String username,
    String password,
    String serverId,
    int refreshSeconds
) {
    public static final int DEFAULT_REFRESH_SECONDS = 30;
    /**
     * normalized raises any lower value to this, so a refreshSeconds of 10 becomes 30.
     */
    public static final int MIN_REFRESH_SECONDS = 30;

    public static NetworkDatabaseConfig disabled() {
        return new NetworkDatabaseConfig(false, "", "", "", "server_1", DEFAULT_REFRESH_SECONDS);
    }

    /**
     * The password is only null-replaced and keeps any surrounding spaces, unlike the trimmed URL
     * and username.
     */
    public NetworkDatabaseConfig normalized() {
        return new NetworkDatabaseConfig(
            enabled,
            safeTrim(jdbcUrl),
            safeTrim(username),
            password == null ? "" : password,
            safeServerId(serverId),
            Math.max(MIN_REFRESH_SECONDS, refreshSeconds)
        );
    }

    public boolean hasRequiredFields() {
        NetworkDatabaseConfig normalized = normalized();
        return !normalized.jdbcUrl().isBlank()
            && !normalized.username().isBlank()
            && !normalized.serverId().isBlank();
    }

    public boolean hasValidJdbcUrl() {
        String normalized = safeTrim(jdbcUrl).toLowerCase();
        return normalized.startsWith("jdbc:postgresql://");
    }

    private static String safeServerId(String raw) {
        String value = safeTrim(raw);
        return value.isBlank() ? "server_1" : value;
    }

    private static String safeTrim(String raw) {
        return raw == null ? "" : raw.trim();
    }
}
