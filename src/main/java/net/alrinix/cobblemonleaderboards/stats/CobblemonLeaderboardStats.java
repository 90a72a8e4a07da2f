/*
 * Computes the per-player number behind each leaderboard type from four sources: Cobblemon's
 * Pokédex data, the player's party and PC stores, the mod's saved event counters, and vanilla
 * custom statistics. The statistics are read live for online players and from the world's stats
 * JSON for offline ones. getValue dispatches on the type to one of these sources. Pokédex,
 * owned-Pokémon and event figures are gathered into per-player snapshots that a RefreshContext can
 * cache, so a refresh over many types reads each player's data once. Without a context, every call
 * recomputes. The three CobbleDollars types yield zero here.
 */
package net.alrinix.cobblemonleaderboards.stats;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.pokedex.AbstractPokedexManager;
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.api.pokedex.SpeciesDexRecord;
import com.cobblemon.mod.common.api.pokedex.entry.DexEntries;
import com.cobblemon.mod.common.api.pokedex.entry.PokedexEntry;
import com.cobblemon.mod.common.api.pokedex.entry.PokedexForm;
import com.cobblemon.mod.common.api.stats.CobblemonStats;
import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.storage.LevelResource;

public final class CobblemonLeaderboardStats {
    /**
     * Matched as lowercase substrings against form aspects and names, so any value containing one
     * of these words counts as regional.
     */
    private static final Set<String> REGIONAL_KEYWORDS = Set.of("alolan", "galarian", "hisuian", "paldean");
    /**
     * Compared with the lowercased path of a species identifier, so the namespace is ignored and
     * case does not matter.
     */
    private static final Set<String> PARADOX_SPECIES = Set.of(
            "greattusk",
            "screamtail",
            "brutebonnet",
            "fluttermane",
            "slitherwing",
            "sandyshocks",
            "roaringmoon",
            "walkingwake",
            "ragingbolt",
            "gougingfire",
            "irontreads",
            "ironbundle",
            "ironhands",
            "ironjugulis",
            "ironmoth",
            "ironthorns",
            "ironvaliant",
            "ironleaves",
            "ironboulder",
            "ironcrown"
    );

    private CobblemonLeaderboardStats() {
    }

    /**
     * Per-refresh cache keyed by player UUID. A caller creates one, passes it to every getValue
     * call of a refresh and then drops it, so Pokédex, store and event data are fetched at most
     * once per player. Reusing it across refreshes would serve stale counts.
     */
    public static final class RefreshContext {
        private final Map<UUID, OwnedPokemonSnapshot> ownedSnapshots = new HashMap<>();
        private final Map<UUID, PokedexSnapshot> pokedexSnapshots = new HashMap<>();
        private final Map<UUID, LeaderboardEventStatsSavedData.PlayerEventStats> eventStats = new HashMap<>();
    }

    /**
     * Convenience form with no cache; each call does a full computation.
     */
    public static long getValue(MinecraftServer server, UUID playerUuid, LeaderboardType type) {
        return getValue(server, playerUuid, type, null);
    }

