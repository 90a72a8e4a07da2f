// Stand-in for Minecraft's FloatTag: one 32-bit float, written with an f suffix.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public long getAsLong() {
        // Negative values are floored here, so -1.5f gives -2. Minecraft's FloatTag truncates in
        // getAsLong and gives -1, and floors only in getAsInt.
        return (long) Math.floor(data);
    }

    @Override
    public int getAsInt() {
        return (int) Math.floor(data);
    }

    @Override
    public float getAsFloat() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FloatTag other && Float.floatToIntBits(other.data) == Float.floatToIntBits(data);
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(data);
    }

    @Override
    public String toString() {
        return data + "f";
    }
}
