package com.melnevex.portals.client.space.free.render;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.ViewFrame;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Where a planet's globe sits in the view, and how it is turned and scaled.
 *
 * @param chartX     chart x of the point under the observer
 * @param chartZ     chart z of the point under the observer
 * @param height     the observer's height above the planet's radius
 * @param distance   centre-to-observer distance
 * @param east       the local east at that point, in view coordinates
 * @param up         the local up, in view coordinates
 * @param south      the local south, in view coordinates
 * @param sun        toward the star, in the planet's local frame
 * @param scale      {@link #DRAW_DISTANCE} over the distance, or 1 at the centre
 */
public record GlobePlacement(double chartX, double chartZ, double height, double distance,
                             Vec3d east, Vec3d up, Vec3d south, Vec3d sun, double scale) {

    /** The distance at which a globe is drawn. */
    public static final double DRAW_DISTANCE = 50;

    /**
     * From a pose and the observer's system position.
     */
    public static GlobePlacement of(PlanetPose pose, Vec3d camera, ViewFrame basis, Vec3d towardStar) {
        Vec3d offset = camera.subtract(pose.centre());
        double distance = offset.length();
        // At zero distance the offset has no direction, so the chart point falls back to 0, 0.
        double[] chart = distance > 0 ? pose.tilePoint(offset) : new double[] {0, 0};
        Vec3d[] axes = pose.local(chart[0], chart[1]);
        double[] sun = pose.systemToLocal(chart[0], chart[1], towardStar.normalise());
        return new GlobePlacement(
                chart[0], chart[1],
                distance - pose.frame().radius(), distance,
                in(basis, axes[0]),
                in(basis, axes[1]),
                in(basis, axes[2]),
                new Vec3d(sun[0], sun[1], sun[2]),
                distance > 0 ? DRAW_DISTANCE / distance : 1);
    }

    /** Block y of the camera: the frame's sea level plus the measured height. */
    public double cameraY(PlanetFrame frame) {
        return frame.seaLevel() + height;
    }

    /** The turn itself: rows are the local east, up and south in view coordinates. */
    public Matrix3f turn() {
        // Rows, not columns, hold the axes, so this matrix takes view coordinates into the local
        // frame.
        return new Matrix3f(
                (float) east.x(), (float) east.y(), (float) east.z(),
                (float) up.x(), (float) up.y(), (float) up.z(),
                (float) south.x(), (float) south.y(), (float) south.z());
    }

    /** The draw transform: the turn scaled by {@link #scale}. */
    public Matrix4f model() {
        // The scale is applied after the turn in the matrix product, shrinking uniformly on all
        // axes.
        return new Matrix4f().set(turn()).scale((float) scale);
    }

    private static Vec3d in(ViewFrame basis, Vec3d v) {
        double[] c = basis.fromSystem(v);
        return new Vec3d(c[0], c[1], c[2]);
    }

}
