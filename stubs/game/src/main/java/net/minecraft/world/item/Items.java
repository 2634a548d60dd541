// Stand-in for Minecraft's Items (the game is not served by any registry).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/** The items of the stand-in: one block item per placeable block, then plain items. */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STRUCTURE_VOID = block(Blocks.STRUCTURE_VOID);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item STONE_BRICKS = block(Blocks.STONE_BRICKS);
    public static final Item BRICKS = block(Blocks.BRICKS);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item SHORT_GRASS = block(Blocks.SHORT_GRASS);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item SPRUCE_PLANKS = block(Blocks.SPRUCE_PLANKS);
    public static final Item BIRCH_PLANKS = block(Blocks.BIRCH_PLANKS);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item HAY_BLOCK = block(Blocks.HAY_BLOCK);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item WHITE_WOOL = block(Blocks.WHITE_WOOL);
    public static final Item GLOWSTONE = block(Blocks.GLOWSTONE);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item OAK_STAIRS = block(Blocks.OAK_STAIRS);
    public static final Item STONE_STAIRS = block(Blocks.STONE_STAIRS);
    public static final Item COBBLESTONE_STAIRS = block(Blocks.COBBLESTONE_STAIRS);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item TRAPPED_CHEST = block(Blocks.TRAPPED_CHEST);
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item SHULKER_BOX = block(Blocks.SHULKER_BOX);
    public static final Item WHITE_SHULKER_BOX = block(Blocks.WHITE_SHULKER_BOX);
    public static final Item ORANGE_SHULKER_BOX = block(Blocks.ORANGE_SHULKER_BOX);
    public static final Item MAGENTA_SHULKER_BOX = block(Blocks.MAGENTA_SHULKER_BOX);
    public static final Item LIGHT_BLUE_SHULKER_BOX = block(Blocks.LIGHT_BLUE_SHULKER_BOX);
    public static final Item YELLOW_SHULKER_BOX = block(Blocks.YELLOW_SHULKER_BOX);
    public static final Item LIME_SHULKER_BOX = block(Blocks.LIME_SHULKER_BOX);
    public static final Item PINK_SHULKER_BOX = block(Blocks.PINK_SHULKER_BOX);
    public static final Item GRAY_SHULKER_BOX = block(Blocks.GRAY_SHULKER_BOX);
    public static final Item LIGHT_GRAY_SHULKER_BOX = block(Blocks.LIGHT_GRAY_SHULKER_BOX);
    public static final Item CYAN_SHULKER_BOX = block(Blocks.CYAN_SHULKER_BOX);
    public static final Item PURPLE_SHULKER_BOX = block(Blocks.PURPLE_SHULKER_BOX);
    public static final Item BLUE_SHULKER_BOX = block(Blocks.BLUE_SHULKER_BOX);
    public static final Item BROWN_SHULKER_BOX = block(Blocks.BROWN_SHULKER_BOX);
    public static final Item GREEN_SHULKER_BOX = block(Blocks.GREEN_SHULKER_BOX);
    public static final Item RED_SHULKER_BOX = block(Blocks.RED_SHULKER_BOX);
    public static final Item BLACK_SHULKER_BOX = block(Blocks.BLACK_SHULKER_BOX);
    /**
     * The buckets are plain items in this stub, where Minecraft uses BucketItem, so they cannot
     * pick up or pour liquid; the stack sizes of 16 and 1 match the game's.
     */
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    /**
     * Seeds, carrot, potato and dandelion are plain items in this stub, whereas Minecraft makes
     * each a BlockItem that plants its crop or flower, so instanceof BlockItem checks give false
     * for them here.
     */
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item(new Item.Properties()));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new Item(new Item.Properties()));
    public static final Item MELON_SEEDS = register("melon_seeds", new Item(new Item.Properties()));
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds", new Item(new Item.Properties()));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties()));
    public static final Item POTATO = register("potato", new Item(new Item.Properties()));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties()));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties()));
    public static final Item DANDELION = register("dandelion", new Item(new Item.Properties()));

    private Items() {
    }

    private static Item block(Block block) {
        int size = block instanceof ShulkerBoxBlock ? 1 : 64;
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties().stacksTo(size)));
    }

    private static Item register(String id, Item item) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(id), item);
    }

    /** Loads this class, which registers every item. */
    public static void bootstrap() {
    }
}
