// Stand-in for Minecraft's ClientLevel (the game is not served by any registry).
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The world as the client knows it: changed only by the server's packets. Chunks within
 * VIEW_DISTANCE of the player's chunk are loaded.
 */
public class ClientLevel extends Level {
    public static final int VIEW_DISTANCE = 8;

    public ClientLevel() {
        super(Level.OVERWORLD);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) return false;
        return Math.abs(chunkX - (minecraft.player.getBlockX() >> 4)) <= VIEW_DISTANCE
                && Math.abs(chunkZ - (minecraft.player.getBlockZ() >> 4)) <= VIEW_DISTANCE;
    }

    /** Every entity the client knows of, the player included. */
    public Iterable<Entity> entitiesForRendering() {
        return allEntities();
    }

    public List<Entity> players() {
        return allEntities().stream().filter(e -> e instanceof net.minecraft.world.entity.player.Player).toList();
    }

    public void tickTime() {
        gameTime++;
    }
}
