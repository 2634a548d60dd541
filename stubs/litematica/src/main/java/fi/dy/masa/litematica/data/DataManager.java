// Stand-in for Litematica's DataManager (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.data;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager;
import fi.dy.masa.malilib.util.position.LayerRange;

/** The session's placements and render layer range. */
public final class DataManager {
    private static final SchematicPlacementManager PLACEMENTS = new SchematicPlacementManager();
    private static final LayerRange RENDER_RANGE = new LayerRange();

    private DataManager() {
    }

    public static SchematicPlacementManager getSchematicPlacementManager() {
        return PLACEMENTS;
    }

    public static LayerRange getRenderLayerRange() {
        return RENDER_RANGE;
    }
}
