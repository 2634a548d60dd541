// Stand-in for Minecraft's KeyEvent (the game is not served by any registry).
package net.minecraft.client.input;

/** A key going down: key code (GLFW value), scan code and held modifiers. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
}
