/*
 * Network payload that sends up to eight tsunami events for a dimension, together with a width, a
 * depth and the server tick. Each event is encoded as its origin, start tick and amplitude. The
 * client checks these values before it keeps them.
 */
package com.melnevex.portals.water;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WaterEventsPayload(Identifier dimension, int width, int depth, long serverTick,
                                 List<WaterWaves.Tsunami> events) implements CustomPacketPayload {
    public static final Type<WaterEventsPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "water_events"));
    /**
     * The field order here must match the parameter order of the Tsunami constructor, because it
     * is used as the composite's factory.
     */
    private static final StreamCodec<ByteBuf, WaterWaves.Tsunami> EVENT = StreamCodec.composite(ByteBufCodecs.DOUBLE,
            WaterWaves.Tsunami::originX, ByteBufCodecs.DOUBLE, WaterWaves.Tsunami::originZ, ByteBufCodecs.VAR_LONG, WaterWaves.Tsunami::startTick, ByteBufCodecs.DOUBLE, WaterWaves.Tsunami::amplitude,
            WaterWaves.Tsunami::new);
    public static final StreamCodec<ByteBuf, WaterEventsPayload> STREAM_CODEC = StreamCodec.composite(Identifier.STREAM_CODEC, WaterEventsPayload::dimension,
            ByteBufCodecs.VAR_INT, WaterEventsPayload::width, ByteBufCodecs.VAR_INT, WaterEventsPayload::depth,
            ByteBufCodecs.VAR_LONG, WaterEventsPayload::serverTick,
            EVENT.apply(ByteBufCodecs.list(8)), WaterEventsPayload::events, WaterEventsPayload::new);

    /**
     * Copied so that the record exposes an unmodifiable list.
     */
    public WaterEventsPayload { events = List.copyOf(events); }
    @Override public Type<WaterEventsPayload> type() { return TYPE; }
}
