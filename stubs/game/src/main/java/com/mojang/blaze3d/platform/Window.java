// Stand-in for Minecraft's Window (the game is not served by any registry).
package com.mojang.blaze3d.platform;

/** A fixed-size window: 1920x1080 physical pixels at GUI scale 2, so 960x540 GUI pixels. */
public final class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
