package com.melnevex.portals.map;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.jspecify.annotations.Nullable;

/**
 * The weather of a world, laid over the survey: a low-res grid for the world, plus exact storms.
 *
 * <p>The grid holds {@value #PLANES} planes of one byte per coarse-grid cell, read bilinearly
 * and wrapping at the world's edges:
 *
 * <pre>
 *   payload byte   0: precipitation   0–255 → 0.0–1.0
 *                  1: thunder         0–255 → 0.0–1.0
 *                  2: cloud           0–255 → 0.0–1.0
 *                  3: wind            0–255 → 0.0–1.0
 *                  4: wind direction  0–255 → angle, heading east, turning south
 *                  5: pressure        0–255 → 0.9–1.05 of sea level
 *                  6: tendency        signed → tenths of a hPa
 * </pre>
 *
 * <p>A storm contributes a soft-edged cell to the precipitation, thunder and cloud: full strength
 * inside its ellipse, a ramp across the {@value #FEATHER}-block feather outside it.
 */
public final class MapWeather {
    /** {@link #live} — full weather for here and now. */
    public static final int LIVE = 0;
    /**
     * Status codes other than LIVE are taken from the payload as they are. The grid stays empty
     * and every query returns fair or zero values.
     */
    public static final int NOT_LOCAL = 1;
    public static final int NO_MODULE = 2;

    /** Planes in the payload: precipitation, thunder, cloud, wind, its direction, pressure and tendency. */
    public static final int PLANES = 7;
    public static final int PRECIP = 0, THUNDER = 1, CLOUD = 2, WIND = 3, WIND_DIR = 4, PRESSURE = 5,
            TENDENCY = 6;
    /** Blocks per grid cell edge when sizing a grid. */
    public static final int TEXEL = 256;
    /** The smallest grid side. */
    public static final int MIN_SIDE = 8;
    /** The largest grid side. */
    public static final int MAX_SIDE = 40;

    /** The storm cell's soft edge, in blocks. */
    public static final double FEATHER = 24;
    /** The scale, in blocks, of the thunder's tail beyond the storm's ellipse. */
    public static final double THUNDER_REACH = 48;
    /** The ellipse distance from which a storm contributes nothing. */
    public static final double CLOUD_REACH = 3.4;
    /** Strike window, in ticks. */
    public static final int STRIKE_WINDOW = 2400;

    public static final List<String> KINDS =
            List.of("thunderstorm", "shower", "squall", "snow_band", "rain_band");
    public static final List<String> STAGES = List.of("growing", "mature", "decaying");

    /** The pressure plane codes 0.9–1.05 of sea level in 256 steps. */
    static final double PRESSURE_LOW = 0.9, PRESSURE_SPAN = 0.15;
    /** Sea-level pressure, hectopascals. */
    public static final double SEA_LEVEL_HPA = 1013.25;

    private final int status;
    private final int gx, gz;
    private final int blocksX, blocksZ;
    private final byte[] raw; // PLANES × gz × gx, row-major

    private final List<WorldMapPayloads.Storm> storms;
    private final List<WorldMapPayloads.Strike> strikes;

    private MapWeather(int status, int gx, int gz, int blocksX, int blocksZ, byte[] raw,
            List<WorldMapPayloads.Storm> storms, List<WorldMapPayloads.Strike> strikes) {
        this.status = status;
        this.gx = gx;
        this.gz = gz;
        this.blocksX = blocksX;
        this.blocksZ = blocksZ;
        this.raw = raw;
        // The storm and strike lists are copied once here, so the accessors can hand them out
        // without another copy.
        this.storms = List.copyOf(storms);
        this.strikes = List.copyOf(strikes);
    }

