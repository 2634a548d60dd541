// Stand-in for Minecraft's LiquidBlock (the game is not served by any registry).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Water or lava: no collision, replaceable; level 0 is a source. Liquids do not flow here. */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    public LiquidBlock(Properties settings) {
        super(settings, LEVEL);
    }
}
