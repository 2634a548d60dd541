// Stand-in for Litematica's PositionUtils (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.util;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** Position arithmetic of schematic regions and placements. */
public final class PositionUtils {
    private PositionUtils() {
    }

    /**
     * The far corner of an area relative to its start corner: one less than the size on each
     * axis, towards the sign of that axis (a size of -3 ends at -2).
     */
    public static BlockPos getRelativeEndPositionFromAreaSize(Vec3i size) {
        return new BlockPos(end(size.getX()), end(size.getY()), end(size.getZ()));
    }

    private static int end(int size) {
        return size > 0 ? size - 1 : size < 0 ? size + 1 : 0;
    }

    /**
     * Mirrors a relative position (LEFT_RIGHT flips z, FRONT_BACK flips x), then turns it about
     * the y axis. Clockwise is seen from above, so north (-z) turns to east (+x), as the game's
     * BlockState.rotate turns a facing.
     */
    public static BlockPos getTransformedBlockPos(BlockPos pos, Mirror mirror, Rotation rotation) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> { }
        }
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            default -> new BlockPos(x, y, z);
        };
    }

    /**
     * Where a position relative to a sub-region's own position lands, relative to the transformed
     * sub-region position. Sub-regions here have no rotation or mirror of their own, so this is
     * the placement's transform.
     */
    public static BlockPos getTransformedPlacementPosition(
            BlockPos pos, SchematicPlacement placement, SubRegionPlacement subRegion) {
        return getTransformedBlockPos(pos, placement.getMirror(), placement.getRotation());
    }
}
