/*
 * Wire form of a click on a vessel block. It carries the block and hit point in plot coordinates
 * and is decoded for VesselServer.use.
 */
package com.melnevex.tech.vessel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * A click on a vessel block, routed to its yard position: {@link #USE} or {@link #BREAK}. The block
 * and hit point are given in vessel-local coordinates.
 */
public record VesselUsePayload(int vessel, BlockPos local, Direction face, Vec3 hitLocal, boolean offhand, int action) implements CustomPacketPayload {
    /**
     * VesselServer.use checks only for BREAK, so any action value other than BREAK is handled as a
     * use.
     */
    public static final int USE = 0;
    public static final int BREAK = 1;

    public static final Type<VesselUsePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "vessel_use"));
    /**
     * Fields are written in record order: vessel as a var-int, then local, face and hit through
     * their own codecs, offhand as a boolean, and action as a var-int. The decoder rebuilds the
     * record in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VesselUsePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, VesselUsePayload::vessel,
            BlockPos.STREAM_CODEC, VesselUsePayload::local,
            Direction.STREAM_CODEC, VesselUsePayload::face,
            Vec3.STREAM_CODEC, VesselUsePayload::hitLocal,
            ByteBufCodecs.BOOL, VesselUsePayload::offhand,
            ByteBufCodecs.VAR_INT, VesselUsePayload::action,
            VesselUsePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
