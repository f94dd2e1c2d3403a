package com.melnevex.core.energy;

import com.melnevex.core.environment.Physics;

public final class EnergyScale {
	/** Game joules per real joule; multiply every real-joule source by this. */
	public static final double B = 0.001;

	/** Heat released per coal item burned, in game joules. */
	public static final double COAL_HEAT_J = 1.2e5;

	/** Real joules released when 1 kg of fuel undergoes fission. */
	public static final double FISSION_REAL_J_PER_KG = 8.0e13;

	/** Fraction of a fuel slug's store the pile burns. */
	public static final double PILE_BURN_FRACTION = 0.005;

	/** Energy stored in one uranium slug, in game joules (real 4e11 J). */
	public static final double URANIUM_SLUG_J = 4.0e8;

	/** Density of steam, kg per cubic metre. */
	public static final double STEAM_KG_PER_M3 = 0.598;

	/** Mass of one game millibucket of steam. */
	public static final double STEAM_KG_PER_MB = 0.000598;

	/** Mass of one game millibucket of liquid water. */
	public static final double WATER_KG_PER_MB = 1.0;

	/** Real seconds per in-game hour. */
	public static final double GAME_HOUR_S = 50.0;

	/** How much faster the game clock runs than real time (3600 / {@link #GAME_HOUR_S}). */
	public static final double CLOCK_SPEEDUP = 72.0;

	private EnergyScale() {
	}

	/** Converts real joules to the consistent game scale. */
	public static double game(double realJ) {
		return realJ * B;
	}

	/** Converts game joules back to real joules (inverse of {@link #game}). */
	public static double real(double gameJ) {
		return gameJ / B;
	}

	/** Work to lift {@code massKg} through {@code heightM} metres, in game joules. */
	public static double liftJ(double massKg, double heightM) {
		return game(Physics.liftWorkJ(massKg, heightM));
	}

	/** Sensible heat for {@code massKg} of {@code jPerKgK} across {@code degrees}, as game-scale joules. */
	public static double sensibleJ(double massKg, double jPerKgK, double degrees) {
		return game(Physics.sensibleHeatJ(massKg, jPerKgK, degrees));
	}

	/** Heat to warm {@code kg} of water from {@code fromC} to 100 C and boil it, in game joules. */
	public static double boilJ(double kg, double fromC) {
		// Water at or above 100 C needs no warming, so a negative span is clamped to zero; 4186 J
		// per kg per kelvin is the specific heat used.
		double warm = Physics.sensibleHeatJ(kg, 4186.0, Math.max(0.0, 100.0 - fromC));
		// Adds 2.257e6 J per kg latent heat before scaling, e.g. 1 kg from 20 C: 334,880 +
		// 2,257,000 J real, about 2591.9 game joules.
		return game(warm + kg * 2.257e6);
	}

	/** Energy to make one game millibucket of steam from feed water at {@code feedC}. */
	public static double steamJPerMb(double feedC) {
		return boilJ(STEAM_KG_PER_MB, feedC);
	}

	/** Energy to boil one game millibucket of liquid water starting at {@code fromC}. */
	public static double boilWaterJPerMb(double fromC) {
		return boilJ(WATER_KG_PER_MB, fromC);
	}

	/** Work a Carnot engine delivers from {@code heatJ} drawn at {@code hotC} and rejected at {@code coldC}. */
	public static double carnotEngineJ(double heatJ, double hotC, double coldC) {
		// The call takes the cold temperature before the hot one, the reverse of this method's
		// parameters.
		return Physics.carnotDeliveredWorkJ(heatJ, coldC, hotC);
	}

	/** Average power that {@code joules} represent delivered over {@code ticks} ticks (20 per second). */
	public static double watts(double joules, long ticks) {
		// Non-positive tick counts give 0 rather than dividing by zero; 40 J over 20 ticks is 40
		// W.
		return ticks <= 0 ? 0.0 : joules * 20.0 / ticks;
	}
}
