// Stand-in for Minecraft's Blocks (the game is not served by any registry).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The blocks of the stand-in world, registered in this order. */
public final class Blocks {
    /**
     * Only the air, collision and replaceable flags are set on these blocks; the game's block
     * properties also give hardness, sounds and map colours, none of which this stub has.
     */
    public static final Block AIR = register("air", new Block(Block.Properties.of().air()));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(Block.Properties.of().noCollision().replaceable()));
    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of()));
    public static final Block STONE = register("stone", new Block(Block.Properties.of()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Block.Properties.of()));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Block.Properties.of()));
    public static final Block BRICKS = register("bricks", new Block(Block.Properties.of()));
    public static final Block DIRT = register("dirt", new Block(Block.Properties.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Properties.of(), BlockStateProperties.SNOWY));
    public static final Block SHORT_GRASS = register("short_grass", new Block(Block.Properties.of().noCollision().replaceable()));
    public static final Block SAND = register("sand", new Block(Block.Properties.of()));
    public static final Block GRAVEL = register("gravel", new Block(Block.Properties.of()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Block.Properties.of()));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(Block.Properties.of()));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(Block.Properties.of()));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Block.Properties.of()));
    public static final Block HAY_BLOCK = register("hay_block", new RotatedPillarBlock(Block.Properties.of()));
    public static final Block GLASS = register("glass", new Block(Block.Properties.of()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(Block.Properties.of()));
    public static final Block GLOWSTONE = register("glowstone", new Block(Block.Properties.of()));
    public static final Block TORCH = register("torch", new Block(Block.Properties.of().noCollision()));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(Block.Properties.of()));
    public static final Block STONE_STAIRS = register("stone_stairs", new StairBlock(Block.Properties.of()));
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs", new StairBlock(Block.Properties.of()));
    /**
     * The game builds each liquid block from its fluid; here water and lava share one class and
     * differ only by their ids.
     */
    public static final Block WATER = register("water", new LiquidBlock(Block.Properties.of().noCollision().replaceable()));
    public static final Block LAVA = register("lava", new LiquidBlock(Block.Properties.of().noCollision().replaceable()));
    public static final Block CHEST = register("chest", new ChestBlock(Block.Properties.of()));
    /**
     * In the game the trapped chest has its own class that gives a redstone signal when opened;
     * here it is a plain ChestBlock with no such output.
     */
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock(Block.Properties.of()));
    public static final Block BARREL = register("barrel", new BarrelBlock(Block.Properties.of()));
    /**
     * The game gives each coloured shulker box its dye colour; here all seventeen boxes are alike
     * but for their ids.
     */
    public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block WHITE_SHULKER_BOX = register("white_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block ORANGE_SHULKER_BOX = register("orange_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block MAGENTA_SHULKER_BOX = register("magenta_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block LIGHT_BLUE_SHULKER_BOX = register("light_blue_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block YELLOW_SHULKER_BOX = register("yellow_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block LIME_SHULKER_BOX = register("lime_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block PINK_SHULKER_BOX = register("pink_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block GRAY_SHULKER_BOX = register("gray_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block LIGHT_GRAY_SHULKER_BOX = register("light_gray_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block CYAN_SHULKER_BOX = register("cyan_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block PURPLE_SHULKER_BOX = register("purple_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block BLUE_SHULKER_BOX = register("blue_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block BROWN_SHULKER_BOX = register("brown_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block GREEN_SHULKER_BOX = register("green_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block RED_SHULKER_BOX = register("red_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));
    public static final Block BLACK_SHULKER_BOX = register("black_shulker_box", new ShulkerBoxBlock(Block.Properties.of()));

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), block);
    }

    /** Loads this class, which registers every block. */
    public static void bootstrap() {
    }
}
