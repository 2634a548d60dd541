/*
 * Before the client uses an item on a block, works out where a held block item would actually be
 * placed and reports that position to the client as a placement intent. Items that are not block
 * items are ignored, and nothing is reported when no position would accept the block.
 */
package de.alsazo.baugruppe.mixin;

import de.alsazo.baugruppe.client.BaugruppeClient;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class PlacementMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void baugruppe$intent(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
                                  CallbackInfoReturnable<InteractionResult> result) {
        if (BaugruppeClient.INSTANCE != null && player.getItemInHand(hand).getItem() instanceof BlockItem item) {
            // updatePlacementContext can move the target to a different position or return null,
            // so the reported position can differ from the clicked block.
            var context = item.updatePlacementContext(new BlockPlaceContext(player, hand,
                    player.getItemInHand(hand), hit));
            if (context != null && context.canPlace()) {
                BaugruppeClient.INSTANCE.placementIntent(context.getClickedPos());
            }
        }
    }
}
