// Stand-in for Litematica's LitematicaBlockStateContainer (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.schematic.container;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block states of one region: palette indices packed into longs, each index
 * {@code bitsPerEntry} wide and free to span two longs, cell (x, y, z) at index
 * {@code (y * sizeZ + z) * sizeX + x}.
 */
public class LitematicaBlockStateContainer {
    private final Vec3i size;
    private final BlockState[] palette;
    private final long[] words;
    private final int bitsPerEntry;

    /** size is the absolute size; the words must hold every cell's index. */
    public LitematicaBlockStateContainer(Vec3i size, BlockState[] palette, long[] words) {
        long cells = (long) size.getX() * size.getY() * size.getZ();
        this.size = size;
        this.palette = palette.clone();
        this.words = words.clone();
        this.bitsPerEntry = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.length - 1));
        if (palette.length == 0 || words.length < (cells * bitsPerEntry + 63) / 64) {
            throw new IllegalArgumentException("Block states do not fill a region of " + size);
        }
    }

    /** The absolute size of the region. */
    public Vec3i getSize() {
        return size;
    }

    public BlockState get(int x, int y, int z) {
        long bit = (((long) y * size.getZ() + z) * size.getX() + x) * bitsPerEntry;
        int word = (int) (bit >>> 6);
        int offset = (int) (bit & 63);
        long value = words[word] >>> offset;
        if (offset + bitsPerEntry > 64) {
            value |= words[word + 1] << (64 - offset);
        }
        int index = (int) (value & ((1L << bitsPerEntry) - 1));
        if (index >= palette.length) {
            throw new IllegalStateException("Palette index " + index + " out of bounds");
        }
        return palette[index];
    }
}
