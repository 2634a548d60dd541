package de.alsazo.baugruppe.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Gemeinsame Darstellung der Baugruppe-Oberfläche: Farben, Flächen mit abgerundeten
 * Ecken und flache Knöpfe.
 */
final class UiKit {
    /** Texte: nie volles Weiss. */
    static final int INK = 0xFFEDEDF2;
    static final int MUTED = 0xFF8F8FA0;
    static final int DISABLED = 0xFF5C5C6A;
    static final int ACCENT = 0xFF8B5CF6;
    static final int ACCENT_HOVER = 0xFFA07CF8;
    static final int ACCENT_TEXT = 0xFFC9B3FF;
    static final int GREEN = 0xFF4ADE80;
    static final int WARN = 0xFFFCA5A5;
    /** Hauptgrund. */
    static final int PANEL = 0xE6141418;
    /** Grundfläche von Knöpfen und Zeilen. */
    static final int SURFACE = 0x1AFFFFFF;
    static final int SURFACE_HOVER = 0x2EFFFFFF;
    /** Trennlinie. */
    static final int LINE = 0x1FFFFFFF;
    static final int TRACK = 0x26FFFFFF;

    private UiKit() {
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

    static void text(GuiGraphicsExtractor graphics, String value, int x, int y, int color) {
        // Draws the text without a shadow.
        graphics.text(Minecraft.getInstance().font, value, x, y, color, false);
    }

    /**
     * Flache Knöpfe in mehreren Stilen: ein bekräftigender Knopf, Seitenleisten-Punkte,
     * An/Aus-Schalter, leise Knöpfe, Listenzeilen und Symbol-Knöpfe.
     */
    static final class FlatButton extends Button {
        enum Style {
            /** Unauffälliger Knopf für Nebenaktionen. */
            SECONDARY,
            /** Bekräftigender Knopf in der Akzentfarbe. */
            PRIMARY,
            /** Seitenleisten-Punkt; {@code on} hebt den aktuellen Ort hervor. */
            NAV,
            /** An/Aus-Schalter. */
            TOGGLE,
            /** Kleiner Knopf ohne Fläche, solange er nicht überfahren wird. */
            GHOST,
            /** Listenzeile: weit zum Anklicken, dezent gefüllt; {@code on} markiert sie mit einem Akzentstreifen. */
            ROW,
            /** Symbol-Knopf ohne Text. */
            ICON
        }

        private final Style style;
        private final UiIcons.Icon icon;
        /**
         * NAV and ROW call badge.isEmpty(), so badge must not be null for those styles. Icon may
         * be null.
         */
        private final String badge;
        private final boolean on;

        FlatButton(int x, int y, int width, int height, String label, Runnable action,
                   Style style, UiIcons.Icon icon, String badge, boolean on) {
            super(x, y, width, height, Component.literal(label), button -> action.run(), DEFAULT_NARRATION);
            this.style = style;
            this.icon = icon;
            this.badge = badge;
            this.on = on;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font;
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            // Vertically centres a text line 8 pixels high.
            int textY = y + (h - 8) / 2;
            // Only active buttons show hover or focus styling.
            boolean hovered = active && isHoveredOrFocused();
            String message = getMessage().getString();

            switch (style) {
                case PRIMARY -> {
                    UiKit.round(graphics, x, y, x + w, y + h, !active ? 0x558B5CF6 : hovered ? ACCENT_HOVER : ACCENT, 4);
                    centered(graphics, font, message, x, w, textY, active ? 0xFFFFFFFF : 0xFFBDB4D6);
                }
                case NAV -> {
                    if (on || hovered) {
                        // The shift binds tighter than |. This gives white at alpha 0x24 when on
                        // and at 0x12 when hovered.
                        UiKit.round(graphics, x, y, x + w, y + h, on ? 0x24 << 24 | 0xFFFFFF : 0x12 << 24 | 0xFFFFFF, 4);
                    }
                    if (on) {
                        graphics.fill(x, y + 4, x + 2, y + h - 4, ACCENT);
                    }
                    int textX = x + 8;
                    if (icon != null) {
                        UiIcons.draw(graphics, icon, x + 6, y + (h - 14) / 2, 14);
                        // The icon is 14 pixels wide at x+6, so the text starts 6 pixels after it.
                        textX = x + 26;
                    }
                    String fitted = font.plainSubstrByWidth(message,
                        Math.max(1, w - (textX - x) - (badge.isEmpty() ? 4 : font.width(badge) + 8)));
                    graphics.text(font, fitted, textX, textY, on ? INK : 0xFFB8B8C6, false);
                    if (!badge.isEmpty()) {
                        graphics.text(font, badge, textX + font.width(fitted) + 4, textY, MUTED, false);
                    }
                }
                case TOGGLE -> {
                    UiKit.round(graphics, x, y, x + w, y + h, hovered ? SURFACE_HOVER : SURFACE, 4);
                    int knobTrack = 26;
                    // The track is 26 pixels wide and sits 6 pixels from the right edge.
                    int trackX = x + w - knobTrack - 6;
                    // The label starts at x+8 and is cut 12 pixels short of the track, leaving a
                    // 4-pixel gap.
                    String label = font.plainSubstrByWidth(message, Math.max(1, trackX - x - 12));
                    graphics.text(font, label, x + 8, textY, active ? INK : DISABLED, false);
                    UiKit.round(graphics, trackX, y + (h - 12) / 2, trackX + knobTrack, y + (h - 12) / 2 + 12,
                        on ? ACCENT : 0x33FFFFFF, 6);
                    centered(graphics, font, on ? Lang.t("baugruppe.text.on_5ac4d5") : Lang.t("baugruppe.text.off_537ae3"),
                        trackX, knobTrack, y + (h - 12) / 2 + 2, on ? 0xFFFFFFFF : MUTED);
                }
                case GHOST -> {
                    if (hovered) {
                        UiKit.round(graphics, x, y, x + w, y + h, 0x14FFFFFF, 4);
                    }
                    centered(graphics, font, message, x, w, textY,
                        !active ? DISABLED : hovered ? INK : MUTED);
                }
                case ROW -> {
                    UiKit.round(graphics, x, y, x + w, y + h,
                        !active ? 0x0DFFFFFF : on ? 0x308B5CF6 : hovered ? SURFACE_HOVER : SURFACE, 4);
                    if (on) {
                        graphics.fill(x + 1, y + 6, x + 3, y + h - 6, ACCENT);
                    }
                    int reserved = badge.isEmpty() ? 0 : font.width(badge) + 14;
                    // Reserves 9 pixels of padding on each side, plus the badge width and 14
                    // pixels for its padding and gap.
                    String fitted = font.plainSubstrByWidth(message, Math.max(1, w - reserved - 18));
                    graphics.text(font, fitted, x + 9, textY, active ? INK : DISABLED, false);
                    if (!badge.isEmpty()) {
                        graphics.text(font, badge, x + w - font.width(badge) - 9, textY, on ? ACCENT_TEXT : MUTED, false);
                    }
                }
                case ICON -> {
                    UiKit.round(graphics, x, y, x + w, y + h, hovered ? SURFACE_HOVER : SURFACE, 4);
                    if (icon != null) {
                        UiIcons.draw(graphics, icon, x + (w - 14) / 2, y + (h - 14) / 2, 14);
                    }
                }
                // Handles SECONDARY and any style without its own branch.
                default -> {
                    // SECONDARY
                    UiKit.round(graphics, x, y, x + w, y + h, !active ? 0x0DFFFFFF : hovered ? SURFACE_HOVER : SURFACE, 4);
                    centered(graphics, font, message, x, w, textY, active ? INK : DISABLED);
                }
            }
        }

        private static void centered(GuiGraphicsExtractor graphics, Font font, String message, int x, int width, int textY, int color) {
            // Keeps 4 pixels free on each side. The text is centred by its clipped width.
            String fitted = font.plainSubstrByWidth(message, Math.max(1, width - 8));
            graphics.text(font, fitted, x + (width - font.width(fitted)) / 2, textY, color, false);
        }
    }

}
