/*
 * Carries a client's readiness report for one or more dimensions. PortalNetwork.acceptReadiness
 * applies it to the player's session: ready true adds the listed worlds, false removes them. A
 * report whose generation is below the last descriptors sent is refused.
 */
package com.melnevex.portals.net;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → server: the client has (or has not) a resident world ready for each listed dimension,
 * answering the descriptors of {@code generation}.
 */
public record DimensionReadyPayload(long generation, List<Identifier> dimensions, boolean ready) implements CustomPacketPayload {
	/** The most dimensions one report may list. */
	public static final int MAX_DIMENSIONS = 256;

	public static final Type<DimensionReadyPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "dimension_ready"));

	/**
	 * The list codec refuses to decode more than MAX_DIMENSIONS identifiers. An oversized report
	 * therefore fails while being read and never reaches acceptReadiness.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, DimensionReadyPayload> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_LONG, DimensionReadyPayload::generation,
		Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_DIMENSIONS)), DimensionReadyPayload::dimensions,
		ByteBufCodecs.BOOL, DimensionReadyPayload::ready,
		DimensionReadyPayload::new);

	/**
	 * An immutable copy, so acceptReadiness iterates a list that cannot change under it. A null
	 * element throws here.
	 */
	public DimensionReadyPayload {
		dimensions = List.copyOf(dimensions);
	}

	/** A report about one dimension. */
	public static DimensionReadyPayload single(long generation, Identifier dimension, boolean ready) {
		return new DimensionReadyPayload(generation, List.of(dimension), ready);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
