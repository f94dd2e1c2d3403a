/*
 * Validated atmosphere record. The constructor rejects non-physical values, and zero surface
 * pressure marks vacuum, which makes every pressure and density method return 0. Pressure comes
 * from a simple scale-height exponential, from a barometric law over the body's gravitational
 * potential, or from that law times a taper. Density follows the ideal-gas law from such a
 * pressure. When a direct result overflows, it is recomputed in logarithms and saturated at
 * Double.MAX_VALUE.
 */
package com.melnevex.core.environment;

import com.melnevex.core.space.Atmosphere;
import com.melnevex.core.space.celestial.BodySurface;

import java.util.Map;

/**
 * Physical atmosphere facts: surface pressure, scale height, temperature,
 * lapse rate, mean molar mass and mole fractions.
 * {@link EnvironmentCodecs#PROFILE} is its persistent form.
 */
public record EnvironmentProfile(double pressurePa, double scaleHeightM,
        double temperatureK, double lapseKPerM, double meanMolarMassKg,
        Map<String, Double> moleFractions) {
    /** Molar gas constant, J/(mol·K). */
    private static final double MOLAR_GAS_CONSTANT = 8.31446261815324;

    /** Terran atmosphere: 101325 * exp(-z/2100) Pa at 15 C. */
    public static final EnvironmentProfile LEGACY_TERRAN = new EnvironmentProfile(
            101_325.0, 2_100.0, 288.15, 0.026, 0.028965206821645145,
            Map.of("oxygen", 0.2095, "nitrogen", 0.7905));

    /**
     * The scale height must be positive even for vacuum, although every vacuum method returns
     * before using it.
     */
    public static final EnvironmentProfile VACUUM = vacuum(273.15);

    public EnvironmentProfile(
            double pressurePa, double scaleHeightM, double temperatureK,
            double lapseKPerM, double meanMolarMassKg,
            Map<String, Double> moleFractions) {
        // Temperature must be at least 1 K so the divisions by temperature below stay finite; the
        // scale height must be above 0 for the same reason.
        if (!Double.isFinite(pressurePa) || pressurePa < 0
                || !Double.isFinite(scaleHeightM) || scaleHeightM <= 0
                || !Double.isFinite(temperatureK) || temperatureK < 1
                || !Double.isFinite(lapseKPerM)
                || !Double.isFinite(meanMolarMassKg) || meanMolarMassKg < 0) {
            throw new IllegalArgumentException(
                    "finite physical atmospheric conditions required");
        }
        // Map.copyOf makes the stored map immutable and rejects null keys or values, so the
        // caller's map can change later without affecting the profile.
        moleFractions = Map.copyOf(moleFractions);
        double sum = 0;
        for (var species : moleFractions.entrySet()) {
            if (species.getKey().isBlank()
                    || !Double.isFinite(species.getValue())
                    || species.getValue() < 0) {
                throw new IllegalArgumentException(
                        "invalid atmospheric species fraction");
            }
            sum += species.getValue();
        }
        // Vacuum needs no species and zero molar mass. Any other pressure needs positive mass and
        // at least one species summing to 1 within 1e-9; LEGACY_TERRAN's 0.2095 and 0.7905 give
        // exactly 1.
        if (pressurePa == 0) {
            if (!moleFractions.isEmpty() || meanMolarMassKg != 0) {
                throw new IllegalArgumentException(
                        "vacuum has no atmospheric species");
            }
        } else if (meanMolarMassKg <= 0 || Math.abs(sum - 1.0) > 1.0e-9
                || moleFractions.isEmpty()) {
            throw new IllegalArgumentException(
                    "atmospheric species must sum to one");
        }
        this.pressurePa = pressurePa;
        this.scaleHeightM = scaleHeightM;
        this.temperatureK = temperatureK;
        this.lapseKPerM = lapseKPerM;
        this.meanMolarMassKg = meanMolarMassKg;
        this.moleFractions = moleFractions;
    }

    public static EnvironmentProfile vacuum(double temperatureK) {
        return new EnvironmentProfile(0, 2_100.0, temperatureK, 0, 0, Map.of());
    }

    public boolean vacuum() { return pressurePa == 0; }

    public double oxygenFraction() {
        // A profile with no "oxygen" entry reports 0.
        return vacuum() ? 0 : moleFractions.getOrDefault("oxygen", 0.0);
    }

    /** Exponential atmosphere: p(z) = p0 * exp(-z / H). */
    public double pressureAtm(double altitudeM) {
        if (vacuum()) return 0;
        if (Double.isNaN(altitudeM)) {
            throw new IllegalArgumentException("unknown atmospheric altitude");
        }
        // Example: LEGACY_TERRAN at 2100 m gives 1 × e^-1, about 0.368 atm. Only very negative
        // altitudes overflow here; a result underflowing to 0 is finite and returned.
        double value = pressurePa / 101325.0
                * Math.exp(-altitudeM / scaleHeightM);
        if (Double.isFinite(value)) return value;
        // The same value in logs, capped at Double.MAX_VALUE, so even an altitude of negative
        // infinity yields a finite pressure.
        double logValue = Math.log(pressurePa) - Math.log(101325.0)
                - altitudeM / scaleHeightM;
        return logValue >= Math.log(Double.MAX_VALUE)
                ? Double.MAX_VALUE : Math.exp(logValue);
    }

    /** Ideal-gas density in kg/m³ from pressure, mean mass and temperature. */
    public double densityKgM3(double altitudeM, double localTemperatureK) {
        if (vacuum()) return 0;
        if (!Double.isFinite(localTemperatureK) || localTemperatureK < 1) {
            throw new IllegalArgumentException(
                    "finite positive gas temperature required");
        }
        double pressure = pressureAtm(altitudeM);
        // Ideal gas: ρ = p·M/(R·T). Example: 1 atm, 0.028965 kg/mol and 288.15 K give about 1.225
        // kg/m³.
        double value = pressure * 101325.0
                / (MOLAR_GAS_CONSTANT / meanMolarMassKg * localTemperatureK);
        if (Double.isFinite(value)) return value;
        double logValue = Math.log(pressure) + Math.log(101325.0)
                + Math.log(meanMolarMassKg) - Math.log(MOLAR_GAS_CONSTANT)
                - Math.log(localTemperatureK);
        return logValue >= Math.log(Double.MAX_VALUE)
                ? Double.MAX_VALUE : Math.exp(logValue);
    }

    /**
     * Barometric law using the body's gravitational potential:
     * p(r) = p0 * exp(-m * (Φ(r) - Φ(0)) / (R * T)), isothermal at the
     * profile temperature.
     */
    public double pressureAtm(double altitudeM, BodySurface surface) {
        if (vacuum()) return 0;
        double potential = surface.potentialDifference(0, altitudeM);
        // The exponent is -M·ΔΦ/(R·T) at the profile temperature. A zero exponent, as at the
        // surface, returns the surface pressure without the log round trip.
        double exponent = -meanMolarMassKg * potential
                / MOLAR_GAS_CONSTANT / temperatureK;
        if (exponent == 0) return pressurePa / 101325.0;
        return exponential(Math.log(pressurePa) - Math.log(101325.0)
                + exponent);
    }

    public double pressureAtm(double altitudeM, BodySurface surface,
            double fadeHeightM, double edgeHeightM) {
        if (vacuum()) return 0;
        double taper = Atmosphere.taper(
                fadeHeightM, edgeHeightM, altitudeM);
        // A zero taper returns 0 without evaluating the barometric pressure.
        return taper == 0 ? 0 : pressureAtm(altitudeM, surface) * taper;
    }

    public double densityKgM3(double altitudeM, double localTemperatureK,
            BodySurface surface) {
        return densityAtPressureKgM3(
                pressureAtm(altitudeM, surface), localTemperatureK);
    }

    /** Ideal-gas density for an externally resolved state pressure. */
    public double densityAtPressureKgM3(
            double pressureAtm, double localTemperatureK) {
        // Zero pressure returns 0 before the checks, so the temperature is not validated then;
        // negative or NaN pressure throws.
        if (vacuum() || pressureAtm == 0) return 0;
        if (!Double.isFinite(localTemperatureK)
                || localTemperatureK < 1
                || Double.isNaN(pressureAtm) || pressureAtm < 0) {
            throw new IllegalArgumentException(
                    "positive gas temperature and nonnegative pressure required");
        }
        double value = pressureAtm * 101325.0
                / (MOLAR_GAS_CONSTANT / meanMolarMassKg * localTemperatureK);
        if (Double.isFinite(value)) return value;
        return exponential(Math.log(pressureAtm)
                + Math.log(101325.0) + Math.log(meanMolarMassKg)
                - Math.log(MOLAR_GAS_CONSTANT) - Math.log(localTemperatureK));
    }

    /**
     * Converts a log result back, returning Double.MAX_VALUE instead of infinity when it would
     * overflow.
     */
    private static double exponential(double logValue) {
        return logValue >= Math.log(Double.MAX_VALUE)
                ? Double.MAX_VALUE : Math.exp(logValue);
    }
}
