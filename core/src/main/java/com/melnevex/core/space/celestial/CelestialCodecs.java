/*
 * Converts celestial body definitions, single body states and whole-system snapshots to and from
 * serialized data, using Mojang DataFixerUpper codecs. Small codecs for finite doubles,
 * case-insensitive enum names, three-number vectors and four-number rotations are combined into
 * record codecs. Each record codec decodes into a private field record whose `make` calls the
 * domain constructor, and encodes from one whose `of` reads the domain object back. An
 * IllegalArgumentException from a constructor or enum lookup becomes a DataResult error instead of
 * escaping the codec.
 */
package com.melnevex.core.space.celestial;

import com.melnevex.core.environment.EnvironmentCodecs;
import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.space.OrbitElements;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.LandingProfile;
import com.melnevex.core.space.system.Spin;
import com.melnevex.core.space.system.StellarLanding;
import com.melnevex.core.space.system.Surface;
import com.melnevex.core.space.system.SystemCodecs;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Strict immutable-data contracts for N-body celestial artefacts. */
public final class CelestialCodecs {
    private CelestialCodecs() {}

    /**
     * Wraps a codec so that an IllegalArgumentException thrown anywhere inside decode or encode is
     * returned as an error result carrying the exception message. DEFINITION is the only codec
     * wrapped this way; it needs it because `make` can call SurfaceLayout.valueOf.
     */
    private static <A> Codec<A> guarded(Codec<A> codec) {
        return new Codec<>() {
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                try { return codec.decode(ops, input); }
                catch (IllegalArgumentException e) { return DataResult.error(e::getMessage); }
            }
            @Override public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix) {
                try { return codec.encode(value, ops, prefix); }
                catch (IllegalArgumentException e) { return DataResult.error(e::getMessage); }
            }
        };
    }

    /**
     * `validate` checks values in both directions, so both decoding and encoding NaN or an
     * infinity fail with this message. Every double field in this class passes through FINITE.
     */
    private static final Codec<Double> FINITE = Codec.DOUBLE.validate(value ->
            Double.isFinite(value) ? DataResult.success(value) : DataResult.error(() -> "non-finite celestial value"));
    public static final Codec<EnvironmentProfile> ENVIRONMENT = EnvironmentCodecs.PROFILE;
    /**
     * Decoding upper-cases with Locale.ROOT, so "legacy_terran" and "LEGACY_TERRAN" both match,
     * independent of the default locale. Encoding writes id(), so encoded output decodes again
     * only when id() upper-cases to the constant's name.
     */
    public static final Codec<SurfaceProfile> PROFILE = Codec.STRING.comapFlatMap(value -> {
        try { return DataResult.success(SurfaceProfile.valueOf(value.toUpperCase(Locale.ROOT))); }
        catch (IllegalArgumentException e) { return DataResult.error(() -> "unknown surface profile " + value); }
    }, SurfaceProfile::id);
    public static final Codec<SurfaceLayout> LAYOUT = Codec.STRING.comapFlatMap(value -> {
        try { return DataResult.success(SurfaceLayout.valueOf(value.toUpperCase(Locale.ROOT))); }
        catch (IllegalArgumentException e) { return DataResult.error(() -> "unknown surface layout " + value); }
    }, SurfaceLayout::id);
    /**
     * Takes a list of exactly three finite numbers, so [1.0, 0.0, -2.5] becomes Vec3d(1.0, 0.0,
     * -2.5). A list of two or four numbers is rejected.
     */
    public static final Codec<Vec3d> VECTOR = FINITE.listOf().comapFlatMap(values -> values.size() == 3
            ? DataResult.success(new Vec3d(values.get(0), values.get(1), values.get(2)))
            : DataResult.error(() -> "three vector coordinates required"),
            v -> List.of(v.x(), v.y(), v.z()));
    /**
     * Components are ordered w, x, y, z both when read and when written. An
     * IllegalArgumentException from the Rotation constructor is reported as a decode error.
     */
    public static final Codec<Rotation> ROTATION = FINITE.listOf().comapFlatMap(values -> {
        if (values.size() != 4) return DataResult.error(() -> "four quaternion components required");
        try { return DataResult.success(new Rotation(values.get(0), values.get(1), values.get(2), values.get(3))); }
        catch (IllegalArgumentException e) { return DataResult.error(e::getMessage); }
    }, r -> List.of(r.w(), r.x(), r.y(), r.z()));
    /**
     * Encodes as the lower-cased constant name and decodes without regard to case. It is private
     * because only DEFINITION uses it.
     */
    private static final Codec<BodyDefinition.Role> ROLE = Codec.STRING.comapFlatMap(value -> {
        try { return DataResult.success(BodyDefinition.Role.valueOf(value.toUpperCase(Locale.ROOT))); }
        catch (IllegalArgumentException e) { return DataResult.error(() -> "unknown celestial role " + value); }
    }, r -> r.name().toLowerCase(Locale.ROOT));

    /**
     * Mirrors the serialized fields one-to-one. BodyDefinition's nullable members appear here as
     * Optionals, so `make` and `of` convert between null and empty.
     */
    private record DefinitionFields(String id, String parent, BodyDefinition.Role role, double mass,
                                    double radius, double inertia, Map<String, Double> composition, Optional<Surface> surface,
                                    Optional<LandingProfile> landing, Optional<OrbitElements> orbit, Optional<Spin> spin,
                                    SurfaceProfile profile, Optional<String> layout,
                                    com.melnevex.core.environment.EnvironmentProfile environment,
                                    Optional<StellarLanding> stellarLanding) {
        /**
         * Resolves layout as follows: no layout and no surface gives null; no layout but a surface
         * gives TALL; "classic" gives null; any other string is looked up by its upper-cased name.
         * For example, a definition with a surface and no layout field decodes to TALL.
         */
        BodyDefinition make() {
            return new BodyDefinition(id, parent, role, mass, radius, inertia, composition,
                    surface.orElse(null), landing.orElse(null), orbit.orElse(null), spin.orElse(null),
                    profile, layout.isEmpty() ? surface.isEmpty() ? null : SurfaceLayout.TALL
                            : layout.get().equals("classic") ? null
                            : SurfaceLayout.valueOf(layout.get().toUpperCase(Locale.ROOT)),
                    environment, stellarLanding.orElse(null));
        }

        /**
         * Always writes a layout, using "classic" for null. Without that, a definition with a
         * surface and a null layout would re-decode as TALL.
         */
        static DefinitionFields of(BodyDefinition b) {
            return new DefinitionFields(b.id(), b.parentId(), b.role(), b.massKg(), b.radiusMetres(),
                    b.momentOfInertiaKgM2(), b.composition(), Optional.ofNullable(b.surface()),
                    Optional.ofNullable(b.landing()), Optional.ofNullable(b.initialOrbit()),
                    Optional.ofNullable(b.initialSpin()), b.profile(), Optional.of(b.layout() == null ? "classic" : b.layout().id()),
                    b.environment(), Optional.ofNullable(b.stellarLanding()));
        }
    }

    /**
     * Missing "profile" and "environment" fields default to LEGACY_TERRAN. The layout string is
     * checked only against "classic" and the ids of SurfaceLayout; turning it into an enum value
     * happens later in `make`.
     */
    public static final Codec<BodyDefinition> DEFINITION = guarded(RecordCodecBuilder.<DefinitionFields>create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(DefinitionFields::id),
            Codec.STRING.fieldOf("parent").forGetter(DefinitionFields::parent),
            ROLE.fieldOf("role").forGetter(DefinitionFields::role),
            FINITE.fieldOf("mass_kg").forGetter(DefinitionFields::mass),
            FINITE.fieldOf("radius_m").forGetter(DefinitionFields::radius),
            FINITE.fieldOf("inertia_kg_m2").forGetter(DefinitionFields::inertia),
            Codec.unboundedMap(Codec.STRING, FINITE).fieldOf("composition").forGetter(DefinitionFields::composition),
            SystemCodecs.SURFACE.optionalFieldOf("surface").forGetter(DefinitionFields::surface),
            SystemCodecs.LANDING.optionalFieldOf("landing").forGetter(DefinitionFields::landing),
            SystemCodecs.ORBIT.optionalFieldOf("initial_orbit").forGetter(DefinitionFields::orbit),
            SystemCodecs.SPIN.optionalFieldOf("initial_spin").forGetter(DefinitionFields::spin),
            PROFILE.optionalFieldOf("profile", SurfaceProfile.LEGACY_TERRAN).forGetter(DefinitionFields::profile),
            Codec.STRING.validate(value -> value.equals("classic") || java.util.Arrays.stream(SurfaceLayout.values()).anyMatch(layout -> layout.id().equals(value))
                    ? DataResult.success(value) : DataResult.error(() -> "unknown celestial layout " + value))
                    .optionalFieldOf("layout").forGetter(DefinitionFields::layout),
            ENVIRONMENT.optionalFieldOf("environment", EnvironmentProfile.LEGACY_TERRAN).forGetter(DefinitionFields::environment),
            SystemCodecs.STELLAR_LANDING.optionalFieldOf("stellar_landing").forGetter(DefinitionFields::stellarLanding)
    ).apply(i, DefinitionFields::new)).comapFlatMap(fields -> {
        // Any IllegalArgumentException thrown by the BodyDefinition constructor becomes an error
        // result.
        try { return DataResult.success(fields.make()); }
        catch (IllegalArgumentException e) { return DataResult.error(e::getMessage); }
    }, DefinitionFields::of));

    private record StateFields(String id, Vec3d position, Vec3d velocity, Vec3d acceleration, Rotation orientation, Vec3d momentum) {
        SystemSnapshot.BodyState make() { return new SystemSnapshot.BodyState(id, position, velocity, acceleration, orientation, momentum); }
        static StateFields of(SystemSnapshot.BodyState b) {
            return new StateFields(b.id(), b.positionMetres(), b.velocityMetresPerSecond(),
                    b.accelerationMetresPerSecondSquared(), b.orientation(), b.angularMomentumKgM2PerSecond());
        }
    }
    /**
     * Every vector must be a finite three-number list and the orientation a finite four-number
     * list. Acceleration is stored, not recomputed.
     */
    public static final Codec<SystemSnapshot.BodyState> BODY_STATE = RecordCodecBuilder.<StateFields>create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(StateFields::id), VECTOR.fieldOf("position_m").forGetter(StateFields::position),
            VECTOR.fieldOf("velocity_m_s").forGetter(StateFields::velocity), VECTOR.fieldOf("acceleration_m_s2").forGetter(StateFields::acceleration),
            ROTATION.fieldOf("orientation").forGetter(StateFields::orientation),
            VECTOR.fieldOf("angular_momentum_kg_m2_s").forGetter(StateFields::momentum)
    ).apply(i, StateFields::new)).comapFlatMap(fields -> {
        // Any IllegalArgumentException thrown by the BodyState constructor becomes an error
        // result.
        try { return DataResult.success(fields.make()); }
        catch (IllegalArgumentException e) { return DataResult.error(e::getMessage); }
    }, StateFields::of);

    private record SnapshotFields(double epoch, double step, long sequence, List<SystemSnapshot.BodyState> bodies) {
        SystemSnapshot make() { return new SystemSnapshot(epoch, step, sequence, bodies); }
        static SnapshotFields of(SystemSnapshot s) {
            return new SnapshotFields(s.epochSeconds(), s.stepSeconds(), s.sequence(), s.bodies());
        }
    }
    /**
     * The "max_step_s" field maps to the snapshot's step. The sequence is an unchecked long, and
     * each body is decoded by BODY_STATE.
     */
    public static final Codec<SystemSnapshot> SNAPSHOT = RecordCodecBuilder.<SnapshotFields>create(i -> i.group(
            FINITE.fieldOf("epoch_s").forGetter(SnapshotFields::epoch),
            FINITE.fieldOf("max_step_s").forGetter(SnapshotFields::step),
            Codec.LONG.fieldOf("sequence").forGetter(SnapshotFields::sequence),
            BODY_STATE.listOf().fieldOf("bodies").forGetter(SnapshotFields::bodies)
    ).apply(i, SnapshotFields::new)).comapFlatMap(fields -> {
        // Any IllegalArgumentException thrown by the SystemSnapshot constructor becomes an error
        // result.
        try { return DataResult.success(fields.make()); }
        catch (IllegalArgumentException e) { return DataResult.error(e::getMessage); }
    }, SnapshotFields::of);
}
