// Stand-in for Minecraft's ChestMenu (the game is not served by any registry).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest or barrel window: rows of 9 container slots, then the player's 27 main and 9 hotbar slots. */
public class ChestMenu extends AbstractContainerMenu {
    private final int rows;

    public ChestMenu(int containerId, Inventory inventory, Container container, int rows) {
        super(containerId);
        this.rows = rows;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        }
        addStandardInventorySlots(inventory, 8, 18 + rows * 18 + 13);
    }

    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(containerId, inventory, container, 3);
    }

    public static ChestMenu sixRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(containerId, inventory, container, 6);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        int size = rows * 9;
        return index < size ? moveSlot(index, size, slots.size(), true) : moveSlot(index, 0, size, false);
    }
}
