package de.alsazo.baugruppe.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * The client's settings, kept as settings.json in config/baugruppe/. A new instance holds the
 * defaults.
 */
public final class ClientConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Group service address; the default is the service on this machine. */
    public String relay = "http://localhost:8787";
    /** Random per install, made by load() and kept, so the group service knows this client again. */
    public String clientKey = "";
    public String group = "";
    public String project = "";
    public long sequence;
    public boolean groupHud = true;
    public boolean visibleLayersOnly;
    public boolean onlyMissingMaterials;
    public boolean shareInventory;
    public boolean chestMarkers = true;
    public boolean areaOverlay = true;
    public boolean schematicNotes = true;
    /** Blocks; the menu steps through 8, 12, 16, 24 and 32. */
    public int noteDistance = 16;
    public boolean mobCounter = true;
    public int breedTarget = 16;
    /** Pen keys in the form "dimension|x|y|z". */
    public List<String> breedPens = new ArrayList<>();
    /** Food chest key in the same form, or empty. */
    public String breedChest = "";

    /** Not written; set by load(). */
    private transient Path file;

    /**
     * Reads the settings file, creating it with the defaults when there is none. A file that
     * cannot be read or parsed throws and is left untouched.
     */
    public static ClientConfig load(Path directory) throws IOException {
        Path path = directory.resolve("settings.json");
        ClientConfig config;
        boolean write = Files.notExists(path);
        if (write) {
            config = new ClientConfig();
        } else {
            try {
                config = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), ClientConfig.class);
            } catch (JsonParseException exception) {
                config = null;
            }
            if (config == null) {
                throw Lang.io(() -> Lang.t("baugruppe.config.unreadable", path.getFileName().toString()));
            }
        }
        config.file = path;
        // Absent or null entries take their defaults; a missing key is created and written at once
        // so it is kept.
        if (config.relay == null || config.relay.isBlank()) config.relay = new ClientConfig().relay;
        if (config.clientKey == null || config.clientKey.isBlank()) {
            config.clientKey = newKey();
            write = true;
        }
        if (config.group == null) config.group = "";
        if (config.project == null) config.project = "";
        if (config.breedPens == null) config.breedPens = new ArrayList<>();
        if (config.breedChest == null) config.breedChest = "";
        if (write) config.save();
        return config;
    }

    /** Writes the settings through a temporary file, so a failed write keeps the old file. */
    public void save() throws IOException {
        if (file == null) throw new IllegalStateException("settings were not loaded from a file");
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(this), StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String newKey() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
