package com.melnevex.portals.space.free.handoff;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Tells the client the destination dimension, position and velocity of a space handoff. Sent just
 * before the teleport, and only to clients that have the channel.
 */
public record SpaceHandoffPayload(ResourceKey<Level> to, Vec3 position, Vec3 velocity) implements CustomPacketPayload {

    /**
     * This id must match on client and server for the payload to be recognised.
     */
    public static final CustomPacketPayload.Type<SpaceHandoffPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("melnevex_portals", "space_handoff"));

    /**
     * Field order in the codec is the wire order; client and server must agree on it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpaceHandoffPayload> STREAM_CODEC = StreamCodec.composite(
            ResourceKey.streamCodec(Registries.DIMENSION), SpaceHandoffPayload::to,
            Vec3.STREAM_CODEC, SpaceHandoffPayload::position,
            Vec3.STREAM_CODEC, SpaceHandoffPayload::velocity,
            SpaceHandoffPayload::new);

    @Override
    public CustomPacketPayload.Type<SpaceHandoffPayload> type() {
        return TYPE;
    }
}
