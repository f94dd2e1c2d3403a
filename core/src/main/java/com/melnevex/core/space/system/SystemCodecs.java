/*
 * Serialization codecs that turn a star system into Mojang DataFixerUpper data and back. SYSTEM is
 * built from lists of STAR and BODY, and those are built from the orbit, physical, spin, surface,
 * ring, landing and black-hole codecs. Enums pass through enumCodec as lower-case strings.
 * Nullable record components become optional fields that decode back to null when absent. Static
 * finals initialize in the order they are written, so a codec must be declared above any codec
 * that uses it.
 */
package com.melnevex.core.space.system;

import com.melnevex.core.environment.EnvironmentCodecs;
import com.melnevex.core.space.OrbitElements;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Codecs for star systems and their parts. */
public final class SystemCodecs {

    /**
     * Each enum is written as its constant name in lower case. Decoding accepts any case because
     * the string is upper-cased first.
     */
    public static final Codec<SpectralClass> SPECTRAL_CLASS = enumCodec(SpectralClass.class);
    public static final Codec<BodyKind> BODY_KIND = enumCodec(BodyKind.class);
    public static final Codec<AirKind> AIR_KIND = enumCodec(AirKind.class);
    public static final Codec<ClimateHint> CLIMATE = enumCodec(ClimateHint.class);
    public static final Codec<TerrainHint> TERRAIN = enumCodec(TerrainHint.class);
    public static final Codec<SurfacePalette> PALETTE = enumCodec(SurfacePalette.class);
    /**
     * LOCK has to stay above SPIN, which reads it while SPIN itself is being initialized.
     */
    public static final Codec<Spin.Lock> LOCK = enumCodec(Spin.Lock.class);

