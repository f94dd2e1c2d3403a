/*
 * Carries a vessel's entity id and the pilot's held keys as one int from client to server, where
 * VesselContent routes it to VesselServer.control.
 */
package com.melnevex.tech.vessel;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Held driving keys of a vessel's pilot. */
public record VesselControlPayload(int vessel, int keys) implements CustomPacketPayload {
    public static final Type<VesselControlPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "vessel_control"));
    /**
     * Both fields are varints, so small values take fewer bytes, and the order of the fields here
     * is the order on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VesselControlPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, VesselControlPayload::vessel,
                    ByteBufCodecs.VAR_INT, VesselControlPayload::keys,
                    VesselControlPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
