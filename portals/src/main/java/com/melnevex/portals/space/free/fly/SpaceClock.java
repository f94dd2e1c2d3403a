package com.melnevex.portals.space.free.fly;

import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.time.LocalTime;
import com.melnevex.portals.space.system.CelestialEngine;

import java.util.function.ToDoubleFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The clock the system's orbits are evaluated against, in model ticks. On the server it is read from the
 * celestial snapshot's epoch; on the client from an installed clock; otherwise from the level's own clock.
 */
public final class SpaceClock {
	private SpaceClock() {}

	/** Client-side clock; returns NaN until one is installed. */
	private static ToDoubleFunction<Level> clientClock = level -> Double.NaN;

	/** Replace the client clock. */
	public static void installClient(ToDoubleFunction<Level> clock) {
		clientClock = clock;
	}

	/**
	 * Model ticks for the given level. On the server this is the snapshot's epoch seconds at twenty ticks a
	 * second; on the client the installed clock. Falls back to the level's local clock when neither gives a
	 * value.
	 */
	public static double now(Level level) {
		if (level instanceof ServerLevel server) {
			// Reads the current snapshot with a zero argument; when none is available the code
			// falls through to the level's local clock.
			SystemSnapshot snapshot = CelestialEngine.snapshot(server.getServer(), 0);

			if (snapshot != null) return snapshot.epochSeconds() * 20.0;
		} else {
			double tick = clientClock.applyAsDouble(level);

			// The default client clock yields NaN, so until one is installed the client always
			// uses the local clock.
			if (Double.isFinite(tick)) return tick;
		}

		return LocalTime.clockTicks(level);
	}
}
