// Stand-in for Litematica's WorldSchematic (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.world;

import fi.dy.masa.litematica.config.Configs;
import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The ghost blocks that are shown: those of enabled, rendered placements within the layer range. */
public class WorldSchematic {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private boolean dirty = true;

    /** Called when placements change; the blocks are collected again on the next read. */
    public void markDirty() {
        dirty = true;
    }

    /** The ghost block shown at a position; air where none is shown. */
    public BlockState getBlockState(BlockPos pos) {
        if (!Configs.Visuals.ENABLE_SCHEMATIC_RENDERING.getBooleanValue()
                || !DataManager.getRenderLayerRange().isPositionWithinRange(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        if (dirty) {
            dirty = false;
            blocks.clear();
            for (SchematicPlacement placement : DataManager.getSchematicPlacementManager().getAllSchematicsPlacements()) {
                if (placement.isEnabled() && placement.isRenderingEnabled()) {
                    placement.forEachBlock((p, state) -> {
                        if (!state.isAir() && !state.is(Blocks.STRUCTURE_VOID)) {
                            blocks.put(p, state);
                        }
                    });
                }
            }
        }
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }
}
