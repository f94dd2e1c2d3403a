/*
 * Carries a player's footing on a vessel in either direction: the vessel id, a spot in
 * vessel-local coordinates, and whether the hold is locked.
 */
package com.melnevex.tech.vessel;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * A negative or unknown vessel id from the client means the player left the deck;
 * the server then drops its claim and any unlocked footing hold.
 */
public record VesselFootingPayload(int vessel, Vec3 local, boolean locked) implements CustomPacketPayload {
    public static final Type<VesselFootingPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "vessel_footing"));
    /**
     * The wire order is the vessel as a var-int, then the local point, then the lock flag.
     * Decoding passes the three values to the record constructor in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VesselFootingPayload> STREAM_CODEC = StreamCodec
            .composite(ByteBufCodecs.VAR_INT, VesselFootingPayload::vessel, Vec3.STREAM_CODEC, VesselFootingPayload::local,
                    ByteBufCodecs.BOOL, VesselFootingPayload::locked, VesselFootingPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
