// Stand-in for Minecraft's GizmoStyle (the game is not served by any registry).
package net.minecraft.gizmos;

/** How a shape gizmo is drawn: outline colour (ARGB) and line width. */
public record GizmoStyle(int strokeColor, float strokeWidth) {
    public static GizmoStyle stroke(int color, float width) {
        return new GizmoStyle(color, width);
    }
}
