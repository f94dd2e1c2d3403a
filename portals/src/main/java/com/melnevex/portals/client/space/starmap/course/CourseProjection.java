package com.melnevex.portals.client.space.starmap.course;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/// Projects a direction onto the 3D view and places the course marker: a perspective projection
/// from the vertical field of view while the target is on screen, and a point on the kept screen
/// edge along the target's heading otherwise.
public final class CourseProjection {

  /// The smallest (x, y) magnitude, relative to the direction's length, not treated as "straight
  /// down the view axis" — below it the heading is taken as screen-down.
  static final double STRAIGHT = 1e-9;

  /// Where the marker sits in the view: a pixel, whether the target is on screen, and the on-screen
  /// heading of the direction in radians (y-down screen convention: 0 right, pi/2 down).
  ///
  /// @param x x in pixels
  /// @param y y in pixels
  /// @param onScreen whether the target projects inside the kept area
  /// @param angle on-screen heading in radians, y-down convention (0 right, pi/2 down)
  public record Placement(double x, double y, boolean onScreen, double angle) {
  }

  /// Margins, per side, in GUI pixels, the marker is kept inside.
  ///
  /// @param left margin from the left screen edge
  /// @param top margin from the top screen edge
  /// @param right margin from the right screen edge
  /// @param bottom margin from the bottom screen edge
  public record Insets(double left, double top, double right, double bottom) {
  }

  private CourseProjection() {
  }

  /// `system` rotated into the camera frame by the inverse (conjugate) of `qWorld`.
  public static Vector3d toCamera(Quaterniondc qWorld, Vector3dc system) {
    // Conjugate writes into a new quaternion, leaving qWorld untouched; the inverse of a unit
    // rotation takes world into camera space.
    return qWorld.conjugate(new Quaterniond()).transform(new Vector3d(system));
  }

  /// Places the marker for `direction` through the camera rotation `qWorld` at `fovDegrees`
  /// (vertical) and `aspect` (w/h), on a `width`×`height` GUI kept inside `insets`.
  public static Placement place(Quaterniondc qWorld, Vector3dc direction, double fovDegrees, double aspect,
      double width, double height, Insets insets) {
    return placeInCamera(toCamera(qWorld, direction), fovDegrees, aspect, width, height, insets);
  }

  /// Perspective placement from a camera-space direction: on screen it lands at its projected
  /// pixel; off screen it slides to the nearest kept edge along its own heading.
  public static Placement placeInCamera(Vector3dc camera, double fovDegrees, double aspect, double width,
      double height, Insets insets) {
    double cx = width / 2;
    double cy = height / 2;
    // The kept rectangle never shrinks past the centre, even when the insets exceed half the
    // screen.
    double L = Math.min(insets.left(), cx);
    double T = Math.min(insets.top(), cy);
    double R = Math.max(width - insets.right(), cx);
    double B = Math.max(height - insets.bottom(), cy);
    double len = camera.length();
    if (!(len > 0)) {
      // A zero (or unreadable) direction has no heading: place it dead centre.
      return new Placement(cx, cy, true, 0);
    }
    double tanY = Math.tan(Math.toRadians(fovDegrees) / 2);
    // Scaled so that the edge of the field of view lands on the screen edge once divided by depth.
    double dx = camera.x() / (tanY * aspect) * cx;
    // Negated because camera y is up and screen y is down.
    double dy = -camera.y() / tanY * cy;
    // The camera looks down -z, so positive depth is in front.
    double depth = -camera.z();
    if (depth > 0) {
      double sx = cx + dx / depth;
      double sy = cy + dy / depth;
      // An in-front point outside the kept rectangle falls through to edge placement.
      if (sx >= L && sx <= R && sy >= T && sy <= B) {
        return new Placement(sx, sy, true, Math.atan2(dy, dx));
      }
    }
    // Off screen — past the frustum's edge or behind the view. The heading is the projected
    // direction; on the view axis screen-down stands in for it. Slide the ray from the centre to
    // the nearest kept edge: the smallest t reaching any bound.
    if (Math.hypot(camera.x(), camera.y()) <= STRAIGHT * len) {
      // Behind or straight ahead with no lateral part: dy = 1 points to the bottom edge.
      dx = 0;
      dy = 1;
    }
    // Infinity is always replaced, because dx and dy cannot both be zero here.
    double t = Double.POSITIVE_INFINITY;
    if (dx > 0) {
      t = Math.min(t, (R - cx) / dx);
    } else if (dx < 0) {
      t = Math.min(t, (L - cx) / dx);
    }
    if (dy > 0) {
      t = Math.min(t, (B - cy) / dy);
    } else if (dy < 0) {
      t = Math.min(t, (T - cy) / dy);
    }
    // Clamping absorbs rounding at the corner where two bounds meet.
    double x = Math.clamp(cx + dx * t, L, R);
    double y = Math.clamp(cy + dy * t, T, B);
    // Behind the view, dx and dy are left unflipped, so the chevron points along the projected
    // vector.
    return new Placement(x, y, false, Math.atan2(dy, dx));
  }
}
