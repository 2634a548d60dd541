package de.alsazo.baugruppe.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Icons der Oberfläche. Die Symbole sind als Strichpfade und Kreise beschrieben und werden
 * beim ersten Zeichnen übersampelt in Alpha-Masken gerastert. Jede Größe in physischen
 * Pixeln bekommt eine eigene Maske und bleibt so in jeder Minecraft-Skalierung scharf.
 */
final class UiIcons {
    /** Verfügbare Symbole. */
    enum Icon {
        BUILD, GROUP, MATERIAL, EYE, STORAGE, SETTINGS, PIN, FOUNDER, ADMIN, BUILDER, MEMBER
    }

    private record Key(Icon icon, int size) {
    }

    /**
     * Masks are cached per icon and physical pixel size, built on first use and never evicted. The
     * map is an unsynchronized HashMap, so masks must only be requested from one thread.
     */
    private static final Map<Key, int[]> MASKS = new HashMap<>();

    private UiIcons() {
    }

    /**
     * Strichpfade im 24x24-Raster. Ein geschlossener Pfad enthält seinen Start
     * erneut am Ende, damit die Segmentschleife keinen Strich auslässt.
     */
    private static double[][] paths(Icon icon) {
        // There is no default branch here, so a new Icon constant will not compile until it gets a
        // path.
        return switch (icon) {
            case BUILD -> new double[][] {
                {12, 2, 22, 7, 22, 17, 12, 22, 2, 17, 2, 7, 12, 2},
                {2, 7, 12, 12, 22, 7},
                {12, 12, 12, 22}
            };
            case GROUP -> new double[][] {
                {2, 21, 2, 18, 4, 15, 8, 15, 10, 18, 10, 21},
                {14, 21, 14, 18, 16, 15, 20, 15, 22, 18, 22, 21},
                {8, 14, 9, 11, 15, 11, 16, 14}
            };
            case MATERIAL -> new double[][] {
                {12, 2, 22, 7, 12, 12, 2, 7, 12, 2},
                {2, 12, 12, 17, 22, 12},
                {2, 17, 12, 22, 22, 17}
            };
            case EYE -> new double[][] {
                {2, 12, 6, 7, 12, 5, 18, 7, 22, 12, 18, 17, 12, 19, 6, 17, 2, 12}
            };
            case STORAGE -> new double[][] {
                {3, 9, 21, 9, 21, 21, 3, 21, 3, 9},
                {2, 3, 22, 3, 22, 9, 2, 9, 2, 3},
                {9, 13, 15, 13}
            };
            case SETTINGS -> new double[][] {
                {3, 5, 21, 5}, {3, 12, 21, 12}, {3, 19, 21, 19},
                {8, 2, 8, 8}, {16, 9, 16, 15}, {9, 16, 9, 22}
            };
            case PIN -> new double[][] {
                {12, 22, 5, 12, 4, 8, 6, 4, 10, 2, 14, 2, 18, 4, 20, 8, 19, 12, 12, 22}
            };
            case FOUNDER -> new double[][] {
                {2, 6, 7, 11, 12, 3, 17, 11, 22, 6, 19, 18, 5, 18, 2, 6},
                {5, 22, 19, 22}
            };
            case ADMIN -> new double[][] {
                {12, 2, 21, 6, 20, 14, 17, 19, 12, 22, 7, 19, 4, 14, 3, 6, 12, 2},
                {8, 12, 11, 15, 16, 9}
            };
            case BUILDER -> new double[][] {
                {3, 8, 9, 2, 15, 8, 9, 14, 3, 8},
                {10, 13, 18, 21, 21, 18, 13, 10}
            };
            case MEMBER -> new double[][] {
                {4, 22, 4, 18, 7, 14, 17, 14, 20, 18, 20, 22}
            };
        };
    }

    /** Die runden Köpfe der wenigen Ikonen, die welche tragen (Gruppe, Auge, Marker, Mitglied). */
    private static double[][] circles(Icon icon) {
        return switch (icon) {
            case GROUP -> new double[][] {{6, 9, 3}, {18, 9, 3}, {12, 5, 3}};
            case EYE -> new double[][] {{12, 12, 3.5}};
            case PIN -> new double[][] {{12, 8, 2.5}};
            case MEMBER -> new double[][] {{12, 6, 4}};
            default -> new double[0][];
        };
    }

