/*
 * Scripts player actions, creates one hologram per leaderboard type and compares each board's
 * rendered entries with expected text. create places each hologram on a diagonal that rises 4
 * blocks and moves 2 east per type, so no two overlap. read refreshes all of them, renders from
 * among them and turns name-tag lines into a title-to-entries map. map builds the expected map
 * from alternating title and entry arguments. Each test uses a fresh session, so all counts start
 * from nothing.
 */
package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.PokemonSeenEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: each leaderboard type's value, read from the name tags of holograms made for it. */
class StatisticsTest {
    /** One hologram per type, a column 2 blocks east and 4 blocks above the previous one. */
    static void create(HostSession s, String... types) {
        // The i-th hologram stands at x=2i, y=64+4i; with ten types the last is at x=18, y=100.
        for (int i = 0; i < types.length; i++) {
            // Each hologram's id is the same as its type name.
            s.run("tp " + (2 * i) + ".5 " + (64 + 4 * i) + " 0.5 0 0", "/leaderboard create " + types[i] + " " + types[i] + " hologram");
        }
    }

    /** Refreshes and renders from amid the holograms: each board's title -> its entry lines. */
    static Map<String, String> read(HostSession s) {
        Map<String, String> boards = new LinkedHashMap<>();
        String title = null;
        List<String> entries = new ArrayList<>();
        // The viewer is placed at 16.5, 100, 0.5 so that the holograms are within view when
        // rendering.
        for (String line : s.run("/leaderboard refresh", "tp 16.5 100 0.5", "render")) {
            // Lines not starting with "* tag " are skipped; 6 is the length of that prefix.
            String tag = line.startsWith("* tag ") ? line.substring(6) : null;
            if (tag == null) {
                continue;
            } else if (tag.startsWith("Leaderboard: ")) {
                title = tag.substring(13);
                entries = new ArrayList<>();
            } else if (tag.startsWith("Updated ")) {
                // The "Updated" footer closes a board and stores its entries joined by ", "; a
                // board without that footer would never be stored.
                boards.put(title, String.join(", ", entries));
            } else {
                entries.add(tag);
            }
        }
        return boards;
    }

    static Map<String, String> map(String... titleThenEntries) {
        Map<String, String> map = new LinkedHashMap<>();
        // Arguments are taken in pairs; an odd count throws ArrayIndexOutOfBoundsException at i +
        // 1.
        for (int i = 0; i < titleThenEntries.length; i += 2) {
            map.put(titleThenEntries[i], titleThenEntries[i + 1]);
        }
        return map;
    }

    @Test
    void ownedCollectionTypesScanPartyAndPc(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // Seven catches: the party holds six, the legendary goes to the PC.
        s.run("join OwnA", "catch pikachu shiny level=100 ivs=31", "catch eevee shiny level=100 ivs=20", "catch mew level=40",
                "catch nihilego alpha", "catch bulbasaur", "catch vulpix level=55", "catch mewtwo level=70 ivs=25",
                "join OwnB", "catch eevee level=30 ivs=29");
        create(s, "total_pokemon_owned", "total_shiny_pokemon_owned", "total_level_100_pokemon_owned", "highest_level_pokemon_owned",
                "legendary_pokemon_owned", "mythical_pokemon_owned", "ultra_beast_pokemon_owned", "alpha_pokemon_owned",
                "highest_iv_total_pokemon_owned", "highest_iv_average_pokemon_owned");
        // Pikachu's six IVs of 31 give a total of 186 and an average of 31.00; OwnB's eevee gives
        // 6 x 29 = 174 and 29.00.
        assertEquals(map("Total Pokemon Owned", "#1 OwnA : 7, #2 OwnB : 1",
                "Total Shiny Owned", "#1 OwnA : 2",
                "Level 100 Pokemon Owned", "#1 OwnA : 2",
                "Highest Level Owned", "#1 OwnA : 100, #2 OwnB : 30",
                "Legendary Pokemon Owned", "#1 OwnA : 1",
                "Mythical Pokemon Owned", "#1 OwnA : 1",
                "Ultra Beasts Owned", "#1 OwnA : 1",
                "Alpha Pokemon Owned", "#1 OwnA : 1",
                "Highest IV Total Owned", "#1 OwnA : 186, #2 OwnB : 174",
                "Highest IV Average Owned", "#1 OwnA : 31.00, #2 OwnB : 29.00"), read(s));
    }

    @Test
    void pokedexTypesCountCaughtSpeciesAndForms(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // Each sighting but mew's is shiny; eevee and mew are only seen, and mew only in its normal colouring.
        s.run("join DexA", "catch pikachu shiny", "catch pikachu shiny", "catch vulpix shiny", "catch vulpix shiny form=Alolan",
                "catch greattusk shiny", "seen eevee shiny", "seen mew", "join DexB");
        create(s, "pokedex_completion", "unique_forms_collected", "shiny_forms_registered", "regional_forms_collected",
                "paradox_pokemon_collected");
        // The four forms caught are pikachu, vulpix, Alolan vulpix and greattusk; shiny forms
        // reach 5 with eevee, which was only seen shiny.
        assertEquals(map("Pokedex Completion", "#1 DexA : 3/8, #2 DexB : 0/8",
                "Unique Forms Collected", "#1 DexA : 4",
                "Shiny Forms Registered", "#1 DexA : 5",
                "Regional Forms Collected", "#1 DexA : 1",
                "Paradox Pokemon Collected", "#1 DexA : 1"), read(s));
    }

