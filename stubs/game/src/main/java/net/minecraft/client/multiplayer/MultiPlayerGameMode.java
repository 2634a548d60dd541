// Stand-in for Minecraft's MultiPlayerGameMode (the game is not served by any registry).
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import standin.server.StandinServer;

/** The player's actions as the client sends them to the server; the answers come back as packets. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Uses the item in hand on a block: UseBlockCallback first, then the server places or opens. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, minecraft.level, hand, hit);
        if (result != InteractionResult.PASS) return result;
        result = StandinServer.get().useItemOn(hand, hit);
        if (result.consumesAction()) player.swing(hand);
        return result;
    }

    /** A click in the open menu: applied to the client's menu at once, then sent to the server. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId) return;
        menu.clicked(slotId, button, input, player);
        StandinServer.get().handleContainerClick(containerId, menu.getStateId(), slotId, button, input);
    }

    /** Uses the item in hand on an entity, e.g. feeds an animal. */
    public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        return StandinServer.get().interact(target, hand);
    }
}
