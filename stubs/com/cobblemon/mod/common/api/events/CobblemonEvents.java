// Stand-in for the Pokemon mod's CobblemonEvents: the event observables the project subscribes.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokemon.HatchEggEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokedexDataChangedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonNicknamedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonSeenEvent;
import com.cobblemon.mod.common.api.events.pokemon.TradeEvent;
import com.cobblemon.mod.common.api.events.storage.ReleasePokemonEvent;
import com.cobblemon.mod.common.api.reactive.CancelableObservable;
import com.cobblemon.mod.common.api.reactive.EventObservable;

/**
 * Only the observables subscribed here are declared; the mod's CobblemonEvents declares many more
 * events.
 */
public final class CobblemonEvents {
    public static final EventObservable<PokemonSeenEvent> POKEMON_SEEN = new EventObservable<>();
    public static final EventObservable<PokedexDataChangedEvent.Post> POKEDEX_DATA_CHANGED_POST = new EventObservable<>();
    public static final EventObservable<HatchEggEvent.Post> HATCH_EGG_POST = new EventObservable<>();
    public static final EventObservable<BattleVictoryEvent> BATTLE_VICTORY = new EventObservable<>();
    public static final EventObservable<BattleFaintedEvent> BATTLE_FAINTED = new EventObservable<>();
    public static final EventObservable<TradeEvent.Post> TRADE_EVENT_POST = new EventObservable<>();
    public static final EventObservable<ReleasePokemonEvent.Post> POKEMON_RELEASED_EVENT_POST = new EventObservable<>();
    public static final CancelableObservable<PokemonNicknamedEvent> POKEMON_NICKNAMED = new CancelableObservable<>();

    private CobblemonEvents() {
    }
}
