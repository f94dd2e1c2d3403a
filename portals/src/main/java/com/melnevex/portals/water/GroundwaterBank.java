package com.melnevex.portals.water;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A groundwater reserve with a fixed capacity. Recharge never fills it past that capacity and
 * withdrawal never takes more than it holds.
 */
public final class GroundwaterBank {
    /** Grid tile the reserve is pooled over, in blocks on each axis. */
    public static final int TILE = 64;

    /** One discrete swell unit. */
    public static final int UNIT = 125;

    /** Capacity each column adds to a reserve. */
    public static final int CAPACITY_PER_COLUMN = 1024;

    /** What each column starts a saturated reserve with: half its capacity. */
    public static final int INITIAL_PER_COLUMN = 512;

    /** Upper bound on capacity, checked on decode and on construction. */
    public static final int MAX_CAPACITY = 4096 * CAPACITY_PER_COLUMN;

    /**
     * Decoding checks each field's range alone; a stored amount above capacity passes the codec
     * and is then rejected by the constructor.
     */
    public static final Codec<GroundwaterBank> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, MAX_CAPACITY)
                    .fieldOf("capacity").forGetter(GroundwaterBank::capacity),
            Codec.intRange(0, MAX_CAPACITY)
                    .fieldOf("stored").forGetter(GroundwaterBank::stored)
    ).apply(i, GroundwaterBank::new));

    private final int capacity;
    private int stored;

    public GroundwaterBank(int capacity, int stored) {
        // These checks also guard values that passed the codec, so a bad saved reserve throws
        // rather than loading.
        if (capacity < 1 || capacity > MAX_CAPACITY || stored < 0 || stored > capacity) {
            throw new IllegalArgumentException("invalid groundwater reserve");
        }
        this.capacity = capacity;
        this.stored = stored;
    }

    /** A reserve for the given number of columns, clamped to 1..4096, starting half full. */
    public static GroundwaterBank saturated(int area) {
        // The clamp keeps cells * CAPACITY_PER_COLUMN at or below MAX_CAPACITY; 4096 columns give
        // capacity 4194304 and stored 2097152.
        int cells = Math.clamp(area, 1, TILE * TILE);
        return new GroundwaterBank(cells * CAPACITY_PER_COLUMN, cells * INITIAL_PER_COLUMN);
    }

    public int capacity() { return capacity; }

    public int stored() { return stored; }

    /**
     * Adds up to the given units, as far as the remaining capacity allows. Returns the units
     * actually accepted.
     */
    public int recharge(int units) {
        // Negative requests are treated as zero, so recharge never removes water; stored never
        // exceeds capacity.
        int accepted = Math.min(Math.max(0, units), capacity - stored);
        stored += accepted;
        return accepted;
    }

    /**
     * Releases up to the requested units, no more than are stored. Returns how many were
     * released.
     */
    public int withdraw(int units) {
        // Negative requests are treated as zero, so withdraw never adds water; stored never drops
        // below zero.
        int released = Math.min(Math.max(0, units), stored);
        stored -= released;
        return released;
    }

    /**
     * True only for kind 1 where the actual ground matches the modelled ground and the actual
     * surface lies below the modelled stage.
     */
    public static boolean canSupply(int kind, int modeledGround, int actualGround, double actualSurface, int modeledStage) {
        // The surface comparison is strict, so a surface exactly at the modelled stage cannot draw
        // supply.
        return kind == 1
                && actualGround == modeledGround
                && actualSurface < modeledStage;
    }
}
