// Stand-in for Minecraft's Renderable (the game is not served by any registry).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Something that draws itself into a frame. */
public interface Renderable {
    void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
