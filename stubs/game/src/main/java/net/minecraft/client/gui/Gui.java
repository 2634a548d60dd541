// Stand-in for Minecraft's Gui (the game is not served by any registry).
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The in-game overlay: holds the open screen and draws the game's own HUD layers. */
public final class Gui {
    private final Minecraft minecraft;
    private Screen screen;
    private Component overlayMessage;
    private int overlayTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        // The miscellaneous overlays layer draws nothing in this stub. In the game it draws
        // full-screen effects such as the vignette.
        HudElementRegistry.addLast(VanillaHudElements.MISC_OVERLAYS, (graphics, delta) -> { });
        HudElementRegistry.addLast(VanillaHudElements.CROSSHAIR, (graphics, delta) -> crosshair(graphics));
        HudElementRegistry.addLast(VanillaHudElements.HOTBAR, (graphics, delta) -> hotbar(graphics));
        HudElementRegistry.addLast(VanillaHudElements.OVERLAY_MESSAGE, (graphics, delta) -> overlay(graphics));
    }

    /** The open screen, or null while playing. */
    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /** Shows a message above the hotbar for three seconds. */
    public void setOverlayMessage(Component message, boolean animate) {
        // The animate flag is ignored here, so the text stays white. In the game it makes the
        // message cycle through colours.
        overlayMessage = message;
        overlayTime = 60;
    }

    public Component overlayMessage() {
        return overlayTime > 0 ? overlayMessage : null;
    }

    public void tick() {
        if (overlayTime > 0) overlayTime--;
    }

    private void crosshair(GuiGraphicsExtractor graphics) {
        if (screen != null) return;
        int cx = graphics.guiWidth() / 2;
        int cy = graphics.guiHeight() / 2;
        graphics.fill(cx - 4, cy, cx + 5, cy + 1, 0xC0FFFFFF);
        graphics.fill(cx, cy - 4, cx + 1, cy + 5, 0xC0FFFFFF);
    }

    private void hotbar(GuiGraphicsExtractor graphics) {
        if (minecraft.player == null) return;
        Inventory inventory = minecraft.player.getInventory();
        int x0 = graphics.guiWidth() / 2 - 91;
        int y0 = graphics.guiHeight() - 22;
        graphics.fill(x0, y0, x0 + 182, y0 + 22, 0x90000000);
        for (int slot = 0; slot < 9; slot++) {
            int x = x0 + 1 + slot * 20;
            if (slot == inventory.getSelectedSlot()) graphics.outline(x, y0 + 1, 20, 20, 0xFFFFFFFF);
            graphics.item(inventory.getItem(slot), x + 2, y0 + 3);
        }
    }

    private void overlay(GuiGraphicsExtractor graphics) {
        Component message = overlayMessage();
        if (message == null) return;
        Font font = minecraft.font;
        String text = message.getString();
        graphics.text(font, text, (graphics.guiWidth() - font.width(text)) / 2, graphics.guiHeight() - 59, 0xFFFFFFFF, true);
    }
}
