/*
 * Connects planet worlds to the shared time core and mirrors their clocks and surface conditions
 * onto clients. At common setup an instance is installed as the LocalTime provider; it gives a
 * Planet only for server levels backed by a planet generator, built from the generator's settings
 * and arrival longitude. The server pushes PlanetTimePayload tables over a client-bound channel: a
 * full replacing table at login or from sendTable, and single merging entries when a player
 * changes dimension or a level loads. On the client, clientConditions swaps in a new immutable
 * map, and the static lookups read it with legacy Terran defaults for unknown levels.
 */
package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.portals.space.free.worlds.BodyWorlds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Wires planet worlds into the shared time core and sends their clocks and
 * conditions to clients as {@link PlanetTimePayload} tables.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class PlanetTime implements LocalTime.Provider {

    /** A world's surface, environment and optional body geometry. */
    public record Conditions(
            SurfaceProfile profile,
            EnvironmentProfile environment,
            @Nullable BodyGeometry geometry) {

        /**
         * Geometry is left null, so geometry(level) on the client gives null for such a world.
         */
        public Conditions(SurfaceProfile profile, EnvironmentProfile environment) {
            this(profile, environment, null);
        }

        /**
         * Validation runs for both constructors: profile and environment must be non-null, and an
         * airless profile must come with a vacuum environment, or construction throws
         * IllegalArgumentException.
         */
        public Conditions {
            Objects.requireNonNull(profile);
            Objects.requireNonNull(environment);
            if (profile.airless() && !environment.vacuum()) {
                throw new IllegalArgumentException("airless planet requires vacuum");
            }
        }
    }

    /**
     * Readers never lock: they read one volatile reference to an immutable map, and writers
     * replace the whole map instead of mutating it.
     */
    private static volatile Map<ResourceKey<Level>, Conditions> clientConditions = Map.of();

    /** Client-only: the world's profile, defaulting to Terran for legacy data. */
    public static SurfaceProfile profile(ResourceKey<Level> level) {
        Conditions value = clientConditions.get(level);
        return value == null ? SurfaceProfile.LEGACY_TERRAN : value.profile();
    }

    /** Client-only: the world's atmosphere, Terran-safe for legacy data. */
    public static EnvironmentProfile environment(ResourceKey<Level> level) {
        Conditions value = clientConditions.get(level);
        return value == null ? EnvironmentProfile.LEGACY_TERRAN : value.environment();
    }

    /** Client-only: the world's body geometry, if it has one. */
    public static @Nullable BodyGeometry geometry(ResourceKey<Level> level) {
        Conditions value = clientConditions.get(level);
        return value == null ? null : value.geometry();
    }

    /** Atomically installs or merges client-side condition tables. */
    public static void clientConditions(boolean replace, Map<ResourceKey<Level>, Conditions> additions) {
        // With replace the old entries are dropped; otherwise the new entries are laid over a
        // copy, so a key sent again overwrites its earlier value. Map.copyOf then freezes the
        // result and throws on any null key or value.
        Map<ResourceKey<Level>, Conditions> next = replace ? new HashMap<>() : new HashMap<>(clientConditions);
        next.putAll(additions);
        clientConditions = Map.copyOf(next);
    }

    @Override
    public @Nullable Planet of(Level level) {
        // Any other level, or a server level without a planet generator, has no planet clock.
        return level instanceof ServerLevel server
                ? PlanetWorlds.generator(server).map(PlanetTime::describe).orElse(null) : null;
    }

    /** The clock for a planet, from its settings and its arrival longitude. */
    public static Planet describe(PlanetChunkGenerator generator) {
        // arrival() caches its search and returns a copy; index 0 is the arrival block's x, used
        // here as the arrival longitude.
        return describe(generator.settings(), generator.model().arrival()[0]);
    }

    /** The clock for a planet with the given settings and arrival longitude. */
    static Planet describe(PlanetSettings settings, int arrivalX) {
        return Planet.of(settings.blocksX(), settings.blocksZ(), arrivalX, settings.orbit());
    }

    /** Every loaded planet's clock right now. */
    public static List<PlanetTimePayload.Entry> table(MinecraftServer server) {
        List<PlanetTimePayload.Entry> table = new ArrayList<>();
        // Levels for which LocalTime reports no planet are left out, so the table can be empty.
        for (ServerLevel level : server.getAllLevels()) {
            Planet planet = LocalTime.planet(level);
            if (planet != null) {
                table.add(entry(level, planet));
            }
        }
        return table;
    }

    @SubscribeEvent
    static void setup(FMLCommonSetupEvent event) {
        LocalTime.install(new PlanetTime());
    }

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // Registered client-bound only; the server never expects this payload back.
        event.registrar("4").playToClient(PlanetTimePayload.TYPE, PlanetTimePayload.STREAM_CODEC);
    }

    /** A logging-in client gets the whole table, replacing whatever it had. */
    @SubscribeEvent
    static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // true makes the client discard any table from an earlier session.
            send(player, new PlanetTimePayload(true, table(player.level().getServer())));
        }
    }

    /** Arriving adds the one planet to the player's existing table. */
    @SubscribeEvent
    static void arrived(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
            Planet planet = LocalTime.planet(level);
            if (planet != null) {
                // false merges this entry into what the client already holds instead of wiping the
                // other planets.
                send(player, new PlanetTimePayload(false, List.of(entry(level, planet))));
            }
        }
    }

    /** A planet loaded after players logged in is pushed to everyone online. */
    @SubscribeEvent
    static void loaded(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Planet planet = LocalTime.planet(level);
        if (planet == null) {
            return;
        }
        PlanetTimePayload payload = new PlanetTimePayload(false, List.of(entry(level, planet)));
        // Every online player gets it, not just those in this level, so their table is current
        // before they travel there.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            send(player, payload);
        }
    }

    private static void send(ServerPlayer player, PlanetTimePayload payload) {
        // Players without a connection, or whose client has not registered this payload's channel,
        // are skipped rather than sent a packet they cannot decode.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /** Broadcasts the full current table to every online player. */
    public static void sendTable(MinecraftServer server) {
        PlanetTimePayload payload = new PlanetTimePayload(true, table(server));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player, payload);
        }
    }

    private static PlanetTimePayload.Entry entry(ServerLevel level, Planet planet) {
        // The centre flag is true only for a Tall World whose settings allow a traversable centre;
        // without a planet generator it is false, and the null settings below fall back to the
        // same legacy Terran profiles the client uses for unknown levels.
        boolean centre = PlanetWorlds.generator(level)
                .map(g -> g.settings().isTall() && g.settings().traversableCentre()).orElse(false);
        PlanetSettings settings = PlanetWorlds.generator(level)
                .map(PlanetChunkGenerator::settings).orElse(null);
        return PlanetTimePayload.Entry.of(level.dimension(), planet, centre,
                settings == null ? SurfaceProfile.LEGACY_TERRAN : settings.profile(),
                settings == null ? EnvironmentProfile.LEGACY_TERRAN : settings.environment(),
                BodyWorlds.geometryOf(level));
    }
}