    public static MapWeather of(WorldMapPayloads.Weather payload, int blocksX, int blocksZ)
            throws DataFormatException {
        // A live payload with an empty grid is downgraded to NOT_LOCAL so that live() never holds
        // with zero grid sides, which would divide by zero in plane().
        if (payload.status() != LIVE || payload.gridX() <= 0 || payload.gridZ() <= 0) {
            int status = payload.status() == LIVE ? NOT_LOCAL : payload.status();
            return new MapWeather(status, 0, 0, blocksX, blocksZ, new byte[0], List.of(), List.of());
        }
        // Caps the grid before inflating, so a hostile size cannot force a huge allocation. A
        // 40×40 grid is 40*40*7 = 11200 bytes.
        if (payload.gridX() > MAX_SIDE || payload.gridZ() > MAX_SIDE) {
            throw new DataFormatException("the weather grid was " + payload.gridX() + "×" + payload.gridZ()
                    + ", over " + MAX_SIDE + " a side");
        }
        var raw = payload.gridX() * payload.gridZ() * PLANES;
        return new MapWeather(LIVE, payload.gridX(), payload.gridZ(), blocksX, blocksZ,
                inflate(payload.packed(), raw), payload.storms(), payload.strikes());
    }

    public int status() {
        return status;
    }

    public boolean live() {
        return status == LIVE;
    }

    public int gridX() {
        return gx;
    }

    public int gridZ() {
        return gz;
    }

    public List<WorldMapPayloads.Storm> storms() {
        return storms;
    }

    public List<WorldMapPayloads.Strike> strikes() {
        return strikes;
    }

    // --- sampling ---

    /** Grid side, in cells, for a world side in blocks. */
    public static int side(int blocks) {
        // For example, a 3000-block side gives round(11.7) = 12 cells, and anything under about
        // 1920 blocks is raised to 8.
        return Math.clamp(Math.round(blocks / (float) TEXEL), MIN_SIDE, MAX_SIDE);
    }

    /** World position of sample {@code i} of {@code n} across {@code blocks}: cell centres. */
    public static double sampleAt(int i, int n, int blocks) {
        return (i + 0.5) * blocks / (double) n;
    }

    public byte cell(int plane, int i, int j) {
        // Both indices wrap, so the bilinear neighbours i+1 and j+1 at the last cell read across
        // the world edge from cell 0.
        return raw[plane * gx * gz + Math.floorMod(j, gz) * gx + Math.floorMod(i, gx)];
    }

    /** Decodes a byte into its unit. */
    private interface Decode {
        double of(byte value);
    }

    /** Bilinear, in grid coordinates, decoded by the plane's own unit. */
    private double plane(int plane, double x, double z, Decode decode) {
        // The shift by -0.5 puts sample values at cell centres, matching sampleAt. floor instead
        // of a cast keeps negative coordinates correct.
        double u = x * gx / (double) blocksX - 0.5, v = z * gz / (double) blocksZ - 0.5;
        int i = (int) Math.floor(u), j = (int) Math.floor(v);
        double fu = u - i, fv = v - j;
        double a = decode.of(cell(plane, i, j)), b = decode.of(cell(plane, i + 1, j));
        double c = decode.of(cell(plane, i, j + 1)), d = decode.of(cell(plane, i + 1, j + 1));
        return (a * (1 - fu) + b * fu) * (1 - fv) + (c * (1 - fu) + d * fu) * fv;
    }

    /** The pressure plane at (x,z) as a factor of sea level; 1 when not live. */
    public double gridPressure(double x, double z) {
        return live() ? plane(PRESSURE, x, z, MapWeather::pressure) : 1;
    }

    /**
     * The wind at (x,z): east and south components, each cell's speed and direction turned into
     * a vector before the bilinear weighting, so directions aren't averaged as angles.
     */
    public double[] gridWind(double x, double z) {
        if (!live()) return new double[]{0, 0};
        double u = x * gx / (double) blocksX - 0.5, v = z * gz / (double) blocksZ - 0.5;
        int i = (int) Math.floor(u), j = (int) Math.floor(v);
        double fu = u - i, fv = v - j;
        double east = 0, south = 0;
        for (int k = 0; k < 4; k++) {
            // k runs over the four corners: bit 0 picks the x neighbour and bit 1 the z neighbour.
            int di = k & 1, dj = k >> 1;
            double w = (di == 0 ? 1 - fu : fu) * (dj == 0 ? 1 - fv : fv);
            double speed = unit(cell(WIND, i + di, j + dj));
            double dir = direction(cell(WIND_DIR, i + di, j + dj));
            east += w * speed * Math.cos(dir);
            south += w * speed * Math.sin(dir);
        }
        return new double[]{east, south};
    }

