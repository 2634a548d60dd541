// Stand-in for Minecraft's GameRenderer (the game is not served by any registry).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Owns the camera the frame is drawn from. */
public final class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        return mainCamera;
    }
}
