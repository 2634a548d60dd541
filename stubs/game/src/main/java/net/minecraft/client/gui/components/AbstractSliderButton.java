// Stand-in for Minecraft's AbstractSliderButton (the game is not served by any registry).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A slider holding a value from 0 to 1, set by clicking or dragging along it or with the arrow keys. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = Math.clamp(value, 0.0, 1.0);
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    private void setValue(double next) {
        double old = value;
        value = Math.clamp(next, 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) return false;
        if (event.key() == InputConstants.KEY_LEFT || event.key() == InputConstants.KEY_RIGHT) {
            setValue(value + (event.key() == InputConstants.KEY_LEFT ? -1.0 : 1.0) / (width - 8));
            return true;
        }
        return false;
    }

    /**
     * The slider is drawn here as flat filled rectangles. The game draws the track and the knob
     * from sprite textures.
     */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + width, y + height, 0xFF303030);
        int knob = x + (int) Math.round(value * (width - 8));
        graphics.fill(knob, y, knob + 8, y + height, isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        String label = font.plainSubstrByWidth(getMessage().getString(), Math.max(0, width - 8));
        graphics.text(font, label, x + (width - font.width(label)) / 2, y + (height - 8) / 2, 0xFFFFFFFF, true);
    }
}
