// Stand-in for Minecraft's SkinManager (the game is not served by any registry).
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.PlayerSkin;

/** Loads skins of profiles; the skin service is not rebuilt, so none is found. */
public final class SkinManager {
    public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
