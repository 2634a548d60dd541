// Stand-in for malilib's DataConverterNbt (malilib is not served by any registry).
package fi.dy.masa.malilib.util.data.tag.converter;

import net.minecraft.nbt.CompoundTag;

/** Turns the game's NBT into the form schematics are read from; here that form is the game's own. */
public final class DataConverterNbt {
    private DataConverterNbt() {
    }

    /** A copy, so the schematic read from it does not share the caller's tag. */
    public static CompoundTag fromVanillaCompound(CompoundTag tag) {
        return tag.copy();
    }
}