    /**
     * Each Pokédex, owned or event case takes one field from a snapshot. Vanilla statistic cases
     * read a single stat directly and are never cached, even when a context is given.
     */
    public static long getValue(MinecraftServer server, UUID playerUuid, LeaderboardType type, RefreshContext context) {
        return switch (type) {
            case POKEDEX_COMPLETION -> getPokedexSnapshot(playerUuid, context).completionCount();
            case TOTAL_POKEMON_CAPTURED -> getCobblemonCustomStat(server, playerUuid, CobblemonStats.CAPTURED.getResourceLocation());
            case SHINY_CAPTURED -> getCobblemonCustomStat(server, playerUuid, CobblemonStats.SHINIES_CAPTURED.getResourceLocation());
            case BATTLES_WON -> getCobblemonCustomStat(server, playerUuid, CobblemonStats.BATTLES_WON.getResourceLocation());
            case EGGS_HATCHED -> getCobblemonCustomStat(server, playerUuid, CobblemonStats.EGGS_HATCHED.getResourceLocation());
            case UNIQUE_FORMS_COLLECTED -> getPokedexSnapshot(playerUuid, context).uniqueFormsCollected();
            case SHINY_FORMS_REGISTERED -> getPokedexSnapshot(playerUuid, context).shinyFormsRegistered();
            case REGIONAL_FORMS_COLLECTED -> getPokedexSnapshot(playerUuid, context).regionalFormsCollected();
            case PARADOX_POKEMON_COLLECTED -> getPokedexSnapshot(playerUuid, context).paradoxPokemonCollected();
            case ALPHA_POKEMON_OWNED -> getOwnedSnapshot(server, playerUuid, context).alphaCount();
            case LEGENDARY_POKEMON_OWNED -> getOwnedSnapshot(server, playerUuid, context).legendaryCount();
            case MYTHICAL_POKEMON_OWNED -> getOwnedSnapshot(server, playerUuid, context).mythicalCount();
            case ULTRA_BEAST_POKEMON_OWNED -> getOwnedSnapshot(server, playerUuid, context).ultraBeastCount();
            case PERFECT_IV_POKEMON_BRED -> getEventStats(server, playerUuid, context).perfectIvPokemonBred();
            case HIGHEST_IV_TOTAL_POKEMON_OWNED -> getOwnedSnapshot(server, playerUuid, context).highestIvTotal();
            case HIGHEST_IV_AVERAGE_POKEMON_OWNED -> getOwnedSnapshot(server, playerUuid, context).highestIvAverageHundredths();
            case HIDDEN_ABILITY_POKEMON_BRED -> getEventStats(server, playerUuid, context).hiddenAbilityPokemonBred();
            case SHINY_POKEMON_BRED -> getEventStats(server, playerUuid, context).shinyPokemonBred();
            case PVP_BATTLES_WON -> getEventStats(server, playerUuid, context).pvpBattlesWon();
            case TRAINER_BATTLES_WON -> getEventStats(server, playerUuid, context).trainerBattlesWon();
            case WILD_BATTLES_WON -> getEventStats(server, playerUuid, context).wildBattlesWon();
            case POKEMON_FAINTED -> getEventStats(server, playerUuid, context).pokemonFainted();
            case BEST_WIN_STREAK -> getEventStats(server, playerUuid, context).bestWinStreak();
            case LEGENDARY_ENCOUNTERS -> getEventStats(server, playerUuid, context).legendaryEncounters();
            case SHINY_ENCOUNTERS -> getEventStats(server, playerUuid, context).shinyEncounters();
            case FIRST_TIME_ENCOUNTERS -> getEventStats(server, playerUuid, context).firstTimeEncounters();
            case TOTAL_SHINY_POKEMON_OWNED -> getOwnedSnapshot(server, playerUuid, context).shinyCount();
            case TOTAL_LEVEL_100_POKEMON_OWNED -> getOwnedSnapshot(server, playerUuid, context).level100Count();
            case HIGHEST_LEVEL_POKEMON_OWNED -> getOwnedSnapshot(server, playerUuid, context).highestLevel();
            case TOTAL_POKEMON_OWNED -> getOwnedSnapshot(server, playerUuid, context).totalCount();
            case POKEMON_NICKNAMED -> getEventStats(server, playerUuid, context).pokemonNicknamed();
            case POKEMON_TRADED -> getEventStats(server, playerUuid, context).pokemonTraded();
            case POKEMON_RELEASED -> getEventStats(server, playerUuid, context).pokemonReleased();
            // Zero for the three CobbleDollars types, so this class never supplies a balance
            // figure.
            case COBBLEDOLLARS_BALANCE_CURRENT, COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK, COBBLEDOLLARS_BALANCE_MAX_ALL_TIME -> 0L;
        };
    }

    private static AbstractPokedexManager getPokedexManager(UUID playerUuid) {
        return Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(playerUuid);
    }

