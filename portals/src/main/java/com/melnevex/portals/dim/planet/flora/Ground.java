package com.melnevex.portals.dim.planet.flora;

/**
 * A neighbourhood of ground columns, seen as heights relative to an anchor.
 *
 * <p>Besides heights it reports what each column's surface is made of and
 * where standing water lies above it.</p>
 */
public interface Ground {

    /** The height of the surface block at (dx, dz). */
    int top(int dx, int dz);

    /** What kind of surface the column at (dx, dz) has. */
    Surface surface(int dx, int dz);

    /** The top of standing water at (dx, dz), or {@link #NO_WATER} if the
     *  column has none. */
    int waterTop(int dx, int dz);

    /** Marks a column without standing water. */
    int NO_WATER = Integer.MIN_VALUE;

    /** Whether the given height is at or below the ground surface. */
    default boolean solid(int dx, int y, int dz) {
        // Heights use the same relative frame as top, so y 0 is the anchor level when the anchor
        // is on the surface.
        return y <= top(dx, dz);
    }

    /** Whether the given height lies inside standing water above the ground. */
    default boolean wet(int dx, int y, int dz) {
        int w = waterTop(dx, dz);
        // Only the layer strictly above the ground and up to the water top counts; a marker column
        // is never wet.
        return w != NO_WATER && y <= w && y > top(dx, dz);
    }

    /**
     * What kind of ground a column is.
     */
    public enum Surface {
        /** Overworld substrate such as dirt and grass. */
        SOIL,
        /** Gravel, sand, snow, clay. */
        LOOSE,
        /** Anything else. */
        ROCK;

        /** Whether this surface is anything but rock. */
        public boolean soft() {
            // Both SOIL and LOOSE count as soft.
            return this != ROCK;
        }
    }
}
