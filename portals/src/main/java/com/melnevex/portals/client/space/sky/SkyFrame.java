package com.melnevex.portals.client.space.sky;

import java.util.List;

import org.joml.Matrix4fc;

/**
 * Everything one frame's sky needs.
 *
 * @param suns     the light sources.
 * @param discs    the sky's discs.
 * @param extras   sky-dome effects drawn against the retained sky.
 */
public record SkyFrame(
		float space,
		float starBrightness,
		float twinkle,
		float time,
		Matrix4fc starRotation,
		float vanillaShare,
		float lightShare,
		long starSeed,
		List<SkyBodies.Star> suns,
		List<SkyDisc> discs,
		List<SkyDrawable> extras) {

	public SkyFrame {
		// Defensive copies make the frame's lists immutable. List.copyOf rejects null elements.
		suns = List.copyOf(suns);
		discs = List.copyOf(discs);
		extras = List.copyOf(extras);
	}
}