    private static PokedexSnapshot getPokedexSnapshot(UUID playerUuid, RefreshContext context) {
        // computeIfAbsent computes a player's snapshot on the first request and then returns the
        // cached one, so the five Pokédex types share one scan.
        if (context != null) {
            return context.pokedexSnapshots.computeIfAbsent(playerUuid, CobblemonLeaderboardStats::computePokedexSnapshot);
        }

        return computePokedexSnapshot(playerUuid);
    }

    private static PokedexSnapshot computePokedexSnapshot(UUID playerUuid) {
        AbstractPokedexManager pokedex = Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(playerUuid);
        // A player with no Pokédex data scores zero on every Pokédex board.
        if (pokedex == null) {
            return PokedexSnapshot.EMPTY;
        }

        long completionCount = 0L;
        // Completion counts species whose record reaches at least CAUGHT; seen-only species do not
        // count.
        for (SpeciesDexRecord record : pokedex.getSpeciesRecords().values()) {
            if (record != null && record.hasAtLeast(PokedexEntryProgress.CAUGHT)) {
                completionCount++;
            }
        }

        long uniqueFormsCollected = 0L;
        long shinyFormsRegistered = 0L;
        long regionalFormsCollected = 0L;
        // Iterates every known dex entry, not only the player's records, because forms and shiny
        // states are asked per entry and per form.
        for (PokedexEntry entry : DexEntries.INSTANCE.getEntries().values()) {
            List<PokedexForm> caughtForms = pokedex.getCaughtForms(entry);
            // Every caught form of every entry adds one, so a species caught in two forms
            // contributes two.
            uniqueFormsCollected += caughtForms.size();

            for (PokedexForm form : entry.getForms()) {
                // A form counts once if it was seen shiny, even if it was never caught; a form
                // seen only in its normal colouring does not count.
                if (pokedex.getSeenShinyStates(entry, form).contains("shiny")) {
                    shinyFormsRegistered++;
                }
            }

            for (PokedexForm form : caughtForms) {
                // Only caught forms are tested, so a regional form that was merely seen adds
                // nothing.
                if (isRegionalForm(entry, form)) {
                    regionalFormsCollected++;
                }
            }
        }

        long paradoxPokemonCollected = 0L;
        // A paradox species counts only when its record is non-null, at least CAUGHT, and its
        // identifier path is in PARADOX_SPECIES.
        for (Map.Entry<ResourceLocation, SpeciesDexRecord> entry : pokedex.getSpeciesRecords().entrySet()) {
            if (entry.getValue() != null
                    && entry.getValue().hasAtLeast(PokedexEntryProgress.CAUGHT)
                    && entry.getKey() != null
                    && PARADOX_SPECIES.contains(entry.getKey().getPath().toLowerCase(Locale.ROOT))) {
                paradoxPokemonCollected++;
            }
        }

        return new PokedexSnapshot(
                Math.max(0L, completionCount),
                uniqueFormsCollected,
                shinyFormsRegistered,
                regionalFormsCollected,
                paradoxPokemonCollected
        );
    }

    private static OwnedPokemonSnapshot getOwnedSnapshot(MinecraftServer server, UUID playerUuid, RefreshContext context) {
        if (context != null) {
            // The lambda captures the server so the cache key can stay the UUID alone; this one
            // snapshot feeds all nine owned-Pokémon types.
            return context.ownedSnapshots.computeIfAbsent(playerUuid, ignored -> computeOwnedSnapshot(server, playerUuid));
        }

        return computeOwnedSnapshot(server, playerUuid);
    }

