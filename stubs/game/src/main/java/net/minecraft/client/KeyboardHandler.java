// Stand-in for Minecraft's KeyboardHandler (the game is not served by any registry).
package net.minecraft.client;

/** Holds the clipboard, kept in memory. */
public final class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
