/*
 * A client's claim of having passed through a doorway: a sequence number, the doorway id, the feet
 * position, eye height, velocity and look angles. The record refuses only null parts when it is
 * built. problem() then tests the claim's plausibility in a fixed order and returns the first
 * reason it finds. Comparing the claim with the server's own view is left to the caller.
 */
package com.melnevex.portals.net;

import com.melnevex.portals.portal.Vec3d;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → server: the client walked through {@code portal} on its own, with its feet at
 * {@code position} as it crossed; the server judges the claim against what it saw.
 */
public record SeamlessCrossPayload(int sequence, Identifier portal, Vec3d position, float eyeHeight, Vec3d velocity,
	float yaw, float pitch) implements CustomPacketPayload {
	/** Largest absolute horizontal coordinate a claim may have. */
	public static final double MAX_HORIZONTAL_COORDINATE = 30_000_000.0;
	/** Largest absolute height a claim may have. */
	public static final double MAX_VERTICAL_COORDINATE = 4096.0;
	/** The fastest a claimed crossing may move, in blocks a tick. */
	public static final double MAX_SPEED = 10.0;

	public static final Type<SeamlessCrossPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "seamless_cross"));

	/**
	 * The seven fields are written in declaration order: sequence as a VarInt, the id, the
	 * position and velocity through NetCodecs.VEC3D, and three floats for eye height, yaw and
	 * pitch.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SeamlessCrossPayload> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_INT, SeamlessCrossPayload::sequence,
		Identifier.STREAM_CODEC, SeamlessCrossPayload::portal,
		NetCodecs.VEC3D, SeamlessCrossPayload::position,
		ByteBufCodecs.FLOAT, SeamlessCrossPayload::eyeHeight,
		NetCodecs.VEC3D, SeamlessCrossPayload::velocity,
		ByteBufCodecs.FLOAT, SeamlessCrossPayload::yaw,
		ByteBufCodecs.FLOAT, SeamlessCrossPayload::pitch,
		SeamlessCrossPayload::new);

	public SeamlessCrossPayload {
		if (portal == null || position == null || velocity == null) {
			throw new IllegalArgumentException("seamless crossing fields must not be null");
		}
	}

	/** Why this claim cannot be believed on its face, or empty. */
	public Optional<String> problem() {
		// A VarInt decodes negative values too, so a sequence below zero has to be caught here.
		if (sequence < 0) {
			return Optional.of("negative sequence " + sequence);
		}
		// Finiteness first: NaN would slip through every range test below.
		if (!position.isFinite() || !velocity.isFinite() || !Float.isFinite(eyeHeight) || !Float.isFinite(yaw)
			|| !Float.isFinite(pitch)) {
			return Optional.of("non-finite claim");
		}
		if (Math.abs(position.x()) > MAX_HORIZONTAL_COORDINATE || Math.abs(position.z()) > MAX_HORIZONTAL_COORDINATE
			|| Math.abs(position.y()) > MAX_VERTICAL_COORDINATE) {
			return Optional.of("position outside the world: " + position);
		}
		// Length is in blocks per tick, so a velocity of (6, 0, 8) has length 10 and still passes,
		// while (6, 0, 8.1) fails.
		if (velocity.length() > MAX_SPEED) {
			return Optional.of("velocity " + velocity.length() + " is beyond any crossing");
		}
		// Both ends are inclusive, so exactly -90 or 90 is accepted; yaw gets no range test beyond
		// being finite.
		if (pitch < -90 || pitch > 90) {
			return Optional.of("pitch " + pitch + " out of range");
		}
		return Optional.empty();
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
