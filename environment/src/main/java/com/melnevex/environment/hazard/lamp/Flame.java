package com.melnevex.environment.hazard.lamp;

import com.melnevex.core.environment.GasMix;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The Davy lamp's flame, as a fact about the air it burns in: out in heavy firedamp or with too
 * little oxygen, a flare from 5 % methane, a blue cap from 1 %, dim below 18 % oxygen, else steady.
 *
 * Class user: {@link DavyLampBlock} (the block state) and {@code DavyLampItem} (the face).
 */
public enum Flame implements StringRepresentable {
    /** Drowned, smothered or in heavy firedamp: no flame. */
    OUT(0),
    /** Oxygen-poor (below 18 %): it burns, but low. */
    DIM(6),
    /** Fresh air: the steady wick. */
    STEADY(10),
    /** Methane from 1 %: a blue cap over the flame. */
    CAP(11),
    /** Methane from 5 %: the flame flares. */
    FLARE(14);

    /** Methane fraction at which the blue cap first shows. */
    public static final double CAP_FROM = 0.01;
    /** Oxygen fraction below which the flame burns dim. */
    public static final double DIM_BELOW_OXYGEN = 0.18;

    /** Cap curve as {methane fraction, cap millimetres} pairs, interpolated linearly. */
    private static final double[] CAP_CH4 = {0.01, 0.0125, 0.02, 0.025, 0.035, 0.05};
    /**
     * Same length as CAP_CH4; each entry is the cap length at the matching fraction.
     */
    private static final double[] CAP_MM = {2, 5, 10, 25, 40, 60};

    private final int light;

    Flame(final int light) {
        this.light = light;
    }

    /** Light level 0-15 for this flame. */
    public int light() {
        return light;
    }

    /** The flame this air feeds. */
    public static Flame of(final GasMix air) {
        // OUT is checked first, so above 15 % methane or below 16.5 % oxygen no other rule
        // applies; e.g. 8 % methane with 16 % oxygen gives OUT, not FLARE.
        if (air.methane() > 0.15 || air.oxygen() < 0.165) {
            return OUT;
        }
        if (air.methane() >= 0.05) {
            return FLARE;
        }
        // Methane beats oxygen: 2 % methane in 17 % oxygen is CAP, not DIM.
        if (air.methane() >= CAP_FROM) {
            return CAP;
        }
        return air.oxygen() < DIM_BELOW_OXYGEN ? DIM : STEADY;
    }

    /** The blue-cap length in millimetres for a methane fraction (0 below the visible cap, clamped at 5 %). */
    public static double capMm(final double methaneFraction) {
        if (methaneFraction < CAP_CH4[0]) {
            return 0;
        }
        for (int i = 1; i < CAP_CH4.length; i++) {
            if (methaneFraction <= CAP_CH4[i]) {
                // Linear between neighbours: 0.015 lies 40 % from 0.0125 to 0.02, so 5 + 0.4 × 5 =
                // 7 mm.
                final double f = (methaneFraction - CAP_CH4[i - 1]) / (CAP_CH4[i] - CAP_CH4[i - 1]);
                return CAP_MM[i - 1] + f * (CAP_MM[i] - CAP_MM[i - 1]);
            }
        }
        // Above 5 % the cap stays at 60 mm.
        return CAP_MM[CAP_MM.length - 1];
    }

    @Override
    public String getSerializedName() {
        // Lower-case names are the block state values and the item model strings, so renaming a
        // constant breaks both.
        return name().toLowerCase(Locale.ROOT);
    }
}
