package com.melnevex.core.space.orbit;

/** A gravity field that an {@link Integrator} can step a body through. */
public interface GravityField {

    /** Writes the acceleration at {@code (x, y, z)} into {@code out[0..2]}. */
    void acceleration(double x, double y, double z, double[] out);

    /** The shortest orbital period that matters here, {@code +inf} where nothing pulls — the bound {@link Integrator} substeps against. */
    double tightestPeriod(double x, double y, double z, double vx, double vy, double vz);
}
