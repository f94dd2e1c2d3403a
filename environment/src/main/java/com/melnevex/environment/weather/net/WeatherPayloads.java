/*
 * Defines the three server-to-client weather packets and the hand-written byte layouts they travel
 * in. Each record carries a static TYPE and a StreamCodec whose encoder and decoder must write and
 * read the same fields in the same order. Both sides share the private helpers below for
 * dimensions, winds, systems and cells. Only the server-to-client direction is declared here,
 * under a single version string, and the client registers its own handlers. Counts go out as ints
 * before each list or array, and the decoder sizes its loops from them.
 */
package com.melnevex.environment.weather.net;

import com.melnevex.environment.weather.model.CellData;
import com.melnevex.environment.weather.model.CellKind;
import com.melnevex.environment.weather.model.SystemKind;
import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.model.WeatherSystem;
import com.melnevex.environment.weather.model.Winds;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jspecify.annotations.Nullable;

/**
 * What the server tells clients about a level's weather: a {@link Hello} when a player arrives
 * or the weather comes or goes, {@link Cells} as the weather moves, and {@link Climate} for the
 * climate texels around the player. Client handlers are registered on the client side.
 */
public final class WeatherPayloads {
    /**
     * Version string given to the registrar for all three payloads; the byte layouts below are
     * tied to it.
     */
    private static final String VERSION = "1";

    private WeatherPayloads() {
    }

    /**
     * Registers each payload as play-phase and server-to-client with its codec only; no handler is
     * attached on this side.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar(VERSION);
        r.playToClient(Hello.TYPE, Hello.STREAM_CODEC);
        r.playToClient(Cells.TYPE, Cells.STREAM_CODEC);
        r.playToClient(Climate.TYPE, Climate.STREAM_CODEC);
    }

    /** Whether a dimension has local weather, and if so its winds and pressure systems. */
    public record Hello(ResourceKey<Level> dimension, boolean active, @Nullable Winds winds,
                        List<WeatherSystem> systems) implements CustomPacketPayload {
        public static final Type<Hello> TYPE = new Type<>(id("weather_hello"));
        /**
         * The encoder and decoder mirror each other: dimension, then the active flag, then winds
         * and systems only when active.
         */
        public static final StreamCodec<ByteBuf, Hello> STREAM_CODEC = StreamCodec.of((buf, h) -> {
            writeDimension(buf, h.dimension);
            // A Hello with no winds is sent as inactive even if active was set, so the decoder
            // never has to build an active Hello without winds.
            boolean active = h.active && h.winds != null;
            buf.writeBoolean(active);
            // An inactive Hello ends after the flag, and the reader answers it with null winds and
            // an empty system list.
            if (!active) return;
            writeWinds(buf, h.winds);
            writeSystems(buf, h.systems);
        }, buf -> {
            ResourceKey<Level> dimension = readDimension(buf);
            if (!buf.readBoolean()) return new Hello(dimension, false, null, List.of());
            // Winds are read before systems to match the encoder's order.
            Winds winds = readWinds(buf);
            return new Hello(dimension, true, winds, readSystems(buf));
        });

        @Override
        public Type<Hello> type() {
            return TYPE;
        }
    }

