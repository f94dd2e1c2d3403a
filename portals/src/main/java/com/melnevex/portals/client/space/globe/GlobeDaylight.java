package com.melnevex.portals.client.space.globe;

import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.portals.client.far.FarDaylight;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.core.Holder;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.clock.ClockInstance;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.timeline.Timeline;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

// The globe's daylight over one day: the dimension's sky light factor and colour, read from its own attribute
// timelines at evenly spaced ticks, then put through the lightmap's full-sky response.
public final class GlobeDaylight {

    public static final int SAMPLES = 64;

    static final float DAY = 24000.0f;
    /**
     * 24000 / 64 gives 375 ticks between samples.
     */
    static final float STEP = DAY / SAMPLES;

    private final DayTracks tracks = new DayTracks();
    private final float[] factors = new float[SAMPLES];
    private final float[] colours = new float[3 * SAMPLES];
    private final float[] curve = new float[3 * SAMPLES];

    private @Nullable DimensionType tracksFor;
    private long tracksTick = Long.MIN_VALUE;
    private long tracksDay = Long.MIN_VALUE;

    private float cameraTick;
    private float ticksPerBlock;

    /** The local time of day at the camera, in ticks. */
    public float cameraTick() { return cameraTick; }

    public float ticksPerBlock() { return ticksPerBlock; }

    /** The lit colour at each of the day's samples, three floats per sample. */
    float[] curve() { return curve; }

    void clear() {
        tracksFor = null;
        tracksDay = Long.MIN_VALUE;
        tracksTick = Long.MIN_VALUE;
    }

    // ── Reading ──────────────────────────────────────────────────────────────────────────────────────────────────

    void update(ClientLevel level, LightmapRenderState lightmap, double cameraX) {
        Planet planet = LocalTime.planet(level);
        ticksPerBlock = ticksPerBlock(planet);
        long clock = LocalTime.clockTicks(level);
        double offset = planet == null ? 0.0 : planet.offsetTicks(cameraX);
        cameraTick = cameraTick(clock, offset);

        DimensionType type = level.dimensionType();
        // The start of the camera's local day; the tracks are read again when it, the game tick or the dimension
        // changes.
        long day = Math.floorDiv(clock + (long) Math.floor(offset), (long) DAY) * (long) DAY;
        long tick = level.getGameTime();

        // The game tick is part of the key, so the tracks are read at most once per tick and not
        // every frame.
        if (type != tracksFor || tick != tracksTick || day != tracksDay) {
            tracks.use(type);
            tracks.read(day, level.clockManager(), factors, colours);
            tracksFor = type;
            tracksTick = tick;
            tracksDay = day;
        }

        // The lightmap response is redone every call, as its inputs change each frame without a
        // new read.
        curve(factors, colours, inputs(lightmap), curve);
    }

    static FarDaylight.Inputs inputs(LightmapRenderState state) {
        Vector3fc ambient = state.ambientColor;
        Vector3fc vision = state.nightVisionColor;
        return new FarDaylight.Inputs(
                ambient.x(), ambient.y(), ambient.z(),
                vision.x(), vision.y(), vision.z(),
                state.nightVisionEffectIntensity, state.bossOverlayWorldDarkening,
                state.darknessEffectScale, state.brightness);
    }

    /** Ticks of local time per block for a localTime body; zero when there is no local time. */
    static float ticksPerBlock(@Nullable Planet planet) {
        // A body of width 24000 gives one tick per block, a full day across its width.
        return planet == null || !planet.localTime() ? 0.0f : DAY / planet.width();
    }

    /**
     * The time of day from the clock plus the camera's offset, wrapped into {@code [0, DAY)}.
     */
    static float cameraTick(long clockTicks, double offsetTicks) {
        // The clock is wrapped first so a huge long loses no precision in the double sum; the %
        // can still go negative with a negative offset.
        double tick = (Math.floorMod(clockTicks, (long) DAY) + offsetTicks) % DAY;
        if (tick < 0.0) {
            tick += DAY;
        }
        float t = (float) tick;
        // Float rounding of a value just under DAY can give exactly DAY, which is folded back to
        // 0.
        return t >= DAY ? 0.0f : t;
    }

