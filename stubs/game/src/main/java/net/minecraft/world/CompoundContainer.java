// Stand-in for Minecraft's CompoundContainer (the game is not served by any registry).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Two containers shown as one, e.g. the halves of a double chest: first's slots, then second's. */
public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int getContainerSize() {
        return first.getContainerSize() + second.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot < first.getContainerSize() ? first.getItem(slot) : second.getItem(slot - first.getContainerSize());
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < first.getContainerSize()) first.setItem(slot, stack);
        else second.setItem(slot - first.getContainerSize(), stack);
    }

    public boolean contains(Container container) {
        return first == container || second == container;
    }
}
