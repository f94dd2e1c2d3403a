package com.melnevex.core.space.system;

import com.melnevex.core.space.OrbitElements;
import com.melnevex.core.space.SpaceUnits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

/**
 * The architecture of one star system: stars, planets, moons, belts, spins and climates.
 * Pure and deterministic: {@link #systemSeed} and {@link #generate} depend on nothing but the
 * world seed and the system index.
 *
 * <h2>Units</h2>
 * Planet mass is in Earth masses, turned into game mass through {@link Astro#gameMass}; the
 * central star counts {@code M/M☉ × 1000} game-mass units. Distances convert at the system's
 * {@code blocksPerAu}.
 */
public final class SystemGenerator {

    /** Format version written into every generated {@link StarSystem}. */
    public static final int VERSION = 3;

    private static final long SALT_SYSTEM = 6005923199480320817L;

    // Named sub-streams, one per generation layer.
    private static final int STAR = 1, DISC = 2, PLANETS = 3, MOONS = 4, SURFACE = 5, NAMES = 6,
            SPIN = 7, AIR = 8, BELTS = 9, RINGS = 10, COLOUR = 11, MOON_ORBITS = 12, HOME = 13, FORCE = 14;

    private static final int MAX_PLANETS = 9;
    private static final int REROLLS = 8;
    private static final int HOME_SLOT = 500;
    private static final int HOME_MOON_SLOT = 501;
    private static final int BELT_SLOTS = 200;        // belts take 201 onward
    private static final int MOON_SLOTS = 1000;       // a moon's slot is 1000 + planet × 16 + i

    private static final double DEG = Math.PI / 180.0;
    private static final double TWO_PI = 2.0 * Math.PI;
    private static final double SNOW_CORE = StrictMath.pow(4.2, 1.5);   // ≈ 8.6 Earth masses

    static final double LANDABLE_MIN_K = 233.15;
    static final double LANDABLE_MAX_K = 318.15;
    static final int MIN_TILE_CHUNKS = 64;
    static final int MAX_TILE_CHUNKS = 1024;

    // ---------------------------------------------------------------------------------------------
    // Classes
    // ---------------------------------------------------------------------------------------------

    /** What kind of body a planet is grown from. */
    private enum Seed {
        ROCKY, ICY, ICE_GIANT, GAS_GIANT, DWARF, BELT
    }

    /** The planetary architecture classes. */
    private enum Arch {
        SOLAR, COMPACT, SPARSE, LONE_GIANT, HOT_JUPITER
    }

    // ---------------------------------------------------------------------------------------------
    // Drafts
    // ---------------------------------------------------------------------------------------------

    private static final class StarDraft {
        double mass;      // ⊙
        double lum;       // ⊙
        double radius;    // ⊙
        double temp;      // K
        double age;       // Gyr
        double feh;
        // Orbital elements relative to the primary (companion only).
        double aAu, e, inc, node, peri, m0;
    }

    private static final class Draft {
        final String id;
        final int slot;
        final Draft parent;       // null for planets and belts

        Seed seed;
        boolean home;             // the home planet, imposed from the spec
        boolean homeMoon;         // the home planet's imposed moon
        boolean forced;           // near-habitable planet inserted after the rerolls ran out
        boolean bigMoon;
        boolean outerBelt;        // the belt beyond the outermost planet
        boolean icy;              // formed beyond the snow line
        boolean runaway;
        boolean life;

        // Orbit: aAu about the star, aBlocks in blocks (about the planet for moons).
        double aAu, aBlocks, e, inc, node, peri, m0;

        // Physical.
        double mass;              // M⊕
        double radius;            // R⊕
        double cmf;
        double water;             // Earth oceans

        // Pressure chosen by the forced-placement path; climate() takes it as is.
        double forcedPressure;

        // Spin.
        double rotation;          // ticks
        double tilt, axisLon, rotPhase;
        Spin.Lock lock = Spin.Lock.FREE;

        // Climate, filled in together.
        AirKind air = AirKind.NONE;
        double pressure;          // bar
        double albedo;
        double teq, ts;           // K
        double beltIn, beltOut;   // AU
        BodyKind kind;
        int colour;
        Ring ring;
        LandingProfile landing;
        double radiusBlocks;

        final List<Draft> moons = new ArrayList<>();

        Draft(String id, int slot, Draft parent, Seed seed) {
            this.id = id;
            this.slot = slot;
            this.parent = parent;
            this.seed = seed;
        }

        boolean giant() {
            return seed == Seed.GAS_GIANT || seed == Seed.ICE_GIANT;
        }
    }

    private static final class Work {
        final long worldSeed;
        final long seed;
        final int index;
        final int attempt;
        final SystemScale scale;
        final HomeSpec spec;      // home only

        StarDraft primary;
        StarDraft companion;      // secondary star, when rolled
        boolean circumbinary;
        double lumEff;            // both stars when circumbinary: the planets share their light
        double rIn, rSnow, rOut;  // AU
        double truncate = Double.MAX_VALUE;  // outer stability limit set by a wide companion, AU
        double solids;            // disc-solids multiplier
        double blocksPerAu;

        final List<Draft> planets = new ArrayList<>();
        final List<Draft> belts = new ArrayList<>();
        Draft home;
        int nextSlot = 1;

        Work(long worldSeed, int index, long seed, SystemScale scale, int attempt, HomeSpec spec) {
            this.worldSeed = worldSeed;
            this.index = index;
            this.seed = seed;
            this.scale = scale;
            this.attempt = attempt;
            this.spec = spec;
        }

        /** Earth masses of the central mass the mutual-Hill criteria use: both stars when the
         * planets orbit the binary. */
        double centralEarths() {
            return (primary.mass + (circumbinary ? companion.mass : 0.0)) * 332954.355178996;
        }

        /** Game-mass units of the same central mass, for {@link Astro#reachShare}. */
        double centralGame() {
            return (primary.mass + (circumbinary ? companion.mass : 0.0)) * 1000.0;
        }

        double primaryMu() {
            return SpaceUnits.mu(primary.mass * scale.sunMassKg());
        }

        double companionMu() {
            return SpaceUnits.mu(companion.mass * scale.sunMassKg());
        }

        /** μ for a planet's orbit: the primary alone, plus the companion when the planet orbits
         * beyond the companion's apoapsis. */
        double planetOrbitMu(Draft p) {
            double mu = primaryMu();
            if (companion != null && companion.aAu * (1 + companion.e) < p.aAu) mu += companionMu();
            return mu;
        }

        Draft newPlanet(double aAu, Seed seed) {
            int slot = nextSlot++;
            Draft d = new Draft("p" + slot, slot, null, seed);
            d.aAu = aAu;
            return d;
        }

        Draft newMoon(Draft parent, Seed seed) {
            int n = parent.moons.size();
            // The home planet's moons take slots from 501; every other moon 1000 + planet × 16 + index.
            int base = parent.home ? HOME_MOON_SLOT : MOON_SLOTS;
            // Example: the moon at index 2 of planet slot 3 gets 1000 + 48 + 2 = 1050. Home moons
            // count 501, 502, … instead.
            int slot = parent.home ? base + n : base + parent.slot * 16 + n;
            Draft m = new Draft(parent.id + "-m" + (n + 1), slot, parent, seed);
            parent.moons.add(m);
            return m;
        }

        void sortPlanets() {
            planets.sort(Comparator.comparingDouble(d -> d.aAu));
        }

        boolean landableBesidesHome() {
            for (Draft p : planets) {
                if (!p.home && p.landing != null) return true;
                for (Draft m : p.moons) if (m.landing != null) return true;
            }
            return false;
        }

        List<Draft> everyBody() {
            List<Draft> all = new ArrayList<>();
            for (Draft p : planets) {
                all.add(p);
                all.addAll(p.moons);
            }
            all.addAll(belts);
            return all;
        }
    }

    private SystemGenerator() {}

    // ---------------------------------------------------------------------------------------------
    // Seeds
    // ---------------------------------------------------------------------------------------------

    /** The per-system seed: the world seed times an odd constant, offset by the mixed, salted
     * index, then mixed again. */
    public static long systemSeed(long worldSeed, int index) {
        // The salt is "SYSTEM1" packed into a long.
        return Dice.mix(worldSeed * 0x9E3779B97F4A7C15L + Dice.mix(index ^ 0x53595354454D5331L));
    }

    // ---------------------------------------------------------------------------------------------
    // The architecture
    // ---------------------------------------------------------------------------------------------

    /** Generate one non-home system's architecture at the default scale. */
    public static StarSystem generate(long worldSeed, int index) {
        return generate(worldSeed, index, SystemScale.DEFAULT);
    }

    public static StarSystem generate(long worldSeed, int index, SystemScale scale) {
        if (index < 1) {
            throw new IllegalArgumentException("system 0 is home: use home(worldSeed, spec)");
        }
        long seed = systemSeed(worldSeed, index);
        // Only the planet and belt streams are keyed to the attempt. Stars, disc, surfaces, spins
        // and names are drawn the same on every reroll, so a reroll reshuffles the planets around
        // an unchanged star.
        for (int attempt = 0; attempt <= REROLLS; attempt++) {
            Work w = new Work(worldSeed, index, seed, scale, attempt, null);
            stars(w);
            disc(w);
            planets(w);
            complete(w);
            // A system is accepted as soon as something other than the home carries a landing
            // profile. Rejected attempts leave nothing behind, because each one starts from a
            // fresh Work.
            if (w.landableBesidesHome()) return finish(w);
        }
        // Rerolls exhausted: insert a near-habitable planet.
        Work w = new Work(worldSeed, index, seed, scale, 0, null);
        stars(w);
        disc(w);
        planets(w);
        forceHabitable(w);
        complete(w);
        return finish(w);
    }

