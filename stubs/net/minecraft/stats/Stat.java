// Stand-in for Minecraft's Stat: one statistic, a (type, value) pair with value equality.
package net.minecraft.stats;

import java.util.Objects;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Stat<?> other && other.type == type && Objects.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
