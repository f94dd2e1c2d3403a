package com.melnevex.portals.map;

import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.Planet;
import com.melnevex.core.time.Seasons;
import com.melnevex.core.time.SolarTime;

import net.minecraft.util.EasingType;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Local time reckoned the way Minecraft reckons it, and along the {@link SolarTime sun's real
 * path} where the planet has one.
 *
 * <ul>
 *   <li>the {@linkplain #skyLightFactor(int) drawn sky}, the {@linkplain #darkness(int) ambient
 *       darkness} and the {@linkplain #sunAngle(int) sun}, by tick of day;</li>
 *   <li>the same told from the solar time at a world position on solar planets, and from local
 *       time elsewhere;</li>
 *   <li>the day-night edges of a row ({@link Row#edges}) and the ticks of absolute hours
 *       ({@link #hourTick}).</li>
 * </ul>
 */
public final class MapTime {
    /** End of the dawn ramp: full daylight from here. */
    static final int DAY_START = 133;
    /** Start of the dusk ramp. */
    static final int DUSK = 11867;
    /** End of the dusk ramp: the night plateau starts here. */
    static final int NIGHT_START = 13670;
    /** End of the night plateau: the dawn ramp starts here. */
    static final int NIGHT_END = 22330;
    /** Darkness from which the phase counts as night. */
    public static final int DARK = 4;
    /** The sky factor at night: ambient darkness 11. */
    static final float NIGHT = 4 / 15F;
    static final float FULL = 15F;
    /** The sun's easing across the day. */
    private static final EasingType SUN_EASE = EasingType.symmetricCubicBezier(0.362F, 0.241F);
    /** The sun at the horizon, seen from the west. */
    public static final int SUNSET;
    /** The sun at the horizon, seen from the east. */
    public static final int SUNRISE;
    /** Darkness is at least {@link #DARK} exactly in {@code [DARK_FROM, LIGHT_FROM)}. */
    public static final int DARK_FROM, LIGHT_FROM;
    /** For each darkness 1..11, the first tick after noon at which it is reached. */
    private static final int[] DUSK_TICK = new int[12];
    /** {@code cos 2πp} at each darkness' dusk edge — per-row latitude solves against this. */
    private static final double[] DUSK_SIN = new double[12];

    static {
        // Bisects the first half-day for the phase whose eased sun angle is a quarter turn, 90
        // degrees from noon: that is where the sun meets the horizon. Sixty halvings leave the
        // interval far below one tick.
        double lo = 0, hi = 0.5;
        for (int k = 0; k < 60; k++) {
            double mid = (lo + hi) / 2;
            if (SUN_EASE.apply((float) mid) < 0.25F) lo = mid; else hi = mid;
        }
        double p = (lo + hi) / 2;
        // The horizon phase is symmetric about noon, so sunset lies that many ticks after tick
        // 6000 and sunrise the same before it. If the easing changes, both values move with it.
        SUNSET = DayClock.timeOfDay(Math.round(6000 + 24000 * p));
        SUNRISE = DayClock.timeOfDay(Math.round(6000 - 24000 * p));

        // Search one full day from noon for the ticks where darkness crosses DARK.
        int from = -1, to = -1;
        // Scans exactly one day from noon and stops once both crossings are found. If darkness
        // never reaches DARK, both stay -1.
        for (int t = 6000; t < 6000 + 24000 && (from < 0 || to < 0); t++) {
            int tod = DayClock.timeOfDay(t);
            boolean dark = darkness(tod) >= DARK;
            // Compares each tick with the one before, so a crossing is caught at the first tick on
            // its new side, wrapping past midnight through timeOfDay.
            boolean before = darkness(DayClock.timeOfDay(t - 1)) >= DARK;
            if (dark && !before && from < 0) from = tod;
            // The light edge counts only after the dark edge has been found, so the pair always
            // brackets a single night.
            if (!dark && before && from >= 0 && to < 0) to = tod;
        }
        DARK_FROM = from;
        LIGHT_FROM = to;

        // For each darkness, the dusk tick on the plain clock and the solar phase that reaches it.
        for (int d = 1; d <= 11; d++) {
            int t = 6000;
            while (darkness(t) < d && t < 18000) t++;
            DUSK_TICK[d] = t;
            double below = 0, above = 0.5;
            for (int k = 0; k < 60; k++) {
                double mid = (below + above) / 2;
                // Bisects the solar phase in the half-day after noon whose plain-clock tick first
                // reaches the dusk tick. The cosine of that phase is what edges solves against per
                // row.
                if (6000 + Math.round(SolarTime.vanillaTime(mid) * 24000) >= t) above = mid; else below = mid;
            }
            DUSK_SIN[d] = Math.cos(2 * Math.PI * above);
        }
    }

    private MapTime() {
    }

    public enum Phase {
        DAY, TWILIGHT, NIGHT
    }

    /** Sky factor by tick of day, symmetric around midnight. */
    public static float skyLightFactor(int timeOfDay) {
        int t = DayClock.timeOfDay(timeOfDay);
        // Before DAY_START the dawn ramp began the previous day, so its start is shifted by -24000
        // to keep the lerp window continuous across midnight.
        if (t < DAY_START) return segment(t, NIGHT_END - 24000, NIGHT, DAY_START, 1.0F);
        if (t < DUSK) return 1.0F;
        if (t < NIGHT_START) return segment(t, DUSK, 1.0F, NIGHT_START, NIGHT);
        if (t < NIGHT_END) return NIGHT;
        // The dawn ramp runs past midnight, so its end is shifted by +24000. For example, tick
        // 23000 gives alpha (23000-22330)/(24133-22330), about 0.37.
        return segment(t, NIGHT_END, NIGHT, DAY_START + 24000, 1.0F);
    }

    /** Lerp across a window of ticks. */
    private static float segment(int t, int from, float fromValue, int to, float toValue) {
        // The caller must keep from and to distinct; every window used here spans a positive
        // number of ticks.
        float alpha = (float) (t - from) / (to - from);
        return Mth.lerp(alpha, fromValue, toValue);
    }

    /** Ambient darkness 0–15 by tick of day, symmetric around midnight. */
    public static int darkness(int timeOfDay) {
        float light = 15F * skyLightFactor(timeOfDay);
        // The cast truncates toward zero. Full daylight gives 0, and the night factor 4/15 gives
        // 15-4 = 11.
        return Math.clamp((int) (15F - light), 0, 15);
    }

    /** Day, twilight or night by tick of day. */
    public static Phase phase(int timeOfDay) {
        int d = darkness(timeOfDay);
        return d >= DARK ? Phase.NIGHT : d > 0 ? Phase.TWILIGHT : Phase.DAY;
    }

    /** The Minecraft sun's angle, degrees, eased from noon. */
    public static double sunAngle(int timeOfDay) {
        // The phase counts from noon, so noon gives angle 0 and midnight gives the eased
        // half-turn.
        double p = Math.floorMod(timeOfDay - 6000, 24000) / 24000.0;
        return 360.0 * SUN_EASE.apply((float) p);
    }

    /** Whether the sun is above the horizon at this tick of day. */
    public static boolean sunUp(int timeOfDay) {
        int t = DayClock.timeOfDay(timeOfDay);
        // When SUNRISE is numerically after SUNSET, the daylight interval wraps midnight and the
        // test becomes a union instead of a range.
        return SUNRISE < SUNSET ? t >= SUNRISE && t < SUNSET : t >= SUNRISE || t < SUNSET;
    }

    /** Ticks of game time until a tick-of-day comes round again — (22000, 6000) is 8000. */
    public static int ticksUntil(int timeOfDay, int target) {
        // floorMod keeps the result within 0..23999 even when the target is behind the current
        // time, as in the example.
        return Math.floorMod(target - timeOfDay, 24000);
    }

    /** A planet's local tick of day at game time {@code clock}, world x {@code x}. */
    public static int timeOfDay(Planet planet, long clock, double x) {
        return DayClock.timeOfDay(planet.localTicks(clock, x));
    }

    /** The solar tick of day at game time {@code clock}, world position ({@code x}, {@code z}). */
    public static int skyTick(Planet planet, long clock, double x, double z) {
        return DayClock.timeOfDay(SolarTime.solarTicks(planet, clock, x, z));
    }

    /**
     * A whole row's reckoning, hoisted: one {@link SolarTime.Path} per row instead of per column.
     */
    public static final class Row {
        private final Planet planet;
        private final long clock;
        private final SolarTime.@Nullable Path path;

        private Row(Planet planet, long clock, double z) {
            this.planet = planet;
            this.clock = clock;
            // Latitude and declination are computed once per row. Non-solar planets keep a null
            // path and fall back to the plain local clock.
            double latitude = planet.solar() ? planet.latitude(z) : 0;
            this.path = planet.solar()
                    ? SolarTime.Path.of(latitude, planet.orbit().declination(latitude, clock))
                    : null;
        }

        /** The tick of day under this row at world x {@code x}. */
        public int skyTick(double x) {
            long local = planet.localTicks(clock, x);
            // On solar planets the local tick is remapped through the row's solar path, so
            // darkness follows the real sun at this latitude.
            return DayClock.timeOfDay(path == null ? local : path.equivalentTicks(local));
        }

        /** Ambient darkness as this row sees it — {@link MapTime#darkness} by row. */
        public int darkness(double x) {
            return MapTime.darkness(skyTick(x));
        }

        /**
         * Writes the dusk and dawn ticks of each darkness 1..11 reached on this row into
         * {@code out}, and returns how many were written.
         */
        public int edges(int[] out) {
            int n = 0;
            for (int d = 1; d <= 11; d++) {
                // Each darkness gives two edges, noon plus and minus this offset, so out needs
                // room for up to 22 entries.
                double fromNoon; // ticks from noon, symmetric about noon
                if (path == null) {
                    fromNoon = DUSK_TICK[d] - 6000;
                } else {
                    // Guards the division below: where cosCos is near zero the hour angle cannot
                    // be solved.
                    if (path.cosCos() < 1e-12) continue; // at a pole: the sun never moves
                    // Solves cos(hour angle) = (target - sinSin)/cosCos for the hour angle at
                    // which the sun sits at this darkness' dusk height.
                    double c = (DUSK_SIN[d] - path.sinSin()) / path.cosCos();
                    // Where |c| >= 1 this darkness is held all day or never reached, so no edge is
                    // written and fewer than 22 entries come back.
                    if (c >= 1 || c <= -1) continue; // this darkness is never reached here
                    // Converts the hour angle from radians of a full turn into ticks. For example,
                    // pi/2 gives 6000 ticks after noon.
                    fromNoon = Math.acos(c) / (2 * Math.PI) * 24000;
                }
                out[n++] = DayClock.timeOfDay(Math.round(6000 + fromNoon));
                out[n++] = DayClock.timeOfDay(Math.round(6000 - fromNoon));
            }
            return n;
        }
    }

    /** The reckoning for one row at time {@code clock}, world z {@code z}. */
    public static Row row(Planet planet, long clock, double z) {
        return new Row(planet, clock, z);
    }

    /**
     * Ambient darkness 0–15 under the sun that is actually up at (x,z).
     */
    public static int darkness(Planet planet, long clock, double x, double z) {
        return darkness(skyTick(planet, clock, x, z));
    }

    public static Phase phase(Planet planet, long clock, double x, double z) {
        int d = darkness(planet, clock, x, z);
        return d >= DARK ? Phase.NIGHT : d > 0 ? Phase.TWILIGHT : Phase.DAY;
    }

    public static double sunAngle(Planet planet, long clock, double x, double z) {
        return sunAngle(skyTick(planet, clock, x, z));
    }

    public static boolean sunUp(Planet planet, long clock, double x, double z) {
        return sunUp(skyTick(planet, clock, x, z));
    }

    /** Sunrise as a local tick: {@link #SUNRISE} on non-solar planets, {@code -1} where the sun doesn't rise. */
    public static int sunriseTick(Planet planet, long clock, double z) {
        if (!planet.solar()) return SUNRISE;
        double latitude = planet.latitude(z);
        // Seasons returns NaN where the sun never rises, and hourToTick turns that into -1.
        return hourToTick(Seasons.sunriseHour(latitude, planet.orbit().declination(latitude, clock)));
    }

    /** Sunset as a local tick: {@link #SUNSET} on non-solar planets, {@code -1} where the sun doesn't set. */
    public static int sunsetTick(Planet planet, long clock, double z) {
        if (!planet.solar()) return SUNSET;
        double latitude = planet.latitude(z);
        return hourToTick(Seasons.sunsetHour(latitude, planet.orbit().declination(latitude, clock)));
    }

    private static int hourToTick(double hour) {
        // Hour 6 is tick 0 on the Minecraft clock. For example, hour 12.5 gives (12.5-6)*1000 =
        // 6500.
        return Double.isNaN(hour) ? -1 : DayClock.timeOfDay(Math.round((hour - 6) * 1000));
    }

    /**
     * The world-x meridian whose clock reads {@code target} at game time {@code clock}.
     * {@code NaN} where the planet has no local time.
     */
    public static double meridian(Planet planet, long clock, int target) {
        if (!planet.localTime()) return Double.NaN;
        // Counts forward in ticks from the current time of day to the target, within 0..23999.
        double d = Math.floorMod(target - DayClock.timeOfDay(clock), 24000);
        // A full day of offset spans the planet's whole width east of the reference, and along
        // wraps the result back into the world.
        return planet.along(planet.referenceX() + planet.width() * d / 24000.0);
    }

    /** The tick of day at which the clock reads the absolute {@code hour}. */
    public static int hourTick(int hour) {
        // Absolute hours are offset by 6 as in hourToTick. For example, hour 0 is tick 18000 and
        // hour 6 is tick 0.
        return Math.floorMod((hour - 6) * 1000, 24000);
    }
}
