// Stand-in for Minecraft's ChunkPos (the game is not served by any registry).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The 16 by 16 column of blocks a position lies in. */
public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
