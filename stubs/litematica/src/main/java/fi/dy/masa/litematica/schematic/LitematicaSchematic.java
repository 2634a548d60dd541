// Stand-in for Litematica's LitematicaSchematic (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.schematic;

import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.util.FileType;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A schematic read from a .litematic compound: named regions, each with a position relative to
 * the schematic origin, a size whose axes may be negative, and its block states.
 */
public class LitematicaSchematic {
    private final Path file;
    private final Map<String, BlockPos> positions = new LinkedHashMap<>();
    private final Map<String, BlockPos> sizes = new LinkedHashMap<>();
    private final Map<String, LitematicaBlockStateContainer> containers = new LinkedHashMap<>();

    /** Reads every region of the compound; a malformed region throws IllegalArgumentException. */
    public LitematicaSchematic(Path file, CompoundTag tag, FileType type) {
        this.file = file;
        CompoundTag regions = tag.getCompoundOrEmpty("Regions");
        for (Map.Entry<String, Tag> entry : regions.entrySet()) {
            if (!(entry.getValue() instanceof CompoundTag region)) {
                throw new IllegalArgumentException("Region " + entry.getKey() + " is not a compound");
            }
            BlockPos pos = readPos(region.getCompoundOrEmpty("Position"));
            BlockPos size = readPos(region.getCompoundOrEmpty("Size"));
            ListTag paletteTag = region.getListOrEmpty("BlockStatePalette");
            BlockState[] palette = new BlockState[paletteTag.size()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = readState(paletteTag.getCompoundOrEmpty(i));
            }
            Vec3i absolute = new Vec3i(Math.abs(size.getX()), Math.abs(size.getY()), Math.abs(size.getZ()));
            long[] words = region.getLongArray("BlockStates").orElse(new long[0]);
            positions.put(entry.getKey(), pos);
            sizes.put(entry.getKey(), size);
            containers.put(entry.getKey(), new LitematicaBlockStateContainer(absolute, palette, words));
        }
    }

    private static BlockPos readPos(CompoundTag tag) {
        return new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
    }

    /** A palette entry: the block by its Name (unknown: air), with its Properties (unknown ones left out). */
    private static BlockState readState(CompoundTag entry) {
        Identifier id = Identifier.tryParse(entry.getStringOr("Name", ""));
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        BlockState state = block.defaultBlockState();
        CompoundTag properties = entry.getCompoundOrEmpty("Properties");
        for (String key : properties.keySet()) {
            state = withProperty(state, key, properties.getStringOr(key, ""));
        }
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState withProperty(BlockState state, String key, String value) {
        for (Property property : state.getBlock().getProperties()) {
            if (property.getName().equals(key)) {
                Optional<Comparable> parsed = property.getValue(value);
                if (parsed.isPresent()) {
                    return state.setValue(property, parsed.get());
                }
            }
        }
        return state;
    }

    public Path getFile() {
        return file;
    }

    public int getSubRegionCount() {
        return containers.size();
    }

    /** The size of each region as stored, axes possibly negative. */
    public Map<String, BlockPos> getAreaSizes() {
        return Collections.unmodifiableMap(sizes);
    }

    /** The position of each region relative to the schematic origin. */
    public Map<String, BlockPos> getAreaPositions() {
        return Collections.unmodifiableMap(positions);
    }

    public BlockPos getAreaSize(String region) {
        return sizes.get(region);
    }

    public LitematicaBlockStateContainer getSubRegionContainer(String region) {
        return containers.get(region);
    }
}
