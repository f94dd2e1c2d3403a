package com.melnevex.core.flight;

import net.minecraft.world.entity.player.Player;

public final class FlightScale {
	private static volatile double local = 1.0;
    // Look-assist weight, clamped by FlightLook.

	private static volatile double look = 0.0;

	private FlightScale() {}

	public static void setLocal(double effective) {
		// Values of 1.0 or below, NaN and infinities all fall back to 1.0, so the stored scale
		// never slows flight and is never non-finite.
		local = effective > 1.0 && Double.isFinite(effective) ? effective : 1.0;
	}

	public static double local() {
		return local;
	}

	public static void setLook(double weight) {
		look = FlightLook.clamp(weight);
	}

    // the clamped weight when this player is actually flying (own player only), else 0

	public static double look(Player player) {
		double w = look;
		// Reads the volatile once into w, so the check and the return see the same value even if
		// setLook runs meanwhile.
		if (w <= 0.0 || !player.isLocalPlayer()
			|| !player.getAbilities().flying || player.isPassenger()) return 0.0;
		return w;
	}

    /// The movement impulse scaled for the player's own flight speed.  Only the local player, only while
    /// flying and not riding, and only when faster than base; otherwise unchanged.

	public static float impulse(Player player, float impulse) {
		// Reads the volatile once so the early-out test and the scaling use the same value.
		double e = local;
		if (e <= 1.0 || !player.isLocalPlayer()
			|| !player.getAbilities().flying || player.isPassenger()) return impulse;
		return FlightSpeed.impulse(impulse, player.getAbilities().getFlyingSpeed(), e);
	}
}
