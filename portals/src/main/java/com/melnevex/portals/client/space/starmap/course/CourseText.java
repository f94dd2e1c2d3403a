package com.melnevex.portals.client.space.starmap.course;

import com.melnevex.core.client.flight.FlightReadout;
import com.melnevex.portals.client.space.free.fly.SpaceReadout;

import java.util.List;

/// Wording for the course marker's label and the arrival line.
public final class CourseText {

  /// Translation key of the arrival line.
  public static final String ARRIVED = "hud.melnevex_portals.space.course.arrived";

  private CourseText() {
  }

  /// The marker's two fields as readouts: the target's name, then the surface gap.
  ///
  /// @param body name of the course target
  /// @param gap surface gap to it
  public static List<FlightReadout.Text> label(String body, double gap) {
    return List.of(
        new FlightReadout.Text("hud.melnevex_portals.space.fly.body", new Object[]{body}),
        SpaceReadout.distance(gap));
  }

  /// The arrival line naming the body that was just reached.
  ///
  /// @param body name of the reached body
  public static FlightReadout.Text arrived(String body) {
    return new FlightReadout.Text(ARRIVED, new Object[]{body});
  }
}
