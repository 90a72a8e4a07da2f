/*
 * Applies config preset files to the preset-owned leaderboards of this world. Each file whose
 * version differs from the one recorded as applied for its preset id has the displays of that
 * preset's current boards removed, and its definitions, tagged with preset id and version, replace
 * them. A definition whose key belongs to a manual board, or is suppressed in this world, is
 * skipped with a log line. The preset data is marked dirty once at the end if any file was
 * applied.
 */
package net.alrinix.cobblemonleaderboards.persist;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.display.DisplayManager;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.service.LeaderboardService;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Applies editable config preset files on top of preset-owned leaderboards.
 */
public final class PresetLeaderboardManager {

    private PresetLeaderboardManager() {
    }

    public static void applyConfiguredPresets(MinecraftServer server) {
        PresetLeaderboardSavedData presetData = PresetLeaderboardSavedData.get(server);
        LeaderboardSavedData manualData = LeaderboardSavedData.get(server);
        boolean changed = false;

        for (ConfigPresetLeaderboardStore.ConfigPresetFile file : ConfigPresetLeaderboardStore.readAll()) {
            String presetId = file.presetId();
            String appliedVersion = presetData.getAppliedVersion(presetId);
            // Objects.equals treats two nulls as equal; any other difference, higher or lower,
            // reapplies the file.
            if (Objects.equals(appliedVersion, file.version())) {
                continue;
            }

            List<LeaderboardDefinition> oldDefs = presetData.findByPresetId(presetId);
            // Display entities are removed while the old definitions are still at hand; when no
            // level resolves for one, its entities are left as they are.
            for (LeaderboardDefinition oldDef : oldDefs) {
                ServerLevel level = LeaderboardService.get().resolveLevel(server, oldDef);
                if (level != null) {
                    DisplayManager.removeAll(level, oldDef);
                }
            }

            List<LeaderboardDefinition> replacements = new ArrayList<>();
            for (LeaderboardDefinition def : file.definitions()) {
                // Manual boards win, matched ignoring case.
                if (manualData.findByKey(def.key) != null) {
                    CobblemonLeaderboards.LOGGER.warn(
                            "Skipping preset leaderboard '{}' from '{}' because a manual leaderboard with the same id already exists.",
                            def.key, file.path());
                    continue;
                }
                if (manualData.isSuppressed(def.key)) {
                    CobblemonLeaderboards.LOGGER.info(
                            "Skipping preset leaderboard '{}' from '{}' because it was explicitly removed in this world.",
                            def.key, file.path());
                    continue;
                }
                // Each kept definition is tagged with this preset's id and the file's version.
                replacements.add(def.withPresetSource(presetId, file.version()));
            }

            // Called even when every board was skipped, so the file's version is still passed
            // along with an empty list.
            presetData.replaceAllForPreset(presetId, file.version(), replacements);
            changed = true;
            CobblemonLeaderboards.LOGGER.info(
                    "Applied preset leaderboard file '{}' for '{}' version {} with {} board(s).",
                    file.path().getFileName(), presetId, file.version(), replacements.size());
        }

        if (changed) {
            // One markDirty covers all applied files.
            PresetLeaderboardSavedData.markDirty(server);
        }
    }
}
