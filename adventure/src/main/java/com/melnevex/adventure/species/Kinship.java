package com.melnevex.adventure.species;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * How a people regard the other.
 *
 * <p>Stored as a float pull per species, clamped to 0..{@link #MAX}.
 */
public record Kinship(float[] pull) {

    /** The most regard one people can hold for another. */
    public static final float MAX = 100.0f;

    /**
     * Every pull is zero, so strongest() on it returns null.
     */
    public static final Kinship NONE = new Kinship(new float[Species.COUNT]);

    /**
     * The array is copied, so later changes to the caller's array cannot reach it; longer input is
     * cut to COUNT, shorter is padded with zero, and each pull is clamped to 0..MAX.
     */
    public Kinship {
        float[] copy = new float[Species.COUNT];
        for (int i = 0; i < Species.COUNT && i < pull.length; i++) {
            copy[i] = Math.clamp(pull[i], 0, MAX);
        }
        pull = copy;
    }

    /** Persisted by species id. */
    public static final MapCodec<Kinship> MAP_CODEC =
        Codec.unboundedMap(Codec.STRING, Codec.FLOAT).xmap(Kinship::fromMap, Kinship::toMap).fieldOf("pull");

    /**
     * Sent as a list of at most 64 floats in species order; the constructor fits the length to
     * COUNT.
     */
    public static final StreamCodec<ByteBuf, Kinship> STREAM_CODEC = ByteBufCodecs.FLOAT.apply(
        ByteBufCodecs.list(64)).map(l -> {
            float[] p = new float[l.size()];
            for (int i = 0; i < p.length; i++) p[i] = l.get(i);
            return new Kinship(p);
        },
        k -> {
            Float[] boxed = new Float[k.pull.length];
            for (int i = 0; i < boxed.length; i++) boxed[i] = k.pull[i];
            return List.of(boxed);
        }
    );

    /**
     * Unknown species ids are dropped, and any missing species stays 0.
     */
    private static Kinship fromMap(Map<String, Float> map) {
        float[] p = new float[Species.COUNT];
        map.forEach((id, v) -> {
            Species s = Species.byId(id);
            if (s != null) p[s.ordinal()] = v;
        });
        return new Kinship(p);
    }

    /**
     * Zero pulls are left out, and fromMap restores them as zero.
     */
    private Map<String, Float> toMap() {
        Map<String, Float> map = new HashMap<>();
        for (var s : Species.VALUES) if (pull[s.ordinal()] > 0) {
            map.put(s.id(), pull[s.ordinal()]);
        }
        return map;
    }

    /** The pull toward {@code s}. */
    public float pull(Species s) {
        return pull[s.ordinal()];
    }

    /** This kinship with {@code amount} added to the pull toward {@code s}. */
    public Kinship plus(Species s, float amount) {
        // The result is clamped again, so adding past MAX stops at 100 and a negative amount stops
        // at 0.
        float[] next = pull.clone();
        next[s.ordinal()] += amount;
        return new Kinship(next);
    }

    /** The species whose pull carries you in most, or null if you have no kinship with any. */
    public Species strongest() {
        Species best = null;
        // Starting at 0 means an all-zero kinship gives null, and on a tie the earlier species in
        // VALUES wins.
        float most = 0;
        for (var s : Species.VALUES) {
            if (pull[s.ordinal()] > most) {
                most = pull[s.ordinal()];
                best = s;
            }
        }
        return best;
    }

    /** How many thirds of {@link #MAX} the pull toward {@code s} fills, at most 3. */
    public int prints(Species s) {
        // Each third is 33.33, so a pull of 66 gives 1 and 100 gives 3.
        return Math.min(3, (int) (pull[s.ordinal()] / (MAX / 3)));
    }

    @Override
    public boolean equals(Object o) {
        // Compared by content, since the default record equality would compare the arrays by
        // reference.
        return o instanceof Kinship k && Arrays.equals(k.pull, pull);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(pull);
    }
}