    /** The weather at a point: grid and storms combined, cloud floored under the rain. */
    public record Now(float precipitation, float thunder, float cloud, float wind,
            float windX, float windZ, double pressureFactor, double tendency,
            WorldMapPayloads.@Nullable Storm storm) {
        /** Precipitation above which it counts as wet. */
        public static final float WET = 0.2F;
        /** Thunder from which a wet sky counts as thundering. */
        public static final float THUNDERING = 0.5F;
        public static final Now FAIR = new Now(0, 0, 0, 0, 1, 0, 1, 0, null);

        public boolean wet() {
            return precipitation > WET;
        }

        public boolean thundering() {
            return wet() && thunder >= THUNDERING;
        }
    }

    /** The weather at a world position. */
    public Now at(double x, double z) {
        if (!live()) return Now.FAIR;
        double precip = plane(PRECIP, x, z, MapWeather::unit);
        double thunder = plane(THUNDER, x, z, MapWeather::unit);
        double cloud = plane(CLOUD, x, z, MapWeather::unit);
        double gust = 0;
        double[] wind = gridWind(x, z);
        double speed = Math.hypot(wind[0], wind[1]);
        WorldMapPayloads.Storm hardest = null;
        double best = 0;
        for (var s : storms) {
            var c = contribution(s, x, z);
            if (c == null) continue;
            precip = Math.max(precip, c[0]);
            thunder = Math.max(thunder, c[1]);
            cloud = Math.max(cloud, c[2]);
            if (c[0] > best) {
                best = c[0];
                hardest = s;
            }
            // A storm's rain raises the wind to at least 35% of that rain, even where the grid
            // wind is calm.
            if (c[0] > 0) gust = Math.max(gust, 0.35 * c[0]);
        }
        // Without wind, the direction falls back to east.
        float wx = speed > 1e-6 ? (float) (wind[0] / speed) : 1;
        float wz = speed > 1e-6 ? (float) (wind[1] / speed) : 0;
        // Cloud is floored at 1.5 times the precipitation, capped at 1, so rain never falls from a
        // clear sky. For example, precip 0.4 forces cloud to at least 0.6.
        return new Now((float) precip, (float) thunder, (float) Math.max(cloud, Math.min(1, precip * 1.5)),
                (float) Math.min(1, Math.max(speed, gust)), wx, wz,
                plane(PRESSURE, x, z, MapWeather::pressure),
                plane(TENDENCY, x, z, MapWeather::tendency),
                best > 0.05 ? hardest : null);
    }

    // --- queries (any world position) ---

    /** Precipitation intensity at a world position: the grid's and the storms' maximum. */
    public float precipitation(double x, double z) {
        if (!live()) return 0;
        double precip = plane(PRECIP, x, z, MapWeather::unit);
        for (var s : storms) {
            var c = contribution(s, x, z);
            if (c != null) precip = Math.max(precip, c[0]);
        }
        return (float) precip;
    }

    /**
     * {@link #precipitation} and {@link #thunder} at once: precipitation into {@code out[0]},
     * thunder into {@code out[1]}.
     */
    public void rainAndThunder(double x, double z, float[] out) {
        if (!live()) {
            out[1] = 0;
            out[0] = 0;
            return;
        }
        double precip = plane(PRECIP, x, z, MapWeather::unit);
        double thunder = plane(THUNDER, x, z, MapWeather::unit);
        for (var s : storms) {
            var c = contribution(s, x, z);
            if (c == null) continue;
            precip = Math.max(precip, c[0]);
            thunder = Math.max(thunder, c[1]);
        }
        out[0] = (float) precip;
        out[1] = (float) thunder;
    }

