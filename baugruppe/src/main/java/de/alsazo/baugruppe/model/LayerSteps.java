/*
 * Moves a layer selection by one step within an inclusive range.
 */
package de.alsazo.baugruppe.model;

public final class LayerSteps {
    private LayerSteps() {}

    public static int next(int minimum, int maximum, Integer current, int direction) {
        if (minimum > maximum || (direction != 1 && direction != -1)) throw new IllegalArgumentException("Invalid layer step");
        if (current == null) return direction > 0 ? minimum : maximum;
        // Widening to long keeps current + 1 from overflowing before the clamp.
        return Math.clamp((long) current + direction, minimum, maximum);
    }
}
