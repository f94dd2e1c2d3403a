/*
 * Lists the doorways a client wants to see through and how many chunks to stream behind each.
 * PortalNetwork hands it to the view sink on the server thread. Two numbers order the sends:
 * subscriptionRevision identifies the subscription, while sequence numbers each send, so a resend
 * of an unchanged set still reads as new.
 */
package com.melnevex.portals.net;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → server: the doorways the client looks through, under subscription revision
 * {@code subscriptionRevision}, with the chunk radius it wants streamed behind each.
 * {@code sequence} numbers the sends, so a resend of the same set is still fresh.
 */
public record PortalViewSubscribePayload(int sequence, int subscriptionRevision, List<Identifier> portals, int radiusChunks)
	implements CustomPacketPayload {
	/** The most doorways one subscription may list. */
	public static final int MAX_PORTALS = 8;
	/** The widest radius streamed behind a doorway. */
	public static final int MAX_RADIUS_CHUNKS = 8;

	public static final Type<PortalViewSubscribePayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "view_subscribe"));

	/**
	 * Decoding refuses a portal list longer than MAX_PORTALS. radiusChunks has no bound on the
	 * wire, and clampedRadiusChunks is what limits it.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, PortalViewSubscribePayload> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_INT, PortalViewSubscribePayload::sequence,
		ByteBufCodecs.VAR_INT, PortalViewSubscribePayload::subscriptionRevision,
		Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PORTALS)), PortalViewSubscribePayload::portals,
		ByteBufCodecs.VAR_INT, PortalViewSubscribePayload::radiusChunks,
		PortalViewSubscribePayload::new);

	/**
	 * Stored as an immutable copy; a null doorway identifier throws here.
	 */
	public PortalViewSubscribePayload {
		portals = List.copyOf(portals);
	}

	/** A first send of a subscription: its sequence is its revision. */
	public PortalViewSubscribePayload(int subscriptionRevision, List<Identifier> portals, int radiusChunks) {
		this(subscriptionRevision, subscriptionRevision, portals, radiusChunks);
	}

	/** The requested radius within 0..{@link #MAX_RADIUS_CHUNKS}. */
	public int clampedRadiusChunks() {
		// Example: a request for 12 yields 8, one for -2 yields 0, and 5 stays 5.
		return Math.clamp(radiusChunks, 0, MAX_RADIUS_CHUNKS);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
