/*
 * Defines every network payload for the world map, each a record that pairs a channel Type under
 * the melnevex_portals namespace with a StreamCodec: a map request, one dimension's packed map
 * image with labels and spawn, the visible place list, waypoint change requests, player markers
 * and pending waypoint offers. Most codecs are composed field by field in record-component order,
 * while the Map codec is written by hand, so its writer and reader must list fields in the same
 * order. Each list codec carries a size cap, and readers refuse longer lists or strings rather
 * than allocate for them. The Place and Offer records here are built from the saved records in
 * WorldPlaces.
 */
package com.melnevex.portals.map;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Everything that crosses the wire for the map: the map itself, the place list, and the requests
 * that drive them. Each payload is just data; the logic lives on the two endpoints.
 */
public final class WorldMapPayloads {
    public static final int MAX_NAME = 32;
    public static final int MAX_PLACES = 256;
    public static final int MAX_PLACES_EACH = 24;
    public static final int MAX_PRIVATE_EACH = 100;
    public static final int MAX_TEAM_PLACES = 100;
    /**
     * Caps both the decoded Offers list and, through WorldPlaces.offer, how many offers one
     * player's mailbox keeps.
     */
    public static final int MAX_OFFERS = 16;
    /**
     * Caps each of the two lists in a Waypoint on decode: the team numbers and the player names.
     */
    public static final int MAX_SEND_TO = 16;

    /** Most places a single {@link Places} payload carries. */
    static final int MAX_SEEN = 1_356;
    /** Largest packed map image accepted from the wire. */
    static final int MAX_PACKED = 4 * 1024 * 1024;

    /**
     * The class only holds nested types and constants and is never instantiated.
     */
    private WorldMapPayloads() {}

