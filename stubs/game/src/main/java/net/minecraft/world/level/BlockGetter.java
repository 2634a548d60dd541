// Stand-in for Minecraft's BlockGetter (the game is not served by any registry).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Anything blocks can be read from. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
}
