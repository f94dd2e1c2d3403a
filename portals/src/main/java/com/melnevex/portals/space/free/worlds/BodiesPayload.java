package com.melnevex.portals.space.free.worlds;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.EnvironmentProfileWire;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.BodyGeometryWire;
import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.portals.space.PlanetFrame;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Syncs the frame data of the known bodies to the client.
 */
public record BodiesPayload(List<Entry> bodies) implements CustomPacketPayload {

    /** Maximum number of entries one payload carries. */
    public static final int MAX_BODIES = 256;

    /**
     * One body's sync record. The trailing {@link BodyGeometry} is nullable and is encoded after the
     * base fields.
     */
    public record Entry(
            String bodyId,
            Optional<Identifier> level,
            int blocksX,
            int blocksZ,
            int seaLevel,
            int worldTop,
            int referenceX,
            int centreY,
            boolean traversableCentre,
            SurfaceProfile profile,
            EnvironmentProfile environment,
            @Nullable BodyGeometry geometry) {

        /**
         * Field order here is the wire order, so encoder and decoder must both change together.
         * The body id is capped at 256 characters on the wire, and geometry is not part of this
         * codec.
         */
        private static final StreamCodec<ByteBuf, Entry> BASE_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(256), Entry::bodyId,
                ByteBufCodecs.optional(Identifier.STREAM_CODEC), Entry::level,
                ByteBufCodecs.VAR_INT, Entry::blocksX,
                ByteBufCodecs.VAR_INT, Entry::blocksZ,
                ByteBufCodecs.VAR_INT, Entry::seaLevel,
                ByteBufCodecs.VAR_INT, Entry::worldTop,
                ByteBufCodecs.VAR_INT, Entry::referenceX,
                ByteBufCodecs.VAR_INT, Entry::centreY,
                ByteBufCodecs.BOOL, Entry::traversableCentre,
                EnvironmentProfileWire.PROFILE, Entry::profile,
                EnvironmentProfileWire.ENVIRONMENT, Entry::environment,
                Entry::new);

        /**
         * Geometry follows the base fields because its encoding depends on chartRadius, which is
         * known only after blocksX and blocksZ are decoded.
         */
        public static final StreamCodec<ByteBuf, Entry> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public Entry decode(ByteBuf buffer) {
                // The base decode builds a geometry-less Entry first, so it runs the
                // airless/vacuum check before geometry is read.
                Entry base = BASE_CODEC.decode(buffer);
                // The radius comes from the decoded base, so both sides scale with the same value
                // as long as blocksX and blocksZ round-trip exactly.
                BodyGeometry geometry = BodyGeometryWire.decode(buffer, base.chartRadius());
                return new Entry(base.bodyId(), base.level(), base.blocksX(), base.blocksZ(),
                        base.seaLevel(), base.worldTop(), base.referenceX(), base.centreY(),
                        base.traversableCentre(), base.profile(), base.environment(), geometry);
            }

