package com.melnevex.portals.far;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The payloads of the far-terrain service: a client's {@link Request}, and {@link Grid}, the whole sampled horizon
 * in one deflated blob.
 *
 * <p>{@link #VERSION} is the version the payloads are registered under.
 */
public final class FarTerrainPayloads {
    public static final String VERSION = "1";

    /** The most packed bytes a grid read from the wire may claim. */
    static final int MAX_PACKED = 8 * 1024 * 1024;

    private FarTerrainPayloads() {
    }

    /**
     * Both payload types live under this one namespace; changing it breaks clients built against
     * it.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_portals", path);
    }

    /**
     * A client asking for the current dimension's grid.
     *
     * @param known the {@link FarTerrainService#key} of the grid it has for this dimension, or {@code 0} for none.
     *              {@code 0} can never be any grid's key, so it is free to mean none.
     */
    public record Request(long known) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(id("far_terrain_request"));
        public static final StreamCodec<ByteBuf, Request> STREAM_CODEC =
                ByteBufCodecs.VAR_LONG.map(Request::new, Request::known);

        @Override
        public CustomPacketPayload.Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * One dimension's whole sampled surface, or - with no cells - the news that this dimension has none.
     *
     * @param dimension the dimension the grid was sampled from
     * @param key       the key of the model the grid was sampled from
     * @param width     the grid's cells along x
     * @param height    the grid's cells along z
     * @param cell      the side of one cell, in blocks
     * @param blocksX   the planet's own x extent - the cells wrap with it
     * @param blocksZ   the planet's own z extent
     * @param packed    {@link FarGrid#pack}
     */
    public record Grid(Identifier dimension, long key, int width, int height, int cell, int blocksX, int blocksZ, byte[] packed)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Grid> TYPE = new CustomPacketPayload.Type<>(id("far_terrain_grid"));
        public static final StreamCodec<FriendlyByteBuf, Grid> STREAM_CODEC = StreamCodec.of(Grid::write, Grid::read);

        /** The news that {@code dimension} has no grid. */
        public static Grid none(Identifier dimension) {
            // Zero width and height mark a grid as absent, and key 0 never matches a real model's
            // key.
            return new Grid(dimension, 0L, 0, 0, 0, 0, 0, new byte[0]);
        }

        private static void write(FriendlyByteBuf buf, Grid g) {
            buf.writeIdentifier(g.dimension);
            // The key is written as a fixed eight bytes because a mixed hash rarely gains from
            // varint coding.
            buf.writeLong(g.key);
            buf.writeVarInt(g.width);
            buf.writeVarInt(g.height);
            buf.writeVarInt(g.cell);
            buf.writeVarInt(g.blocksX);
            buf.writeVarInt(g.blocksZ);
            buf.writeByteArray(g.packed);
        }

        private static Grid read(FriendlyByteBuf buf) {
            Identifier dimension = buf.readIdentifier();
            long key = buf.readLong();
            int width = buf.readVarInt();
            int height = buf.readVarInt();
            int cell = buf.readVarInt();
            int blocksX = buf.readVarInt();
            int blocksZ = buf.readVarInt();
            // The byte array is capped so a peer cannot make the reader allocate an unbounded
            // buffer.
            return new Grid(dimension, key, width, height, cell, blocksX, blocksZ, buf.readByteArray(MAX_PACKED));
        }

        /** Whether this carries a horizon - a {@link #none} only says that one does not exist. */
        public boolean available() {
            // A client reading a grid must check this before unpacking, since unpack refuses a
            // width or height below 1.
            return width > 0 && height > 0;
        }

        @Override
        public CustomPacketPayload.Type<Grid> type() {
            return TYPE;
        }
    }
}
