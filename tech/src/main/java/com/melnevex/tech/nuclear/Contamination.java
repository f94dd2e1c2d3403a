package com.melnevex.tech.nuclear;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;

/**
 * Reported contamination spots of one level, saved with the level and re-announced to
 * {@link Radiation} while they decay.
 *
 * <p>Bounded: at most {@code MAX_SPOTS} spots are kept, oldest dropped first, and spots that have
 * decayed below 1e-7 Sv/h are removed.
 */
public final class Contamination extends SavedData {

    /** One reported source, decaying from {@code laidAt} with its half-life. */
    public record Spot(BlockPos pos, int size, double svhAt1m, int range, long laidAt, long halfLifeTicks) {

        /**
         * Old saves without size, range or half_life load as 0, 16 and 24000 ticks.
         */
        static final Codec<Spot> CODEC =
                RecordCodecBuilder.create(i -> i.group(
                                BlockPos.CODEC.fieldOf("pos").forGetter(Spot::pos),
                                Codec.INT.optionalFieldOf("size", 0).forGetter(Spot::size),
                                Codec.DOUBLE.fieldOf("svh").forGetter(Spot::svhAt1m),
                                Codec.INT.optionalFieldOf("range", 16).forGetter(Spot::range),
                                Codec.LONG.fieldOf("laid_at").forGetter(Spot::laidAt),
                                Codec.LONG
                                        .optionalFieldOf("half_life", 24000L)
                                        .forGetter(Spot::halfLifeTicks))
                        .apply(i, Spot::new));

        /** {@code svhAt1m · 0.5^(age/half_life)}. */
        public double svhAt(long now) {
            // The age is clamped at zero, so a spot laid after now never reads above svhAt1m. The
            // half-life is floored at 1 so it cannot divide by zero.
            final double age = Math.max(0L, now - laidAt);
            // Example: 1.0 Sv/h at an age of two half-lives gives 0.25 Sv/h.
            return svhAt1m * Math.pow(0.5, age / Math.max(1L, halfLifeTicks));
        }

        AABB box() {
            return new AABB(pos).inflate(size);
        }
    }

    private static final Codec<Contamination> CODEC =
            RecordCodecBuilder.create(i -> i.group(Spot.CODEC
                            .listOf()
                            .optionalFieldOf("spots", List.of())
                            .forGetter(c -> List.copyOf(c.spots)))
                    .apply(i, Contamination::new));

    public static final SavedDataType<Contamination> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("melnevex_tech", "contamination"),
                    Contamination::new,
                    CODEC);

    /** Oldest spots drop once more than this many are held. */
    static final int MAX_SPOTS = 512;

    private final List<Spot> spots = new ArrayList<>();

    public Contamination() {}

    private Contamination(List<Spot> spots) {
        this.spots.addAll(spots);
    }

    public static Contamination of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Oldest spots fall off the front. */
    public void add(Spot spot) {
        spots.add(spot);
        while (spots.size() > MAX_SPOTS) spots.removeFirst();
        setDirty();
    }

    public List<Spot> spots() {
        return List.copyOf(spots);
    }

    /** Prune decayed spots and re-announce the rest. */
    static void hold(ServerLevel level) {
        final var data = Contamination.of(level);
        if (data.spots.isEmpty()) return;
        final long now = level.getGameTime();
        // Pruned before re-announcing, so decayed spots are never passed to Radiation.
        if (data.spots.removeIf(s -> s.svhAt(now) < 1e-7)) data.setDirty();
        for (int i = 0; i < data.spots.size(); i++) {
            final var s = data.spots.get(i);
            // The key depends on the list index, so a pruned or dropped spot changes the keys of
            // every spot after it.
            Radiation.hold(
                    level, key(s, i), s.box(), s.svhAt(now), s.range(), Radiation.Kind.FALLOUT, s.pos());
        }
    }

    private static long key(Spot s, int i) {
        // The 0x7f high byte sets these keys apart from other keys in the same Radiation
        // namespace.
        return (0x7fL << 56) ^ (s.pos().asLong() * 31 + i);
    }
}
