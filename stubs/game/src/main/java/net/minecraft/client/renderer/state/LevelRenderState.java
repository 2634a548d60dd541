// Stand-in for Minecraft's LevelRenderState (the game is not served by any registry).
package net.minecraft.client.renderer.state;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

/** What one frame of the world needs, taken from the level before drawing; here only mods' data. */
public final class LevelRenderState implements FabricRenderState {
    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

    @Override
    public <T> void setData(RenderStateDataKey<T> key, T value) {
        data.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key) {
        return (T) data.get(key);
    }
}
