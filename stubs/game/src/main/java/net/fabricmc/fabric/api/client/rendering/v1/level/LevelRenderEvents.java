// Stand-in for Fabric API's LevelRenderEvents (the game is not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
    /** Fired each frame before the frame's gizmos are drawn; listeners may add gizmos. */
    public static final Event<BeforeGizmos> BEFORE_GIZMOS = EventFactory.createArrayBacked(BeforeGizmos.class,
            listeners -> context -> {
                for (BeforeGizmos listener : listeners) listener.beforeGizmos(context);
            });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface BeforeGizmos {
        void beforeGizmos(LevelRenderContext context);
    }
}
