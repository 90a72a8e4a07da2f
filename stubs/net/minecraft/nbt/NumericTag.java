// Stand-in for Minecraft's NumericTag: the shared base of the number tags, readable as any number type.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract long getAsLong();

    public abstract float getAsFloat();

    public int getAsInt() {
        return (int) getAsLong();
    }

    public byte getAsByte() {
        return (byte) getAsLong();
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return toString();
    }
}
