package com.melnevex.tech.vessel;

/**
 * What a propulsion block entity exposes to the vessel it is part of.
 */
public interface VesselEngine {
    /**
     * Draws up to {@code ratio} of full power for one vessel tick and returns the
     * watts actually delivered.
     */
    double draw(double ratio);

    /** Marker for block classes that propel. */
    interface Block {}
}
