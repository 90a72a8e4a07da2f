// Stand-in for Minecraft's IntTag: one 32-bit integer.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public long getAsLong() {
        return data;
    }

    @Override
    public float getAsFloat() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntTag other && other.data == data;
    }

    @Override
    public int hashCode() {
        return data;
    }

    @Override
    public String toString() {
        return Integer.toString(data);
    }
}
