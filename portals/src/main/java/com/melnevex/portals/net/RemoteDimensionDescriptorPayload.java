/*
 * Describes every server world to the client so it can hold a local copy for viewing through
 * doorways. from() collects the descriptors from the running server.
 * PortalNetwork.sendRemoteDimensions records the generation before sending, so the client's
 * DimensionReadyPayload answers must carry that generation or a later one. Each Descriptor carries
 * the level key, the dimension type key, a biome seed taken through BiomeManager, and the sea
 * level.
 */
package com.melnevex.portals.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Server → client: what the client needs to hold a world it looks into through a doorway, for
 * every world on the server, under a sync {@code generation} the client's readiness reports answer.
 */
public record RemoteDimensionDescriptorPayload(long generation, List<Descriptor> dimensions) implements CustomPacketPayload {
	/** One world: its key, its dimension type, its obfuscated biome seed and its sea level. */
	public record Descriptor(ResourceKey<Level> dimension, ResourceKey<DimensionType> type, long biomeSeed, int seaLevel) {
		/**
		 * The dimension type goes as a key in the dimension-type registry, not as its contents.
		 * The seed is a fixed eight-byte long, and the sea level is a var-int that may be
		 * negative.
		 */
		static final StreamCodec<RegistryFriendlyByteBuf, Descriptor> STREAM_CODEC = StreamCodec.composite(
			NetCodecs.DIMENSION, Descriptor::dimension,
			ResourceKey.streamCodec(Registries.DIMENSION_TYPE), Descriptor::type,
			ByteBufCodecs.LONG, Descriptor::biomeSeed,
			ByteBufCodecs.VAR_INT, Descriptor::seaLevel,
			Descriptor::new);
	}

	public static final Type<RemoteDimensionDescriptorPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "remote_dimensions"));

	/**
	 * The descriptor list has no length cap on the wire.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RemoteDimensionDescriptorPayload> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_LONG, RemoteDimensionDescriptorPayload::generation,
		Descriptor.STREAM_CODEC.apply(ByteBufCodecs.list()), RemoteDimensionDescriptorPayload::dimensions,
		RemoteDimensionDescriptorPayload::new);

	/**
	 * Stored as an immutable copy; null descriptors throw.
	 */
	public RemoteDimensionDescriptorPayload {
		dimensions = List.copyOf(dimensions);
	}

	/** Every world on the server whose dimension type is registered. */
	public static RemoteDimensionDescriptorPayload from(MinecraftServer server, long generation) {
		List<Descriptor> out = new ArrayList<>();
		// Descriptors follow the order in which getAllLevels yields levels.
		for (ServerLevel level : server.getAllLevels()) {
			// A level whose dimension type holder has no registry key is skipped and gets no
			// descriptor. Only the seed after BiomeManager's transform goes out, never
			// level.getSeed() itself.
			level.dimensionTypeRegistration().unwrapKey().ifPresent(type -> out.add(new Descriptor(
				level.dimension(), type, BiomeManager.obfuscateSeed(level.getSeed()), level.getSeaLevel())));
		}
		return new RemoteDimensionDescriptorPayload(generation, out);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
