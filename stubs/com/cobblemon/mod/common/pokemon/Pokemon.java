// Stand-in for the Pokemon mod's Pokemon: one Pokemon's data, its ownership following the player store it is in.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.mark.Mark;
import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.pokemon.abilities.HiddenAbility;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class Pokemon {
    private final UUID uuid = UUID.randomUUID();
    private final Species species;
    private FormData form;
    private boolean shiny;
    private int level = 1;
    private IVs ivs = new IVs(0, 0, 0, 0, 0, 0);
    private Ability ability;
    private final Set<Mark> marks = new LinkedHashSet<>();
    private Mark activeMark;
    private String nickname;
    private PokemonStore<?> store;

    /**
     * A new Pokemon is wild (in no store), of the species' standard form, with that form's first
     * non-hidden ability.
     */
    public Pokemon(Species species) {
        this.species = species;
        setForm(species.getStandardForm());
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public FormData getForm() {
        return form;
    }

    /**
     * Also resets the ability to the new form's first non-hidden ability.
     */
    public void setForm(FormData form) {
        this.form = form;
        this.ability = null;
        if (form != null && form.getAbilities() != null) {
            for (PotentialAbility potential : form.getAbilities()) {
                if (!(potential instanceof HiddenAbility)) {
                    this.ability = new Ability(potential.getTemplate());
                    break;
                }
            }
        }
    }

    public boolean getShiny() {
        return shiny;
    }

    public void setShiny(boolean shiny) {
        this.shiny = shiny;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public IVs getIvs() {
        return ivs;
    }

    public void setIvs(IVs ivs) {
        this.ivs = ivs;
    }

    public Ability getAbility() {
        return ability;
    }

    public void setAbility(Ability ability) {
        this.ability = ability;
    }

    public Set<Mark> getMarks() {
        return Collections.unmodifiableSet(marks);
    }

    public void addMark(Mark mark) {
        marks.add(mark);
    }

    public Mark getActiveMark() {
        return activeMark;
    }

    /**
     * The active mark must be one the Pokemon holds, so it is added to the marks too.
     */
    public void setActiveMark(Mark mark) {
        if (mark != null) {
            marks.add(mark);
        }
        this.activeMark = mark;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isLegendary() {
        return species.getLabels().contains(Species.LEGENDARY);
    }

    public boolean isMythical() {
        return species.getLabels().contains(Species.MYTHICAL);
    }

    public boolean isUltraBeast() {
        return species.getLabels().contains(Species.ULTRA_BEAST);
    }

    /**
     * Party and PC stores both belong to a player, so being in any store means player-owned.
     */
    public boolean isPlayerOwned() {
        return store != null;
    }

    public UUID getOwnerUUID() {
        return store == null ? null : store.getUuid();
    }

    public boolean isWild() {
        return store == null;
    }

    public PokemonStore<?> getStore() {
        return store;
    }

    /**
     * Kept in step by PokemonStore.add and remove; the host does not call it.
     */
    public void setStore(PokemonStore<?> store) {
        this.store = store;
    }
}
