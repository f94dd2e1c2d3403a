package com.melnevex.portals.client.space.starmap.course;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.client.space.free.render.BodyPoses;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.fly.Supercruise;

import org.jspecify.annotations.Nullable;

/// The thing the course is steering at, resolved against a snapshot: a body ([#index] is its slot
/// in the snapshot) or the hosting primary ([#index] is `-1`, centred on the origin).
public record CourseBody(
    String id,
    int index,
    String name,
    double radius
) {

  /// [#index] for the host star, which sits at the origin with no slot in the body list.
  public static final int PRIMARY = -1;

  /// The body `id` names in `state`, or `null` when `id` is `null` or neither a body of the
  /// snapshot nor the primary answers to it.
  public static @Nullable CourseBody find(SystemState state, @Nullable String id) {
    if (id == null) {
      return null;
    }
    StarSystem system = state.system();
    Star primary = system.primary();
    // The primary is checked first because it has no slot in the snapshot's body list.
    if (id.equals(primary.id())) {
      return new CourseBody(id, PRIMARY, primary.name(), primary.radiusBlocks());
    }
    int i = state.indexOf(id);
    if (i < 0) {
      return null;
    }
    Body body = state.body(i);
    // If the slot holds no body, fall back to the star's name and then to the raw id.
    String name = body != null ? body.name() : system.star(id).map(Star::name).orElse(id);
    return new CourseBody(id, i, name, state.radius(i));
  }

  /// Whether `id` names a body or a star in `system`.
  public static boolean exists(StarSystem system, String id) {
    return system.body(id).isPresent() || system.star(id).isPresent();
  }

  /// Display name of `id`: the body's name, else the star's name, else the raw id (also when
  /// `system` is `null`).
  public static String name(@Nullable StarSystem system, String id) {
    if (system == null) {
      return id;
    }
    return system.body(id).map(Body::name).or(() -> system.star(id).map(Star::name)).orElse(id);
  }

  /// This body's centre in `state`'s space.
  public Vec3d centre(SystemState state) {
    // A negative index means the primary, which is placed at the origin.
    return index < 0 ? Vec3d.ZERO : state.position(index);
  }

  /// This body's centre in the pose table `poses`.
  public Vec3d centre(BodyPoses poses) {
    return index < 0 ? Vec3d.ZERO : poses.position(index);
  }

  /// The gap from `p` to this body's surface given its `centre`.
  public double gap(Vec3d centre, Vec3d p) {
    // Negative inside the body's radius.
    return p.distance(centre) - radius;
  }

  /// This body as a [Supercruise.Nearest], with its gap from `p` in `state`.
  public Supercruise.Nearest asNearest(SystemState state, Vec3d p) {
    // Uses the state's centre, not a pose table, so it matches what Supercruise reads.
    return new Supercruise.Nearest(index, gap(centre(state), p));
  }
}