    /** Thunder intensity at a world position: the grid's and the storms' maximum. */
    public float thunder(double x, double z) {
        if (!live()) return 0;
        double thunder = plane(THUNDER, x, z, MapWeather::unit);
        for (var s : storms) {
            var c = contribution(s, x, z);
            if (c != null) thunder = Math.max(thunder, c[1]);
        }
        return (float) thunder;
    }

    /** Cloud coverage at a world position, floored under the rain. */
    public float cloud(double x, double z) {
        if (!live()) return 0;
        double cloud = plane(CLOUD, x, z, MapWeather::unit);
        double precip = plane(PRECIP, x, z, MapWeather::unit);
        for (var s : storms) {
            var c = contribution(s, x, z);
            if (c != null) {
                cloud = Math.max(cloud, c[2]);
                precip = Math.max(precip, c[0]);
            }
        }
        return (float) Math.max(cloud, Math.min(1, precip * 1.5));
    }

    /**
     * The storm's rain, thunder and cloud at a world position, or {@code null} outside its reach.
     */
    public double @Nullable [] contribution(WorldMapPayloads.Storm s, double x, double z) {
        // Offsets are wrapped to the nearest copy of the storm, so a storm near one edge still
        // reaches across the world's seam.
        double dx = delta(x - s.x(), blocksX), dz = delta(z - s.z(), blocksZ); // world wraps
        // Both axes are floored at 1 block so the ellipse distance never divides by zero.
        double a = Math.max(1, s.length()), b = Math.max(1, s.radius());
        double reach = reach(s);
        // Rejects points outside a square box before any trigonometry. The box is axis-aligned and
        // uses the long axis, so it bounds the rotated ellipse.
        if (Math.abs(dx) > reach || Math.abs(dz) > reach) return null;
        double cos = Math.cos(s.angle()), sin = Math.sin(s.angle());
        double u = dx * cos + dz * sin, v = -dx * sin + dz * cos;
        // e is 1 on the ellipse boundary. Dividing the feather by the short radius expresses the
        // feather in the same units.
        double e = Math.sqrt(u / a * (u / a) + v / b * (v / b));
        if (e >= CLOUD_REACH) return null;
        double fe = FEATHER / b;
        // Rain falls off mildly inside the ellipse and smoothly across the feather; thunder
        // holds inside and fades as a Gaussian tail beyond it.
        double rain = e < 1 + fe
                ? s.rain() * (e <= 1 ? 1 - 0.3 * e * e : 0.7 * (1 - smoothstep(1, 1 + fe, e)))
                : 0;
        double thunder = s.thunder() * (e <= 1 ? 1 : Math.exp(-Math.pow((e - 1) * b / THUNDER_REACH, 2)));
        // Weak storms still cast some cloud: the factor is at least 0.3, and full from rain 0.5
        // up.
        double ramp = Math.clamp(s.rain() / 0.5, 0.3, 1.0);
        double cloud = ramp * Math.clamp(1.2 - 0.35 * e, 0, 1);
        return new double[]{rain, thunder, cloud};
    }

    /** The distance, per axis, beyond which the storm's cell is empty. */
    public static double reach(WorldMapPayloads.Storm s) {
        double a = Math.max(1, s.length());
        // The extra 96 blocks covers the feather and part of the thunder tail for small storms,
        // where a*CLOUD_REACH would be too tight.
        return Math.max(a * CLOUD_REACH, a + FEATHER + 96);
    }

    /** Grid-only precipitation, without the storms. */
    public float gridPrecipitation(double x, double z) {
        return live() ? (float) plane(PRECIP, x, z, MapWeather::unit) : 0;
    }

    /** Grid-only cloud cover, without the storms. */
    public float gridCloud(double x, double z) {
        return live() ? (float) plane(CLOUD, x, z, MapWeather::unit) : 0;
    }

