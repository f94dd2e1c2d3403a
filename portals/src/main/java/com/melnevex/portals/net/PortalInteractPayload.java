package com.melnevex.portals.net;

import com.melnevex.portals.portal.Vec3d;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;

/**
 * Client → server: the player interacted with the FRONT of a portal — broke or worked a block there, or struck or used an entity there.
 *
 * @param sequence identifies the action; never negative
 * @param location the ray's hit position in world coordinates, which for block actions must lie on [pos]
 * @param hand     the hand the interaction was made with
 * @param entity   {@link #NONE_ENTITY} for block-targeted actions
 */
public record PortalInteractPayload(int sequence, Identifier portal, Action action, BlockPos pos, Direction face,
    Vec3d location, InteractionHand hand, UUID entity) implements CustomPacketPayload {
	/** Largest absolute horizontal coordinate a hit location may have. */
	public static final double MAX_HORIZONTAL_COORDINATE = 30_000_000f;
	/** Largest absolute height a hit location may have. */
	public static final double MAX_VERTICAL_COORDINATE = 4096f;
	/** Reach limit, in blocks, for an interaction through a portal. */
	public static final double MAX_REACH = 16.0;
	/** How far a block hit location may lie from the block's centre on each axis. */
	public static final double MAX_HIT_OFFSET = 1.0000001;
	/** Stands in for "no entity" in block-targeted actions. */
	public static final UUID NONE_ENTITY = new UUID(0, 0);

	/**
	 * What the player did through the portal: {@link #ATTACK_ENTITY} and {@link #USE_ENTITY} target an entity, the rest a block.
	 */
	public enum Action {
		START_DESTROY,
		ABORT_DESTROY,
		CONTINUE_DESTROY,
		USE_ITEM_ON,
		ATTACK_ENTITY,
		USE_ENTITY;

		public boolean targetsEntity() {
			return this == ATTACK_ENTITY || this == USE_ENTITY;
		}
	}

	public static final Type<PortalInteractPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "portal_interact"));

	/** The action's ordinal as a var-int; ids read off the wire are bounds-checked. */
	private static final StreamCodec<ByteBuf, Action> ACTION_CODEC = ByteBufCodecs.VAR_INT.map(id -> {
		final Action[] all = Action.values();
		// The ordinal comes from the client, so ids outside the enum are rejected here instead of
		// raising an array index error.
		if (id < 0 || id >= all.length) {
			throw new IllegalArgumentException("unknown portal interaction action " + id);
		}
		return all[id];
	}, Action::ordinal);

	/** Three raw doubles. */
	private static final StreamCodec<ByteBuf, Vec3d> VEC3D =
		StreamCodec.composite(ByteBufCodecs.DOUBLE, Vec3d::x, ByteBufCodecs.DOUBLE, Vec3d::y, ByteBufCodecs.DOUBLE, Vec3d::z, Vec3d::new);

	/**
	 * The field order here is the wire order; changing it, or reordering Action's constants,
	 * breaks compatibility between client and server.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, PortalInteractPayload> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_INT, PortalInteractPayload::sequence,
		Identifier.STREAM_CODEC, PortalInteractPayload::portal,
		ACTION_CODEC, PortalInteractPayload::action,
		BlockPos.STREAM_CODEC, PortalInteractPayload::pos,
		Direction.STREAM_CODEC, PortalInteractPayload::face,
		VEC3D, PortalInteractPayload::location,
		InteractionHand.STREAM_CODEC, PortalInteractPayload::hand,
		net.minecraft.core.UUIDUtil.STREAM_CODEC, PortalInteractPayload::entity,
		PortalInteractPayload::new
	);

	/**
	 * @throws IllegalArgumentException when any of the reference fields is null
	 */
	public PortalInteractPayload {
		// Nulls are rejected at construction so that problem() and locationOnBlock() can read
		// every field without checks; a decoded packet with a missing field fails here rather than
		// later.
		if (portal == null || action == null || pos == null || face == null || location == null || hand == null || entity == null) {
			throw new IllegalArgumentException("portal interaction fields must not be null");
		}
	}

	public boolean targetsEntity() {
		return action.targetsEntity();
	}

	public boolean withinLimits() {
		return problem().isEmpty();
	}

	/** Why this claim cannot be believed, or empty when it can. */
	public java.util.Optional<String> problem() {
		// A payload is only usable when this returns empty; withinLimits() is the boolean form of
		// the same test.
		if (sequence < 0) {
			return java.util.Optional.of("negative sequence " + sequence);
		}
		// Finiteness is checked before the range tests, because a NaN coordinate makes every
		// comparison false and would otherwise pass the bounds check.
		if (!location.isFinite()) {
			return java.util.Optional.of("non-finite hit location");
		}
		if (Math.abs(location.x()) > MAX_HORIZONTAL_COORDINATE || Math.abs(location.z()) > MAX_HORIZONTAL_COORDINATE || Math.abs(location.y()) > MAX_VERTICAL_COORDINATE) {
			return java.util.Optional.of("hit location outside the world: " + location);
		}
		// Entity actions must name a real entity and block actions must carry exactly NONE_ENTITY;
		// equality of the two booleans means one of those rules is broken, and the message says
		// which.
		if (targetsEntity() == NONE_ENTITY.equals(entity)) {
			return java.util.Optional.of(targetsEntity() ? "entity action without an entity" : "block action naming an entity");
		}
		if (!targetsEntity() && !locationOnBlock()) {
			return java.util.Optional.of("hit location " + location + " is not on block " + pos.toShortString());
		}

		return java.util.Optional.empty();
	}

	/** Whether the hit location lies within {@link #MAX_HIT_OFFSET} of the centre of [pos] on every axis. */
	public boolean locationOnBlock() {
		// The offset is measured from the block centre, so 0.5 plus a tolerance of just over 1
		// lets a hit on any face pass. For a block at x=10 the centre is 10.5, and any x strictly
		// between about 9.4999999 and 11.5000001 is accepted.
		return Math.abs(location.x() - (pos.getX() + 0.5)) < MAX_HIT_OFFSET &&
			Math.abs(location.y() - (pos.getY() + 0.5)) < MAX_HIT_OFFSET &&
			Math.abs(location.z() - (pos.getZ() + 0.5)) < MAX_HIT_OFFSET;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
