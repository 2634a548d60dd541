package de.alsazo.baugruppe.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Rounded, anti-aliased surfaces of the Baugruppe interface, drawn in physical pixels. */
final class Shapes {

    private Shapes() {
    }

    /**
     * Rechteck mit geglätteten Ecken. Gerechnet wird in physischen Bildschirmpixeln
     * (GUI-Koordinaten mal Skalierung), damit die Ecken in jeder Skalierung scharf bleiben.
     */
    static void round(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color, int radius) {
        // Empty or inverted rectangles draw nothing.
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int scale = Math.max(1, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
        int ax0 = x0 * scale;
        int ay0 = y0 * scale;
        int ax1 = x1 * scale;
        int ay1 = y1 * scale;
        // The radius is capped at half the shorter side so opposite corners never overlap.
        // Example: a 10x6 rectangle at scale 2 with radius 4 becomes 20x12 pixels, and r = min(8,
        // 6) = 6.
        int r = Math.min(radius * scale, Math.min(ax1 - ax0, ay1 - ay0) / 2);
        graphics.pose().pushMatrix();
        graphics.pose().scale(1f / scale, 1f / scale);
        if (r <= 0) {
            graphics.fill(ax0, ay0, ax1, ay1, color);
            graphics.pose().popMatrix();
            return;
        }
        // The middle band leaves out the r top and bottom rows, which the corner loop fills. With
        // r at half the height, the band is empty.
        graphics.fill(ax0, ay0 + r, ax1, ay1 - r, color);
        // The unsigned shift keeps alpha values above 0x7F positive.
        int a = color >>> 24;
        int rgb = color & 0x00FFFFFF;
        // For each corner row, the scan moves inward from the edge and stops at the first fully
        // covered column. The span between the two mirrored columns is then filled solid, assuming
        // coverage only grows toward the centre. If no column is full, cover stays r.
        for (int row = 0; row < r; row++) {
            int cover = r;
            for (int col = 0; col < r; col++) {
                float coverage = coverage(r, col, row);
                // Coverage that is nearly full or nearly empty is treated as full or empty.
                if (coverage >= 0.999f) {
                    cover = col;
                    break;
                }
                if (coverage > 0.001f) {
                    // Partial pixels take the colour's alpha scaled by coverage and are mirrored
                    // into all four corners.
                    int shaded = (Math.round(a * coverage) << 24) | rgb;
                    graphics.fill(ax0 + col, ay0 + row, ax0 + col + 1, ay0 + row + 1, shaded);
                    graphics.fill(ax1 - col - 1, ay0 + row, ax1 - col, ay0 + row + 1, shaded);
                    graphics.fill(ax0 + col, ay1 - row - 1, ax0 + col + 1, ay1 - row, shaded);
                    graphics.fill(ax1 - col - 1, ay1 - row - 1, ax1 - col, ay1 - row, shaded);
                }
            }
            graphics.fill(ax0 + cover, ay0 + row, ax1 - cover, ay0 + row + 1, color);
            graphics.fill(ax0 + cover, ay1 - row - 1, ax1 - cover, ay1 - row, color);
        }
        graphics.pose().popMatrix();
    }

    /** Pixelüberdeckung der Ecke (4x4 Unterabtastung) — glatterer Rand als ein hartes Raster. */
    private static float coverage(int radius, int px, int py) {
        int hits = 0;
        for (int sy = 0; sy < 4; sy++) {
            for (int sx = 0; sx < 4; sx++) {
                // The quarter-circle centre lies at (radius, radius) from the corner, with pixels
                // counted from the edge. Example: with radius 4, pixel (0,0) has every sample at
                // least 3.125 away on each axis. That is at least 19.5 squared in total, which
                // exceeds 16, so the pixel stays transparent.
                float dx = radius - (px + (sx + 0.5f) / 4f);
                float dy = radius - (py + (sy + 0.5f) / 4f);
                if (dx * dx + dy * dy <= (float) radius * radius) {
                    hits++;
                }
            }
        }
        return hits / 16f;
    }

    /**
     * A rounded card: a one-pixel outline in glow, the body in fill and the darker edge shade as a
     * one-pixel lip along the bottom. A raised surface (primary buttons, the panel, popups and note
     * labels) also gets a faint light rim along its top; wells, toggles and rows stay flat.
     */
    static void surface(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int fill, int edge, int glow,
            int radius, boolean raised) {
        // Too small for an outline and a lip: only the body is drawn.
        if (x1 - x0 < 4 || y1 - y0 < 4) {
            round(graphics, x0, y0, x1, y1, fill, radius);
            return;
        }
        int inner = Math.max(0, radius - 1);
        round(graphics, x0, y0, x1, y1, glow, radius);
        round(graphics, x0 + 1, y0 + 1, x1 - 1, y1 - 1, edge, inner);
        if (raised) {
            // The rim keeps the body's alpha and lightens its colour by 14%.
            round(graphics, x0 + 1, y0 + 1, x1 - 1, y1 - 2, mix(fill, fill | 0x00FFFFFF, 0.14), inner);
            round(graphics, x0 + 1, y0 + 2, x1 - 1, y1 - 2, fill, inner);
        } else {
            round(graphics, x0 + 1, y0 + 1, x1 - 1, y1 - 2, fill, inner);
        }
    }

    /**
     * Blends two ARGB colours channel by channel, alpha included; amount 0 gives from, 1 gives to.
     * Example: mix(0xFF000000, 0xFFFFFFFF, 0.5) is 0xFF808080.
     */
    static int mix(int from, int to, double amount) {
        double t = Math.clamp(amount, 0.0, 1.0);
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 0xFF;
            int b = to >>> shift & 0xFF;
            result |= (int) Math.round(a + (b - a) * t) << shift;
        }
        return result;
    }
}
