// Stand-in for Minecraft's net.minecraft.gizmos.Gizmos
package net.minecraft.gizmos;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Debug-style world shapes, collected while a frame is extracted. Outside a collecting frame there
 * is nowhere to put them, and emitting throws {@link IllegalStateException}.
 */
public final class Gizmos {
    /** One emitted shape: its kind, points, style and options. */
    public record Emitted(String kind, List<Vec3> points, GizmoStyle style, GizmoProperties properties) {}

    private static @Nullable List<Emitted> collector;

    private Gizmos() {}


    private static GizmoProperties emit(String kind, List<Vec3> points, GizmoStyle style) {
        List<Emitted> to = collector;
        if (to == null) throw new IllegalStateException("Gizmos emitted outside a collecting frame");
        GizmoProperties properties = new GizmoProperties();
        to.add(new Emitted(kind, points, style, properties));
        return properties;
    }

    public static GizmoProperties line(Vec3 from, Vec3 to, int color, float width) {
        return emit("line", List.of(from, to), GizmoStyle.stroke(color, width));
    }

    public static GizmoProperties cuboid(AABB box, GizmoStyle style) {
        return emit("cuboid", List.of(new Vec3(box.minX, box.minY, box.minZ), new Vec3(box.maxX, box.maxY, box.maxZ)), style);
    }

    public static GizmoProperties rect(Vec3 a, Vec3 b, Vec3 c, Vec3 d, GizmoStyle style) {
        return emit("rect", List.of(a, b, c, d), style);
    }
}