    // ── What a column asks of the draw ───────────────────────────────────────────────────────────────────────────

    /** A full-sky response to {@code factor} in {@code (r,g,b)}, with the lightmap's darkness tricks. */
    static void fullSky(float factor, float red, float green, float blue, FarDaylight.Inputs in,
                        float[] out, int at) {
        float r = Math.max(in.ambientR(), in.nightVisionR() * in.nightVision());
        float g = Math.max(in.ambientG(), in.nightVisionG() * in.nightVision());
        float b = Math.max(in.ambientB(), in.nightVisionB() * in.nightVision());
        r = r + red * factor;
        g = g + green * factor;
        b = b + blue * factor;
        r = mix(r, r * 0.7f, in.bossDarkening());
        g = mix(g, g * 0.6f, in.bossDarkening());
        b = mix(b, b * 0.6f, in.bossDarkening());
        r = Math.clamp(r - in.darkness(), 0.0f, 1.0f);
        g = Math.clamp(g - in.darkness(), 0.0f, 1.0f);
        b = Math.clamp(b - in.darkness(), 0.0f, 1.0f);

        float max = Math.max(Math.max(r, g), b);
        float scale = 0.0f;
        if (max > 0.0f) {
            float inverted = 1.0f - max;
            // Brightens towards 1 - (1 - max)^4 while keeping the ratio of the channels; e.g. max
            // 0.5 gives scale 1.875.
            scale = (1.0f - inverted * inverted * inverted * inverted) / max;
        }

        out[at] = mix(r, r * scale, in.brightness());
        out[at + 1] = mix(g, g * scale, in.brightness());
        out[at + 2] = mix(b, b * scale, in.brightness());
    }

    static void curve(float[] factors, float[] colours, FarDaylight.Inputs in, float[] curve) {
        for (int i = 0; i < SAMPLES; i++) {
            fullSky(factors[i], colours[3 * i], colours[3 * i + 1], colours[3 * i + 2], in, curve, 3 * i);
        }
    }

    /** The curve at {@code tick}, interpolated between samples and wrapping round the day. */
    static void sample(float[] curve, float tick, float[] out) {
        float s = fract(tick / DAY) * SAMPLES;
        float i = (float) Math.floor(s);
        // The mask wraps index 64 back to 0 and relies on SAMPLES being a power of two.
        int a = (int) i & (SAMPLES - 1);
        int b = (a + 1) & (SAMPLES - 1);
        float f = s - i;
        for (int c = 0; c < 3; c++) {
            out[c] = mix(curve[3 * a + c], curve[3 * b + c], f);
        }
    }

    private static float fract(float v) {
        return v - (float) Math.floor(v);
    }

    private static float mix(float a, float b, float t) {
        return a * (1.0f - t) + b * t;
    }

    // ── Reading the dimension's own tracks ───────────────────────────────────────────────────────────────────────

    /**
     * The dimension's sky light factor and colour tracks. Timelines on the dimension's own clock whose period is a
     * whole number of days are read at any chosen tick through a fixed clock; the others read the live clocks.
     */
    static final class DayTracks {

        private final FixedClock fixed = new FixedClock();
        private final ClockManager fixedClocks = definition -> fixed;
        private @Nullable ClockManager live;
        private final ClockManager liveClocks = definition -> Objects.requireNonNull(live, "live clocks")
                .getInstance(definition);

        private @Nullable DimensionType type;
        private float factorBase;
        private @Nullable Vector3fc colourBase;
        private final List<EnvironmentAttributeLayer.TimeBased<Float>> factor = new ArrayList<>();
        private final List<EnvironmentAttributeLayer.TimeBased<Vector3fc>> colour = new ArrayList<>();
        private int cacheTick;

        void use(DimensionType dimension) {
            // Samplers are rebuilt only when the dimension changes.
            if (dimension == type) {
                return;
            }
            use(dimension.attributes(), dimension.timelines(), dimension.defaultClock());
            type = dimension;
        }

