// Stand-in for Minecraft's Font (the game is not served by any registry).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** A fixed-width font: every character is 6 GUI pixels wide, lines are 9 high. */
public final class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits into the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
