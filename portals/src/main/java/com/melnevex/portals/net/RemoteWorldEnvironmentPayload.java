/*
 * Carries a remote world's game time and its rain and thunder levels to the client.
 * PortalNetwork.sendRemoteEnvironment forwards it unchanged, and it is not tied to any snapshot
 * revision.
 */
package com.melnevex.portals.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Server → client: the time and weather of a remote world, so its view through a doorway matches it. */
public record RemoteWorldEnvironmentPayload(ResourceKey<Level> dimension, long gameTime, float rainLevel, float thunderLevel)
	implements CustomPacketPayload {
	public static final Type<RemoteWorldEnvironmentPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "remote_world_environment"));

	/**
	 * Game time goes as a var-long. The two levels go as raw four-byte floats, with no clamping on
	 * either side.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RemoteWorldEnvironmentPayload> STREAM_CODEC = StreamCodec.composite(
		NetCodecs.DIMENSION, RemoteWorldEnvironmentPayload::dimension,
		ByteBufCodecs.VAR_LONG, RemoteWorldEnvironmentPayload::gameTime,
		ByteBufCodecs.FLOAT, RemoteWorldEnvironmentPayload::rainLevel,
		ByteBufCodecs.FLOAT, RemoteWorldEnvironmentPayload::thunderLevel,
		RemoteWorldEnvironmentPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
