// Stand-in for Minecraft's StairsShape (the game is not served by any registry).
package net.minecraft.world.level.block.state.properties;

/** The corner shape of stairs. */
public enum StairsShape {
    STRAIGHT,
    INNER_LEFT,
    INNER_RIGHT,
    OUTER_LEFT,
    OUTER_RIGHT;

    /** The same shape with left and right exchanged, as a mirror image shows it. */
    public StairsShape mirrored() {
        return switch (this) {
            case INNER_LEFT -> INNER_RIGHT;
            case INNER_RIGHT -> INNER_LEFT;
            case OUTER_LEFT -> OUTER_RIGHT;
            case OUTER_RIGHT -> OUTER_LEFT;
            default -> this;
        };
    }
}