    /** A non-home system with black holes and stellar landing sites added. */
    public static StarSystem generateNumerical(long worldSeed, int index, SystemScale scale) {
        return StellarLandingGeneration.add(
                BlackHoleGeneration.add(generate(worldSeed, index, scale), scale, false));
    }

    /** The home system, at the scale its spec implies. */
    public static StarSystem home(long worldSeed, HomeSpec spec) {
        return home(worldSeed, spec, SystemScale.of(spec));
    }

    /** The home system at the surface scale, with black holes and stellar landing sites added. */
    public static StarSystem homeNumerical(long worldSeed, HomeSpec spec) {
        SystemScale scale = SystemScale.atSurface(spec);
        return StellarLandingGeneration.add(
                BlackHoleGeneration.add(home(worldSeed, spec, scale), scale, true));
    }

    private static StarSystem home(long worldSeed, HomeSpec spec, SystemScale scale) {
        long seed = systemSeed(worldSeed, 0);
        for (int attempt = 0; attempt <= REROLLS; attempt++) {
            Work w = new Work(worldSeed, 0, seed, scale, attempt, spec);
            homeStar(w);
            disc(w);
            homePlanets(w);
            complete(w);
            if (w.landableBesidesHome()) return finish(w);
        }
        // Rerolls exhausted: insert a near-habitable planet beside the home.
        Work w = new Work(worldSeed, 0, seed, scale, 0, spec);
        homeStar(w);
        disc(w);
        homePlanets(w);
        forceNearHome(w);
        complete(w);
        return finish(w);
    }

    // ---------------------------------------------------------------------------------------------
    // Stars
    // ---------------------------------------------------------------------------------------------

    private static void stars(Work w) {
        Dice dice = Dice.of(w.seed, STAR, 0);
        // The weights index SpectralClass.values(), so CLASS_WEIGHTS must keep the enum's order
        // and length.
        SpectralClass cls = SpectralClass.values()[dice.weighted(CLASS_WEIGHTS)];
        double life = dice.next();  // fraction of the way through the star's life

        // Sample a temperature log-uniformly within the class, then solve for the mass that has
        // that temperature at this point in its life.
        double lo = StrictMath.max(cls.minK, temperatureAt(0.08, ageAt(0.08, life)));
        double hi = StrictMath.min(cls.maxK, temperatureAt(60.0, ageAt(60.0, life)));
        // An empty or inverted range collapses to lo.
        double target = hi > lo ? dice.logUniform(lo, hi) : lo;
        // The search range 0.08–60 M☉ must match the bounds used for lo and hi above.
        double mass = massFor(target, 0.08, 60.0, m -> temperatureAt(m, ageAt(m, life)));

        StarDraft p = star(dice, mass, ageAt(mass, life));
        w.primary = p;
        w.lumEff = p.lum;

        // Chance of a companion by spectral class.
        double chance = switch (SpectralClass.of(p.temp)) {
            case M -> 0.27;
            case K, G, F -> 0.46;
            case A -> 0.60;
            case B, O -> 0.80;
        };
        if (!dice.chance(chance)) return;

        // The companion has 10–100% of the primary's mass, never less than 0.08 M☉.
        StarDraft c = star(dice, StrictMath.max(0.08, p.mass * dice.uniform(0.1, 1.0)), p.age);
        c.feh = p.feh;  // coeval and from the same cloud
        double hz = StrictMath.sqrt(p.lum);
        for (int tries = 0; tries < 6; tries++) {
            // The period is log-normal in days with a median of 10⁵ days, about 274 years.
            double days = StrictMath.pow(10, dice.normal(5.0, 2.3));
            double years = days / 365.25;
            // a³ = M·P² in AU, solar masses and years. Example: 2 M☉ and 1 year give ∛2 ≈ 1.26 AU.
            double aBin = StrictMath.cbrt((p.mass + c.mass) * years * years);  // M☉, years → AU
            // Periods under 12 days are taken as tidally circularised.
            double e = days < 12.0 ? 0.0 : dice.uniform(0.0, 0.8);
            c.aAu = aBin;
            c.e = e;
            c.inc = dice.rayleigh(Math.PI / 180.0 * 5.0);
            c.node = dice.angle();
            c.peri = dice.angle();
            c.m0 = dice.angle();

            if (aBin < 0.5) {
                // Close pair: the planets orbit both stars, provided the binary sits well inside
                // the inner disc.
                if (3.0 * aBin * (1 + e) < 0.7 * StrictMath.sqrt(p.lum + c.lum)) {
                    w.companion = c;
                    w.circumbinary = true;
                    w.lumEff = p.lum + c.lum;
                    return;
                }
            } else {
                // Wide pair: planets stay around the primary, inside the critical semi-major axis.
                double mu = c.mass / (p.mass + c.mass);
                double limit = (0.464 - 0.380 * mu - 0.631 * e + 0.586 * mu * e + 0.150 * e * e
                        - 0.198 * mu * e * e) * aBin;
                // Pairs wider than 30 AU lose another 10% of the limit.
                if (aBin > 30) limit *= 0.9;
                // The stable zone must reach 1.5 × √L, which is well past the temperate distance,
                // or this draw is rejected.
                if (limit >= 1.5 * hz) {
                    w.companion = c;
                    w.truncate = limit;
                    return;
                }
            }
        }
        // No stable configuration rolled: the primary stays single.
    }

    // Relative weights per spectral class, in SpectralClass order.
    private static final double[] CLASS_WEIGHTS = {1, 3, 7, 12, 22, 25, 30};

    private static StarDraft star(Dice dice, double mass, double age) {
        StarDraft s = new StarDraft();
        s.mass = mass;
        // Age is capped below the star's lifetime.
        s.age = StrictMath.min(age, 0.95 * Astro.lifetimeGyr(mass));
        s.lum = Astro.luminosityAt(mass, s.age);
        s.radius = Astro.starRadius(mass);
        s.temp = Astro.temperature(s.lum, s.radius);
        s.feh = StrictMath.max(-1.0, StrictMath.min(0.6, dice.normal(-0.05, 0.20)));
        return s;
    }

    /** Age at fraction {@code life} between the early and late bounds of the star's lifetime,
     * capped at 0.3 and 12 Gyr. */
    private static double ageAt(double mass, double life) {
        double tau = Astro.lifetimeGyr(mass);
        double lo = StrictMath.min(0.3, 0.1 * tau);
        double hi = StrictMath.min(12.0, 0.9 * tau);
        // Example: a lifetime of 10 Gyr gives lo 0.3 and hi 9, so life 0.5 yields 4.65 Gyr.
        return lo + life * (hi - lo);
    }

    private static double temperatureAt(double mass, double age) {
        return Astro.temperature(Astro.luminosityAt(mass, age), Astro.starRadius(mass));
    }

    /** Bisects log mass for the target temperature, assuming temperature rises with mass. */
    private static double massFor(double targetK, double lo, double hi,
                                  DoubleUnaryOperator temperature) {
        double a = StrictMath.log(lo), b = StrictMath.log(hi);
        for (int i = 0; i < 60; i++) {
            double mid = (a + b) / 2;
            // Sixty halvings shrink the log-mass interval far below double precision. The result
            // is the midpoint, with no convergence test.
            if (temperature.applyAsDouble(StrictMath.exp(mid)) < targetK) a = mid; else b = mid;
        }
        return StrictMath.exp((a + b) / 2);
    }

    /** The home star: class G or K, aged 3–6 Gyr, with the home planet placed at the spec's
     * insolation and year. */
    private static void homeStar(Work w) {
        Dice dice = Dice.of(w.seed, HOME, 0);
        SpectralClass cls = dice.weighted(22, 25) == 0 ? SpectralClass.G : SpectralClass.K;
        double age = dice.uniform(3.0, 6.0);

        double lo = StrictMath.max(cls.minK, temperatureAt(0.75, age));
        // Subtracting 1 K keeps the target strictly inside the class, so the star classifies as G
        // or K.
        double hi = StrictMath.min(cls.maxK - 1.0, temperatureAt(1.1, age));
        // When the class window is empty, the smaller bound is taken.
        double target = hi > lo ? dice.logUniform(lo, hi) : StrictMath.min(lo, hi);

        StarDraft s = new StarDraft();
        s.mass = massFor(target, 0.75, 1.1, m -> temperatureAt(m, age));
        s.age = StrictMath.min(age, 0.9 * Astro.lifetimeGyr(s.mass));
        s.lum = Astro.luminosityAt(s.mass, s.age);
        s.radius = Astro.starRadius(s.mass);
        s.temp = Astro.temperature(s.lum, s.radius);
        s.feh = StrictMath.max(-0.5, StrictMath.min(0.4, dice.normal(0.0, 0.15)));
        w.primary = s;
        w.lumEff = s.lum;

        // The spec's insolation, clamped just inside the habitable limits. The year then fixes
        // the orbit in blocks through Kepler's third law.
        double insolation = w.spec.climate().insolation();
        // Clamps the spec's flux between 1.05 × the maximum-greenhouse limit and 0.97 × the
        // runaway limit.
        insolation = StrictMath.max(1.05 * Astro.maxGreenhouseInsolation(s.temp),
                StrictMath.min(0.97 * Astro.runawayInsolation(s.temp), insolation));
        // Flux falls off as 1/a², so a = √(L/S). Example: L 1.21 and S 1.0 give 1.1 AU.
        double aAu = StrictMath.sqrt(s.lum / insolation);
        double year = w.spec.yearTicks();
        // Kepler's third law in game units: a³ = μT²/4π².
        double aBlocks = StrictMath.cbrt(w.primaryMu() * year * year / (4.0 * Math.PI * Math.PI));
        // Example: a home at 1.2 AU whose year gives 120000 blocks sets 100000 blocks per AU for
        // the whole home system.
        w.blocksPerAu = aBlocks / aAu;

        Draft home = new Draft("home", HOME_SLOT, null, Seed.ROCKY);
        home.home = true;
        home.aAu = aAu;
        home.aBlocks = aBlocks;
        home.mass = 1.0;
        home.radius = 1.0;
        home.cmf = 0.32;  // Earth's core mass fraction
        // This inverts the ocean cover 1 − e^(−1.2w) used by landing() and colour(). Example: 70%
        // gives −ln(0.3)/1.2 ≈ 1.0 oceans.
        home.water = -StrictMath.log(1.0 - w.spec.oceanPercent() / 100.0) / 1.2;  // inverse of the ocean-cover curve
        // Sets the start anomaly to 10 days' worth of orbital angle.
        home.m0 = 10.0 * TWO_PI / w.spec.yearDays();
        w.home = home;
    }

