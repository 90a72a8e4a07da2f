// Stand-in for Minecraft's ListTag: an ordered list of tags that all share one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {
    }

    /** Adds the tag; returns false (and adds nothing) if its type differs from the list's element type. */
    public boolean add(Tag tag) {
        if (tag == null || tag.getId() == TAG_END) return false;
        if (list.isEmpty()) {
            type = tag.getId();
        } else if (tag.getId() != type) {
            return false;
        }
        list.add(tag);
        return true;
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public byte getElementType() {
        return list.isEmpty() ? TAG_END : type;
    }

    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound) {
            return compound;
        }
        return new CompoundTag();
    }

    public String getString(int index) {
        if (index >= 0 && index < list.size()) {
            Tag tag = list.get(index);
            return tag instanceof StringTag ? tag.getAsString() : tag.toString();
        }
        return "";
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.add(tag.copy());
        }
        return copy;
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && other.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) out.append(',');
            out.append(list.get(i));
        }
        return out.append(']').toString();
    }
}
