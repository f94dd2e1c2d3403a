package com.melnevex.tech.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;

/**
 * A temporary speed boost for one machine: a factor that holds until an end tick.
 */
public final class OverdriveClock {
    public static final int MAX_FACTOR = 8;
    public static final int MAX_TICKS = 12_000;

    /** Ticks between spark bursts while boosted. */
    public static final int SPARK_TICKS = 10;

    private int factor = 1;
    private long end = 0L;

    /**
     * The factor is capped at 8 and the length at 12000 ticks; factors below 2 are refused. A
     * lower factor than the running one is refused, and an equal factor only if it ends later, so
     * an active boost is never shortened.
     */
    public boolean start(long now, int factor, int ticks) {
        int f = Math.min(MAX_FACTOR, factor);
        int t = Math.min(MAX_TICKS, ticks);

        if (f < 2 || t <= 0) {
            return false;
        }
        int running = factor(now);

        if (f < running || f == running && now + t <= end) {
            return false;
        }
        this.factor = f;
        this.end = now + t;
        return true;
    }

    public int left(long now) {
        // Capped at Integer.MAX_VALUE so a distant end cannot overflow the int.
        return factor <= 1 || now >= end ? 0 : (int) Math.min(Integer.MAX_VALUE, end - now);
    }

    /** The active factor, or 1 when no boost is running. */
    public int factor(long now) {
        return left(now) > 0 ? factor : 1;
    }

    public long end() {
        return end;
    }

    /** Ends any active boost. */
    public void stop() {
        factor = 1;
        end = 0L;
    }

    /** Sends sparks above the block while boosted, staggered by position. */
    public void sparks(ServerLevel level, BlockPos pos, long now) {
        // Adding the packed position spreads bursts of nearby machines across the ten-tick period;
        // floorMod keeps negative sums in range.
        if (left(now) <= 0 || Math.floorMod(now + pos.asLong(), SPARK_TICKS) != 0) {
            return;
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5, 6, 0.3, 0.1, 0.3, 0.05);
    }
}
