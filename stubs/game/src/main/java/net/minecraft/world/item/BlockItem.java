// Stand-in for Minecraft's BlockItem (the game is not served by any registry).
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** An item that places its block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /** The context to place with; null refuses the placement. Plain blocks keep the given one. */
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        return context;
    }

    /** The state this item would place in the context, or null if it cannot be placed there. */
    public BlockState getPlacementState(BlockPlaceContext context) {
        return context.canPlace() ? block.getStateForPlacement(context) : null;
    }
}
