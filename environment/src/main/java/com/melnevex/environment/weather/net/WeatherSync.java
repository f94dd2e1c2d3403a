/*
 * Decides when, and with what, each player in a level hears about the weather, building the
 * payloads from the live PlanetWeather. hello gives one player the full picture and resets their
 * climate window. tick runs every tick, broadcasting cells on a change or a step boundary and
 * keeping each player's climate window current. The planet's sentTiles map, keyed by player UUID,
 * holds the last window origin sent to each player. climate compares against it to choose a full
 * or partial send, and tick prunes players who have left.
 */
package com.melnevex.environment.weather.net;

import com.melnevex.core.planet.PlanetGrid;
import com.melnevex.environment.weather.model.CellData;
import com.melnevex.environment.weather.model.ClimateTile;
import com.melnevex.environment.weather.model.WeatherField;
import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.model.WeatherSystem;
import com.melnevex.environment.weather.server.LocalWeathers;
import com.melnevex.environment.weather.server.PlanetWeather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Sends the weather to clients: a hello on arrival, the cells whenever they changed and at
 * least once a weather step, and the climate texels around each player when the player moves
 * into a new window (all channels) or periodically (the runtime channels).
 */
public final class WeatherSync {
    /** Ticks between routine cell updates: one weather step. */
    static final int CELLS_TICKS = WeatherField.STEP;
    /** Ticks between refreshes of the runtime climate channels. */
    static final int CLIMATE_TICKS = 100;

    private WeatherSync() {
    }

    /** Tells one player about the weather of the level they are in. */
    public static void hello(ServerPlayer player) {
        // A level without local weather still gets an inactive hello, so the client is told the
        // dimension has none.
        ServerLevel level = player.level();
        PlanetWeather planet = LocalWeathers.server(level);
        if (planet == null) {
            PacketDistributor.sendToPlayer(player, new WeatherPayloads.Hello(level.dimension(), false, null, List.of()));
            return;
        }
        WeatherState state = planet.state();
        PacketDistributor.sendToPlayer(player, new WeatherPayloads.Hello(level.dimension(), true, state.winds,
                List.copyOf(state.systems())));
        // The first cells payload always includes the systems, following the hello that carried
        // the winds.
        PacketDistributor.sendToPlayer(player, cells(planet, true));
        // A hello starts the client over, so its climate window is sent whole again.
        planet.sentTiles().remove(player.getUUID());
        climate(planet, player, true);
    }

    /** Tells every player in the level. */
    public static void helloAll(ServerLevel level) {
        for (ServerPlayer player : level.players()) hello(player);
    }

    /** One tick of sending for a level's weather. */
    public static void tick(PlanetWeather planet) {
        ServerLevel level = planet.level();
        WeatherField field = planet.field();
        // All three flags are read into locals before the test, so each call runs every tick
        // rather than being skipped by short-circuit evaluation.
        boolean systems = field.takeSystemsChanged();
        boolean changed = field.takeChanges().any();
        boolean rules = planet.rulesChanged();
        long now = level.getGameTime();
        List<ServerPlayer> players = level.players();
        // Cells go out on any change, and on every CELLS_TICKS boundary even when nothing changed;
        // systems are included only when they changed.
        if (systems || changed || rules || now % CELLS_TICKS == 0) {
            WeatherPayloads.Cells cells = cells(planet, systems);
            for (ServerPlayer player : players) PacketDistributor.sendToPlayer(player, cells);
            // rulesSent runs only inside this branch, after the cells payload carrying the rule
            // values has gone out.
            planet.rulesSent();
        }
        // Every CLIMATE_TICKS ticks (100), each player's runtime channels are resent even if the
        // player stayed in the same window.
        boolean refresh = now % CLIMATE_TICKS == 0;
        Set<UUID> here = new HashSet<>();
        for (ServerPlayer player : players) {
            here.add(player.getUUID());
            climate(planet, player, refresh);
        }
        // Drops window entries for players no longer in the level, so one who comes back gets a
        // full window.
        planet.sentTiles().keySet().retainAll(here);
    }

    /**
     * Snapshots the state: each cell is converted with CellData.of, and the systems and holds are
     * copied with List.copyOf.
     */
    private static WeatherPayloads.Cells cells(PlanetWeather planet, boolean withSystems) {
        WeatherState state = planet.state();
        List<CellData> cells = new ArrayList<>(state.cells().size());
        for (var cell : state.cells()) cells.add(CellData.of(cell));
        Optional<List<WeatherSystem>> systems = withSystems ? Optional.of(List.copyOf(state.systems())) : Optional.empty();
        return new WeatherPayloads.Cells(planet.level().dimension(), state.clock, state.drift, state.speed,
                state.frontal, state.frozen, systems, cells, List.copyOf(state.holds()));
    }

    /**
     * Sends the climate window around a player: all channels when the window is new to them,
     * the runtime channels when {@code refresh}, nothing otherwise.
     */
    private static void climate(PlanetWeather planet, ServerPlayer player, boolean refresh) {
        PlanetGrid grid = planet.field().climate().grid();
        // The window comes back as origin and size: w[0] and w[1] are the column and row, w[2] and
        // w[3] the column and row counts.
        int[] w = ClimateTile.window(grid, player.getX(), player.getZ());
        // The window is held inside the grid so it never straddles the seam twice.
        int i0 = Math.clamp(w[0], 0, grid.nx() - w[2]);
        int j0 = Math.clamp(w[1], 0, grid.nz() - w[3]);
        // Packs the clamped origin into one long, with i0 in the high half and j0 in the low half;
        // for i0 3 and j0 5 the key is 0x0000000300000005.
        long key = ((long) i0 << 32) | (j0 & 0xffffffffL);
        @Nullable Long sent = planet.sentTiles().get(player.getUUID());
        // A player with no entry, or whose window origin moved, gets all channels; sent is
        // unboxed, so the comparison is by value.
        boolean full = sent == null || sent != key;
        if (!full && !refresh) return;
        float[][] values = planet.field().tile(i0, j0, w[2], w[3]);
        // A partial send keeps only channels STATIC up to CHANNELS, so the receiver reads them as
        // starting at STATIC.
        if (!full) values = Arrays.copyOfRange(values, ClimateTile.STATIC, ClimateTile.CHANNELS);
        PacketDistributor.sendToPlayer(player, new WeatherPayloads.Climate(planet.level().dimension(),
                grid.width(), grid.depth(), full, i0, j0, w[2], w[3], values));
        // The origin is recorded after every send, full or partial.
        planet.sentTiles().put(player.getUUID(), key);
    }
}
