// Stand-in for Litematica's SchematicWorldHandler (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.world;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Keeps one schematic world for the client world that is loaded. */
public final class SchematicWorldHandler {
    private static ClientLevel level;
    private static WorldSchematic world;

    private SchematicWorldHandler() {
    }

    /** The schematic world, or null while no client world is loaded. */
    public static WorldSchematic getSchematicWorld() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel current = minecraft == null ? null : minecraft.level;
        if (current == null) {
            level = null;
            world = null;
        } else if (current != level) {
            level = current;
            world = new WorldSchematic();
        }
        return world;
    }
}
