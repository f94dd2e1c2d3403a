/*
 * Holds the local player's current view frame and rotates that player's own movement from the
 * frame into level axes while flying in free space; all other movement passes through unchanged.
 */
package com.melnevex.portals.space.free.fly;

import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.ViewFrame;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class FreeFlightLocal {

	/**
	 * Volatile, so a frame set on one thread is seen when movement is turned on another.
	 */
	private static volatile @Nullable ViewFrame frame;

	private FreeFlightLocal() {
	}

	public static void set(final @Nullable ViewFrame flying) {
		frame = flying;
	}

	public static @Nullable ViewFrame frame() {
		return frame;
	}

	/**
	 * Turns the local flying player's own movement from its view frame into level axes.
	 */
	public static Vec3 turn(final Entity entity, final MoverType type, final Vec3 delta) {
		final ViewFrame viewFrame = frame;
		// A null frame, a non-self mover type, or any entity other than the local player returns
		// delta as is.
		if (viewFrame == null || type != MoverType.SELF || !(entity instanceof Player player) || !player.isLocalPlayer()) {
			return delta;
		}
		// Also requires flying, not riding anything, and being in a free-space level.
		if (!player.getAbilities().flying || player.isPassenger() || !FreeSpace.is(player.level())) {
			return delta;
		}
		return FlightFrame.toLevel(viewFrame, delta.x, delta.y, delta.z);
	}
}
