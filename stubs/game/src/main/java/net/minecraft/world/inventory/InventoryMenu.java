// Stand-in for Minecraft's InventoryMenu (the game is not served by any registry).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu, id 0: slot 0 crafting result, 1-4 crafting grid, 5-8 armour
 * (inventory 39..36), 9-35 main (inventory 9-35), 36-44 hotbar (inventory 0-8), 45 offhand (40).
 * Crafting itself is not part of the stand-in.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int CONTAINER_ID = 0;
    public static final int INV_SLOT_START = 9;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int SHIELD_SLOT = 45;

    public InventoryMenu(Inventory inventory, Player owner) {
        super(CONTAINER_ID);
        SimpleContainer result = new SimpleContainer(1);
        SimpleContainer grid = new SimpleContainer(4);
        addSlot(new Slot(result, 0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new Slot(grid, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < INV_SLOT_START) return moveSlot(index, INV_SLOT_START, SHIELD_SLOT, false);
        if (index < USE_ROW_SLOT_START) return moveSlot(index, USE_ROW_SLOT_START, SHIELD_SLOT, false);
        if (index < SHIELD_SLOT) return moveSlot(index, INV_SLOT_START, USE_ROW_SLOT_START, false);
        return moveSlot(index, INV_SLOT_START, SHIELD_SLOT, false);
    }
}
