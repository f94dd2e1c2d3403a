/*
 * Wraps a CrossingResult for the trip to the client. PortalNetwork.sendCrossingResult builds it,
 * and the registrar marks it play-to-client.
 */
package com.melnevex.portals.net;

import com.melnevex.portals.crossing.CrossingResult;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: the answer to a crossing request or a seamless crossing. */
public record CrossingResultPayload(CrossingResult result) implements CustomPacketPayload {
	public static final Type<CrossingResultPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "crossing_result"));

	/**
	 * Reuses CrossingResult's own stream codec and maps between the result and this wrapper.
	 * cast() narrows the buffer type to the registry-aware buffer the registrar expects.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CrossingResultPayload> STREAM_CODEC =
		CrossingResult.STREAM_CODEC.map(CrossingResultPayload::new, CrossingResultPayload::result).cast();

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
