package com.melnevex.portals.swell;

import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.Sea;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/**
 * How the field is driven: what the weather asks of the model, how that answer is read across a
 * world, and where the sea keeps its memory.
 *
 * <p>The model in {@link SwellField} draws a spectrum it is <em>handed</em>; this class does the
 * handing. Every question about the sea reads the same wave because the memory behind it is one
 * instance per level, held weakly.
 */
public final class SeaStates {

    private SeaStates() {}

    /** Blocks per texel: one weather reading per 256×256 blocks. */
    public static final int TEXEL = 256;
    /** Ticks per weather step. */
    public static final int STEP_TICKS = 100;

    /** Significant height and period at no wind and at full wind. */
    static final float HS_CALM = 0.15f;
    /**
     * Example: at wind 0.5 Hs is 0.15 + 0.75·0.25 = 0.3375 and the period is 6.25.
     */
    static final float HS_GALE = 0.90f;
    static final float PERIOD_CALM = 5f;
    static final float PERIOD_GALE = 7.5f;

    /**
     * Turn the wind into a state.
     *
     * <p>Height grows with the square of the wind, the period linearly with it, and the direction is
     * the wind's.
     */
    public static Sea.State fromWind(float wind, float windX, float windZ) {
        float w = Math.clamp(wind, 0f, 1f);
        float length = (float) Math.hypot(windX, windZ);
        // With no usable wind direction the sea runs along +x, not in a random direction.
        float ux = length > 1e-6f ? windX / length : 1f;
        float uz = length > 1e-6f ? windZ / length : 0f;
        return new Sea.State(HS_CALM + (HS_GALE - HS_CALM) * w * w,
                        PERIOD_CALM + (PERIOD_GALE - PERIOD_CALM) * w,
                        ux, uz);
    }

    /** The sea state at a column, in block coordinates. */
    @FunctionalInterface
    public interface Source {
        Sea.State at(double x, double z, long tick);
    }

    /**
     * The sea state at a column: an installed source first, then the local weather, then the
     * level's rain.
     */
    public static Sea.State state(Level level, double x, double z, long tick) {
        // An installed source may return null for some columns; the weather fallbacks then apply.
        var source = Sea.states().orElse(null);
        var state = source == null ? null : source.at(level, x, z, tick);
        if (state != null) return state;
        var weather = LocalWeather.of(level, x, z);
        if (weather != null) return fromWind(weather.wind(), weather.windX(), weather.windZ());
        // A dimension without weather: nothing is blowing, the sea is still.
        if (!level.canHaveWeather()) return fromWind(0, 1, 0);
        float rain = level.getRainLevel(1f);
        // Even with no rain the wind reads 0.2, and a full storm reaches 0.8, never gale.
        return fromWind(0.2f + rain * 0.6f, 1f, 0f);
    }

    /** A texel's reading with when it was computed, so that it can be carried rather than recomputed. */
    private static final class Texel {
        /**
         * Long.MIN_VALUE can never equal a real step, so a new texel is always filled on first
         * use.
         */
        long step = Long.MIN_VALUE, used;
        float[] previous, current; // amplitudes at neighbouring steps
        Sea.State state = Sea.State.CALM;
    }

    /**
     * The sea's memory for a world, by texel.
     *
     * <p>Each texel holds the amplitudes of its current and previous weather step and blends between
     * them, so the sea never jumps while the weather is read once per texel and step. Texels no one
     * asks about are forgotten.
     */
    public static final class Memory {
        private final Long2ObjectOpenHashMap<Texel> texels = new Long2ObjectOpenHashMap<>();
        /** Cached openness of water cells. */
        final SwellShore.OpennessCache openness = new SwellShore.OpennessCache(10 * 20L);

        private Texel texel(Source source, int i, int j, double ticks, com.melnevex.portals.swell.SwellField.Table table) {
            // The mask keeps negative j from overwriting the high half that holds i.
            long key = (long) i << 32 ^ j & 0xffffffffL;
            var t = texels.get(key);
            long step = (long) Math.floor(ticks / STEP_TICKS);
            if (t == null) {
                // Keep the map bounded before adding another texel.
                if (texels.size() > 8192) prune(step);
                t = new Texel();
                texels.put(key, t);
            }
            t.used = step;
            if (t.step != step) {
                var state = source.at((i + 0.5) * TEXEL, (j + 0.5) * TEXEL, (long) Math.floor(ticks));
                float[] amplitudes = com.melnevex.portals.swell.SwellField.amplitudes(state, table);
                // If the previous step was missed, both spectra match, so the blend holds steady
                // instead of sliding from stale values.
                t.previous = t.step == step - 1 ? t.current : amplitudes;
                t.current = amplitudes;
                t.state = state;
                t.step = step;
            }
            return t;
        }

