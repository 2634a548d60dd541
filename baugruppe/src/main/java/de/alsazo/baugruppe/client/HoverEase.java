package de.alsazo.baugruppe.client;

/** Eases a hover amount towards 1 while hovered and back to 0 afterwards. */
final class HoverEase {
    /** Time for a full change from 0 to 1 or back. */
    private static final double DURATION_NANOS = 120_000_000.0;

    private double amount;
    private long last = System.nanoTime();

    /**
     * Moves the amount linearly by the time since the last call, then returns it smoothed, 0..1.
     * Example: hovered for 60 ms gives a raw 0.5, shown as 0.5; 30 ms gives 0.25, shown as 0.156.
     */
    double amount(boolean hovered) {
        long now = System.nanoTime();
        double step = (now - last) / DURATION_NANOS;
        last = now;
        amount = Math.clamp(amount + (hovered ? step : -step), 0.0, 1.0);
        // Smoothstep, so the change starts and ends gently.
        return amount * amount * (3.0 - 2.0 * amount);
    }
}
