package com.melnevex.tech.travel.lift;

import java.util.ArrayList;
import java.util.List;

/**
 * The shaft's geometry: how far it can actually go, read off the world.
 * <p>
 * Scans down from the head: the first blocked row ends the shaft, and landings found along the way become stops.
 * Dig the shaft deeper and the lift can descend further.
 */
public final class LiftPath
{

    private static final double EPS = 1e-6;
    /** How close counts as having arrived, in blocks. */
    public static final double AT_STOP = 0.02;

    /**
     * What is in the shaft, one answer per row.
     */
    public interface Shaft
    {
        /** True when nothing blocks the shaft at this row. */
        boolean clear(int row);

        /** A landing at this row. */
        boolean landing(int row);
    }

    private final int headY;
    private final double height;
    private final double top, bottom;
    private final boolean ropeEnd;
    private final double[] landings;

    private LiftPath(int headY, double height, double top, double bottom, boolean ropeEnd, double[] landings)
    {
        this.headY = headY;
        this.height = height;
        this.top = top;
        this.bottom = bottom;
        this.ropeEnd = ropeEnd;
        this.landings = landings;
    }

    /**
     * Scan the shaft below the head. Returns null when fewer clear rows than the cab height lie below the head.
     *
     * @param headY    row of the head
     * @param height   cab height in blocks
     * @param floor    offset of the cab's floor above its bottom
     * @param maxDepth cap on the scan
     */
    public static LiftPath scan(Shaft world, int headY, double height, double floor, int maxDepth)
    {
        // The epsilon keeps a height such as 2.0000001 from needing a third row.
        int need = (int) Math.ceil(height - EPS);
        int limit = headY - maxDepth;
        int y = headY - 1;
        List<Integer> doors = new ArrayList<>();
        // Clear rows set how far the shaft goes; landings only mark stops along the way.
        while (y >= limit && world.clear(y))
        {
            if (world.landing(y))
            {
                doors.add(y);
            }
            y--;
        }
        // The cab needs at least its own height of clear rows under the head.
        if (headY - 1 - y < need)
        {
            return null;
        }
        // Running out of scan before a block means the rope, not a floor, ends the shaft.
        boolean ropeEnd = y < limit;
        double top = headY - height;
        double bottom = ropeEnd ? limit : y + 1;
        List<Double> stops = new ArrayList<>();
        for (int row : doors)
        {
            // A landing at this row puts the cab floor level with the row above it.
            double stop = row + 1 - floor;
            // Landings at or past either end are not extra stops.
            if (stop > bottom + AT_STOP && stop < top - AT_STOP)
            {
                stops.add(stop);
            }
        }
        // Bottom is capped at top so length is never negative for a shaft just one cab tall.
        return new LiftPath(headY, height, top, Math.min(bottom, top), ropeEnd, stops.stream().mapToDouble(d -> d).sorted().toArray());
    }

    public int headY()
    {
        return headY;
    }

    public double height()
    {
        return height;
    }

    public double top()
    {
        return top;
    }

    public double bottom()
    {
        return bottom;
    }

    /** True when the scan hit its length limit before reaching a blocked row. */
    public boolean ropeEnd()
    {
        return ropeEnd;
    }

    /** Landing stop heights strictly between bottom and top, ascending. */
    public double[] landings()
    {
        // Copied so callers cannot change the stored stops.
        return landings.clone();
    }

    public double length()
    {
        return top - bottom;
    }

    /** Clamp a resting y onto the shaft. */
    public double clamp(double y)
    {
        return Math.clamp(y, bottom, top);
    }

    /**
     * Next stop in a direction: a landing or a shaft end; NaN when there is none.
     */
    public double nextStop(double y, int direction)
    {
        double best = Double.NaN;
        // Candidates include both shaft ends, so bottom and top count as stops.
        for (double s : stops())
        {
            if (direction > 0 && s > y + AT_STOP && (Double.isNaN(best) || s < best))
            {
                best = s;
            }
            if (direction < 0 && s < y - AT_STOP && (Double.isNaN(best) || s > best))
            {
                best = s;
            }
        }
        return best;
    }

    /** The stop nearest to y, in either direction. */
    public double nearestStop(double y)
    {
        // Starting from top means ties go to top.
        double best = top;
        for (double s : stops())
        {
            if (Math.abs(s - y) < Math.abs(best - y))
            {
                best = s;
            }
        }
        return best;
    }

    /** Whether y lies within {@link #AT_STOP} of a stop. */
    public boolean atStop(double y)
    {
        return Math.abs(nearestStop(y) - y) <= AT_STOP;
    }

    /** Both ends plus each landing, ascending. */
    public double[] stops()
    {
        double[] out = new double[landings.length + 2];
        out[0] = bottom;
        System.arraycopy(landings, 0, out, 1, landings.length);
        out[out.length - 1] = top;
        return out;
    }

    /**
     * Moves a cab at y (extent height) by dy, stopping against the first blocked row in the way.
     *
     * @return the new y, whether the move was cut short, and the blocking row.
     */
    public static Step step(Shaft world, double y, double dy, double height)
    {
        if (dy < 0)
        {
            // The epsilon keeps a y a hair under a whole row from counting the row below as the
            // first.
            int first = (int) Math.floor(y + EPS);
            double ny = y + dy;
            // At least the row just under the cab is checked, even for a tiny step.
            int last = Math.min((int) Math.floor(ny + EPS), first - 1);
            for (int row = first - 1; row >= last; row--)
            {
                if (!world.clear(row))
                {
                    double stop = row + 1;
                    // Stops on the row's top face but never moves the cab upward if it already
                    // sits lower.
                    return ny < stop + EPS ? new Step(Math.min(y, stop), true, row) : Step.free(ny);
                }
            }
            return Step.free(ny);
        }
        if (dy > 0)
        {
            // The highest row the cab's top already occupies; rows above it are the ones checked.
            int last = (int) Math.ceil(y + height - EPS) - 1;
            double ny = y + dy;
            int first = Math.max((int) Math.ceil(ny + height - EPS) - 1, last + 1);
            for (int row = last + 1; row <= first; row++)
            {
                if (!world.clear(row))
                {
                    double stop = row - height;
                    // The cab top stops under the blocking row and never moves down from where it
                    // was.
                    return ny > stop - EPS ? new Step(Math.max(y, stop), true, row) : Step.free(ny);
                }
            }
            return Step.free(ny);
        }
        return Step.free(y);
    }

    /** Result of one move attempt: the y the cab comes to rest at, whether a block was hit, and which row. */
    public record Step(double y, boolean blocked, int row)
    {
        static Step free(double y)
        {
            // Row 0 is a placeholder; read row only when blocked is true.
            return new Step(y, false, 0);
        }
    }
}
