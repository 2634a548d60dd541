// Stand-in for Litematica's SubRegionPlacement (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.schematic.placement;

import net.minecraft.core.BlockPos;

/** One region of a placed schematic, at its position relative to the placement origin. */
public class SubRegionPlacement {
    private final String name;
    private final BlockPos defaultPos;
    private final BlockPos pos;
    private final boolean enabled;

    SubRegionPlacement(String name, BlockPos defaultPos) {
        this.name = name;
        this.defaultPos = defaultPos;
        this.pos = defaultPos;
        this.enabled = true;
    }

    public String getName() {
        return name;
    }

    public BlockPos getPos() {
        return pos;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** True once the region is moved from where the schematic puts it, or switched off. */
    public boolean isRegionPlacementModifiedFromDefault() {
        return !enabled || !pos.equals(defaultPos);
    }
}
