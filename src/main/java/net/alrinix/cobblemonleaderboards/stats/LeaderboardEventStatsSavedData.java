/*
 * Keeps per-player leaderboard event counters as one world-level saved-data record, held in the
 * overworld's data storage under a fixed key. Callers fetch the shared instance with get(server),
 * then look up or create a player's PlayerEventStats and change it through its increment and add
 * methods. On save, each player becomes a compound holding the UUID and the stats tag from toTag,
 * and loading reverses this through fromTag. Most counters are longs, but first-encounter and
 * nickname totals come from sets, so a repeat counts once.
 */
package net.alrinix.cobblemonleaderboards.stats;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class LeaderboardEventStatsSavedData extends SavedData {
    private static final String STORAGE_KEY = "cobblemon_leaderboards_event_stats";

    /**
     * Keyed by player UUID, it holds only players that getOrCreate has touched or that load read
     * back from disk.
     */
    private final Map<UUID, PlayerEventStats> playerStats = new HashMap<>();

    /**
     * Inserts a zeroed PlayerEventStats for an unseen player and returns the live instance, so
     * changes made to the result go straight into this map.
     */
    public PlayerEventStats getOrCreate(UUID playerId) {
        return this.playerStats.computeIfAbsent(playerId, ignored -> new PlayerEventStats());
    }

    /**
     * Unlike getOrCreate, this returns null for a player with no entry and never adds one.
     */
    public PlayerEventStats get(UUID playerId) {
        return this.playerStats.get(playerId);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag players = new ListTag();
        // Each entry becomes a {uuid, stats} compound, and HashMap iteration order is unspecified,
        // so the order of the saved list carries no meaning.
        for (Map.Entry<UUID, PlayerEventStats> entry : this.playerStats.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("uuid", entry.getKey());
            playerTag.put("stats", entry.getValue().toTag());
            players.add(playerTag);
        }
        tag.put("players", players);
        return tag;
    }

    public static LeaderboardEventStatsSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        LeaderboardEventStatsSavedData data = new LeaderboardEventStatsSavedData();
        // List entries of any other type are read as an empty list rather than failing.
        ListTag players = tag.getList("players", Tag.TAG_COMPOUND);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.getCompound(i);
            // Entries without a UUID are dropped, and if two entries share a UUID the later one
            // overwrites the earlier in the map.
            if (!playerTag.hasUUID("uuid")) {
                continue;
            }
            UUID uuid = playerTag.getUUID("uuid");
            // A missing stats compound reads as empty, which gives that player every counter at
            // zero.
            PlayerEventStats stats = PlayerEventStats.fromTag(playerTag.getCompound("stats"));
            data.playerStats.put(uuid, stats);
        }
        return data;
    }

    public static LeaderboardEventStatsSavedData get(MinecraftServer server) {
        // Returns the instance the overworld's storage already holds, or else loads it from disk
        // or builds an empty one with the constructor, so each call on the same server shares one
        // object.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        LeaderboardEventStatsSavedData::new,
                        LeaderboardEventStatsSavedData::load,
                        // The mod's own data passes no fixer type, so no game data fix runs on it.
                        null
                ),
                STORAGE_KEY
        );
    }

    /**
     * Holds the mutable counters for one player, persisted field by field through toTag and
     * fromTag under names matching the fields.
     */
    public static final class PlayerEventStats {
        private long eggsHatched;
        private long totalPokemonCaptured;
        private long shinyCaptured;
        private long perfectIvPokemonBred;
        private long hiddenAbilityPokemonBred;
        private long shinyPokemonBred;
        private long pvpBattlesWon;
        private long trainerBattlesWon;
        private long wildBattlesWon;
        private long pokemonFainted;
        /**
         * Counts wins since the last resetWinStreak, while bestWinStreak keeps the highest value
         * it has reached and a reset never lowers it.
         */
        private long currentWinStreak;
        private long bestWinStreak;
        private long legendaryEncounters;
        private long shinyEncounters;
        private long pokemonTraded;
        private long pokemonReleased;

        /**
         * These are sets rather than counters, so repeating the same encounter key or nicknaming
         * the same Pokemon UUID again adds nothing, and their sizes are the reported totals.
         */
        private final Set<String> firstEncounterKeys = new HashSet<>();
        private final Set<UUID> nicknamedPokemonIds = new HashSet<>();

        public long eggsHatched() { return this.eggsHatched; }
        public long totalPokemonCaptured() { return this.totalPokemonCaptured; }
        public long shinyCaptured() { return this.shinyCaptured; }
        public long perfectIvPokemonBred() { return this.perfectIvPokemonBred; }
        public long hiddenAbilityPokemonBred() { return this.hiddenAbilityPokemonBred; }
        public long shinyPokemonBred() { return this.shinyPokemonBred; }
        public long pvpBattlesWon() { return this.pvpBattlesWon; }
        public long trainerBattlesWon() { return this.trainerBattlesWon; }
        public long wildBattlesWon() { return this.wildBattlesWon; }
        /**
         * This total is derived, not stored: for example, 2 PvP, 5 trainer and 1 wild win give 8.
         */
        public long battlesWon() { return this.pvpBattlesWon + this.trainerBattlesWon + this.wildBattlesWon; }
        public long pokemonFainted() { return this.pokemonFainted; }
        public long bestWinStreak() { return this.bestWinStreak; }
        public long legendaryEncounters() { return this.legendaryEncounters; }
        public long shinyEncounters() { return this.shinyEncounters; }
        public long firstTimeEncounters() { return this.firstEncounterKeys.size(); }
        public long pokemonNicknamed() { return this.nicknamedPokemonIds.size(); }
        public long pokemonTraded() { return this.pokemonTraded; }
        public long pokemonReleased() { return this.pokemonReleased; }

        public void incrementEggsHatched() { this.eggsHatched++; }
        /**
         * Negative amounts are clamped to zero, so addTotalPokemonCaptured(-3) leaves the total
         * unchanged and these totals never drop.
         */
        public void addTotalPokemonCaptured(long amount) { this.totalPokemonCaptured += Math.max(0L, amount); }
        public void addShinyCaptured(long amount) { this.shinyCaptured += Math.max(0L, amount); }
        public void incrementPerfectIvPokemonBred() { this.perfectIvPokemonBred++; }
        public void incrementHiddenAbilityPokemonBred() { this.hiddenAbilityPokemonBred++; }
        public void incrementShinyPokemonBred() { this.shinyPokemonBred++; }
        /**
         * Each of the three win kinds also advances the streak, so every win counts toward
         * currentWinStreak whatever the battle type.
         */
        public void incrementPvpBattlesWon() { this.pvpBattlesWon++; incrementWinStreak(); }
        public void incrementTrainerBattlesWon() { this.trainerBattlesWon++; incrementWinStreak(); }
        public void incrementWildBattlesWon() { this.wildBattlesWon++; incrementWinStreak(); }
        public void incrementPokemonFainted() { this.pokemonFainted++; }
        public void incrementLegendaryEncounters() { this.legendaryEncounters++; }
        public void incrementShinyEncounters() { this.shinyEncounters++; }
        public void incrementPokemonTraded() { this.pokemonTraded++; }
        public void incrementPokemonReleased() { this.pokemonReleased++; }

        /**
         * Returns true only when the key is new, so callers can act on a real first encounter,
         * while a repeat returns false and leaves the count unchanged.
         */
        public boolean addFirstEncounterKey(String encounterKey) {
            return this.firstEncounterKeys.add(encounterKey);
        }

        public boolean addNicknamedPokemon(UUID pokemonId) {
            return this.nicknamedPokemonIds.add(pokemonId);
        }

        /**
         * Only the current streak is cleared: for example, after 3 wins, a reset and then 2 more
         * wins, current is 2 and best stays 3.
         */
        public void resetWinStreak() {
            this.currentWinStreak = 0L;
        }

        private void incrementWinStreak() {
            this.currentWinStreak++;
            if (this.currentWinStreak > this.bestWinStreak) {
                this.bestWinStreak = this.currentWinStreak;
            }
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("eggsHatched", this.eggsHatched);
            tag.putLong("totalPokemonCaptured", this.totalPokemonCaptured);
            tag.putLong("shinyCaptured", this.shinyCaptured);
            tag.putLong("perfectIvPokemonBred", this.perfectIvPokemonBred);
            tag.putLong("hiddenAbilityPokemonBred", this.hiddenAbilityPokemonBred);
            tag.putLong("shinyPokemonBred", this.shinyPokemonBred);
            tag.putLong("pvpBattlesWon", this.pvpBattlesWon);
            tag.putLong("trainerBattlesWon", this.trainerBattlesWon);
            tag.putLong("wildBattlesWon", this.wildBattlesWon);
            tag.putLong("pokemonFainted", this.pokemonFainted);
            // The current streak is saved as well, so an unbroken run carries on after a reload.
            tag.putLong("currentWinStreak", this.currentWinStreak);
            tag.putLong("bestWinStreak", this.bestWinStreak);
            tag.putLong("legendaryEncounters", this.legendaryEncounters);
            tag.putLong("shinyEncounters", this.shinyEncounters);
            tag.putLong("pokemonTraded", this.pokemonTraded);
            tag.putLong("pokemonReleased", this.pokemonReleased);

            // Each string is wrapped in a one-field compound so that the list holds compounds, the
            // element type fromTag asks for.
            ListTag encounterKeys = new ListTag();
            for (String encounterKey : this.firstEncounterKeys) {
                CompoundTag entry = new CompoundTag();
                entry.putString("value", encounterKey);
                encounterKeys.add(entry);
            }
            tag.put("firstEncounterKeys", encounterKeys);

            ListTag nicknamedIds = new ListTag();
            for (UUID pokemonId : this.nicknamedPokemonIds) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("uuid", pokemonId);
                nicknamedIds.add(entry);
            }
            tag.put("nicknamedPokemonIds", nicknamedIds);
            return tag;
        }

        public static PlayerEventStats fromTag(CompoundTag tag) {
            PlayerEventStats stats = new PlayerEventStats();
            // Missing numeric keys read as 0, so a tag written before a counter existed loads with
            // that counter at zero.
            stats.eggsHatched = tag.getLong("eggsHatched");
            stats.totalPokemonCaptured = tag.getLong("totalPokemonCaptured");
            stats.shinyCaptured = tag.getLong("shinyCaptured");
            stats.perfectIvPokemonBred = tag.getLong("perfectIvPokemonBred");
            stats.hiddenAbilityPokemonBred = tag.getLong("hiddenAbilityPokemonBred");
            stats.shinyPokemonBred = tag.getLong("shinyPokemonBred");
            stats.pvpBattlesWon = tag.getLong("pvpBattlesWon");
            stats.trainerBattlesWon = tag.getLong("trainerBattlesWon");
            stats.wildBattlesWon = tag.getLong("wildBattlesWon");
            stats.pokemonFainted = tag.getLong("pokemonFainted");
            stats.currentWinStreak = tag.getLong("currentWinStreak");
            stats.bestWinStreak = tag.getLong("bestWinStreak");
            stats.legendaryEncounters = tag.getLong("legendaryEncounters");
            stats.shinyEncounters = tag.getLong("shinyEncounters");
            stats.pokemonTraded = tag.getLong("pokemonTraded");
            stats.pokemonReleased = tag.getLong("pokemonReleased");

            ListTag encounterKeys = tag.getList("firstEncounterKeys", Tag.TAG_COMPOUND);
            for (int i = 0; i < encounterKeys.size(); i++) {
                CompoundTag entry = encounterKeys.getCompound(i);
                // An entry with no value string is skipped, so it never adds a blank key to the
                // set.
                if (entry.contains("value")) {
                    stats.firstEncounterKeys.add(entry.getString("value"));
                }
            }

            ListTag nicknamedIds = tag.getList("nicknamedPokemonIds", Tag.TAG_COMPOUND);
            for (int i = 0; i < nicknamedIds.size(); i++) {
                CompoundTag entry = nicknamedIds.getCompound(i);
                // Entries without a UUID are skipped in the same way.
                if (entry.hasUUID("uuid")) {
                    stats.nicknamedPokemonIds.add(entry.getUUID("uuid"));
                }
            }
            return stats;
        }
    }
}
