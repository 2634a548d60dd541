// Stand-in for Minecraft's EditBox (the game is not served by any registry).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: typing, a cursor, a length limit, a hint while empty and a change listener. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the length limit), puts the cursor at its end and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /** Inserts text at the cursor, as much as the length limit leaves room for. */
    private void insertText(String text) {
        // Only control characters are removed here; the game's filter also drops the section sign,
        // and its charTyped returns false for a rejected character, where this one returns true.
        String clean = text.replaceAll("[\\p{Cntrl}]", "");
        int room = maxLength - value.length();
        if (room <= 0 || clean.isEmpty()) return;
        if (clean.length() > room) clean = clean.substring(0, room);
        value = value.substring(0, cursor) + clean + value.substring(cursor);
        cursor += clean.length();
        changed();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !editable || !visible) return false;
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !visible) return false;
        // Only these six keys are handled; the game's box also has selection, Ctrl+A/C/V/X and
        // Ctrl word jumps.
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> {
                if (editable && cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case InputConstants.KEY_DELETE -> {
                if (editable && cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
            }
            case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case InputConstants.KEY_HOME -> cursor = 0;
            case InputConstants.KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        int inner = getX() + (bordered ? 4 : 0);
        // Every character is taken as Font.CHAR_WIDTH wide here, while the game measures the
        // font's real glyph widths.
        cursor = Math.clamp(Math.round((float) (event.x() - inner) / Font.CHAR_WIDTH) + firstShown(), 0, value.length());
    }

    /** The first character shown: the text scrolls so that the cursor stays visible. */
    private int firstShown() {
        int fits = Math.max(1, innerWidth() / Font.CHAR_WIDTH);
        return Math.max(0, cursor - fits);
    }

    private int innerWidth() {
        return bordered ? width - 8 : width;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        if (bordered) {
            graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int textX = bordered ? x + 4 : x;
        int textY = bordered ? y + (height - 8) / 2 : y;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, font.plainSubstrByWidth(hint.getString(), innerWidth()), textX, textY, 0xFF808080, false);
        }
        int first = firstShown();
        String shown = font.plainSubstrByWidth(value.substring(first), innerWidth());
        graphics.text(font, shown, textX, textY, editable ? textColor : 0xFF707070, !bordered ? false : true);
        // The cursor is drawn every frame here; the game's box makes it blink.
        if (isFocused() && editable) {
            int cursorX = textX + font.width(value.substring(first, cursor));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
