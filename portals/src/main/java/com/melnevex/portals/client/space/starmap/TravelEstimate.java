package com.melnevex.portals.client.space.starmap;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.fly.Supercruise;

/// Travel-time estimates for a cruise leg toward a body, read off the cruise curve
/// [Supercruise#cruise(double, double)].
///
/// The scalar form [#ticks(double, double, double, double, double)] splits the leg at the gap
/// midpoint into an outbound part, climbing away from the start gap, and an inbound part, closing
/// down to the stop gap. Each part integrates the cruise curve over gap by Simpson's rule in
/// `log(1 + gap)`. The marched form [#ticksAlong] instead walks the straight line through the
/// system and reads the nearest body's gap at every stride.
public final class TravelEstimate {

  /// Samples over a leg, spaced uniformly in `log(1 + gap)`. Even is how Simpson's rule is tiled.
  static final int STEPS = 256;

  /// Stride of the marched leg as a share of the local gap (plus [#FLOOR_GAP]).
  static final double STEP_SHARE = 0.02;

  /// Added to the local gap before taking [#STEP_SHARE] of it, so strides near a surface stay usable.
  static final double FLOOR_GAP = 90.0;

  /// Upper bound on the strides of one marched leg.
  static final int MAX_STEPS = 20000;

  private TravelEstimate() {
  }

  /// Ticks to fly from `startGap` to `arrive` short of the centre of a body of `radius` centred
  /// `distance` away. The leg is split at the midpoint between the start gap and the far gap; the
  /// first half is a [#leg] up from `startGap`, the second a [#leg] down to the stop gap
  /// (`arrive - radius`, never below zero). Zero at or inside `arrive`.
  ///
  /// @param startGap where the cruise begins
  /// @param distance centre-to-centre distance to the bound body
  /// @param radius   the body's radius
  /// @param arrive   centre distance at which the leg ends
  /// @param blendIn  passed through to [Supercruise#cruise(double, double)]
  public static double ticks(double startGap, double distance, double radius, double arrive, double blendIn) {
    // Distance still to fly from centre to the arrive line; a NaN input fails the negated test
    // below and also yields zero.
    double total = distance - arrive;
    if (!(total > 0.0)) {
      return 0.0;
    }
    // Negative start gaps (already inside the surface) are treated as starting on it.
    double start = Math.max(0.0, startGap);
    double stop = Math.max(0.0, arrive - radius);
    double gap = distance - radius;
    // Half the climb from the start gap to the far gap, held within the leg length. Example: start
    // 100, gap 1100, total 1000 gives middle 500.
    double middle = Math.clamp((gap - start) / 2.0, 0.0, total);
    // The outbound part rises from start to start + middle and the inbound part falls from gap -
    // middle to stop; leg orders its ends itself, so either direction is fine.
    return leg(start, start + middle, blendIn) + leg(stop, gap - middle, blendIn);
  }

  /// Seconds for the same leg as [#ticks(double, double, double, double, double)].
  ///
  /// @param startGap where the cruise begins
  /// @param distance centre-to-centre distance to the bound body
  /// @param radius   the body's radius
  /// @param arrive   centre distance at which the leg ends
  /// @param blendIn  passed through to [Supercruise#cruise(double, double)]
  public static double seconds(double startGap, double distance, double radius, double arrive, double blendIn) {
    // Twenty ticks make one second.
    return ticks(startGap, distance, radius, arrive, blendIn) / 20.0;
  }

