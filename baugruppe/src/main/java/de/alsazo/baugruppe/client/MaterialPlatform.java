/*
 * Builds a Litematica material list from a map of block states to required counts. The required
 * map is also passed as a separate cloned copy, and empty maps fill the other count arguments.
 */
package de.alsazo.baugruppe.client;

import fi.dy.masa.litematica.materials.MaterialListEntry;
import fi.dy.masa.litematica.materials.MaterialListUtils;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

final class MaterialPlatform {
    static List<MaterialListEntry> entries(Object2IntOpenHashMap<BlockState> required) {
        return MaterialListUtils.getMaterialList(required, required.clone(), new Object2IntOpenHashMap<>(), new Object2IntOpenHashMap<>(), new Object2IntOpenHashMap<>(), new Object2IntOpenHashMap<>(), null);
    }
}
