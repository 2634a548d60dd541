/*
 * Runs after the client has applied a single-block or a section block update from the server, and
 * passes each changed position and its new state to the client singleton's serverBlock. While no
 * client instance exists the packets are handled as usual and nothing is passed on.
 */
package de.alsazo.baugruppe.mixin;

import de.alsazo.baugruppe.client.BaugruppeClient;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class BlockPacketsMixin {
    @Inject(method = "handleBlockUpdate", at = @At("TAIL"))
    private void baugruppe$block(ClientboundBlockUpdatePacket packet, CallbackInfo ignored) {
        if (BaugruppeClient.INSTANCE != null) {
            BaugruppeClient.INSTANCE.serverBlock(packet.getPos(), packet.getBlockState());
        }
    }

    @Inject(method = "handleChunkBlocksUpdate", at = @At("TAIL"))
    private void baugruppe$section(ClientboundSectionBlocksUpdatePacket packet, CallbackInfo ignored) {
        if (BaugruppeClient.INSTANCE != null) {
            // runUpdates calls serverBlock once for each position changed in the section, with
            // that position's new state.
            packet.runUpdates(BaugruppeClient.INSTANCE::serverBlock);
        }
    }
}
