// Stand-in for the Pokemon mod's IVs: the six individual values (0..31) of a Pokemon.
package com.cobblemon.mod.common.pokemon;

public class IVs {
    public static final int MAX_VALUE = 31;

    private final int[] values;

    public IVs(int hp, int attack, int defence, int specialAttack, int specialDefence, int speed) {
        this.values = new int[] {hp, attack, defence, specialAttack, specialDefence, speed};
        for (int value : values) {
            if (value < 0 || value > MAX_VALUE) {
                throw new IllegalArgumentException("IV out of range 0.." + MAX_VALUE + ": " + value);
            }
        }
    }

    public int total() {
        int total = 0;
        for (int value : values) {
            total += value;
        }
        return total;
    }
}
