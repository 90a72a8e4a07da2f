/*
 * Static entry point to the event leaderboard definitions. Each call fetches the server's
 * EventLeaderboardSavedData and delegates to it, so callers need only the MinecraftServer and
 * never keep the saved-data object.
 */
package net.alrinix.cobblemonleaderboards.event;

import java.util.List;

import net.minecraft.server.MinecraftServer;

public final class EventLeaderboardStorage {
    private EventLeaderboardStorage() {
    }

    public static List<EventLeaderboardDefinition> getAll(MinecraftServer server) {
        return EventLeaderboardSavedData.get(server).getLeaderboards();
    }

    public static EventLeaderboardDefinition findById(MinecraftServer server, String id) {
        return EventLeaderboardSavedData.get(server).findById(id);
    }

    public static EventLeaderboardDefinition findByDisplayKey(MinecraftServer server, String displayKey) {
        return EventLeaderboardSavedData.get(server).findByDisplayKey(displayKey);
    }

    public static boolean exists(MinecraftServer server, String id) {
        // True exactly when findById returns a definition for this id.
        return findById(server, id) != null;
    }

    public static boolean remove(MinecraftServer server, String id) {
        return EventLeaderboardSavedData.get(server).remove(id);
    }

    public static void markDirty(MinecraftServer server) {
        // Passes through to the saved data's own dirty marking, so the definitions are written on
        // the next world save.
        EventLeaderboardSavedData.markDirty(server);
    }
}
