/*
 * Turns Cobblemon gameplay events into per-player leaderboard counters. register subscribes each
 * handler, and every handler filters its event before applying the same change twice: once through
 * withStats on the server's LeaderboardEventStatsSavedData, and once through
 * EventLeaderboardService.recordStat under a LeaderboardType. Handlers whose events carry no
 * player object take the server from currentServer, so nothing is counted for them until
 * setCurrentServer has been called with a server. Battle wins are split by battle kind, and losing
 * players have their win streak reset.
 */
package net.alrinix.cobblemonleaderboards.stats;

import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokemon.HatchEggEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokedexDataChangedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonNicknamedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonSeenEvent;
import com.cobblemon.mod.common.api.events.pokemon.TradeEvent;
import com.cobblemon.mod.common.api.events.storage.ReleasePokemonEvent;
import com.cobblemon.mod.common.api.mark.Mark;
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbility;

import java.util.UUID;
import java.util.function.Consumer;

import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.alrinix.cobblemonleaderboards.service.EventLeaderboardService;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public final class LeaderboardEventHandler {

    /**
     * Once set, later register calls return at once, so each handler is subscribed a single time
     * and events are not counted twice.
     */
    private static volatile boolean registered = false;
    /**
     * Used by the seen, Pokédex, battle and trade handlers, whose events give only UUIDs; while it
     * is null those handlers record nothing.
     */
    private static volatile MinecraftServer currentServer = null;

    /**
     * Chooses which battle-won counter incrementWins bumps.
     */
    private enum WinType { PVP, TRAINER, WILD }

    private LeaderboardEventHandler() {
    }

    public static void register() {
        if (registered) return;
        registered = true;

        // Register Cobblemon mod event hooks that drive event-based leaderboard tracking.
        CobblemonEvents.POKEMON_SEEN.subscribe(LeaderboardEventHandler::onPokemonSeen);
        CobblemonEvents.POKEDEX_DATA_CHANGED_POST.subscribe(LeaderboardEventHandler::onPokedexDataChanged);
        CobblemonEvents.HATCH_EGG_POST.subscribe(LeaderboardEventHandler::onEggHatched);
        CobblemonEvents.BATTLE_VICTORY.subscribe(LeaderboardEventHandler::onBattleVictory);
        CobblemonEvents.BATTLE_FAINTED.subscribe(LeaderboardEventHandler::onBattleFainted);
        CobblemonEvents.TRADE_EVENT_POST.subscribe(LeaderboardEventHandler::onTradeCompleted);
        CobblemonEvents.POKEMON_RELEASED_EVENT_POST.subscribe(LeaderboardEventHandler::onPokemonReleased);
        CobblemonEvents.POKEMON_NICKNAMED.subscribe(LeaderboardEventHandler::onPokemonNicknamed);
    }

    /**
     * Passing null makes the handlers that depend on currentServer ignore events until a server is
     * set again.
     */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }

    /**
     * Only wild, unowned Pokémon count, and a Pokémon that is both legendary and shiny bumps both
     * counters.
     */
    private static void onPokemonSeen(PokemonSeenEvent event) {
        Pokemon pokemon = event.getPokemon();
        if (!isWildEncounterPokemon(pokemon)) {
            return;
        }

        withStats(currentServer, event.getPlayerId(), stats -> {
            if (pokemon.isLegendary()) {
                stats.incrementLegendaryEncounters();
            }
            if (pokemon.getShiny()) {
                stats.incrementShinyEncounters();
            }
        });

        // withStats checks for nulls itself, but recordStat receives currentServer and the player
        // id directly, so they are checked here.
        if (currentServer != null && event.getPlayerId() != null) {
            if (pokemon.isLegendary()) {
                EventLeaderboardService.get().recordStat(
                        currentServer,
                        LeaderboardType.LEGENDARY_ENCOUNTERS,
                        event.getPlayerId(),
                        LeaderboardEventStatsSavedData.PlayerEventStats::incrementLegendaryEncounters);
            }
            if (pokemon.getShiny()) {
                EventLeaderboardService.get().recordStat(
                        currentServer,
                        LeaderboardType.SHINY_ENCOUNTERS,
                        event.getPlayerId(),
                        LeaderboardEventStatsSavedData.PlayerEventStats::incrementShinyEncounters);
            }
        }
    }

    private static void onPokedexDataChanged(PokedexDataChangedEvent.Post event) {
        // Changes that leave the entry at NONE progress are ignored.
        if (event.getKnowledge() == PokedexEntryProgress.NONE) {
            return;
        }

        if (event.getDataSource() == null || !isWildEncounterPokemon(event.getDataSource().getPokemon())) {
            return;
        }

        // The key joins species id and form name with a bar, e.g. species cobblemon:eevee in form
        // Normal gives "cobblemon:eevee|Normal"; it is stored as a key rather than added to a
        // counter.
        String encounterKey = buildEncounterKey(event);
        if (encounterKey == null || encounterKey.isEmpty()) {
            return;
        }

        withStats(currentServer, event.getPlayerUUID(), stats -> stats.addFirstEncounterKey(encounterKey));

        if (currentServer != null && event.getPlayerUUID() != null) {
            EventLeaderboardService.get().recordStat(
                    currentServer,
                    LeaderboardType.FIRST_TIME_ENCOUNTERS,
                    event.getPlayerUUID(),
                    stats -> stats.addFirstEncounterKey(encounterKey));
        }
    }

    /**
     * Uses the hatching player's own server instead of currentServer, and one hatch can also count
     * as perfect-IV, hidden-ability and shiny bred at the same time.
     */
    private static void onEggHatched(HatchEggEvent.Post event) {
        if (event.getPlayer() == null) return;
        Pokemon pokemon = event.getPokemon();

        withStats(event.getPlayer().getServer(), event.getPlayer().getUUID(), stats -> {
            stats.incrementEggsHatched();
            // An IV total of 186 or more qualifies, so 186 counts and 185 does not; the same test
            // is repeated for the service call below.
            if (pokemon.getIvs().total() >= 186) {
                stats.incrementPerfectIvPokemonBred();
            }
            if (isHiddenAbilityPokemon(pokemon)) {
                stats.incrementHiddenAbilityPokemonBred();
            }
            if (pokemon.getShiny()) {
                stats.incrementShinyPokemonBred();
            }
        });

        EventLeaderboardService.get().recordStat(event.getPlayer().getServer(), LeaderboardType.EGGS_HATCHED, event.getPlayer().getUUID(), LeaderboardEventStatsSavedData.PlayerEventStats::incrementEggsHatched);
        if (pokemon.getIvs().total() >= 186) {
            EventLeaderboardService.get().recordStat(event.getPlayer().getServer(), LeaderboardType.PERFECT_IV_POKEMON_BRED, event.getPlayer().getUUID(), LeaderboardEventStatsSavedData.PlayerEventStats::incrementPerfectIvPokemonBred);
        }
        if (isHiddenAbilityPokemon(pokemon)) {
            EventLeaderboardService.get().recordStat(event.getPlayer().getServer(), LeaderboardType.HIDDEN_ABILITY_POKEMON_BRED, event.getPlayer().getUUID(), LeaderboardEventStatsSavedData.PlayerEventStats::incrementHiddenAbilityPokemonBred);
        }
        if (pokemon.getShiny()) {
            EventLeaderboardService.get().recordStat(event.getPlayer().getServer(), LeaderboardType.SHINY_POKEMON_BRED, event.getPlayer().getUUID(), LeaderboardEventStatsSavedData.PlayerEventStats::incrementShinyPokemonBred);
        }
    }

    /**
     * The battle kinds are tested in the order PvP, PvN, PvW, and the first match decides the
     * counter; a battle matching none adds no wins, but its losers are still reset below.
     */
    private static void onBattleVictory(BattleVictoryEvent event) {
        MinecraftServer server = currentServer;
        if (server == null) {
            return;
        }

        // Increment wins by battle type for actors on the winning side.
        if (event.getBattle().isPvP()) {
            incrementWins(server, event.getWinners(), WinType.PVP);
        } else if (event.getBattle().isPvN()) {
            incrementWins(server, event.getWinners(), WinType.TRAINER);
        } else if (event.getBattle().isPvW()) {
            incrementWins(server, event.getWinners(), WinType.WILD);
        }

        // Losers always lose streak regardless of battle type.
        resetStreaks(server, event.getLosers());
    }

    /**
     * Credits the owner of the fainted Pokémon, not the side that caused the faint, and skips
     * Pokémon that are not player-owned or have no owner UUID.
     */
    private static void onBattleFainted(BattleFaintedEvent event) {
        MinecraftServer server = currentServer;
        if (server == null) {
            return;
        }

        // Track fainted Pokémon against the owning player stats.
        BattlePokemon killed = event.getKilled();
        if (killed == null) {
            return;
        }

        Pokemon pokemon = killed.getOriginalPokemon();
        if (pokemon == null || !pokemon.isPlayerOwned()) {
            return;
        }

        UUID ownerId = pokemon.getOwnerUUID();
        if (ownerId == null) {
            return;
        }

        withStats(server, ownerId, LeaderboardEventStatsSavedData.PlayerEventStats::incrementPokemonFainted);
        EventLeaderboardService.get().recordStat(server, LeaderboardType.POKEMON_FAINTED, ownerId, LeaderboardEventStatsSavedData.PlayerEventStats::incrementPokemonFainted);
    }

    /**
     * Each non-null participant is credited once, so a completed two-player trade adds one to each
     * player.
     */
    private static void onTradeCompleted(TradeEvent.Post event) {
        MinecraftServer server = currentServer;
        if (server == null) {
            return;
        }

        // Count each successful trade for both participants.
        if (event.getTradeParticipant1() != null) {
            withStats(server, event.getTradeParticipant1().getUuid(), LeaderboardEventStatsSavedData.PlayerEventStats::incrementPokemonTraded);
            EventLeaderboardService.get().recordStat(server, LeaderboardType.POKEMON_TRADED, event.getTradeParticipant1().getUuid(), LeaderboardEventStatsSavedData.PlayerEventStats::incrementPokemonTraded);
        }
        if (event.getTradeParticipant2() != null) {
            withStats(server, event.getTradeParticipant2().getUuid(), LeaderboardEventStatsSavedData.PlayerEventStats::incrementPokemonTraded);
            EventLeaderboardService.get().recordStat(server, LeaderboardType.POKEMON_TRADED, event.getTradeParticipant2().getUuid(), LeaderboardEventStatsSavedData.PlayerEventStats::incrementPokemonTraded);
        }
    }

    private static void onPokemonReleased(ReleasePokemonEvent.Post event) {
        if (event.getPlayer() == null) {
            return;
        }

        // Increment released count for the acting player.
        withStats(event.getPlayer().getServer(), event.getPlayer().getUUID(), LeaderboardEventStatsSavedData.PlayerEventStats::incrementPokemonReleased);
        EventLeaderboardService.get().recordStat(event.getPlayer().getServer(), LeaderboardType.POKEMON_RELEASED, event.getPlayer().getUUID(), LeaderboardEventStatsSavedData.PlayerEventStats::incrementPokemonReleased);
    }

    /**
     * A null or blank nickname, such as "   ", is ignored, so only a non-blank name counts.
     */
    private static void onPokemonNicknamed(PokemonNicknamedEvent event) {
        if (event.getPlayer() == null || event.getPokemon() == null) {
            return;
        }

        String nickname = event.getNicknameString();
        if (nickname == null || nickname.isBlank()) {
            return;
        }

        // Track nicknamed Pokémon by UUID for the player.
        withStats(event.getPlayer().getServer(), event.getPlayer().getUUID(), stats -> stats.addNicknamedPokemon(event.getPokemon().getUuid()));
        EventLeaderboardService.get().recordStat(event.getPlayer().getServer(), LeaderboardType.POKEMON_NICKNAMED, event.getPlayer().getUUID(), stats -> stats.addNicknamedPokemon(event.getPokemon().getUuid()));
    }

    /**
     * Skips non-player actors such as NPC trainers and wild Pokémon. For each winning player it
     * makes one withStats update and three recordStat calls (BATTLES_WON, BEST_WIN_STREAK and the
     * board for the battle kind), each applying the increment that matches winType. For example, a
     * PvP win reaches BATTLES_WON, BEST_WIN_STREAK and PVP_BATTLES_WON, and each of them runs
     * incrementPvpBattlesWon.
     */
    private static void incrementWins(MinecraftServer server, Iterable<? extends BattleActor> actors, WinType winType) {
        for (BattleActor actor : actors) {
            if (actor == null || actor.getType() != ActorType.PLAYER) {
                continue;
            }

            UUID playerId = actor.getUuid();
            // The lambdas read the winType argument, which is effectively final, so each branch
            // follows the battle kind passed in.
            withStats(server, playerId, stats -> {
                switch (winType) {
                    case PVP -> stats.incrementPvpBattlesWon();
                    case TRAINER -> stats.incrementTrainerBattlesWon();
                    case WILD -> stats.incrementWildBattlesWon();
                }
            });

            EventLeaderboardService.get().recordStat(server, LeaderboardType.BATTLES_WON, playerId, stats -> {
                switch (winType) {
                    case PVP -> stats.incrementPvpBattlesWon();
                    case TRAINER -> stats.incrementTrainerBattlesWon();
                    case WILD -> stats.incrementWildBattlesWon();
                }
            });
            EventLeaderboardService.get().recordStat(server, LeaderboardType.BEST_WIN_STREAK, playerId, stats -> {
                switch (winType) {
                    case PVP -> stats.incrementPvpBattlesWon();
                    case TRAINER -> stats.incrementTrainerBattlesWon();
                    case WILD -> stats.incrementWildBattlesWon();
                }
            });

            // Only this last step goes to a board specific to the battle kind; the two calls above
            // use fixed boards.
            switch (winType) {
                case PVP -> EventLeaderboardService.get().recordStat(server, LeaderboardType.PVP_BATTLES_WON, playerId, LeaderboardEventStatsSavedData.PlayerEventStats::incrementPvpBattlesWon);
                case TRAINER -> EventLeaderboardService.get().recordStat(server, LeaderboardType.TRAINER_BATTLES_WON, playerId, LeaderboardEventStatsSavedData.PlayerEventStats::incrementTrainerBattlesWon);
                case WILD -> EventLeaderboardService.get().recordStat(server, LeaderboardType.WILD_BATTLES_WON, playerId, LeaderboardEventStatsSavedData.PlayerEventStats::incrementWildBattlesWon);
            }
        }
    }

    /**
     * Only player actors are affected: each has its win streak reset in the saved data and the
     * loss reported to the service through recordBattleLoss.
     */
    private static void resetStreaks(MinecraftServer server, Iterable<? extends BattleActor> actors) {
        for (BattleActor actor : actors) {
            if (actor == null || actor.getType() != ActorType.PLAYER) {
                continue;
            }
            withStats(server, actor.getUuid(), LeaderboardEventStatsSavedData.PlayerEventStats::resetWinStreak);
            EventLeaderboardService.get().recordBattleLoss(server, actor.getUuid());
        }
    }

    /**
     * Compares the current ability's template name with the names of the form's HiddenAbility
     * entries. It is true only when one of them matches, so an ability whose name appears only
     * among the form's ordinary abilities gives false, and a missing ability, form or ability list
     * also gives false.
     */
    private static boolean isHiddenAbilityPokemon(Pokemon pokemon) {
        if (pokemon == null) {
            return false;
        }

        if (pokemon.getAbility() == null) {
            return false;
        }

        FormData form = pokemon.getForm();
        if (form == null || form.getAbilities() == null) {
            return false;
        }

        String abilityName = pokemon.getAbility().getTemplate().getName();
        for (PotentialAbility potentialAbility : form.getAbilities()) {
            if (potentialAbility instanceof HiddenAbility) {
                if (potentialAbility.getTemplate().getName().equals(abilityName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks the active mark first and then every mark in the Pokémon's marks, returning true on
     * the first alpha match.
     */
    public static boolean hasAlphaMark(Pokemon pokemon) {
        if (pokemon == null) {
            return false;
        }

        if (isAlphaMark(pokemon.getActiveMark())) {
            return true;
        }

        for (Mark mark : pokemon.getMarks()) {
            if (isAlphaMark(mark)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches on the identifier path alone, so a mark whose path is "mark_alpha" counts whatever
     * its namespace is.
     */
    private static boolean isAlphaMark(Mark mark) {
        return mark != null
                && mark.getIdentifier() != null
                && "mark_alpha".equals(mark.getIdentifier().getPath());
    }

    /**
     * All three conditions must hold: flagged wild, not player-owned, and no owner UUID.
     */
    private static boolean isWildEncounterPokemon(Pokemon pokemon) {
        return pokemon != null && pokemon.isWild() && !pokemon.isPlayerOwned() && pokemon.getOwnerUUID() == null;
    }

    /**
     * Returns null when the species, the form, the species id or the form name is missing, and the
     * caller then skips the event.
     */
    private static String buildEncounterKey(PokedexDataChangedEvent.Post event) {
        if (event.getDataSource() == null
                || event.getDataSource().getApparentSpecies() == null
                || event.getDataSource().getApparentForm() == null) {
            return null;
        }

        ResourceLocation speciesId = event.getDataSource().getApparentSpecies().getResourceIdentifier();
        String formName = event.getDataSource().getApparentForm().getName();
        if (speciesId == null || formName == null) {
            return null;
        }

        return speciesId + "|" + formName;
    }

    /**
     * With a null server, player or consumer it does nothing. Otherwise it fetches or creates the
     * player's entry, applies the change, and marks the saved data dirty so the change is written
     * out at the next world save.
     */
    private static void withStats(MinecraftServer server, UUID playerId, Consumer<LeaderboardEventStatsSavedData.PlayerEventStats> consumer) {
        if (server == null || playerId == null || consumer == null) {
            return;
        }

        LeaderboardEventStatsSavedData data = LeaderboardEventStatsSavedData.get(server);
        LeaderboardEventStatsSavedData.PlayerEventStats stats = data.getOrCreate(playerId);
        consumer.accept(stats);
        data.setDirty();
    }
}
