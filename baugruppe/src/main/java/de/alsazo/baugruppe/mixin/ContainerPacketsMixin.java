/*
 * Hooks four client packet handlers for container contents, a single container slot, a player
 * inventory slot and the cursor item, and passes each packet on to the client's observer. Each
 * hook runs at the tail of its handler, so the observer sees the inventory only after the game has
 * applied the update. Each hook does nothing unless the client instance and its observer both
 * exist. The observer receives the raw packet and reads it itself.
 */
package de.alsazo.baugruppe.mixin;

import de.alsazo.baugruppe.client.BaugruppeClient;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ContainerPacketsMixin {
    @Inject(method = "handleContainerContent", at = @At("TAIL"))
    private void baugruppe$content(ClientboundContainerSetContentPacket packet, CallbackInfo ignored) {
        if (BaugruppeClient.INSTANCE != null && BaugruppeClient.INSTANCE.observer != null) {
            BaugruppeClient.INSTANCE.observer.onFull(packet);
        }
    }

    @Inject(method = "handleContainerSetSlot", at = @At("TAIL"))
    private void baugruppe$slot(ClientboundContainerSetSlotPacket packet, CallbackInfo ignored) {
        if (BaugruppeClient.INSTANCE != null && BaugruppeClient.INSTANCE.observer != null) {
            BaugruppeClient.INSTANCE.observer.onSlot(packet);
        }
    }

    @Inject(method = "handleSetPlayerInventory", at = @At("TAIL"))
    private void baugruppe$player(ClientboundSetPlayerInventoryPacket packet, CallbackInfo ignored) {
        if (BaugruppeClient.INSTANCE != null && BaugruppeClient.INSTANCE.observer != null) {
            BaugruppeClient.INSTANCE.observer.onPlayerSlot(packet);
        }
    }

    @Inject(method = "handleSetCursorItem", at = @At("TAIL"))
    private void baugruppe$cursor(ClientboundSetCursorItemPacket packet, CallbackInfo ignored) {
        if (BaugruppeClient.INSTANCE != null && BaugruppeClient.INSTANCE.observer != null) {
            BaugruppeClient.INSTANCE.observer.onCursor(packet);
        }
    }
}