    /** Symbol zur Rolle eines Mitglieds. */
    static Icon role(String role) {
        // Any other role falls back to MEMBER. A null role throws NullPointerException.
        return switch (role) {
            case "owner" -> Icon.FOUNDER;
            case "admin" -> Icon.ADMIN;
            case "builder" -> Icon.BUILDER;
            default -> Icon.MEMBER;
        };
    }

    // --- Rasterung ---------------------------------------------------------------------------

    /** Liegt der Punkt höchstens 0,85 Einheiten von einem Pfadsegment oder einem Kreisrand entfernt? */
    private static boolean covered(double x, double y, double[][] paths, double[][] circles) {
        for (double[] path : paths) {
            // Values are read as x,y pairs. An odd-length path would index past its end.
            for (int i = 2; i < path.length; i += 2) {
                double ax = path[i - 2], ay = path[i - 1];
                double dx = path[i] - ax, dy = path[i + 1] - ay;
                // Projects the point onto the segment, clamped to its two ends. When both points
                // of a segment coincide this divides 0 by 0. The resulting NaN distance fails the
                // test, so a repeated point draws nothing.
                double t = Math.clamp(((x - ax) * dx + (y - ay) * dy) / (dx * dx + dy * dy), 0, 1);
                if (Math.hypot(x - ax - t * dx, y - ay - t * dy) <= 0.85) {
                    return true;
                }
            }
        }
        for (double[] circle : circles) {
            // Circles are drawn as rings. Only points within 0.85 of the radius count, and the
            // inside stays empty.
            if (Math.abs(Math.hypot(x - circle[0], y - circle[1]) - circle[2]) <= 0.85) {
                return true;
            }
        }
        return false;
    }

    private static int[] mask(Key key) {
        int n = key.size;
        // A size of 0 gives an empty mask, and draw then paints nothing.
        int[] out = new int[n * n];
        double[][] paths = paths(key.icon);
        double[][] circles = circles(key.icon);
        for (int py = 0; py < n; py++) {
            for (int px = 0; px < n; px++) {
                int hits = 0;
                for (int sy = 0; sy < 4; sy++) {
                    for (int sx = 0; sx < 4; sx++) {
                        // Sample centres sit at quarter steps inside the pixel and are mapped onto
                        // the 24-unit grid. For n = 12, one pixel spans 2 units.
                        double gx = (px + (sx + 0.5) / 4.0) * 24.0 / n;
                        double gy = (py + (sy + 0.5) / 4.0) * 24.0 / n;
                        if (covered(gx, gy, paths, circles)) {
                            hits++;
                        }
                    }
                }
                // Maps 16 samples onto 0..255. For example, 8 hits give 127.5, which rounds to
                // 128.
                out[py * n + px] = Math.round(hits * 255f / 16f);
            }
        }
        return out;
    }

    static void draw(GuiGraphicsExtractor graphics, Icon icon, int x, int y, int size) {
        // Wie bei UiKit.round in physischen Bildschirmpixeln rastern.
        int scale = Math.max(1, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
        // Example: size 14 at GUI scale 3 gives a 42x42 mask, which is then drawn at 1/3 scale.
        int device = size * scale;
        int[] mask = MASKS.computeIfAbsent(new Key(icon, device), UiIcons::mask);
        graphics.pose().pushMatrix();
        graphics.pose().scale(1f / scale, 1f / scale);
        // Läufe gleicher Alphawerte in einer Zeile zu einem einzigen fill zusammenfassen.
        for (int py = 0; py < device; py++) {
            int px = 0;
            while (px < device) {
                int alpha = mask[py * device + px];
                int run = px + 1;
                // A run ends where the alpha changes. Transparent runs are skipped, and the rest
                // are filled white with the mask value as alpha.
                while (run < device && mask[py * device + run] == alpha) {
                    run++;
                }
                if (alpha > 0) {
                    graphics.fill(x * scale + px, y * scale + py,
                        x * scale + run, y * scale + py + 1, (alpha << 24) | 0x00FFFFFF);
                }
                px = run;
            }
        }
        graphics.pose().popMatrix();
    }
}