    /** The weather clock and rules, the cells and holds, and the systems when they changed. */
    public record Cells(ResourceKey<Level> dimension, long clock, double drift, float speed, float frontal,
                        boolean frozen, Optional<List<WeatherSystem>> systems, List<CellData> cells,
                        List<WeatherState.Hold> holds) implements CustomPacketPayload {
        public static final Type<Cells> TYPE = new Type<>(id("weather_cells"));
        /**
         * Layout: a fixed header (dimension, clock, drift, speed, frontal, frozen), then a
         * presence flag and the optional systems, then an int count and each cell, then an int
         * count and each hold as x, z, radius, until.
         */
        public static final StreamCodec<ByteBuf, Cells> STREAM_CODEC = StreamCodec.of((buf, c) -> {
            writeDimension(buf, c.dimension);
            buf.writeLong(c.clock);
            buf.writeDouble(c.drift);
            buf.writeFloat(c.speed);
            buf.writeFloat(c.frontal);
            buf.writeBoolean(c.frozen);
            // The flag lets routine updates leave the systems out; the reader turns a false flag
            // into Optional.empty().
            buf.writeBoolean(c.systems.isPresent());
            c.systems.ifPresent(list -> writeSystems(buf, list));
            buf.writeInt(c.cells.size());
            for (CellData d : c.cells) writeCell(buf, d);
            buf.writeInt(c.holds.size());
            for (WeatherState.Hold h : c.holds) {
                buf.writeDouble(h.x());
                buf.writeDouble(h.z());
                buf.writeDouble(h.radius());
                buf.writeLong(h.until());
            }
        }, buf -> {
            ResourceKey<Level> dimension = readDimension(buf);
            long clock = buf.readLong();
            double drift = buf.readDouble();
            float speed = buf.readFloat();
            float frontal = buf.readFloat();
            boolean frozen = buf.readBoolean();
            // The flag and the list are read in one expression, keeping the order the encoder
            // used.
            Optional<List<WeatherSystem>> systems = buf.readBoolean() ? Optional.of(readSystems(buf)) : Optional.empty();
            int n = buf.readInt();
            List<CellData> cells = new ArrayList<>(n);
            for (int i = 0; i < n; i++) cells.add(readCell(buf));
            int h = buf.readInt();
            List<WeatherState.Hold> holds = new ArrayList<>(h);
            for (int i = 0; i < h; i++) {
                // Java evaluates constructor arguments left to right, so the three doubles and the
                // long land in x, z, radius and until as they were written.
                holds.add(new WeatherState.Hold(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readLong()));
            }
            return new Cells(dimension, clock, drift, speed, frontal, frozen, systems, cells, holds);
        });

        @Override
        public Type<Cells> type() {
            return TYPE;
        }
    }

    /**
     * A block of climate texels of a {@code width} x {@code depth} planet: {@code values[channel]
     * [column + row * columns]}, all channels when {@code full}, else only the runtime ones.
     */
    public record Climate(ResourceKey<Level> dimension, int width, int depth, boolean full, int i0, int j0,
                          int columns, int rows, float[][] values) implements CustomPacketPayload {
        public static final Type<Climate> TYPE = new Type<>(id("weather_climate"));
        /**
         * Layout: dimension, planet size, full flag, window origin and size, then the channel
         * count, and each channel as its own length followed by its floats.
         */
        public static final StreamCodec<ByteBuf, Climate> STREAM_CODEC = StreamCodec.of((buf, c) -> {
            writeDimension(buf, c.dimension);
            buf.writeInt(c.width);
            buf.writeInt(c.depth);
            buf.writeBoolean(c.full);
            buf.writeInt(c.i0);
            buf.writeInt(c.j0);
            buf.writeInt(c.columns);
            buf.writeInt(c.rows);
            // Each channel carries its own length, so a partial update with only the runtime
            // channels uses the same layout as a full one.
            buf.writeInt(c.values.length);
            for (float[] channel : c.values) {
                buf.writeInt(channel.length);
                for (float v : channel) buf.writeFloat(v);
            }
        }, buf -> {
            ResourceKey<Level> dimension = readDimension(buf);
            int width = buf.readInt(), depth = buf.readInt();
            boolean full = buf.readBoolean();
            int i0 = buf.readInt(), j0 = buf.readInt(), columns = buf.readInt(), rows = buf.readInt();
            // The outer count sizes the array first; each channel is then allocated from its own
            // length prefix.
            float[][] values = new float[buf.readInt()][];
            for (int c = 0; c < values.length; c++) {
                values[c] = new float[buf.readInt()];
                for (int k = 0; k < values[c].length; k++) values[c][k] = buf.readFloat();
            }
            return new Climate(dimension, width, depth, full, i0, j0, columns, rows, values);
        });

        @Override
        public Type<Climate> type() {
            return TYPE;
        }
    }

