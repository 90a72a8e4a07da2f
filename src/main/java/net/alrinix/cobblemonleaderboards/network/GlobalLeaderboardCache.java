/*
 * Keeps in-memory leaderboard snapshots, plus the time of the last successful refresh. Permanent
 * snapshots are keyed by leaderboard type; event snapshots and their global definitions are keyed
 * by event id. The put methods quietly drop null values and null or blank ids, so a null from a
 * getter means nothing is cached. Event ids are matched case-sensitively here, unlike in
 * GlobalEventDefinitionRecord.matches. The maps are plain EnumMap and HashMap with no locking.
 */
package net.alrinix.cobblemonleaderboards.network;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardSnapshot;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;

public final class GlobalLeaderboardCache {
    private final Map<LeaderboardType, LeaderboardSnapshot> permanentSnapshots = new EnumMap<>(LeaderboardType.class);
    private final Map<String, LeaderboardSnapshot> eventSnapshots = new HashMap<>();
    private final Map<String, GlobalEventDefinitionRecord> eventDefinitions = new HashMap<>();
    /**
     * Stays 0 until markSuccessfulRefresh is first called.
     */
    private long lastSuccessfulRefreshEpochMs;

    public LeaderboardSnapshot getPermanent(LeaderboardType type) {
        return permanentSnapshots.get(type);
    }

    public void putPermanent(LeaderboardType type, LeaderboardSnapshot snapshot) {
        // The null checks matter because EnumMap.put throws on a null key. getPermanent and
        // hasPermanent simply return null or false for a null type.
        if (type != null && snapshot != null) {
            permanentSnapshots.put(type, snapshot);
        }
    }

    public boolean hasPermanent(LeaderboardType type) {
        return permanentSnapshots.containsKey(type);
    }

    public LeaderboardSnapshot getEvent(String eventId) {
        return eventSnapshots.get(eventId);
    }

    public void putEvent(String eventId, LeaderboardSnapshot snapshot) {
        // Blank ids are refused as well as null ones, so an empty string never becomes an event
        // key.
        if (eventId != null && !eventId.isBlank() && snapshot != null) {
            eventSnapshots.put(eventId, snapshot);
        }
    }

    public boolean hasEvent(String eventId) {
        return eventSnapshots.containsKey(eventId);
    }

    public GlobalEventDefinitionRecord getEventDefinition(String eventId) {
        return eventDefinitions.get(eventId);
    }

    public void putEventDefinition(GlobalEventDefinitionRecord record) {
        if (record != null && record.eventId() != null && !record.eventId().isBlank()) {
            eventDefinitions.put(record.eventId(), record);
        }
    }

    /**
     * Removes the snapshot and the definition together, so getEvent and getEventDefinition both
     * return null afterwards.
     */
    public void removeEvent(String eventId) {
        if (eventId != null && !eventId.isBlank()) {
            eventSnapshots.remove(eventId);
            eventDefinitions.remove(eventId);
        }
    }

    /**
     * Clears the map first, so any definition missing from records is dropped. A null argument
     * leaves no definitions at all. Event snapshots are not touched.
     */
    public void replaceEventDefinitions(Iterable<GlobalEventDefinitionRecord> records) {
        eventDefinitions.clear();
        if (records == null) {
            return;
        }
        for (GlobalEventDefinitionRecord record : records) {
            putEventDefinition(record);
        }
    }

    public long lastSuccessfulRefreshEpochMs() {
        return lastSuccessfulRefreshEpochMs;
    }

    public void markSuccessfulRefresh(long epochMs) {
        lastSuccessfulRefreshEpochMs = epochMs;
    }
}
