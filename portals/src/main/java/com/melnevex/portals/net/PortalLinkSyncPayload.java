/*
 * Sends the full list of doorway endpoints with their links to the client in one payload. It is
 * numbered by a sync generation, in the same way as the dimension catalog sync.
 */
package com.melnevex.portals.net;

import com.melnevex.portals.portal.PortalEndpoint;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: every doorway and its link, tagged with the sync generation. */
public record PortalLinkSyncPayload(long generation, List<PortalEndpoint> endpoints) implements CustomPacketPayload {
	public static final Type<PortalLinkSyncPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "portal_links"));

	/**
	 * The generation goes first as a var-long. Then come the endpoints, each through
	 * PortalEndpoint.CODEC, in a list with no length cap.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, PortalLinkSyncPayload> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_LONG, PortalLinkSyncPayload::generation,
		ByteBufCodecs.fromCodec(PortalEndpoint.CODEC).apply(ByteBufCodecs.list()),
		PortalLinkSyncPayload::endpoints,
		PortalLinkSyncPayload::new);

	/**
	 * Stored as an immutable copy; a null list or a null endpoint throws here.
	 */
	public PortalLinkSyncPayload {
		endpoints = List.copyOf(endpoints);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
