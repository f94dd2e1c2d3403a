package com.melnevex.core.time;

/**
 * The most we know about a dimension's shape: how wide, how deep, and where noon sits.
 *
 * <p>Axes run in blocks: {@code width} east-west along the wrap, {@code depth} pole to pole. Wide
 * planets keep local time, each position having its own noon; narrower ones run on one shared
 * clock. {@link #orbit} says what the sun does overhead.
 */
public record Planet(
        int width,
        int depth,
        int referenceX,
        boolean localTime,
        boolean localWeather,
        Orbit orbit) {

    /** Width in chunks from which the shared clock gives way to local noon. */
    public static final int MIN_LOCAL_TIME_CHUNKS = 128;

    /**
     * A zero width or depth would divide by zero in along, offsetTicks and latitude.
     */
    public Planet {
        if (width < 1 || depth < 1) {
            throw new IllegalArgumentException("a planet is at least one block each way");
        }
        // The meridian is where local time equals the shared clock, so it must be a position along
        // the tile.
        if (referenceX < 0 || referenceX >= width) {
            throw new IllegalArgumentException("the reference meridian is inside the tile");
        }
        if (orbit == null) {
            throw new IllegalArgumentException("a planet has an orbit");
        }
    }

    public Planet(
            final int width,
            final int depth,
            final int referenceX,
            final boolean localTime,
            final boolean localWeather) {
        this(width, depth, referenceX, localTime, localWeather, Orbit.DEFAULT);
    }

    public static Planet of(final int width, final int depth, final int referenceX) {
        return of(width, depth, referenceX, Orbit.DEFAULT);
    }

    public static Planet of(final int width, final int depth, final int referenceX, final Orbit orbit) {
        // Folding the meridian lets callers pass any x; with width 4096, -16 becomes 4080. Local
        // time follows the width and weather is always local.
        return new Planet(
                width, depth, Math.floorMod(referenceX, width), localTimeFor(width), true, orbit);
    }

    public static boolean localTimeFor(final int widthBlocks) {
        // 128 chunks of 16 blocks each is 2048 blocks.
        return widthBlocks >= MIN_LOCAL_TIME_CHUNKS * 16;
    }

    /** Position along the wrap, folded into [0, width). */
    public double along(final double x) {
        // Rounding can leave x - width*floor(x/width) equal to width for tiny negative x, so the
        // next line folds that back to 0.
        final double folded = x - width * Math.floor(x / width);
        return folded >= width ? folded - width : folded;
    }

    /** Local noon's lead over the shared clock at {@code x}, in world ticks; 0 on the shared clock. */
    public double offsetTicks(final double x) {
        if (!localTime) {
            return 0;
        }
        // One full width is one day: on a 4096-wide planet, 1024 blocks east of the meridian leads
        // by 6000 ticks.
        return 24000.0 * (along(x) - referenceX) / width;
    }

    /** The clock time as seen at {@code x}. */
    public long localTicks(final long clockTicks, final double x) {
        // Flooring keeps negative offsets rounding towards earlier ticks, not towards the clock.
        return clockTicks + (long) Math.floor(offsetTicks(x));
    }

    public double blocksPerHour() {
        return width / 24.0;
    }

    public double latitude(final double z) {
        return Seasons.latitude(z, depth);
    }

    /** True when the planet keeps local time and its orbit is active. */
    public boolean solar() {
        return localTime && orbit.active();
    }
}
