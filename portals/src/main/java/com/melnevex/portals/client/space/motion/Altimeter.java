package com.melnevex.portals.client.space.motion;

import com.melnevex.core.client.flight.FlightHud;
import com.melnevex.core.client.flight.FlightReadout;
import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.motion.OrbitShape;
import com.melnevex.portals.space.motion.SpaceMotion;

import java.util.Locale;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;

import org.jspecify.annotations.Nullable;

/**
 * The flight computer's planet line: the player's height over the planet, and where their current
 * motion takes them.
 *
 * <p>The predicted orbit is derived from the player's velocity, with the surface gravity recovered
 * from the player's gravity as {@code GM}.
 */
public final class Altimeter {
	/** Translation key of the warning shown while flying between the space line and the depart line. */
	static final String DEPART = "hud.melnevex_portals.space.depart";

	private Altimeter() {
	}

	/** Hands the planet line to the core's flight HUD. */
	public static void install(IEventBus modBus) {
		FlightHud.providePlanet(Altimeter::read);
	}

	/**
	 * Returns null below the curve start or in a level with no planet frame, so the HUD then shows
	 * no planet line.
	 */
	static FlightReadout.@Nullable Planet read(LocalPlayer player) {
		PlanetFrame frame = SpaceMotion.frame(player.level());
		double y = player.getY();
		if (frame == null || y <= new SpaceBands(frame).curveStart()) return null;

		// The player's gravity at this height; it is divided by the frame's gravity scale below to
		// get back the surface value.
		double pull = player.getGravity();
		// Flight is handled before gravity is looked at.
		if (player.getAbilities().flying) {
			SpaceBands bands = new SpaceBands(frame);
			// Only a body known to the client gets the depart warning.
			boolean body = ClientBodies.bodyOf(player.level().dimension()) != null;
			FlightReadout.Text depart = body && y > bands.spaceLine() && y < bands.departLine()
					? new FlightReadout.Text(DEPART, grouped(bands.departLine() - y))
					: null;
			return new FlightReadout.Planet(frame.height(y), depart, FlightReadout.Tone.QUIET);
		}
		// Written with negations so that a NaN height or gravity also takes this plain branch; no
		// orbit is predicted inside the world or without pull.
		if (!(y > frame.worldTop()) || !(pull > 0.0)) {
			return new FlightReadout.Planet(frame.height(y), null, FlightReadout.Tone.QUIET);
		}

		Vec3 v = player.getDeltaMovement();
		// The surface gravity feeds mu, so the orbit uses the same GM at every height the player
		// is read at.
		double surface = pull / frame.gravityScale(y);
		OrbitShape shape = OrbitShape.of(frame.mu(surface), frame.centreDistance(y), v.y,
				v.horizontalDistance());
		if (shape.escaping()) {
			return new FlightReadout.Planet(frame.height(y),
					new FlightReadout.Text("hud.melnevex_portals.space.escape"),
					FlightReadout.Tone.QUIET);
		}
		// Apsides are centre distances; subtracting the radius turns them into heights over the
		// surface.
		double low = shape.periapsis() - frame.radius();
		double high = shape.apoapsis() - frame.radius();
		// A periapsis below the world top means the path meets the ground, so only the high point
		// is worth showing.
		if (low < frame.height(frame.worldTop())) {
			return new FlightReadout.Planet(frame.height(y),
					new FlightReadout.Text("hud.melnevex_portals.space.falls", grouped(high)),
					FlightReadout.Tone.WARN);
		}
		return new FlightReadout.Planet(frame.height(y),
				new FlightReadout.Text("hud.melnevex_portals.space.orbit", grouped(low), grouped(high)),
				FlightReadout.Tone.QUIET);
	}

	/** A whole number with comma grouping, independent of the player's locale. */
	private static String grouped(double value) {
		// Locale.ROOT keeps the comma grouping fixed, for example 12345.6 becomes "12,346"; the
		// value is rounded, not truncated.
		return String.format(Locale.ROOT, "%,d", Math.round(value));
	}
}
