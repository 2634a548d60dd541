// Stand-in for Minecraft's SimpleContainer (the game is not served by any registry).
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** A container that just holds its items, e.g. the contents of a chest. */
public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.length) items[slot] = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
    }
}
