// Stand-in for Minecraft's InteractionResult (the game is not served by any registry).
package net.minecraft.world;

/** The outcome of a use: done (SUCCESS, CONSUME), refused (FAIL) or not handled (PASS). */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
