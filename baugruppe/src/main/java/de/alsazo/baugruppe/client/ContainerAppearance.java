package de.alsazo.baugruppe.client;

import de.alsazo.baugruppe.model.Records;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/**
 * Remembers which container block (chest, barrel, which shulker box) stands at a marked or opened
 * position, so the materials popup can draw each storage with its own icon.
 */
final class ContainerAppearance {
    /** Block id per chest source id, e.g. "minecraft:barrel". */
    private static final Map<String, String> SEEN = new HashMap<>();

    private ContainerAppearance() {
    }

    /**
     * Looks at the block now standing at pos. A container is remembered under the source id; any
     * other block there forgets the entry. An unloaded position changes nothing.
     */
    static void observe(String sourceId, BlockPos pos) {
        var level = Minecraft.getInstance().level;
        if (level == null || pos == null || !level.hasChunkAt(pos)) {
            return;
        }
        Block block = level.getBlockState(pos).getBlock();
        if (block instanceof ChestBlock || block instanceof BarrelBlock || block instanceof ShulkerBoxBlock) {
            SEEN.put(sourceId, BuiltInRegistries.BLOCK.getKey(block).toString());
        } else {
            SEEN.remove(sourceId);
        }
    }

    /** The container's own item; a plain chest while its look is unknown. */
    static ItemStack icon(Records.StockLocation source) {
        // These containers' block ids are also their item ids.
        String id = known(source) ? SEEN.get(source.sourceId()) : "minecraft:chest";
        return BuiltInRegistries.ITEM.getValue(Identifier.tryParse(id)).getDefaultInstance();
    }

    static boolean known(Records.StockLocation source) {
        if (!SEEN.containsKey(source.sourceId())) {
            lookAt(source);
        }
        return SEEN.containsKey(source.sourceId());
    }

    /**
     * A source never observed in this session is looked at once its position is loaded in the
     * world it belongs to.
     */
    private static void lookAt(Records.StockLocation source) {
        var client = BaugruppeClient.INSTANCE;
        var world = client == null ? null : client.world();
        if (world != null && source.pos() != null && Records.chestId(world, source.pos()).equals(source.sourceId())) {
            observe(source.sourceId(), Wire.block(source.pos()));
        }
    }
}
