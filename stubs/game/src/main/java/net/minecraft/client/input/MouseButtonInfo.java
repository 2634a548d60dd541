// Stand-in for Minecraft's MouseButtonInfo (the game is not served by any registry).
package net.minecraft.client.input;

/** Which mouse button (0 left, 1 right, 2 middle) with the held modifier keys. */
public record MouseButtonInfo(int button, int modifiers) {
}
