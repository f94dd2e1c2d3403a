/*
 * Registers height-driven layers on four sky attributes of a level's environment system. Each
 * layer takes the fade for the sampled height from SkyPlanet.sky and reshapes that attribute's
 * base value with it, passing the base through untouched while the fade is zero.
 */
package com.melnevex.portals.client.space.sky;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

/**
 * Positional attribute layers that fade the sky's fields with height.
 *
 * <p>Sky colour darkens, stars brighten, and the sunrise band and clouds lose their alpha; other
 * attributes are left untouched.
 */
public final class SkyFadeLayers {
	private SkyFadeLayers() {
	}

	public static void add(EnvironmentAttributeSystem.Builder builder, ClientLevel level) {
		layer(builder, level, EnvironmentAttributes.SKY_COLOR, SkyFadeLayers::skyColour);
		layer(builder, level, EnvironmentAttributes.STAR_BRIGHTNESS, SkyFade::starBrightness);
		layer(builder, level, EnvironmentAttributes.SUNRISE_SUNSET_COLOR, SkyFadeLayers::fadeAlpha);
		layer(builder, level, EnvironmentAttributes.CLOUD_COLOR, SkyFadeLayers::fadeAlpha);
	}

	private static <V> void layer(EnvironmentAttributeSystem.Builder builder, ClientLevel level,
			EnvironmentAttribute<V> attribute, Fade<V> fade) {
		// The fade depends only on the level and the sample's y, so every query works it out again
		// for its own height.
		builder.addPositionalLayer(attribute, (base, pos, biomes) -> at(base, SkyPlanet.sky(level, pos.y),
				fade));
	}

	/**
	 * At a fade of zero or below, the base itself is returned and no new vector is built.
	 */
	static <V> V at(V base, float s, Fade<V> fade) {
		return s > 0f ? fade.apply(base, s) : base;
	}

	static Vector3fc skyColour(Vector3fc base, float s) {
		// Scales a copy, leaving base unchanged; a fade of 0.25 keeps 75% of each channel.
		return new Vector3f(base).mul(SkyFade.darken(s));
	}

	static Vector4fc fadeAlpha(Vector4fc base, float s) {
		// Only alpha changes: alpha 0.8 at fade 0.5 becomes 0.4, and colour stays as it was.
		return new Vector4f(base.x(), base.y(), base.z(), SkyFade.fadeOut(base.w(), s));
	}

	@FunctionalInterface
	interface Fade<V> {
		V apply(V base, float s);
	}
}
