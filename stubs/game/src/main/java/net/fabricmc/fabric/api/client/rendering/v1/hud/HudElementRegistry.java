// Stand-in for Fabric API's HudElementRegistry (the game is not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The HUD's layers in drawing order: the game's own, with mods' layers attached after them. */
public final class HudElementRegistry {
    private static final List<Map.Entry<Identifier, HudElement>> LAYERS = new ArrayList<>();

    private HudElementRegistry() {
    }

    /** Adds (or replaces) a layer of the game; called by the game for its own layers. */
    public static synchronized void addLast(Identifier id, HudElement element) {
        LAYERS.removeIf(entry -> entry.getKey().equals(id));
        LAYERS.add(Map.entry(id, element));
    }

    /** Draws the element right after the layer named before (which must exist). */
    public static synchronized void attachElementAfter(Identifier before, Identifier id, HudElement element) {
        for (int i = 0; i < LAYERS.size(); i++) {
            if (LAYERS.get(i).getKey().equals(id)) throw new IllegalArgumentException("HUD element already registered: " + id);
        }
        for (int i = 0; i < LAYERS.size(); i++) {
            if (LAYERS.get(i).getKey().equals(before)) {
                LAYERS.add(i + 1, Map.entry(id, element));
                return;
            }
        }
        throw new IllegalArgumentException("No HUD element " + before);
    }

    /** Draws every layer in order. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        List<Map.Entry<Identifier, HudElement>> layers;
        synchronized (HudElementRegistry.class) {
            layers = List.copyOf(LAYERS);
        }
        for (Map.Entry<Identifier, HudElement> layer : layers) layer.getValue().extractRenderState(graphics, deltaTracker);
    }
}