    // ---------------------------------------------------------------------------------------------
    // The disc
    // ---------------------------------------------------------------------------------------------

    private static void disc(Work w) {
        Dice dice = Dice.of(w.seed, DISC, 0);
        double sqrtL = StrictMath.sqrt(w.lumEff);
        w.rIn = StrictMath.max(0.035 * sqrtL, 3.0 * w.primary.radius * SystemScale.SUN_RADIUS_AU);
        // A circumbinary disc starts outside the binary's own orbit.
        if (w.circumbinary) w.rIn = StrictMath.max(w.rIn, 3.0 * w.companion.aAu * (1 + w.companion.e));
        w.rSnow = 2.7 * sqrtL;
        w.rOut = StrictMath.max(30.0 * StrictMath.sqrt(w.primary.mass), 3.0 * w.rSnow);
        w.solids = StrictMath.max(0.2, StrictMath.min(5.0, dice.logNormal(1.0, 0.4)));
        // Only a home system arrives here with blocksPerAu already set, from the year. Other
        // systems take the scale's default.
        if (w.blocksPerAu == 0.0) w.blocksPerAu = w.scale.blocksPerAu();
    }

    // ---------------------------------------------------------------------------------------------
    // Planets
    // ---------------------------------------------------------------------------------------------

    /** A planet stream keyed to the attempt, so each reroll draws differently. */
    private static Dice planetDice(Work w) {
        // Attempt 2 uses stream 203. The other layer ids all stay below 100, so the streams never
        // collide.
        return Dice.of(w.seed, PLANETS + 100L * w.attempt, 0);
    }

    private static void planets(Work w) {
        Dice dice = planetDice(w);
        double sqrtL = StrictMath.sqrt(w.lumEff);
        double sqrtM = StrictMath.sqrt(w.primary.mass);
        boolean redDwarf = SpectralClass.of(w.primary.temp) == SpectralClass.M;

        // Around red dwarfs compact systems weigh 45 instead of 25. The weights follow Arch's
        // order.
        Arch arch = Arch.values()[dice.weighted(45, redDwarf ? 45 : 25, 15, 10, 5)];
        switch (arch) {
            case SOLAR -> chain(w, dice, 0.30 * sqrtL * StrictMath.pow(10, dice.uniform(0.0, 0.2)),
                    dice.logNormal(0.4 * sqrtM, 0.35), 2.0, dice.between(5, 9), true, Double.MAX_VALUE);
            case COMPACT -> chain(w, dice, 0.04 * sqrtL * StrictMath.pow(10, dice.uniform(0.0, 0.2)),
                    dice.logNormal(3.0, 0.35), 1.5, dice.between(4, 7), true, Double.MAX_VALUE);
            case SPARSE -> chain(w, dice, 0.30 * sqrtL * StrictMath.pow(10, dice.uniform(0.0, 0.3)),
                    dice.logNormal(0.6 * sqrtM, 0.35), 3.0, dice.between(1, 3), false, Double.MAX_VALUE);
            case LONE_GIANT -> loneGiant(w, dice);
            case HOT_JUPITER -> hotJupiter(w, dice);
        }
        w.sortPlanets();
    }

    /**
     * The home system's planets: draw a solar-like chain, replace the planet nearest the home
     * orbit with the home itself, then push the neighbours apart outward and inward, cutting the
     * chain where spacing or the disc edge fails.
     */
    private static void homePlanets(Work w) {
        Dice dice = planetDice(w);
        double sqrtL = StrictMath.sqrt(w.lumEff);
        chain(w, dice, 0.30 * sqrtL * StrictMath.pow(10, dice.uniform(0.0, 0.2)),
                dice.logNormal(0.4 * StrictMath.sqrt(w.primary.mass), 0.35), 2.0, 9, true, Double.MAX_VALUE);

        Draft home = w.home;
        Draft nearest = null;
        for (Draft p : w.planets) {
            if (nearest == null
                    || StrictMath.abs(StrictMath.log(p.aAu / home.aAu))
                    < StrictMath.abs(StrictMath.log(nearest.aAu / home.aAu))) {
                nearest = p;
            }
        }
        if (nearest != null) w.planets.remove(nearest);
        w.planets.add(home);
        w.sortPlanets();

        // Outward from the home, then inward.
        int h = w.planets.indexOf(home);
        for (int i = h + 1; i < w.planets.size(); i++) {
            Draft prev = w.planets.get(i - 1);
            Draft p = w.planets.get(i);
            separate(w, prev, p, true);
            // 1.5 × rOut lets the home chain run a little past the disc edge. chain() itself stops
            // at rOut.
            if (!spaced(w, prev, p) || p.aAu > w.rOut * 1.5) {
                while (w.planets.size() > i) w.planets.remove(w.planets.size() - 1);
                break;
            }
        }
        for (int i = h - 1; i >= 0; i--) {
            Draft next = w.planets.get(i + 1);
            Draft p = w.planets.get(i);
            separate(w, next, p, false);
            if (!spaced(w, p, next) || p.aAu * (1 - p.e) < w.rIn) {
                // Everything from i inward is dropped. Removing from the highest index down keeps
                // the lower indices valid, and the loop stops right after.
                for (int k = i; k >= 0; k--) w.planets.remove(k);
                break;
            }
        }
    }

    /**
     * Lays planets outward from {@code a} with log-normal period ratios around
     * {@code ratioMedian}, turning cold cores that are massive enough into giants when
     * {@code giants} is set. {@code limitAu} caps each planet's outer reach.
     */
    private static void chain(Work w, Dice dice, double a, double m, double ratioMedian,
                              int count, boolean giants, double limitAu) {
        int made = 0;
        int giantCount = 0;
        for (Draft p : w.planets) if (p.seed == Seed.GAS_GIANT) giantCount++;
        a = StrictMath.max(a, w.rIn);

        // Three things end the chain: the requested count, the nine-planet cap, and the disc edge.
        while (made < count && w.planets.size() < MAX_PLANETS && a <= w.rOut) {
            Draft p = w.newPlanet(a, Seed.ROCKY);
            if (a >= w.rSnow) {
                p.icy = true;
                // Isolation-mass estimate for a core at this radius.
                double core = m * SNOW_CORE * w.solids * StrictMath.pow(a / w.rSnow, 0.75);
                // Each gas giant already present makes another less likely.
                double pGiant = StrictMath.min(0.95,
                        0.4 * w.primary.mass * StrictMath.pow(10, 1.2 * w.primary.feh) * w.solids)
                        * StrictMath.pow(0.6, giantCount);
                if (giants && core >= 10 && dice.chance(pGiant)) {
                    p.seed = Seed.GAS_GIANT;
                    // Gas giants are 0.1–3 Jupiter masses, in Earth masses.
                    p.mass = dice.logUniform(0.1, 3.0) * 317.83;
                    giantCount++;
                } else if (giants && core >= 5 && dice.chance(0.5)) {
                    p.seed = Seed.ICE_GIANT;
                    p.mass = dice.logUniform(10, 40);
                } else {
                    p.seed = m < 0.01 ? Seed.DWARF : Seed.ICY;
                    p.mass = m;
                }
            } else {
                p.seed = m < 0.01 ? Seed.DWARF : Seed.ROCKY;
                p.mass = m;
            }

            // Giants and single-planet chains take the broad eccentricity distribution.
            shapeOrbit(w, dice, p, p.giant() || count == 1);
            // Push clear of the previous planet; the chain ends at the first planet that cannot
            // be spaced or does not fit.
            Draft prev = w.planets.isEmpty() ? null : w.planets.get(w.planets.size() - 1);
            if (prev != null) separate(w, prev, p, true);
            // && binds tighter than ||, so this reads (prev exists and is not spaced) or (p does
            // not fit). A first planet that does not fit still ends the chain.
            if (prev != null && !spaced(w, prev, p) || !fits(w, p, limitAu)) break;
            w.planets.add(p);
            made++;

            // The period ratio is at least 1.3. The axis scales as its 2/3 power, so a ratio of 2
            // multiplies a by about 1.59.
            double ratio = StrictMath.max(1.3, dice.logNormal(ratioMedian, 0.1));
            a = p.aAu * StrictMath.pow(ratio, 2.0 / 3.0);
            // Each next planet's seed mass drifts by a log-normal factor with a slight upward
            // bias.
            m *= StrictMath.pow(10.0, dice.normal(0.05, 0.25));
        }
    }

