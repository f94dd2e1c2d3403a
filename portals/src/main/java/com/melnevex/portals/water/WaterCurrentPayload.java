/*
 * Network payload that carries a 9×9 grid of sampled water currents for one dimension, with the
 * grid's block origin and the tick it was sampled at. Each cell holds a horizontal flow, a surface
 * value and a tsunami flag. The stream codec writes the fields in record order.
 */
package com.melnevex.portals.water;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WaterCurrentPayload(Identifier dimension, int originX, int originZ, long tick,
                                  List<Current> cells) implements CustomPacketPayload {
    /**
     * 9 cells per side, 8 blocks apart, so the grid covers 64 blocks from its origin along each
     * axis.
     */
    public static final int SIDE = 9, SPACING = 8;
    public static final Type<WaterCurrentPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "water_current"));

    /**
     * Copying makes the record's list unmodifiable whatever list the caller passed in.
     */
    public WaterCurrentPayload { cells = List.copyOf(cells); }
    @Override public Type<WaterCurrentPayload> type() { return TYPE; }

    public record Current(float x, float z, float surface, boolean tsunami) {
        /**
         * Shorthand for a plain flow with zero surface and no tsunami.
         */
        public Current(float x, float z) { this(x, z, 0, false); }
        static final StreamCodec<ByteBuf, Current> CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, Current::x, ByteBufCodecs.FLOAT, Current::z,
                ByteBufCodecs.FLOAT, Current::surface, ByteBufCodecs.BOOL, Current::tsunami,
                (x, z, s, t) -> new Current(x, z, s, t));
        public static final Current STILL = new Current(0, 0, 0, false);
    }

    /**
     * The cell list is capped at 81 entries when decoded; the client also requires exactly 81.
     */
    public static final StreamCodec<ByteBuf, WaterCurrentPayload> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, WaterCurrentPayload::dimension,
            ByteBufCodecs.VAR_INT, WaterCurrentPayload::originX,
            ByteBufCodecs.VAR_INT, WaterCurrentPayload::originZ,
            ByteBufCodecs.VAR_LONG, WaterCurrentPayload::tick,
            Current.CODEC.apply(ByteBufCodecs.list(SIDE * SIDE)), WaterCurrentPayload::cells,
            WaterCurrentPayload::new);
}
