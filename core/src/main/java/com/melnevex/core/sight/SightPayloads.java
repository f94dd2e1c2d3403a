package com.melnevex.core.sight;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * What the server tells the client about Sight: the settings it accepted, the marks to draw and
 * the status of the last look.
 */
public final class SightPayloads {

    /** Most outlined cells in one {@link Group}. */
    public static final int MAX_OUTLINES = 64;

    /** Most hazy cells in one {@link Group}. */
    public static final int MAX_HAZE = 96;

    private SightPayloads() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    // ---- Sight settings -------------------------------------------------------------------

    /** The server's echo of the settings it holds. */
    public record Settings(SightSettings settings) implements CustomPacketPayload {

        public static final Type<Settings> TYPE = new Type<>(id("sight_settings"));
        public static final StreamCodec<ByteBuf, Settings> STREAM_CODEC =
                SightSettings.STREAM_CODEC.map(Settings::new, Settings::settings);

        @Override
        public Type<Settings> type() {
            return TYPE;
        }
    }

    // ---- Glow: the marks to draw ------------------------------------------------------------

    /** The marked cells of one colour: outlined ones and hazy ones. */
    public record Group(int color, List<BlockPos> outlines, List<BlockPos> haze) {

        public static final StreamCodec<RegistryFriendlyByteBuf, Group> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.INT, Group::color,
                        BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_OUTLINES)), Group::outlines,
                        BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_HAZE)), Group::haze,
                        Group::new);
    }

    /** Every group of marks, in one packet. */
    public record Glow(List<Group> groups) implements CustomPacketPayload {

        public static final Type<Glow> TYPE = new Type<>(id("sight_glow"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Glow> STREAM_CODEC =
                Group.STREAM_CODEC.apply(ByteBufCodecs.list(8))
                        .map(Glow::new, Glow::groups);

        @Override
        public Type<Glow> type() {
            return TYPE;
        }
    }

    // ---- Status: what one look found out ----------------------------------------------------

    /**
     * What the player needs to know about Sight, as computed by the server: level, reach, how
     * many ores may be watched, the drain of a look, whether Sight is dim for lack of tuft and
     * whether goggles are worn.
     */
    public record Status(int level, int reach, int maxOres, float drain, boolean dim, boolean goggles)
            implements CustomPacketPayload {

        public static final Type<Status> TYPE = new Type<>(id("sight_status"));

        /**
         * Fields are written in this order and read back in the same order, so both sides must
         * agree on it. Level, reach and ore count are var-ints; the drain goes as a float.
         */
        public static final StreamCodec<ByteBuf, Status> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Status::level,
                ByteBufCodecs.VAR_INT, Status::reach,
                ByteBufCodecs.VAR_INT, Status::maxOres,
                ByteBufCodecs.FLOAT, Status::drain,
                ByteBufCodecs.BOOL, Status::dim,
                ByteBufCodecs.BOOL, Status::goggles,
                Status::new);

        @Override
        public Type<Status> type() {
            return TYPE;
        }
    }
}
