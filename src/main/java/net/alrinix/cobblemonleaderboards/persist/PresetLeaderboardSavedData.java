/*
 * Holds the world's preset-sourced leaderboard definitions and, per preset id, the version last
 * applied, and saves both into the world's saved data as two compound lists. get loads or creates
 * the single instance under STORAGE_KEY in the overworld's data storage. If that instance has no
 * definitions and no versions, get fills it from PresetLeaderboardPlacementJsonStore. The instance
 * mutators only flag the data dirty, and the JSON store is written only by markDirty and by that
 * fill-in, so callers that change the data call markDirty(server) to pass the change on to it.
 */
package net.alrinix.cobblemonleaderboards.persist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class PresetLeaderboardSavedData extends SavedData {

    public static final String STORAGE_KEY = "cobblemon_leaderboards_preset";

    private final List<LeaderboardDefinition> leaderboards = new ArrayList<>();
    /**
     * Insertion order is kept, so save writes version entries in the order they were first
     * recorded; lookups here match preset ids case-sensitively, unlike the definition matching
     * below.
     */
    private final Map<String, String> appliedVersions = new LinkedHashMap<>();

    public List<LeaderboardDefinition> getLeaderboards() {
        return Collections.unmodifiableList(leaderboards);
    }

    public String getAppliedVersion(String presetId) {
        return appliedVersions.get(presetId);
    }

    public Map<String, String> getAppliedVersions() {
        return Collections.unmodifiableMap(appliedVersions);
    }

    /**
     * A null or blank preset id is ignored without flagging dirty, and a null or blank version
     * removes the entry, so no blank version is stored through this method.
     */
    public void setAppliedVersion(String presetId, String version) {
        if (presetId == null || presetId.isBlank()) {
            return;
        }
        if (version == null || version.isBlank()) {
            this.appliedVersions.remove(presetId);
        } else {
            this.appliedVersions.put(presetId, version);
        }
        this.setDirty();
    }

    public void add(LeaderboardDefinition def) {
        this.leaderboards.add(def);
        this.setDirty();
    }

    /**
     * Removes every definition whose key matches ignoring case, not just the first, and flags
     * dirty only when something was removed.
     */
    public boolean remove(String key) {
        boolean removed = this.leaderboards.removeIf(lb -> lb.key.equalsIgnoreCase(key));
        if (removed) this.setDirty();
        return removed;
    }

    public LeaderboardDefinition findByKey(String key) {
        for (LeaderboardDefinition def : this.leaderboards) {
            if (def.key.equalsIgnoreCase(key)) return def;
        }
        return null;
    }

    /**
     * presetId must not be null, and definitions with a null sourcePresetId never match; the
     * result is a new list, so changing it leaves the stored definitions alone.
     */
    public List<LeaderboardDefinition> findByPresetId(String presetId) {
        List<LeaderboardDefinition> result = new ArrayList<>();
        for (LeaderboardDefinition def : this.leaderboards) {
            if (presetId.equalsIgnoreCase(def.sourcePresetId)) {
                result.add(def);
            }
        }
        return result;
    }

    /**
     * Example: with presetId "starter", every definition whose sourcePresetId is "starter" or
     * "STARTER" is dropped, the replacements are appended at the end, and the version is recorded
     * under "starter" as given, or removed if it is blank.
     */
    public void replaceAllForPreset(String presetId, String version, List<LeaderboardDefinition> replacements) {
        this.leaderboards.removeIf(def -> presetId.equalsIgnoreCase(def.sourcePresetId));
        this.leaderboards.addAll(replacements);
        this.setAppliedVersion(presetId, version);
        this.setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (LeaderboardDefinition def : this.leaderboards) {
            list.add(def.toTag());
        }
        tag.put("leaderboards", list);

        ListTag versions = new ListTag();
        for (Map.Entry<String, String> entry : this.appliedVersions.entrySet()) {
            CompoundTag versionTag = new CompoundTag();
            versionTag.putString("presetId", entry.getKey());
            versionTag.putString("version", entry.getValue());
            versions.add(versionTag);
        }
        tag.put("appliedVersions", versions);
        return tag;
    }

    /**
     * A missing list reads as empty and a missing string field reads as empty, so version entries
     * lacking either field are dropped by the blank check below.
     */
    public static PresetLeaderboardSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        PresetLeaderboardSavedData data = new PresetLeaderboardSavedData();
        ListTag list = tag.getList("leaderboards", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            data.leaderboards.add(LeaderboardDefinition.fromTag(list.getCompound(i)));
        }
        ListTag versions = tag.getList("appliedVersions", Tag.TAG_COMPOUND);
        for (int i = 0; i < versions.size(); i++) {
            CompoundTag versionTag = versions.getCompound(i);
            String presetId = versionTag.getString("presetId");
            String version = versionTag.getString("version");
            if (!presetId.isBlank() && !version.isBlank()) {
                data.appliedVersions.put(presetId, version);
            }
        }
        return data;
    }

    public static PresetLeaderboardSavedData get(MinecraftServer server) {
        PresetLeaderboardSavedData data = server.overworld().getDataStorage().computeIfAbsent(
                // The mod's own data passes no fixer type, so no game data fix runs on it.
                new Factory<>(PresetLeaderboardSavedData::new, PresetLeaderboardSavedData::load, null),
                STORAGE_KEY
        );
        // Runs on every call but only acts while both collections are empty, so a world with
        // nothing in the JSON store reads that store again on each later call.
        hydrateFromWorldJsonIfEmpty(server, data);
        return data;
    }

    public static void markDirty(MinecraftServer server) {
        PresetLeaderboardSavedData data = get(server);
        data.setDirty();
        syncJson(server, data);
    }

    private static void syncJson(MinecraftServer server, PresetLeaderboardSavedData data) {
        PresetLeaderboardPlacementJsonStore.write(server, data.leaderboards, data.appliedVersions);
    }

    /**
     * After copying each preset file's definitions and version in, writing them back and flagging
     * dirty makes the next world save persist what was read.
     */
    private static void hydrateFromWorldJsonIfEmpty(MinecraftServer server, PresetLeaderboardSavedData data) {
        if (!data.leaderboards.isEmpty() || !data.appliedVersions.isEmpty()) {
            return;
        }

        for (PresetLeaderboardPlacementJsonStore.PresetFile presetFile : PresetLeaderboardPlacementJsonStore.read(server)) {
            data.leaderboards.addAll(presetFile.definitions());
            data.appliedVersions.put(presetFile.presetId(), presetFile.version());
        }

        if (!data.leaderboards.isEmpty() || !data.appliedVersions.isEmpty()) {
            syncJson(server, data);
            data.setDirty();
        }
    }
}
