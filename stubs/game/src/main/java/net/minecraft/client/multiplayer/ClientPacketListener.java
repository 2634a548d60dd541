// Stand-in for Minecraft's ClientPacketListener (the game is not served by any registry).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;

/** The client end of the connection: applies the server's packets to the client's world and menus. */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ClientLevel getLevel() {
        return minecraft.level;
    }

    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        // Packets are applied on the calling thread; the game's handlers first hand each packet
        // over to the client's main thread.
        minecraft.level.setBlock(packet.getPos(), packet.getBlockState(), 19);
    }

    public void handleChunkBlocksUpdate(ClientboundSectionBlocksUpdatePacket packet) {
        packet.runUpdates((pos, state) -> minecraft.level.setBlock(pos, state, 19));
    }

    /** A full sync of the inventory menu (id 0) or of the open menu; packets for other ids are dropped. */
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null) menu.initializeContents(packet.stateId(), packet.items(), packet.carriedItem());
    }

    /** One slot of the inventory menu (id 0) or of the open menu; id -1 sets the carried item. */
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        LocalPlayer player = minecraft.player;
        if (packet.getContainerId() == -1) {
            player.containerMenu.setCarried(packet.getItem().copy());
            return;
        }
        AbstractContainerMenu menu = menu(packet.getContainerId());
        if (menu != null) menu.setItem(packet.getSlot(), packet.getStateId(), packet.getItem());
    }

    public void handleSetPlayerInventory(ClientboundSetPlayerInventoryPacket packet) {
        minecraft.player.getInventory().setItem(packet.slot(), packet.contents().copy());
    }

    public void handleSetCursorItem(ClientboundSetCursorItemPacket packet) {
        minecraft.player.containerMenu.setCarried(packet.contents().copy());
    }

    /** Opens the container window the server opened: an empty client menu, filled by the content packet that follows. */
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        LocalPlayer player = minecraft.player;
        // Only three kinds are known, and each gets a plain ContainerScreen; the game looks the
        // screen up by menu type, giving a shulker box its own screen.
        AbstractContainerMenu menu = switch (packet.kind()) {
            case GENERIC_9X3 -> ChestMenu.threeRows(packet.containerId(), player.getInventory(), new SimpleContainer(27));
            case GENERIC_9X6 -> ChestMenu.sixRows(packet.containerId(), player.getInventory(), new SimpleContainer(54));
            case SHULKER_BOX -> new ShulkerBoxMenu(packet.containerId(), player.getInventory(), new SimpleContainer(27));
        };
        player.containerMenu = menu;
        minecraft.setScreen(new ContainerScreen(menu, player.getInventory(), packet.title()));
    }

    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        if (minecraft.player.containerMenu.containerId == packet.containerId()) minecraft.player.clientSideCloseContainer();
    }

    private AbstractContainerMenu menu(int id) {
        LocalPlayer player = minecraft.player;
        if (player == null) return null;
        if (id == 0) return player.inventoryMenu;
        return player.containerMenu.containerId == id ? player.containerMenu : null;
    }

    /** A player joined the server (tab list). */
    public void addPlayerInfo(GameProfile profile) {
        players.put(profile.id(), new PlayerInfo(profile));
    }

    /**
     * Every added player counts as listed; the game keeps a separate set of listed players,
     * updated by the player-info packet.
     */
    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public PlayerInfo getPlayerInfoIgnoreCase(String name) {
        for (PlayerInfo info : players.values()) {
            if (info.getProfile().name().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return info;
        }
        return null;
    }
}
