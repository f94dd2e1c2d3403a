package com.melnevex.portals.client.space.starmap.course;

import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.client.space.starmap.Course;

import org.jspecify.annotations.Nullable;

/// The client's per-tick course housekeeping: clears the course on the tick its target body is
/// reached, or once the target is no longer in the system.
public final class CourseLifecycle {

  /// The tick's verdict for the caller to act on.
  public enum Step {

    /// No course is set.
    NONE,

    /// A course is set and stays set.
    KEEP,

    /// The player reached the target body this tick and the course was cleared.
    ARRIVED,

    /// The target is no longer in the system and the course was cleared.
    GONE
  }

  /// The body the player stood on at the previous tick, `null` for none.
  private @Nullable String lastBody;

  /// One tick of course housekeeping: `hereBody` is the body the player stands on and `system` the
  /// current star system. Clears the course on [Step#ARRIVED] and [Step#GONE].
  public Step tick(@Nullable String hereBody, @Nullable StarSystem system) {
    // The previous body is read before it is overwritten, so arrival can be seen as an edge.
    String before = lastBody;
    // Updated even when no course is set, so a course set while standing on its target does not
    // count as arriving at once.
    lastBody = hereBody;
    String target = Course.target();
    if (target == null) {
      // No course: nothing to track or to clear.
      return Step.NONE;
    }
    Step step = step(target, before, hereBody, system);
    if (step == Step.ARRIVED || step == Step.GONE) {
      Course.clear();
    }
    return step;
  }

  /// The pure decision [#tick] reads:
  ///
  /// - A `system` that no longer holds the `target` (body or star) means [Step#GONE].
  /// - Otherwise an arrival needs both edges: `here` names the target and `before` did not —
  ///   [Step#ARRIVED].
  /// - Anything else is [Step#KEEP].
  ///
  /// @param target the course target
  /// @param before the previous tick's body
  /// @param here the current tick's body, `null` for none
  /// @param system the star system, `null` when unknown
  public static Step step(String target, @Nullable String before, @Nullable String here,
      @Nullable StarSystem system) {
    // An unknown system (null) never clears the course as gone.
    if (system != null && !CourseBody.exists(system, target)) {
      return Step.GONE;
    }
    // Arrival needs the change into the target; staying on it tick after tick keeps KEEP.
    if (target.equals(here) && !target.equals(before)) {
      return Step.ARRIVED;
    }
    return Step.KEEP;
  }

  /// Forgets the last body and clears the course on log-out.
  public void logout() {
    lastBody = null;
    Course.clear();
  }
}
