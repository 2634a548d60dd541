/*
 * Turns a saved `.litematic` and its Litematica placement into an immutable build plan of absolute
 * world cells, each with its expected block state and the items needed to place it, and exposes
 * Litematica render settings such as layers, opacity and schematic rendering. Every file first
 * passes preflight, a bounded decompress-and-parse step that checks regions, palettes and packed
 * block states before Litematica reads them. The entry points selected, load and loadLocal resolve
 * or create a placement, reject disabled or edited subregions, compare the loaded schematic with
 * the saved bytes, and only then expand the cells. The Litematica placement manager, render layer
 * range and config are shared global state that these methods read and change.
 */
package de.alsazo.baugruppe.client;

import fi.dy.masa.litematica.config.Configs;
import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.data.SchematicHolder;
import fi.dy.masa.litematica.materials.MaterialListEntry;
import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;
import fi.dy.masa.litematica.util.FileType;
import fi.dy.masa.litematica.util.PositionUtils;
import fi.dy.masa.litematica.util.SchematicWorldRefresher;
import fi.dy.masa.malilib.util.LayerMode;
import fi.dy.masa.malilib.util.data.tag.converter.DataConverterNbt;
import fi.dy.masa.malilib.util.position.LayerRange;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public final class LitematicaBridge {
    /**
     * Upper bound on the gzip file size on disk, 16 MiB.
     */
    static final int MAX_COMPRESSED = 16 * 1024 * 1024;
    /**
     * Upper bound on decompressed bytes and on the NBT accounter quota, 128 MiB.
     */
    private static final long MAX_DECODED = 128L * 1024 * 1024;
    /**
     * Cap on the summed volume of all subregions, checked both in preflight and again when a plan
     * is expanded.
     */
    static final int MAX_CELLS = 2_000_000;
    /**
     * Cap on each axis length, so the product in checkedVolume stays far inside long range (32768³
     * is 2^45).
     */
    private static final int MAX_AXIS = 32_768;

    private LitematicaBridge() {}

    /**
     * Exact target state and the complete multiset required to place it, captured once
     * from the Litematica placement.
     */
    public record Cell(BlockPos pos, BlockState expected, Map<String, Long> items) {
        public Cell {
            // The stored position is made immutable, and items is copied into an unmodifiable map,
            // so a Cell cannot change after it is built.
            pos = pos.immutable();
            items = Map.copyOf(items);
        }
    }

    /** Immutable snapshot for one selected placement and one saved `.litematic`. */
    public record Plan(
            SchematicPlacement placement,
            List<Cell> cells,
            Map<String, Long> required,
            Path file) {
        public Plan {
            // Both collections are copied into unmodifiable ones; cells keeps the order that
            // plan() produced.
            cells = List.copyOf(cells);
            required = Map.copyOf(required);
        }

        public int minY() {
            // The lowest Y among the cells, or the placement origin's Y when cells is empty; maxY
            // works the same way.
            return cells.stream().mapToInt(c -> c.pos().getY()).min()
                .orElse(placement.getOrigin().getY());
        }

        public int maxY() {
            return cells.stream().mapToInt(c -> c.pos().getY()).max()
                .orElse(placement.getOrigin().getY());
        }
    }

    /**
     * Builds a plan from whatever placement the user has selected in Litematica; the file must
     * already be saved, because the geometry check compares the placement with the bytes on disk.
     */
    public static Plan selected() throws Exception {
        SchematicPlacement placement = DataManager.getSchematicPlacementManager()
            .getSelectedSchematicPlacement();
        if (placement == null) {
            throw Lang.io(() -> Lang.t("baugruppe.text.select_a_litematica_placement_first_e64d85"));
        }
        Path file = placement.getSchematicFile();
        if (file == null) {
            throw Lang.io(() -> Lang.t("baugruppe.text.save_the_selected_placement_as_a_litematic_first_adecdb"));
        }
        verifySavedGeometry(placement.getSchematic(), preflight(file), file);
        return plan(placement, file);
    }

    /**
     * Load or reuse the reserved placement for this one Baugruppe project. Reloading
     * replaces its Litematica origin, rotation and mirror.
     */
    public static Plan load(
            Path file, String projectId, BlockPos origin, Rotation rotation,
            Mirror mirror) throws Exception {
        // Ids are limited to 1 to 128 characters from letters, digits, underscore and hyphen,
        // because the id becomes part of the placement name used for lookup.
        if (projectId == null || !projectId.matches("[A-Za-z0-9_-]{1,128}")) {
            throw Lang.io(() -> Lang.t("baugruppe.text.invalid_project_id_7f64e1"));
        }

        String name = "Baugruppe " + projectId;
        // At most one placement per project is reused: the first one whose name matches exactly.
        SchematicPlacement placement = placements().stream()
            .filter(p -> p.getName().equals(name))
            .findFirst().orElse(null);
        // A placement reused by name must point to the same normalized absolute file, or to one
        // that holds the same bytes (the creator's own file and the downloaded copy).
        if (placement != null
                && !Objects.equals(placement.getSchematicFile(), file.toAbsolutePath().normalize())
                && Files.mismatch(placement.getSchematicFile(), file) != -1) {
            throw Lang.io(() ->
			Lang.t("baugruppe.text.this_baugruppe_project_is_already_loaded_from_a_differen_2f0ca2"));
        }
        // With no existing placement, a new one is built, which also runs preflight, the block
        // check and planning.
        if (placement == null) {
            return create(file, origin, rotation, mirror, name);
        }

        // A placement switched off in Litematica is switched on again first; every existing
        // subregion is validated before the rest of its placement state changes.
        placement.setEnabled(true);
        checkPlacement(placement);
        // The geometry check also runs before origin, rotation or mirror are changed, so a failed
        // load leaves them untouched.
        verifySavedGeometry(placement.getSchematic(), preflight(file), file);
        // The message consumer is a no-op, so no messages from the origin change reach the user.
        placement.setOrigin(origin, m -> {});
        placement.setRotation(rotation, null);
        placement.setMirror(mirror, null);
        placement.setRenderSchematic(true);
        // Selecting the placement makes the next selected() call pick this project.
        DataManager.getSchematicPlacementManager().setSelectedSchematicPlacement(placement);
        return plan(placement, file);
    }

    /** Temporary local-only preview under a unique placement name. */
    public static Plan loadLocal(Path file, BlockPos origin) throws Exception {
        // A random UUID makes the name unique, so local previews never reuse or clash with a
        // project placement.
        String name = "Baugruppe lokal " + UUID.randomUUID();
        return create(file, origin, Rotation.NONE, Mirror.NONE, name);
    }

    /** Show only this project's placement among the Baugruppe placements. */
    public static void showOnly(Plan active) {
        // The prefix also matches "Baugruppe lokal ..." names, so local previews are hidden too;
        // placements with other names are left alone.
        for (SchematicPlacement placement : placements()) {
            if (placement != active.placement() && placement.getName().startsWith("Baugruppe ")) {
                placement.setRenderSchematic(false);
            }
        }
        active.placement().setRenderSchematic(true);
        // A world refresh is needed so Litematica re-renders after the visibility flags change.
        SchematicWorldRefresher.INSTANCE.updateAll();
    }

    public static void hide(Plan active) {
        // Nothing happens for a null plan or a placement no longer in Litematica's manager.
        if (active == null || !placements().contains(active.placement())) {
            return;
        }
        active.placement().setRenderSchematic(false);
        SchematicWorldRefresher.INSTANCE.updateAll();
    }

    private static Plan create(
            Path source, BlockPos origin, Rotation rotation, Mirror mirror,
            String name) throws Exception {
        // The path is normalized before parsing so the placement stores the same absolute path
        // that load() later compares against.
        Path file = source.toAbsolutePath().normalize();
        CompoundTag tag = preflight(file);
        LitematicaSchematic schematic = new LitematicaSchematic(
            file, DataConverterNbt.fromVanillaCompound(tag),
            FileType.LITEMATICA_SCHEMATIC);
        if (schematic.getSubRegionCount() == 0) {
            throw Lang.io(() -> Lang.t("baugruppe.text.the_litematic_contains_no_readable_regions_ea599b"));
        }
        SchematicPlacement placement = SchematicPlacement.createFor(
            schematic, origin, name, true, true);
        placement.setRotation(rotation, null);
        placement.setMirror(mirror, null);
        // The plan is built before the schematic and placement are registered with Litematica, so
        // a failing plan leaves Litematica's lists unchanged.
        Plan plan = plan(placement, file);
        SchematicHolder.getInstance().addSchematic(schematic, false);
        DataManager.getSchematicPlacementManager().addSchematicPlacement(placement, false);
        DataManager.getSchematicPlacementManager().setSelectedSchematicPlacement(placement);
        return plan;
    }

    /** Rejects disabled placements and disabled or individually modified subregions. */
    private static void checkPlacement(SchematicPlacement placement) throws IOException {
        if (!placement.isEnabled()) {
            throw Lang.io(() -> Lang.t("baugruppe.text.the_selected_litematica_placement_is_disabled_cb06d9"));
        }
        for (SubRegionPlacement sub : placement.getAllSubRegionsPlacements()) {
            // A single subregion that is switched off or moved, rotated or mirrored on its own
            // rejects the whole placement.
            if (!sub.isEnabled() || sub.isRegionPlacementModifiedFromDefault()) {
                throw Lang.io(() ->
				Lang.t("baugruppe.text.baugruppe_v1_requires_unchanged_enabled_subregions_set_p_0c3ed5"));
            }
        }
    }

    /**
     * Re-runs the placement checks and the saved-file comparison on an existing plan, so changes
     * made in Litematica since planning are caught.
     */
    public static void validateForVerification(Plan plan) throws IOException {
        checkPlacement(plan.placement());
        verifySavedGeometry(
            plan.placement().getSchematic(), preflight(plan.file()), plan.file());
    }

    /** Loaded Litematica subregions must match their saved `.litematic`. */
    private static void verifySavedGeometry(
            LitematicaSchematic loaded, CompoundTag tag, Path file) throws IOException {
        // A second schematic is built from the saved tag, so the comparison is against the disk
        // contents, not against the in-memory copy.
        LitematicaSchematic saved = new LitematicaSchematic(
            file, DataConverterNbt.fromVanillaCompound(tag),
            FileType.LITEMATICA_SCHEMATIC);
        // Region names, sizes and relative positions must all agree before any block is compared.
        if (!loaded.getAreaSizes().equals(saved.getAreaSizes())
                || !loaded.getAreaPositions().equals(saved.getAreaPositions())) {
            throw Lang.io(() ->
			Lang.t("baugruppe.text.the_placement_has_unsaved_changes_save_the_litematic_fir_be35b0"));
        }
        for (String name : saved.getAreaSizes().keySet()) {
            LitematicaBlockStateContainer loadedRegion = loaded.getSubRegionContainer(name);
            LitematicaBlockStateContainer savedRegion = saved.getSubRegionContainer(name);
            if (loadedRegion == null || savedRegion == null
                    || !loadedRegion.getSize().equals(savedRegion.getSize())) {
                throw Lang.io(() -> Lang.t("baugruppe.text.the_saved_subregions_differ_f5946d"));
            }
            Vec3i size = savedRegion.getSize();
            // Every cell of every region is compared, so the cost grows with region volume, which
            // preflight caps at MAX_CELLS.
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    for (int x = 0; x < size.getX(); x++) {
                        if (!loadedRegion.get(x, y, z).equals(savedRegion.get(x, y, z))) {
                            throw Lang.io(() ->
							Lang.t("baugruppe.text.the_placement_has_unsaved_block_changes_save_the_litemat_0bb507"));
                        }
                    }
                }
            }
        }
    }

    /** Expand non-air placed cells to absolute world coordinates in deterministic order. */
    private static Plan plan(SchematicPlacement placement, Path file) throws Exception {
        // Rechecked here because create() reaches plan() without going through checkPlacement.
        checkPlacement(placement);
        LitematicaSchematic schematic = placement.getSchematic();
        Map<BlockPos, Cell> targets = new LinkedHashMap<>();
        // Keyed by identity, since block states are shared instances, so each distinct state's
        // materials are computed once per plan.
        Map<BlockState, Map<String, Long>> materialCache = new IdentityHashMap<>();
        long totalCells = 0;

        for (SubRegionPlacement subRegion : placement.getAllSubRegionsPlacements()) {
            String name = subRegion.getName();
            LitematicaBlockStateContainer container = schematic.getSubRegionContainer(name);
            BlockPos size = schematic.getAreaSize(name);
            if (container == null || size == null) {
                throw Lang.io(() -> Lang.t("baugruppe.text.incomplete_subregion_ce6eda") + name);
            }
            Vec3i axes = container.getSize();
            // Container dimensions, not the area size, set the loop bounds and count against the
            // cell cap.
            totalCells += checkedVolume(axes.getX(), axes.getY(), axes.getZ());
            if (totalCells > MAX_CELLS) {
                throw Lang.io(() -> Lang.t("baugruppe.text.at_most_2_million_region_cells_are_allowed_354a2a"));
            }

            BlockPos end = PositionUtils.getRelativeEndPositionFromAreaSize(size);
            // Area sizes can be negative, so the minimum corner between 0 and the relative end is
            // where container index 0 sits.
            BlockPos min = new BlockPos(
                Math.min(0, end.getX()), Math.min(0, end.getY()), Math.min(0, end.getZ()));
            // The subregion's offset is mirrored and rotated with the whole placement, then
            // shifted by the placement origin to give its world position.
            BlockPos regionPos = PositionUtils.getTransformedBlockPos(
                subRegion.getPos(), placement.getMirror(), placement.getRotation())
                .offset(placement.getOrigin());

            for (int y = 0; y < axes.getY(); y++) {
                for (int z = 0; z < axes.getZ(); z++) {
                    for (int x = 0; x < axes.getX(); x++) {
                        BlockState expected = container.get(x, y, z);
                        // Air and structure void are never targets, so they add no cells and no
                        // materials.
                        if (expected.isAir() || expected.is(Blocks.STRUCTURE_VOID)) {
                            continue;
                        }
                        // The local cell is transformed by the placement and subregion transform,
                        // then shifted by the region's world position.
                        BlockPos pos = PositionUtils.getTransformedPlacementPosition(
                            min.offset(x, y, z), placement, subRegion).offset(regionPos);
                        // Conservative world bounds for target positions.
                        if (Math.abs((long) pos.getX()) > 30_000_000L
                                || Math.abs((long) pos.getZ()) > 30_000_000L
                                || pos.getY() < -2048 || pos.getY() > 2048) {
                            throw Lang.io(() ->
							Lang.t("baugruppe.text.target_position_is_outside_the_supported_world_bounds_812e66"));
                        }
                        // The stored state is mirrored and then rotated to match what Litematica
                        // renders at that position.
                        BlockState actual = expected.mirror(placement.getMirror())
                            .rotate(placement.getRotation());
                        Map<String, Long> items = materialCache.computeIfAbsent(
                            actual, LitematicaBridge::materials);
                        // The first subregion to claim a position keeps it; a later overlap is
                        // allowed only when it has an equal state. The insertion order (subregion,
                        // then y, z, x) is the plan's deterministic order.
                        Cell previous = targets.putIfAbsent(pos, new Cell(pos, actual, items));
                        if (previous != null && !previous.expected().equals(actual)) {
                            throw Lang.io(() ->
							Lang.t("baugruppe.text.overlapping_subregions_contain_conflicting_blocks_at_ee6aac")
                                + pos.toShortString());
                        }
                    }
                }
            }
        }
        if (targets.isEmpty()) {
            throw Lang.io(() -> Lang.t("baugruppe.text.the_placement_contains_no_target_blocks_670728"));
        }

        // A TreeMap sorts totals by item id; addExact throws instead of silently overflowing a
        // sum.
        TreeMap<String, Long> required = new TreeMap<>();
        for (Cell cell : targets.values()) {
            cell.items().forEach((item, count) -> required.merge(item, count, Math::addExact));
        }
        return new Plan(
            placement, new ArrayList<>(targets.values()), required,
            file.toAbsolutePath().normalize());
    }

    private static Map<String, Long> materials(BlockState state) {
        // A one-entry count map asks for the materials of a single block of this state.
        Object2IntOpenHashMap<BlockState> list = new Object2IntOpenHashMap<>();
        list.put(state, 1);
        TreeMap<String, Long> required = new TreeMap<>();
        for (MaterialListEntry entry : MaterialPlatform.entries(list)) {
            // Entries with an empty stack or a non-positive count are dropped; the rest are keyed
            // by their item registry id.
            if (!entry.getStack().isEmpty() && entry.getCountTotal() > 0) {
                required.merge(
                    BuiltInRegistries.ITEM.getKey(entry.getStack().getItem()).toString(),
                    (long) entry.getCountTotal(), Math::addExact);
            }
        }
        return Map.copyOf(required);
    }

    public static List<SchematicPlacement> placements() {
        // Returns a snapshot, so callers can iterate while placements are added or removed.
        return List.copyOf(DataManager.getSchematicPlacementManager().getAllSchematicsPlacements());
    }

    public static boolean visible(BlockPos pos) {
        return DataManager.getRenderLayerRange().isPositionWithinRange(pos);
    }

    public static void layersAll() {
        DataManager.getRenderLayerRange().setLayerMode(LayerMode.ALL);
    }

    public static void layerSingle(int y) {
        LayerRange range = DataManager.getRenderLayerRange();
        // The axis must be Y before the single layer is set, so the number is read as a height.
        range.setAxis(Direction.Axis.Y);
        range.setLayerSingle(y);
        range.setLayerMode(LayerMode.SINGLE_LAYER);
    }

    public static void layerRange(int min, int max) {
        // Rejects inverted ranges, e.g. min 70 with max 64.
        if (min > max) {
            throw Lang.argument(() -> Lang.t("baugruppe.text.the_minimum_layer_is_greater_than_the_maximum_layer_856e11"));
        }
        LayerRange range = DataManager.getRenderLayerRange();
        range.setAxis(Direction.Axis.Y);
        // The max is first raised to at least the requested max, so setting the min never meets a
        // lower max from an earlier range; the exact max is then set.
        range.setLayerRangeMax(Math.max(max, range.getLayerRangeMax()));
        range.setLayerRangeMin(min);
        range.setLayerRangeMax(max);
        range.setLayerMode(LayerMode.LAYER_RANGE);
    }

    public static String layerLabel() {
        return DataManager.getRenderLayerRange().getCurrentLayerString();
    }

    public static Integer singleLayerY() {
        LayerRange range = DataManager.getRenderLayerRange();
        // Null unless the range is in single-layer mode on the Y axis, so other layer modes report
        // no height.
        return range.getAxis() == Direction.Axis.Y
            && range.getLayerMode() == LayerMode.SINGLE_LAYER
            ? range.getLayerSingle() : null;
    }

    public static double opacity() {
        return Configs.Visuals.GHOST_BLOCK_ALPHA.getDoubleValue();
    }

    public static void opacity(double value) {
        // NaN and infinities are rejected; finite values outside 0 to 1 are clamped, e.g. 1.5
        // becomes 1.0.
        if (!Double.isFinite(value)) {
            throw Lang.argument(() -> Lang.t("baugruppe.text.invalid_opacity_8586cb"));
        }
        // Translucent rendering is switched on together with the alpha, then the world is
        // refreshed and the config is written to disk.
        Configs.Visuals.RENDER_BLOCKS_AS_TRANSLUCENT.setBooleanValue(true);
        Configs.Visuals.GHOST_BLOCK_ALPHA.setDoubleValue(Math.clamp(value, 0.0, 1.0));
        SchematicWorldRefresher.INSTANCE.updateAll();
        Configs.saveToFile();
    }

    public static boolean holograms() {
        return Configs.Visuals.ENABLE_SCHEMATIC_RENDERING.getBooleanValue();
    }

    public static void holograms(boolean enabled) {
        // The toggle is saved to the config file at once, so it persists.
        Configs.Visuals.ENABLE_SCHEMATIC_RENDERING.setBooleanValue(enabled);
        Configs.saveToFile();
    }

    /**
     * Parse a size-limited `.litematic` with a bounded NBT reader and validate its
     * regions, palettes and packed block states.
     */
    static CompoundTag preflight(Path file) throws IOException {
        // The extension check ignores case, so `.LITEMATIC` is accepted.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".litematic")) {
            throw Lang.io(() -> Lang.t("baugruppe.text.only_litematic_files_are_supported_b98f05"));
        }

        byte[] compressed;
        try (InputStream in = Files.newInputStream(file)) {
            // Reading one byte past the limit detects an oversized file without reading all of it.
            compressed = in.readNBytes(MAX_COMPRESSED + 1);
        }
        if (compressed.length == 0 || compressed.length > MAX_COMPRESSED) {
            throw Lang.io(() -> Lang.t("baugruppe.text.the_litematic_must_be_between_1_byte_and_16_mib_707413"));
        }

        CompoundTag tag;
        try (
            InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
            DataInputStream in = new DataInputStream(new LimitedInput(gzip, MAX_DECODED))
        ) {
            // The accounter also limits nesting depth to 64.
            tag = NbtIo.read(in, new NbtAccounter(MAX_DECODED, 64));
            // Any byte after the root compound rejects the file.
            if (in.read() != -1) {
                throw Lang.io(() -> Lang.t("baugruppe.text.extra_data_after_the_root_nbt_object_cd74df"));
            }
        } catch (RuntimeException exception) {
            throw Lang.io(() ->
			Lang.t("baugruppe.text.unsafe_or_corrupted_nbt_data_a44add"), exception);
        }

        // A missing or non-integer Version reads as -1 and is rejected.
        int version = tag.getIntOr("Version", -1);
        if (version < 1 || version > 7) {
            throw Lang.io(() -> Lang.t("baugruppe.text.unsupported_litematic_version_4bdd7f"));
        }
        CompoundTag regions = tag.getCompound("Regions")
            .orElseThrow(() -> Lang.io(() -> Lang.t("baugruppe.text.missing_regions_4b4d79")));
        // Between 1 and 1024 subregions are accepted.
        if (regions.isEmpty() || regions.size() > 1024) {
            throw Lang.io(() -> Lang.t("baugruppe.text.invalid_subregion_count_b67a0f"));
        }

        long total = 0;
        for (Map.Entry<String, Tag> entry : regions.entrySet()) {
            if (!(entry.getValue() instanceof CompoundTag region)) {
                throw Lang.io(() -> Lang.t("baugruppe.text.invalid_region_185932"));
            }
            CompoundTag size = region.getCompound("Size")
                .orElseThrow(() -> Lang.io(() -> Lang.t("baugruppe.text.missing_region_size_87646e")));
            // A missing axis reads as 0, which checkedVolume rejects.
            long cells = checkedVolume(
                size.getIntOr("x", 0), size.getIntOr("y", 0), size.getIntOr("z", 0));
            total += cells;
            if (total > MAX_CELLS) {
                throw Lang.io(() -> Lang.t("baugruppe.text.at_most_2_million_region_cells_are_allowed_354a2a"));
            }

            CompoundTag position = region.getCompound("Position")
                .orElseThrow(() -> Lang.io(() -> Lang.t("baugruppe.text.missing_region_position_571d1a")));
            for (String axis : List.of("x", "y", "z")) {
                // A missing axis defaults to Integer.MIN_VALUE, whose absolute value exceeds the
                // bound, so it is rejected too.
                if (Math.abs((long) position.getIntOr(axis, Integer.MIN_VALUE)) > 30_000_000L) {
                    throw Lang.io(() -> Lang.t("baugruppe.text.region_position_out_of_bounds_e5c61c"));
                }
            }

            ListTag palette = region.getList("BlockStatePalette")
                .orElseThrow(() -> Lang.io(() -> Lang.t("baugruppe.text.missing_block_palette_30c381")));
            // The palette may hold at most one entry more than the region has cells, and never
            // more than MAX_CELLS.
            if (palette.isEmpty() || palette.size() > Math.min(MAX_CELLS, cells + 1L)) {
                throw Lang.io(() -> Lang.t("baugruppe.text.invalid_block_palette_98add0"));
            }
            for (Tag paletteEntry : palette) {
                if (!(paletteEntry instanceof CompoundTag state)
                        || state.getStringOr("Name", "").length() > 256
                        || !state.getStringOr("Name", "").matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                    throw Lang.io(() -> Lang.t("baugruppe.text.invalid_palette_entry_9565b3"));
                }
            }

            // Bits per entry are the bits needed for the largest index, at least 2: a palette of 5
            // needs index 4, which is 3 bits; a palette of 1 still uses 2.
            int bitsPerEntry = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
            long[] words = region.getLongArray("BlockStates")
                .orElseThrow(() -> Lang.io(() -> Lang.t("baugruppe.text.missing_blockstates_862acc")));
            // The word count is ceil(cells × bits / 64); e.g. 10 cells at 3 bits is 30 bits, which
            // is 1 word. Any other length is rejected, so the unpacking below stays in bounds.
            long expectedWords = (cells * bitsPerEntry + 63L) / 64L;
            if (words.length != expectedWords) {
                throw Lang.io(() ->
				Lang.t("baugruppe.text.blockstates_length_does_not_match_the_region_size_7aa05a"));
            }
            long mask = (1L << bitsPerEntry) - 1L;
            // Each index is unpacked to check that it points into the palette; a file whose
            // indices are all valid passes.
            for (long index = 0; index < cells; index++) {
                long bit = index * bitsPerEntry;
                int word = (int) (bit >>> 6);
                int offset = (int) (bit & 63L);
                long value = words[word] >>> offset;
                // An entry can span two words: at 3 bits, index 21 starts at bit 63, so one bit
                // comes from word 0 and two from word 1.
                if (offset + bitsPerEntry > 64) {
                    value |= words[word + 1] << (64 - offset);
                }
                if ((value & mask) >= palette.size()) {
                    throw Lang.io(() ->
					Lang.t("baugruppe.text.palette_index_out_of_bounds_c4150b"));
                }
            }
        }
        return tag;
    }

    /**
     * Absolute values are used because region sizes can be negative; zero-length axes, axes over
     * 32768 and products over MAX_CELLS fail, e.g. 100×50×400 passes and 100×50×401 fails.
     */
    private static long checkedVolume(int x, int y, int z) throws IOException {
        long ax = Math.abs((long) x);
        long ay = Math.abs((long) y);
        long az = Math.abs((long) z);
        if (ax == 0 || ay == 0 || az == 0 || ax > MAX_AXIS || ay > MAX_AXIS
                || az > MAX_AXIS || ax * ay * az > MAX_CELLS) {
            throw Lang.io(() ->
			Lang.t("baugruppe.text.invalid_or_oversized_region_dimensions_daf1cf"));
        }
        return ax * ay * az;
    }

    /** Fails as soon as more than the allowed number of bytes has been read. */
    private static final class LimitedInput extends FilterInputStream {
        /**
         * Bytes still allowed; it goes to -1 on the first excess byte, which then throws.
         */
        private long remaining;

        LimitedInput(InputStream in, long remaining) {
            super(in);
            this.remaining = remaining;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            // End of stream (-1) is not counted.
            if (value != -1 && --remaining < 0) {
                throw Lang.io(() ->
				Lang.t("baugruppe.text.decompressed_file_exceeds_128_mib_355108"));
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Each read asks for at most remaining + 1 bytes, and at least 1, so one byte past the
            // limit can be seen; with 10 left and an 8192-byte buffer, at most 11 bytes are read.
            int n = in.read(buffer, offset, (int) Math.min(length, Math.max(1L, remaining + 1)));
            if (n > 0 && (remaining -= n) < 0) {
                throw Lang.io(() ->
				Lang.t("baugruppe.text.decompressed_file_exceeds_128_mib_355108"));
            }
            return n;
        }
    }
}
