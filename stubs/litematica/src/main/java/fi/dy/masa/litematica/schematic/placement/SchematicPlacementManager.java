// Stand-in for Litematica's SchematicPlacementManager (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.schematic.placement;

import fi.dy.masa.litematica.util.SchematicWorldRefresher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The placements of the session and which one is selected. */
public class SchematicPlacementManager {
    private final List<SchematicPlacement> placements = new ArrayList<>();
    private SchematicPlacement selected;

    /** Adds a placement once; messages to the player are not shown here. */
    public void addSchematicPlacement(SchematicPlacement placement, boolean printMessages) {
        if (!placements.contains(placement)) {
            placements.add(placement);
            SchematicWorldRefresher.INSTANCE.updateAll();
        }
    }

    public List<SchematicPlacement> getAllSchematicsPlacements() {
        return Collections.unmodifiableList(placements);
    }

    public SchematicPlacement getSelectedSchematicPlacement() {
        return selected;
    }

    /** Only a known placement (or null) can be selected. */
    public void setSelectedSchematicPlacement(SchematicPlacement placement) {
        if (placement == null || placements.contains(placement)) {
            selected = placement;
        }
    }
}
