/*
 * Sends the server's whole dimension catalog to the client in one list. It carries a generation
 * number, so the client can tell a newer sync from an older one that arrives late.
 */
package com.melnevex.portals.net;

import com.melnevex.portals.dim.DimensionDefinition;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → client: every dimension the server's catalog knows, tagged with the sync generation so
 * an older sync arriving late cannot undo a newer one.
 */
public record DimensionCatalogSyncPayload(long generation, List<DimensionDefinition> dimensions)
	implements CustomPacketPayload {
	public static final Type<DimensionCatalogSyncPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "dimension_catalog"));

	/**
	 * Each definition is encoded through DimensionDefinition.CODEC turned into a stream codec. The
	 * list has no length cap here, unlike the one in DimensionReadyPayload.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, DimensionCatalogSyncPayload> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_LONG, DimensionCatalogSyncPayload::generation,
		ByteBufCodecs.fromCodec(DimensionDefinition.CODEC).apply(ByteBufCodecs.list()),
		DimensionCatalogSyncPayload::dimensions,
		DimensionCatalogSyncPayload::new);

	/**
	 * Stored as an immutable copy, so later changes to the caller's list never reach the payload.
	 * List.copyOf throws on a null list or a null element.
	 */
	public DimensionCatalogSyncPayload {
		dimensions = List.copyOf(dimensions);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
