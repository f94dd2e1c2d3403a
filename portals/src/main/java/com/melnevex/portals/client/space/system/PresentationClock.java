package com.melnevex.portals.client.space.system;

import com.melnevex.core.space.celestial.SnapshotSequence;
import com.melnevex.core.space.celestial.SystemSnapshot;

import org.jspecify.annotations.Nullable;

/** The client's smoothed and strictly bounded presentation timebase.

    Physics time advances only by client ticks crossed since the latest accepted snapshot, and
    never more than {@link #MAX_PREDICTION_TICKS} past that snapshot's epoch. Render time adds the
    partial tick within the same bound and never runs backwards. A stopped snapshot freezes the
    clock at its epoch; only a newer, moving snapshot clears that stall.
 */
public final class PresentationClock {

    /** How many ticks past the latest snapshot the clock may run ahead. */
    public static final int MAX_PREDICTION_TICKS = 2;

    private @Nullable SystemSnapshot snapshot;
    private boolean stalled;
    private int ageTicks;
    private double epochTicks;
    private double physicsTicks = Double.NaN;
    private double renderTicks = Double.NaN;

    /**
     * Accepts a newer snapshot and resets the prediction budget. Older or equal snapshots are
     * refused, except that an equal stopped one freezes a running clock.
     */
    public boolean accept(SystemSnapshot incoming, boolean stopped) {
        SystemSnapshot previous = snapshot;
        // A newer snapshot replaces the old one; older or equal ones fall through to the stall
        // check and are otherwise refused.
        if (previous != null && !SnapshotSequence.newer(previous, incoming)) {
            // Only a stopped snapshot equal to the current one may freeze a running clock, so a
            // replayed stop still takes effect.
            if (!stalled && stopped && previous.equals(incoming)) {
                freeze();
                return true;
            }
            return false;
        }
        // Seconds to ticks at 20 ticks per second: an epoch of 3.5 s becomes 70 ticks.
        double epoch = incoming.epochSeconds() * 20.0;
        if (!Double.isFinite(epoch)) throw new IllegalArgumentException("finite presentation epoch required");
        snapshot = incoming;
        epochTicks = epoch;
        ageTicks = 0;
        if (stopped) {
            freeze();
        } else {
            stalled = false;
            // The first snapshot starts exactly at its epoch; after that, time never runs back and
            // is clamped to [epoch, epoch + 2], so a late clock jumps forward to the new epoch.
            physicsTicks = previous == null ? epoch : bound(Math.max(physicsTicks, epoch));
            renderTicks = previous == null ? epoch : bound(Math.max(renderTicks, epoch));
        }
        return true;
    }

    /** Advances one completed tick. Pause, a stall and missing data leave it still. */
    public void tick(boolean paused) {
        if (snapshot == null || stalled || paused) return;
        // The age saturates at 2, so a silent server leaves physics time at most 2 ticks past the
        // epoch, e.g. epoch 100 gives at most 102.
        ageTicks = Math.min(MAX_PREDICTION_TICKS, ageTicks + 1);
        physicsTicks = bound(Math.max(physicsTicks, epochTicks + ageTicks));
    }

    public double physicsTicks() { return physicsTicks; }

    /** Physics time plus the partial tick, monotone and within the prediction bound. */
    public double renderTicks(double partialTick, boolean paused) {
        if (!Double.isFinite(partialTick)) throw new IllegalArgumentException("finite render partial tick required");
        if (snapshot == null) return Double.NaN;
        if (stalled || paused) return renderTicks;
        // The partial tick is clamped to [0, 1], and the result still has to lie within the bound,
        // so render time can never exceed epoch + 2.
        renderTicks = bound(Math.max(renderTicks, physicsTicks + Math.clamp(partialTick, 0.0, 1.0)));
        return renderTicks;
    }

    public @Nullable SystemSnapshot snapshot() { return snapshot; }
    public boolean stalled() { return stalled; }

    public void clear() {
        snapshot = null;
        stalled = false;
        ageTicks = 0;
        epochTicks = 0.0;
        renderTicks = Double.NaN;
        physicsTicks = Double.NaN;
    }

    private void freeze() {
        stalled = true;
        ageTicks = 0;
        // Both timebases snap to the epoch, which may move time backwards; this is the one place
        // monotonicity gives way.
        physicsTicks = renderTicks = epochTicks;
    }

    private double bound(double ticks) {
        return Math.clamp(ticks, epochTicks, epochTicks + MAX_PREDICTION_TICKS);
    }
}
