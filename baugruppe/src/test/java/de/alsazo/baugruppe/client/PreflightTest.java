/*
 * Checks that LitematicaBridge.preflight accepts a well-formed litematic and throws IOException
 * for malformed files, and that load keeps a named project's placement bound to the file's exact
 * bytes. Most cases build the same 3×2×3 region from the shared palette and house cells through
 * the Litematic helper. A lambda then damages one part of the root tag, the tag is written to the
 * temporary directory, and preflight is expected to refuse the file.
 */
package de.alsazo.baugruppe.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreflightTest {
    /**
     * JUnit gives each test a fresh directory, so files that a test writes several times under one
     * name simply overwrite each other.
     */
    @TempDir
    Path dir;

    /**
     * Every call writes to the same t.litematic, so a test's later cases replace the earlier file;
     * the lambda sees the full root before it is written.
     */
    Path file(Consumer<CompoundTag> change) throws IOException {
        CompoundTag root = Litematic.tag(3, 2, 3, Litematic.PALETTE, Litematic.house());
        change.accept(root);
        return Litematic.write(dir.resolve("t.litematic"), root);
    }

    /**
     * Fails the test unless preflight throws an IOException for the damaged file; any other
     * exception type fails it too.
     */
    void refused(Consumer<CompoundTag> change) throws IOException {
        Path file = file(change);
        assertThrows(IOException.class, () -> LitematicaBridge.preflight(file));
    }

    @Test
    void wellFormedFileIsAccepted() throws IOException {
        assertEquals(6, LitematicaBridge.preflight(file(root -> {})).getIntOr("Version", 0));
        // Five palette entries take 3 bits; index 21 straddles the first two words.
        int[] cells = new int[27];
        // At 3 bits a cell, cell 21 begins at bit 63, so one of its bits lands in the first long
        // and two in the second; 4 is the highest index a five-entry palette allows.
        cells[21] = 4;
        CompoundTag wide = Litematic.tag(3, 3, 3, List.of("minecraft:air", "minecraft:stone", "minecraft:dirt",
                "minecraft:glass", "minecraft:sand"), cells);
        LitematicaBridge.preflight(Litematic.write(dir.resolve("w.litematic"), wide));
        // Index 5 still fits in 3 bits but names no palette entry, so the repacked file must be
        // refused.
        cells[21] = 5;
        Litematic.region(wide).putLongArray("BlockStates", Litematic.pack(3, cells));
        assertThrows(IOException.class, () -> LitematicaBridge.preflight(Litematic.write(dir.resolve("w.litematic"), wide)));
    }

    @Test
    void fileLevelLimits() throws IOException {
        // The same bytes under a .schem name are refused.
        Path other = Files.copy(file(root -> {}), dir.resolve("t.schem"));
        assertThrows(IOException.class, () -> LitematicaBridge.preflight(other));
        Path empty = Files.write(dir.resolve("e.litematic"), new byte[0]);
        assertThrows(IOException.class, () -> LitematicaBridge.preflight(empty));
        Path trailing = dir.resolve("x.litematic");
        // A whole valid tag followed by one extra byte inside the gzip stream is refused, so bytes
        // after the root tag make the file malformed.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(trailing))) {
            var data = new java.io.DataOutputStream(out);
            NbtIo.write(Litematic.tag(3, 2, 3, Litematic.PALETTE, Litematic.house()), data);
            data.writeByte(0);
            data.flush();
        }
        assertThrows(IOException.class, () -> LitematicaBridge.preflight(trailing));
        // Version 8, a missing Version and an empty Regions compound are each refused.
        refused(root -> root.putInt("Version", 8));
        refused(root -> root.remove("Version"));
        refused(root -> root.put("Regions", new CompoundTag()));
    }

    @Test
    void regionLimits() throws IOException {
        refused(root -> Litematic.region(root).put("Size", Litematic.xyz(3, 0, 3)));
        // 2000×1001×1 is 2,002,000 cells; no axis reaches 32,769, yet the region is refused.
        refused(root -> Litematic.region(root).put("Size", Litematic.xyz(2000, 1001, 1)));
        refused(root -> Litematic.region(root).put("Size", Litematic.xyz(32_769, 1, 1)));
        // Adds a second region named Second of 1000×1000×2 = 2,000,000 cells, copied from a fresh
        // tag's Main region, beside the house region.
        refused(root -> root.getCompound("Regions").orElseThrow().put("Second", Litematic.tag(1000, 1000, 2,
                Litematic.PALETTE, new int[0]).getCompound("Regions").orElseThrow().get("Main")));
        // A region position of y 30,000,001, then a position that lacks z.
        refused(root -> Litematic.region(root).put("Position", Litematic.xyz(0, 30_000_001, 0)));
        refused(root -> Litematic.region(root).getCompound("Position").orElseThrow().remove("z"));
        refused(root -> Litematic.region(root).putString("BlockStatePalette", "x"));
        // Palette entry 1 is renamed to the capitalised Stone.
        refused(root -> Litematic.region(root).getList("BlockStatePalette").orElseThrow().getCompound(1).orElseThrow()
                .putString("Name", "Stone"));
        refused(root -> Litematic.region(root).putLongArray("BlockStates", new long[2]));
        // Replaces the whole Regions compound with a 1×1×1 region whose single cell uses entry 1
        // of a three-entry palette.
        CompoundTag small = Litematic.tag(1, 1, 1, Litematic.PALETTE.subList(0, 3), new int[] {1});
        refused(root -> root.put("Regions", small.get("Regions")));
        // The house cells paired with only the first three palette entries.
        CompoundTag outOfPalette = Litematic.tag(3, 2, 3, Litematic.PALETTE.subList(0, 3), Litematic.house());
        refused(root -> root.put("Regions", outOfPalette.get("Regions")));
    }

    /** A project's placement is reloaded from a file with the same bytes; one with the same blocks in other bytes is refused. */
    @Test
    void projectPlacementReloadsOnlyTheSameBytes() throws Exception {
        Path first = file(root -> {});
        Path copy = Files.copy(first, dir.resolve("copy.litematic"));
        // Two loads under the project name same: the copy has identical bytes, so it is accepted
        // at another position and rotation.
        LitematicaBridge.load(first, "same", BlockPos.ZERO, Rotation.NONE, Mirror.NONE);
        LitematicaBridge.load(copy, "same", new BlockPos(5, 0, 0), Rotation.CLOCKWISE_90, Mirror.NONE);
        // Same blocks and size, but Version 5 changes the bytes, so loading this file under the
        // same project name must fail.
        CompoundTag changed = Litematic.tag(3, 2, 3, Litematic.PALETTE, Litematic.house());
        changed.putInt("Version", 5);
        Path other = Litematic.write(dir.resolve("other.litematic"), changed);
        assertThrows(IOException.class, () -> LitematicaBridge.load(other, "same", BlockPos.ZERO, Rotation.NONE, Mirror.NONE));
    }
}