        private void prune(long step) {
            // Drop texels nobody has asked about for more than 20 steps.
            texels.long2ObjectEntrySet().removeIf(e -> step - e.getValue().used > 20);
            // If that was not enough, clear everything: each texel is simply recomputed when asked.
            if (texels.size() > 8192) texels.clear();
        }

        /** The blended spectrum of one texel. */
        public float[] texelAmplitudes(Source source, int i, int j, double ticks, com.melnevex.portals.swell.SwellField.Table table) {
            return blend(texel(source, i, j, ticks, table), ticks);
        }

        /**
         * The amplitudes a column floats on: the spectra of the four surrounding texels, interpolated
         * bilinearly between their centres.
         */
        public float[] amplitudes(Source source, double x, double z, double ticks, com.melnevex.portals.swell.SwellField.Table table) {
            // The 0.5 shift puts texel centres on whole grid values, so fx = 0 at a centre reads
            // that texel alone.
            double gx = x / TEXEL - 0.5, gz = z / TEXEL - 0.5;
            int i = (int) Math.floor(gx), j = (int) Math.floor(gz);
            float fx = (float) (gx - i), fz = (float) (gz - j);
            float[] a = texelAmplitudes(source, i, j, ticks, table);
            float[] b = texelAmplitudes(source, i + 1, j, ticks, table);
            float[] c = texelAmplitudes(source, i, j + 1, ticks, table);
            float[] d = texelAmplitudes(source, i + 1, j + 1, ticks, table);
            float[] out = new float[com.melnevex.portals.swell.SwellField.WAVES];
            for (int w = 0; w < out.length; w++)
                out[w] = (a[w] * (1 - fx) + b[w] * fx) * (1 - fz)
                                + (c[w] * (1 - fx) + d[w] * fx) * fz;
            return out;
        }

        /** The state of the texel a column stands in. */
        public Sea.State state(Source source, double x, double z, double ticks, com.melnevex.portals.swell.SwellField.Table table) {
            // Unlike amplitudes, the state is taken from the single containing texel with no
            // interpolation.
            return texel(source, Math.floorDiv((int) Math.floor(x), TEXEL),
                            Math.floorDiv((int) Math.floor(z), TEXEL), ticks, table).state;
        }
    }

    /** The texel's two spectra blended by how far the current step has progressed. */
    private static float[] blend(Texel t, double ticks) {
        // Clamped because ticks may be read before the stored step, as when callers' times
        // disagree.
        float f = Math.clamp((float) ((ticks - t.step * STEP_TICKS) / STEP_TICKS), 0f, 1f);
        float[] out = new float[com.melnevex.portals.swell.SwellField.WAVES];
        for (int w = 0; w < out.length; w++)
            out[w] = t.previous[w] + (t.current[w] - t.previous[w]) * f;
        return out;
    }

    /**
     * Weak keys let an unloaded level's memory be collected; the map is not thread-safe, so every
     * access is under its lock.
     */
    private static final Map<Level, Memory> MEMORY = new WeakHashMap<>();

    /** A world's memory: one for everything that asks it. */
    public static Memory memory(Level level) {
        synchronized (MEMORY) {
            // One Memory per level, shared by every caller, so everyone reads the same wave.
            return MEMORY.computeIfAbsent(level, l -> new Memory());
        }
    }

    /** The level's sea states as a {@link Source}. */
    public static Source source(Level level) {
        return (x, z, tick) -> state(level, x, z, tick);
    }

    /** The level's openness cache. */
    static SwellShore.OpennessCache openness(Level level) {
        return memory(level).openness;
    }

    /** Convenience for a caller that has no memory of its own. */
    public static float[] texelAmplitudes(Level level, int i, int j, double ticks, com.melnevex.portals.swell.SwellField.Table table) {
        return memory(level).texelAmplitudes(source(level), i, j, ticks, table);
    }

    public static float[] amplitudes(Level level, double x, double z, double ticks, com.melnevex.portals.swell.SwellField.Table table) {
        return memory(level).amplitudes(source(level), x, z, ticks, table);
    }

    public static Sea.State stateAt(Level level, double x, double z, double ticks, com.melnevex.portals.swell.SwellField.Table table) {
        return memory(level).state(source(level), x, z, ticks, table);
    }
}