    /**
     * Whether two orbits are far enough apart: the periapsis–apoapsis gap must clear both bodies'
     * reach and, unless a dwarf is involved, the mutual-Hill spacing must hold as well.
     */
    static boolean spacedOrbits(double inA, double inE, double inMass, double outA, double outE, double outMass,
                                boolean giant, boolean dwarf, double centralEarths, double centralGame) {
        double gap = outA * (1 - outE) - inA * (1 + inE);
        double reach = inA * Astro.reachShare(Astro.gameMass(inMass), centralGame)
                + outA * Astro.reachShare(Astro.gameMass(outMass), centralGame);
        if (gap < reach) return false;
        if (dwarf) return true;
        double rhm = Astro.mutualHill(inA, outA, inMass, outMass, centralEarths);
        // Giant pairs need 8 mutual-Hill radii between their axes, other pairs 12. The edge gap
        // must also be at least 5.
        return outA - inA >= (giant ? 8 : 12) * rhm && gap >= 5 * rhm;
    }

    private static boolean spaced(Work w, Draft in, Draft out) {
        return spacedOrbits(in.aAu, in.e, in.mass, out.aAu, out.e, out.mass,
                in.giant() || out.giant(), dwarfPair(in, out), w.centralEarths(), w.centralGame());
    }

    /** Draws the orbit's eccentricity and angles; {@code wild} uses the broad eccentricity
     * distribution. */
    private static void shapeOrbit(Work w, Dice dice, Draft p, boolean wild) {
        p.e = wild ? StrictMath.min(0.6, dice.beta(0.867, 3.03)) : StrictMath.min(0.3, dice.rayleigh(0.03));
        // Example: a 0.1 AU with rIn 0.05 caps e at 0.5, which puts periapsis exactly at rIn.
        p.e = StrictMath.min(p.e, StrictMath.max(0.0, 1.0 - w.rIn / p.aAu));  // keep periapsis outside the inner edge
        p.inc = dice.rayleigh(Math.PI / 180.0 * 1.5);
        p.node = dice.angle();
        p.peri = dice.angle();
        p.m0 = dice.angle();
    }

    /** A single gas giant with at most two small planets inside it. */
    private static void loneGiant(Work w, Dice dice) {
        double sqrtL = StrictMath.sqrt(w.lumEff);
        double aG = StrictMath.max(3.0 * w.rIn, sqrtL * StrictMath.pow(10, dice.uniform(-0.1, 0.6)));
        Draft g = w.newPlanet(aG, Seed.GAS_GIANT);
        g.icy = aG >= w.rSnow;
        g.mass = dice.logUniform(0.3, 3.0) * 317.83;
        shapeOrbit(w, dice, g, true);

        // The inner planets must stay inside the giant's periapsis, less its reach.
        double limit = g.aAu * (1 - g.e) - reachAu(w, g);
        chain(w, dice, 0.30 * sqrtL * StrictMath.pow(10, dice.uniform(0.0, 0.2)),
                dice.logNormal(0.4 * StrictMath.sqrt(w.primary.mass), 0.35), 2.0, 2, false, limit);
        // Inner planets that crowd the giant are dropped from the outside in.
        while (!w.planets.isEmpty() && !spaced(w, w.planets.get(w.planets.size() - 1), g)) {
            w.planets.remove(w.planets.size() - 1);
        }
        // A giant that does not fit is left out entirely, and only the inner planets remain.
        if (fits(w, g, Double.MAX_VALUE)) w.planets.add(g);
    }

    /** A hot Jupiter followed by a chain of planets further out. */
    private static void hotJupiter(Work w, Dice dice) {
        double aH = StrictMath.max(w.rIn, dice.logUniform(0.02, 0.10) * StrictMath.cbrt(w.primary.mass));
        Draft h = w.newPlanet(aH, Seed.GAS_GIANT);
        h.mass = dice.logUniform(0.3, 3.0) * 317.83;
        shapeOrbit(w, dice, h, false);
        h.e = StrictMath.min(h.e, 0.02);  // nearly circular
        // If the hot Jupiter does not fit, the system gets no planets from this draw at all.
        if (!fits(w, h, Double.MAX_VALUE)) return;
        w.planets.add(h);
        chain(w, dice, 3.0 * aH, dice.logNormal(0.4 * StrictMath.sqrt(w.primary.mass), 0.35), 2.0, 8, true, Double.MAX_VALUE);
    }

    /** Inside the disc and the stability limits, counting the planet's own reach. */
    private static boolean fits(Work w, Draft p, double limitAu) {
        double apo = p.aAu * (1 + p.e) + reachAu(w, p);
        return p.aAu <= w.rOut && apo <= w.truncate && apo <= limitAu
                && p.aAu * (1 - p.e) >= w.rIn * 0.999;
    }

    /** Moves {@code p} away from {@code fixed} until the pair is spaced, first halving a small
     * eccentricity when the axes alone would suffice, otherwise stepping by ×1.02; gives up after
     * 400 steps. */
    private static void separate(Work w, Draft fixed, Draft p, boolean outward) {
        for (int i = 0; i < 400; i++) {
            Draft in = outward ? fixed : p;
            Draft out = outward ? p : fixed;
            if (spaced(w, in, out)) return;
            // Eccentricity is halved only during the first 6 steps. After that only the axis
            // moves.
            if (spacedAxes(w, in, out) && p.e > 0.005 && i < 6) {
                p.e /= 2;
            } else {
                // At most 400 steps of ×1.02 can move p by a factor of about 2750. If still
                // unspaced, p stays wherever it ended.
                p.aAu = outward ? p.aAu * 1.02 : p.aAu / 1.02;
            }
        }
    }

    /** A body's gravitational reach around its orbit, AU. */
    private static double reachAu(Work w, Draft d) {
        return d.aAu * Astro.reachShare(Astro.gameMass(d.mass), w.centralGame());
    }

    /** Pairs with a dwarf skip the mutual-Hill test. */
    private static boolean dwarfPair(Draft a, Draft b) {
        return a.seed == Seed.DWARF || b.seed == Seed.DWARF;
    }

    /** The mutual-Hill spacing of the semi-major axes alone, ignoring eccentricity. */
    private static boolean spacedAxes(Work w, Draft in, Draft out) {
        if (dwarfPair(in, out)) return true;
        double rhm = Astro.mutualHill(in.aAu, out.aAu, in.mass, out.mass, w.centralEarths());
        return out.aAu - in.aAu >= (in.giant() || out.giant() ? 8 : 12) * rhm;
    }

    // ---------------------------------------------------------------------------------------------
    // The forced fallback
    // ---------------------------------------------------------------------------------------------

    /**
     * Places a forced planet one spacing step inside or outside the home, whichever gives an
     * Earth-like pressure more easily.
     */
    private static void forceNearHome(Work w) {
        Dice dice = Dice.of(w.seed, FORCE, 0);
        Draft home = w.home;
        // This is one spacing step for a period ratio of 1.6: 1.6^(2/3) ≈ 1.37 in axis.
        double step = StrictMath.pow(1.6, 2.0 / 3.0);
        double best = 0, bestA = 0;
        double bestScore = Double.MAX_VALUE;
        for (double a : new double[] {home.aAu * step, home.aAu / step}) {
            double teq = Astro.equilibrium(w.lumEff / (a * a), 0.3);
            double p = StrictMath.max(0.3, StrictMath.min(5.0,
                    Astro.pressureFor(teq, 283.0, AirKind.N2_CO2.kappa)));
            // |ln p| favours the pressure closest to 1 bar. The first candidate, the outer one,
            // wins ties.
            double score = StrictMath.abs(StrictMath.log(p));
            if (score < bestScore) {
                bestScore = score;
                best = p;
                bestA = a;
            }
        }
        insertForced(w, dice, bestA, best);
    }

    /** Places a forced planet where its greenhouse would give a mean surface of about 285 K. */
    private static void forceHabitable(Work w) {
        Dice dice = Dice.of(w.seed, FORCE, 0);
        double pressure = dice.uniform(1.0, 3.0);
        // The greenhouse warming factor for this pressure. Dividing 285 K by it and cubing the
        // result to the fourth power gives the flux required.
        double warm = StrictMath.pow(1.0 + 0.75 * AirKind.N2_CO2.kappa * StrictMath.pow(pressure, 1.1), 0.25);
        double insolation = StrictMath.pow(285.0 / (warm * Astro.equilibrium(1.0, 0.3)), 4);
        // Stay shy of the runaway greenhouse limit.
        insolation = StrictMath.min(insolation, 0.9 * Astro.runawayInsolation(w.primary.temp));
        double a = StrictMath.sqrt(w.lumEff / insolation);
        // Kept at least 1.5 × rIn from the star, and inside a wide companion's limit with the same
        // 1.6 margin.
        a = StrictMath.max(a, 1.5 * w.rIn);
        if (w.truncate < Double.MAX_VALUE) a = StrictMath.min(a, w.truncate / 1.6);
        insertForced(w, dice, a, pressure);
    }

