// Stand-in for Minecraft's AbstractContainerMenu (the game is not served by any registry).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The slots of an open container window plus the item carried on the cursor. The client and the
 * server each hold one and apply the same clicks; the server's is the truth.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** Adds the 27 main slots, then the 9 hotbar slots of the player's inventory. */
    protected void addStandardInventorySlots(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, left + col * 18, top + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /** Copies of the items of all slots, in slot order. */
    public List<ItemStack> getItems() {
        List<ItemStack> items = new ArrayList<>();
        for (Slot slot : slots) items.add(slot.getItem().copy());
        return items;
    }

    /** Replaces every slot and the carried item (a full sync from the server). */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) slots.get(i).set(items.get(i).copy());
        setCarried(carried.copy());
        this.stateId = stateId;
    }

    public void setItem(int slot, int stateId, ItemStack stack) {
        if (slot >= 0 && slot < slots.size()) getSlot(slot).set(stack.copy());
        this.stateId = stateId;
    }

    public boolean stillValid(Player player) {
        return true;
    }

    /** Shift-click: moves the slot's stack to the other part of the menu; returns what was there if anything moved. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /** Closing: the carried item goes back into the player's inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Applies one click as the game does. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        switch (input) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0 || slotId >= slots.size() || !slots.get(slotId).mayPickup(player)) return;
                quickMoveStack(player, slotId);
            }
            case SWAP -> swap(slotId, button, player);
            case THROW -> {
                if (!carried.isEmpty() || slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                if (slot.hasItem() && slot.mayPickup(player)) slot.remove(button == 0 ? 1 : slot.getItem().getCount());
            }
            case PICKUP_ALL -> pickupAll(slotId, player);
            default -> {
                // Creative copies and drag-splitting are not part of the stand-in.
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    private void pickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            // Dropped out of the window: the items leave the inventory.
            if (!carried.isEmpty()) {
                if (button == 0) carried = ItemStack.EMPTY;
                else carried.shrink(1);
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (carried.isEmpty()) {
            if (here.isEmpty() || !slot.mayPickup(player)) return;
            carried = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
        } else if (here.isEmpty()) {
            if (!slot.mayPlace(carried)) return;
            int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
            slot.set(carried.split(n));
        } else if (ItemStack.isSameItemSameComponents(here, carried)) {
            if (!slot.mayPlace(carried)) return;
            int n = Math.min(slot.getMaxStackSize(here) - here.getCount(), button == 0 ? carried.getCount() : 1);
            if (n > 0) {
                here.grow(n);
                carried.shrink(n);
                slot.set(here);
            }
        } else if (slot.mayPlace(carried) && slot.mayPickup(player)
                && carried.getCount() <= slot.getMaxStackSize(carried)) {
            slot.set(carried);
            carried = here;
        }
    }

    private void swap(int slotId, int button, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        if (!(button >= 0 && button < 9 || button == Inventory.SLOT_OFFHAND)) return;
        Inventory inventory = player.getInventory();
        Slot slot = slots.get(slotId);
        ItemStack hot = inventory.getItem(button);
        ItemStack here = slot.getItem();
        if (hot.isEmpty() && here.isEmpty()) return;
        if (hot.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            slot.set(ItemStack.EMPTY);
            inventory.setItem(button, here);
        } else if (here.isEmpty()) {
            if (!slot.mayPlace(hot)) return;
            int max = slot.getMaxStackSize(hot);
            if (hot.getCount() > max) {
                slot.set(hot.split(max));
            } else {
                inventory.setItem(button, ItemStack.EMPTY);
                slot.set(hot);
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(hot) && hot.getCount() <= slot.getMaxStackSize(hot)) {
            inventory.setItem(button, here);
            slot.set(hot);
        }
    }

    private void pickupAll(int slotId, Player player) {
        if (slotId < 0 || carried.isEmpty()) return;
        for (Slot slot : slots) {
            if (carried.getCount() >= carried.getMaxStackSize()) break;
            ItemStack here = slot.getItem();
            if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, carried) || !slot.mayPickup(player)) continue;
            int n = Math.min(here.getCount(), carried.getMaxStackSize() - carried.getCount());
            slot.remove(n);
            carried.grow(n);
        }
    }

    /**
     * Moves as much of the stack as fits into slots start..end-1 (backwards if reverse): first
     * onto stacks of the same item, then into empty slots. The stack shrinks by what moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack here = slot.getItem();
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                    int n = Math.min(slot.getMaxStackSize(here) - here.getCount(), stack.getCount());
                    if (n > 0) {
                        here.grow(n);
                        stack.shrink(n);
                        slot.set(here);
                        moved = true;
                    }
                } else if (pass == 1 && here.isEmpty() && slot.mayPlace(stack)) {
                    slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Moves the stack of a slot into slots start..end-1, as quickMoveStack implementations do. */
    protected ItemStack moveSlot(int index, int start, int end, boolean reverse) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = moveItemStackTo(stack, start, end, reverse);
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return moved ? before : ItemStack.EMPTY;
    }
}
