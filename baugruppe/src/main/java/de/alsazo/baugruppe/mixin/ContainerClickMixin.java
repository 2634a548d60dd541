/*
 * Reports every container click to the client's observer before the game processes it, passing the
 * container id, slot and input type. The report is skipped when either the client instance or its
 * observer is absent.
 */
package de.alsazo.baugruppe.mixin;

import de.alsazo.baugruppe.client.BaugruppeClient;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public abstract class ContainerClickMixin {
    @Inject(method = "handleContainerInput", at = @At("HEAD"))
    private void baugruppe$click(int container, int slot, int button, ContainerInput type,
                                 Player player, CallbackInfo ignored) {
        if (BaugruppeClient.INSTANCE != null && BaugruppeClient.INSTANCE.observer != null) {
            BaugruppeClient.INSTANCE.observer.onClick(container, slot, type);
        }
    }
}