    @Test
    void statFileTypesReadLiveStatsAndTheOfflineFile(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // StatOff's counters reach stats/<uuid>.json when it leaves; StatOn's stay in its live counter.
        s.run("join StatOff", "catch pikachu shiny", "catch eevee", "battle win npc", "hatch bulbasaur", "leave StatOff",
                "join StatOn", "catch mew", "battle win wild", "battle win npc", "hatch eevee", "hatch vulpix");
        create(s, "total_pokemon_captured", "shiny_captured", "battles_won", "eggs_hatched");
        // StatOff's catches and win are read from the file written when it left, while StatOn's
        // come from its live counters.
        assertEquals(map("Total Pokemon Captured", "#1 StatOff : 2, #2 StatOn : 1",
                "Shiny Captured", "#1 StatOff : 1",
                "Battles Won", "#1 StatOn : 2, #2 StatOff : 1",
                "Eggs Hatched", "#1 StatOn : 2, #2 StatOff : 1"), read(s));
    }

    @Test
    void eventCounterTypesFollowTheirEvents(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // Four wins in a row (pvp, npc, wild, npc) give EvA a best streak of 4; the two npc wins
        // are its trainer battles.
        s.run("join EvB", "catch bulbasaur", "join EvA", "seen mewtwo shiny", "seen mew", "catch pikachu",
                "hatch eevee shiny hidden ivs=31", "battle win pvp EvB", "battle win npc", "battle win wild", "battle win npc",
                "faint pikachu", "nickname pikachu Sparky", "release pikachu", "trade EvB");
        create(s, "legendary_encounters", "shiny_encounters", "first_time_encounters", "perfect_iv_pokemon_bred",
                "hidden_ability_pokemon_bred", "shiny_pokemon_bred", "pvp_battles_won", "trainer_battles_won", "wild_battles_won",
                "best_win_streak", "pokemon_fainted", "pokemon_nicknamed", "pokemon_released", "pokemon_traded");
        Map<String, String> boards = read(s);
        // Pokemon Traded is taken out before the map comparison, because its tied entries can
        // appear in either order.
        String traded = boards.remove("Pokemon Traded");
        assertEquals(map("Legendary Encounters", "#1 EvA : 1",
                "Shiny Encounters", "#1 EvA : 1",
                "First-Time Encounters", "#1 EvA : 3, #2 EvB : 1",
                "Perfect IV Pokemon Bred", "#1 EvA : 1",
                "Hidden Ability Pokemon Bred", "#1 EvA : 1",
                "Shiny Pokemon Bred", "#1 EvA : 1",
                "PvP Battles Won", "#1 EvA : 1",
                "Trainer Battles Won", "#1 EvA : 2",
                "Wild Battles Won", "#1 EvA : 1",
                "Best Win Streak", "#1 EvA : 4",
                "Pokemon Fainted", "#1 EvA : 1",
                "Pokemon Nicknamed", "#1 EvA : 1",
                "Pokemon Released", "#1 EvA : 1"), boards);
        // A trade counts for both sides; equal values rank in no fixed order.
        assertTrue(Set.of("#1 EvA : 1, #2 EvB : 1", "#1 EvB : 1, #2 EvA : 1").contains(traded), traded);
    }

    @Test
    void handlerRules(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        s.run("join RuleB", "battle win npc", "battle win npc", "join RuleA", "catch mewtwo shiny");
        // The player's own shiny legendary seen again is no wild encounter.
        MinecraftServer server = s.host.server();
        ServerPlayer ruleA = server.getPlayerList().getPlayerByName("RuleA");
        // Emits a seen event for RuleA's own first party Pokemon, the shiny mewtwo just caught;
        // Legendary Encounters still ends at 1.
        CobblemonEvents.POKEMON_SEEN.emit(new PokemonSeenEvent(ruleA.getUUID(),
                Cobblemon.INSTANCE.getStorage().getParty(ruleA.getUUID(), server.registryAccess()).iterator().next()));
        // vulpix seen shiny changes the Pokedex again but keeps its key; the Alolan form is a key of its own.
        s.run("seen vulpix", "seen vulpix shiny", "seen vulpix form=Alolan",
                // A loss resets the streak, also for the player beaten in PvP.
                "battle win npc", "battle win wild", "battle win npc", "battle lose wild", "battle win npc", "battle win pvp RuleB",
                "as RuleB", "battle win npc", "as RuleA",
                // Only all-31 IVs make a perfect-IV egg, only the form's hidden ability a hidden-ability one.
                "hatch eevee ivs=30 hidden", "hatch bulbasaur ivs=31",
                // Renaming a Pokemon again does not count it twice.
                "nickname mewtwo Mewy", "nickname mewtwo Mewtoo", "nickname eevee Fluff");
        // RuleA wins npc, wild, npc (3), loses, then wins npc and pvp (2), so its best is 3. RuleB
        // wins two npc battles (2), loses the pvp battle and then wins once, so its best stays 2.
        create(s, "legendary_encounters", "shiny_encounters", "first_time_encounters", "best_win_streak",
                "perfect_iv_pokemon_bred", "hidden_ability_pokemon_bred", "pokemon_nicknamed");
        // Two nicknames on mewtwo count once, plus one on eevee, for a total of 2.
        assertEquals(map("Legendary Encounters", "#1 RuleA : 1",
                "Shiny Encounters", "#1 RuleA : 2",
                "First-Time Encounters", "#1 RuleA : 3",
                "Best Win Streak", "#1 RuleA : 3, #2 RuleB : 2",
                "Perfect IV Pokemon Bred", "#1 RuleA : 1",
                "Hidden Ability Pokemon Bred", "#1 RuleA : 1",
                "Pokemon Nicknamed", "#1 RuleA : 2"), read(s));
    }
}
