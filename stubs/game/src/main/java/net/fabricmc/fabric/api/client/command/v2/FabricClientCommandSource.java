// Stand-in for Fabric API's FabricClientCommandSource (the game is not served by any registry).
package net.fabricmc.fabric.api.client.command.v2;

/** The source of a client command: the player who typed it on this client. */
public final class FabricClientCommandSource {
}
