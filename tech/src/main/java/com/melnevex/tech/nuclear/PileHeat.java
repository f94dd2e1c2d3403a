package com.melnevex.tech.nuclear;

import com.melnevex.tech.steam.BoilerBlockEntity;

import java.util.List;
import java.util.function.LongUnaryOperator;

/**
 * Where a pile's heat may go: into the boilers of one reactor, and nowhere else.
 */
public final class PileHeat {
    /** The heat each millibucket of steam carries, in joules. */
    public static final double STEAM_J_PER_MB = 1.5;

    /** The most heat one boiler takes, in watts. */
    public static final double BOILER_MAX_W = 1500.0;

    private PileHeat() {
    }

    /** One boiler's room for heat and the way to hand it over. */
    public record Sink(long roomMw, LongUnaryOperator accept) {
        public Sink {
            // Negative room counts as zero, so a full or odd boiler never lowers the total room or
            // the shares.
            roomMw = Math.max(0, roomMw);
        }
    }

    public static Sink of(BoilerBlockEntity boiler) {
        return new Sink(boiler.heatRoomMilliwatts(), boiler::acceptHeat);
    }

    /** The most the sinks can hold at this moment. */
    public static double roomW(List<Sink> sinks) {
        long mw = 0;
        for (Sink s : sinks) {
            mw += s.roomMw();
        }
        return mw / 1000.0;
    }

    /**
     * Hands over up to {@code offeredMj} mJ and reports what was taken. Each sink is offered its
     * share of the flow by capacity; the remainder, whatever the clamps took back, goes out to
     * anyone with room.
     */
    public static long deliver(long offeredMj, List<Sink> sinks) {
        if (offeredMj <= 0 || sinks.isEmpty()) {
            return 0;
        }
        long totalRoom = 0;
        for (Sink s : sinks) {
            totalRoom += s.roomMw();
        }
        long taken = 0;
        if (totalRoom > 0) {
            for (Sink s : sinks) {
                // Shares are rounded down and capped at what is still owed. For example, 1000 mJ
                // over rooms of 1 and 2 gives 333 and 666, which leaves 1 mJ for the second pass.
                long share = Math.min(offeredMj - taken,
                    (long) Math.floor(offeredMj * (double) s.roomMw() / totalRoom));
                if (share > 0) {
                    taken += take(s, share);
                }
            }
        }
        // The second pass goes through the sinks in list order and gives the rounding remainder,
        // plus anything a sink turned back, to the first sinks that report room.
        for (Sink s : sinks) {
            if (taken >= offeredMj) {
                break;
            }
            if (s.roomMw() > 0) {
                taken += take(s, offeredMj - taken);
            }
        }
        return taken;
    }

    private static long take(Sink sink, long mj) {
        // Whatever a sink says it accepted is clamped to between 0 and the amount offered, so
        // taken never exceeds offeredMj.
        return Math.clamp(sink.accept().applyAsLong(mj), 0, mj);
    }
}
