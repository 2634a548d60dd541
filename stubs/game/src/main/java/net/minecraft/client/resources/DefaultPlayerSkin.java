// Stand-in for Minecraft's DefaultPlayerSkin (the game is not served by any registry).
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** The built-in skins, one chosen by the player's id. */
public final class DefaultPlayerSkin {
    private static final int COUNT = 9;

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        int index = Math.floorMod(id.hashCode(), COUNT);
        return new PlayerSkin(Identifier.withDefaultNamespace("textures/entity/player/default_" + index + ".png"));
    }
}
