// Stand-in for Minecraft's LevelRenderer (the game is not served by any registry).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gizmos.Gizmos;

/** Draws the world; here it keeps the gizmos added during the current frame. */
public final class LevelRenderer {
    private List<Gizmos.Gizmo> frameGizmos = new ArrayList<>();

    /** Starts a new frame: its gizmos replace the last frame's. */
    public void beginFrame() {
        frameGizmos = new ArrayList<>();
    }

    /** Gizmos added until the returned collection closes belong to this frame. */
    public Gizmos.TemporaryCollection collectPerFrameRenderThreadGizmos() {
        return Gizmos.withCollector(frameGizmos);
    }

    public List<Gizmos.Gizmo> frameGizmos() {
        return List.copyOf(frameGizmos);
    }
}
