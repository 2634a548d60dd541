// Stand-in for Minecraft's Half (the game is not served by any registry).
package net.minecraft.world.level.block.state.properties;

/** The upper or lower half of a block such as stairs. */
public enum Half {
    TOP,
    BOTTOM
}