        /**
         * Reads the base values from the attributes and builds a sampler for each timeline that carries them.
         */
        void use(
                EnvironmentAttributeMap attributes,
                Iterable<Holder<Timeline>> timelines,
                Optional<Holder<WorldClock>> clock) {
            // Cleared until the build finishes, so a throw here leaves no half-built dimension
            // looking current.
            type = null;
            factorBase = attributes.applyModifier(EnvironmentAttributes.SKY_LIGHT_FACTOR, EnvironmentAttributes.SKY_LIGHT_FACTOR.defaultValue());
            colourBase = attributes.applyModifier(EnvironmentAttributes.SKY_LIGHT_COLOR, EnvironmentAttributes.SKY_LIGHT_COLOR.defaultValue());
            samplers(timelines, clock, EnvironmentAttributes.SKY_LIGHT_FACTOR, factor);
            samplers(timelines, clock, EnvironmentAttributes.SKY_LIGHT_COLOR, colour);
        }

        private <V> void samplers(
                Iterable<Holder<Timeline>> timelines,
                Optional<Holder<WorldClock>> own,
                EnvironmentAttribute<V> attribute,
                List<EnvironmentAttributeLayer.TimeBased<V>> out) {
            out.clear();
            for (Holder<Timeline> holder : timelines) {
                Timeline timeline = holder.value();
                if (!timeline.attributes().contains(attribute)) {
                    continue;
                }
                boolean daily = own.isPresent() && daily(timeline, own.get());
                // A daily timeline can be read at any tick through the fixed clock; others can
                // only follow the live clocks and so read the present.
                out.add(timeline.createTrackSampler(attribute, daily ? fixedClocks : liveClocks));
            }
        }

        static boolean daily(Timeline timeline, Holder<WorldClock> clock) {
            return timeline.clock().equals(clock)
                    && timeline.periodTicks().map(period -> period % (int) DAY == 0).orElse(false);
        }

        float factorAt(long ticks, ClockManager clocks) {
            return value(EnvironmentAttributes.SKY_LIGHT_FACTOR, factorBase, factor, ticks, clocks);
        }

        Vector3fc colourAt(long ticks, ClockManager clocks) {
            return value(EnvironmentAttributes.SKY_LIGHT_COLOR,
                    Objects.requireNonNull(colourBase, "no dimension read"), colour, ticks, clocks);
        }

        private <V> V value(
                EnvironmentAttribute<V> attribute, V base, List<EnvironmentAttributeLayer.TimeBased<V>> layers,
                long ticks, ClockManager clocks) {
            fixed.ticks = ticks;
            // The live clocks are lent only for this call and dropped in finally, so the sampler
            // never keeps a stale manager.
            live = clocks;
            try {
                V value = base;
                for (EnvironmentAttributeLayer.TimeBased<V> layer : layers) {
                    // A fresh cache tick for every call, so no layer answers from an earlier read.
                    value = layer.applyTimeBased(value, ++cacheTick);
                }
                return attribute.sanitizeValue(value);
            } finally {
                live = null;
            }
        }

        void read(long dayStart, ClockManager clocks, float[] factors, float[] colours) {
            for (int i = 0; i < SAMPLES; i++) {
                // Rounded, so sample i sits at dayStart + round(i * 375), exact here since 375 is
                // whole.
                long ticks = dayStart + Math.round(i * STEP);
                factors[i] = factorAt(ticks, clocks);
                Vector3fc c = colourAt(ticks, clocks);
                colours[3 * i] = c.x();
                colours[3 * i + 1] = c.y();
                colours[3 * i + 2] = c.z();
            }
        }
    }

    /**
     * A clock that holds still at a chosen tick.
     */
    private static final class FixedClock implements ClockInstance {
        long ticks;

        public long totalTicks() { return ticks; }
        public float partialTick() { return 0.0f; }
        @Override public float rate() { return 1.0f; }
        @Override public boolean isPaused() { return false; }
    }
}
