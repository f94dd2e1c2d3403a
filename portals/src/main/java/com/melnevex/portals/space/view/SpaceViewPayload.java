/*
 * A custom network payload carrying one flag that says whether chunks are off for the player. It
 * is encoded as a single boolean.
 */
package com.melnevex.portals.space.view;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Tells whether chunks are off for the player.
 */
public record SpaceViewPayload(boolean off) implements CustomPacketPayload {

    /**
     * The payload is identified on the network by the id melnevex_portals:space_view.
     */
    public static final CustomPacketPayload.Type<SpaceViewPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "space_view"));

    /**
     * Writes and reads only the off flag, as one boolean byte.
     */
    public static final StreamCodec<ByteBuf, SpaceViewPayload> STREAM_CODEC =
            ByteBufCodecs.BOOL.map(SpaceViewPayload::new, SpaceViewPayload::off);

    @Override
    public Type<SpaceViewPayload> type() {
        return TYPE;
    }
}
