/*
 * A network message that carries only a dimension key and a revision number, encoded in that order
 * as a dimension and a variable-length int, and that names its channel through TYPE.
 */
package com.melnevex.portals.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Server → client: everything of the remote snapshot of {@code dimension} at {@code revision} has been sent. */
public record RemoteWorldReadyPayload(ResourceKey<Level> dimension, int revision) implements CustomPacketPayload {
	public static final Type<RemoteWorldReadyPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "remote_world_ready"));

	/**
	 * The field order here fixes the wire layout, so sender and receiver must agree on it; the
	 * revision goes as a VarInt, which takes fewer bytes for small values.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RemoteWorldReadyPayload> STREAM_CODEC = StreamCodec.composite(
		NetCodecs.DIMENSION, RemoteWorldReadyPayload::dimension,
		ByteBufCodecs.VAR_INT, RemoteWorldReadyPayload::revision,
		RemoteWorldReadyPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
