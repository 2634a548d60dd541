/*
 * Confirms that a placed schematic is fully built by running two checks side by side: a
 * cell-by-cell comparison of every sub-region against the client world, and a Litematica
 * SchematicVerifier run with the placement's verifier type forced to ALL. start computes each
 * sub-region's world bounds and total volume and launches both checks. tick must then be called
 * repeatedly to advance the scan and update the status message. ready and evidence report success
 * only while nothing relevant has changed and for 30 seconds after every check first agreed;
 * changed, invalidate and cancel tear the run down and put the placement's earlier verifier type
 * back.
 */
package de.alsazo.baugruppe.client;

import com.google.gson.JsonObject;

import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;
import fi.dy.masa.litematica.schematic.verifier.SchematicVerifier;
import fi.dy.masa.litematica.util.BlockInfoListType;
import fi.dy.masa.litematica.util.PositionUtils;
import fi.dy.masa.litematica.world.SchematicWorldHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public final class CompletionVerifier {
    private final Minecraft mc = Minecraft.getInstance();
    private SchematicVerifier verifier;
    private LitematicaBridge.Plan plan;
    private ClientLevel level;
    private List<Region> regions = List.of();
    private Set<ChunkPos> chunks = Set.of();
    /**
     * Verifier type the placement had before start switched it to ALL; stop restores it and then
     * clears this.
     */
    private BlockInfoListType previousType;
    private BlockPos origin;
    private Rotation rotation;
    private Mirror mirror;
    /**
     * Revision the plan was applied at; ready compares it, so a later revision needs a new run.
     */
    private long revision;
    private long checked;
    private long volume;
    private long errors;
    /**
     * Wall-clock millis when tick first saw every check pass; 0 means not yet, and it opens the
     * 30-second validity window.
     */
    private long readyAt;
    /**
     * Scan cursor: the sub-region being compared and the linear cell inside it, advanced by tick
     * and reset to zero by start.
     */
    private int regionIndex;
    private int cellIndex;
    private String hash = "";
    private Supplier<String> message = () -> Lang.t("baugruppe.text.not_checked_yet_c40a76");
    /**
     * True until start succeeds and again after invalidate or cancel; while set, tick does nothing
     * and ready is false.
     */
    private boolean invalid = true;

    /**
     * Per sub-region scan data: the block container and size, the offset and world anchor that map
     * a cell to a world position, and the inclusive axis-aligned world box between the two
     * transformed corners.
     */
    private record Region(SubRegionPlacement sub,
                          LitematicaBlockStateContainer container,
                          Vec3i size,
                          BlockPos offset,
                          BlockPos anchor,
                          BlockPos min,
                          BlockPos max) {
        int volume() { return size.getX() * size.getY() * size.getZ(); }

        /**
         * Inclusive on both ends; with min (0,60,0) and max (3,62,4), (3,62,4) is inside and
         * (4,62,4) is not.
         */
        boolean contains(BlockPos p) {
            return p.getX() >= min.getX() && p.getX() <= max.getX()
                    && p.getY() >= min.getY() && p.getY() <= max.getY()
                    && p.getZ() >= min.getZ() && p.getZ() <= max.getZ();
        }
    }

    public void start(LitematicaBridge.Plan expected, long appliedRevision, String sha256) throws Exception {
        // Cancelling first resets any earlier verifier and restores its placement's verifier type
        // before the fields are overwritten.
        cancel();
        if (mc.level == null || SchematicWorldHandler.getSchematicWorld() == null) throw Lang.state(() -> Lang.t("baugruppe.text.join_the_matching_world_first_6fd823"));
        LitematicaBridge.validateForVerification(expected);
        plan = expected;
        level = mc.level;
        revision = appliedRevision;
        hash = sha256;
        checked = 0;
        errors = 0;
        regionIndex = 0;
        cellIndex = 0;
        volume = 0;
        readyAt = 0;
        var placement = expected.placement();
        origin = placement.getOrigin().immutable();
        rotation = placement.getRotation();
        mirror = placement.getMirror();
        List<Region> computed = new ArrayList<>();
        for (var sub : placement.getAllSubRegionsPlacements()) {
            var container = placement.getSchematic().getSubRegionContainer(sub.getName());
            var size = container.getSize();
            var schematicEnd = PositionUtils.getRelativeEndPositionFromAreaSize(
                    placement.getSchematic().getAreaSize(sub.getName()));
            // On each axis the offset is zero when the relative end is non-negative and equals the
            // end when it is negative, so cell (0,0,0) maps to the lowest schematic corner.
            var offset = new BlockPos(
                    Math.min(0, schematicEnd.getX()),
                    Math.min(0, schematicEnd.getY()),
                    Math.min(0, schematicEnd.getZ()));
            // World position of the sub-region's origin: its relative position, mirrored and
            // rotated like the placement, then shifted by the placement origin.
            var anchor = PositionUtils.getTransformedBlockPos(sub.getPos(), mirror, rotation).offset(origin);
            // The first and last cells are opposite corners; after transformation either may be
            // lower on an axis, so min and max are taken per axis below.
            var first = PositionUtils.getTransformedPlacementPosition(offset, placement, sub).offset(anchor);
            var second = PositionUtils.getTransformedPlacementPosition(
                    offset.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1), placement, sub)
                    .offset(anchor);
            var min = new BlockPos(
                    Math.min(first.getX(), second.getX()),
                    Math.min(first.getY(), second.getY()),
                    Math.min(first.getZ(), second.getZ()));
            var max = new BlockPos(
                    Math.max(first.getX(), second.getX()),
                    Math.max(first.getY(), second.getY()),
                    Math.max(first.getZ(), second.getZ()));
            computed.add(new Region(sub, container, size, offset, anchor, min, max));
            // Summed as long so large sizes do not wrap; this is the number of cells tick must
            // check.
            volume += (long) size.getX() * size.getY() * size.getZ();
        }
        // Refuse empty or oversized areas so the client scan stays bounded.
        if (volume < 1 || volume > LitematicaBridge.MAX_CELLS) throw Lang.argument(() -> Lang.t("baugruppe.text.invalid_verification_area_574c80"));
        regions = List.copyOf(computed);
        chunks = Set.copyOf(placement.getTouchedChunks());
        // Forcing ALL lets tick treat any other type as an outside change; stop relies on the
        // saved type to restore it.
        previousType = placement.getSchematicVerifierType();
        placement.setSchematicVerifierType(BlockInfoListType.ALL);
        invalid = false;
        verifier = new SchematicVerifier();
        // The completion callback is empty because tick polls isFinished instead.
        verifier.startVerification(level, SchematicWorldHandler.getSchematicWorld(), placement, () -> {});
        message = () -> Lang.t("baugruppe.text.full_verification_running_f7c288");
    }

    public void tick() {
        if (invalid || verifier == null) return;
        // A different world, origin, rotation, mirror, enabled state, sub-region placement or
        // verifier type makes the computed regions stale, so the run is dropped.
        if (mc.level != level || !plan.placement().getOrigin().equals(origin)
                || plan.placement().getRotation() != rotation || plan.placement().getMirror() != mirror
                || !plan.placement().isEnabled() || plan.placement().isRegionPlacementModified()
                || plan.placement().getSchematicVerifierType() != BlockInfoListType.ALL) {
            invalidate(() -> Lang.t("baugruppe.text.placement_or_world_changed_check_again_aa9b0b"));
            return;
        }
        // Scan a limited batch of cells per tick within a small time budget.
        long deadline = System.nanoTime() + 2_000_000L;
        int processed = 0;
        // processed++ < 1024 caps one tick at 1024 cells and the deadline can stop it sooner; the
        // cursor keeps the position for the next tick.
        while (regionIndex < regions.size() && processed++ < 1024 && System.nanoTime() < deadline) {
            var region = regions.get(regionIndex);
            // x varies fastest, then z, then y; with x size 4 and z size 5, cellIndex 27 gives x =
            // 3, z = (27/4)%5 = 1, y = 27/20 = 1.
            int x = cellIndex % region.size().getX();
            int z = (cellIndex / region.size().getX()) % region.size().getZ();
            int y = cellIndex / (region.size().getX() * region.size().getZ());
            var pos = PositionUtils.getTransformedPlacementPosition(
                    region.offset().offset(x, y, z), plan.placement(), region.sub())
                    .offset(region.anchor());
            // Returning without advancing cellIndex retries the same cell once its chunk loads.
            if (!level.hasChunkAt(pos)) {
                message = () -> Lang.t("baugruppe.text.area_not_loaded_3c31ad") + pos.toShortString();
                return;
            }
            // The stored state is mirrored then rotated like the placement; any difference from
            // the world state counts one error.
            var expected = region.container().get(x, y, z).mirror(mirror).rotate(rotation);
            if (!expected.equals(level.getBlockState(pos))) errors++;
            checked++;
            if (++cellIndex == region.volume()) {
                cellIndex = 0;
                regionIndex++;
            }
        }
        // Both this scan and Litematica's verifier must be done before errors are judged.
        if (checked < volume || !verifier.isFinished()) {
            message = () -> Lang.t("baugruppe.text.checking_d42332") + checked + "/" + volume
                    + Lang.t("baugruppe.text.cells_4da8fb") + verifier.getUnseenChunks() + Lang.t("baugruppe.text.unchecked_chunks_d2176e");
            return;
        }
        if (errors != 0 || verifier.getTotalErrors() != 0) {
            // The two error counts come from separate scans, so the larger one is shown.
            message = () -> Lang.t("baugruppe.text.errors_remaining_aedcc2") + Math.max(errors, verifier.getTotalErrors())
                    + Lang.t("baugruppe.text.check_again_after_fixing_them_65361e");
            return;
        }
        // The verifier must have seen exactly as many schematic blocks as the plan has cells and
        // found all of them correct.
        if (verifier.getSchematicTotalBlocks() != plan.cells().size()
                || verifier.getCorrectStatesCount() != plan.cells().size()) {
            message = () -> Lang.t("baugruppe.text.schematic_not_fully_confirmed_check_again_dcdc0a");
            return;
        }
        // readyAt is set only the first time every check passes; after 30 seconds the result
        // lapses and start must run again.
        if (readyAt == 0) readyAt = System.currentTimeMillis();
        if (System.currentTimeMillis() - readyAt > 30_000) {
            invalidate(() -> Lang.t("baugruppe.text.verification_expired_check_again_2fcdea"));
            return;
        }
        if (chunks.stream().anyMatch(pos -> !level.hasChunk(pos.x(), pos.z()))) {
            invalidate(() -> Lang.t("baugruppe.text.verification_area_no_longer_loaded_check_again_7e5276"));
            return;
        }
        message = () -> Lang.t("baugruppe.text.the_entire_schematic_matches_completion_unlocked_fb065a");
    }

    /**
     * Re-checks everything tick established instead of trusting the message: the same plan object
     * by reference, the same revision, a complete error-free scan, a finished verifier with no
     * unseen chunks or ignored mismatches, full block counts, the 30-second window and the same
     * level. It does not advance the scan.
     */
    public boolean ready(LitematicaBridge.Plan expected, long appliedRevision) {
        return !invalid && verifier != null && verifier.isFinished() && expected == plan
                && appliedRevision == revision && checked == volume && errors == 0
                && verifier.getTotalErrors() == 0 && verifier.getUnseenChunks() == 0
                && verifier.getSchematicTotalBlocks() == plan.cells().size()
                && verifier.getCorrectStatesCount() == plan.cells().size()
                && verifier.getIgnoredMismatches().isEmpty()
                && readyAt > 0 && System.currentTimeMillis() - readyAt <= 30_000
                && mc.level == level;
    }

    public String status() { return message.get(); }

    /**
     * A change inside any region's box ends the run; changes outside, or any change once invalid,
     * are ignored.
     */
    public void changed(BlockPos changed) {
        if (!invalid && regions.stream().anyMatch(region -> region.contains(changed)))
            invalidate(() -> Lang.t("baugruppe.text.blocks_in_the_verification_area_changed_check_again_28cb96"));
    }

    /**
     * Calls tick first so readiness and expiry are current, then throws with the status text
     * unless ready holds; the zero and count fields are constants because ready has just proved
     * them.
     */
    public JsonObject evidence(LitematicaBridge.Plan expected, long appliedRevision) {
        tick();
        if (!ready(expected, appliedRevision)) throw Lang.state(() -> message.get());
        var object = new JsonObject();
        object.addProperty("scope", "ALL");
        object.addProperty("strict", true);
        object.addProperty("errors", 0);
        object.addProperty("unseenChunks", 0);
        object.addProperty("total", plan.cells().size());
        object.addProperty("correct", plan.cells().size());
        object.addProperty("checkedCells", checked);
        object.addProperty("schematicHash", hash);
        object.addProperty("checkedAt", System.currentTimeMillis());
        return object;
    }

    /**
     * Unlike cancel, plan and regions are kept and the message explains why the result was
     * dropped.
     */
    private void invalidate(Supplier<String> reason) {
        stop();
        invalid = true;
        readyAt = 0;
        message = reason;
    }

    /**
     * The saved type is restored only if the placement is still on ALL, so a type chosen meanwhile
     * is left alone.
     */
    private void stop() {
        if (verifier != null) {
            verifier.reset();
            verifier = null;
        }
        if (plan != null && previousType != null && plan.placement().getSchematicVerifierType() == BlockInfoListType.ALL) {
            plan.placement().setSchematicVerifierType(previousType);
        }
        previousType = null;
    }

    /**
     * Full reset to the not-checked state; start calls this before setting up a new run.
     */
    public void cancel() {
        stop();
        plan = null;
        regions = List.of();
        chunks = Set.of();
        invalid = true;
        readyAt = 0;
        message = () -> Lang.t("baugruppe.text.not_checked_yet_c40a76");
    }
}
