/*
 * Defines the network payloads for the world map and the stream codecs that put each one on the
 * wire, each payload paired with a Type whose identifier is built by id under the melnevex_portals
 * namespace. Small element records such as Label, Place, Marker, Storm, Strike and Offer have
 * package-private codecs that the larger payloads reuse, either through list codecs or through
 * hand-written loops. Map, Water and Weather use hand-written write and read pairs because they
 * carry length-prefixed byte arrays, optional trailing data or checks run partway through
 * decoding, so each read must consume fields in exactly the order its write produced them. Size
 * limits shared by the codecs sit as constants at the end of the class, and decoding throws
 * IllegalArgumentException when counts or dimensions fall outside them.
 */
package com.melnevex.portals.map;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.EnvironmentProfileWire;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.BodyGeometryWire;
import com.melnevex.core.space.celestial.BodySurface;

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

import org.jspecify.annotations.Nullable;

/**
 * Portals' payloads for the world map: the surface drawing per dimension, the
 * places on those maps, live player markers, water and weather overlays, and
 * teleport offers.
 */
public final class WorldMapPayloads {

    /**
     * Holds only nested types and constants, so it is never instantiated.
     */
    private WorldMapPayloads() {}

    /**
     * Every payload Type in this class goes through here, so each one shares the namespace and
     * differs only by its path.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_portals", path);
    }

    /** Client opens or closes the map. */
    public record Request(boolean open, long known) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(id("world_map_request"));
        /**
         * Field order in the composite fixes the wire order: open as a one-byte boolean, then
         * known as a variable-length long, so small values take fewer bytes.
         */
        public static final StreamCodec<ByteBuf, Request> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BOOL, Request::open,
                        ByteBufCodecs.VAR_LONG, Request::known,
                        Request::new);
        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * A named terrain annotation at map coordinates; {@code continent} tells
     * which landmass it belongs to.
     */
    public record Label(String name, float x, float y, int continent) {
        /**
         * Names longer than 64 characters are rejected by the string codec, and x and y travel as
         * full 4-byte floats.
         */
        static final StreamCodec<ByteBuf, Label> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Label::name,
                ByteBufCodecs.FLOAT, Label::x,
                ByteBufCodecs.FLOAT, Label::y,
                ByteBufCodecs.VAR_INT, Label::continent,
                Label::new);
    }

    /**
     * A finished surface drawing plus what the client needs to place markers:
     * labels, spawn, and whether a daylight band exists.
     */
    public record Map(Identifier dimension, long key, int width, int height,
                      int blocksX, int blocksZ, byte[] packed,
                      List<Label> labels, int spawnX, int spawnZ,
                      boolean bands, int flags,
                      EnvironmentProfile environment,
                      @Nullable BodySurface surface) implements CustomPacketPayload {

        /**
         * Delegates to the next constructor with EnvironmentProfile.LEGACY_TERRAN, and that
         * constructor in turn supplies a null surface.
         */
        public Map(Identifier dimension, long key, int width, int height,
                   int blocksX, int blocksZ, byte[] packed,
                   List<Label> labels, int spawnX, int spawnZ,
                   boolean bands, int flags) {
            this(dimension, key, width, height, blocksX, blocksZ, packed, labels,
                    spawnX, spawnZ, bands, flags, EnvironmentProfile.LEGACY_TERRAN);
        }

        public Map(Identifier dimension, long key, int width, int height,
                   int blocksX, int blocksZ, byte[] packed,
                   List<Label> labels, int spawnX, int spawnZ,
                   boolean bands, int flags, EnvironmentProfile environment) {
            this(dimension, key, width, height, blocksX, blocksZ, packed, labels,
                    spawnX, spawnZ, bands, flags, environment, null);
        }

        public static final Type<Map> TYPE = new Type<>(id("world_map"));
        /**
         * Built over FriendlyByteBuf rather than plain ByteBuf because write and read use its
         * identifier and byte-array helpers.
         */
        public static final StreamCodec<FriendlyByteBuf, Map> STREAM_CODEC =
                StreamCodec.of(Map::write, Map::read);

        private static void write(FriendlyByteBuf buf, Map map) {
            buf.writeIdentifier(map.dimension);
            buf.writeLong(map.key);
            buf.writeVarInt(map.width);
            buf.writeVarInt(map.height);
            buf.writeVarInt(map.blocksX);
            buf.writeVarInt(map.blocksZ);
            // Written with a length prefix, which lets read cap the array size before it
            // allocates.
            buf.writeByteArray(map.packed);
            buf.writeVarInt(map.labels.size());
            for (Label label : map.labels) Label.STREAM_CODEC.encode(buf, label);
            buf.writeVarInt(map.spawnX);
            buf.writeVarInt(map.spawnZ);
            buf.writeBoolean(map.bands);
            // Only the low 8 bits of flags are sent, and read restores them with readUnsignedByte,
            // so values from 0 to 255 survive the round trip unchanged.
            buf.writeByte(map.flags);
            ENVIRONMENT_CODEC.encode(buf, map.environment);
            // The geometry is encoded against a radius derived from the block extent, and read
            // derives the same radius from the decoded blocksX and blocksZ.
            BodyGeometryWire.encode(buf, map.surface == null ? null : map.surface.geometry(),
                    chartRadius(map.blocksX, map.blocksZ));
            // The depth double is sent only when a surface exists, and read mirrors this by
            // reading it only when the decoded geometry is non-null.
            if (map.surface != null) buf.writeDouble(map.surface.centreDepthMetres());
        }

        /**
         * A ByteBuf codec used on a FriendlyByteBuf, which works because FriendlyByteBuf is a
         * ByteBuf.
         */
        private static final StreamCodec<ByteBuf, EnvironmentProfile> ENVIRONMENT_CODEC =
                EnvironmentProfileWire.ENVIRONMENT;

        private static Map read(FriendlyByteBuf buf) {
            Identifier dimension = buf.readIdentifier();
            long key = buf.readLong();
            int width = buf.readVarInt();
            int height = buf.readVarInt();
            int blocksX = buf.readVarInt();
            int blocksZ = buf.readVarInt();
            // The length prefix is checked against MAX_PACKED (4,194,304 bytes) before the array
            // is allocated.
            byte[] packed = buf.readByteArray(MAX_PACKED);
            // Reject out-of-range dimensions before the chart radius is derived from them.
            validateDimensions(width, height, blocksX, blocksZ);
            int count = buf.readVarInt();
            // The count is bounded to 0 through 64 before it sizes the ArrayList, so a corrupt
            // count can neither allocate a huge list nor drive the loop far past the buffer.
            if (count < 0 || count > 64) {
                throw new IllegalArgumentException("invalid map label count");
            }
            List<Label> labels = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                labels.add(Label.STREAM_CODEC.decode(buf));
            }
            int spawnX = buf.readVarInt();
            int spawnZ = buf.readVarInt();
            boolean bands = buf.readBoolean();
            // Read as unsigned, so a flags byte of 0xFF comes back as 255 rather than -1.
            int flags = buf.readUnsignedByte();
            EnvironmentProfile environment = ENVIRONMENT_CODEC.decode(buf);
            // Safe to compute here only because validateDimensions already ran on these block
            // counts.
            BodyGeometry geometry = BodyGeometryWire.decode(buf, chartRadius(blocksX, blocksZ));
            // A null geometry means no surface, and in that case no depth double follows in the
            // buffer.
            BodySurface surface = geometry == null ? null : new BodySurface(geometry, buf.readDouble());
            return new Map(dimension, key, width, height, blocksX, blocksZ, packed,
                    labels, spawnX, spawnZ, bands, flags, environment, surface);
        }

        /** Radius implied by the chart's block extent. */
        private static double chartRadius(int blocksX, int blocksZ) {
            // Treats the smaller of blocksX and twice blocksZ as a circumference. For example,
            // with blocksX 4096 and blocksZ 1024, min(4096, 2048) / 2π ≈ 325.9. An all-zero header
            // gives a radius of 0.
            return Math.min(blocksX, 2.0 * blocksZ) / (2.0 * Math.PI);
        }

        /** An unavailable surface is a header with zero dimensions. */
        public boolean available() {
            // Tests only the pixel size, so an all-zero header, which validateDimensions lets
            // through, reports false.
            return width > 0 && height > 0;
        }

        static void validateDimensions(int width, int height, int blocksX, int blocksZ) {
            // The all-zero header used for an unavailable surface is the only case allowed to skip
            // the range checks.
            if (width == 0 && height == 0 && blocksX == 0 && blocksZ == 0) return;
            // Otherwise width and height must each be from 1 to MAX_PIXELS (512), and blocksX and
            // blocksZ from 1 to 16384. For example, a width of 600 or a blocksZ of 0 alongside a
            // non-zero width throws.
            if (width < 1 || height < 1 || width > MAX_PIXELS || height > MAX_PIXELS
                    || blocksX < 1 || blocksZ < 1
                    || blocksX > 16384
                    || blocksZ > 16384) {
                throw new IllegalArgumentException("invalid map dimensions");
            }
        }

        @Override
        public Type<Map> type() {
            return TYPE;
        }
    }

    /** One place for the wire. */
    public record Place(int id, String name, int x, int z, UUID owner,
                        String ownerName, WorldPlaces.Kind kind, int team, String from) {
        /**
         * The owner travels as a UUID and the kind through WorldPlaces.Kind's own codec. Name
         * strings cap at 128 characters and ownerName and from at 64, and over-long values are
         * rejected rather than truncated.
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
                Place::new);
    }

    /** The places on one dimension the client may see, sent whole. */
    public record Places(Identifier dimension, List<Place> places)
            implements CustomPacketPayload {
        public static final Type<Places> TYPE = new Type<>(id("world_map_places"));
        /**
         * The list codec rejects more than MAX_SEEN (1356) places, so callers must trim their list
         * before sending.
         */
        public static final StreamCodec<ByteBuf, Places> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Places::dimension,
                Place.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_SEEN)), Places::places,
                Places::new);
        @Override
        public Type<Places> type() {
            return TYPE;
        }
    }

    /** Unknown ids decode as {@link #IGNORE}. */
    public enum Action {
        /**
         * Ordinals are the wire ids, so reordering these constants changes what every id means on
         * the wire.
         */
        ADD, RENAME, DELETE, PUBLISH, UNPUBLISH, SEND, KEEP,
        IGNORE;
        /**
         * Encoding writes the ordinal. Decoding maps any id outside 0 to values().length - 1 to
         * IGNORE instead of failing, so an id of 9 or -1 arrives as IGNORE.
         */
        static final StreamCodec<ByteBuf, Action> STREAM_CODEC =
                ByteBufCodecs.idMapper(i -> i >= 0 && i < values().length ? values()[i] : IGNORE, Enum::ordinal);
    }

    /** A by-hand place change: add, rename, delete, publish, unpublish,
     *  send to teams or named recipients, keep or ignore. */
    public record Waypoint(Action action, int id, String name, int x, int z,
                           List<Integer> teams, List<String> to)
            implements CustomPacketPayload {
        public static final Type<Waypoint> TYPE = new Type<>(WorldMapPayloads.id("world_map_waypoint"));
        /**
         * Each of teams and to is limited to 16 entries by its list codec, and recipient names are
         * limited to 64 characters each.
         */
        public static final StreamCodec<ByteBuf, Waypoint> STREAM_CODEC = StreamCodec.composite(
                Action.STREAM_CODEC, Waypoint::action,
                ByteBufCodecs.VAR_INT, Waypoint::id,
                ByteBufCodecs.stringUtf8(128), Waypoint::name,
                ByteBufCodecs.VAR_INT, Waypoint::x,
                ByteBufCodecs.VAR_INT, Waypoint::z,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16)), Waypoint::teams,
                ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list(16)), Waypoint::to,
                Waypoint::new);

        /**
         * Passes -1 as the id with empty team and recipient lists, so only name, x and z carry
         * information.
         */
        public static Waypoint add(String name, int x, int z) {
            return new Waypoint(Action.ADD, -1, name, x, z, List.of(), List.of());
        }

        /**
         * Suits actions that need only a place id, and it fills name with an empty string and both
         * coordinates with 0.
         */
        public static Waypoint of(Action action, int id) {
            return new Waypoint(action, id, "", 0, 0, List.of(), List.of());
        }

        public static Waypoint rename(int id, String name) {
            return new Waypoint(Action.RENAME, id, name, 0, 0, List.of(), List.of());
        }

        public static Waypoint send(int id, List<Integer> teams, List<String> to) {
            // List.copyOf takes snapshots of the caller's lists, so later changes to them do not
            // reach the payload, and it throws if either list holds a null element.
            return new Waypoint(Action.SEND, id, "", 0, 0, List.copyOf(teams), List.copyOf(to));
        }
        @Override
        public Type<Waypoint> type() {
            return TYPE;
        }
    }

    /** A live player marker. */
    public record Marker(UUID id, String name, int x, int z, float yaw,
                         int team, int color) {
        /**
         * Color is a fixed 4-byte int, so every 32-bit value, including negative ones, costs the
         * same four bytes, whereas VAR_INT would spend five bytes on a negative value.
         */
        static final StreamCodec<ByteBuf, Marker> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Marker::id,
                ByteBufCodecs.stringUtf8(64), Marker::name,
                ByteBufCodecs.VAR_INT, Marker::x,
                ByteBufCodecs.VAR_INT, Marker::z,
                ByteBufCodecs.FLOAT, Marker::yaw,
                ByteBufCodecs.VAR_INT, Marker::team,
                ByteBufCodecs.INT, Marker::color,
                Marker::new);
    }

    /** The live-player snapshot for one dimension. */
    public record Players(Identifier dimension, List<Marker> players)
            implements CustomPacketPayload {
        public static final Type<Players> TYPE = new Type<>(id("world_map_players"));
        public static final StreamCodec<ByteBuf, Players> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Players::dimension,
                Marker.STREAM_CODEC.apply(ByteBufCodecs.list(1024)), Players::players,
                Players::new);
        @Override
        public Type<Players> type() {
            return TYPE;
        }
    }

    /**
     * One dimension's packed water-coverage raster for the map overlay.
     */
    public record Water(Identifier dimension, long key, long tick, boolean live,
                        int width, int height, int blocksX, int blocksZ, byte[] packed)
            implements CustomPacketPayload {
        public static final Type<Water> TYPE = new Type<>(id("world_map_water"));
        public static final StreamCodec<FriendlyByteBuf, Water> STREAM_CODEC =
                StreamCodec.of(Water::write, Water::read);

        private static void write(FriendlyByteBuf b, Water w) {
            b.writeIdentifier(w.dimension);
            b.writeLong(w.key);
            b.writeLong(w.tick);
            b.writeBoolean(w.live);
            b.writeVarInt(w.width);
            b.writeVarInt(w.height);
            b.writeVarInt(w.blocksX);
            b.writeVarInt(w.blocksZ);
            // Length-prefixed, so read can cap the raster size before allocating it.
            b.writeByteArray(w.packed);
        }

        private static Water read(FriendlyByteBuf b) {
            Identifier dimension = b.readIdentifier();
            long key = b.readLong();
            long tick = b.readLong();
            boolean live = b.readBoolean();
            int w = b.readVarInt();
            int h = b.readVarInt();
            int bx = b.readVarInt();
            int bz = b.readVarInt();
            // Reject out-of-range dimensions before reading the raster.
            WaterMap.validate(w, h, bx, bz, live);
            // The raster is read only after validation passes, with its length capped at 5,242,880
            // bytes.
            return new Water(dimension, key, tick, live, w, h, bx, bz,
                    b.readByteArray(5242880));
        }

        @Override
        public Type<Water> type() {
            return TYPE;
        }
    }

    // ---- Weather --------------------------------------------------------

    /**
     * One storm cluster for the map's weather layer: position, size, front
     * angle, rain and thunder strength, and drift velocity.
     */
    public record Storm(int id, int kind, int stage, int x, int z, int radius,
                        int length, float angle, float rain, float thunder,
                        float vx, float vz) {
        static final StreamCodec<ByteBuf, Storm> STREAM_CODEC =
                StreamCodec.of(Storm::write, Storm::read);

        private static void write(ByteBuf buf, Storm s) {
            ByteBufCodecs.VAR_INT.encode(buf, s.id);
            // Kind and stage each take one byte, and read uses readUnsignedByte, so only values
            // from 0 to 255 round-trip.
            buf.writeByte(s.kind);
            buf.writeByte(s.stage);
            ByteBufCodecs.VAR_INT.encode(buf, s.x);
            ByteBufCodecs.VAR_INT.encode(buf, s.z);
            ByteBufCodecs.VAR_INT.encode(buf, s.radius);
            ByteBufCodecs.VAR_INT.encode(buf, s.length);
            // Angle, rain and thunder are each squeezed into a single byte by MapWeather helpers,
            // so after decoding each can take at most 256 distinct values.
            buf.writeByte(MapWeather.angleByte(s.angle));
            buf.writeByte(MapWeather.unitByte(s.rain));
            buf.writeByte(MapWeather.unitByte(s.thunder));
            // The drift velocities, unlike the other float fields, are sent at full float
            // precision.
            buf.writeFloat(s.vx);
            buf.writeFloat(s.vz);
        }

        private static Storm read(ByteBuf buf) {
            int id = ByteBufCodecs.VAR_INT.decode(buf);
            int kind = buf.readUnsignedByte();
            int stage = buf.readUnsignedByte();
            int x = ByteBufCodecs.VAR_INT.decode(buf);
            int z = ByteBufCodecs.VAR_INT.decode(buf);
            int radius = ByteBufCodecs.VAR_INT.decode(buf);
            int length = ByteBufCodecs.VAR_INT.decode(buf);
            // These bytes are read signed and handed to the MapWeather helpers that match the ones
            // used in write.
            float angle = MapWeather.angle(buf.readByte());
            float rain = MapWeather.unit(buf.readByte());
            float thunder = MapWeather.unit(buf.readByte());
            // Java evaluates arguments left to right, so the first readFloat yields vx and the
            // second yields vz, matching the order in write.
            return new Storm(id, kind, stage, x, z, radius, length, angle,
                    rain, thunder, buf.readFloat(), buf.readFloat());
        }
    }

    /** A recent lightning strike the map flashes: position and age. */
    public record Strike(int x, int z, int age) {
        /**
         * Age travels as a VAR_INT alongside the coordinates.
         */
        static final StreamCodec<ByteBuf, Strike> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Strike::x,
                ByteBufCodecs.VAR_INT, Strike::z,
                ByteBufCodecs.VAR_INT, Strike::age,
                Strike::new);
    }

    /**
     * One dimension's weather overlay: the packed cell grid, the storm
     * clusters and the recent strikes.
     */
    public record Weather(Identifier dimension, int status, int gridX, int gridZ,
                          byte[] packed, List<Storm> storms, List<Strike> strikes)
            implements CustomPacketPayload {
        public static final Type<Weather> TYPE = new Type<>(id("world_map_weather"));
        public static final StreamCodec<FriendlyByteBuf, Weather> STREAM_CODEC =
                StreamCodec.of(Weather::write, Weather::read);

        private static void write(FriendlyByteBuf buf, Weather w) {
            buf.writeIdentifier(w.dimension);
            // Status takes one byte, and read restores it as unsigned, from 0 to 255.
            buf.writeByte(w.status);
            buf.writeVarInt(w.gridX);
            buf.writeVarInt(w.gridZ);
            buf.writeByteArray(w.packed);
            // Only the first MAX_STORMS (128) storms are sent. The count written equals the loop
            // bound, so the reader's count check always passes for data this method writes.
            buf.writeVarInt(Math.min(w.storms.size(), MAX_STORMS));
            for (int i = 0; i < Math.min(w.storms.size(), MAX_STORMS); i++) {
                Storm.STREAM_CODEC.encode(buf, w.storms.get(i));
            }
            // Strikes are cut off the same way, at the first MAX_STRIKES (64).
            buf.writeVarInt(Math.min(w.strikes.size(), MAX_STRIKES));
            for (int i = 0; i < Math.min(w.strikes.size(), MAX_STRIKES); i++) {
                Strike.STREAM_CODEC.encode(buf, w.strikes.get(i));
            }
        }

        private static Weather read(FriendlyByteBuf buf) {
            Identifier dimension = buf.readIdentifier();
            int status = buf.readUnsignedByte();
            // Grid sizes are clamped into 0 through 40 rather than rejected, so a sent gridX of 55
            // decodes as 40 and a negative one as 0.
            int gridX = Math.clamp(buf.readVarInt(), 0, 40);
            int gridZ = Math.clamp(buf.readVarInt(), 0, 40);
            // The packed grid is capped at MAX_WEATHER_PACKED (65,536) bytes before allocation.
            byte[] packed = buf.readByteArray(MAX_WEATHER_PACKED);
            int storms = buf.readVarInt();
            // Unlike the grid sizes, an out-of-range storm count throws, because the loop below
            // would otherwise read that many storms.
            if (storms < 0 || storms > MAX_STORMS) {
                throw new IllegalArgumentException("too many storms: " + storms);
            }
            List<Storm> cells = new ArrayList<>(storms);
            for (int i = 0; i < storms; i++) cells.add(Storm.STREAM_CODEC.decode(buf));
            int strikes = buf.readVarInt();
            // The same hard limit applies to strikes, at MAX_STRIKES.
            if (strikes < 0 || strikes > MAX_STRIKES) {
                throw new IllegalArgumentException("too many strikes: " + strikes);
            }
            List<Strike> bolts = new ArrayList<>(strikes);
            for (int i = 0; i < strikes; i++) bolts.add(Strike.STREAM_CODEC.decode(buf));
            return new Weather(dimension, status, gridX, gridZ, packed, cells, bolts);
        }

        /** An empty overlay for a dimension: no grid, no storms, no strikes. */
        public static Weather none(Identifier dimension, int status) {
            // A zero-by-zero grid with an empty array still encodes normally, since the grid sizes
            // pass the clamp and the array passes the length cap.
            return new Weather(dimension, status, 0, 0, new byte[0],
                    List.of(), List.of());
        }

        @Override
        public Type<Weather> type() {
            return TYPE;
        }
    }

    /**
     * One pending teleport offer: the offered place's name and coordinates
     * and who sent it.
     */
    public record Offer(int id, Identifier dimension, String name, int x, int z,
                        String fromName) {
        /**
         * The dimension is carried on each offer, so one Offers payload can mix places from
         * different dimensions.
         */
        static final StreamCodec<ByteBuf, Offer> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Offer::id,
                Identifier.STREAM_CODEC, Offer::dimension,
                ByteBufCodecs.stringUtf8(128), Offer::name,
                ByteBufCodecs.VAR_INT, Offer::x,
                ByteBufCodecs.VAR_INT, Offer::z,
                ByteBufCodecs.stringUtf8(64), Offer::fromName,
                Offer::new);
    }

    /** The pending-offer snapshot, sent whole. */
    public record Offers(List<Offer> offers) implements CustomPacketPayload {
        public static final Type<Offers> TYPE = new Type<>(id("world_map_offers"));
        /**
         * The list codec rejects more than MAX_OFFERS (16) offers, so the snapshot must be trimmed
         * before it is sent.
         */
        public static final StreamCodec<ByteBuf, Offers> STREAM_CODEC = StreamCodec.composite(
                Offer.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_OFFERS)), Offers::offers,
                Offers::new);
        @Override
        public Type<Offers> type() {
            return TYPE;
        }
    }

    /**
     * Public limits, readable from outside this package; the codecs in this class use only
     * MAX_OFFERS among them.
     */
    public static final int MAX_NAME = 32;
    public static final int MAX_PLACES = 256;
    public static final int MAX_PLACES_EACH = 24;
    public static final int MAX_PRIVATE_EACH = 100;
    public static final int MAX_TEAM_PLACES = 100;
    /** Most offers in one offers payload. */
    public static final int MAX_OFFERS = 16;
    public static final int MAX_SEND_TO = 16;
    /** Most places in one places payload. */
    static final int MAX_SEEN = 1356;
    /** Largest packed surface drawing the client reads. */
    static final int MAX_PACKED = 4_194_304;
    /** Largest width or height of a surface drawing. */
    static final int MAX_PIXELS = 512;
    static final int MAX_PLATES = 32;
    /**
     * These four constants are distinct single bits (1, 2, 4 and 8), so they can be combined with
     * OR and tested with AND, and any combination fits in the one byte that Map writes for flags.
     */
    public static final int HAS_CLIMATE = 1;
    public static final int TALL = 2;
    public static final int BELTS = 4;
    public static final int HAS_TECTONICS = 8;

    /** Largest packed weather grid the client reads. */
    static final int MAX_WEATHER_PACKED = 65536;
    /** Most storm clusters a weather payload carries. */
    public static final int MAX_STORMS = 128;
    /** Most recent-strike marks a weather payload carries. */
    public static final int MAX_STRIKES = 64;
}
