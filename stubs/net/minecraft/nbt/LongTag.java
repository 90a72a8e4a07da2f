// Stand-in for Minecraft's LongTag: one 64-bit integer, written with an L suffix.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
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
        return o instanceof LongTag other && other.data == data;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "L";
    }
}
