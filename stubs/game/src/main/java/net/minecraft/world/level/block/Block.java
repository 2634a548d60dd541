// Stand-in for Minecraft's Block (the game is not served by any registry).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.StairsShape;

/**
 * A kind of block. All its states (every combination of its property values) are made once, so
 * states compare by identity.
 */
public class Block {
    private final Properties settings;
    private final List<Property<?>> properties;
    private final Map<List<Comparable<?>>, BlockState> states = new HashMap<>();
    private final List<BlockState> possible = new ArrayList<>();
    private BlockState defaultState;

    public Block(Properties settings, Property<?>... properties) {
        this.settings = settings;
        List<Property<?>> sorted = new ArrayList<>(List.of(properties));
        sorted.sort(Comparator.comparing(Property::getName));
        this.properties = List.copyOf(sorted);
        build(0, new ArrayList<>());
        defaultState = possible.getFirst();
    }

    private void build(int index, List<Comparable<?>> values) {
        if (index == properties.size()) {
            Map<Property<?>, Comparable<?>> map = new LinkedHashMap<>();
            for (int i = 0; i < properties.size(); i++) map.put(properties.get(i), values.get(i));
            BlockState state = new BlockState(this, Collections.unmodifiableMap(map));
            states.put(List.copyOf(values), state);
            possible.add(state);
            return;
        }
        for (Comparable<?> v : properties.get(index).getPossibleValues()) {
            values.add(v);
            build(index + 1, values);
            values.removeLast();
        }
    }

    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    /** The state of this block with the given property values (used by BlockState.setValue). */
    public BlockState stateWith(BlockState base, Property<?> property, Comparable<?> value) {
        int index = properties.indexOf(property);
        if (index < 0) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        }
        List<Comparable<?>> values = new ArrayList<>(base.valueMap().values());
        values.set(index, value);
        return states.get(values);
    }

    public boolean hasCollision() {
        return settings.collision;
    }

    public boolean isAirBlock() {
        return settings.air;
    }

    public boolean isReplaceable() {
        return settings.replaceable;
    }

    public Identifier getId() {
        return BuiltInRegistries.BLOCK.getKey(this);
    }

    public String getDescriptionId() {
        return getId().toLanguageKey("block");
    }

    /** The item of the same id, or air if the block has none. */
    public Item asItem() {
        // Looks the item up by the block's id; Minecraft instead returns the item registered as
        // placing this block, which can have another id, as seeds do for crops.
        return BuiltInRegistries.ITEM.getValue(getId());
    }

    /** The state placed for a use on the clicked face; facings follow the player. */
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultState;
    }

    /** Turns every direction-like value of the state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Minecraft's default rotate returns the state unchanged, and only blocks that override it
        // turn their facings; this stub turns every Direction and Axis value for every block.
        BlockState result = state;
        for (Property p : properties) {
            Object v = state.getValue(p);
            if (v instanceof Direction d) result = result.setValue(p, rotation.rotate(d));
            else if (v instanceof Direction.Axis a) result = result.setValue(p, rotation.rotate(a));
        }
        return result;
    }

    /** Reflects every direction-like value; left and right (chest halves, stair corners) swap. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Likewise, Minecraft's default mirror returns the state as it is; here every Direction,
        // ChestType and StairsShape value is reflected, whatever the block.
        if (mirror == Mirror.NONE) return state;
        BlockState result = state;
        for (Property p : properties) {
            Object v = state.getValue(p);
            if (v instanceof Direction d) result = result.setValue(p, mirror.mirror(d));
            else if (v instanceof ChestType t) result = result.setValue(p, t.getOpposite());
            else if (v instanceof StairsShape s) result = result.setValue(p, s.mirrored());
        }
        return result;
    }

    @Override
    public String toString() {
        return "Block{" + getId() + "}";
    }

    /** What kind of block it is: solid, air, or something one can place into. */
    public static final class Properties {
        private boolean collision = true;
        private boolean air;
        private boolean replaceable;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollision() {
            collision = false;
            return this;
        }

        public Properties air() {
            air = true;
            collision = false;
            replaceable = true;
            return this;
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }
    }
}
