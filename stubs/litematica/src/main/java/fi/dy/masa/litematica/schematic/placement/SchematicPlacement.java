// Stand-in for Litematica's SchematicPlacement (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.schematic.placement;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.util.BlockInfoListType;
import fi.dy.masa.litematica.util.PositionUtils;
import fi.dy.masa.litematica.util.SchematicWorldRefresher;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** A schematic put into the world at an origin, turned and mirrored. */
public class SchematicPlacement {
    private final LitematicaSchematic schematic;
    private final String name;
    private final Map<String, SubRegionPlacement> subRegions = new LinkedHashMap<>();
    private BlockPos origin;
    private Rotation rotation = Rotation.NONE;
    private Mirror mirror = Mirror.NONE;
    private boolean enabled;
    private boolean renderSchematic;
    private BlockInfoListType verifierType = BlockInfoListType.ALL;

    private SchematicPlacement(LitematicaSchematic schematic, BlockPos origin, String name,
                               boolean enabled, boolean renderSchematic) {
        this.schematic = schematic;
        this.origin = origin.immutable();
        this.name = name;
        this.enabled = enabled;
        this.renderSchematic = renderSchematic;
        schematic.getAreaPositions().forEach(
            (region, pos) -> subRegions.put(region, new SubRegionPlacement(region, pos)));
    }

    /** A placement with one sub-region placement per schematic region, each where the file puts it. */
    public static SchematicPlacement createFor(LitematicaSchematic schematic, BlockPos origin, String name,
                                               boolean enabled, boolean enableRender) {
        return new SchematicPlacement(schematic, origin, name, enabled, enableRender);
    }

    public String getName() {
        return name;
    }

    public LitematicaSchematic getSchematic() {
        return schematic;
    }

    public Path getSchematicFile() {
        return schematic.getFile();
    }

    public BlockPos getOrigin() {
        return origin;
    }

    /** Nothing here can refuse a change, so the feedback is never called. */
    public void setOrigin(BlockPos origin, Consumer<String> feedback) {
        this.origin = origin.immutable();
        SchematicWorldRefresher.INSTANCE.updateAll();
    }

    public Rotation getRotation() {
        return rotation;
    }

    /**
     * As in setOrigin, the feedback is ignored and the change always applies; this stub has no
     * placement locking, while Litematica refuses to change a locked placement and reports that
     * through the feedback.
     */
    public void setRotation(Rotation rotation, Consumer<String> feedback) {
        this.rotation = rotation;
        SchematicWorldRefresher.INSTANCE.updateAll();
    }

    public Mirror getMirror() {
        return mirror;
    }

    public void setMirror(Mirror mirror, Consumer<String> feedback) {
        this.mirror = mirror;
        SchematicWorldRefresher.INSTANCE.updateAll();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        SchematicWorldRefresher.INSTANCE.updateAll();
    }

    public boolean isRenderingEnabled() {
        return renderSchematic;
    }

    public void setRenderSchematic(boolean render) {
        this.renderSchematic = render;
        SchematicWorldRefresher.INSTANCE.updateAll();
    }

    public Collection<SubRegionPlacement> getAllSubRegionsPlacements() {
        return Collections.unmodifiableCollection(subRegions.values());
    }

    /** True if any sub-region is moved or switched off. */
    public boolean isRegionPlacementModified() {
        // Every sub-region here keeps its default position and stays enabled, so this always gives
        // false in this stub; Litematica lets sub-regions be moved and switched off.
        return subRegions.values().stream().anyMatch(SubRegionPlacement::isRegionPlacementModifiedFromDefault);
    }

    public BlockInfoListType getSchematicVerifierType() {
        return verifierType;
    }

    public void setSchematicVerifierType(BlockInfoListType type) {
        this.verifierType = type;
    }

    /** The chunks the enabled sub-regions cover in the world. */
    public Set<ChunkPos> getTouchedChunks() {
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (SubRegionPlacement sub : subRegions.values()) {
            LitematicaBlockStateContainer container = schematic.getSubRegionContainer(sub.getName());
            if (!sub.isEnabled() || container == null) {
                continue;
            }
            BlockPos start = regionStart(sub);
            Vec3i size = container.getSize();
            BlockPos anchor = regionAnchor(sub);
            BlockPos a = PositionUtils.getTransformedPlacementPosition(start, this, sub).offset(anchor);
            BlockPos b = PositionUtils.getTransformedPlacementPosition(
                start.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1), this, sub).offset(anchor);
            for (int cx = Math.min(a.getX(), b.getX()) >> 4; cx <= Math.max(a.getX(), b.getX()) >> 4; cx++) {
                for (int cz = Math.min(a.getZ(), b.getZ()) >> 4; cz <= Math.max(a.getZ(), b.getZ()) >> 4; cz++) {
                    chunks.add(new ChunkPos(cx, cz));
                }
            }
        }
        return chunks;
    }

    /**
     * Calls the action for every cell of the enabled sub-regions (air included) with its world
     * position and its state, mirrored and then rotated like the position.
     */
    public void forEachBlock(BiConsumer<BlockPos, BlockState> action) {
        for (SubRegionPlacement sub : subRegions.values()) {
            LitematicaBlockStateContainer container = schematic.getSubRegionContainer(sub.getName());
            if (!sub.isEnabled() || container == null) {
                continue;
            }
            BlockPos start = regionStart(sub);
            BlockPos anchor = regionAnchor(sub);
            Vec3i size = container.getSize();
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    for (int x = 0; x < size.getX(); x++) {
                        BlockPos pos = PositionUtils.getTransformedPlacementPosition(
                            start.offset(x, y, z), this, sub).offset(anchor);
                        action.accept(pos, container.get(x, y, z).mirror(mirror).rotate(rotation));
                    }
                }
            }
        }
    }

    /** The lowest corner of a region relative to its position (a negative size extends below it). */
    private BlockPos regionStart(SubRegionPlacement sub) {
        BlockPos end = PositionUtils.getRelativeEndPositionFromAreaSize(schematic.getAreaSize(sub.getName()));
        return new BlockPos(Math.min(0, end.getX()), Math.min(0, end.getY()), Math.min(0, end.getZ()));
    }

    /** The region's position turned with the placement and moved to the origin. */
    private BlockPos regionAnchor(SubRegionPlacement sub) {
        return PositionUtils.getTransformedBlockPos(sub.getPos(), mirror, rotation).offset(origin);
    }
}
