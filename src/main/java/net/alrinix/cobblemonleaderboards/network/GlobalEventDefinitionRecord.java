/*
 * Holds a fixed copy of an event leaderboard definition for the global view. It is built from an
 * EventLeaderboardDefinition and later compared back against one. Both factories leave the
 * description empty and stamp the caller's update time. matches tells whether a global definition
 * still equals this copy.
 */
package net.alrinix.cobblemonleaderboards.network;

import net.alrinix.cobblemonleaderboards.event.EventLeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;

public record GlobalEventDefinitionRecord(
        String eventId,
        String displayName,
        String description,
        LeaderboardType type,
        int hologramLineCount,
        long startEpochMs,
        long endEpochMs,
        boolean enabled,
        boolean archived,
        long createdAtEpochMs,
        long updatedAtEpochMs
) {
    /**
     * A null or blank display name falls back to the event id, and a null description becomes
     * empty. So displayName is non-null whenever eventId is, which matches relies on when it calls
     * displayName.equals.
     */
    public GlobalEventDefinitionRecord {
        displayName = displayName == null || displayName.isBlank() ? eventId : displayName;
        description = description == null ? "" : description;
    }

    /**
     * Copies the definition as a live record: archived is false and enabled is taken from the
     * definition.
     */
    public static GlobalEventDefinitionRecord from(EventLeaderboardDefinition definition, long updatedAtEpochMs) {
        return new GlobalEventDefinitionRecord(
                definition.id,
                definition.displayName,
                "",
                definition.type,
                definition.hologramLineCount,
                definition.startEpochMs,
                definition.endEpochMs,
                definition.enabled,
                false,
                definition.createdAtEpochMs,
                updatedAtEpochMs
        );
    }

    /**
     * Makes the same copy but forces enabled false and archived true, so matches returns false for
     * every record built here.
     */
    public static GlobalEventDefinitionRecord archivedFrom(EventLeaderboardDefinition definition, long updatedAtEpochMs) {
        return new GlobalEventDefinitionRecord(
                definition.id,
                definition.displayName,
                "",
                definition.type,
                definition.hologramLineCount,
                definition.startEpochMs,
                definition.endEpochMs,
                false,
                true,
                definition.createdAtEpochMs,
                updatedAtEpochMs
        );
    }

    /**
     * Compares field by field, leaving out description and updatedAtEpochMs. The id is compared
     * ignoring case, while the display name must match exactly. The result is false for a null
     * definition, a scope other than GLOBAL, or an archived record.
     */
    public boolean matches(EventLeaderboardDefinition definition) {
        return definition != null
                && definition.scope == LeaderboardScope.GLOBAL
                && eventId.equalsIgnoreCase(definition.id)
                && displayName.equals(definition.displayName)
                && type == definition.type
                && hologramLineCount == definition.hologramLineCount
                && startEpochMs == definition.startEpochMs
                && endEpochMs == definition.endEpochMs
                && enabled == definition.enabled
                && !archived
                && createdAtEpochMs == definition.createdAtEpochMs;
    }
}
