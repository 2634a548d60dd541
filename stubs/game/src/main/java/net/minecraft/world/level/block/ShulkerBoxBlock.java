// Stand-in for Minecraft's ShulkerBoxBlock (the game is not served by any registry).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A shulker box of 27 slots (plain or one of the sixteen colours). */
public class ShulkerBoxBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public ShulkerBoxBlock(Properties settings) {
        super(settings, FACING);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }
}
