/*
 * Tells the client how to sort its chunks after a seamless crossing. It carries three arrays of
 * packed chunk positions, one each for chunks kept as remote, released and taken over, together
 * with the sequence number and both dimensions. The record does no checking of its own.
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
 * Server → client, after a seamless crossing from {@code from} to {@code to}: the packed chunks the
 * client keeps of the old world as remote chunks ({@code kept}), releases ({@code dropped}), and
 * takes over in the new one ({@code adopted}).
 */
public record SeamlessHandoffPayload(int sequence, ResourceKey<Level> from, ResourceKey<Level> to, long[] kept,
	long[] dropped, long[] adopted) implements CustomPacketPayload {
	public static final Type<SeamlessHandoffPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "seamless_handoff"));

	/**
	 * The three arrays go over the wire in the order kept, dropped, adopted; because they are
	 * arrays, the record's generated equals compares them by reference, not by content.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SeamlessHandoffPayload> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_INT, SeamlessHandoffPayload::sequence,
		NetCodecs.DIMENSION, SeamlessHandoffPayload::from,
		NetCodecs.DIMENSION, SeamlessHandoffPayload::to,
		NetCodecs.LONGS, SeamlessHandoffPayload::kept,
		NetCodecs.LONGS, SeamlessHandoffPayload::dropped,
		NetCodecs.LONGS, SeamlessHandoffPayload::adopted,
		SeamlessHandoffPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
