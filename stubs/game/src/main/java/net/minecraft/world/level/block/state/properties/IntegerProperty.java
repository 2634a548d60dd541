// Stand-in for Minecraft's IntegerProperty (the game is not served by any registry).
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

/** A property over the integers min..max. */
public final class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name, List<Integer> values) {
        super(name, Integer.class, values);
    }

    public static IntegerProperty create(String name, int min, int max) {
        List<Integer> values = new ArrayList<>();
        for (int i = min; i <= max; i++) values.add(i);
        return new IntegerProperty(name, values);
    }

    @Override
    public String getName(Integer value) {
        return value.toString();
    }
}
