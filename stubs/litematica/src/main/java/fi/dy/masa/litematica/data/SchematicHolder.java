// Stand-in for Litematica's SchematicHolder (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.data;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The schematics loaded in this session. */
public final class SchematicHolder {
    private static final SchematicHolder INSTANCE = new SchematicHolder();

    private final List<LitematicaSchematic> schematics = new ArrayList<>();

    private SchematicHolder() {
    }

    public static SchematicHolder getInstance() {
        return INSTANCE;
    }

    /** Without duplicates allowed, a schematic from the same file replaces the one loaded before. */
    public void addSchematic(LitematicaSchematic schematic, boolean allowDuplicates) {
        if (!allowDuplicates) {
            schematics.removeIf(s -> s.getFile() != null && Objects.equals(s.getFile(), schematic.getFile()));
        }
        if (!schematics.contains(schematic)) {
            schematics.add(schematic);
        }
    }
}
