/*
 * Defines every leaderboard category and the per-category rules the rest of the mod reads from one
 * place. parse turns a typed id or alias into a constant without regard to case; commandId,
 * displayName and translationKey give the matching text forms back. The support methods say which
 * categories can run as event or global boards, which need the CobbleDollars compat layer, and
 * which need event polling. formatValue turns a stored BigInteger score into the text shown for
 * that category.
 */
package net.alrinix.cobblemonleaderboards.leaderboard;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;

import java.math.BigInteger;
import java.util.Locale;

import net.alrinix.cobblemonleaderboards.compat.CobbleDollarsCompat;

/**
 * Adding a constant breaks compilation until it gets a case in displayName,
 * supportsEventLeaderboards and supportsGlobalLeaderboards, because those switch expressions have
 * no default and must cover every constant. parse, commandId and formatValue do have defaults, so
 * a new constant there silently gets no alias, its lowercased name, or plain digits.
 */
public enum LeaderboardType {
    POKEDEX_COMPLETION,
    TOTAL_POKEMON_CAPTURED,
    SHINY_CAPTURED,
    BATTLES_WON,
    EGGS_HATCHED,
    UNIQUE_FORMS_COLLECTED,
    SHINY_FORMS_REGISTERED,
    REGIONAL_FORMS_COLLECTED,
    PARADOX_POKEMON_COLLECTED,
    ALPHA_POKEMON_OWNED,
    LEGENDARY_POKEMON_OWNED,
    MYTHICAL_POKEMON_OWNED,
    ULTRA_BEAST_POKEMON_OWNED,
    PERFECT_IV_POKEMON_BRED,
    HIGHEST_IV_TOTAL_POKEMON_OWNED,
    HIGHEST_IV_AVERAGE_POKEMON_OWNED,
    HIDDEN_ABILITY_POKEMON_BRED,
    SHINY_POKEMON_BRED,
    PVP_BATTLES_WON,
    TRAINER_BATTLES_WON,
    WILD_BATTLES_WON,
    POKEMON_FAINTED,
    BEST_WIN_STREAK,
    LEGENDARY_ENCOUNTERS,
    SHINY_ENCOUNTERS,
    FIRST_TIME_ENCOUNTERS,
    TOTAL_SHINY_POKEMON_OWNED,
    TOTAL_LEVEL_100_POKEMON_OWNED,
    HIGHEST_LEVEL_POKEMON_OWNED,
    TOTAL_POKEMON_OWNED,
    POKEMON_NICKNAMED,
    POKEMON_TRADED,
    POKEMON_RELEASED,
    COBBLEDOLLARS_BALANCE_CURRENT,
    COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK,
    COBBLEDOLLARS_BALANCE_MAX_ALL_TIME;

