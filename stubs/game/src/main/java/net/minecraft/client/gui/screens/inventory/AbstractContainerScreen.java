// Stand-in for Minecraft's AbstractContainerScreen (the game is not served by any registry).
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

/**
 * The screen of an open menu: its slots in rows of nine (the container's first, then the
 * player's), the item on the cursor; a click on a slot goes to the server through the game mode.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    public static final int SLOT_SIZE = 18;
    protected final T menu;
    protected final Inventory playerInventory;
    protected int leftPos;
    protected int topPos;
    protected int imageWidth = 9 * SLOT_SIZE + 14;
    protected int imageHeight;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    public T getMenu() {
        return menu;
    }

    private int containerSlots() {
        int count = 0;
        for (Slot slot : menu.slots) if (!(slot.container instanceof Inventory)) count++;
        return count;
    }

    private static int rows(int slots) {
        return (slots + 8) / 9;
    }

    @Override
    protected void init() {
        int own = containerSlots();
        imageHeight = 17 + rows(own) * SLOT_SIZE + 14 + rows(menu.slots.size() - own) * SLOT_SIZE + 7;
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** The top-left corner of the n-th slot of the menu, in GUI pixels. */
    public int[] slotPosition(int n) {
        int own = containerSlots();
        // Slot places come from the menu index in rows of nine with no gap before the hotbar; the
        // game reads each slot's own x and y, set by its menu.
        int x = leftPos + 7 + (n < own ? n % 9 : (n - own) % 9) * SLOT_SIZE;
        int y = n < own ? topPos + 17 + n / 9 * SLOT_SIZE : topPos + 17 + rows(own) * SLOT_SIZE + 14 + (n - own) / 9 * SLOT_SIZE;
        return new int[] {x, y};
    }

    private int slotAt(double mouseX, double mouseY) {
        for (int n = 0; n < menu.slots.size(); n++) {
            int[] at = slotPosition(n);
            if (mouseX >= at[0] && mouseX < at[0] + SLOT_SIZE && mouseY >= at[1] && mouseY < at[1] + SLOT_SIZE) return n;
        }
        return -1;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A flat grey panel; the game draws a texture and shows the hovered item's tooltip.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        graphics.text(font, title.getString(), leftPos + 8, topPos + 6, 0xFF404040, false);
        int own = containerSlots();
        graphics.text(font, "Inventory", leftPos + 8, topPos + 17 + rows(own) * SLOT_SIZE + 3, 0xFF404040, false);
        List<Slot> slots = menu.slots;
        for (int n = 0; n < slots.size(); n++) {
            int[] at = slotPosition(n);
            graphics.fill(at[0], at[1], at[0] + SLOT_SIZE, at[1] + SLOT_SIZE, 0xFF8B8B8B);
            graphics.fill(at[0] + 1, at[1] + 1, at[0] + SLOT_SIZE - 1, at[1] + SLOT_SIZE - 1, n == slotAt(mouseX, mouseY) ? 0xFFA8A8A8 : 0xFF9A9A9A);
            graphics.item(slots.get(n).getItem(), at[0] + 1, at[1] + 1);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.nextStratum();
        graphics.item(menu.getCarried(), mouseX - 8, mouseY - 8);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        int n = slotAt(event.x(), event.y());
        if (n < 0) return super.mouseClicked(event, isDoubleClick);
        // Only a plain or shift click on a slot is sent; the game also handles drag-spreading,
        // double-click collecting and throwing the carried item outside the window.
        ContainerInput input = event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP;
        minecraft.gameMode.handleContainerInput(menu.containerId, menu.slots.get(n).index, event.button(), input, minecraft.player);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE || event.key() == 69) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /** Closing the screen closes the menu: the player tells the server and the screen goes away. */
    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        if (minecraft.gui.screen() == this) minecraft.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
