// Stand-in for the Pokemon mod's PokemonStore: a player's ordered collection of Pokemon (T is the position type, unused here).
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public abstract class PokemonStore<T> implements Iterable<Pokemon> {
    private final UUID uuid;
    private final int capacity;
    private final List<Pokemon> pokemon = new ArrayList<>();

    protected PokemonStore(UUID uuid, int capacity) {
        this.uuid = uuid;
        this.capacity = capacity;
    }

    /**
     * The owning player's UUID.
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Moves the Pokemon here (out of any store it was in). False, and nothing changes, when this
     * store is full or already holds it.
     */
    public boolean add(Pokemon added) {
        if (pokemon.contains(added) || pokemon.size() >= capacity) {
            return false;
        }
        if (added.getStore() != null) {
            added.getStore().remove(added);
        }
        pokemon.add(added);
        added.setStore(this);
        return true;
    }

    public boolean remove(Pokemon removed) {
        if (!pokemon.remove(removed)) {
            return false;
        }
        removed.setStore(null);
        return true;
    }

    public int size() {
        return pokemon.size();
    }

    public boolean isFull() {
        return pokemon.size() >= capacity;
    }

    /**
     * Iterates a copy, so the store may change while a caller walks it.
     */
    @Override
    public Iterator<Pokemon> iterator() {
        return new ArrayList<>(pokemon).iterator();
    }
}