    /**
     * Matches only the exact lowercased text, with no trimming, so "Streak" and "STREAK" both give
     * BEST_WIN_STREAK but " streak" falls through to the default. Null and unmatched ids both
     * throw IllegalArgumentException, and the message keeps the caller's original spelling.
     */
    public static LeaderboardType parse(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Type is null");
        }
        // Locale.ROOT keeps the lowercasing independent of the server locale; under a Turkish
        // locale "SHINY" would lowercase to a dotless i and match nothing.
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "pokedex", "pokedex_completion", "dex" -> POKEDEX_COMPLETION;
            case "captured", "total_pokemon_captured", "catches" -> TOTAL_POKEMON_CAPTURED;
            case "shiny", "shinies", "shiny_captured" -> SHINY_CAPTURED;
            case "battles", "battles_won" -> BATTLES_WON;
            case "eggs", "eggs_hatched" -> EGGS_HATCHED;
            case "unique_forms", "unique_forms_collected", "forms" -> UNIQUE_FORMS_COLLECTED;
            case "shiny_forms", "shiny_forms_registered" -> SHINY_FORMS_REGISTERED;
            case "regional_forms", "regional_forms_collected" -> REGIONAL_FORMS_COLLECTED;
            case "paradox", "paradox_pokemon_collected" -> PARADOX_POKEMON_COLLECTED;
            case "alpha", "alpha_pokemon_owned" -> ALPHA_POKEMON_OWNED;
            case "legendary_owned", "legendary_pokemon_owned" -> LEGENDARY_POKEMON_OWNED;
            case "mythical_owned", "mythical_pokemon_owned" -> MYTHICAL_POKEMON_OWNED;
            case "ultra_beast_owned", "ultra_beast_pokemon_owned" -> ULTRA_BEAST_POKEMON_OWNED;
            case "perfect_iv_bred", "perfect_iv_pokemon_bred", "six_iv_bred" -> PERFECT_IV_POKEMON_BRED;
            case "highest_iv_total", "highest_iv_total_pokemon_owned" -> HIGHEST_IV_TOTAL_POKEMON_OWNED;
            case "highest_iv_average", "highest_iv_average_pokemon_owned" -> HIGHEST_IV_AVERAGE_POKEMON_OWNED;
            case "hidden_ability_bred", "hidden_ability_pokemon_bred" -> HIDDEN_ABILITY_POKEMON_BRED;
            case "shiny_bred", "shiny_pokemon_bred" -> SHINY_POKEMON_BRED;
            case "pvp_wins", "pvp_battles_won" -> PVP_BATTLES_WON;
            case "trainer_wins", "trainer_battles_won" -> TRAINER_BATTLES_WON;
            case "wild_wins", "wild_battles_won" -> WILD_BATTLES_WON;
            case "fainted", "pokemon_fainted" -> POKEMON_FAINTED;
            case "best_win_streak", "win_streak", "streak" -> BEST_WIN_STREAK;
            case "legendary_encounters" -> LEGENDARY_ENCOUNTERS;
            case "shiny_encounters" -> SHINY_ENCOUNTERS;
            case "first_time_encounters" -> FIRST_TIME_ENCOUNTERS;
            case "total_shiny_owned", "total_shiny_pokemon_owned" -> TOTAL_SHINY_POKEMON_OWNED;
            case "level_100_owned", "total_level_100_pokemon_owned" -> TOTAL_LEVEL_100_POKEMON_OWNED;
            case "highest_level_owned", "highest_level_pokemon_owned" -> HIGHEST_LEVEL_POKEMON_OWNED;
            case "total_owned", "total_pokemon_owned" -> TOTAL_POKEMON_OWNED;
            case "nicknamed", "pokemon_nicknamed" -> POKEMON_NICKNAMED;
            case "traded", "pokemon_traded" -> POKEMON_TRADED;
            case "released", "pokemon_released" -> POKEMON_RELEASED;
            // "money_current" is the value commandId returns for this constant, so commandId
            // output parses back to the same type.
            case "money", "money_current", "balance_current", "cobbledollars_current", "cobbledollars_balance_current" -> COBBLEDOLLARS_BALANCE_CURRENT;
            // Despite the "peak" in the full enum-name alias, displayName labels this type as
            // money earned all-time, and commandId emits "money_all_time" for it.
            case "money_all_time", "all_time_money", "balance_all_time", "cobbledollars_all_time", "cobbledollars_balance_all_time_peak" -> COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK;
            // Every alias here except the full enum name contains "peak" or "max", so "money_peak"
            // selects this type and not COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK.
            case "money_peak", "money_peak_all_time", "money_max_all_time", "balance_peak", "balance_max_all_time", "cobbledollars_peak_all_time", "cobbledollars_balance_max_all_time" -> COBBLEDOLLARS_BALANCE_MAX_ALL_TIME;
            default -> throw new IllegalArgumentException("Unknown type: " + id);
        };
    }

    /**
     * Returns fixed English labels; translationKey is the separate hook for localized text.
     */
    public String displayName() {
        return switch (this) {
            case POKEDEX_COMPLETION -> "Pokedex Completion";
            case TOTAL_POKEMON_CAPTURED -> "Total Pokemon Captured";
            case SHINY_CAPTURED -> "Shiny Captured";
            case BATTLES_WON -> "Battles Won";
            case EGGS_HATCHED -> "Eggs Hatched";
            case UNIQUE_FORMS_COLLECTED -> "Unique Forms Collected";
            case SHINY_FORMS_REGISTERED -> "Shiny Forms Registered";
            case REGIONAL_FORMS_COLLECTED -> "Regional Forms Collected";
            case PARADOX_POKEMON_COLLECTED -> "Paradox Pokemon Collected";
            case ALPHA_POKEMON_OWNED -> "Alpha Pokemon Owned";
            case LEGENDARY_POKEMON_OWNED -> "Legendary Pokemon Owned";
            case MYTHICAL_POKEMON_OWNED -> "Mythical Pokemon Owned";
            case ULTRA_BEAST_POKEMON_OWNED -> "Ultra Beasts Owned";
            case PERFECT_IV_POKEMON_BRED -> "Perfect IV Pokemon Bred";
            case HIGHEST_IV_TOTAL_POKEMON_OWNED -> "Highest IV Total Owned";
            case HIGHEST_IV_AVERAGE_POKEMON_OWNED -> "Highest IV Average Owned";
            case HIDDEN_ABILITY_POKEMON_BRED -> "Hidden Ability Pokemon Bred";
            case SHINY_POKEMON_BRED -> "Shiny Pokemon Bred";
            case PVP_BATTLES_WON -> "PvP Battles Won";
            case TRAINER_BATTLES_WON -> "Trainer Battles Won";
            case WILD_BATTLES_WON -> "Wild Battles Won";
            case POKEMON_FAINTED -> "Pokemon Fainted";
            case BEST_WIN_STREAK -> "Best Win Streak";
            case LEGENDARY_ENCOUNTERS -> "Legendary Encounters";
            case SHINY_ENCOUNTERS -> "Shiny Encounters";
            case FIRST_TIME_ENCOUNTERS -> "First-Time Encounters";
            case TOTAL_SHINY_POKEMON_OWNED -> "Total Shiny Owned";
            case TOTAL_LEVEL_100_POKEMON_OWNED -> "Level 100 Pokemon Owned";
            case HIGHEST_LEVEL_POKEMON_OWNED -> "Highest Level Owned";
            case TOTAL_POKEMON_OWNED -> "Total Pokemon Owned";
            case POKEMON_NICKNAMED -> "Pokemon Nicknamed";
            case POKEMON_TRADED -> "Pokemon Traded";
            case POKEMON_RELEASED -> "Pokemon Released";
            case COBBLEDOLLARS_BALANCE_CURRENT -> "CobbleDollars Balance";
            case COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK -> "CobbleDollars Earned All-Time";
            case COBBLEDOLLARS_BALANCE_MAX_ALL_TIME -> "CobbleDollars Highest Balance All-Time";
        };
    }

    /**
     * Gives short ids for the three money types and the lowercased constant name for all others,
     * so BATTLES_WON becomes "battles_won". Each returned id is listed as a case in parse, so
     * parse(t.commandId()) returns t for every constant.
     */
    public String commandId() {
        return switch (this) {
            case COBBLEDOLLARS_BALANCE_CURRENT -> "money_current";
            case COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK -> "money_all_time";
            case COBBLEDOLLARS_BALANCE_MAX_ALL_TIME -> "money_max_all_time";
            default -> this.name().toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Always builds from the full constant name, even for the money types, so
     * COBBLEDOLLARS_BALANCE_CURRENT gives
     * "cobblemon_leaderboards.leaderboard_type.cobbledollars_balance_current" rather than a key
     * ending in commandId's "money_current".
     */
    public String translationKey() {
        return "cobblemon_leaderboards.leaderboard_type." + this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Exactly the three CobbleDollars constants; isAvailable uses this to decide whether the
     * compat check matters.
     */
    public boolean requiresCobbleDollars() {
        return this == COBBLEDOLLARS_BALANCE_CURRENT
                || this == COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK
                || this == COBBLEDOLLARS_BALANCE_MAX_ALL_TIME;
    }

    /**
     * Lists every constant explicitly instead of using a default, so each new type must be
     * classified deliberately. The true set matches supportsGlobalLeaderboards except for
     * BEST_WIN_STREAK, which is allowed here but not there.
     */
    public boolean supportsEventLeaderboards() {
        return switch (this) {
            case TOTAL_POKEMON_CAPTURED,
                 SHINY_CAPTURED,
                 BATTLES_WON,
                 EGGS_HATCHED,
                 PERFECT_IV_POKEMON_BRED,
                 HIDDEN_ABILITY_POKEMON_BRED,
                 SHINY_POKEMON_BRED,
                 PVP_BATTLES_WON,
                 TRAINER_BATTLES_WON,
                 WILD_BATTLES_WON,
                 POKEMON_FAINTED,
                 BEST_WIN_STREAK,
                 LEGENDARY_ENCOUNTERS,
                 SHINY_ENCOUNTERS,
                 FIRST_TIME_ENCOUNTERS,
                 POKEMON_NICKNAMED,
                 POKEMON_TRADED,
                 POKEMON_RELEASED -> true;
            // Pokedex and form progress, ownership counts, IV and level records, and all money
            // balances are excluded from event boards.
            case POKEDEX_COMPLETION,
                 UNIQUE_FORMS_COLLECTED,
                 SHINY_FORMS_REGISTERED,
                 REGIONAL_FORMS_COLLECTED,
                 PARADOX_POKEMON_COLLECTED,
                 ALPHA_POKEMON_OWNED,
                 LEGENDARY_POKEMON_OWNED,
                 MYTHICAL_POKEMON_OWNED,
                 ULTRA_BEAST_POKEMON_OWNED,
                 HIGHEST_IV_TOTAL_POKEMON_OWNED,
                 HIGHEST_IV_AVERAGE_POKEMON_OWNED,
                 TOTAL_SHINY_POKEMON_OWNED,
                 TOTAL_LEVEL_100_POKEMON_OWNED,
                 HIGHEST_LEVEL_POKEMON_OWNED,
                 TOTAL_POKEMON_OWNED,
                 COBBLEDOLLARS_BALANCE_CURRENT,
                 COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK,
                 COBBLEDOLLARS_BALANCE_MAX_ALL_TIME -> false;
        };
    }

    /**
     * Same true set as supportsEventLeaderboards minus BEST_WIN_STREAK; keep the two lists in step
     * when adding a type unless a difference is intended.
     */
    public boolean supportsGlobalLeaderboards() {
        return switch (this) {
            case TOTAL_POKEMON_CAPTURED,
                 SHINY_CAPTURED,
                 BATTLES_WON,
                 EGGS_HATCHED,
                 PERFECT_IV_POKEMON_BRED,
                 HIDDEN_ABILITY_POKEMON_BRED,
                 SHINY_POKEMON_BRED,
                 PVP_BATTLES_WON,
                 TRAINER_BATTLES_WON,
                 WILD_BATTLES_WON,
                 POKEMON_FAINTED,
                 LEGENDARY_ENCOUNTERS,
                 SHINY_ENCOUNTERS,
                 FIRST_TIME_ENCOUNTERS,
                 POKEMON_NICKNAMED,
                 POKEMON_TRADED,
                 POKEMON_RELEASED -> true;
            // BEST_WIN_STREAK sits in this false group, unlike in supportsEventLeaderboards.
            case POKEDEX_COMPLETION,
                 UNIQUE_FORMS_COLLECTED,
                 SHINY_FORMS_REGISTERED,
                 REGIONAL_FORMS_COLLECTED,
                 PARADOX_POKEMON_COLLECTED,
                 ALPHA_POKEMON_OWNED,
                 LEGENDARY_POKEMON_OWNED,
                 MYTHICAL_POKEMON_OWNED,
                 ULTRA_BEAST_POKEMON_OWNED,
                 HIGHEST_IV_TOTAL_POKEMON_OWNED,
                 HIGHEST_IV_AVERAGE_POKEMON_OWNED,
                 BEST_WIN_STREAK,
                 TOTAL_SHINY_POKEMON_OWNED,
                 TOTAL_LEVEL_100_POKEMON_OWNED,
                 HIGHEST_LEVEL_POKEMON_OWNED,
                 TOTAL_POKEMON_OWNED,
                 COBBLEDOLLARS_BALANCE_CURRENT,
                 COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK,
                 COBBLEDOLLARS_BALANCE_MAX_ALL_TIME -> false;
        };
    }

    /**
     * Only the two capture categories answer true; both are also in the true sets of the event and
     * global support checks.
     */
    public boolean requiresEventPolling() {
        return this == TOTAL_POKEMON_CAPTURED || this == SHINY_CAPTURED;
    }

    /**
     * Non-money types are always available. For the three money types the result follows
     * CobbleDollarsCompat.isAvailable(), and the short-circuit skips that call for every other
     * type.
     */
    public boolean isAvailable() {
        return !this.requiresCobbleDollars() || CobbleDollarsCompat.isAvailable();
    }

    /**
     * A null score is treated as zero, so a missing value renders as "0", "0/N" or "0.00" rather
     * than failing.
     */
    public String formatValue(BigInteger value) {
        BigInteger normalized = value == null ? BigInteger.ZERO : value;
        return switch (this) {
            case COBBLEDOLLARS_BALANCE_CURRENT,
                 COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK,
                 COBBLEDOLLARS_BALANCE_MAX_ALL_TIME -> CobbleDollarsCompat.formatValue(normalized);
            // Shows progress against the species count read on each call. For example, 150 with a
            // count of 1025 gives "150/1025". A count of zero or below gives "150/?" instead of a
            // misleading total.
            case POKEDEX_COMPLETION -> {
                int total = PokemonSpecies.count();
                yield total <= 0 ? normalized + "/?" : normalized + "/" + total;
            }
            // Averages are stored scaled by 100.
            case HIGHEST_IV_AVERAGE_POKEMON_OWNED -> String.format(Locale.ROOT, "%.2f", normalized.doubleValue() / 100.0);
            // Every other type prints the plain decimal digits of the score, so a level record of
            // 100 prints "100" and a negative value keeps its minus sign.
            default -> normalized.toString();
        };
    }
}
