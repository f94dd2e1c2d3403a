/*
 * Tells the client a crossing is starting. It names the source and target doorways, the
 * destination dimension and the snapshot revision last sent. It echoes the client's request
 * sequence, so the client can match the move to its own CrossingRequestPayload, or see -1 when
 * none matches. PortalNetwork.sendTravelBegin forwards it unchanged.
 */
package com.melnevex.portals.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Server → client: the player is about to be moved through {@code source} to {@code target} in
 * {@code dimension}. {@code sequence} is the client's own request, or -1 when none matches;
 * {@code snapshotRevision} is the remote snapshot the client was last sent.
 */
public record PortalTravelBeginPayload(int sequence, Identifier source, Identifier target, ResourceKey<Level> dimension,
	int snapshotRevision) implements CustomPacketPayload {
	public static final Type<PortalTravelBeginPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "travel_begin"));

	/**
	 * The sequence and snapshotRevision var-ints can carry -1, though any negative var-int takes
	 * five bytes on the wire.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, PortalTravelBeginPayload> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_INT, PortalTravelBeginPayload::sequence,
		Identifier.STREAM_CODEC, PortalTravelBeginPayload::source,
		Identifier.STREAM_CODEC, PortalTravelBeginPayload::target,
		NetCodecs.DIMENSION, PortalTravelBeginPayload::dimension,
		ByteBufCodecs.VAR_INT, PortalTravelBeginPayload::snapshotRevision,
		PortalTravelBeginPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
