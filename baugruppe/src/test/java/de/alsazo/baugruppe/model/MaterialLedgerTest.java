/*
 * Tests MaterialLedger, which merges each actor's numbered snapshot batches of stock sources and
 * block observations into one world's state and derives progress and material lists for a project.
 * setUp creates a ledger with a 60,000 ms freshness window and project p at revision 1, which has
 * stone at LOW and two oak planks at HIGH. It also adds actors u1 and u2, last seen at 100,000 and
 * 30,000. Helpers build observations, batches and player sources for the cases.
 */
package de.alsazo.baugruppe.model;

import static de.alsazo.baugruppe.model.RecordsTest.WORLD;
import static de.alsazo.baugruppe.model.RecordsTest.bad;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MaterialLedgerTest {
    /**
     * One block sits above the other, so they fall on layers 64 and 65 for layer selections.
     */
    static final Records.Pos LOW = new Records.Pos(0, 64, 0), HIGH = new Records.Pos(0, 65, 0);
    static final Records.LayerSelection ALL = Records.LayerSelection.all();
    MaterialLedger ledger;

    @BeforeEach
    void setUp() {
        ledger = new MaterialLedger(WORLD, 60_000);
        ledger.putProject(project(1));
        // The third value is the last-seen time; u2's 30,000 makes its stock stale against a clock
        // of 100,000.
        ledger.putActor(new Records.Actor("u1", "Alex", 100_000, true));
        ledger.putActor(new Records.Actor("u2", "Sam", 30_000, true));
    }

    /**
     * The last Target value is the count: one stone at LOW and two planks at HIGH, as the material
     * totals below show.
     */
    static Records.Project project(long revision) {
        return new Records.Project("p", WORLD, revision, List.of(
                new Records.Target(LOW, "minecraft:stone", "minecraft:stone", 1),
                new Records.Target(HIGH, "minecraft:oak_planks", "minecraft:oak_planks", 2)));
    }

    static Records.Observation seen(Records.Pos pos, String state, String by, long at) {
        // Only the state unknown is marked as not known.
        return new Records.Observation(pos, state, !state.equals("unknown"), by, at);
    }

    static Records.SnapshotBatch batch(long sequence, List<Records.Source> sources, Records.Observation... entries) {
        // No entries means no observation set at all, rather than an empty one.
        return new Records.SnapshotBatch(sequence, WORLD, sources,
                entries.length == 0 ? List.of() : List.of(new Records.ObservationSet("p", List.of(entries))));
    }

    static Records.Source player(String owner, long revision, long observedAt, long stone) {
        return Records.Source.player(owner, "P", WORLD, Map.of("minecraft:stone", stone), observedAt, revision);
    }

    @Test
    void applyChecksSequenceOwnerAndChestRule() {
        // Refused in turn: an unknown actor, another world, a player source owned by someone else,
        // a chest on its own, and two player sources from one actor.
        bad(() -> ledger.apply("nobody", batch(1, List.of())));
        bad(() -> ledger.apply("u1", new Records.SnapshotBatch(1, new Records.World("other", "minecraft:overworld"), List.of(), List.of())));
        bad(() -> ledger.apply("u1", batch(1, List.of(player("u2", 0, 0, 1)))));
        var chest = Records.Source.chest("u1", "Box", WORLD, LOW, Map.of("minecraft:stone", 5L), 0, 0);
        bad(() -> ledger.apply("u1", batch(1, List.of(chest))));
        bad(() -> ledger.apply("u1", batch(1, List.of(player("u1", 0, 0, 1), player("u1", 0, 0, 2)))));
        // A rejected batch leaves the sequence, so the same number can be retried.
        assertEquals(0, ledger.lastSequence("u1"));
        // The same chest is accepted next to u1's own player source.
        assertTrue(ledger.apply("u1", batch(1, List.of(player("u1", 0, 0, 1), chest))));
        // Reusing sequence 1 is not an error but returns false, and its source is dropped, so two
        // sources remain.
        assertFalse(ledger.apply("u1", batch(1, List.of(player("u1", 9, 0, 9)))));
        assertEquals(2, ledger.sources().size());
        // Removing u1 drops one of the two sources, and putting u1 back restarts its sequence at
        // 0.
        ledger.removeActor("u1");
        assertEquals(1, ledger.sources().size());
        ledger.putActor(new Records.Actor("u1", "Alex", 0, true));
        assertEquals(0, ledger.lastSequence("u1"));
    }

    @Test
    void sourcesOnlyMoveForward() {
        assertTrue(ledger.apply("u1", batch(1, List.of(player("u1", 5, 100, 1)))));
        // A lower revision, or the same revision with an earlier observation time, is refused; the
        // same revision and time with new counts replaces the stock.
        bad(() -> ledger.apply("u1", batch(2, List.of(player("u1", 4, 200, 1)))));
        bad(() -> ledger.apply("u1", batch(2, List.of(player("u1", 5, 99, 1)))));
        assertTrue(ledger.apply("u1", batch(2, List.of(player("u1", 5, 100, 7)))));
        assertEquals(7L, ledger.sources().get(0).items().get("minecraft:stone"));
    }

    @Test
    void observationsMergeKnownAndNewerOnly() {
        // Refused: a position outside the project, a claim for u2 in u1's batch, two observations
        // of one position, and two sets for one project.
        bad(() -> ledger.apply("u1", batch(1, List.of(), seen(new Records.Pos(9, 64, 9), "minecraft:stone", null, 1))));
        bad(() -> ledger.apply("u1", batch(1, List.of(), seen(LOW, "minecraft:stone", "u2", 1))));
        bad(() -> ledger.apply("u1", batch(1, List.of(), seen(LOW, "minecraft:stone", null, 1), seen(LOW, "minecraft:dirt", null, 1))));
        bad(() -> ledger.apply("u1", new Records.SnapshotBatch(1, WORLD, List.of(), List.of(
                new Records.ObservationSet("p", List.of()), new Records.ObservationSet("p", List.of())))));
        assertTrue(ledger.apply("u1", batch(1, List.of(), seen(LOW, "minecraft:stone", "u1", 100))));
        // unknown at 200 does not overwrite the known stone, and the dirt at HIGH counts as
        // observed but wrong.
        assertTrue(ledger.apply("u1", batch(2, List.of(), seen(LOW, "unknown", null, 200), seen(HIGH, "minecraft:dirt", null, 5))));
        // Time 99 is older than the stone seen at 100, so it is ignored.
        assertTrue(ledger.apply("u1", batch(3, List.of(), seen(LOW, "minecraft:dirt", null, 99))));
        var progress = ledger.progress("p", ALL);
        // Two targets, both observed, LOW correct, and one credit for u1, who claimed the stone;
        // layer 65 alone keeps only HIGH, which is one target, observed but not correct.
        assertEquals(new Records.Progress(2, 1, 2, Map.of("u1", 1L)), progress);
        assertEquals(new Records.Progress(1, 0, 1, Map.of()), ledger.progress("p", Records.LayerSelection.single(65)));
        // An equal time of 100 does replace the stone, so nothing is correct any more.
        assertTrue(ledger.apply("u1", batch(4, List.of(), seen(LOW, "minecraft:dirt", null, 100))));
        assertEquals(0, ledger.progress("p", ALL).correct());
    }

    @Test
    void projectRevisionsAndReplaceState() {
        ledger.apply("u1", batch(1, List.of(player("u1", 0, 0, 1)), seen(LOW, "minecraft:stone", null, 1)));
        // Revision 1 with different targets is refused; the identical revision 1 is accepted and
        // keeps the observation.
        bad(() -> ledger.putProject(new Records.Project("p", WORLD, 1, List.of(project(1).targets().get(0)))));
        ledger.putProject(project(1));
        assertEquals(1, ledger.progress("p", ALL).correct());
        // Revision 2 clears every observation, and stepping back to 1 is refused.
        ledger.putProject(project(2));
        assertEquals(0, ledger.progress("p", ALL).observed());
        bad(() -> ledger.putProject(project(1)));

        var u1 = new Records.Actor("u1", "Alex", 0, true);
        var obs = List.of(new Records.ObservationSet("p", List.of(seen(HIGH, "minecraft:oak_planks", "u2", 1))));
        // Refused: duplicate actors, a player source for u2, who is not in the actor list, and a
        // duplicated observation set; these refusals leave the earlier player source in place.
        bad(() -> ledger.replaceState(List.of(u1, u1), List.of(), List.of()));
        bad(() -> ledger.replaceState(List.of(u1), List.of(player("u2", 0, 0, 1)), List.of()));
        bad(() -> ledger.replaceState(List.of(u1), List.of(), List.of(obs.get(0), obs.get(0))));
        assertEquals(Records.SourceType.PLAYER, ledger.sources().get(0).type());
        // Initial observations may carry anyone's claim; chests may name any owner.
        ledger.replaceState(List.of(u1), List.of(Records.Source.chest("u9", "Box", WORLD, LOW, Map.of(), 0, 0)), obs);
        // u2's claim in the initial observations shows up as its credit.
        assertEquals(Map.of("u2", 1L), ledger.progress("p", ALL).clientReportedCredits());
        assertEquals(Records.SourceType.CHEST, ledger.sources().get(0).type());
    }

    @Test
    void materialsCountPlacedFreshStockAndChests() {
        // u1 reports 4 stone, a chest with one plank and stone placed at LOW; u2 reports 8 stone.
        ledger.apply("u1", batch(1, List.of(player("u1", 0, 100_000, 4),
                Records.Source.chest("u1", "Box", WORLD, LOW, Map.of("minecraft:oak_planks", 1L), 0, 0)),
                seen(LOW, "minecraft:stone", null, 1)));
        ledger.apply("u2", batch(1, List.of(player("u2", 0, 100_000, 8))));
        // Planks come first in the list and stone second; at 100,000 the planks need 2 and get 1
        // from u1's chest, leaving 1 missing.
        var lines = ledger.materials("p", ALL, 100_000);
        var planks = lines.get(0);
        var stone = lines.get(1);
        assertEquals(List.of(2L, 0L, 2L, 1L, 0L, 1L, 1L), List.of(planks.total(), planks.placed(), planks.needed(),
                planks.available(), planks.unavailablePlayers(), planks.lastKnownChests(), planks.missing()));
        // u2 was last seen 70 s ago (freshness 60 s), so that stock is offline; u1's counts.
        assertEquals(List.of(1L, 1L, 0L, 4L, 8L, 0L), List.of(stone.total(), stone.placed(), stone.needed(),
                stone.available(), stone.unavailablePlayers(), stone.missing()));
        // u1's stock location is available, and u2's is not.
        assertEquals(List.of(true, false), stone.locations().stream().map(Records.StockLocation::available).toList());
        // At 160,001, u1 was last seen 60,001 ms ago, past the 60,000 window, so its 4 stone no
        // longer count.
        var later = ledger.materials("p", ALL, 160_001).get(1);
        assertEquals(0, later.available());
        // Layer 64 holds only the stone target, so one line remains.
        assertEquals(1, ledger.materials("p", Records.LayerSelection.single(64), 0).size());
    }
}