            @Override
            public void encode(ByteBuf buffer, Entry entry) {
                // The base fields are written first so the decoder can read blocksX and blocksZ
                // before the geometry bytes.
                BASE_CODEC.encode(buffer, entry);
                BodyGeometryWire.encode(buffer, entry.geometry(), entry.chartRadius());
            }
        };

        /** Validates the entry: an airless entry must come with a vacuum environment. */
        public Entry {
            Objects.requireNonNull(profile);
            Objects.requireNonNull(environment);
            // A decoded packet that breaks this rule throws, so the whole payload fails to decode
            // instead of yielding a mixed entry.
            if (profile.airless() && !environment.vacuum()) {
                throw new IllegalArgumentException("airless body requires vacuum");
            }
        }

        /** Constructor without geometry. */
        public Entry(
                String bodyId,
                Optional<Identifier> level,
                int blocksX,
                int blocksZ,
                int seaLevel,
                int worldTop,
                int referenceX,
                int centreY,
                boolean traversableCentre,
                SurfaceProfile profile,
                EnvironmentProfile environment) {
            this(bodyId, level, blocksX, blocksZ, seaLevel, worldTop, referenceX, centreY,
                    traversableCentre, profile, environment, null);
        }

        /** Constructor defaulting to the legacy terran surface profile and environment. */
        public Entry(
                String bodyId,
                Optional<Identifier> level,
                int blocksX,
                int blocksZ,
                int seaLevel,
                int worldTop,
                int referenceX,
                int centreY,
                boolean traversableCentre) {
            this(bodyId, level, blocksX, blocksZ, seaLevel, worldTop, referenceX, centreY,
                    traversableCentre, SurfaceProfile.LEGACY_TERRAN, EnvironmentProfile.LEGACY_TERRAN);
        }

        /** Constructor with the centre at 0 and not traversable. */
        public Entry(
                String bodyId,
                Optional<Identifier> level,
                int blocksX,
                int blocksZ,
                int seaLevel,
                int worldTop,
                int referenceX) {
            this(bodyId, level, blocksX, blocksZ, seaLevel, worldTop, referenceX, 0, false);
        }

        /** Radius the geometry wire format is scaled against. */
        private double chartRadius() {
            // Takes the smaller of the X circumference and twice the Z extent. For example,
            // blocksX 4096 and blocksZ 1024 give min(4096, 2048) / 2π, about 326.
            return Math.min(blocksX, 2.0 * blocksZ) / (2.0 * Math.PI);
        }

        /**
         * Packs one {@link PlanetFrame} at {@code referenceX} with the legacy terran profiles; the
         * inverse is {@link #frame()}.
         */
        public static Entry of(String bodyId, Optional<Identifier> level, PlanetFrame frame, int referenceX) {
            return new Entry(bodyId, level, frame.blocksX(), frame.blocksZ(), frame.seaLevel(), frame.worldTop(),
                    referenceX, frame.centreY(), frame.traversableCentre(), SurfaceProfile.LEGACY_TERRAN,
                    EnvironmentProfile.LEGACY_TERRAN, frame.physical());
        }

        /** The entry plus the body's surface and environment profile. */
        public static Entry of(String bodyId, Optional<Identifier> level, PlanetFrame frame, int referenceX,
                SurfaceProfile profile, EnvironmentProfile environment) {
            return new Entry(bodyId, level, frame.blocksX(), frame.blocksZ(), frame.seaLevel(), frame.worldTop(),
                    referenceX, frame.centreY(), frame.traversableCentre(), profile, environment, frame.physical());
        }

        /**
         * The entry as a {@link PlanetFrame}, or {@code null} if the sync data cannot describe a valid
         * frame, so a malformed packet can never forge one.
         */
        public @Nullable PlanetFrame frame() {
            // Every check runs on received values, so any value sent over the wire must pass them
            // before a PlanetFrame is built. A traversable centre must sit below sea level.
            if (blocksX < 16 || blocksZ < 16
                    || worldTop <= seaLevel
                    || (traversableCentre && centreY >= seaLevel)) {
                return null;
            }
            return new PlanetFrame(blocksX, blocksZ, seaLevel, worldTop, centreY, traversableCentre, geometry);
        }
    }

    /**
     * Lists longer than MAX_BODIES fail on both encode and decode.
     */
    public static final StreamCodec<ByteBuf, BodiesPayload> STREAM_CODEC =
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_BODIES)).map(BodiesPayload::new, BodiesPayload::bodies);

    public static final Type<BodiesPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "space_bodies"));

    /**
     * List.copyOf also rejects null elements, so a payload never holds a null entry.
     */
    public BodiesPayload {
        // Immutable copy, so later changes to the source list do not reach the payload.
        bodies = List.copyOf(bodies);
    }

    @Override
    public Type<BodiesPayload> type() {
        return TYPE;
    }
}
