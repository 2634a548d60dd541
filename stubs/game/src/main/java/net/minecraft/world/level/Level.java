// Stand-in for Minecraft's Level (the game is not served by any registry).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A world: a flat generated ground (bedrock at y -64, dirt up to -62, grass at -61, air above)
 * with the blocks changed since, plus the entities in it.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace("overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;
    public static final int GROUND_Y = -61;

    private final Map<BlockPos, BlockState> changed = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final ResourceKey<Level> dimension;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public abstract boolean isClientSide();

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_Y || pos.getY() > MAX_Y;
    }

    /** The block the flat generator puts at height y. */
    public static BlockState generated(int y) {
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y > MIN_Y && y < GROUND_Y) return Blocks.DIRT.defaultBlockState();
        if (y == GROUND_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Minecraft gives void air above and below the build height; this stub gives plain air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState state = changed.get(pos);
        return state != null ? state : generated(pos.getY());
    }

    /** Stores the state; false if the position is outside the world or nothing changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags argument is ignored here; in Minecraft it selects neighbour updates and client
        // notification, none of which happen in this stub.
        if (isOutsideBuildHeight(pos) || getBlockState(pos) == state) return false;
        changed.put(pos.immutable(), state);
        return true;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        // Every chunk counts as loaded in this stub, while Minecraft returns false for chunks that
        // are not loaded.
        return true;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public void addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    /** All entities, the removed ones already dropped. */
    public List<Entity> allEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    public Entity getEntity(int id) {
        for (Entity e : allEntities()) if (e.getId() == id) return e;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }
}
