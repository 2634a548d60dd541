/*
 * Builds small Litematica-style NBT schematics for tests: tag lays out a root with version,
 * metadata and a single "Main" region, whose palette entries are split into a name and properties
 * and whose cell indices pack packs into longs. house gives the 3x2x3 cell array, and house(Path)
 * writes it compressed. BuildJobsTest places the same cells in the world from PALETTE.
 */
package de.alsazo.baugruppe.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

/** Writes small test schematics: one region, its palette and the packed block indices. */
final class Litematic {
    /** 3x2x3: stone floor with one east-facing stair, water above the middle, air elsewhere. */
    static final List<String> PALETTE = List.of("minecraft:air", "minecraft:stone",
            "minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]", "minecraft:water[level=0]");

    private Litematic() {
    }

    /**
     * 18 cells: the first layer of nine is stone (1), cell 0 at the origin is the stair (2) and
     * cell 13, the middle of the upper layer, is water (3).
     */
    static int[] house() {
        int[] cells = new int[18];
        for (int i = 0; i < 9; i++) cells[i] = 1;
        cells[0] = 2;
        cells[9 + 4] = 3;
        return cells;
    }

    /** Cells are indexed x fastest, then z, then y. */
    static CompoundTag tag(int sx, int sy, int sz, List<String> palette, int[] cells) {
        CompoundTag size = xyz(sx, sy, sz);
        ListTag states = new ListTag();
        for (String entry : palette) {
            CompoundTag state = new CompoundTag();
            // An entry without a bracket is just a block name; otherwise the text between the
            // brackets is split into key=value properties.
            int bracket = entry.indexOf('[');
            state.putString("Name", bracket < 0 ? entry : entry.substring(0, bracket));
            if (bracket >= 0) {
                CompoundTag properties = new CompoundTag();
                for (String pair : entry.substring(bracket + 1, entry.length() - 1).split(",")) {
                    properties.putString(pair.split("=")[0], pair.split("=")[1]);
                }
                state.put("Properties", properties);
            }
            states.add(state);
        }
        CompoundTag region = new CompoundTag();
        region.put("Position", xyz(0, 0, 0));
        region.put("Size", size);
        region.put("BlockStatePalette", states);
        // Bits per cell fit the highest palette index but never go below 2. With four entries, 32
        // - numberOfLeadingZeros(3) = 2.
        region.putLongArray("BlockStates", pack(Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1)), cells));
        CompoundTag regions = new CompoundTag();
        regions.put("Main", region);
        CompoundTag metadata = new CompoundTag();
        metadata.putString("Name", "House");
        metadata.put("EnclosingSize", xyz(sx, sy, sz));
        CompoundTag root = new CompoundTag();
        root.putInt("Version", 6);
        root.put("Metadata", metadata);
        root.put("Regions", regions);
        return root;
    }

    static long[] pack(int bits, int[] cells) {
        // Rounds up to whole longs: 18 cells x 2 bits = 36 bits, one word.
        long[] words = new long[(cells.length * bits + 63) / 64];
        for (int i = 0; i < cells.length; i++) {
            long bit = (long) i * bits;
            int word = (int) (bit >>> 6), offset = (int) (bit & 63);
            words[word] |= (long) cells[i] << offset;
            // A value that crosses a word boundary puts its high bits in the next word. Example
            // with 3 bits: cell 21 starts at bit 63, so its low bit ends word 0 and the other two
            // are shifted right by 1 into word 1.
            if (offset + bits > 64) words[word + 1] |= (long) cells[i] >>> (64 - offset);
        }
        return words;
    }

    static CompoundTag xyz(int x, int y, int z) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", x);
        tag.putInt("y", y);
        tag.putInt("z", z);
        return tag;
    }

    static CompoundTag region(CompoundTag root) {
        // Fails unless the root has a "Regions" compound with "Main" inside.
        return root.getCompound("Regions").orElseThrow().getCompound("Main").orElseThrow();
    }

    static Path write(Path file, CompoundTag root) throws IOException {
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(root, file);
        return file;
    }

    static Path house(Path file) throws IOException {
        return write(file, tag(3, 2, 3, PALETTE, house()));
    }
}
