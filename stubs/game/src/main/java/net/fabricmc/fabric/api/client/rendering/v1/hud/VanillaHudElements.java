// Stand-in for Fabric API's VanillaHudElements (the game is not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

/** The ids of the game's own HUD layers, in drawing order. */
public final class VanillaHudElements {
    public static final Identifier MISC_OVERLAYS = Identifier.withDefaultNamespace("misc_overlays");
    public static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");
    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");
    public static final Identifier OVERLAY_MESSAGE = Identifier.withDefaultNamespace("overlay_message");

    private VanillaHudElements() {
    }
}
