package com.melnevex.environment.client.dev;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Weather;
import com.melnevex.environment.Instrument;

import java.util.EnumSet;
import java.util.Set;

/**
 * Dev capture shots for the environment mod: staged {@link Reading}s drawn through the
 * shipped plumb renderer.
 */
public final class EnvironmentCaptureShots {

	private EnvironmentCaptureShots() {
	}

	/**
	 * Each shot pairs a staged reading with the instruments held, so different readout
	 * combinations appear.
	 */
	public static void registerAll() {
		shot("plumb_1_reef", water(25, 15, 26.5), EnumSet.noneOf(Instrument.class));
		shot("plumb_2_narcosis", water(40, 260, 17.2), EnumSet.of(Instrument.THERMOMETER));
		shot("plumb_3_twilight", water(500, 700, 6.4), EnumSet.of(Instrument.DEPTH_GAUGE));
		shot("plumb_4_peak",
				air(1150, 0, -11.8, Weather.factor(Weather.approaching(2400), 0), Reading.Trend.FALLING),
				EnumSet.of(Instrument.BAROMETER));
		// A negative altitude with cover puts the air plumb below sea level.
		shot("plumb_5_mine", air(-700, 820, 71.5, 1, Reading.Trend.STEADY), EnumSet.noneOf(Instrument.class));
		shot("plumb_6_altimeter", air(12, 0, 16.4, 1, Reading.Trend.STEADY), EnumSet.of(Instrument.ALTIMETER));
	}

	private static void shot(String name, Reading reading, Set<Instrument> held) {
		ScreenCapture.register(name, parent -> new PlumbPreviewScreen(reading, held));
	}

	/** A water reading at the given depth, with the given floor depth and temperature. */
	private static Reading water(double depth, double floor, double c) {
		double atm = Physics.seaPressureAtm(depth);
		return new Reading(Reading.Medium.WATER, Physics.atmToKpa(atm), c,
				Physics.atmToKpa(Physics.ppO2Atm(atm)), depth, -depth,
				Reading.LightZone.forDepth(depth), true, floor, 0D, Reading.Trend.STEADY);
	}

	/** An air reading at the given altitude, cover and temperature; the standard pressure at
	 * that altitude is scaled by the weather factor. */
	private static Reading air(double altitude, double cover, double c, double weather, Reading.Trend trend) {
		double atm = Physics.airPressureAtm(altitude) * weather;
		return new Reading(Reading.Medium.AIR, Physics.atmToKpa(atm), c,
				Physics.atmToKpa(Physics.ppO2Atm(atm)), 0D, altitude, Reading.LightZone.NONE,
				false, 0D, cover, trend);
	}
}
