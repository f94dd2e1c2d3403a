/*
 * Computes, with no game state, the surface height and horizontal current at a point: a
 * wind-driven swell made of two sine trains whose wave numbers snap to the world's wrap periods,
 * plus crests added by each active tsunami ring. sample is the single entry point; waveNumber and
 * delta keep patterns and distances consistent across a periodic world.
 */
package com.melnevex.portals.water;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * Pure wave response: a wind-driven swell plus expanding tsunami rings, with the surface height
 * and the current it induces. Kept free of Minecraft classes.
 */
public final class WaterWaves {
    /**
     * 12000 ticks; active compares the elapsed tick count against this.
     */
    public static final long TSUNAMI_DURATION = 20 * 60 * 10;

    public record Tsunami(double originX, double originZ, long startTick, double amplitude) {
        public static final Codec<Tsunami> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("x").forGetter(Tsunami::originX),
                Codec.DOUBLE.fieldOf("z").forGetter(Tsunami::originZ),
                Codec.LONG.fieldOf("start").forGetter(Tsunami::startTick),
                Codec.doubleRange(0.1, 12.0).fieldOf("amplitude").forGetter(Tsunami::amplitude)
        ).apply(i, Tsunami::new));

        /**
         * Active from startTick inclusive for TSUNAMI_DURATION ticks; any earlier tick is
         * inactive.
         */
        public boolean active(long now) { return now >= startTick && now - startTick < TSUNAMI_DURATION; }
    }
    public record Wave(double height, double currentX, double currentZ, boolean tsunami) { public static final Wave CALM = new Wave(0,0,0,false); }
    private WaterWaves() {}

    public static Wave sample(double x, double z, double time, double windX, double windZ, double windStrength,
                              double depth, List<Tsunami> events, int periodX, int periodZ) {
        double strength = Math.clamp(windStrength, 0, 1);
        // Depth 4 gives half the swell, depth 8 or more the full swell, and depth 0 or less none.
        double shallow = Math.clamp(depth / 8.0D, 0, 1);
        double wx = windX, wz = windZ, wd = Math.hypot(wx, wz);
        // With no usable wind direction, the swell runs along +X.
        wx = wd > 1.0E-9D ? wx / wd : 1.0D;
        wz = wd > 1.0E-9D ? wz / wd : 0.0D;
        double chop = 0.13D;
        double kx = waveNumber(wx * chop, periodX), kz = waveNumber(wz * chop, periodZ);
        double phase = x * kx + z * kz - time * 0.065D;
        double cross = x * waveNumber(-wz * 0.31D, periodX)
                + z * waveNumber(wx * 0.31D, periodZ) - time * 0.108D;
        // With full wind and full depth the swell amplitude is 0.18 + 1.1 = 1.28 times the summed
        // sines.
        double height = shallow * (0.18D + strength * 1.1D) * (Math.sin(phase) + 0.3D * Math.sin(cross));
        double orbital = shallow * (0.015D + strength * 0.22D) * Math.cos(phase);
        double cx = wx * orbital;
        double cz = wz * orbital;
        boolean tsunami = false;
        for (Tsunami event : events) {
            if (!event.active((long) time)) continue;
            double dx = delta(x - event.originX, periodX), dz = delta(z - event.originZ, periodZ);
            double dist = Math.hypot(dx, dz);
            // The ring front moves 0.75 blocks per tick; offset counts 28-block units from it, so
            // cells more than 112 blocks off the front, or within 2 blocks of the origin, are
            // skipped.
            double radius = (time - event.startTick) * 0.75D;
            double offset = (dist - radius) / 28.0D;
            if (Math.abs(offset) > 4.0D || dist < 2.0D) continue;
            // Offset 0 gives 1, offset ±1 gives 0, and larger offsets give a shallow trough.
            double profile = (1.0D - offset * offset) * Math.exp(-0.5D * offset * offset);
            // Spreading stays 1 out to 96 blocks and halves at 384.
            double spreading = Math.sqrt(96.0D / Math.max(96.0D, dist));
            double depthScale = Math.clamp(Math.sqrt(24.0D / Math.max(2.0D, depth)), 0.6D, 2.6D);
            double crest = event.amplitude * spreading * depthScale * profile;
            height += crest;
            double impulse = Math.clamp(crest * 0.45D, -2.5D, 2.5D);
            // A positive crest pushes outward from the origin and a trough pulls inward; dist is
            // at least 2 here.
            cx += dx / dist * impulse; cz += dz / dist * impulse; tsunami |= Math.abs(crest) > 0.2D;
        }
        return new Wave(height, cx, cz, tsunami);
    }

    /** Snaps a wave number to a whole number of cycles per period, so the pattern tiles. */
    private static double waveNumber(double radiansPerBlock, int period) {
        // For example, 0.13 radians per block with period 64 rounds to one cycle, 2π/64 ≈ 0.098.
        return period > 0 ? Math.rint(radiansPerBlock * period / (Math.PI * 2)) * Math.PI * 2 / period
                : radiansPerBlock;
    }
    /**
     * Folds the offset to its nearest periodic image: 90 with period 100 becomes −10.
     */
    public static double delta(double value, int period) { return period > 0 ? value - period * Math.floor(value / period + 0.5D) : value; }
}
