package de.alsazo.baugruppe.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.util.PositionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Local notes kept with their schematic. Notes are stored at schematic positions (before the
 * placement's mirror, rotation and origin), so they follow the placement wherever it goes. The
 * local copy lives in the settings folder under the SHA-256 of the schematic file; a sidecar file
 * beside the schematic and an embedded tag in a copy of the `.litematic` carry them elsewhere.
 */
final class SchematicNotes {
    /** One note at a schematic position; item is an item id or empty. */
    record Note(BlockPos local, String text, String item) {
    }

    /** A note at its current world position. */
    record Located(BlockPos pos, Note note) {
    }

    private static final String WATER = "minecraft:water_bucket";
    private static final String EMBEDDED = "BaugruppeNotes";
    private static final int MAX_NOTES = 10_000;
    private static final int MAX_TEXT = 256;

    /** The schematic file and placement whose notes are loaded. */
    private static Path file;
    private static SchematicPlacement placement;
    private static Path store;
    /** Loaded notes in insertion order, keyed by schematic position. */
    private static final Map<BlockPos, Note> NOTES = new LinkedHashMap<>();
    /** False after a failed load: the unreadable store is kept and not overwritten. */
    private static boolean usable;
    private static Supplier<String> error = () -> "";
    /** World positions cached for one origin, rotation, mirror and revision of the notes. */
    private static List<Located> located = List.of();
    private static List<Object> locatedFor = List.of();
    private static long revision;

    private SchematicNotes() {
    }

    static List<Located> list(LitematicaBridge.Plan plan) {
        if (plan == null) {
            return List.of();
        }
        load(plan);
        var current = plan.placement();
        List<Object> key = List.of(current.getOrigin(), current.getRotation(), current.getMirror(), revision);
        if (!key.equals(locatedFor)) {
            List<Located> result = new ArrayList<>(NOTES.size());
            for (Note note : NOTES.values()) {
                result.add(new Located(world(current, note.local()), note));
            }
            located = List.copyOf(result);
            locatedFor = key;
        }
        return located;
    }

    static String error() {
        return error.get();
    }

    /**
     * Adds a note at the world position pos, replacing any note there and the one at previous
     * when that is given. Blank or overlong text and unknown item ids are refused.
     */
    static void replace(LitematicaBridge.Plan plan, BlockPos previous, BlockPos pos, String text, String item) {
        String clean = text == null ? "" : text.strip();
        if (clean.isEmpty() || clean.length() > MAX_TEXT || clean.chars().anyMatch(Character::isISOControl)) {
            throw Lang.argument(() -> Lang.t("baugruppe.notes.invalid"));
        }
        String id = item(item == null ? "" : item.strip());
        if (id == null) {
            throw Lang.argument(() -> Lang.t("baugruppe.notes.invalid"));
        }
        writable(plan);
        var current = plan.placement();
        BlockPos local = local(current, pos);
        if (!NOTES.containsKey(local) && NOTES.size() >= MAX_NOTES) {
            throw Lang.argument(() -> Lang.t("baugruppe.notes.invalid"));
        }
        BlockPos from = previous == null ? null : local(current, previous);
        if (from != null && !from.equals(local)) {
            NOTES.remove(from);
        }
        // A note edited in place keeps its place in the list.
        NOTES.put(local, new Note(local, clean, id));
        save();
    }

    static void remove(LitematicaBridge.Plan plan, Note note) {
        writable(plan);
        if (NOTES.remove(note.local(), note)) {
            save();
        }
    }

    /** The block the player looks at, or null. */
    static BlockPos aimed(LitematicaBridge.Plan plan) {
        if (plan != null && Minecraft.getInstance().hitResult instanceof BlockHitResult hit
                && hit.getType() != HitResult.Type.MISS) {
            return hit.getBlockPos().immutable();
        }
        return null;
    }

    /** Adds a water-bucket note at every water cell of the plan without a note; returns how many. */
    static int water(LitematicaBridge.Plan plan) {
        writable(plan);
        int added = 0;
        for (LitematicaBridge.Cell cell : plan.cells()) {
            if (NOTES.size() >= MAX_NOTES) {
                break;
            }
            if (BuiltInRegistries.BLOCK.getKey(cell.expected().getBlock()).toString().equals("minecraft:water")) {
                BlockPos local = local(plan.placement(), cell.pos());
                if (!NOTES.containsKey(local)) {
                    NOTES.put(local, new Note(local, Lang.t("baugruppe.text.place_water_here"), WATER));
                    added++;
                }
            }
        }
        if (added > 0) {
            save();
        }
        return added;
    }

    /** Writes the notes to "<schematic>.notes.json" beside the schematic. */
    static Path export(LitematicaBridge.Plan plan) throws IOException {
        writable(plan);
        Path target = sibling(plan.file(), ".notes.json");
        write(target, Wire.GSON.toJson(encode()).getBytes(StandardCharsets.UTF_8));
        return target;
    }

    /** Reads the sidecar beside the schematic; its notes replace those at the same positions. */
    static void importSidecar(LitematicaBridge.Plan plan) throws IOException {
        writable(plan);
        Path source = sibling(plan.file(), ".notes.json");
        if (!Files.isRegularFile(source)) {
            throw Lang.io(() -> Lang.t("baugruppe.text.notes_file_not_found", source.getFileName()));
        }
        List<Note> read;
        try {
            read = decode(Wire.GSON.fromJson(Files.readString(source), JsonObject.class));
        } catch (RuntimeException exception) {
            throw Lang.io(() -> Lang.t("baugruppe.text.could_not_load_75a7eb") + source.getFileName(), exception);
        }
        for (Note note : read) {
            if (NOTES.containsKey(note.local()) || NOTES.size() < MAX_NOTES) {
                NOTES.put(note.local(), note);
            }
        }
        save();
    }

    /**
     * Writes "<schematic>.notes.litematic", a copy of the schematic carrying the notes. Loading that
     * copy brings them along.
     */
    static Path embed(LitematicaBridge.Plan plan) throws IOException {
        writable(plan);
        CompoundTag root = LitematicaBridge.preflight(plan.file());
        ListTag list = new ListTag();
        for (Note note : NOTES.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("x", note.local().getX());
            entry.putInt("y", note.local().getY());
            entry.putInt("z", note.local().getZ());
            entry.putString("text", note.text());
            entry.putString("item", note.item());
            list.add(entry);
        }
        root.put(EMBEDDED, list);
        Path target = sibling(plan.file(), ".notes.litematic");
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        NbtIo.writeCompressed(root, temporary);
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return target;
    }

    /**
     * Loads the notes of the plan's schematic once per file and placement. Without a local copy
     * yet, notes embedded in the schematic are taken over.
     */
    private static void load(LitematicaBridge.Plan plan) {
        if (plan.file().equals(file) && plan.placement() == placement) {
            return;
        }
        file = plan.file();
        placement = plan.placement();
        NOTES.clear();
        revision++;
        usable = false;
        store = null;
        try {
            store = Minecraft.getInstance().gameDirectory.toPath().resolve("config/baugruppe").resolve("notes")
                    .resolve(hash(Files.readAllBytes(file)) + ".json");
            List<Note> read;
            if (Files.exists(store)) {
                read = decode(Wire.GSON.fromJson(Files.readString(store), JsonObject.class));
            } else {
                read = embedded(LitematicaBridge.preflight(file));
            }
            for (Note note : read) {
                if (NOTES.size() < MAX_NOTES) {
                    NOTES.put(note.local(), note);
                }
            }
            usable = true;
            error = () -> "";
        } catch (Exception exception) {
            String message = Objects.requireNonNullElse(exception.getMessage(), exception.getClass().getSimpleName());
            error = () -> Lang.t("baugruppe.text.could_not_load_75a7eb") + message;
        }
    }

    /** Loads, then refuses to go on while the local copy could not be read (it is kept as it is). */
    private static void writable(LitematicaBridge.Plan plan) {
        load(plan);
        if (!usable) {
            throw Lang.state(error);
        }
    }

    private static void save() {
        revision++;
        try {
            Files.createDirectories(store.getParent());
            write(store, Wire.GSON.toJson(encode()).getBytes(StandardCharsets.UTF_8));
            error = () -> "";
        } catch (IOException exception) {
            String message = Objects.requireNonNullElse(exception.getMessage(), exception.getClass().getSimpleName());
            error = () -> Lang.t("baugruppe.text.could_not_save_5df942") + message;
        }
    }

    /** Replaces the target through a temporary file, so a failed write leaves the old one whole. */
    private static void write(Path target, byte[] bytes) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(temporary, bytes);
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static JsonObject encode() {
        JsonArray array = new JsonArray();
        for (Note note : NOTES.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("x", note.local().getX());
            entry.addProperty("y", note.local().getY());
            entry.addProperty("z", note.local().getZ());
            entry.addProperty("text", note.text());
            entry.addProperty("item", note.item());
            array.add(entry);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("notes", array);
        return root;
    }

    private static List<Note> decode(JsonObject root) {
        List<Note> result = new ArrayList<>();
        for (var element : Wire.array(root, "notes")) {
            JsonObject entry = element.getAsJsonObject();
            note(result, (int) Wire.number(entry, "x", 0), (int) Wire.number(entry, "y", 0), (int) Wire.number(entry, "z", 0),
                    Wire.text(entry, "text", ""), Wire.text(entry, "item", ""));
        }
        return result;
    }

    private static List<Note> embedded(CompoundTag root) {
        List<Note> result = new ArrayList<>();
        for (Tag element : root.getList(EMBEDDED).orElseGet(ListTag::new)) {
            if (element instanceof CompoundTag entry) {
                note(result, entry.getIntOr("x", 0), entry.getIntOr("y", 0), entry.getIntOr("z", 0),
                        entry.getStringOr("text", ""), entry.getStringOr("item", ""));
            }
        }
        return result;
    }

    /** Adds a read note unless its text is blank; an unknown item id is dropped from it. */
    private static void note(List<Note> result, int x, int y, int z, String text, String item) {
        String clean = text.strip();
        if (!clean.isEmpty()) {
            String id = item(item.strip());
            result.add(new Note(new BlockPos(x, y, z), clean.substring(0, Math.min(MAX_TEXT, clean.length())), id == null ? "" : id));
        }
    }

    /** The normalized item id, "" for none, or null when no such item exists. */
    private static String item(String value) {
        if (value.isEmpty()) {
            return "";
        }
        Identifier id = Identifier.tryParse(value);
        if (id == null || id.toString().equals("minecraft:air")) {
            return null;
        }
        // Unknown ids resolve to the registry's default item, whose key then differs.
        return BuiltInRegistries.ITEM.getKey(BuiltInRegistries.ITEM.getValue(id)).equals(id) ? id.toString() : null;
    }

    /** Schematic position to world position: mirrored, then rotated, then moved to the origin. */
    private static BlockPos world(SchematicPlacement current, BlockPos local) {
        return PositionUtils.getTransformedBlockPos(local, current.getMirror(), current.getRotation()).offset(current.getOrigin());
    }

    /** World position back to schematic position: the inverse rotation first, then the mirror. */
    private static BlockPos local(SchematicPlacement current, BlockPos pos) {
        BlockPos origin = current.getOrigin();
        BlockPos relative = pos.offset(-origin.getX(), -origin.getY(), -origin.getZ());
        Rotation inverse = switch (current.getRotation()) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> current.getRotation();
        };
        BlockPos unrotated = PositionUtils.getTransformedBlockPos(relative, Mirror.NONE, inverse);
        return PositionUtils.getTransformedBlockPos(unrotated, current.getMirror(), Rotation.NONE).immutable();
    }

    /** "<name without .litematic><suffix>" in the schematic's folder. */
    private static Path sibling(Path schematic, String suffix) {
        String name = schematic.getFileName().toString();
        String base = name.toLowerCase(Locale.ROOT).endsWith(".litematic") ? name.substring(0, name.length() - ".litematic".length()) : name;
        return schematic.resolveSibling(base + suffix);
    }

    private static String hash(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
