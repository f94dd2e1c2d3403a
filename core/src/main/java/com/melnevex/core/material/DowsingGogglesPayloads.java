/*
 * Defines the two custom payloads of the dowsing goggles. Pulse carries a pulse level as a
 * variable-length int, and Glow carries two lists of block positions. Each payload pairs its type
 * id with a stream codec.
 */
package com.melnevex.core.material;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The goggles' payloads: the client's pulse at a level, and the outlines and haze a pulse found. */
public final class DowsingGogglesPayloads {
    private DowsingGogglesPayloads() {
    }

    /** A pulse of the given level, 1 to 3. */
    public record Pulse(int level) implements CustomPacketPayload {
        public static final Type<Pulse> TYPE = new Type<>(Identifier.fromNamespaceAndPath("melnevex_core", "dowsing_pulse"));
        /**
         * The codec itself puts no bound on the level.
         */
        public static final StreamCodec<ByteBuf, Pulse> STREAM_CODEC = ByteBufCodecs.VAR_INT.map(Pulse::new, Pulse::level);

        @Override
        public Type<Pulse> type() {
            return TYPE;
        }
    }

    /** What a pulse found: single blocks to outline and the cells to show as haze. */
    public record Glow(List<BlockPos> outlines, List<BlockPos> haze) implements CustomPacketPayload {
        public static final Type<Glow> TYPE = new Type<>(Identifier.fromNamespaceAndPath("melnevex_core", "dowsing_glow"));
        /**
         * Each list codec is capped, by DowsingGoggles.MAX_OUTLINES and MAX_HAZE. A list longer
         * than its cap makes encoding or decoding throw instead of being cut.
         */
        public static final StreamCodec<ByteBuf, Glow> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(DowsingGoggles.MAX_OUTLINES)), Glow::outlines,
                BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(DowsingGoggles.MAX_HAZE)), Glow::haze,
                Glow::new);

        @Override
        public Type<Glow> type() {
            return TYPE;
        }
    }
}
