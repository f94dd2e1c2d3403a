/*
 * Holds and validates the physical and environmental description of one celestial body: identity,
 * parent, role, mass, radius, inertia, composition fractions, and optional surface, landing,
 * orbit, spin, layout and stellar landing data. Every constructor funnels into the canonical one,
 * which rejects inconsistent or non-finite data with IllegalArgumentException and stores an
 * unmodifiable copy of the composition. The shorter constructors fill in defaults: no stellar
 * landing, or a legacy terran profile and environment. withEnvironment and sphere build new
 * instances through the same checks.
 */
package com.melnevex.core.space.celestial;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.space.OrbitElements;
import com.melnevex.core.space.system.LandingProfile;
import com.melnevex.core.space.system.Spin;
import com.melnevex.core.space.system.StellarLanding;
import com.melnevex.core.space.system.Surface;

import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Physical identity of one celestial body.
 */
public record BodyDefinition(String id, String parentId, Role role, double massKg, double radiusMetres,
		double momentOfInertiaKgM2, Map<String, Double> composition, @Nullable Surface surface,
		@Nullable LandingProfile landing,
		@Nullable OrbitElements initialOrbit, @Nullable Spin initialSpin, SurfaceProfile profile,
		@Nullable SurfaceLayout layout, EnvironmentProfile environment, @Nullable StellarLanding stellarLanding) {
	/**
	 * Passes no stellar landing, so a photosphere profile is always rejected through this
	 * constructor.
	 */
	public BodyDefinition(String id, String parentId, Role role, double massKg, double radiusMetres,
			double momentOfInertiaKgM2, Map<String, Double> composition, @Nullable Surface surface,
			@Nullable LandingProfile landing, @Nullable OrbitElements initialOrbit, @Nullable Spin initialSpin,
			SurfaceProfile profile, @Nullable SurfaceLayout layout, EnvironmentProfile environment) {
		this(id, parentId, role, massKg, radiusMetres, momentOfInertiaKgM2, composition, surface, landing,
				initialOrbit, initialSpin, profile, layout, environment, null);
	}

	public BodyDefinition(String id, String parentId, Role role, double massKg, double radiusMetres,
			double momentOfInertiaKgM2, Map<String, Double> composition, @Nullable Surface surface,
			@Nullable LandingProfile landing, @Nullable OrbitElements initialOrbit, @Nullable Spin initialSpin) {
		// The layout defaults to TALL only when a surface is given and stays null otherwise.
		this(id, parentId, role, massKg, radiusMetres, momentOfInertiaKgM2, composition, surface, landing,
				initialOrbit, initialSpin, SurfaceProfile.LEGACY_TERRAN,
				surface == null ? null : SurfaceLayout.TALL, EnvironmentProfile.LEGACY_TERRAN);
	}

	/**
	 * All validation runs before any field is assigned. Profile and environment are null-checked
	 * first because the airless-versus-vacuum check reads them.
	 */
	public BodyDefinition(String id, String parentId, Role role, double massKg, double radiusMetres,
			double momentOfInertiaKgM2, Map<String, Double> composition, @Nullable Surface surface,
			@Nullable LandingProfile landing, @Nullable OrbitElements initialOrbit, @Nullable Spin initialSpin,
			SurfaceProfile profile, @Nullable SurfaceLayout layout, EnvironmentProfile environment,
			@Nullable StellarLanding stellarLanding) {
		Objects.requireNonNull(profile);
		Objects.requireNonNull(environment);
		if (profile.airless() && !environment.vacuum())
			throw new IllegalArgumentException("airless surfaces require vacuum");
		Objects.requireNonNull(id);
		Objects.requireNonNull(parentId);
		Objects.requireNonNull(role);
		// Stellar landing metadata is allowed only for a star with the photosphere profile and no
		// surface or landing, and its layout, environment and spin must equal the definition's
		// own; a photosphere without that metadata is rejected.
		if (stellarLanding != null) {
			if (role != Role.STAR || profile != SurfaceProfile.STELLAR_PHOTOSPHERE || surface != null
					|| landing != null || layout != stellarLanding.layout()
					|| !environment.equals(stellarLanding.environment())
					|| !Objects.equals(initialSpin, stellarLanding.spin()))
				throw new IllegalArgumentException("stellar definition must retain its explicit photosphere policy");
		} else if (profile == SurfaceProfile.STELLAR_PHOTOSPHERE) {
			throw new IllegalArgumentException("a photosphere requires saved stellar landing metadata");
		}
		// A blank id is rejected, as is an id equal to its parent id, so a body cannot name itself
		// as parent.
		if (id.isBlank() || id.equals(parentId))
			throw new IllegalArgumentException("invalid celestial identity");
		if (!Double.isFinite(massKg) || massKg <= 0.0 || !Double.isFinite(radiusMetres) || radiusMetres <= 0.0 || !Double.isFinite(momentOfInertiaKgM2)
				|| momentOfInertiaKgM2 <= 0.0)
			throw new IllegalArgumentException("finite positive mass, radius and inertia required");
		// Map.copyOf yields an unmodifiable map and throws on null keys or values, so later
		// changes to the caller's map cannot reach the stored composition.
		composition = Map.copyOf(composition);
		double total = 0.0;
		for (Map.Entry<String, Double> entry : composition.entrySet()) {
			if (entry.getKey().isBlank() || !Double.isFinite(entry.getValue()) || entry.getValue() < 0.0)
				throw new IllegalArgumentException("invalid composition");
			total += entry.getValue();
		}
		// Fractions must be nonnegative and sum to one within 1e-9: {rock 0.7, ice 0.3} passes,
		// while an empty map or {rock 0.7} fails.
		if (composition.isEmpty() || StrictMath.abs(total - 1.0) > 1.0e-9)
			throw new IllegalArgumentException("composition must sum to one");
		// Pressure and albedo need only be finite; both temperatures and water must also be
		// nonnegative.
		if (surface != null && (!finite(surface.pressureAtm(), surface.albedo(), surface.equilibriumK(),
				surface.meanSurfaceK(), surface.water()) || surface.equilibriumK() < 0.0
				|| surface.meanSurfaceK() < 0.0 || surface.water() < 0.0))
			throw new IllegalArgumentException("finite physical surface required");
		if (landing != null && (!Double.isFinite(landing.gravity()) || landing.gravity() <= 0.0))
			throw new IllegalArgumentException("finite positive landing gravity required");
		if (initialOrbit != null && !finite(initialOrbit.semiMajorAxis(), initialOrbit.eccentricity(), initialOrbit.inclination(), initialOrbit.ascendingNode(), initialOrbit.periapsisArgument(), initialOrbit.meanAnomalyAtEpoch()))
			throw new IllegalArgumentException("finite initial orbit required");
		if (initialSpin != null && !finite(initialSpin.rotationTicks(), initialSpin.axialTilt(), initialSpin.axisLongitude(), initialSpin.rotationPhase()))
			throw new IllegalArgumentException("finite initial spin required");
		this.id = id;
		this.parentId = parentId;
		this.role = role;
		this.massKg = massKg;
		this.radiusMetres = radiusMetres;
		this.momentOfInertiaKgM2 = momentOfInertiaKgM2;
		this.composition = composition;
		this.surface = surface;
		this.landing = landing;
		this.initialOrbit = initialOrbit;
		this.initialSpin = initialSpin;
		this.profile = profile;
		this.layout = layout;
		this.environment = environment;
		this.stellarLanding = stellarLanding;
	}

	/** Returns a copy with the given surface profile, layout and environment. */
	public BodyDefinition withEnvironment(SurfaceProfile profile, @Nullable SurfaceLayout layout, EnvironmentProfile environment) {
		// Keeps this body's stellar landing, so for a star the new profile, layout and environment
		// must still match it or the constructor throws.
		return new BodyDefinition(this.id, this.parentId, this.role, this.massKg, this.radiusMetres,
				this.momentOfInertiaKgM2, this.composition, this.surface, this.landing, this.initialOrbit,
				this.initialSpin, profile, layout, environment, this.stellarLanding);
	}

	/** Uniform-density sphere with unspecified composition. */
	public static BodyDefinition sphere(String id, String parentId, Role role,
			double massKg, double radiusMetres) {
		// 0.4 m r^2 is the moment of inertia of a uniform solid sphere; mass 10 kg and radius 2 m
		// give 16 kg m^2. The single unspecified fraction of 1.0 meets the composition sum.
		return new BodyDefinition(id, parentId, role, massKg, radiusMetres,
				0.4 * massKg * radiusMetres * radiusMetres, Map.of("unspecified", 1.0),
				null, null, null, null);
	}

	/**
	 * Shared check for the surface, orbit and spin fields; false as soon as any value is NaN or
	 * infinite.
	 */
	private static boolean finite(double... values) {
		for (double value : values)
			if (!Double.isFinite(value)) return false;
		return true;
	}

	/**
	 * Only STAR may carry stellar landing metadata.
	 */
	public enum Role { STAR, PLANET, MOON, SPACECRAFT, STRUCTURE, DEBRIS, BLACK_HOLE }
}
