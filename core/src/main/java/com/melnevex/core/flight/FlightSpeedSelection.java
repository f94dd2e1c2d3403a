package com.melnevex.core.flight;

public final class FlightSpeedSelection {
	private FlightSpeedSelection() {}

    /// Spectator flight speed to keep when an alternate speed selection is accepted under a valid server
    /// limit: the current speed, or the base speed when the current one is not usable.

	public static float nativeSpeed(float currentSpeed, boolean spectator, boolean altSelectionAccepted,
			int notches, float serverLimit) {
		// Every condition must hold; with no notches, or with a missing or non-positive limit, the
		// current speed passes through unchanged.
		if (spectator
			&& altSelectionAccepted
			&& notches != 0
			&& Float.isFinite(serverLimit)
			&& serverLimit > 0f) {
			return Float.isFinite(currentSpeed) && currentSpeed > 0f
				? currentSpeed
				: 0.05f;
		}
		return currentSpeed;
	}
}
