// Stand-in for Minecraft's ChestBlock (the game is not served by any registry).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A chest of 27 slots. Two chests side by side with the same facing form a double chest: the
 * LEFT half has its partner clockwise of its facing, the RIGHT half counter-clockwise.
 */
public class ChestBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    public ChestBlock(Properties settings) {
        super(settings, FACING, TYPE, BlockStateProperties.WATERLOGGED);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE));
    }

    /** The direction from a half of a double chest to its other half. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) {
        return pos.relative(getConnectedDirection(state));
    }

    /** Faces the player; joins a single chest of the same facing beside it into a double chest. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockState state = defaultBlockState().setValue(FACING, facing);
        if (context.isSecondaryUseActive()) return state;
        BlockPos pos = context.getClickedPos();
        for (ChestType type : new ChestType[] {ChestType.LEFT, ChestType.RIGHT}) {
            BlockState candidate = state.setValue(TYPE, type);
            BlockState other = context.getLevel().getBlockState(getConnectedBlockPos(pos, candidate));
            if (other.is(this) && other.getValue(TYPE) == ChestType.SINGLE && other.getValue(FACING) == facing) {
                return candidate;
            }
        }
        return state;
    }
}