    /**
     * Payload ids share the melnevex_environment namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }

    /**
     * The dimension goes out as its identifier string: an int byte count, then the UTF-8 bytes.
     * For example, minecraft:overworld is sent as 19 followed by 19 bytes.
     */
    private static void writeDimension(ByteBuf buf, ResourceKey<Level> dimension) {
        byte[] bytes = dimension.identifier().toString().getBytes(StandardCharsets.UTF_8);
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    /**
     * Reads the length prefix, then exactly that many bytes, and rebuilds the key in the dimension
     * registry from the parsed identifier.
     */
    private static ResourceKey<Level> readDimension(ByteBuf buf) {
        byte[] bytes = new byte[buf.readInt()];
        buf.readBytes(bytes);
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(new String(bytes, StandardCharsets.UTF_8)));
    }

    /**
     * Ten fields in a fixed order; readWinds consumes them in the same order because the Winds
     * constructor takes them by position.
     */
    private static void writeWinds(ByteBuf buf, Winds w) {
        buf.writeInt(w.width());
        buf.writeInt(w.depth());
        buf.writeBoolean(w.belts());
        buf.writeFloat(w.heading());
        buf.writeFloat(w.swing1());
        buf.writeInt(w.period1());
        buf.writeFloat(w.phase1());
        buf.writeFloat(w.swing2());
        buf.writeInt(w.period2());
        buf.writeFloat(w.phase2());
    }

    private static Winds readWinds(ByteBuf buf) {
        return new Winds(buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readFloat(), buf.readFloat(),
                buf.readInt(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readFloat());
    }

    /**
     * Writes the count, then fourteen fields per system, with the kind sent as its enum ordinal.
     */
    private static void writeSystems(ByteBuf buf, List<WeatherSystem> systems) {
        buf.writeInt(systems.size());
        for (WeatherSystem s : systems) {
            buf.writeInt(s.slot());
            buf.writeLong(s.birth());
            buf.writeInt(s.life());
            buf.writeInt(s.kind().ordinal());
            buf.writeDouble(s.x0());
            buf.writeDouble(s.z0());
            buf.writeDouble(s.vx());
            buf.writeDouble(s.vz());
            buf.writeDouble(s.zShift());
            buf.writeDouble(s.radius());
            buf.writeDouble(s.depth());
            buf.writeBoolean(s.north());
            buf.writeDouble(s.frontal());
            buf.writeDouble(s.warmth());
        }
    }

    private static List<WeatherSystem> readSystems(ByteBuf buf) {
        int n = buf.readInt();
        SystemKind[] kinds = SystemKind.values();
        List<WeatherSystem> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments are read left to right in the order writeSystems wrote them. An
            // out-of-range kind ordinal is clamped to the first or last SystemKind instead of
            // throwing; for example, 7 with three kinds becomes index 2.
            out.add(new WeatherSystem(buf.readInt(), buf.readLong(), buf.readInt(),
                    kinds[Math.clamp(buf.readInt(), 0, kinds.length - 1)],
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readBoolean(), buf.readDouble(), buf.readDouble()));
        }
        return out;
    }

    /**
     * Writes id, kind ordinal, seed and the position as doubles. Then come nine floats through a
     * temporary array (vx, vz, radius, aspect, angle, peak, peakBorn, thunder, wind), and finally
     * age, life and forced.
     */
    private static void writeCell(ByteBuf buf, CellData c) {
        buf.writeInt(c.id());
        buf.writeInt(c.kind().ordinal());
        buf.writeInt(c.seed());
        buf.writeDouble(c.x());
        buf.writeDouble(c.z());
        for (float f : new float[] {c.vx(), c.vz(), c.radius(), c.aspect(), c.angle(), c.peak(), c.peakBorn(),
                c.thunder(), c.wind()}) {
            buf.writeFloat(f);
        }
        buf.writeInt(c.age());
        buf.writeInt(c.life());
        buf.writeBoolean(c.forced());
    }

    /**
     * Reads back in writeCell's order, turning the kind int into a CellKind through CellKind.byId;
     * the nine floats follow the order of the array in writeCell.
     */
    private static CellData readCell(ByteBuf buf) {
        return new CellData(buf.readInt(), CellKind.byId(buf.readInt()), buf.readInt(), buf.readDouble(),
                buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readInt(),
                buf.readBoolean());
    }
}
