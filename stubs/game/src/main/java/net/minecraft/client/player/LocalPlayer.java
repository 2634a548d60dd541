// Stand-in for Minecraft's LocalPlayer (the game is not served by any registry).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import standin.server.StandinServer;

/** The player on this client. */
public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Shows a message above the hotbar. */
    public void sendOverlayMessage(Component message) {
        minecraft.gui.setOverlayMessage(message, false);
    }

    /** Tells the server the window is closed, then closes it here. */
    @Override
    public void closeContainer() {
        StandinServer.get().closeContainer(containerMenu.containerId);
        clientSideCloseContainer();
    }

    /** Drops the open menu (the server keeps the truth) and its screen. */
    public void clientSideCloseContainer() {
        containerMenu.setCarried(ItemStack.EMPTY);
        containerMenu = inventoryMenu;
        if (minecraft.gui.screen() instanceof AbstractContainerScreen<?>) minecraft.setScreen(null);
    }
}
