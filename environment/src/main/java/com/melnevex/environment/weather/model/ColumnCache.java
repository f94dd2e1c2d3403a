/*
 * Memoises weather samples and surface temperatures per block column in a fixed 4096-slot
 * direct-mapped table, where a new column simply evicts whatever shared its slot. Only the
 * constructing thread reads or writes the table; other threads compute each answer fresh.
 * invalidate bumps a generation counter so every slot and the anywhere flags become stale without
 * clearing the arrays.
 */
package com.melnevex.environment.weather.model;

/**
 * Per-block-column weather answers over one {@link WeatherState}, sampled at the column centre
 * and kept until {@link #invalidate}. The cache belongs to the thread that built it; other
 * threads get fresh samples and leave it alone.
 */
public final class ColumnCache {
    private static final int SLOTS = 4096;

    private final WeatherState state;
    private final Thread owner = Thread.currentThread();
    private final AirModel.Column column = new AirModel.Column();

    private final long[] keys = new long[SLOTS];
    private final int[] stamps = new int[SLOTS];
    private final Sample[] samples = new Sample[SLOTS];
    /** Surface temperature per slot; NaN when unknown, and only looked up when asked. */
    private final double[] temperatures = new double[SLOTS];
    private final boolean[] temperatureDone = new boolean[SLOTS];
    /**
     * Starts at 1 so the zero-filled stamps and anyStamp never match at first and every slot
     * begins empty.
     */
    private int generation = 1;
    private int anyStamp;
    private int anyFlags;

    public ColumnCache(WeatherState state) {
        this.state = state;
    }

    /** Whether the calling thread owns this cache and the state behind it. */
    public boolean onOwner() {
        return Thread.currentThread() == owner;
    }

    /** Drops every cached answer. */
    public void invalidate() {
        generation++;
    }

    private int slot(int x, int z) {
        long key = key(x, z);
        // Multiplicative hash of the packed key; the top twelve bits of the product pick the slot,
        // and the mask keeps it within 0..4095.
        int slot = (int) ((key * 0x9E3779B97F4A7C15L) >>> 52) & (SLOTS - 1);
        // The slot holds a stale generation or a different column: refill it and mark its
        // temperature as not yet looked up.
        if (stamps[slot] != generation || keys[slot] != key) {
            keys[slot] = key;
            stamps[slot] = generation;
            samples[slot] = state.sample(x + 0.5, z + 0.5);
            temperatureDone[slot] = false;
        }
        return slot;
    }

    private static long key(int x, int z) {
        // x fills the high 32 bits and z the low 32; z is masked so a negative z does not
        // sign-extend over x, e.g. (1, -1) packs as 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    /** The sample at the centre of column (x, z). */
    public Sample sample(int x, int z) {
        return onOwner() ? samples[slot(x, z)] : state.sample(x + 0.5, z + 0.5);
    }

    public float precipitation(int x, int z) {
        return sample(x, z).precipitation();
    }

    /** The thunder level, not yet scaled by the precipitation. */
    public float thunder(int x, int z) {
        return sample(x, z).thunder();
    }

    public boolean wet(int x, int z) {
        return sample(x, z).wet();
    }

    public boolean thundering(int x, int z) {
        return sample(x, z).thundering();
    }

    /** Surface air temperature of the column, NaN where there is no air column. */
    public double temperatureC(int x, int z) {
        if (!onOwner()) {
            // A fresh Column is used here because the shared column field is scratch for the owner
            // only.
            AirModel.Column c = new AirModel.Column();
            return state.column(x + 0.5, z + 0.5, c) ? c.temperatureC : Double.NaN;
        }
        int slot = slot(x, z);
        if (!temperatureDone[slot]) {
            // Computed on the first request for a slot only, since sample alone never needs the
            // temperature.
            temperatures[slot] = state.column(x + 0.5, z + 0.5, column) ? column.temperatureC : Double.NaN;
            temperatureDone[slot] = true;
        }
        return temperatures[slot];
    }

    /**
     * Heavy snow in strong wind over the column. Where the temperature is unknown the fall is
     * taken as snow, so the sample alone decides.
     */
    public boolean blizzard(int x, int z) {
        if (!WeatherType.blizzard(sample(x, z))) return false;
        double t = temperatureC(x, z);
        return Double.isNaN(t) || AirModel.snows(t);
    }

    /** A blizzard anywhere in the 16 x 16 chunk starting at (minX, minZ): centre or corners. */
    public boolean blizzardInChunk(int minX, int minZ) {
        // Short-circuits at the first probe that finds a blizzard, centre first.
        return blizzard(minX + 8, minZ + 8) || blizzard(minX, minZ) || blizzard(minX + 15, minZ)
                || blizzard(minX, minZ + 15) || blizzard(minX + 15, minZ + 15);
    }

    /** Whether it rains anywhere: under any cell or system centre. */
    public boolean anyWet() {
        return (any() & 1) != 0;
    }

    /** Whether it thunders anywhere: under any cell or system centre. */
    public boolean anyThunder() {
        return (any() & 2) != 0;
    }

    /** Bit 1: wet somewhere, bit 2: thundering somewhere; cached on the owner. */
    private int any() {
        boolean owned = onOwner();
        // Only the owner reuses the flags; they stay valid until the next invalidate.
        if (owned && anyStamp == generation) return anyFlags;
        int flags = 0;
        for (Cell c : state.cells()) {
            // Probes only the point under each cell centre and system centre, so weather away from
            // those points is not seen.
            flags |= flags(state.sample(c.x, c.z));
        }
        for (WeatherSystem system : state.systems()) {
            flags |= flags(state.sample(system.x(state.drift, state.width),
                    system.z(state.clock, state.drift, state.depth)));
        }
        if (owned) {
            anyFlags = flags;
            anyStamp = generation;
        }
        return flags;
    }

    private static int flags(Sample s) {
        return (s.wet() ? 1 : 0) | (s.thundering() ? 2 : 0);
    }
}
