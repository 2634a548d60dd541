// Stand-in for Litematica's SchematicWorldRefresher (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.util;

import fi.dy.masa.litematica.world.SchematicWorldHandler;
import fi.dy.masa.litematica.world.WorldSchematic;

/** Brings the schematic world up to date after placements or render options change. */
public final class SchematicWorldRefresher {
    public static final SchematicWorldRefresher INSTANCE = new SchematicWorldRefresher();

    private SchematicWorldRefresher() {
    }

    /** The schematic world is filled again from the placements the next time it is read. */
    public void updateAll() {
        WorldSchematic world = SchematicWorldHandler.getSchematicWorld();
        if (world != null) {
            world.markDirty();
        }
    }
}
