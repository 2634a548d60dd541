// Stand-in for Minecraft's Inventory (the game is not served by any registry).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** The player's 41 slots: 0-8 hotbar, 9-35 main, 36-39 armour, 40 offhand; one hotbar slot is selected. */
public class Inventory extends SimpleContainer {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private int selected;

    public Inventory(Player player) {
        super(41);
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (isHotbarSlot(slot)) selected = slot;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    /**
     * Puts the stack into the main and hotbar slots: onto stacks of the same item first, then into
     * empty slots. The stack shrinks by what went in; true if all of it did.
     */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack here = getItem(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int n = Math.min(here.getMaxStackSize() - here.getCount(), stack.getCount());
                if (n > 0) {
                    here.grow(n);
                    stack.shrink(n);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (getItem(i).isEmpty()) setItem(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
        }
        return stack.isEmpty();
    }

    /** Adds the stack; what does not fit is dropped and lost. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
    }
}
