// Stand-in for Minecraft's PlayerSkin (the game is not served by any registry).
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** A player's skin: its texture. */
public record PlayerSkin(Identifier texture) {
}
