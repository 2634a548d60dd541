// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (the game is not served by any registry).
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

/** The server sends one slot of a menu. */
public class ClientboundContainerSetSlotPacket {
    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack item;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.item = item.copy();
    }

    public int getContainerId() {
        return containerId;
    }

    public int getStateId() {
        return stateId;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return item;
    }
}