  /// Ticks to fly the straight line from `from` toward `target`, ending `arrive` short of it, with
  /// the gap read from `state`. The line is marched in strides of [#STEP_SHARE] of the local gap
  /// plus [#FLOOR_GAP] (at least one metre, at most [#MAX_STEPS] strides), each stride timed at the
  /// cruise speed of its midpoint gap. Zero at or inside `arrive`.
  ///
  /// @param state  the system snapshot the gap is read from
  /// @param from   where the marched leg begins
  /// @param target the point the leg heads for
  /// @param radius the bound body's radius
  /// @param arrive distance from `target` at which the leg ends
  /// @param blendIn passed through to [Supercruise#cruise(double, double)]
  public static double ticksAlong(SystemState state, Vec3d from, Vec3d target, double radius, double arrive,
      double blendIn) {
    double distance = from.distance(target);
    double total = distance - arrive;
    if (!(total > 0.0)) {
      return 0.0;
    }
    // Unit heading; distance is positive here because total > 0 and arrive is taken as
    // non-negative.
    Vec3d dir = target.subtract(from).scale(1.0 / distance);
    double ticks = 0.0;
    int guard = 0;
    // The guard caps a leg at MAX_STEPS strides, so a very long leg is cut short and the estimate
    // comes out low instead of looping on.
    for (double s = 0.0; s < total && guard < MAX_STEPS; guard++) {
      // Stride is 2% of (gap + 90), at least 1 and no longer than what remains. Example: gap 910
      // gives 0.02 × 1000 = 20.
      double ds = Math.min(total - s, Math.max(1.0, STEP_SHARE * (gapAlong(state, from, dir, distance, radius, s) + FLOOR_GAP)));
      // Timing at the stride midpoint (midpoint rule) rather than at its start.
      double gap = gapAlong(state, from, dir, distance, radius, s + ds / 2.0);
      ticks += ds / Supercruise.cruise(gap, blendIn);
      s += ds;
    }
    return ticks;
  }

  /// Seconds for the same marched leg as [#ticksAlong].
  ///
  /// @param state  the system snapshot the gap is read from
  /// @param from   where the marched leg begins
  /// @param target the point the leg heads for
  /// @param radius the bound body's radius
  /// @param arrive distance from `target` at which the leg ends
  /// @param blendIn passed through to [Supercruise#cruise(double, double)]
  public static double secondsAlong(SystemState state, Vec3d from, Vec3d target, double radius, double arrive,
      double blendIn) {
    return ticksAlong(state, from, target, radius, arrive, blendIn) / 20.0;
  }

  /// The gap `s` metres along the marched leg: the nearest body's surface gap, capped by the
  /// remaining gap to the target's surface, never below zero.
  private static double gapAlong(SystemState state, Vec3d from, Vec3d dir, double distance, double radius, double s) {
    Vec3d p = from.addScaled(dir, s);
    double gap = Supercruise.nearest(state, p).gap();
    // Capping by the distance left to the target's surface lets the target count even when another
    // body is reported as nearest.
    return Math.max(0.0, Math.min(gap, distance - s - radius));
  }

  /// Ticks to cross the gaps between `from` and `to` (in either order) by `STEPS`-interval Simpson,
  /// nodes spaced uniformly in `log(1 + gap)`, under the speed the cruise curve reads at each node.
  /// Zero when the two gaps coincide.
  static double leg(double from, double to, double blendIn) {
    double a = Math.min(from, to);
    double b = Math.max(from, to);
    if (!(b > a)) {
      return 0.0;
    }
    // With u = log(1 + gap), d gap = e^u du, so the integrand below picks up the factor exp(u).
    double lo = Math.log1p(a);
    double hi = Math.log1p(b);
    double h = (hi - lo) / STEPS;
    double sum = 0.0;
    for (int k = 0; k <= STEPS; k++) {
      // Simpson weights 1, 4, 2, …, 4, 1; this needs STEPS to be even.
      double weight = (k == 0 || k == STEPS) ? 1.0 : (k % 2 == 1 ? 4.0 : 2.0);
      double gap = Math.exp(lo + k * h) - 1.0;
      sum += weight * (Math.exp(lo + k * h)) / Supercruise.cruise(gap, blendIn);
    }
    // Composite Simpson: sum × h / 3.
    return sum * h / 3.0;
  }

  /// The centre distance of a body's arrive line: its [SpaceBands] arrive line converted through
  /// [PlanetFrame#centreDistance].
  ///
  /// @param surface the bound body's frame
  public static double arriveRadius(PlanetFrame surface) {
    return surface.centreDistance(new SpaceBands(surface).arriveLine());
  }

  /// The keep-out distance around a target: its radius scaled up by a fifth.
  ///
  /// @param radius the radius of the target
  public static double keepOut(double radius) {
    // A 20% margin; a radius of 50 gives 60.
    return radius * 1.2;
  }
}
