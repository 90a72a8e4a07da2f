// Stand-in for Minecraft's StatType: a family of statistics (here only minecraft:custom) handing out one Stat per value.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    StatType(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    @Override
    public String toString() {
        return name;
    }
}