    private static void insertForced(Work w, Dice dice, double a, double pressure) {
        Draft f = w.newPlanet(a, Seed.ROCKY);
        f.forced = true;
        f.forcedPressure = pressure;
        f.mass = dice.logUniform(0.6, 2.0);
        f.water = dice.uniform(0.6, 1.8);
        f.e = StrictMath.min(0.05, dice.rayleigh(0.02));
        f.inc = dice.rayleigh(Math.PI / 180.0 * 1.5);
        f.node = dice.angle();
        f.peri = dice.angle();
        f.m0 = dice.angle();
        // Remove every non-home planet the forced one crowds.
        w.planets.removeIf(p -> !p.home && (p.aAu < f.aAu ? !spaced(w, p, f) : !spaced(w, f, p)));
        w.planets.add(f);
        w.sortPlanets();
    }

    // ---------------------------------------------------------------------------------------------
    // Completion
    // ---------------------------------------------------------------------------------------------

    private static void complete(Work w) {
        prune(w);
        belts(w);
        for (Draft p : w.planets) {
            physical(w, p);
            // The home's aBlocks is fixed by the spec year in homeStar(). Every other planet
            // converts at blocksPerAu.
            p.aBlocks = p.home ? p.aBlocks : p.aAu * w.blocksPerAu;
        }
        for (Draft p : w.planets) moons(w, p);
        for (Draft p : w.planets) spin(w, p);
        for (Draft p : w.planets) moonOrbits(w, p);
        for (Draft d : w.everyBody()) climate(w, d);  // belts included
        for (Draft d : w.everyBody()) {
            d.radiusBlocks = d.home ? w.spec.radiusBlocks() : d.radius * w.scale.earthRadiusBlocks();
            d.landing = d.home ? homeLanding(w) : landing(w, d);
            if (d.landing != null && !d.home) d.radiusBlocks = d.landing.radiusBlocks();
            rings(w, d);
            d.colour = colour(w, d);
        }
    }

    /** Removes planets too close to their inner neighbour; the home and forced planets are never
     * removed. */
    private static void prune(Work w) {
        w.sortPlanets();
        int i = 1;
        while (i < w.planets.size()) {
            Draft in = w.planets.get(i - 1);
            Draft out = w.planets.get(i);
            if (spaced(w, in, out)) {
                i++;
                continue;
            }
            // The outer planet is dropped unless it is protected. In that case the inner one goes,
            // and if that is protected too the pair is left as it is.
            Draft drop = (!out.home && !out.forced) ? out : in;
            if (drop.home || drop.forced) {
                i++;  // both are protected
                continue;
            }
            w.planets.remove(drop);
            // Step back one place so the surviving planet is checked against its new inner
            // neighbour. The floor of 1 keeps the index in range.
            i = StrictMath.max(1, i - 1);
        }
    }

    /** Asteroid belts: one inside the first giant when the gap is wide, and sometimes one beyond
     * the outermost planet. */
    private static void belts(Work w) {
        Dice dice = Dice.of(w.seed, BELTS + 100L * w.attempt, 0);

        List<Draft> ps = w.planets;
        int g = -1;
        for (int i = 0; i < ps.size(); i++) if (ps.get(i).giant()) { g = i; break; }
        if (g > 0) {
            Draft in = ps.get(g - 1), out = ps.get(g);
            if (!in.giant() && StrictMath.pow(out.aAu / in.aAu, 1.5) > 4.0) {
                double mid = StrictMath.sqrt(in.aAu * out.aAu);
                // Keep clear of both neighbours' orbits and reach.
                double lo = StrictMath.max(mid / 1.3, in.aAu * (1 + in.e) + reachAu(w, in));
                double hi = StrictMath.min(mid * 1.3, out.aAu * (1 - out.e) - reachAu(w, out));
                if (hi > lo * 1.1) addBelt(w, dice, lo, hi, 0.0005 * dice.logUniform(0.3, 3.0), false);
            }
        }
        if (!ps.isEmpty() && dice.chance(0.2)) {
            Draft last = ps.get(ps.size() - 1);
            // An outer belt beyond the last planet, inside the stability truncation.
            double ak = last.aAu * dice.uniform(1.5, 2.0);
            double lo = StrictMath.max(ak * 0.85, last.aAu * (1 + last.e) + reachAu(w, last)), hi = StrictMath.min(ak * 1.3, w.truncate);
            if (hi > lo * 1.1) {
                addBelt(w, dice, lo, hi, dice.logUniform(0.01, 0.1), true);
            }
        }
    }

