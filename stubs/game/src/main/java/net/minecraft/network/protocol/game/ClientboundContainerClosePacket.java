// Stand-in for Minecraft's ClientboundContainerClosePacket (the game is not served by any registry).
package net.minecraft.network.protocol.game;

/** The server closes the open container window. */
public record ClientboundContainerClosePacket(int containerId) {
}
