// Stand-in for Minecraft's InteractionHand (the game is not served by any registry).
package net.minecraft.world;

/** The hand a use is made with. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
