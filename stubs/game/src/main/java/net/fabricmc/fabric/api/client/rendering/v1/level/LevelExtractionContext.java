// Stand-in for Fabric API's level extraction context (the game is not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.LevelRenderState;

/** What extraction listeners get: the frame's camera and the render state being filled. */
public record LevelExtractionContext(Camera camera, LevelRenderState levelState) {
}
