package de.alsazo.baugruppe.model;

import java.util.Collection;

/** Small helper for material counts, summed line by line. */
public final class MaterialCoverage {
    private MaterialCoverage() {
    }

    public record Totals(long total, long covered, long available, long missing) {
    }

    /**
     * Amount of this line that is not missing, clipped to this one line.
     * Surplus amounts of another line cannot be subtracted from this line's missing amount.
     */
    public static long covered(Records.MaterialLine line) {
        long total = Math.max(0L, line.total());
        long missing = Math.max(0L, line.missing());
        // Missing above total gives 0.
        return Math.max(0L, total - missing);
    }

    public static Totals totals(Collection<Records.MaterialLine> lines) {
        long total = 0L;
        long covered = 0L;
        long available = 0L;
        long missing = 0L;
        for (Records.MaterialLine line : lines) {
            // addExact throws ArithmeticException on overflow instead of wrapping; empty input
            // yields all zeros.
            total = Math.addExact(total, line.total());
            // Clipped per line, so covered can exceed total minus missing: lines 10/0 and 2/5 give
            // 10, not 7.
            covered = Math.addExact(covered, covered(line));
            available = Math.addExact(available, line.available());
            missing = Math.addExact(missing, line.missing());
        }
        return new Totals(total, covered, available, missing);
    }
}
