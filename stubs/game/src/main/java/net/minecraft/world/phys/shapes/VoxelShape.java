// Stand-in for Minecraft's VoxelShape (the game is not served by any registry).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** A block's shape; in the stand-in either the full block or nothing. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(null);
    public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private final AABB box;

    private VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

    /** The bounds relative to the block; throws for an empty shape. */
    public AABB bounds() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }
}
