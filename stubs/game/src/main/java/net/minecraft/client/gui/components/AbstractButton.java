// Stand-in for Minecraft's AbstractButton (the game is not served by any registry).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A widget that does something when clicked, or when Enter or Space is pressed while it has focus. */
public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !isFocused()) return false;
        if (event.key() == InputConstants.KEY_RETURN || event.key() == InputConstants.KEY_SPACE) {
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    /** The plain look: a grey box, lighter when hovered, with the label centred. */
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + width, y + height, !active ? 0xFF2A2A2A : isHoveredOrFocused() ? 0xFF8A8A8A : 0xFF6A6A6A);
        graphics.outline(x, y, width, height, 0xFF000000);
        String label = font.plainSubstrByWidth(getMessage().getString(), Math.max(0, width - 8));
        graphics.text(font, label, x + (width - font.width(label)) / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }
}
