// Stand-in for Fabric API's FabricRenderState (the game is not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1;

/** Lets mods keep their own data in a render state, by key. */
public interface FabricRenderState {
    <T> void setData(RenderStateDataKey<T> key, T value);

    <T> T getData(RenderStateDataKey<T> key);

    default <T> T getDataOrDefault(RenderStateDataKey<T> key, T defaultValue) {
        T value = getData(key);
        return value == null ? defaultValue : value;
    }
}
