// Stand-in for Minecraft's net.minecraft.gizmos.GizmoStyle
package net.minecraft.gizmos;

/** How a gizmo is drawn: a stroke colour and width, a fill colour; 0 colours are not drawn. */
public record GizmoStyle(int stroke, float strokeWidth, int fill) {
    public static GizmoStyle stroke(int color, float width) {
        return new GizmoStyle(color, width, 0);
    }

    public static GizmoStyle fill(int color) {
        return new GizmoStyle(0, 0f, color);
    }

    public static GizmoStyle strokeAndFill(int stroke, float width, int fill) {
        return new GizmoStyle(stroke, width, fill);
    }
}
