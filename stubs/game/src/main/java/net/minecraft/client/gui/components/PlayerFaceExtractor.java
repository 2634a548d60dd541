// Stand-in for Minecraft's PlayerFaceExtractor (the game is not served by any registry).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

/** Draws the face part of a player's skin. */
public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        graphics.face(skin, x, y, size);
    }
}
