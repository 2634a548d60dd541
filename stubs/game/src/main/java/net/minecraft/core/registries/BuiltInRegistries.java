// Stand-in for Minecraft's BuiltInRegistries (the game is not served by any registry).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The registries of blocks, items and entity types, each filled before its first read. */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Identifier.withDefaultNamespace("air"), Blocks::bootstrap);
    public static final Registry<Item> ITEM = new Registry<>(Identifier.withDefaultNamespace("air"), Items::bootstrap);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Identifier.withDefaultNamespace("pig"), EntityType::bootstrap);

    private BuiltInRegistries() {
    }
}
