package com.melnevex.portals.space.view;

import com.melnevex.portals.space.SpaceBands;

/**
 * Whether chunks are on for a player, how far the view is capped while they are off,
 * and whether a landing is being prepared.
 */
public final class ViewState {

    /** Ticks after joining before the state starts reacting. */
    public static final int JOIN_GRACE = 40;

    /** The cap while chunks are on. */
    public static final int UNCAPPED = Integer.MAX_VALUE;

    /** The most ticks a landing is held after chunks come back. */
    public static final int LANDING_HOLD = 100;

    /** The fewest ticks a landing is held after chunks come back, once the player is on the ground. */
    public static final int LANDING_MIN_HOLD = 20;

    /** The downward speed beyond which a player below the globe start is taken to be landing. */
    public static final double DESCENDING = 0.05;

    /**
     * The three flags are separate bits, so one tick can return any combination of them.
     */
    public static final int SKIP_CHANGED = 1;
    public static final int TELL_OFF = 2;
    public static final int TELL_ON = 4;

    private int grace = JOIN_GRACE;
    private boolean chunks = true;
    private int cap = UNCAPPED;
    private boolean toldOff;
    private boolean landing;
    /** Ticks since chunks came back during a landing, or -1 when not counting. */
    private int sinceBack = -1;

    /**
     * Advances one tick. Returns a mask of {@link #SKIP_CHANGED}, {@link #TELL_OFF} and
     * {@link #TELL_ON} for what changed.
     *
     * @param viewRadius the player's current view radius, from which the cap starts shrinking
     */
    public int tick(double y, double vy, boolean onGround, int viewRadius, SpaceBands bands) {
        // During the grace period the state never changes and nothing is reported.
        if (grace > 0) {
            grace--;
            return 0;
        }
        int out = 0;
        // The current state is passed to chunks(), which suggests the bands switch with
        // hysteresis.
        boolean next = bands.chunks(y, chunks);
        boolean cameBack = false;
        if (chunks && !next) {
            chunks = false;
            // The cap starts one chunk below the current radius and never goes below 0. A radius
            // of 10 gives a cap of 9, which reaches 0 nine ticks later.
            cap = Math.max(0, viewRadius - 1);
            sinceBack = -1;
            out |= SKIP_CHANGED;
        } else if (!chunks && next) {
            chunks = true;
            cap = UNCAPPED;
            cameBack = true;
            out |= SKIP_CHANGED;
            // TELL_ON is only sent if TELL_OFF was sent earlier. If chunks come back before the
            // cap reaches 0, neither flag is sent.
            if (toldOff) {
                toldOff = false;
                out |= TELL_ON;
            }
        } else if (!chunks && cap > 0) {
            // With chunks off the cap shrinks one chunk a tick.
            cap--;
        }
        // The off message is sent once, on the tick the cap reaches 0.
        if (!chunks && cap == 0 && !toldOff) {
            toldOff = true;
            out |= TELL_OFF;
        }

        if (!chunks) {
            // Below the globe start and falling fast enough: prepare the landing.
            if (y >= bands.globeStart()) {
                // At or above globeStart the landing is dropped. Below it, landing stays as it was
                // unless the player is falling faster than DESCENDING.
                landing = false;
            } else if (vy < -DESCENDING) {
                landing = true;
            }
        } else if (landing) {
            // sinceBack starts at 0 on the tick chunks return, then counts up by one each tick
            // while the landing is held.
            sinceBack = cameBack ? 0 : sinceBack + 1;
            // Release after LANDING_HOLD ticks, or after LANDING_MIN_HOLD once on the ground.
            if (sinceBack >= LANDING_HOLD || (onGround && sinceBack >= LANDING_MIN_HOLD)) {
                landing = false;
                sinceBack = -1;
            }
        }
        return out;
    }

    public boolean skips() {
        return !chunks;
    }

    public boolean chunks() {
        return chunks;
    }

    public boolean inGrace() {
        return grace > 0;
    }

    /**
     * The view radius to use: vanilla's, limited by the cap.
     */
    public int radius(int vanilla) {
        // While chunks are on the cap is Integer.MAX_VALUE, so this returns vanilla unchanged.
        return Math.min(vanilla, cap);
    }

    public int cap() {
        return cap;
    }

    public boolean toldOff() {
        return toldOff;
    }

    /** Whether a landing is being prepared. */
    public boolean landing() {
        return landing;
    }
}
