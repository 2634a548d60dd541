// Stand-in for Minecraft's Gizmos (the game is not served by any registry).
package net.minecraft.gizmos;

import java.util.List;
import java.util.Locale;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Simple world shapes (arrows, boxes, floating texts) added while a collection is open; the
 * level renderer opens one per frame and keeps what was added as that frame's gizmos.
 */
public final class Gizmos {
    private static final ThreadLocal<List<Gizmo>> TARGET = new ThreadLocal<>();

    private Gizmos() {
    }

    /** One shape of a frame. */
    public interface Gizmo {
        /** A one-line description for the text dump of a frame. */
        String describe();
    }

    public record Arrow(Vec3 from, Vec3 to, int color, float width) implements Gizmo {
        @Override
        public String describe() {
            return String.format(Locale.ROOT, "arrow %.2f %.2f %.2f -> %.2f %.2f %.2f color %08X width %.1f",
                    from.x, from.y, from.z, to.x, to.y, to.z, color, width);
        }
    }

    public record Cuboid(AABB box, GizmoStyle style) implements Gizmo {
        @Override
        public String describe() {
            return String.format(Locale.ROOT, "cuboid %.2f %.2f %.2f .. %.2f %.2f %.2f color %08X width %.1f",
                    box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, style.strokeColor(), style.strokeWidth());
        }
    }

    public static void arrow(Vec3 from, Vec3 to, int color, float width) {
        add(new Arrow(from, to, color, width));
    }

    public static void cuboid(AABB box, GizmoStyle style) {
        add(new Cuboid(box, style));
    }

    public static void billboardText(String text, Vec3 pos, TextGizmo.Style style) {
        add(new TextGizmo(text, pos, style));
    }

    private static void add(Gizmo gizmo) {
        List<Gizmo> target = TARGET.get();
        if (target != null) target.add(gizmo);
    }

    /** Sends every gizmo added until close to the list; close restores the collection open before. */
    public static TemporaryCollection withCollector(List<Gizmo> target) {
        List<Gizmo> previous = TARGET.get();
        TARGET.set(target);
        return new TemporaryCollection(previous);
    }

    public static final class TemporaryCollection implements AutoCloseable {
        private final List<Gizmo> previous;

        private TemporaryCollection(List<Gizmo> previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (previous == null) TARGET.remove();
            else TARGET.set(previous);
        }
    }
}
