package com.melnevex.portals.client.space.sky;

import com.melnevex.core.time.Planet;

import net.minecraft.util.EasingType;

import org.jspecify.annotations.Nullable;

/**
 * Where the sun points, as a function of the world's clock.
 *
 * <p>The tick is passed in, not read, so the mapping is a pure function.
 */
public final class SkySun {
	/** Eases the sun's travel through the day. */
	static final EasingType DAY_EASE = EasingType.cubicBezier(0.362f, 0.241f, 0.638f, 0.759f);

	/** The tick at which the sun is at the zenith — noon. */
	public static final int NOON = 6000;

	/** Ticks in one day (24000). */
	private static final float DAY = 24000f;

	private SkySun() {
	}

	/**
	 * The local tick in {@code [0, 24000)}: the wrapped {@code clockTicks} shifted by
	 * {@code planet}'s offset at {@code fieldX}, wrapped again.
	 */
	public static float localTick(long clockTicks, @Nullable Planet planet, double fieldX) {
		double offset = planet == null ? 0 : planet.offsetTicks(fieldX);
		// floorMod keeps negative clocks in range. A negative offset can still push the value
		// below 0, and the next line corrects that.
		double tick = (Math.floorMod(clockTicks, 24_000L) + offset) % 24_000.0;
		if (tick < 0) tick += 24_000.0;
		float t = (float) tick;
		// A float cast can round a value just under 24000 up to 24000, so that case wraps to 0.
		return t >= 24_000f ? 0f : t;
	}

	/**
	 * The sun's angle, zero at {@link #NOON}. The tick's phase in the day is mapped through
	 * {@link #DAY_EASE} before it becomes an angle.
	 */
	public static double angle(double tick) {
		// The double modulo keeps f in [0, 1) for negative ticks too; for example, tick 0 gives f
		// = 0.75.
		double f = ((tick - NOON) % DAY + DAY) % DAY / DAY;
		return Math.toRadians(360.0 * DAY_EASE.apply((float) f));
	}

	/** The sun's unit direction on the celestial circle, written into {@code out}. */
	public static void direction(double tick, double[] out) {
		SkyGeometry.celestial(angle(tick), out);
	}

	/** The sun's direction for {@code planet} at {@code fieldX} and this clock. */
	public static void at(long clockTicks, @Nullable Planet planet, double fieldX, double[] out) {
		direction(localTick(clockTicks, planet, fieldX), out);
	}
}
