// Stand-in for Minecraft's Property (the game is not served by any registry).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block state property with a fixed, ordered list of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected Property(String name, Class<T> valueClass, List<T> values) {
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    /** The text form of a value, e.g. "north" or "true". */
    public abstract String getName(T value);

    public Optional<T> getValue(String text) {
        for (T v : values) if (getName(v).equals(text)) return Optional.of(v);
        return Optional.empty();
    }

    public Value<T> value(T value) {
        return new Value<>(this, value);
    }

    @Override
    public String toString() {
        return name;
    }

    /** One property together with one of its values. */
    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
        public String valueName() {
            return property.getName(value);
        }

        @Override
        public String toString() {
            return property.getName() + "=" + valueName();
        }
    }
}