    /**
     * Returns EMPTY when either the storage manager or the server is null. The party is scanned
     * before the PC, and both scans share one seen-UUID set.
     */
    private static OwnedPokemonSnapshot computeOwnedSnapshot(MinecraftServer server, UUID playerUuid) {
        PokemonStoreManager storage = Cobblemon.INSTANCE.getStorage();
        if (storage == null || server == null) {
            return OwnedPokemonSnapshot.EMPTY;
        }

        Set<UUID> seenPokemon = new HashSet<>();
        OwnedPokemonSnapshot.Mutable snapshot = new OwnedPokemonSnapshot.Mutable();
        // A Pokémon whose UUID appears in both stores is counted once, under whichever store is
        // scanned first.
        scanStore(storage.getParty(playerUuid, server.registryAccess()), seenPokemon, snapshot);
        scanStore(storage.getPC(playerUuid, server.registryAccess()), seenPokemon, snapshot);
        return snapshot.freeze();
    }

    /**
     * A null store is skipped. Null Pokémon, Pokémon without a UUID and UUIDs already in the seen
     * set are skipped, so no Pokémon is counted twice.
     */
    private static void scanStore(PokemonStore<?> store, Set<UUID> seenPokemon, OwnedPokemonSnapshot.Mutable snapshot) {
        if (store == null) {
            return;
        }

        for (Pokemon pokemon : store) {
            if (pokemon == null || pokemon.getUuid() == null || !seenPokemon.add(pokemon.getUuid())) {
                continue;
            }

            snapshot.totalCount++;
            if (pokemon.getShiny()) {
                snapshot.shinyCount++;
            }
            if (pokemon.getLevel() >= 100) {
                snapshot.level100Count++;
            }
            // The maxima keep the best single Pokémon, while the counters sum over all Pokémon.
            snapshot.highestLevel = Math.max(snapshot.highestLevel, pokemon.getLevel());
            snapshot.highestIvTotal = Math.max(snapshot.highestIvTotal, pokemon.getIvs().total());
            // The average is kept in hundredths using integer division. Example: an IV total of
            // 186 gives 18600 / 6 = 3100, which is 31.00; a total of 185 gives 3083, and the
            // remainder is dropped.
            snapshot.highestIvAverageHundredths = Math.max(snapshot.highestIvAverageHundredths, pokemon.getIvs().total() * 100L / 6L);
            if (pokemon.isLegendary()) {
                snapshot.legendaryCount++;
            }
            if (pokemon.isMythical()) {
                snapshot.mythicalCount++;
            }
            if (pokemon.isUltraBeast()) {
                snapshot.ultraBeastCount++;
            }
            // Counts Pokémon for which the event handler's hasAlphaMark returns true.
            if (LeaderboardEventHandler.hasAlphaMark(pokemon)) {
                snapshot.alphaCount++;
            }
        }
    }

    private static LeaderboardEventStatsSavedData.PlayerEventStats getEventStats(MinecraftServer server, UUID playerUuid, RefreshContext context) {
        if (context != null) {
            // Cached per player, like the snapshots, so the event-based types share one saved-data
            // lookup.
            return context.eventStats.computeIfAbsent(playerUuid, ignored -> loadEventStats(server, playerUuid));
        }

        return loadEventStats(server, playerUuid);
    }

    /**
     * A null server or UUID, or a player with no stored counters, gets a fresh PlayerEventStats
     * object. That object is returned but not stored in the saved data.
     */
    private static LeaderboardEventStatsSavedData.PlayerEventStats loadEventStats(MinecraftServer server, UUID playerUuid) {
        if (server == null || playerUuid == null) {
            return new LeaderboardEventStatsSavedData.PlayerEventStats();
        }

        LeaderboardEventStatsSavedData.PlayerEventStats stats = LeaderboardEventStatsSavedData.get(server).get(playerUuid);
        return stats == null ? new LeaderboardEventStatsSavedData.PlayerEventStats() : stats;
    }

    /**
     * Checks the entry's display aspects and condition aspects first. A keyword there makes every
     * form of that entry count as regional. After that, it checks the form's unlock forms and then
     * its display form.
     */
    private static boolean isRegionalForm(PokedexEntry entry, PokedexForm form) {
        for (String aspect : entry.getDisplayAspects()) {
            if (isRegionalKeyword(aspect)) {
                return true;
            }
        }

        for (String aspect : entry.getConditionAspects()) {
            if (isRegionalKeyword(aspect)) {
                return true;
            }
        }

        for (String unlockForm : form.getUnlockForms()) {
            if (isRegionalKeyword(unlockForm)) {
                return true;
            }
        }

        return isRegionalKeyword(form.getDisplayForm());
    }

