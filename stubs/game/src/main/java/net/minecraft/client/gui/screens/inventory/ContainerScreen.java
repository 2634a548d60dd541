// Stand-in for Minecraft's ContainerScreen (the game is not served by any registry).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The screen of a container's menu (chest, barrel, shulker box). */
public class ContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public ContainerScreen(AbstractContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }
}
