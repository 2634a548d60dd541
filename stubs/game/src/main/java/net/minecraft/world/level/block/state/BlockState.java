// Stand-in for Minecraft's BlockState (the game is not served by any registry).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One block with one value for each of its properties. Every state exists once, so equals is
 * identity. Text form: "minecraft:chest[facing=north,type=single,waterlogged=false]".
 */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block.isAirBlock();
    }

    /** True for states a placed block may take the place of (air, liquids, short plants). */
    public boolean canBeReplaced() {
        return block.isReplaceable();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // The game gives each block its own collision shape, so stairs have a step; here any
        // colliding state fills the whole cube, and level and pos are ignored.
        return block.hasCollision() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public Map<Property<?>, Comparable<?>> valueMap() {
        return values;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        return block.stateWith(this, property, value);
    }

    /** Each property with its value, in property-name order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Stream<Property.Value<?>> getValues() {
        return values.entrySet().stream().map(e -> new Property.Value((Property) e.getKey(), (Comparable) e.getValue()));
    }

    public BlockState rotate(Rotation rotation) {
        return block.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return block.mirror(this, mirror);
    }

    /** Parses the text form; unknown blocks, properties or values throw IllegalArgumentException. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState parse(String text) {
        String s = text.trim();
        int open = s.indexOf('[');
        String name = open < 0 ? s : s.substring(0, open);
        Identifier id = Identifier.tryParse(name);
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) throw new IllegalArgumentException("Unknown block: " + name);
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        if (open < 0) return state;
        if (!s.endsWith("]")) throw new IllegalArgumentException("Missing ] in " + text);
        String body = s.substring(open + 1, s.length() - 1).trim();
        if (body.isEmpty()) return state;
        for (String pair : body.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length != 2) throw new IllegalArgumentException("Bad property in " + text);
            Property property = null;
            for (Property<?> p : state.getBlock().getProperties()) if (p.getName().equals(kv[0].trim())) property = p;
            if (property == null) throw new IllegalArgumentException("Unknown property " + kv[0] + " of " + name);
            Optional<?> value = property.getValue(kv[1].trim());
            if (value.isEmpty()) throw new IllegalArgumentException("Unknown value " + kv[1] + " of " + kv[0]);
            state = state.setValue(property, (Comparable) value.get());
        }
        return state;
    }

    @Override
    public String toString() {
        // The game prints the owner as Block{id} before the brackets; here the bare id is used, so
        // the output has the same form that parse reads.
        String id = block.getId().toString();
        if (values.isEmpty()) return id;
        StringBuilder b = new StringBuilder(id).append('[');
        getValues().forEach(v -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(v));
        return b.append(']').toString();
    }
}
