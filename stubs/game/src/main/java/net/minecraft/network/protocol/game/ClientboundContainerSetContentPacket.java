// Stand-in for Minecraft's ClientboundContainerSetContentPacket (the game is not served by any registry).
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The server sends every slot of a menu plus the carried item. */
public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem) {
    public ClientboundContainerSetContentPacket {
        items = items.stream().map(ItemStack::copy).toList();
        carriedItem = carriedItem.copy();
    }
}
