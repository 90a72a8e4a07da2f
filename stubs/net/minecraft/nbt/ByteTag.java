// Stand-in for Minecraft's ByteTag: one byte (booleans are stored as 0b/1b).
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    /**
     * Allocates a new tag on each call; Minecraft returns shared cached instances for every byte
     * value, so identity comparisons differ even though equals agrees.
     */
    public static ByteTag valueOf(byte data) {
        return new ByteTag(data);
    }

    public static ByteTag valueOf(boolean data) {
        return new ByteTag(data ? (byte) 1 : (byte) 0);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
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
        return o instanceof ByteTag other && other.data == data;
    }

    @Override
    public int hashCode() {
        return data;
    }

    @Override
    public String toString() {
        return data + "b";
    }
}
