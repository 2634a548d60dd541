// Stand-in for Fabric API's LevelRenderContext (the game is not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.LevelRenderState;

/** What world render listeners get: the level renderer and the frame's render state. */
public record LevelRenderContext(LevelRenderer levelRenderer, LevelRenderState levelState) {
}