    /**
     * Every payload Type below is built through this, so all channel names share the
     * melnevex_portals namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_portals", path);
    }

    /** Asks for the world map. */
    public record Request(boolean open, long known) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(id("world_map_request"));
        /**
         * A boolean followed by a variable-length long, in record-component order; small values of
         * known take fewer bytes on the wire.
         */
        public static final StreamCodec<ByteBuf, Request> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Request::open,
                ByteBufCodecs.VAR_LONG, Request::known, Request::new
        );

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /** A named label at a position on the map. */
    public record Label(String name, float x, float y, int continent) {
        /**
         * Name is limited to 64 characters on both encode and decode; coordinates are raw floats,
         * and continent is a variable-length int.
         */
        static final StreamCodec<ByteBuf, Label> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Label::name,
                ByteBufCodecs.FLOAT, Label::x,
                ByteBufCodecs.FLOAT, Label::y,
                ByteBufCodecs.VAR_INT, Label::continent,
                Label::new
        );
    }

    /** The map of one dimension. */
    public record Map(Identifier dimension, long key, int width, int height, int blocksX, int blocksZ,
            byte[] packed, List<Label> labels, int spawnX, int spawnZ, boolean bands) implements CustomPacketPayload {
        public static final Type<Map> TYPE = new Type<>(id("world_map"));
        /**
         * Hand-written encoder and decoder. The decoder reads exactly the sequence the encoder
         * writes, so adding, removing or reordering a field on one side without the other shifts
         * every later read.
         */
        public static final StreamCodec<FriendlyByteBuf, Map> STREAM_CODEC = StreamCodec.of(
                (buffer, map) -> {
                    buffer.writeIdentifier(map.dimension);
                    buffer.writeLong(map.key);
                    buffer.writeVarInt(map.width);
                    buffer.writeVarInt(map.height);
                    buffer.writeVarInt(map.blocksX);
                    buffer.writeVarInt(map.blocksZ);
                    // Written as a length prefix followed by the bytes; the reader accepts at most
                    // MAX_PACKED, that is 4 * 1024 * 1024 = 4,194,304 bytes.
                    buffer.writeByteArray(map.packed);
                    // The count precedes the labels so the reader knows how many Label codecs to
                    // run.
                    buffer.writeVarInt(map.labels.size());
                    for (Label label : map.labels) {
                        Label.STREAM_CODEC.encode(buffer, label);
                    }
                    buffer.writeVarInt(map.spawnX);
                    buffer.writeVarInt(map.spawnZ);
                    buffer.writeBoolean(map.bands);
                },
                buffer -> {
                    Identifier dimension = buffer.readIdentifier();
                    long key = buffer.readLong();
                    int width = buffer.readVarInt();
                    int height = buffer.readVarInt();
                    int blocksX = buffer.readVarInt();
                    int blocksZ = buffer.readVarInt();
                    // A claimed length above MAX_PACKED fails decoding instead of allocating the
                    // array.
                    byte[] packed = buffer.readByteArray(MAX_PACKED);
                    // Reads the label count from the wire; every label written is read back.
                    int count = buffer.readVarInt();
                    // Only a capped count is used as the initial capacity, so a huge claimed count
                    // cannot make this allocation large.
                    List<Label> labels = new ArrayList<>(Math.min(count, 64));
                    for (int i = 0; i < count; i++) {
                        labels.add(Label.STREAM_CODEC.decode(buffer));
                    }
                    int spawnX = buffer.readVarInt();
                    int spawnZ = buffer.readVarInt();
                    // The bands flag is read in the argument list, after spawnX and spawnZ have
                    // already been read, which matches its place as the last field written.
                    return new Map(dimension, key, width, height, blocksX, blocksZ, packed, labels,
                            spawnX, spawnZ, buffer.readBoolean());
                }
        );

        /**
         * A map with width or height of zero or less reports itself unavailable, so an empty Map
         * can be sent to mean there is no image.
         */
        public boolean available() {
            return width > 0 && height > 0;
        }

        @Override
        public Type<Map> type() {
            return TYPE;
        }
    }

    /** A place as sent to clients. */
    public record Place(int id, String name, int x, int z, UUID owner, String ownerName, WorldPlaces.Kind kind,
            int team, String from) {
        /**
         * Name is capped at 128 characters, owner name and origin at 64; kind goes through
         * Kind.STREAM_CODEC, which turns an out-of-range ordinal into PRIVATE.
         */
        static final StreamCodec<ByteBuf, Place> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Place::id,
                ByteBufCodecs.stringUtf8(128), Place::name,
                ByteBufCodecs.VAR_INT, Place::x,
                ByteBufCodecs.VAR_INT, Place::z,
                UUIDUtil.STREAM_CODEC, Place::owner,
                ByteBufCodecs.stringUtf8(64), Place::ownerName,
                WorldPlaces.Kind.STREAM_CODEC, Place::kind,
                ByteBufCodecs.VAR_INT, Place::team,
                ByteBufCodecs.stringUtf8(64), Place::from,
                Place::new
        );
    }

    /** The places visible in one dimension. */
    public record Places(Identifier dimension, List<Place> places) implements CustomPacketPayload {
        public static final Type<Places> TYPE = new Type<>(id("world_map_places"));
        /**
         * Decoding refuses more than MAX_SEEN places; WorldPlaces.seenBy limits its result to the
         * same number, so a list it builds always fits.
         */
        public static final StreamCodec<ByteBuf, Places> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Places::dimension,
                Place.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_SEEN)), Places::places,
                Places::new
        );

        @Override
        public Type<Places> type() {
            return TYPE;
        }
    }

    /** What a {@link Waypoint} asks the server to do. */
    public enum Action {
        /**
         * Each constant travels as its ordinal, so this order is the wire format: both ends must
         * share it, and reordering changes what each id means.
         */
        ADD,
        RENAME,
        DELETE,
        PUBLISH,
        UNPUBLISH,
        /** Offer a waypoint to players or teams. */
        SEND,
        KEEP,
        /** Stands in for unknown action ids. */
        IGNORE;

        /**
         * An id outside the constant range decodes as IGNORE instead of failing; with the eight
         * constants here, id 8 or -1 both become IGNORE.
         */
        static final StreamCodec<ByteBuf, Action> STREAM_CODEC = ByteBufCodecs.idMapper(
                index -> index >= 0 && index < values().length ? values()[index] : IGNORE, Enum::ordinal);
    }

    /** A change to a waypoint, described by its action. */
    public record Waypoint(Action action, int id, String name, int x, int z,
            List<Integer> teams, List<String> to) implements CustomPacketPayload {
        public static final Type<Waypoint> TYPE = new Type<>(WorldMapPayloads.id("world_map_waypoint"));
        /**
         * Name up to 128 characters, player names up to 64, and at most MAX_SEND_TO (16) entries
         * in each of the teams and to lists.
         */
        public static final StreamCodec<ByteBuf, Waypoint> STREAM_CODEC = StreamCodec.composite(
                Action.STREAM_CODEC, Waypoint::action,
                ByteBufCodecs.VAR_INT, Waypoint::id,
                ByteBufCodecs.stringUtf8(128), Waypoint::name,
                ByteBufCodecs.VAR_INT, Waypoint::x,
                ByteBufCodecs.VAR_INT, Waypoint::z,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MAX_SEND_TO)), Waypoint::teams,
                ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list(MAX_SEND_TO)), Waypoint::to,
                Waypoint::new
        );

        /**
         * Only ADD carries a name and a position; the id is -1, and both lists are empty.
         */
        public static Waypoint add(String name, int x, int z) {
            return new Waypoint(Action.ADD, -1, name, x, z, List.of(), List.of());
        }

        /**
         * For actions that need nothing but the id; the name is empty, the position is zero and
         * the lists are empty.
         */
        public static Waypoint of(Action action, int id) {
            return new Waypoint(action, id, "", 0, 0, List.of(), List.of());
        }

        public static Waypoint rename(int id, String name) {
            return new Waypoint(Action.RENAME, id, name, 0, 0, List.of(), List.of());
        }

        /** Offers waypoint id to the given teams and players. */
        public static Waypoint send(int id, List<Integer> teams, List<String> to) {
            // List.copyOf makes unmodifiable copies, so later edits to the caller's lists do not
            // change the payload; it throws if either list holds a null.
            return new Waypoint(Action.SEND, id, "", 0, 0, List.copyOf(teams), List.copyOf(to));
        }

        @Override
        public Type<Waypoint> type() {
            return TYPE;
        }
    }

    /** One player's marker on the map. */
    public record Marker(UUID id, String name, int x, int z, float yaw, int team, int color) {
        /**
         * Color uses a fixed four-byte INT: a VAR_INT would spend five bytes on any negative
         * value, which a color with its top bit set is.
         */
        static final StreamCodec<ByteBuf, Marker> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Marker::id,
                ByteBufCodecs.stringUtf8(64), Marker::name,
                ByteBufCodecs.VAR_INT, Marker::x,
                ByteBufCodecs.VAR_INT, Marker::z,
                ByteBufCodecs.FLOAT, Marker::yaw,
                ByteBufCodecs.VAR_INT, Marker::team,
                ByteBufCodecs.INT, Marker::color,
                Marker::new
        );
    }

    /** The player markers in one dimension. */
    public record Players(Identifier dimension, List<Marker> players) implements CustomPacketPayload {
        public static final Type<Players> TYPE = new Type<>(id("world_map_players"));
        /**
         * Decoding refuses more than 1024 markers in one dimension.
         */
        public static final StreamCodec<ByteBuf, Players> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Players::dimension,
                Marker.STREAM_CODEC.apply(ByteBufCodecs.list(1024)), Players::players,
                Players::new
        );

        @Override
        public Type<Players> type() {
            return TYPE;
        }
    }

    /** One waypoint somebody shared, waiting in the mailbox. */
    public record Offer(int id, Identifier dimension, String name, int x, int z, String fromName) {
        /**
         * Only the sender's display name crosses the wire; the recipient, the sender's UUID and
         * the sent time stay in the saved WorldPlaces.Offer.
         */
        static final StreamCodec<ByteBuf, Offer> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Offer::id,
                Identifier.STREAM_CODEC, Offer::dimension,
                ByteBufCodecs.stringUtf8(128), Offer::name,
                ByteBufCodecs.VAR_INT, Offer::x,
                ByteBufCodecs.VAR_INT, Offer::z,
                ByteBufCodecs.stringUtf8(64), Offer::fromName,
                Offer::new
        );
    }

    /** The pending offers for one player. */
    public record Offers(List<Offer> offers) implements CustomPacketPayload {
        public static final Type<Offers> TYPE = new Type<>(id("world_map_offers"));
        /**
         * Decoding refuses more than MAX_OFFERS (16) offers, the same limit WorldPlaces.offer
         * keeps per recipient.
         */
        public static final StreamCodec<ByteBuf, Offers> STREAM_CODEC = StreamCodec.composite(
                Offer.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_OFFERS)), Offers::offers,
                Offers::new
        );

        @Override
        public Type<Offers> type() {
            return TYPE;
        }
    }
}
