// Stand-in for Minecraft's ClientboundSetCursorItemPacket (the game is not served by any registry).
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

/** The server sets the item carried on the cursor of the open menu. */
public record ClientboundSetCursorItemPacket(ItemStack contents) {
    public ClientboundSetCursorItemPacket {
        contents = contents.copy();
    }
}
