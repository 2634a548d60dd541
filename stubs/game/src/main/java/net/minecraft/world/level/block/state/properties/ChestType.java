// Stand-in for Minecraft's ChestType (the game is not served by any registry).
package net.minecraft.world.level.block.state.properties;

/** Whether a chest is single or the left or right half of a double chest. */
public enum ChestType {
    SINGLE,
    LEFT,
    RIGHT;

    public ChestType getOpposite() {
        return switch (this) {
            case SINGLE -> SINGLE;
            case LEFT -> RIGHT;
            case RIGHT -> LEFT;
        };
    }
}
