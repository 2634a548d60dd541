// Stand-in for Minecraft's Screen (the game is not served by any registry).
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A full-window menu: holds widgets, hands them mouse and keyboard input (the clicked one gets the
 * focus; typing goes to the focused one; Tab moves the focus; Escape closes) and draws them.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called when the screen is shown: sets its size and builds its widgets. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    public List<? extends GuiEventListener> children() {
        return List.copyOf(children);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    /** Dims the world behind the screen; drawn by the game before the screen itself. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A flat translucent fill here; the game's screen blurs the world and may draw a panorama
        // instead.
        graphics.fill(0, 0, width, height, 0x80101010);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void tick() {
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) return true;
        // Tab walks the children in the order they were added; the game picks the next widget by
        // tab order and position and also moves the focus with the arrow keys.
        if (event.key() == InputConstants.KEY_TAB && !children.isEmpty()) {
            boolean back = (event.modifiers() & KeyEvent.MOD_SHIFT) != 0;
            int at = children.indexOf(focused);
            int next = at < 0 ? back ? children.size() - 1 : 0 : Math.floorMod(at + (back ? -1 : 1), children.size());
            setFocused(children.get(next));
            return true;
        }
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, isDoubleClick)) {
                // A click may have rebuilt the widgets; only a child still present takes the focus.
                if (children.contains(child)) {
                    setFocused(child);
                    if (event.button() == 0) dragging = true;
                }
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        boolean wasDragging = dragging;
        if (event.button() == 0) dragging = false;
        return wasDragging && focused != null && focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return dragging && focused != null && event.button() == 0 && focused.mouseDragged(event, deltaX, deltaY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, deltaX, deltaY)) return true;
        }
        return false;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    /** Called when the screen is replaced or closed. */
    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
