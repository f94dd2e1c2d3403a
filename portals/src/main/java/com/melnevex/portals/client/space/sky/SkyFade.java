package com.melnevex.portals.client.space.sky;

import com.melnevex.portals.space.SpaceBands;

import org.jspecify.annotations.Nullable;

/**
 * How the retained Overworld sky recedes as its shell is left behind.
 *
 * <p>Every value here is a function of the fade {@code s}, clamped to {@code [0, 1]}; a level with
 * no {@code SpaceBands} has no fade.
 */
public final class SkyFade {
	/** The cap on star flicker. */
	public static final float TWINKLE = 0.35f;

	private SkyFade() {
	}

	/** The fade at a height, or 0 when there are no bands. */
	public static float sky(@Nullable SpaceBands bands, double y) {
		return bands == null ? 0f : (float) bands.sky(y);
	}

	/**
	 * Clamps to [0, 1]. NaN fails the s > 0 test, so it maps to 0.
	 */
	static float clamp(float s) {
		return s > 0f ? Math.min(s, 1f) : 0f;
	}

	/** How much of the sky colour remains, from everything to nothing. */
	public static float darken(float s) {
		return 1f - clamp(s);
	}

	/** Star visibility, lifted from its base toward full strength as the sky fades. */
	public static float starBrightness(float base, float s) {
		float fade = clamp(s);
		// Written out so that at fade 0 the base comes back unchanged; at fade 1 the result is
		// always 1.
		return fade == 0f ? base : base + (1f - base) * fade;
	}

	/** A dome element's own alpha - the sunrise band and the clouds - retreating from the sky. */
	public static float fadeOut(float alpha, float s) {
		float fade = clamp(s);
		return fade == 0f ? alpha : alpha * (1f - fade);
	}

	/** The share of the vanilla sky. */
	public static float vanillaShare(float s) {
		return 1f - clamp(s);
	}

	/** The share of space. */
	public static float spaceShare(float s) {
		return clamp(s);
	}

	/** The weather brightness, lifted toward full as the sky fades. */
	public static float weather(float rainBrightness, float s) {
		float fade = clamp(s);
		return rainBrightness + (1f - rainBrightness) * fade;
	}

	/** Star flicker, gone once the sky has fully faded. */
	public static float twinkle(float s) {
		return TWINKLE * (1f - clamp(s));
	}

	/** Rain is hidden at or above the world top once the fade has begun. */
	public static boolean hidesRain(double y, float s, int worldTop) {
		// Rain stays visible below the world top however far the fade has gone.
		return clamp(s) > 0f && y >= worldTop;
	}
}
