package com.melnevex.portals.client.space.free.render;

import com.melnevex.core.time.LocalTime;
import com.melnevex.portals.client.space.system.ClientSystem;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.ClockInstance;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.Level;

/**
 * The time base the free-state motions are driven by: the system's render ticks when available,
 * else the dimension's own clock.
 */
public final class SystemClock {

    private SystemClock() {}

    /** Clock ticks at the current partial tick, paused clocks holding still. */
    public static double ticks(Level level, float partialTick) {
        // A non-finite value means no system time is available, and the dimension clock is used
        // instead.
        double epoch = ClientSystem.renderTicks(0, partialTick);
        if (Double.isFinite(epoch)) {
            return epoch;   // system-driven
        }
        Optional<? extends Holder<WorldClock>> clock = level.dimensionType().defaultClock();
        boolean running = true;
        float rate = 1f;
        if (clock.isPresent()) {
            ClockInstance instance = level.clockManager().getInstance(clock.get());
            running = !instance.isPaused();
            rate = instance.rate();
        }
        // Without a default clock the dimension runs at rate 1 and is never paused.
        return ticks(LocalTime.clockTicks(level), rate, !running, partialTick);
    }

    /** The clock's ticks plus the partial tick scaled by the rate, or nothing extra while paused. */
    public static double ticks(long clockTicks, float rate, boolean paused, float partialTick) {
        // The partial tick is clamped to 0..1 so interpolation never runs past the next tick.
        return clockTicks
                + (paused ? 0.0 : (double) rate * Math.clamp(partialTick, 0.0F, 1.0F));
    }
}
