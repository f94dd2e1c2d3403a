// Stand-in for Minecraft's net.minecraft.gizmos.GizmoProperties
package net.minecraft.gizmos;

/** Options of one emitted gizmo. */
public class GizmoProperties {
    private boolean alwaysOnTop;

    public GizmoProperties setAlwaysOnTop() {
        alwaysOnTop = true;
        return this;
    }

}
