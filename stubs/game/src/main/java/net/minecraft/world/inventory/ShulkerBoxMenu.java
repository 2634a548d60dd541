// Stand-in for Minecraft's ShulkerBoxMenu (the game is not served by any registry).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/** A shulker box window: 27 box slots (no shulker boxes inside), then the player's slots. */
public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId, Inventory inventory, Container container) {
        super(containerId);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return !(stack.getItem() instanceof BlockItem b && b.getBlock() instanceof ShulkerBoxBlock);
                    }
                });
            }
        }
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return index < 27 ? moveSlot(index, 27, slots.size(), true) : moveSlot(index, 0, 27, false);
    }
}
