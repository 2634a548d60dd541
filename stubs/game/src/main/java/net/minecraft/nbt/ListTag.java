// Stand-in for Minecraft's ListTag (the game is not served by any registry).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** An NBT list; all elements have one type (mixed lists are written with compounds wrapping them). */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    ListTag(List<Tag> list) {
        this.list = list;
    }

    /** The type id of the elements, TAG_END for an empty list. */
    public byte getElementType() {
        return list.isEmpty() ? TAG_END : list.getFirst().getId();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte type = getElementType();
        for (Tag t : list) {
            // This stub throws on elements of differing types, unlike Minecraft, which writes such
            // a list as a list of compounds wrapping its elements.
            if (t.getId() != type) throw new IOException("Mixed element types in list");
        }
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c
                ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && list.equals(other.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}
