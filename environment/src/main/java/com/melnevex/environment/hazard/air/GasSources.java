package com.melnevex.environment.hazard.air;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.PlanetFacts;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Gas source formulas and their tunables.
 *
 * <ul>
 *   <li>{@link #coalMethaneM3} — methane from coal (m³).
 *   <li>{@link #pocketReleaseM3} — gas dumped when a pocket ruptures (m³).
 *   <li>{@link #volcanicH2sPpm} — H₂S from hot rock (pure; testable without a level).
 *   <li>{@link #withSulfide} — mixes sulfide into a {@link GasMix}.
 * </ul>
 */
public final class GasSources {

    /** Methane m³ from coal at full gas content. */
    public static final double COAL_METHANE_M3 = 3.0;

    /** Pocket expansion cap in forgiving mode. */
    public static final double FORGIVING_EXPANSION = 3.0;
    /** Pocket expansion cap in realistic mode. */
    public static final double REALISTIC_EXPANSION = 20.0;

    /** Least geothermal gradient (°C/km) that gives volcanic H₂S. */
    public static final double VOLCANIC_GRADIENT_C_PER_KM = 180;
    /** Least rock temperature that gives volcanic H₂S. */
    public static final double H2S_ROCK_C = 75;
    /** Upper bound of volcanic H₂S. */
    public static final double H2S_MAX_PPM = 1500;
    /** Least cover above a position for volcanic H₂S. */
    public static final double H2S_COVER_M = 16;

    private GasSources() {}

    /** Methane m³ contributed by coal at {@code frequency} (0..1). */
    public static double coalMethaneM3(double frequency) {
        return COAL_METHANE_M3 * Math.clamp(frequency, 0.0, 1.0);
    }

    /**
     * Species m³ dumped when a pocket of {@code volumeM3} ruptures with {@code overpressureKPa}
     * against mine air of {@code airKPa}: the volume times the expansion, capped at
     * {@link #REALISTIC_EXPANSION} or {@link #FORGIVING_EXPANSION}.
     */
    public static double pocketReleaseM3(int volumeM3, double overpressureKPa,
            double airKPa, boolean realisticExpansion) {
        // Expansion is 1 plus the overpressure over the air pressure. Air pressure is clamped to
        // at least 1 kPa to avoid dividing by zero. For example, 200 kPa over 100 kPa gives 3,
        // which sits right at the forgiving cap.
        double expansion = 1.0 + Math.max(0, overpressureKPa) / Math.max(1.0, airKPa);
        double ceiling = realisticExpansion ? REALISTIC_EXPANSION : FORGIVING_EXPANSION;
        // A negative volume is counted as zero.
        return Math.max(0, volumeM3) * Math.min(expansion, ceiling);
    }

    /**
     * Volcanic sulfide; 0 below {@link #VOLCANIC_GRADIENT_C_PER_KM} gradient or {@link #H2S_ROCK_C}
     * rock temperature. Rises with how far the rock is above {@link #H2S_ROCK_C}, up to
     * {@link #H2S_MAX_PPM}.
     */
    public static double volcanicH2sPpm(double rockCelsius, double gradientCelsiusPerKm) {
        if (gradientCelsiusPerKm < VOLCANIC_GRADIENT_C_PER_KM || rockCelsius < H2S_ROCK_C) {
            return 0;
        }
        // The value grows with the square of every 25 °C above the threshold. For example, rock at
        // 175 °C gives heat 4 and 160 ppm, and the 1500 ppm cap is reached at about 12.2, which is
        // around 381 °C.
        double heat = (rockCelsius - H2S_ROCK_C) / 25.0;
        return Math.min(H2S_MAX_PPM, 10 * heat * heat);
    }

    /**
     * Level-aware convenience: cover and planet checks, then {@link #volcanicH2sPpm(double, double)}.
     * Returns 0 in vacuum and anywhere under less than {@link #H2S_COVER_M} of cover.
     */
    public static double volcanicH2sPpm(Level level, BlockPos pos, double roofBlocks) {
        if (PlanetFacts.isVacuum(level)) {
            return 0;
        }
        // The roof thickness the caller supplied is checked first. A second, separate cover check
        // below uses the column's ground height.
        if (roofBlocks < H2S_COVER_M) {
            return 0;
        }
        if (PlanetFacts.planetOf(level) == null) {
            return 0;
        }
        PlanetFacts.Column column = Environment.facts(level, pos.getX(), pos.getZ());
        int ground = column.groundY();
        int y = pos.getY();
        if (ground - y < H2S_COVER_M) {
            return 0;
        }
        double rock = column.rockTemperatureC(y);
        if (rock < H2S_ROCK_C) {
            return 0;
        }
        double groundRock = column.rockTemperatureC(ground);
        // The gradient is the temperature difference per block, taken as metres, times 1000 to
        // give °C/km. For example, 20 °C over 100 blocks gives 200.
        double gradient = (rock - groundRock) / (ground - y) * 1000;
        return volcanicH2sPpm(rock, gradient);
    }

    /** Mixes {@code ppm} of sulfide into {@code base}. */
    public static GasMix withSulfide(GasMix base, double ppm) {
        if (ppm <= 0) {
            return base;
        }
        // Ppm is converted to a fraction as ppm × 1e-6.
        return base.mixedWith(SULFIDE, ppm * 1e-6);
    }

    /** Pure sulfide, the target of {@link #withSulfide}. */
    static final GasMix SULFIDE = new GasMix(0, 0, 0, 0, 0, 1);
}
