/*
 * Packages a client's request to cross a doorway for the server. PortalNetwork registers it as a
 * play-to-server payload and passes it, on the server thread, to the crossing sink.
 */
package com.melnevex.portals.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: the client saw itself walk into a doorway and asks for the crossing, numbered by {@code sequence}. */
public record CrossingRequestPayload(int sequence, Identifier portal) implements CustomPacketPayload {
	public static final Type<CrossingRequestPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "crossing_request"));

	/**
	 * Wire order is the sequence as a var-int, then the doorway identifier. Encoder and decoder
	 * both follow this field order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CrossingRequestPayload> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_INT, CrossingRequestPayload::sequence,
		Identifier.STREAM_CODEC, CrossingRequestPayload::portal,
		CrossingRequestPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
