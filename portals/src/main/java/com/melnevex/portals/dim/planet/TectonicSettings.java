package com.melnevex.portals.dim.planet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Plate counts for a planet: how many plates in total, and how many of them
 * are reserved continental and oceanic; the rest are mixed.
 *
 * <p>Counts are clamped so the reservations always fit inside the total.
 * {@link #DISABLED} places no plates at all.
 */
public record TectonicSettings(int total, int continental, int oceanic) {
    /** Upper bound on the plate count. */
    public static final int MAX_PLATES = 32;

    public static final TectonicSettings DISABLED = new TectonicSettings(0, 0, 0);

    /** Eight plates: two continental, three oceanic, three mixed. */
    public static final TectonicSettings DEFAULT = new TectonicSettings(8, 2, 3);

    public static final Codec<TectonicSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    Codec.intRange(0, MAX_PLATES).fieldOf("total").forGetter(TectonicSettings::total),
                    Codec.intRange(0, MAX_PLATES).fieldOf("continental").forGetter(TectonicSettings::continental),
                    Codec.intRange(0, MAX_PLATES).fieldOf("oceanic").forGetter(TectonicSettings::oceanic))
            .apply(instance, TectonicSettings::new));

    /**
     * Clamping in order keeps continental within total and oceanic within what continental leaves,
     * so mixed() is never negative.
     */
    public TectonicSettings {
        total = Math.clamp(total, 0, MAX_PLATES);
        continental = Math.clamp(continental, 0, total);
        oceanic = Math.clamp(oceanic, 0, total - continental);
    }

    /** Plates left after the continental and oceanic reservations. */
    public int mixed() {
        return total - continental - oceanic;
    }

    public boolean enabled() {
        return total > 0;
    }

    /**
     * The most plates a map of this footprint can hold: one per 32x32 area,
     * ranging from two up to {@link #MAX_PLATES}.
     */
    public static int maxFor(int sizeX, int sizeZ) {
        // Uses long so large footprints don't overflow; e.g. 256x256 gives 64, clamped to 32, and
        // tiny maps still get 2.
        return (int) Math.clamp((long) sizeX * sizeZ / 1024L, 2, MAX_PLATES);
    }

    /** These counts clamped to a footprint. */
    public TectonicSettings clamp(int sizeX, int sizeZ) {
        return withTotal(Math.min(total, maxFor(sizeX, sizeZ)));
    }

    /** A new total, shrinking the reservations proportionally when the total shrinks. */
    public TectonicSettings withTotal(int count) {
        int next = Math.clamp(count, 0, MAX_PLATES);
        if (next < total && total != 0) {
            // Proportional shrink, e.g. 8 plates with 2/3 down to 4 gives 1 continental and min(3,
            // round 1.5 = 2) oceanic; the min stops rounding pushing the pair past the total.
            int c = (int) Math.round(continental * (double) next / total);
            int o = Math.min(next - c, (int) Math.round(oceanic * (double) next / total));
            return new TectonicSettings(next, c, o);
        }
        return new TectonicSettings(next, continental, oceanic);
    }

    /** A new continental reservation, keeping the oceanic count where room allows. */
    public TectonicSettings withContinental(int count) {
        int c = Math.clamp(count, 0, total);
        return new TectonicSettings(total, c, Math.min(oceanic, total - c));
    }

    /** A new oceanic reservation, keeping the continental count where room allows. */
    public TectonicSettings withOceanic(int count) {
        int o = Math.clamp(count, 0, total);
        return new TectonicSettings(total, Math.min(continental, total - o), o);
    }

    /**
     * A new mixed count, sharing the remaining room between continental and
     * oceanic proportionally, or evenly when neither is reserved.
     */
    public TectonicSettings withMixed(int count) {
        int remaining = total - Math.clamp(count, 0, total);
        int fixed = continental + oceanic;
        // Continental takes its rounded share and oceanic the rest, so the pair always sums to the
        // remaining room; e.g. 2/3 with 3 remaining gives 1 and 2.
        int c = fixed == 0 ? remaining / 2 : (int) Math.round(continental * (double) remaining / fixed);
        return new TectonicSettings(total, c, remaining - c);
    }
}
