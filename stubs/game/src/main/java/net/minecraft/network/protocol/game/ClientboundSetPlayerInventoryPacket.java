// Stand-in for Minecraft's ClientboundSetPlayerInventoryPacket (the game is not served by any registry).
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

/** The server sets one slot of the player's inventory (0-35 main and hotbar, 36+ equipment). */
public record ClientboundSetPlayerInventoryPacket(int slot, ItemStack contents) {
    public ClientboundSetPlayerInventoryPacket {
        contents = contents.copy();
    }
}
