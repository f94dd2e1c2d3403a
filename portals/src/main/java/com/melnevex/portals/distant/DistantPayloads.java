/*
 * Defines the distant-view channel's two payloads: Want carries the radius the client asks for to
 * the server, and Band carries the granted radius back. Each encodes its one int as a VarInt.
 */
package com.melnevex.portals.distant;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The distant-view payloads, shared by both sides. */
public final class DistantPayloads {
    /**
     * Passed to the payload registrar when both payloads are registered.
     */
    public static final String VERSION = "1";

    private DistantPayloads() {}

    /** Client to server: the distant radius the player wants. */
    public record Want(int radius) implements CustomPacketPayload {
        public static final Type<Want> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("melnevex_portals", "distant_want"));
        /**
         * Any int decodes unchanged, including a negative one; the server clamps it to 0 through
         * MAX_RADIUS on receipt.
         */
        public static final StreamCodec<ByteBuf, Want> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(Want::new, Want::radius);

        @Override
        public Type<Want> type() {
            return TYPE;
        }
    }

    /** Server to client: the distant radius granted; 0 means off. */
    public record Band(int radius) implements CustomPacketPayload {
        public static final Type<Band> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("melnevex_portals", "distant_band"));
        /**
         * The server sends the smaller of the wanted radius and the world's rule, or 0 when that
         * does not reach past the live view.
         */
        public static final StreamCodec<ByteBuf, Band> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(Band::new, Band::radius);

        @Override
        public Type<Band> type() {
            return TYPE;
        }
    }
}
