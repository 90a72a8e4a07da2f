// Stand-in for the Pokemon mod's PokedexEntryProgress: how much a player knows of a species or form, in rising order.
package com.cobblemon.mod.common.api.pokedex;

public enum PokedexEntryProgress {
    NONE,
    ENCOUNTERED,
    CAUGHT
}