    private static void addBelt(Work w, Dice dice, double lo, double hi, double mass, boolean outer) {
        // Belt ids and slots count from 1, so the first belt is "belt-1" in slot 201.
        int n = w.belts.size() + 1;
        Draft b = new Draft("belt-" + n, BELT_SLOTS + n, null, Seed.BELT);
        b.aAu = (lo + hi) / 2;
        b.beltIn = lo;
        b.beltOut = hi;
        b.mass = mass;
        b.icy = b.aAu >= w.rSnow;
        b.inc = dice.rayleigh(Math.PI / 180.0 * 1.0);
        b.node = dice.angle();
        b.peri = dice.angle();
        b.m0 = dice.angle();
        b.outerBelt = outer;
        w.belts.add(b);

        // Sometimes a dwarf planet sits inside the belt.
        if (dice.chance(outer ? 0.6 : 0.5) && w.planets.size() < MAX_PLANETS + 2) {
            double a = dice.logUniform(lo * 1.05, hi / 1.05);
            Draft d = w.newPlanet(a, Seed.DWARF);
            d.icy = a >= w.rSnow;
            d.mass = outer ? dice.logUniform(0.0005, 0.003) : dice.logUniform(0.0001, 0.0005);
            // Caps e so the whole orbit stays inside the belt, with a 10% margin. Example: lo 2,
            // hi 3, a 2.5 gives min(0.2, 0.2) × 0.9 = 0.18, so periapsis 2.05 and apoapsis 2.95.
            d.e = StrictMath.min(dice.rayleigh(0.06), 0.9 * StrictMath.min(1.0 - lo / a, hi / a - 1.0));
            d.inc = dice.rayleigh(Math.PI / 180.0 * 4.0);
            d.node = dice.angle();
            d.peri = dice.angle();
            d.m0 = dice.angle();
            // The dwarf must clear its neighbours or it is dropped.
            List<Draft> trial = new ArrayList<>(w.planets);
            trial.add(d);
            trial.sort(Comparator.comparingDouble(x -> x.aAu));
            int i = trial.indexOf(d);
            if (i > 0 && !spaced(w, trial.get(i - 1), d)) return;
            if (i < trial.size() - 1 && !spaced(w, d, trial.get(i + 1))) return;
            w.planets.add(d);
            w.sortPlanets();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Bodies
    // ---------------------------------------------------------------------------------------------

    /** Orbit-averaged stellar flux; moons use their planet's orbit. */
    private static double insolation(Work w, Draft d) {
        Draft orbiter = d.parent != null ? d.parent : d;
        double a = orbiter.aAu;
        // Dividing by √(1 − e²) gives the orbit average. Example: e 0.6 raises the flux by 1.25×.
        return w.lumEff / (a * a * StrictMath.sqrt(1.0 - orbiter.e * orbiter.e));
    }

    private static void physical(Work w, Draft d) {
        // The home and its imposed moon have their mass and radius already set.
        if (d.home || d.homeMoon) return;  // imposed physical
        Dice dice = Dice.of(w.seed, SURFACE, d.slot);
        switch (d.seed) {
            case GAS_GIANT -> {
                d.radius = Astro.gasGiantRadius(d.mass);
                // Very hot giants are inflated.
                if (Astro.equilibrium(insolation(w, d), 0.1) > 1000)
                    d.radius += 11.209 * dice.uniform(0.2, 0.4);
            }
            case ICE_GIANT -> d.radius = Astro.iceGiantRadius(d.mass);
            case BELT -> d.radius = 0.0;
            default -> {
                // Core mass fraction; moons are less iron-rich.
                d.cmf = StrictMath.max(0.05, StrictMath.min(0.6, dice.normal(d.parent != null ? 0.15 : 0.32, 0.06)));
                double r = Astro.rockyRadius(d.mass, d.cmf);
                if (d.forced) {
                    d.cmf = 0.32;
                    r = Astro.rockyRadius(d.mass, d.cmf);
                } else if (d.icy) {
                    double wmf = dice.uniform(0.1, 0.5);  // water mass fraction
                    r *= 1.0 + 0.5 * wmf;
                    d.water = wmf * d.mass / 0.000234;
                } else {
                    d.water = dice.logNormal(1.0, 0.5);
                }
                d.radius = r;
            }
        }
    }

    /** How far out a moon may reach, in blocks: 0.4 of the smaller of the game-scale and the
     * real Hill radius at periapsis. */
    private static double moonLimit(Work w, Draft p) {
        double game = p.aBlocks * (1.0 - p.e) * StrictMath.cbrt(Astro.gameMass(p.mass) / (3.0 * w.centralGame()));
        double realAu = Astro.hill(p.aAu * (1.0 - p.e), p.mass, w.centralEarths());
        // The planet radius cancels here, so this is just the Hill radius converted from AU into
        // blocks.
        double real = realAu * 1.495978707E11 / (p.radius * 6.371E06)
                * p.radius * w.scale.earthRadiusBlocks();
        return 0.4 * StrictMath.min(game, real);
    }

    private static void moons(Work w, Draft p) {
        if (p.home) {
            homeMoon(w, p);
            return;
        }
        Dice dice = Dice.of(w.seed, MOONS, p.slot);
        double rp = p.radius * w.scale.earthRadiusBlocks();
        double limit = moonLimit(w, p);

        if (p.giant()) {
            // Giants need room for at least 6 planet radii of moon orbits, or they get no moons.
            if (limit < 6 * rp) return;
            int n = dice.between(2, 5);
            double[] shares = dice.shares(n);
            for (int i = 0; i < n; i++) {
                Draft m = w.newMoon(p, p.icy ? Seed.ICY : Seed.ROCKY);
                // Small moons share 0.01% of the giant's mass.
                m.mass = 0.0001 * p.mass * shares[i];
                m.icy = p.icy;
            }
            // A giant in temperate light may also carry one big rocky moon.
            double sun = insolation(w, p);
            if (sun >= 0.3 && sun <= 2.5) {
                if (dice.chance(0.6)) {
                    Draft big = w.newMoon(p, Seed.ROCKY);
                    big.mass = dice.logUniform(0.05, 0.4);
                    big.bigMoon = true;
                }
            }
        } else if ((p.seed == Seed.ROCKY || p.seed == Seed.ICY) && p.mass >= 0.05 && limit >= 5 * rp) {
            // Now and then a solid planet gets a single big moon.
            if (dice.chance(0.25)) {
                Draft m = w.newMoon(p, p.icy ? Seed.ICY : Seed.ROCKY);
                m.mass = p.mass * dice.logUniform(0.005, 0.05);
                m.icy = p.icy;
                m.bigMoon = true;
            }
        }
        for (Draft m : p.moons) physical(w, m);
    }

    /** The home planet's moon: its orbit follows the spec's sidereal month, and it is tidally
     * locked to the planet. */
    private static void homeMoon(Work w, Draft home) {
        Dice dice = Dice.of(w.seed, HOME, 1);
        Draft m = w.newMoon(home, Seed.ROCKY);
        m.homeMoon = true;
        m.bigMoon = true;
        // Between a quarter and half Earth's radius, at roughly lunar density.
        m.radius = dice.uniform(0.25, 0.5);
        // Mass scales as r³. Example: r 0.5 gives about 0.076 M⊕.
        m.mass = 0.6065 * m.radius * m.radius * m.radius;
        m.cmf = 0.10;
        m.water = 0.0;
        double sidereal = w.spec.moonSiderealTicks();
        double year = w.spec.yearTicks();
        double mu = SpaceUnits.mu(w.scale.earthMassKg());
        m.aBlocks = StrictMath.cbrt(mu * sidereal * sidereal / (4.0 * Math.PI * Math.PI));
        // Phase the moon from its position at tick 18000 of the first day.
        double midnight = 18000.0;
        // The planet's longitude at that tick, minus the moon's own advance, gives the moon's
        // starting anomaly.
        double homeLongitude = home.m0 + TWO_PI * midnight / year;
        m.m0 = wrap(homeLongitude - TWO_PI * midnight / sidereal);
        m.lock = Spin.Lock.SYNCHRONOUS;
        m.rotation = sidereal;
        m.tilt = 1.54 * DEG;  // the Moon's tilt to the ecliptic
        m.axisLon = dice.angle();
        // Same face toward the planet.
        m.rotPhase = wrap(m.m0 + Math.PI);
    }

    /** Places moons on their orbits: a spaced, widening sequence around giants, a single orbit
     * around solid planets. Moons that do not fit are dropped; the rest are tidally locked. */
    private static void moonOrbits(Work w, Draft p) {
        if (p.home || p.moons.isEmpty()) return;
        Dice dice = Dice.of(w.seed, MOON_ORBITS, p.slot);
        double rp = p.radius * w.scale.earthRadiusBlocks();
        double limit = moonLimit(w, p);
        double gp = Astro.gameMass(p.mass);
        List<Draft> kept = new ArrayList<>();

        if (p.giant()) {
            double cap = StrictMath.min(30 * rp, limit);
            double a = rp * dice.uniform(5.0, 8.0);
            Draft prev = null;
            for (Draft m : p.moons) {
                // A big moon jumps out to 12–25 planet radii and is capped by moonLimit rather
                // than 30 radii.
                if (m.bigMoon) a = StrictMath.max(a, rp * dice.uniform(12, 25));
                m.e = StrictMath.min(0.05, dice.rayleigh(0.005));
                m.aBlocks = a;
                // A moon is pushed outward until it clears the previous one, for at most 400
                // steps.
                for (int i = 0; i < 400 && prev != null && !moonsSpaced(prev, m, gp); i++) m.aBlocks *= 1.02;
                double ceiling = m.bigMoon ? limit : cap;
                // The first moon that cannot be placed ends the sequence. It and every later moon
                // are dropped by retainAll.
                if (prev != null && !moonsSpaced(prev, m, gp) || m.aBlocks * (1 + m.e) > ceiling) break;
                m.inc = StrictMath.min(Math.PI, p.tilt + dice.rayleigh(Math.PI / 180.0 * 0.3));
                // Moons orbit in the planet's equatorial plane: the node sits 90° from the axis
                // longitude.
                m.node = wrap(p.axisLon + Math.PI / 2);
                m.peri = dice.angle();
                m.m0 = dice.angle();
                kept.add(m);
                prev = m;
                a = m.aBlocks * StrictMath.pow(dice.uniform(1.8, 2.2), 2.0 / 3.0);
            }
        } else {
            Draft m = p.moons.get(0);
            m.e = StrictMath.min(0.2, dice.rayleigh(0.03));
            // Either 10–60 planet radii or 95% of the limit at apoapsis, whichever is smaller.
            m.aBlocks = StrictMath.min(rp * dice.uniform(10.0, 60.0), limit / (1 + m.e) * 0.95);
            m.inc = dice.rayleigh(Math.PI / 180.0 * 3.0);
            m.node = dice.angle();
            m.peri = dice.angle();
            m.m0 = dice.angle();
            // A periapsis under 3 planet radii discards the moon.
            if (m.aBlocks * (1 - m.e) >= 3 * rp) kept.add(m);
        }
        p.moons.retainAll(kept);

        // Moons are tidally locked to their planet.
        double mu = SpaceUnits.mu(Astro.gameMass(p.mass) * w.scale.earthMassKg());
        for (Draft m : p.moons) {
            double period = TWO_PI * StrictMath.sqrt(m.aBlocks * m.aBlocks * m.aBlocks / mu);
            m.lock = Spin.Lock.SYNCHRONOUS;
            m.rotation = period;
            m.tilt = StrictMath.min(Math.PI, dice.rayleigh(Math.PI / 180.0 * 1.0));
            m.axisLon = dice.angle();
            // Half a turn past the mean longitude, so one face always points at the planet.
            m.rotPhase = wrap(m.node + m.peri + m.m0 + Math.PI);
        }
    }

    /**
     * Whether two moon orbits clear each other: the periapsis–apoapsis gap must cover both moons'
     * reach around the planet.
     */
    static boolean moonsSpaced(double inA, double inE, double inMass,
                               double outA, double outE, double outMass, double planet) {
        double gap = outA * (1 - outE) - inA * (1 + inE);
        double share = inA * Astro.reachShare(Astro.gameMass(inMass), planet)
                + outA * Astro.reachShare(Astro.gameMass(outMass), planet);
        return gap >= share;
    }

    private static boolean moonsSpaced(Draft in, Draft out, double planet) {
        return moonsSpaced(in.aBlocks, in.e, in.mass, out.aBlocks, out.e, out.mass, planet);
    }

    private static void spin(Work w, Draft p) {
        if (p.home) {
            HomeSpec s = w.spec;
            p.rotation = s.siderealDayTicks();
            p.tilt = s.axialTilt();
            p.axisLon = 0;
            // Phase the rotation so tick 6000 of the first day is noon.
            double noon = 6000.0;
            double longitude = p.m0 + TWO_PI * noon / s.yearTicks();
            p.rotPhase = wrap(longitude + Math.PI - TWO_PI * noon / p.rotation);
            return;
        }
        Dice dice = Dice.of(w.seed, SPIN, p.slot);
        p.axisLon = dice.angle();
        p.rotPhase = dice.angle();
        // The orbital period in ticks. It includes the companion's mass once the planet orbits
        // beyond it.
        double period = TWO_PI * StrictMath.sqrt(p.aBlocks * p.aBlocks * p.aBlocks / w.planetOrbitMu(p));

        // Tidally locked when the locking time is shorter than the star's age.
        boolean locks = p.seed != Seed.BELT
                && Astro.lockYears(p.aAu, p.radius, p.mass, w.centralEarths(), p.icy) < w.primary.age * 1e9;

        if (p.giant()) {
            p.rotation = dice.uniform(9, 18) * 1e3;
            p.tilt = (dice.chance(0.05) ? dice.uniform(60, 100) : StrictMath.abs(dice.normal(0, 15))) * DEG;
            if (locks) lockTo(p, period, dice);
            return;
        }

        p.rotation = StrictMath.max(6, StrictMath.min(100, dice.logNormal(20.0, 0.25))) * 1e3;
        boolean bigMoon = false;
        // A "big" moon here means at least 0.5% of the planet's mass.
        for (Draft m : p.moons) bigMoon |= m.mass >= 0.005 * p.mass;
        if (locks) {
            if (p.e > 0.1) {
                // Eccentric orbits lock into a 3:2 spin-orbit resonance.
                p.lock = Spin.Lock.RESONANT_3_2;
                // The 3:2 lock turns three times every two orbits.
                p.rotation = period * 2.0 / 3.0;
                p.tilt = StrictMath.abs(dice.normal(0, 1)) * DEG;
            } else if (dice.chance(0.1)) {
                // Pseudo-synchronous
                p.rotation = period * dice.uniform(0.8, 1.3);
                // Tilts of 170–180° make the spin retrograde.
                p.tilt = dice.uniform(170, 180) * DEG;
            } else {
                lockTo(p, period, dice);
            }
        } else {
            // A big moon keeps the obliquity near 23°; without one it ranges widely.
            p.tilt = (bigMoon ? StrictMath.max(0, StrictMath.min(45, dice.normal(23.0, 8.0))) : dice.uniform(0.0, 70.0))
                    * DEG;
        }
    }

    /** Tidally locks the body: rotation equals the orbital period, with a small tilt. */
    private static void lockTo(Draft p, double period, Dice dice) {
        p.lock = Spin.Lock.SYNCHRONOUS;
        p.rotation = period;
        p.tilt = StrictMath.abs(dice.normal(0, 1)) * DEG;
        // Same face toward the star.
        p.rotPhase = wrap(p.node + p.peri + p.m0 + Math.PI);
    }

    // ---------------------------------------------------------------------------------------------
    // Climate
    // ---------------------------------------------------------------------------------------------

    private static void climate(Work w, Draft d) {
        if (d.home) {
            ClimateHint c = w.spec.climate();
            d.air = AirKind.N2_O2;
            d.pressure = 1.0;
            d.albedo = 0.30;
            d.teq = Astro.equilibrium(insolation(w, d), 0.30);
            d.ts = c.meanK();
            d.life = true;
            d.kind = w.spec.oceanPercent() >= 90 ? BodyKind.OCEAN : BodyKind.ROCKY;
            return;
        }

        double sun = insolation(w, d);
        if (d.seed == Seed.BELT) {
            d.albedo = d.icy ? 0.50 : 0.10;
            d.teq = d.ts = Astro.equilibrium(sun, d.albedo);
            d.kind = BodyKind.BELT;
            return;
        }

        if (d.giant()) {
            d.air = AirKind.H2_HE;
            d.albedo = 0.30;
            // Iterate albedo and temperature towards a fixed point.
            for (int i = 0; i < 4; i++) {
                d.teq = Astro.equilibrium(sun, d.albedo);
                d.albedo = d.seed == Seed.GAS_GIANT ? Astro.sudarskyAlbedo(d.teq) : 0.30;
            }
            d.teq = d.ts = Astro.equilibrium(sun, d.albedo);
            d.kind = d.seed == Seed.GAS_GIANT ? BodyKind.GAS_GIANT : BodyKind.ICE_GIANT;
            return;
        }

        Dice dice = Dice.of(w.seed, AIR, d.slot);
        double gravity = d.mass / (d.radius * d.radius);
        double escape = 11.186 * StrictMath.sqrt(d.mass / d.radius);  // escape velocity, km/s
        // Escape velocity relative to a thermal scale that grows with flux. Values of 1.15 and
        // above retain a thick atmosphere.
        double shoreline = escape / (6.2 * StrictMath.pow(sun, 0.25));

        // Whether the body keeps an atmosphere, and of what.
        if (d.forced) {
            // A forced planet keeps the pressure chosen at placement, so its intended climate
            // holds.
            d.pressure = d.forcedPressure;
            d.air = AirKind.N2_CO2;
        } else if (d.homeMoon) {
            d.pressure = 0.0;
            d.air = AirKind.NONE;
        } else if (shoreline >= 1.15 && !d.icy
                   && sun > Astro.runawayInsolation(w.primary.temp)) {
            // Holds gas but is too hot: runaway greenhouse.
            d.runaway = true;
            d.pressure = dice.uniform(50.0, 100.0) * StrictMath.max(0.5, StrictMath.min(2.0, gravity));
            d.air = AirKind.CO2;
        } else if (shoreline >= 1.15) {
            d.pressure = StrictMath.max(0.01, StrictMath.min(50.0, dice.logNormal(1.0, 0.5) * gravity));
            d.air = AirKind.N2_CO2;
        } else if (shoreline >= 0.9) {
            d.pressure = dice.logUniform(0.005, 0.05);
            d.air = AirKind.CO2;
        } else {
            d.pressure = 0.0;
            d.air = AirKind.NONE;
        }

        // Airless bodies inside the snow line lose their water.
        if (!d.icy && d.air == AirKind.NONE) d.water = 0.0;

        solveTemperature(d, sun);

        // Cold nitrogen atmospheres carry methane instead.
        if (d.air == AirKind.N2_CO2 && d.teq < 150) {
            d.air = AirKind.N2_CH4;
            solveTemperature(d, sun);
        }

        // Water at moderate pressure and temperature may carry life, which brings oxygen.
        if (!d.runaway && d.water >= 0.05
                && d.pressure >= 0.3 && d.pressure <= 5.0
                && d.ts >= 253 && d.ts <= 313 && dice.chance(0.7)) {
            d.life = true;
            d.air = AirKind.N2_O2;
            solveTemperature(d, sun);
        }

        d.kind = solidKind(d);
    }

    /** Iterates surface temperature and albedo towards consistency. */
    private static void solveTemperature(Draft d, double sun) {
        // The first guess uses albedo 0.30. Four passes then refine albedo against temperature.
        d.ts = Astro.greenhouse(Astro.equilibrium(sun, 0.30), d.air.kappa, d.pressure);
        for (int i = 0; i < 4; i++) {
            d.albedo = surfaceAlbedo(d);
            d.teq = Astro.equilibrium(sun, d.albedo);
            d.ts = Astro.greenhouse(d.teq, d.air.kappa, d.pressure);
        }
    }

    /** Surface albedo for the body's current state. */
    private static double surfaceAlbedo(Draft d) {
        if (d.runaway) return 0.76;  // a thick cloud deck
        if (d.icy && d.ts < 273) return 0.60;
        if (d.pressure < 0.001) return d.water > 0.05 && d.ts < 200 ? 0.60 : 0.12;
        if (d.pressure < 0.06) return 0.25;
        if (d.water >= 0.05 && d.ts < 250) return 0.60;
        return d.water >= 0.5 ? 0.30 : 0.25;
    }

    // ---------------------------------------------------------------------------------------------
    // Surface kinds
    // ---------------------------------------------------------------------------------------------

    private static BodyKind solidKind(Draft d) {
        // Only bodies without a parent become dwarfs, so a tiny moon still gets a solid kind.
        if (d.parent == null && d.mass < 0.01) return BodyKind.DWARF;
        if (d.runaway) return BodyKind.HOTHOUSE;
        if (d.icy && d.ts < 273) return BodyKind.ICE;
        // Airless icy bodies, or cold ones with water, show as ice. The rest are barren.
        if (d.pressure < 0.001) return (d.icy || d.water > 0.05 && d.ts < 200) ? BodyKind.ICE : BodyKind.BARREN;
        if (d.pressure < 0.06 || d.water < 0.1 || d.ts > 330) return BodyKind.DESERT;
        if (d.ts < 250) return BodyKind.ICE;
        return d.water >= 3.0 ? BodyKind.OCEAN : BodyKind.ROCKY;
    }

    private static LandingProfile homeLanding(Work w) {
        HomeSpec s = w.spec;
        return new LandingProfile(s.blocksX(), s.blocksZ(), s.oceanPercent(),
                s.climate(), s.terrain(), SurfacePalette.TERRAN,
                s.surfaceGravity() / 0.08, w.worldSeed);
    }

    // ---------------------------------------------------------------------------------------------
    // Landing profiles
    // ---------------------------------------------------------------------------------------------

    private static LandingProfile landing(Work w, Draft d) {
        // Only solid kinds within the temperature window and at 10 bar or less are landable.
        if (d.kind == null || !d.kind.solid()) return null;
        if (d.ts < LANDABLE_MIN_K || d.ts > LANDABLE_MAX_K || d.pressure > 10) return null;

        // Equator length in blocks, rounded to whole 32-block units.
        double r = d.radius * w.scale.earthRadiusBlocks();
        // Example: a radius of 1000 blocks gives 2π·1000/32 ≈ 196.35, which rounds to 196 × 32 =
        // 6272.
        int blocksX = (int) StrictMath.round(TWO_PI * r / 32) * 32;
        // The equator must be 1024–16384 blocks long, which is 64–1024 chunks of 16.
        if (blocksX < MIN_TILE_CHUNKS * 16 || blocksX > MAX_TILE_CHUNKS * 16) return null;

        boolean wet = d.pressure >= 0.06 && d.water > 0.0;
        int ocean = wet ? (int) StrictMath.max(0L, StrictMath.min(95L,
                StrictMath.round(100 * (1 - StrictMath.exp(-1.2 * d.water))))) : 0;

        // Geological activity: larger planets around younger stars are more active.
        double seismic = StrictMath.sqrt(d.mass) * StrictMath.exp(-w.primary.age / 5.0);
        TerrainHint hint;
        if (d.kind == BodyKind.OCEAN || ocean >= 90) hint = TerrainHint.ISLANDS;
        else if (seismic < 0.2) hint = TerrainHint.FLAT;
        else if (seismic < 0.4) hint = TerrainHint.PLAINS;
        else if (seismic < 0.8) hint = TerrainHint.HILLS;
        else hint = TerrainHint.MOUNTAINS;

        SurfacePalette palette;
        if (d.life) palette = SurfacePalette.TERRAN;
        else if (d.kind == BodyKind.ICE || (d.ts < 263 && ocean > 0)) palette = SurfacePalette.ICE;
        else if (seismic >= 0.8) palette = SurfacePalette.VOLCANIC;
        else palette = SurfacePalette.BARREN;

        // The surface is half as tall as it is wide.
        int blocksZ = blocksX / 2;
        return new LandingProfile(blocksX, blocksZ, ocean, ClimateHint.forMeanC(d.ts - 273.15),
                hint, palette, d.mass / (d.radius * d.radius), Dice.key(w.seed, SURFACE, d.slot));
    }

    // ---------------------------------------------------------------------------------------------
    // Drawn detail
    // ---------------------------------------------------------------------------------------------

    /** Belt rings, and occasional planetary rings: common on giants, rare on solid planets. */
    private static void rings(Work w, Draft d) {
        if (d.seed == Seed.BELT) {
            Dice dice = Dice.of(w.seed, RINGS, d.slot);
            d.ring = new Ring(d.beltIn * w.blocksPerAu, d.beltOut * w.blocksPerAu,
                    d.icy ? 0xb9c4cc : 0x8c8378, (float) dice.uniform(0.05, 0.20));
            return;
        }
        if (!d.home && d.parent == null && d.seed != Seed.DWARF) {
            Dice dice = Dice.of(w.seed, RINGS, d.slot);
            double rp = d.radiusBlocks;
            // Giants get rings 40% of the time, other non-dwarf planets 3%. The draw happens in
            // any case.
            if (d.giant() ? dice.chance(0.4) : dice.chance(0.03)) {
                boolean bright = d.giant() && dice.chance(0.25);
                d.ring = new Ring(rp * dice.uniform(1.15, 1.35), rp * dice.uniform(2.0, 2.3),
                        bright ? 0xe6dcc8 : 0x8c8070,
                        (float) (bright ? dice.uniform(0.6, 0.9) : dice.uniform(0.08, 0.3)));
            }
        }
    }

    /** Body colour by kind, with a little jitter. */
    private static int colour(Work w, Draft d) {
        Dice dice = Dice.of(w.seed, COLOUR, d.slot);
        int base = switch (d.kind) {
            case ROCKY -> {
                double sea = d.home ? w.spec.oceanPercent() / 100.0 : 1.0 - StrictMath.exp(-1.2 * d.water);
                int land = d.life ? 0x6f8f4e : 0x9a7b5a;
                // Land blends toward ocean blue by sea cover, then lightens 15% toward white.
                yield blend(blend(land, 0x2e5e9e, sea), 0xffffff, 0.15);
            }
            case OCEAN -> 0x2a5da8;
            case ICE -> 0xdce6ee;
            case DESERT -> pick(dice, 0xc9a26b, 0xb5643c, 0xa88f6a);
            case BARREN -> pick(dice, 0x8a8580, 0x7d756c, 0x9a958e, 0x6e6862);
            case HOTHOUSE -> 0xe8d9a8;
            case DWARF -> d.icy ? 0xc8c0b8 : 0xa89880;
            case GAS_GIANT -> d.teq < 150 ? pick(dice, 0xd8c8a8, 0xc9a77c, 0xe0cda9)
                    : d.teq < 250 ? 0xf0f0ec
                    : d.teq < 850 ? 0x4a6fb5
                    : d.teq < 1400 ? 0x403838
                    : 0xb08060;
            case ICE_GIANT -> pick(dice, 0x9fd8e0, 0x7fb8e6, 0x5b7fd6);
            case BELT -> d.icy ? 0xb9c4cc : 0x8c8378;
            case BLACK_HOLE -> 0x000000;
        };
        return jitter(dice, base, 12);
    }

    private static int pick(Dice dice, int... colours) {
        return colours[dice.between(0, colours.length - 1)];
    }

    private static int blend(int a, int b, double t) {
        int r = (int) StrictMath.round(((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
        int g = (int) StrictMath.round(((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
        int bl = (int) StrictMath.round((a & 0xff) * (1 - t) + (b & 0xff) * t);
        // Each channel is interpolated separately. t 0 keeps a and t 1 gives b.
        return (r << 16) | (g << 8) | bl;
    }

    private static int jitter(Dice dice, int rgb, int amount) {
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int c = ((rgb >> shift) & 0xff) + dice.between(-amount, amount);
            // Each channel gets its own jitter, clamped to 0–255.
            out |= StrictMath.max(0, StrictMath.min(255, c)) << shift;
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Names and assembly
    // ---------------------------------------------------------------------------------------------

    private static double wrap(double angle) {
        double a = angle % TWO_PI;
        // Java's % keeps the sign, so negatives are shifted into [0, 2π).
        return a < 0 ? a + TWO_PI : a;
    }

    private static StarSystem finish(Work w) {
        // Planets are numbered by distance. The number is the designation suffix.
        w.sortPlanets();
        Set<String> taken = new HashSet<>();
        String system = Names.drawLong(Dice.of(w.seed, NAMES, 0), taken);
        String catalogue = "HH-" + w.index;

        boolean binary = w.companion != null;
        List<Star> stars = new ArrayList<>();
        stars.add(starRecord(w, w.primary, "star-a", binary ? system + " A" : system,
                catalogue + " A", null));
        if (binary) {
            StarDraft c = w.companion;
            OrbitElements orbit = new OrbitElements(c.aAu * w.blocksPerAu, c.e, c.inc, c.node, c.peri, c.m0, 0);
            stars.add(starRecord(w, c, "star-b", system + " B", catalogue + " B", orbit));
        }

        List<Body> bodies = new ArrayList<>();
        int number = 0;
        for (Draft p : w.planets) {
            number++;
            String designation = system + " " + number;
            String name = (p.home && !w.spec.name().isEmpty())
                    ? w.spec.name() : Names.draw(Dice.of(w.seed, NAMES, p.slot), taken);
            // The home's name is reserved in lowercase, with the root locale, so later draws
            // cannot repeat it.
            if (p.home) taken.add(name.toLowerCase(Locale.ROOT));  // no other body may draw the home's name
            bodies.add(record(w, p, name, designation, "star-a"));

            List<Draft> moons = new ArrayList<>(p.moons);
            // Moon letters follow distance from the planet, not creation order.
            moons.sort(Comparator.comparingDouble(m -> m.aBlocks));
            for (int i = 0; i < moons.size(); i++) {
                Draft m = moons.get(i);
                bodies.add(record(w, m, Names.draw(Dice.of(w.seed, NAMES, m.slot), taken),
                        designation + Names.moonLetter(i), p.id));
            }
        }
        for (Draft b : w.belts) {
            String name = system + (b.outerBelt ? " Outer Belt" : " Belt");
            bodies.add(record(w, b, name, name, "star-a"));
        }
        return new StarSystem(VERSION, w.worldSeed, w.index, w.seed, system, catalogue,
                w.blocksPerAu, stars, bodies, w.home != null ? w.home.id : null);
    }

    private static Star starRecord(Work w, StarDraft s, String id, String name, String designation, OrbitElements orbit) {
        SpectralClass cls = SpectralClass.of(s.temp);
        return new Star(id, name, designation, cls, cls.subclass(s.temp),
                s.mass, s.mass * w.scale.sunMassKg(), s.radius, s.radius * SystemScale.SUN_RADIUS_AU * w.blocksPerAu,
                s.lum, s.temp, s.age, s.feh, StarColour.rgb(s.temp), orbit);
    }

    private static Body record(Work w, Draft d, String name, String designation, String parentId) {
        // The home's mass is exactly the scale's Earth mass. Others convert through gameMass.
        double massKg = d.home ? w.scale.earthMassKg() : Astro.gameMass(d.mass) * w.scale.earthMassKg();
        Physical physical = new Physical(massKg, d.mass, d.radiusBlocks, d.radius);

        // Planets and belts orbit the star in blocks; moons (and the home) use aBlocks directly.
        double a = (d.parent == null && !d.home) ? d.aAu * w.blocksPerAu : d.aBlocks;
        OrbitElements orbit = new OrbitElements(a, d.e, d.inc,
                wrap(d.node), wrap(d.peri), wrap(d.m0), 0);

        double rotation = d.rotation;
        // A belt's "rotation" is its orbital period about the primary at the belt's mid axis.
        if (d.seed == Seed.BELT) rotation = TWO_PI * StrictMath.sqrt(a * a * a / w.primaryMu());
        Spin spin = new Spin(rotation, StrictMath.max(0.0, StrictMath.min(Math.PI, d.tilt)),
                wrap(d.axisLon), wrap(d.rotPhase), d.lock);

        Surface surface = new Surface(d.air, d.pressure, d.albedo,
                d.teq, d.ts, d.water, d.life, d.colour);

        return new Body(d.id, name, designation, d.kind, parentId,
                orbit, physical, spin, surface, d.ring, d.landing);
    }
}
