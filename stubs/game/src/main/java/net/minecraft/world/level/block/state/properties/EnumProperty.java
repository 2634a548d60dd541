// Stand-in for Minecraft's EnumProperty (the game is not served by any registry).
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** A property over enum constants; the text form of a constant is its lower-case name. */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, Class<T> type, List<T> values) {
        super(name, type, values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, type, Arrays.asList(values));
    }

    @Override
    public String getName(T value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
