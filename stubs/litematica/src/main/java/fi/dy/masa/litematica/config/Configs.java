// Stand-in for Litematica's Configs (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.config.options.ConfigDouble;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.client.Minecraft;

/** The options, read from config/litematica.json in the game directory when first used. */
public final class Configs {
    private static final String FILE = "litematica.json";

    private Configs() {
    }

    /** Options of the schematic rendering. */
    public static final class Visuals {
        public static final ConfigBoolean ENABLE_SCHEMATIC_RENDERING =
            new ConfigBoolean("enableSchematicRendering", true);
        public static final ConfigBoolean RENDER_BLOCKS_AS_TRANSLUCENT =
            new ConfigBoolean("renderBlocksAsTranslucent", false);
        public static final ConfigDouble GHOST_BLOCK_ALPHA =
            new ConfigDouble("ghostBlockAlpha", 0.5, 0.0, 1.0);

        static {
            // Reading any Visuals option first runs this load, so the game client must already
            // exist by then; Litematica itself loads this file through malilib's config manager at
            // startup, not on first access to an option.
            loadFromFile();
        }

        private Visuals() {
        }
    }

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve(FILE);
    }

    /** Reads the saved values; a missing or unreadable file leaves the defaults. */
    private static void loadFromFile() {
        Path file = file();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonObject visuals = root.getAsJsonObject("Visuals");
            if (visuals == null) {
                return;
            }
            for (ConfigBoolean option : new ConfigBoolean[] {
                    Visuals.ENABLE_SCHEMATIC_RENDERING, Visuals.RENDER_BLOCKS_AS_TRANSLUCENT}) {
                if (visuals.has(option.getName())) {
                    option.setBooleanValue(visuals.get(option.getName()).getAsBoolean());
                }
            }
            if (visuals.has(Visuals.GHOST_BLOCK_ALPHA.getName())) {
                Visuals.GHOST_BLOCK_ALPHA.setDoubleValue(
                    visuals.get(Visuals.GHOST_BLOCK_ALPHA.getName()).getAsDouble());
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not read " + file + ": " + e);
        }
    }

    /** Writes all values to the config file, replacing it in one step; a failure is logged. */
    public static void saveToFile() {
        JsonObject visuals = new JsonObject();
        visuals.addProperty(Visuals.ENABLE_SCHEMATIC_RENDERING.getName(),
            Visuals.ENABLE_SCHEMATIC_RENDERING.getBooleanValue());
        visuals.addProperty(Visuals.RENDER_BLOCKS_AS_TRANSLUCENT.getName(),
            Visuals.RENDER_BLOCKS_AS_TRANSLUCENT.getBooleanValue());
        visuals.addProperty(Visuals.GHOST_BLOCK_ALPHA.getName(), Visuals.GHOST_BLOCK_ALPHA.getDoubleValue());
        JsonObject root = new JsonObject();
        root.add("Visuals", visuals);
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(FILE + ".tmp");
            Files.writeString(temp, root.toString());
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("Could not write " + file + ": " + e);
        }
    }
}
