// Stand-in for Minecraft's ClientboundOpenScreenPacket (the game is not served by any registry).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** The server opens a container window: its id, its kind and title. */
public record ClientboundOpenScreenPacket(int containerId, Kind kind, Component title) {
    /** The menus the stand-in can open. */
    public enum Kind {
        GENERIC_9X3,
        GENERIC_9X6,
        SHULKER_BOX
    }
}
