// Stand-in for Litematica's MaterialListEntry (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.materials;

import net.minecraft.world.item.ItemStack;

/** One line of a material list: an item and how many of it the blocks need in total. */
public class MaterialListEntry {
    private final ItemStack stack;
    private final int countTotal;

    public MaterialListEntry(ItemStack stack, int countTotal) {
        this.stack = stack;
        this.countTotal = countTotal;
    }

    public ItemStack getStack() {
        return stack;
    }

    public int getCountTotal() {
        return countTotal;
    }
}
