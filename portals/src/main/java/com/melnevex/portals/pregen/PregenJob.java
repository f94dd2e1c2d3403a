/*
 * Holds the saved pregeneration state of one planet: its fixed placement (dimension, center, area
 * and tile period) and its changing progress counters, run state, operator and active time. Jobs
 * are either made fresh by start or rebuilt from saved data by CODEC, both through the private
 * constructor. The mutable fields are package-private, so other classes in the package update them
 * directly and only read access is public.
 */
package com.melnevex.portals.pregen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/**
 * The state of one planet's pregeneration, serialized through {@link #CODEC}.
 *
 * <p>{@code watermark} is the count of spiral steps decided so far.
 *
 * <p>{@code tile_x}/{@code tile_z} are the folding period of the tile (see {@link Spiral.Area});
 * 0 for a finite tour, see {@link #loops()}.
 */
public final class PregenJob {

    public enum State {
        RUNNING,
        PAUSED,
        DONE;

        /**
         * Names are written in lower case and read back case-insensitively by upper-casing them
         * first; an unknown name makes valueOf throw.
         */
        static final Codec<State> CODEC = Codec.STRING.xmap(
                name -> State.valueOf(name.toUpperCase(Locale.ROOT)),
                state -> state.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Stores the four bounds of a Spiral.Area and rebuilds it through its constructor in the same
     * order.
     */
    static final Codec<Spiral.Area> AREA_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("low_x").forGetter(Spiral.Area::lowX),
            Codec.INT.fieldOf("high_x").forGetter(Spiral.Area::highX),
            Codec.INT.fieldOf("low_z").forGetter(Spiral.Area::lowZ),
            Codec.INT.fieldOf("high_z").forGetter(Spiral.Area::highZ)
    ).apply(instance, Spiral.Area::new));

    /**
     * The optional fields decode to 0, or to no operator, when they are absent, so a job saved
     * without them restarts its counters at zero and does not loop; dimension, center, area,
     * watermark and state must be present.
     */
    public static final Codec<PregenJob> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("dimension").forGetter(j -> j.dimension),
            Codec.INT.fieldOf("center_x").forGetter(j -> j.centerX),
            Codec.INT.fieldOf("center_z").forGetter(j -> j.centerZ),
            AREA_CODEC.fieldOf("area").forGetter(j -> j.area),
            Codec.INT.optionalFieldOf("tile_x", 0).forGetter(j -> j.tileX),
            Codec.INT.optionalFieldOf("tile_z", 0).forGetter(j -> j.tileZ),
            Codec.LONG.fieldOf("watermark").forGetter(j -> j.watermark),
            Codec.LONG.optionalFieldOf("generated", 0L).forGetter(j -> j.generated),
            Codec.LONG.optionalFieldOf("skipped", 0L).forGetter(j -> j.skipped),
            Codec.LONG.optionalFieldOf("failed", 0L).forGetter(j -> j.failed),
            State.CODEC.fieldOf("state").forGetter(j -> j.state),
            UUIDUtil.STRING_CODEC.optionalFieldOf("operator").forGetter(j -> Optional.ofNullable(j.operator)),
            Codec.LONG.optionalFieldOf("active_ms", 0L).forGetter(j -> j.activeMillis)
    ).apply(instance, PregenJob::new));

    final Identifier dimension;
    final int centerX;
    final int centerZ;
    final Spiral.Area area;
    final int tileX;
    final int tileZ;

    /**
     * These change as the run progresses and are written back through CODEC.
     */
    long watermark;
    long generated;
    long skipped;
    long failed;
    State state;
    UUID operator;
    /** Milliseconds this job has spent running, saved with the job. */
    long activeMillis;

    /**
     * The parameter order must match the field order in CODEC's group, because apply passes the
     * decoded values positionally.
     */
    private PregenJob(Identifier dimension, int centerX, int centerZ, Spiral.Area area, int tileX, int tileZ,
                      long watermark, long generated, long skipped, long failed, State state,
                      Optional<UUID> operator, long activeMillis) {
        this.dimension = dimension;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.area = area;
        this.tileX = tileX;
        this.tileZ = tileZ;
        this.watermark = watermark;
        this.generated = generated;
        this.skipped = skipped;
        this.failed = failed;
        this.state = state;
        this.operator = operator.orElse(null);
        this.activeMillis = activeMillis;
    }

    /** A fresh, running job with all counters at zero. */
    public static PregenJob start(Identifier dimension, int centerX, int centerZ, Spiral.Area area, int tileX, int tileZ, UUID operator) {
        // The watermark and every counter start at 0, and a null operator is stored as absent.
        return new PregenJob(dimension, centerX, centerZ, area, tileX, tileZ, 0, 0, 0, 0,
                State.RUNNING, Optional.ofNullable(operator), 0);
    }

    public Identifier dimension() { return dimension; }
    public State state() { return state; }
    public Spiral.Area area() { return area; }
    /**
     * Comes from the area alone, so it stays fixed no matter how far the watermark has advanced.
     */
    public long total() { return area.count(); }
    public long generated() { return generated; }
    public long skipped() { return skipped; }
    public long failed() { return failed; }
    /**
     * Both periods must be positive; a zero on either axis makes the tour finite.
     */
    public boolean loops() { return tileX > 0 && tileZ > 0; }
}