    /**
     * The keys are short: "a" is the semi-major axis, "e" the eccentricity and "i" the
     * inclination. The epoch is a long tick count and the other elements are doubles. All seven
     * fields are required, so a stored orbit missing any one of them fails to decode.
     */
    public static final Codec<OrbitElements> ORBIT = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("a").forGetter(OrbitElements::semiMajorAxis),
            Codec.DOUBLE.fieldOf("e").forGetter(OrbitElements::eccentricity),
            Codec.DOUBLE.fieldOf("i").forGetter(OrbitElements::inclination),
            Codec.DOUBLE.fieldOf("node").forGetter(OrbitElements::ascendingNode),
            Codec.DOUBLE.fieldOf("peri").forGetter(OrbitElements::periapsisArgument),
            Codec.DOUBLE.fieldOf("m0").forGetter(OrbitElements::meanAnomalyAtEpoch),
            Codec.LONG.fieldOf("epoch").forGetter(OrbitElements::epochTick)
    ).apply(i, OrbitElements::new));

    /**
     * Mass and radius are each stored twice, in absolute units and in Earth multiples, and
     * decoding takes both values as given rather than working one out from the other.
     */
    public static final Codec<Physical> PHYSICAL = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("mass_kg").forGetter(Physical::massKg),
            Codec.DOUBLE.fieldOf("mass_earths").forGetter(Physical::massEarths),
            Codec.DOUBLE.fieldOf("radius_blocks").forGetter(Physical::radiusBlocks),
            Codec.DOUBLE.fieldOf("radius_earths").forGetter(Physical::radiusEarths)
    ).apply(i, Physical::new));

    /**
     * This codec itself does no range checks on the angles or the period. When a spin is decoded
     * inside a stellar landing, that constructor then rejects a null lock or any non-finite value.
     */
    public static final Codec<Spin> SPIN = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("rotation_ticks").forGetter(Spin::rotationTicks),
            Codec.DOUBLE.fieldOf("tilt").forGetter(Spin::axialTilt),
            Codec.DOUBLE.fieldOf("axis_longitude").forGetter(Spin::axisLongitude),
            Codec.DOUBLE.fieldOf("rotation_phase").forGetter(Spin::rotationPhase),
            LOCK.fieldOf("lock").forGetter(Spin::lock)
    ).apply(i, Spin::new));

    /**
     * Wrapped in guarded because the StellarLanding constructor throws IllegalArgumentException
     * for a bad size, a reference height too near the layout bounds, a non-finite spin or
     * breathable gas. Those failures come back as a DataResult error carrying the constructor's
     * message.
     */
    public static final Codec<StellarLanding> STELLAR_LANDING = guarded(RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("blocks_x").forGetter(StellarLanding::blocksX),
            Codec.INT.fieldOf("blocks_z").forGetter(StellarLanding::blocksZ),
            Codec.INT.fieldOf("reference_y").forGetter(StellarLanding::referenceY),
            enumCodec(SurfaceLayout.class).fieldOf("layout").forGetter(StellarLanding::layout),
            Codec.LONG.fieldOf("seed").forGetter(StellarLanding::seed),
            SPIN.fieldOf("spin").forGetter(StellarLanding::spin),
            EnvironmentCodecs.PROFILE.fieldOf("environment").forGetter(StellarLanding::environment))
            .apply(i, StellarLanding::new)));

    /**
     * Decoding runs the Surface constructor, which turns a stored -0.0 pressure or water value
     * into 0.0, so encoding it again writes 0.0.
     */
    public static final Codec<Surface> SURFACE = RecordCodecBuilder.create(i -> i.group(
            AIR_KIND.fieldOf("air").forGetter(Surface::air),
            Codec.DOUBLE.fieldOf("pressure_atm").forGetter(Surface::pressureAtm),
            Codec.DOUBLE.fieldOf("albedo").forGetter(Surface::albedo),
            Codec.DOUBLE.fieldOf("equilibrium_k").forGetter(Surface::equilibriumK),
            Codec.DOUBLE.fieldOf("mean_k").forGetter(Surface::meanSurfaceK),
            Codec.DOUBLE.fieldOf("water").forGetter(Surface::water),
            Codec.BOOL.fieldOf("life").forGetter(Surface::life),
            Codec.INT.fieldOf("colour").forGetter(Surface::colourRgb)
    ).apply(i, Surface::new));

    /**
     * Opacity is a float while the ring radii are doubles, so it uses Codec.FLOAT, and the colour
     * is a packed int.
     */
    public static final Codec<Ring> RING = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("inner").forGetter(Ring::innerBlocks),
            Codec.DOUBLE.fieldOf("outer").forGetter(Ring::outerBlocks),
            Codec.INT.fieldOf("colour").forGetter(Ring::colourRgb),
            Codec.FLOAT.fieldOf("opacity").forGetter(Ring::opacity)
    ).apply(i, Ring::new));

    public static final Codec<LandingProfile> LANDING = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("blocks_x").forGetter(LandingProfile::blocksX),
            Codec.INT.fieldOf("blocks_z").forGetter(LandingProfile::blocksZ),
            Codec.INT.fieldOf("ocean").forGetter(LandingProfile::oceanPercent),
            CLIMATE.fieldOf("climate").forGetter(LandingProfile::climate),
            TERRAIN.fieldOf("terrain").forGetter(LandingProfile::terrain),
            PALETTE.fieldOf("palette").forGetter(LandingProfile::palette),
            Codec.DOUBLE.fieldOf("gravity").forGetter(LandingProfile::gravity),
            Codec.LONG.fieldOf("seed").forGetter(LandingProfile::seed)
    ).apply(i, LandingProfile::new));

    /**
     * Orbit and stellar landing may be null on a Star, so the getters wrap them in Optional and
     * the apply lambda turns an absent field back into null. A star stored without "orbit"
     * therefore decodes with no orbit, as the primary must have. guarded also catches any
     * IllegalArgumentException the Star constructor raises.
     */
    public static final Codec<Star> STAR = guarded(RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(Star::id),
            Codec.STRING.fieldOf("name").forGetter(Star::name),
            Codec.STRING.fieldOf("designation").forGetter(Star::designation),
            SPECTRAL_CLASS.fieldOf("class").forGetter(Star::spectralClass),
            Codec.INT.fieldOf("subclass").forGetter(Star::subclass),
            Codec.DOUBLE.fieldOf("mass_suns").forGetter(Star::massSuns),
            Codec.DOUBLE.fieldOf("mass_kg").forGetter(Star::massKg),
            Codec.DOUBLE.fieldOf("radius_suns").forGetter(Star::radiusSuns),
            Codec.DOUBLE.fieldOf("radius_blocks").forGetter(Star::radiusBlocks),
            Codec.DOUBLE.fieldOf("luminosity").forGetter(Star::luminositySuns),
            Codec.DOUBLE.fieldOf("temperature_k").forGetter(Star::temperatureK),
            Codec.DOUBLE.fieldOf("age_gyr").forGetter(Star::ageGyr),
            Codec.DOUBLE.fieldOf("metallicity").forGetter(Star::metallicity),
            Codec.INT.fieldOf("colour").forGetter(Star::colourRgb),
            ORBIT.optionalFieldOf("orbit").forGetter(s -> Optional.ofNullable(s.orbit())),
            STELLAR_LANDING.optionalFieldOf("stellar_landing")
                    .forGetter(s -> Optional.ofNullable(s.stellarLanding())))
            .apply(i, (id, name, designation, spectralClass, subclass, massSuns, massKg,
                       radiusSuns, radiusBlocks, luminosity, temperature, age, metallicity,
                       colour, orbit, stellarLanding) -> new Star(
                    id, name, designation, spectralClass, subclass, massSuns, massKg,
                    radiusSuns, radiusBlocks, luminosity, temperature, age, metallicity,
                    colour, orbit.orElse(null), stellarLanding.orElse(null)))));

    /**
     * All four values are SI quantities, and their units are written into the keys.
     */
    public static final Codec<BlackHoleProfile> BLACK_HOLE = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("horizon_m").forGetter(BlackHoleProfile::horizonMetres),
            Codec.DOUBLE.fieldOf("warning_m").forGetter(BlackHoleProfile::warningMetres),
            Codec.DOUBLE.fieldOf("tidal_m").forGetter(BlackHoleProfile::tidalMetres),
            Codec.DOUBLE.fieldOf("max_pull_m_s2").forGetter(BlackHoleProfile::maxPullMetresPerSecondSquared)
    ).apply(i, BlackHoleProfile::new));

    /**
     * Only the ring, the landing and the black-hole profile are optional. The orbit, physical,
     * spin and surface fields are required, so every decoded body has an orbit, which StarSystem
     * reads when it sorts children and adds up orbitMu.
     */
    public static final Codec<Body> BODY = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(Body::id),
            Codec.STRING.fieldOf("name").forGetter(Body::name),
            Codec.STRING.fieldOf("designation").forGetter(Body::designation),
            BODY_KIND.fieldOf("kind").forGetter(Body::kind),
            Codec.STRING.fieldOf("parent").forGetter(Body::parentId),
            ORBIT.fieldOf("orbit").forGetter(Body::orbit),
            PHYSICAL.fieldOf("physical").forGetter(Body::physical),
            SPIN.fieldOf("spin").forGetter(Body::spin),
            SURFACE.fieldOf("surface").forGetter(Body::surface),
            RING.optionalFieldOf("ring").forGetter(b -> Optional.ofNullable(b.ring())),
            LANDING.optionalFieldOf("landing").forGetter(b -> Optional.ofNullable(b.landing())),
            BLACK_HOLE.optionalFieldOf("black_hole").forGetter(b -> Optional.ofNullable(b.blackHole())))
            .apply(i, (id, name, designation, kind, parent, orbit, physical, spin,
                       surface, ring, landing, blackHole) -> new Body(
                    id, name, designation, kind, parent, orbit, physical, spin, surface,
                    ring.orElse(null), landing.orElse(null), blackHole.orElse(null))));

    /**
     * Decoding builds the system through its constructor, which copies the lists and checks them.
     * It rejects an empty star list, a companion as the first star, a duplicate id across stars
     * and bodies, a body with an unknown parent, and an unknown home id. List order is kept, so
     * the first stored star becomes the primary.
     */
    public static final Codec<StarSystem> SYSTEM = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("generator").forGetter(StarSystem::generatorVersion),
            Codec.LONG.fieldOf("world_seed").forGetter(StarSystem::worldSeed),
            Codec.INT.fieldOf("index").forGetter(StarSystem::index),
            Codec.LONG.fieldOf("seed").forGetter(StarSystem::seed),
            Codec.STRING.fieldOf("name").forGetter(StarSystem::name),
            Codec.STRING.fieldOf("catalogue").forGetter(StarSystem::catalogue),
            Codec.DOUBLE.fieldOf("blocks_per_au").forGetter(StarSystem::blocksPerAu),
            STAR.listOf().fieldOf("stars").forGetter(StarSystem::stars),
            BODY.listOf().fieldOf("bodies").forGetter(StarSystem::bodies),
            Codec.STRING.optionalFieldOf("home").forGetter(s -> Optional.ofNullable(s.homeId())))
            .apply(i, (version, worldSeed, index, seed, name, catalogue, blocksPerAu,
                       stars, bodies, home) -> new StarSystem(version, worldSeed, index,
                    seed, name, catalogue, blocksPerAu, stars, bodies, home.orElse(null))));

    /**
     * Constructors throw IllegalArgumentException for bad values; this wrapper
     * returns those failures as data errors instead.
     */
    private static <A> Codec<A> guarded(Codec<A> codec) {
        // Returns a codec that hands both directions to the inner codec unchanged and only turns
        // IllegalArgumentException into an error result.
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                // The catch covers everything the inner decode runs, including the record
                // constructors that RecordCodecBuilder's apply calls. A bad value nested in a
                // stored star therefore gives an error result instead of an exception reaching
                // whoever asked for the parse.
                try {
                    return codec.decode(ops, input);
                } catch (IllegalArgumentException e) {
                    // The supplier reads the exception's message only when the error text is asked
                    // for.
                    return DataResult.error(e::getMessage);
                }
            }

            @Override
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix) {
                // Mirrors decode, so an IllegalArgumentException raised while encoding also
                // becomes an error result.
                try {
                    return codec.encode(value, ops, prefix);
                } catch (IllegalArgumentException e) {
                    return DataResult.error(e::getMessage);
                }
            }
        };
    }

    /**
     * The class has only static codecs and is never instantiated.
     */
    private SystemCodecs() {
    }

    /**
     * Decoding upper-cases the string with Locale.ROOT, so "black_hole" and "Black_Hole" both give
     * BLACK_HOLE, and the result does not depend on the default locale's casing rules. Encoding
     * writes name() in lower case, so BLACK_HOLE becomes "black_hole", and every value read back
     * this way matches again.
     */
    static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        return Codec.STRING.comapFlatMap(
                s -> {
                    try {
                        // Enum.valueOf throws IllegalArgumentException when no constant matches.
                        // That is caught below and reported as, for example, "unknown BodyKind:
                        // x".
                        return DataResult.success(Enum.valueOf(type, s.toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException e) {
                        return DataResult.error(() -> "unknown " + type.getSimpleName() + ": " + s);
                    }
                },
                e -> e.name().toLowerCase(Locale.ROOT));
    }
}
