package com.melnevex.portals.space.view;

import java.util.function.DoubleBinaryOperator;

/** The touch-down predictor: from a craft's height above the ground and how fast it falls, how long
 *  it has before it lands, and where its present course takes it by then. {@link SpaceView} keeps the
 *  terrain under that point loaded so it is ready when the craft arrives. */
public final class Landing {

    /** Below this speed the craft is not travelling: where it will touch down is where it is. */
    public static final double STILL = 0.1;

    /** The longest look-ahead, for a craft falling slowly from a long way up. */
    public static final double MAX_LEAD = 400.0;

    /** The look-ahead for a craft that is not falling: one flying level or climbing. */
    public static final double LEVEL_LEAD = 100.0;

    private Landing() {}

    /** Ticks until the craft touches down: the height above the ground over the speed it falls at,
     *  capped at {@link #MAX_LEAD}. A craft moving slower than {@link #STILL} gives zero; one not
     *  falling faster than 0.05 a tick gives {@link #LEVEL_LEAD}. */
    public static double lead(double aboveGround, double vx, double vy, double vz) {
        // Compares squared speeds so no square root is needed; 0.1 a tick means 0.01 on the
        // squared side.
        if (vx * vx + vy * vy + vz * vz < STILL * STILL) return 0.0;
        // Negative heights clamp to zero, so a craft already below the sampled ground gets a lead
        // of zero and lands where it is. Falling at 0.5 a tick from 100 up gives 200 ticks; from
        // 1000 up it would be 2000, capped at 400.
        return vy < -0.05 ? Math.min(Math.max(0.0, aboveGround) / -vy, MAX_LEAD) : LEVEL_LEAD;
    }

    /** The {@code {x, z}} the craft will touch down at, {@code ground} giving the surface height under a
     *  point. Two passes: the second measures the height above the ground under the first's answer. */
    public static double[] predict(double x, double y, double z,
                                   double vx, double vy, double vz, DoubleBinaryOperator ground) {
        double lead = lead(y - ground.applyAsDouble(x, z), vx, vy, vz);
        // A zero lead also comes from a craft falling onto ground at or above it, not only from a
        // still one.
        if (lead <= 0.0) return new double[] {x, z}; // not moving: it lands where it is
        double px = x + vx * lead;
        double pz = z + vz * lead;
        // The ground under the first guess can differ from the ground under the craft, so the lead
        // is measured again there. Only one refinement is made; the result is not iterated to
        // agreement.
        lead = lead(y - ground.applyAsDouble(px, pz), vx, vy, vz);
        return new double[] {x + vx * lead, z + vz * lead};
    }

    /** Chebyshev distance between chunks, measured the short way round a wrapped planet. */
    public static int chunkDistance(int aChunkX, int aChunkZ, int bChunkX, int bChunkZ,
                                    int wrapX, int wrapZ) {
        return Math.max(wrapped(aChunkX - bChunkX, wrapX), wrapped(aChunkZ - bChunkZ, wrapZ));
    }

    private static int wrapped(int delta, int size) {
        // floorMod keeps a negative difference in range: a delta of -3 on a size of 10 gives 7,
        // then the short way round is 3.
        int d = Math.floorMod(delta, size);
        return Math.min(d, size - d);
    }

    /** Smooths the per-tick movement samples, so the predicted landing point does not jitter. The first
     *  sample is taken as it is. */
    public static final class Velocity {

        /** Fraction of the gap to a new sample closed per sample. */
        public static final double SMOOTHING = 0.3;

        private double x;
        private double y;
        private double z;
        private boolean primed;

        public void sample(double mx, double my, double mz) {
            if (!primed) {
                x = mx;
                y = my;
                z = mz;
                primed = true;
                return;
            }
            // An exponential moving average: after n equal samples the gap to them is 0.7^n of
            // where it started, so about a tenth remains after six samples.
            x += (mx - x) * SMOOTHING;
            y += (my - y) * SMOOTHING;
            z += (mz - z) * SMOOTHING;
        }

        public double x() {
            return x;
        }

        public double y() {
            return y;
        }

        public double z() {
            return z;
        }
    }
}
