/*
 * Checks the validation rules of the Records value types in two ways: it builds them from bad
 * input and expects IllegalArgumentException through the helper bad, and it compares normalized
 * results against expected values. The tests cover actor ids and names, worlds, coordinate bounds,
 * block-state strings, item maps, chest and player sources, projects, snapshot batches and layer
 * selections. The shared WORLD constant gives a valid world for ids and sources.
 */
package de.alsazo.baugruppe.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RecordsTest {
    static final Records.World WORLD = new Records.World("srv", "minecraft:overworld");

    static void bad(Runnable action) {
        // The method reference runs each lambda inside assertThrows, so the test fails if
        // construction succeeds or throws any other exception type.
        assertThrows(IllegalArgumentException.class, action::run);
    }

    @Test
    void identifiersTextsAndWorlds() {
        // A space in the id is refused, and a 129-character id (next line) is too long.
        bad(() -> new Records.Actor("a b", "Alex", 0, true));
        bad(() -> new Records.Actor("x".repeat(129), "Alex", 0, true));
        // Names that are blank or hold a line break are both rejected.
        bad(() -> new Records.Actor("a", " ", 0, true));
        bad(() -> new Records.Actor("a", "Al\nex", 0, true));
        bad(() -> new Records.Actor("a", "Alex", -1, true));
        // Server names are expected trimmed and lower-cased: " Host.Example " comes back as
        // "host.example".
        assertEquals("host.example", new Records.World(" Host.Example ", "minecraft:overworld").server());
        // A pipe is refused in the server because chestId joins server and dimension with '|', as
        // sourcesUseCanonicalIds shows.
        bad(() -> new Records.World("a|b", "minecraft:overworld"));
        bad(() -> new Records.World("srv", "Overworld"));
        // These extremes are accepted; one step past them, x = 30,000,001 or y = 2,049, must fail.
        new Records.Pos(30_000_000, -2_048, -30_000_000);
        bad(() -> new Records.Pos(30_000_001, 0, 0));
        bad(() -> new Records.Pos(0, 2_049, 0));
    }

    @Test
    void blockStatesAndTargets() {
        var pos = new Records.Pos(0, 64, 0);
        assertEquals("minecraft:oak_stairs[facing=north,half=bottom]",
                new Records.Target(pos, "minecraft:oak_stairs[facing=north,half=bottom]", "minecraft:oak_stairs", 1).state());
        // An unclosed bracket, an upper-case property value and an upper-case name without
        // namespace are all rejected.
        bad(() -> new Records.Target(pos, "minecraft:stone[", "minecraft:stone", 1));
        bad(() -> new Records.Target(pos, "minecraft:stone[a=B]", "minecraft:stone", 1));
        bad(() -> new Records.Target(pos, "Stone", "minecraft:stone", 1));
        // "unknown" and air are valid observations but never targets.
        assertFalse(new Records.Observation(pos, "unknown", false, null, 0).known());
        bad(() -> new Records.Target(pos, "unknown", "minecraft:stone", 1));
        bad(() -> new Records.Target(pos, "minecraft:air[x=1]", "minecraft:stone", 1));
        // cave_air counts as air here, not only minecraft:air.
        assertFalse(Records.knownNonAir("minecraft:cave_air"));
        assertTrue(Records.knownNonAir("minecraft:stone"));
        // An observation flagged true with an extra value in the wrong format is rejected.
        bad(() -> new Records.Observation(pos, "minecraft:stone", true, "not valid", 0));
    }

    @Test
    void itemMapsAreSortedBoundedAndDropZeros() {
        // The input order is undefined, yet the keys must come out sorted, with andesite before
        // stone, and dirt at quantity 0 is dropped.
        var map = Records.itemMap(new HashMap<>(Map.of("minecraft:stone", 3L, "minecraft:dirt", 0L, "minecraft:andesite", 1L)));
        assertEquals(List.of("minecraft:andesite", "minecraft:stone"), List.copyOf(map.keySet()));
        bad(() -> Records.itemMap(Map.of("minecraft:stone", -1L)));
        bad(() -> Records.itemMap(Map.of("minecraft:stone", Records.MAX_QUANTITY + 1)));
        bad(() -> Records.itemMap(Map.of("Stone", 1L)));
        Map<String, Long> many = new HashMap<>();
        // The loop runs for i = 0..1000, giving 1001 distinct items, each at MAX_QUANTITY, and
        // itemMap must reject the map.
        for (int i = 0; i <= 1000; i++) many.put("minecraft:item" + i, Records.MAX_QUANTITY);
        bad(() -> Records.itemMap(many));
        // An overflowing sum must throw instead of wrapping to a negative number.
        bad(() -> Records.add(Long.MAX_VALUE, 1));
    }

    @Test
    void sourcesUseCanonicalIds() {
        var a = new Records.Pos(5, 64, 7);
        var b = new Records.Pos(4, 64, 7);
        // Of two side-by-side halves, the one with the smaller x wins whatever the argument order;
        // with equal x (next line after this one), the smaller z wins.
        assertEquals(b, Records.canonicalChest(a, b));
        assertEquals(b, Records.canonicalChest(b, a));
        assertEquals(new Records.Pos(4, 64, 6), Records.canonicalChest(new Records.Pos(4, 64, 6), new Records.Pos(4, 64, 7)));
        // A diagonal neighbour and a block one level up are not halves of one chest.
        bad(() -> Records.canonicalChest(a, new Records.Pos(4, 64, 8)));
        bad(() -> Records.canonicalChest(a, new Records.Pos(5, 65, 7)));
        // Chest ids join "chest:", server|dimension and x,y,z of the canonical half.
        assertEquals("chest:srv|minecraft:overworld|4,64,7", Records.chestId(WORLD, b));
        var chest = Records.Source.chest("u1", "Box", WORLD, b, Map.of(), 0, 0);
        // The id was built for b but the position given is a, so the id and position disagree and
        // the source is rejected.
        bad(() -> new Records.Source(chest.id(), Records.SourceType.CHEST, "Box", "u1", WORLD, a, Map.of(), 0, 0));
        // A player id naming u2 with u1 as the fourth argument is rejected.
        bad(() -> new Records.Source("player:u2", Records.SourceType.PLAYER, "Alex", "u1", WORLD, null, Map.of(), 0, 0));
        // The last argument may not be negative.
        bad(() -> Records.Source.player("u1", "Alex", WORLD, Map.of(), 0, -1));
    }

    @Test
    void projectsBatchesAndLayers() {
        var t = new Records.Target(new Records.Pos(0, 64, 0), "minecraft:stone", "minecraft:stone", Records.MAX_QUANTITY);
        // Exact repeats collapse and count once towards the aggregate limit.
        List<Records.Target> repeats = java.util.Collections.nCopies(1001, t);
        assertEquals(1, new Records.Project("p", WORLD, 0, repeats).targets().size());
        // Two different states at the same position conflict and cannot be in one project.
        bad(() -> new Records.Project("p", WORLD, 0, List.of(t,
                new Records.Target(t.pos(), "minecraft:dirt", "minecraft:dirt", 1))));
        // A batch with both lists empty is rejected.
        bad(() -> new Records.SnapshotBatch(0, WORLD, List.of(), List.of()));
        // SINGLE mode needs equal bounds, and range needs low <= high.
        bad(() -> new Records.LayerSelection(Records.LayerMode.SINGLE, 1, 2));
        bad(() -> Records.LayerSelection.range(3, 2));
        // Ranges include both ends; all() includes even Integer.MIN_VALUE.
        assertTrue(Records.LayerSelection.range(2, 2).includes(2));
        assertFalse(Records.LayerSelection.range(2, 4).includes(5));
        assertTrue(Records.LayerSelection.all().includes(Integer.MIN_VALUE));
    }
}
