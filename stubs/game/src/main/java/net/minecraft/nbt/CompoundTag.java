// Stand-in for Minecraft's CompoundTag (the game is not served by any registry).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Named NBT values, kept in insertion order. */
public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        // Keeps entries in insertion order, where Minecraft's compound uses a hash map whose order
        // is not fixed.
        this(new LinkedHashMap<>());
    }

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Null tag for " + key);
        return tags.put(key, value);
    }

    public void putInt(String key, int v) {
        put(key, IntTag.valueOf(v));
    }

    public void putString(String key, String v) {
        put(key, StringTag.valueOf(v));
    }

    public void putLongArray(String key, long[] v) {
        put(key, new LongArrayTag(v));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag remove(String key) {
        return tags.remove(key);
    }

    /**
     * Read-only view here, as is entrySet's; Minecraft hands back the map's own key and entry
     * sets, through which removals reach the compound.
     */
    public Set<String> keySet() {
        return Collections.unmodifiableSet(tags.keySet());
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return Collections.unmodifiableSet(tags.entrySet());
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /** Copies every entry of the other compound into this one (nested compounds are merged). */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(e.getKey(), e.getValue().copy());
        }
        return this;
    }

    private Optional<Number> number(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asNumber();
    }

    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    public Optional<String> getString(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asString();
    }

    public int getIntOr(String key, int def) {
        return getInt(key).orElse(def);
    }

    public String getStringOr(String key, String def) {
        return getString(key).orElse(def);
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    public Optional<long[]> getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag a ? Optional.of(a.getAsArray()) : Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        // Keys come in insertion order and unquoted, where Minecraft's text form sorts them and
        // quotes any key that is not a plain word.
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append(e.getKey()).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