    /**
     * Null or blank values are never regional. Otherwise the value is lowercased and searched for
     * each keyword, so "Alolan" matches "alolan".
     */
    private static boolean isRegionalKeyword(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        String normalized = value.toLowerCase(Locale.ROOT);
        for (String keyword : REGIONAL_KEYWORDS) {
            if (normalized.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only if the Pokémon's current ability has the same template name as one of its form's
     * HiddenAbility entries. A missing ability, form or ability list gives false.
     */
    static boolean isHiddenAbilityPokemon(Pokemon pokemon) {
        if (pokemon == null || pokemon.getAbility() == null) {
            return false;
        }

        FormData form = pokemon.getForm();
        if (form == null || form.getAbilities() == null) {
            return false;
        }

        String abilityName = pokemon.getAbility().getTemplate().getName();
        for (PotentialAbility potentialAbility : form.getAbilities()) {
            if (!(potentialAbility instanceof HiddenAbility hiddenAbility)) {
                continue;
            }

            if (hiddenAbility.getTemplate().getName().equals(abilityName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * For an online player, returns the live value of the vanilla custom stat. Otherwise it reads
     * "<uuid>.json" from the world's player stats directory. A missing file, a read error or any
     * parse exception yields 0.
     */
    private static long getCobblemonCustomStat(MinecraftServer server, UUID playerUuid, ResourceLocation statId) {
        ServerPlayer online = server.getPlayerList().getPlayer(playerUuid);
        if (online != null) {
            Stat<ResourceLocation> stat = Stats.CUSTOM.get(statId);
            return online.getStats().getValue(stat);
        }

        Path statsPath = server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(playerUuid.toString() + ".json");
        if (!Files.exists(statsPath)) {
            return 0L;
        }

        try {
            String json = Files.readString(statsPath);
            return JsonStatExtractor.extractCustomStat(json, statId);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Immutable result of one Pokédex scan; each getValue case reads one component.
     */
    private record PokedexSnapshot(
            long completionCount,
            long uniqueFormsCollected,
            long shinyFormsRegistered,
            long regionalFormsCollected,
            long paradoxPokemonCollected
    ) {
        private static final PokedexSnapshot EMPTY = new PokedexSnapshot(0L, 0L, 0L, 0L, 0L);
    }

    /**
     * Immutable result of one party-and-PC scan. The count fields are sums and the highest fields
     * are maxima over distinct Pokémon.
     */
    private record OwnedPokemonSnapshot(
            long totalCount,
            long shinyCount,
            long level100Count,
            long highestLevel,
            long highestIvTotal,
            long highestIvAverageHundredths,
            long legendaryCount,
            long mythicalCount,
            long ultraBeastCount,
            long alphaCount
    ) {
        private static final OwnedPokemonSnapshot EMPTY = new OwnedPokemonSnapshot(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);

        /**
         * Accumulator that scanStore updates in place across both stores, so the counts need no
         * merging between stores; freeze then copies it into the record.
         */
        private static final class Mutable {
            private long totalCount;
            private long shinyCount;
            private long level100Count;
            private long highestLevel;
            private long highestIvTotal;
            private long highestIvAverageHundredths;
            private long legendaryCount;
            private long mythicalCount;
            private long ultraBeastCount;
            private long alphaCount;

            private OwnedPokemonSnapshot freeze() {
                return new OwnedPokemonSnapshot(
                        totalCount,
                        shinyCount,
                        level100Count,
                        highestLevel,
                        highestIvTotal,
                        highestIvAverageHundredths,
                        legendaryCount,
                        mythicalCount,
                        ultraBeastCount,
                        alphaCount
                );
            }
        }
    }
}
