// Stand-in for Minecraft's MouseButtonEvent (the game is not served by any registry).
package net.minecraft.client.input;

/** A mouse button going down or up at a GUI position. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public boolean hasShiftDown() {
        return (buttonInfo.modifiers() & KeyEvent.MOD_SHIFT) != 0;
    }
}
