// Stand-in for Minecraft's BooleanProperty (the game is not served by any registry).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A true/false property. */
public final class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) {
        super(name, Boolean.class, List.of(false, true));
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public String getName(Boolean value) {
        return value.toString();
    }
}
