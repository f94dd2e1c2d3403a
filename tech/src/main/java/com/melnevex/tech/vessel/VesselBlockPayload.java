/*
 * Carries one block state for a vessel, named by the vessel's entity id and a helm-relative
 * position. The stream codec writes and reads its three fields in order, and the type tags it for
 * dispatch.
 */
package com.melnevex.tech.vessel;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block state at a helm-relative position of a vessel, identified by the vessel's entity id.
 */
public record VesselBlockPayload(int vessel, BlockPos local, BlockState state) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<VesselBlockPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("melnevex_tech", "vessel_block"));

	/**
	 * The order here is the wire order: the entity id as a variable-length int, then the position,
	 * then the state as its numeric id in the block state registry. Both sides therefore need
	 * matching registries.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, VesselBlockPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, VesselBlockPayload::vessel,
			BlockPos.STREAM_CODEC, VesselBlockPayload::local,
			ByteBufCodecs.idMapper(Block.BLOCK_STATE_REGISTRY), VesselBlockPayload::state,
			VesselBlockPayload::new
	);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
