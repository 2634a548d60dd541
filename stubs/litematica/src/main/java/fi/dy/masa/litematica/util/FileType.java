// Stand-in for Litematica's FileType (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.util;

/** The kinds of schematic file; only the mod's own format is read here. */
public enum FileType {
    LITEMATICA_SCHEMATIC
}
