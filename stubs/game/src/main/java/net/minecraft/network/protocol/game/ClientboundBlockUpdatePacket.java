// Stand-in for Minecraft's ClientboundBlockUpdatePacket (the game is not served by any registry).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The server tells the client that one block changed. */
public class ClientboundBlockUpdatePacket {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) {
        this.pos = pos.immutable();
        this.blockState = blockState;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getBlockState() {
        return blockState;
    }
}
