// Stand-in for Litematica's SchematicVerifier (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.schematic.verifier;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.world.WorldSchematic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Compares every cell of a placement with the client world, chunk by chunk: a chunk that is not
 * loaded stays unseen and is compared as soon as it is loaded (checked whenever a result is read).
 */
public class SchematicVerifier {
    private ClientLevel level;
    private Runnable completionListener;
    private final Map<ChunkPos, Map<BlockPos, BlockState>> pending = new HashMap<>();
    private int schematicTotalBlocks;
    private int correctStates;
    private int errors;
    private boolean active;
    private boolean finished;

    /**
     * Collects the placement's expected states (mirrored, then rotated) and compares the loaded
     * chunks at once. Structure void cells are not compared; air cells must be air in the world.
     * The listener runs once, when the last chunk has been compared. The schematic world only has
     * to exist: the expected states come from the placement itself.
     */
    public void startVerification(ClientLevel world, WorldSchematic schematicWorld,
                                  SchematicPlacement placement, Runnable completionListener) {
        reset();
        this.level = world;
        this.completionListener = completionListener;
        Map<BlockPos, BlockState> expected = new HashMap<>();
        placement.forEachBlock((pos, state) -> {
            if (!state.is(Blocks.STRUCTURE_VOID)) {
                // Where regions overlap, a block wins over air.
                expected.merge(pos, state, (old, now) -> old.isAir() ? now : old);
            }
        });
        expected.forEach((pos, state) -> {
            if (!state.isAir()) {
                schematicTotalBlocks++;
            }
            pending.computeIfAbsent(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4), c -> new HashMap<>())
                .put(pos, state);
        });
        active = true;
        update();
    }

    /** Compares the pending chunks that are loaded now. */
    private void update() {
        if (!active || finished) {
            return;
        }
        for (Iterator<Map.Entry<ChunkPos, Map<BlockPos, BlockState>>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ChunkPos, Map<BlockPos, BlockState>> chunk = it.next();
            if (!level.hasChunk(chunk.getKey().x(), chunk.getKey().z())) {
                continue;
            }
            chunk.getValue().forEach((pos, expected) -> {
                BlockState actual = level.getBlockState(pos);
                if (expected.equals(actual)) {
                    if (!expected.isAir()) {
                        correctStates++;
                    }
                } else {
                    // A wrong block or state, a missing block, or an extra block where air belongs.
                    errors++;
                }
            });
            it.remove();
        }
        if (pending.isEmpty()) {
            finished = true;
            completionListener.run();
        }
    }

    public boolean isFinished() {
        update();
        return finished;
    }

    /** Chunks of the placement not yet compared because they are not loaded. */
    public int getUnseenChunks() {
        update();
        return pending.size();
    }

    /** Wrong, missing and extra blocks together. */
    public int getTotalErrors() {
        update();
        return errors;
    }

    /** Cells of the placement that hold a block (air and structure void left out). */
    public int getSchematicTotalBlocks() {
        return schematicTotalBlocks;
    }

    /** Schematic blocks found in the world in exactly their expected state. */
    public int getCorrectStatesCount() {
        update();
        return correctStates;
    }

    /** Mismatches the player chose to ignore; this verifier offers no way to ignore one. */
    public List<BlockPos> getIgnoredMismatches() {
        return List.of();
    }

    public void reset() {
        level = null;
        completionListener = null;
        pending.clear();
        schematicTotalBlocks = 0;
        correctStates = 0;
        errors = 0;
        active = false;
        finished = false;
    }
}
