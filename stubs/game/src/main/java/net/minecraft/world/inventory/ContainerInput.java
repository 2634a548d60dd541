// Stand-in for Minecraft's ContainerInput (the game is not served by any registry).
package net.minecraft.world.inventory;

/** The kind of a click in a menu. */
public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
