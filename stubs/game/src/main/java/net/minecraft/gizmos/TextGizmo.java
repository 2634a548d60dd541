// Stand-in for Minecraft's TextGizmo (the game is not served by any registry).
package net.minecraft.gizmos;

import net.minecraft.world.phys.Vec3;

/** A text floating at a world position, always facing the camera. */
public record TextGizmo(String text, Vec3 pos, Style style) implements Gizmos.Gizmo {
    @Override
    public String describe() {
        return String.format(java.util.Locale.ROOT, "text \"%s\" at %.2f %.2f %.2f color %08X%s", text, pos.x, pos.y, pos.z,
                style.color(), style.centered() ? " centered" : "");
    }

    public record Style(int color, boolean centered) {
        public static Style forColorAndCentered(int color) {
            return new Style(color, true);
        }
    }
}
