/*
 * Abstracts a lift's power source: available and drawn watts, optional regeneration, powered and
 * running state, stored energy against capacity.
 */
package com.melnevex.tech.travel.lift;

/** Power source that drives a lift. */
public interface LiftDrive {
    boolean electric();

    double availableWatts();

    void draw(double watts);

    default void regenerate(final double watts) {}

    boolean powered();

    void running(boolean running);

    double stored();

    double capacity();

    double suppliedWatts();
}
