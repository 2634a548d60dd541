// Stand-in for Minecraft's Options (the game is not served by any registry).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** The player's settings; here only the movement keys the stand-in drives. */
public final class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.KEY_W, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.KEY_SPACE, KeyMapping.Category.MOVEMENT);
}
