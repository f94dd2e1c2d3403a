/*
 * Carries per-dimension planet settings in a custom network payload with a replace flag and a list
 * of entries. Each entry holds a dimension's size, reference column, local time and weather flags,
 * orbit values, surface and environment profiles and an optional body geometry. The codec writes
 * the flag, then the list; each entry writes its twelve plain fields first and then the geometry,
 * scaled by a radius derived from width and depth. The static of factories build entries from a
 * Planet, and planet() turns an entry back into one only when its values are within range.
 */
package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.EnvironmentProfileWire;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.BodyGeometryWire;
import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.core.time.Orbit;
import com.melnevex.core.time.Planet;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public record PlanetTimePayload(boolean replace, List<Entry> planets) implements CustomPacketPayload {
    /**
     * Upper bound on the entry count; a list longer than this fails to decode.
     */
    public static final int MAX_PLANETS = 4096;
    public static final Type<PlanetTimePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "planet_time"));
    public static final StreamCodec<ByteBuf, PlanetTimePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, PlanetTimePayload::replace,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PLANETS)), PlanetTimePayload::planets,
            PlanetTimePayload::new);

    public PlanetTimePayload {
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
        // reach the payload, and a null list or null element throws here.
        planets = List.copyOf(planets);
    }

    @Override
    public Type<PlanetTimePayload> type() {
        return TYPE;
    }

    public record Entry(Identifier dimension, int width, int depth, int referenceX, boolean localTime, boolean localWeather,
                        boolean seasons, float tilt, int yearDays, boolean traversableCentre, SurfaceProfile profile,
                        EnvironmentProfile environment, @Nullable BodyGeometry geometry) {
        /**
         * Covers every field except geometry; its factory uses the twelve-argument constructor, so
         * entries it decodes have null geometry until the outer codec fills it in.
         */
        private static final StreamCodec<ByteBuf, Entry> BASE_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Entry::dimension,
                ByteBufCodecs.VAR_INT, Entry::width,
                ByteBufCodecs.VAR_INT, Entry::depth,
                ByteBufCodecs.VAR_INT, Entry::referenceX,
                ByteBufCodecs.BOOL, Entry::localTime,
                ByteBufCodecs.BOOL, Entry::localWeather,
                ByteBufCodecs.BOOL, Entry::seasons,
                ByteBufCodecs.FLOAT, Entry::tilt,
                ByteBufCodecs.VAR_INT, Entry::yearDays,
                ByteBufCodecs.BOOL, Entry::traversableCentre,
                EnvironmentProfileWire.PROFILE, Entry::profile,
                EnvironmentProfileWire.ENVIRONMENT, Entry::environment,
                (dimension, width, depth, reference, time, weather, seasons, tilt, year, centre, profile, environment) ->
                        new Entry(dimension, width, depth, reference, time, weather, seasons, tilt, year, centre, profile, environment));
        /**
         * Geometry has to follow the base fields because its wire form depends on a radius
         * computed from width and depth, which the decoder only knows once the base fields are
         * read; encode and decode must keep this order.
         */
        static final StreamCodec<ByteBuf, Entry> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public void encode(ByteBuf buf, Entry entry) {
                BASE_CODEC.encode(buf, entry);
                BodyGeometryWire.encode(buf, entry.geometry(), chartRadius(entry.width(), entry.depth()));
            }

            @Override
            public Entry decode(ByteBuf buf) {
                // This interim entry supplies width and depth for the radius, and a second entry
                // is then built with the decoded geometry, as records cannot be changed in place.
                Entry entry = BASE_CODEC.decode(buf);
                return new Entry(entry.dimension(), entry.width(), entry.depth(), entry.referenceX(),
                        entry.localTime(), entry.localWeather(), entry.seasons(), entry.tilt(), entry.yearDays(),
                        entry.traversableCentre(), entry.profile(), entry.environment(),
                        BodyGeometryWire.decode(buf, chartRadius(entry.width(), entry.depth())));
            }
        };

        /**
         * Every constructor, the decoder and the of factories all reach this check, so decoded
         * entries are validated as well.
         */
        public Entry {
            // Building the conditions checks that profile and environment fit together.
            new PlanetTime.Conditions(profile, environment);
        }

        /** Convenience constructor for entries without body geometry. */
        public Entry(Identifier dimension, int width, int depth, int referenceX, boolean localTime,
                     boolean localWeather, boolean seasons, float tilt, int yearDays, boolean traversableCentre,
                     SurfaceProfile profile, EnvironmentProfile environment) {
            this(dimension, width, depth, referenceX, localTime, localWeather, seasons, tilt, yearDays,
                    traversableCentre, profile, environment, null);
        }

        /** Convenience constructor for callers that have no surface metadata; it selects the legacy Terran baseline. */
        public Entry(Identifier dimension, int width, int depth, int referenceX, boolean localTime,
                     boolean localWeather, boolean seasons, float tilt, int yearDays, boolean traversableCentre) {
            this(dimension, width, depth, referenceX, localTime, localWeather, seasons, tilt, yearDays,
                    traversableCentre, SurfaceProfile.LEGACY_TERRAN, EnvironmentProfile.LEGACY_TERRAN);
        }

        /** Convenience constructor for planets without a traversable centre. */
        public Entry(Identifier dimension, int width, int depth, int referenceX, boolean localTime,
                     boolean localWeather, boolean seasons, float tilt, int yearDays) {
            this(dimension, width, depth, referenceX, localTime, localWeather, seasons, tilt, yearDays, false);
        }

        /** Convenience constructor for planets with the default orbit. */
        public Entry(Identifier dimension, int width, int depth, int referenceX, boolean localTime,
                     boolean localWeather) {
            // Chains through the nine-, ten- and twelve-argument forms, ending with default orbit
            // values, no traversable centre, the LEGACY_TERRAN profiles and null geometry.
            this(dimension, width, depth, referenceX, localTime, localWeather, Orbit.DEFAULT.seasons(),
                    Orbit.DEFAULT.tilt(), Orbit.DEFAULT.yearDays());
        }

        /**
         * Treats the smaller of width and twice the depth as a circumference and returns its
         * radius; for width 1000 and depth 300 that is min(1000, 600) / 2π ≈ 95.5, and for width
         * 400 it is 400 / 2π ≈ 63.7.
         */
        private static double chartRadius(int width, int depth) {
            return Math.min(width, 2.0D * (double) depth) / (2.0D * Math.PI);
        }

        /**
         * Defaults to no traversable centre, then to the LEGACY_TERRAN profiles and null geometry
         * through the overloads below.
         */
        public static Entry of(ResourceKey<Level> dimension, Planet planet) {
            return of(dimension, planet, false);
        }

        public static Entry of(ResourceKey<Level> dimension, Planet planet, boolean traversableCentre) {
            return of(dimension, planet, traversableCentre, SurfaceProfile.LEGACY_TERRAN, EnvironmentProfile.LEGACY_TERRAN);
        }

        public static Entry of(ResourceKey<Level> dimension, Planet planet, boolean traversableCentre,
                                SurfaceProfile profile, EnvironmentProfile environment) {
            return of(dimension, planet, traversableCentre, profile, environment, null);
        }

        public static Entry of(ResourceKey<Level> dimension, Planet planet, boolean traversableCentre,
                                SurfaceProfile profile, EnvironmentProfile environment, @Nullable BodyGeometry geometry) {
            Orbit orbit = planet.orbit();
            // Copies the planet's fields and flattens its orbit into seasons, tilt and year length
            // so each travels as a separate wire field.
            return new Entry(dimension.identifier(), planet.width(), planet.depth(), planet.referenceX(),
                    planet.localTime(), planet.localWeather(), orbit.seasons(), orbit.tilt(), orbit.yearDays(),
                    traversableCentre, profile, environment, geometry);
        }

        public @Nullable Planet planet() {
            // Entries may come off the wire unchecked, so out-of-range values give null instead of
            // a Planet: referenceX must lie in [0, width), tilt in [0, 45] and yearDays in [8,
            // 1024], so tilt 50 or yearDays 7 both yield null.
            if (width < 1 || depth < 1 || referenceX < 0 || referenceX >= width
                    || tilt < 0.0F || tilt > 45.0F || yearDays < 8 || yearDays > 1024) {
                return null;
            }
            // Rebuilds the orbit from the three flattened fields, the reverse of the of factory.
            return new Planet(width, depth, referenceX, localTime, localWeather, new Orbit(seasons, tilt, yearDays));
        }
    }
}
