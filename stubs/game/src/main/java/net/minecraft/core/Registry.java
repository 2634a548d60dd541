// Stand-in for Minecraft's Registry (the game is not served by any registry).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/** Objects by id, in registration order. Unknown ids give the default entry (e.g. air). */
public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final List<T> ordered = new ArrayList<>();
    private final Identifier defaultKey;
    private final Runnable bootstrap;
    private boolean filled;

    /** bootstrap loads the class that registers the entries; it runs before the first read. */
    public Registry(Identifier defaultKey, Runnable bootstrap) {
        this.defaultKey = defaultKey;
        this.bootstrap = bootstrap;
    }

    private void fill() {
        if (!filled) {
            filled = true;
            bootstrap.run();
        }
    }

    public <V extends T> V register(Identifier id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id);
        byId.put(id, value);
        byValue.put(value, id);
        ordered.add(value);
        return value;
    }

    /** The id of a registered object; the default id for an unknown one. */
    public Identifier getKey(T value) {
        fill();
        Identifier id = byValue.get(value);
        return id == null ? defaultKey : id;
    }

    /** The object with this id, or the default entry if there is none. */
    public T getValue(Identifier id) {
        fill();
        T value = id == null ? null : byId.get(id);
        return value == null ? byId.get(defaultKey) : value;
    }

    public boolean containsKey(Identifier id) {
        fill();
        return byId.containsKey(id);
    }

    public Set<Identifier> keySet() {
        fill();
        return Collections.unmodifiableSet(byId.keySet());
    }

    public int size() {
        fill();
        return ordered.size();
    }

    public Stream<T> stream() {
        fill();
        return ordered.stream();
    }

    @Override
    public Iterator<T> iterator() {
        fill();
        return Collections.unmodifiableList(ordered).iterator();
    }
}
