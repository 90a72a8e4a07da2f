/*
 * Gives callers one view over the manual leaderboard data and the preset leaderboard data. Lookups
 * ask the manual store first, so a manual board shadows a preset board with the same key, and
 * getAll lists manual boards before presets. Removal first suppresses the key in the manual data,
 * then deletes the definition from whichever store owns it and marks the changed stores dirty.
 */
package net.alrinix.cobblemonleaderboards.persist;

import java.util.ArrayList;
import java.util.List;

import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.minecraft.server.MinecraftServer;

public final class LeaderboardStorage {

    private LeaderboardStorage() {
    }

    public static List<LeaderboardDefinition> getAll(MinecraftServer server) {
        List<LeaderboardDefinition> all = new ArrayList<>();
        // A new list is built, so callers can change it without touching either store.
        all.addAll(LeaderboardSavedData.get(server).getLeaderboards());
        all.addAll(PresetLeaderboardSavedData.get(server).getLeaderboards());
        return all;
    }

    public static LeaderboardDefinition findByKey(MinecraftServer server, String key) {
        LeaderboardDefinition manual = LeaderboardSavedData.get(server).findByKey(key);
        if (manual != null) {
            return manual;
        }
        return PresetLeaderboardSavedData.get(server).findByKey(key);
    }

    public static boolean exists(MinecraftServer server, String key) {
        return findByKey(server, key) != null;
    }

    public static boolean remove(MinecraftServer server, String key) {
        // Both stores compare keys ignoring case.
        LeaderboardDefinition def = findByKey(server, key);
        if (def == null) {
            return false;
        }

        LeaderboardSavedData savedData = LeaderboardSavedData.get(server);
        // Suppression is recorded even for preset boards, since applyConfiguredPresets and the
        // JSON hydration both skip suppressed keys and would otherwise bring the board back.
        savedData.suppressKey(key);
        if (def.isPresetManaged()) {
            boolean removed = PresetLeaderboardSavedData.get(server).remove(key);
            if (removed) {
                // Preset data is flagged for the removal and manual data because its suppressed
                // set changed; each markDirty also rewrites that store's JSON.
                PresetLeaderboardSavedData.markDirty(server);
                LeaderboardSavedData.markDirty(server);
            }
            return removed;
        }

        boolean removed = savedData.remove(key);
        if (removed) {
            LeaderboardSavedData.markDirty(server);
        }
        return removed;
    }

    public static void markDirty(MinecraftServer server, LeaderboardDefinition def) {
        // A null definition is treated as manual.
        if (def != null && def.isPresetManaged()) {
            PresetLeaderboardSavedData.markDirty(server);
            return;
        }
        LeaderboardSavedData.markDirty(server);
    }

    public static void markAllDirty(MinecraftServer server) {
        LeaderboardSavedData.markDirty(server);
        PresetLeaderboardSavedData.markDirty(server);
    }
}
