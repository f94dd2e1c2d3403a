/*
 * Tells the server that the remote snapshot of one dimension at one revision arrived whole.
 * PortalNetwork.acknowledge records it only while that revision is still the last one sent for the
 * dimension.
 */
package com.melnevex.portals.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Client → server: the remote snapshot of {@code dimension} at {@code revision} arrived whole. */
public record RemoteWorldAckPayload(ResourceKey<Level> dimension, int revision) implements CustomPacketPayload {
	public static final Type<RemoteWorldAckPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "remote_world_ack"));

	/**
	 * The dimension goes as a level key and is turned into its identifier on receipt; the revision
	 * is a var-int.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RemoteWorldAckPayload> STREAM_CODEC = StreamCodec.composite(
		NetCodecs.DIMENSION, RemoteWorldAckPayload::dimension,
		ByteBufCodecs.VAR_INT, RemoteWorldAckPayload::revision,
		RemoteWorldAckPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
