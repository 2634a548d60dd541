// Stand-in for Litematica's MaterialListUtils (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.materials;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Turns counts of block states into the items needed to place them. */
public final class MaterialListUtils {
    private MaterialListUtils() {
    }

    /**
     * One entry per item needed for the block states in countsTotal, with the summed count. The
     * item of a block is its own item; water and lava need their bucket; air and blocks without an
     * item need nothing. The other counts (missing, mismatched and the like) and the player's
     * inventory feed columns these entries do not have, so they are not read.
     */
    public static List<MaterialListEntry> getMaterialList(
            Object2IntOpenHashMap<BlockState> countsTotal,
            Object2IntOpenHashMap<BlockState> countsMissing,
            Object2IntOpenHashMap<BlockState> countsMismatched,
            Object2IntOpenHashMap<BlockState> countsCorrect,
            Object2IntOpenHashMap<BlockState> countsExtra,
            Object2IntOpenHashMap<BlockState> countsUnseen,
            Player player) {
        Map<Item, Integer> totals = new LinkedHashMap<>();
        for (Object2IntMap.Entry<BlockState> entry : countsTotal.object2IntEntrySet()) {
            Item item = itemFor(entry.getKey());
            if (item != Items.AIR && entry.getIntValue() > 0) {
                totals.merge(item, entry.getIntValue(), Math::addExact);
            }
        }
        List<MaterialListEntry> list = new ArrayList<>();
        totals.forEach((item, count) -> list.add(new MaterialListEntry(new ItemStack(item), count)));
        return list;
    }

    private static Item itemFor(BlockState state) {
        if (state.is(Blocks.WATER)) {
            return Items.WATER_BUCKET;
        }
        if (state.is(Blocks.LAVA)) {
            return Items.LAVA_BUCKET;
        }
        return state.getBlock().asItem();
    }
}
