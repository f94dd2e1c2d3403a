package com.melnevex.tech.travel.lift;

/** A block entity that owns a lift car hanging from it and hears when the car is destroyed. */
public interface CarHolder {
    /** The car was destroyed (not just unloaded); forget it and reset whatever drove it. */
    void carGone(LiftCar car);
}
