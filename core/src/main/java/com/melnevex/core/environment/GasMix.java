package com.melnevex.core.environment;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

/**
 * The volume fractions of the gases in a space; they must not be negative and
 * must sum to one.
 *
 * <p>Methane is explosive between {@link #METHANE_LEL} and {@link #METHANE_UEL}
 * when there is at least {@link #BURNS_ABOVE_OXYGEN} oxygen; the
 * stoichiometric mixture sits at {@link #METHANE_STOICHIOMETRIC} methane.
 */
public record GasMix(
        double oxygen,
        double nitrogen,
        double methane,
        /** Volume fraction of CO₂. */
        double carbonDioxide,
        /** Volume fraction of CO, which burning methane makes alongside CO₂ ({@link #burned}). */
        double carbonMonoxide,
        /** Volume fraction of H₂S. */
        double hydrogenSulfide) {
    public static final double METHANE_LEL = 0.05;
    public static final double METHANE_UEL = 0.15;
    public static final double METHANE_STOICHIOMETRIC = 0.095;
    /** The least oxygen fraction with which a methane mix counts as explosive. */
    public static final double BURNS_ABOVE_OXYGEN = 0.12;

    public static final double FLAME_OUT_OXYGEN = 0.165;
    /** The CO₂ fraction of ordinary air. */
    public static final double AIR_CO2 = 0.0004;

    public static final GasMix AIR = new GasMix(0.2095, 0.7901, 0.0, AIR_CO2);
    public static final GasMix METHANE = new GasMix(0.0, 0.0, 1.0, 0.0);

    /** One part per million, as a fraction. */
    public static final double PPM = 1e-6;

    public GasMix {
        if (oxygen < 0.0 || nitrogen < 0.0 || methane < 0.0 || carbonDioxide < 0.0
                || carbonMonoxide < 0.0 || hydrogenSulfide < 0.0) {
            throw new IllegalArgumentException("a gas fraction below zero: " + oxygen + ", " + nitrogen + ", "
                    + methane + ", " + carbonDioxide + ", " + carbonMonoxide + ", " + hydrogenSulfide);
        }
        double sum = oxygen + nitrogen + methane + carbonDioxide + carbonMonoxide + hydrogenSulfide;
        // Rounding and float transport leave small errors, so the sum is allowed within one part
        // per million of one.
        if (Math.abs(sum - 1.0) > 1e-6) {
            throw new IllegalArgumentException("gas fractions sum to " + sum + ", not 1");
        }
    }

    public GasMix(double oxygen, double nitrogen, double methane, double carbonDioxide) {
        this(oxygen, nitrogen, methane, carbonDioxide, 0.0, 0.0);
    }

    /**
     * @param oxygen the oxygen fraction
     * @param methane the methane fraction
     * @param carbonDioxide the carbon-dioxide fraction
     * @return a fully-specified mix; nitrogen is the balance
     */
    public static GasMix of(double oxygen, double methane, double carbonDioxide) {
        // Nitrogen is the balance, so oxygen, methane and CO₂ together above one make nitrogen
        // negative and the constructor throws.
        return new GasMix(oxygen, 1.0 - oxygen - methane - carbonDioxide, methane, carbonDioxide);
    }

    /**
     * A mix with every gas named but nitrogen, which is the balance. Each
     * fraction is clamped at zero; when together they claim more than the
     * whole, the first four are scaled down to fit and hydrogen sulfide takes
     * what remains.
     */
    public static GasMix of(double oxygen, double methane, double carbonDioxide,
                            double carbonMonoxide, double hydrogenSulfide) {
        double o = Math.max(0.0, oxygen);
        double ch = Math.max(0.0, methane);
        double co2 = Math.max(0.0, carbonDioxide);
        double co = Math.max(0.0, carbonMonoxide);
        double h2s = Math.max(0.0, hydrogenSulfide);
        // The fractions other than nitrogen; nitrogen is what is left of one.
        double spoiled = o + ch + co2 + co + h2s;
        if (spoiled > 1.0) {
            // Scaled by the whole claim, e.g. o 0.6, ch 0.6 (sum 1.2) become 0.5 and 0.5; H₂S then
            // gets the remainder, clamped at zero against rounding.
            o /= spoiled; ch /= spoiled; co2 /= spoiled; co /= spoiled;
            return new GasMix(o, 0.0, ch, co2, co, Math.max(0.0, 1.0 - o - ch - co2 - co));
        }
        return new GasMix(o, 1.0 - spoiled, ch, co2, co, h2s);
    }

    /** Partial-pressure oxygen (kPa) at a given pressure. */
    public double oxygenKpa(double pressureKpa) {
        return oxygen * pressureKpa;
    }

    /**
     * True if this mix sits inside the methane explosive band with enough
     * oxygen to carry it.
     */
    public boolean explosive() {
        return methane >= METHANE_LEL && methane <= METHANE_UEL && oxygen >= BURNS_ABOVE_OXYGEN;
    }

    /**
     * True if this mix is close enough to ordinary air: next to no methane,
     * CO or H₂S, and oxygen and CO₂ near the air's.
     */
    public boolean ordinary() {
        return methane < 0.0001
                && carbonDioxide < 0.002
                && Math.abs(oxygen - AIR.oxygen) < 0.002
                && carbonMonoxide < 5 * PPM
                && hydrogenSulfide < 5e-7;
    }

    /**
     * This gas after mixing with {@code other}: {@code share}, clamped to
     * [0, 1], is the part of {@code other} in the result.
     */
    public GasMix mixedWith(GasMix other, double share) {
        // share 0.25 gives three parts of this gas to one of other.
        double k = Math.clamp(share, 0.0, 1.0);
        double keep = 1.0 - k;
        return of(oxygen * keep + other.oxygen * k,
                methane * keep + other.methane * k,
                carbonDioxide * keep + other.carbonDioxide * k,
                carbonMonoxide * keep + other.carbonMonoxide * k,
                hydrogenSulfide * keep + other.hydrogenSulfide * k);
    }

    /**
     * This gas with the light methane scaled by {@code light} and the heavy
     * CO₂ and H₂S scaled by {@code heavy}. Oxygen takes what is left, in the
     * proportion it had to nitrogen, or none when nothing is left.
     */
    public GasMix layered(double light, double heavy) {
        double m = methane * Math.max(0.0, light);
        double c = carbonDioxide * Math.max(0.0, heavy);
        double h = hydrogenSulfide * Math.max(0.0, heavy);
        // CO is neither light nor heavy here, so it keeps its fraction.
        double rest = 1.0 - m - c - h - carbonMonoxide;
        double diluent = oxygen + nitrogen;
        // With no room left or no oxygen and nitrogen to share it by, oxygen is zero and of()
        // scales the rest to fit.
        if (rest <= 0.0 || diluent <= 0.0) {
            return of(0.0, m, c, carbonMonoxide, h);
        }
        return of(oxygen / diluent * rest, m, c, carbonMonoxide, h);
    }

    /**
     * This mix after its methane burns as far as the oxygen allows. The richer
     * the methane, the larger the share (2% to 60%) that burns only to CO;
     * complete burning takes two oxygen per methane, burning to CO one and a
     * half. The result is renormalised to sum to one.
     */
    public GasMix burned() {
        if (methane <= 0.0) return this;
        // At the stoichiometric 0.095 methane this is 0.02 + 0.15 = 0.17 burning to CO; the share
        // reaches its 0.6 cap near 0.28 methane.
        double coFraction = Math.clamp(0.02 + 0.15 * methane / METHANE_STOICHIOMETRIC, 0.02, 0.6);
        // Oxygen per methane burnt, blended by the CO share: with coFraction 0.17, 0.83 × 2 + 0.17
        // × 1.5 = 1.915.
        double asked = (1.0 - coFraction) * 2.0 + coFraction * 1.5;
        // Burning stops when methane or oxygen runs out, whichever is first.
        double burnt = Math.min(methane, oxygen / asked);
        double o2 = Math.max(0.0, oxygen - burnt * asked);
        double ch4 = methane - burnt;
        double co2 = carbonDioxide + burnt * (1.0 - coFraction);
        double co = carbonMonoxide + burnt * coFraction;
        // Burning changes the total volume, so fractions are divided by the new total before
        // rebuilding.
        double total = o2 + nitrogen + ch4 + co2 + co + hydrogenSulfide;
        return of(o2 / total, ch4 / total, co2 / total, co / total, hydrogenSulfide / total);
    }

    /**
     * This mix with oxygen, methane and CO₂ rounded to 1e-4 and CO and H₂S to
     * one ppm; air stays {@link #AIR}.
     */
    public GasMix rounded() {
        // Returns the shared AIR so the codecs' equals(AIR) checks keep sending it as one boolean.
        if (equals(AIR)) return AIR;
        return of(round(oxygen, 1e4), round(methane, 1e4),
                round(carbonDioxide, 1e4), round(carbonMonoxide, 1e6),
                round(hydrogenSulfide, 1e6));
    }

    private static double round(double v, double per) {
        return Math.round(v * per) / per;
    }

    /** A fraction in parts per million. */
    public static double ppm(double fraction) {
        return fraction / PPM;
    }

    /**
     * Ordinary air crosses as a single boolean; any other mix as five floats,
     * with nitrogen rebuilt as the balance.
     */
    public static final StreamCodec<ByteBuf, GasMix> STREAM_CODEC = StreamCodec.of(
            (buf, g) -> {
                // Only an exact equal of AIR takes the short form; near-air mixes go as five
                // floats.
                boolean air = g.equals(AIR);
                buf.writeBoolean(air);
                if (air) return;
                // Floats lose precision, so the decoded mix may differ slightly; of() rebuilds
                // nitrogen and absorbs the error.
                buf.writeFloat((float) g.oxygen);
                buf.writeFloat((float) g.methane);
                buf.writeFloat((float) g.carbonDioxide);
                buf.writeFloat((float) g.carbonMonoxide);
                buf.writeFloat((float) g.hydrogenSulfide);
            },
            buf -> buf.readBoolean()
                    ? GasMix.AIR
                    : GasMix.of(buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat()));
}
