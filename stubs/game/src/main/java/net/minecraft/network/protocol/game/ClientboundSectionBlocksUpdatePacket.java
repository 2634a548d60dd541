// Stand-in for Minecraft's ClientboundSectionBlocksUpdatePacket (the game is not served by any registry).
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The server tells the client that several blocks of one 16x16x16 section changed. */
public class ClientboundSectionBlocksUpdatePacket {
    private final int sectionX;
    private final int sectionY;
    private final int sectionZ;
    private final short[] positions;
    private final BlockState[] states;

    /** All positions must lie in the section of the first one. */
    public ClientboundSectionBlocksUpdatePacket(List<BlockPos> positions, List<BlockState> states) {
        if (positions.isEmpty() || positions.size() != states.size()) throw new IllegalArgumentException("Bad section update");
        BlockPos first = positions.getFirst();
        sectionX = first.getX() >> 4;
        sectionY = first.getY() >> 4;
        sectionZ = first.getZ() >> 4;
        this.positions = new short[positions.size()];
        this.states = states.toArray(new BlockState[0]);
        for (int i = 0; i < positions.size(); i++) {
            BlockPos p = positions.get(i);
            if (p.getX() >> 4 != sectionX || p.getY() >> 4 != sectionY || p.getZ() >> 4 != sectionZ) {
                throw new IllegalArgumentException(p + " is not in the section of " + first);
            }
            this.positions[i] = (short) ((p.getX() & 15) << 8 | (p.getZ() & 15) << 4 | p.getY() & 15);
        }
    }

    /** Hands each changed position with its new state to the consumer. */
    public void runUpdates(BiConsumer<BlockPos, BlockState> consumer) {
        for (int i = 0; i < positions.length; i++) {
            short p = positions[i];
            consumer.accept(new BlockPos((sectionX << 4) + (p >>> 8 & 15), (sectionY << 4) + (p & 15),
                    (sectionZ << 4) + (p >>> 4 & 15)), states[i]);
        }
    }
}