    /** A signed distance wrapped to the nearest copy across the period. */
    public static double delta(double d, double period) {
        // Result lies in [-period/2, period/2). For example, d=900 with period 1000 gives -100.
        return d - period * Math.floor(d / period + 0.5);
    }

    private static double smoothstep(double edge0, double edge1, double v) {
        double t = Math.clamp((v - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    // --- the byte codes, shared by builder and reader ---

    public static byte unitByte(float v) {
        return (byte) Math.round(Math.clamp(Float.isFinite(v) ? v : 0, 0, 1) * 255F);
    }

    public static float unit(byte b) {
        return (b & 0xFF) / 255F;
    }

    /** An angle folded to a half-turn: an axis reads the same from either heading. */
    public static byte angleByte(float radians) {
        // The remainder keeps the sign of the dividend, so negatives are shifted up into [0, π).
        double a = radians % Math.PI;
        if (a < 0) a += Math.PI;
        // The mask wraps a rounded value of 256, at the very top of the range, back to code 0, the
        // same axis.
        return (byte) (Math.round(a / Math.PI * 256) & 0xFF);
    }

    public static float angle(byte b) {
        return (float) ((b & 0xFF) / 256.0 * Math.PI);
    }

    /** A direction, full circle, heading east and turning south. */
    public static byte directionByte(double east, double south) {
        double a = Math.atan2(south, east);
        // atan2 gives (-π, π]. The mask turns negative headings into codes 128–255, so direction()
        // reads them back as angles in [π, 2π).
        return (byte) (Math.round(a / (2 * Math.PI) * 256) & 0xFF);
    }

    /** A direction byte back to a heading, radians from east turning south. */
    public static double direction(byte b) {
        return (b & 0xFF) / 256.0 * 2 * Math.PI;
    }

    /** A pressure factor as a code: 256 steps across {@code PRESSURE_LOW} plus {@code PRESSURE_SPAN}. */
    public static byte pressureByte(double factor) {
        return (byte) Math.round(Math.clamp((factor - PRESSURE_LOW) / PRESSURE_SPAN, 0, 1) * 255);
    }

    public static double pressure(byte b) {
        return PRESSURE_LOW + (b & 0xFF) / 255.0 * PRESSURE_SPAN;
    }

    /**
     * A tendency, as a factor of sea-level pressure, stored as a signed byte in tenths of a hPa:
     * ±127 is ±12.7 hPa, and anything stronger is clamped.
     */
    public static byte tendencyByte(double tendency) {
        // For example, +0.001 of sea level is about 1.01 hPa, stored as 10.
        return (byte) Math.clamp(Math.round(tendency * SEA_LEVEL_HPA * 10), -127, 127);
    }

    public static double tendency(byte b) {
        return b / 10.0 / SEA_LEVEL_HPA;
    }

    // --- the codec (deflate and inflate, pure JDK) ---

    public static byte[] pack(byte[] raw) {
        var deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        var out = new ByteArrayOutputStream(raw.length / 3 + 16);
        byte[] chunk = new byte[16384];
        while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk));
        deflater.end();
        return out.toByteArray();
    }

    static byte[] inflate(byte[] packed, int size) throws DataFormatException {
        var inflater = new Inflater();
        try {
            inflater.setInput(packed);
            byte[] out = new byte[size];
            int at = 0;
            // Stops at the expected size even if more data follows, so a longer stream is read
            // only up to size.
            while (at < size && !inflater.finished()) {
                int got = inflater.inflate(out, at, size - at);
                // A call that makes no progress while waiting for more input or a dictionary would
                // loop forever, so it ends the read and fails the size check below.
                if (got == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                at += got;
            }
            if (at != size) throw new DataFormatException("the weather grid was " + at + " bytes, not "
                    + size);
            return out;
        } finally {
            // Releases the native inflater's memory on both the success and the failure path.
            inflater.end();
        }
    }
}
