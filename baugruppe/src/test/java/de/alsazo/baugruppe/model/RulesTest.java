/*
 * Checks three rule helpers: GroupRoles on who may remove, move and manage members, LayerSteps on
 * stepping through a layer range, and MaterialCoverage on summing material lines.
 */
package de.alsazo.baugruppe.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RulesTest {
    @Test
    void rolesRankManageMoveAndRemove() {
        // Removal needs the actor to outrank the target: admin may remove an unknown role but not
        // another admin or the owner, and builder may not remove member.
        assertTrue(GroupRoles.removes("owner", "admin"));
        assertFalse(GroupRoles.removes("admin", "admin"));
        assertTrue(GroupRoles.removes("admin", "someone"));
        assertFalse(GroupRoles.removes("builder", "member"));
        assertFalse(GroupRoles.removes("admin", "owner"));
        // The boolean argument lets a member move when true, while a builder may move either way.
        assertTrue(GroupRoles.moves("builder", false));
        assertFalse(GroupRoles.moves("member", false));
        assertTrue(GroupRoles.moves("member", true));
        assertFalse(GroupRoles.manages("builder"));
    }

    @Test
    void layerStepsStartAtEdgesAndClamp() {
        // With no current layer, stepping up starts at the low edge (10) and stepping down at the
        // high edge (20); a current of 20 outside 0..10 is clamped to 10.
        assertEquals(10, LayerSteps.next(10, 20, null, 1));
        assertEquals(20, LayerSteps.next(10, 20, null, -1));
        assertEquals(10, LayerSteps.next(0, 10, 20, -1));
        assertEquals(15, LayerSteps.next(10, 20, 14, 1));
        // Stepping up from Integer.MAX_VALUE stays there instead of overflowing.
        assertEquals(Integer.MAX_VALUE, LayerSteps.next(0, Integer.MAX_VALUE, Integer.MAX_VALUE, 1));
        // A step of 0 and a range with low 11 > high 10 are both rejected.
        assertThrows(IllegalArgumentException.class, () -> LayerSteps.next(0, 10, 5, 0));
        assertThrows(IllegalArgumentException.class, () -> LayerSteps.next(11, 10, 5, 1));
    }

    @Test
    void coverageIsClippedPerLineAndExact() {
        var full = line(10, 0, 3);
        var part = line(2, 5, 1);
        // 12 = 10 + 2 totals and 4 = 3 + 1 available; the part line's missing count of 5 exceeds
        // its total of 2, which is the case per-line clipping handles.
        assertEquals(new MaterialCoverage.Totals(12, 10, 4, 5), MaterialCoverage.totals(List.of(full, part)));
        // Long.MAX_VALUE + 1 must raise ArithmeticException, not IllegalArgumentException like
        // Records.add.
        assertThrows(ArithmeticException.class, () -> MaterialCoverage.totals(List.of(line(Long.MAX_VALUE, 0, 0), line(1, 0, 0))));
    }

    static Records.MaterialLine line(long total, long missing, long available) {
        // Only stone lines, with the fourth value equal to total and the other counts fixed at 0.
        return new Records.MaterialLine("minecraft:stone", total, 0, total, available, 0, 0, missing, List.of());
    }
}
