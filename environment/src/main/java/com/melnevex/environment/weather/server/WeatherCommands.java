/*
 * Registers the gamemaster-only `/melnevex weather` subcommands (list, spawn, clear and forecast)
 * and offers public clear, rain and thunder methods that act at the caller's position. Every path
 * first looks up the level's PlanetWeather through LocalWeathers.server and stops when it is null.
 * The public methods then return null, and the command handlers go through planet, which reports
 * the failure, and return 0. Each path that edits weather.field calls changed afterwards. The
 * helpers compass, percent and time turn vectors, fractions and tick counts into the strings
 * placed in translatable messages.
 */
package com.melnevex.environment.weather.server;

import com.melnevex.environment.weather.model.Cell;
import com.melnevex.environment.weather.model.CellKind;
import com.melnevex.environment.weather.model.Periodic;
import com.melnevex.environment.weather.model.Sample;
import com.melnevex.environment.weather.model.SystemKind;
import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.model.WeatherSystem;
import com.melnevex.environment.weather.model.WeatherType;
import com.melnevex.environment.weather.net.WeatherSync;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * {@code /melnevex weather}: list and spawn weather cells, clear them, and read the forecast at the
 * command's own position. Also carries the local versions of the vanilla clear, rain and thunder
 * overrides.
 */
public final class WeatherCommands {

    /** Radius around the caller that {@link #clear} affects and that list and clear default to. */
    public static final int LOCAL_RADIUS = 1024;

    /** Ticks an area cleared by {@code /melnevex weather clear} is held clear for. */
    public static final int CLEAR_HOLD = 6000;

    /**
     * Only static members; the class is never instantiated.
     */
    private WeatherCommands() {
    }

    /**
     * Dissolve the cells within {@link #LOCAL_RADIUS} of the caller and hold that area clear.
     * A {@code hold} of {@code -1} picks a random rain delay.
     *
     * @return the ticks the area is held clear for, or {@code null} when the level has no local weather
     */
    public static @Nullable Integer clear(CommandSourceStack source, int hold) {
        PlanetWeather weather = LocalWeathers.server(source.getLevel());
        if (weather == null) {
            return null;
        }
        // A hold of -1 draws from ServerLevel.RAIN_DELAY with the level's random. Any other value,
        // including 0, is used as given.
        int clearFor = hold == -1
                ? ServerLevel.RAIN_DELAY.sample(source.getLevel().getRandom())
                : hold;
        Vec3 at = source.getPosition();
        // dissolve returns how many cells it broke, and that count goes into the success message.
        // The hold then covers the same centre and radius.
        int broken = weather.field.dissolve(at.x, at.z, LOCAL_RADIUS);
        weather.field.hold(at.x, at.z, LOCAL_RADIUS, clearFor);
        // changed runs once, after both field edits.
        changed(weather);
        source.sendSuccess(() -> Component.translatable(
                "commands.melnevex_environment.weather.clear",
                LOCAL_RADIUS, broken, time(clearFor)), true);
        return clearFor;
    }

    /**
     * Put a rain band over the caller's position. A {@code duration} of {@code -1} picks a random
     * rain duration.
     *
     * @return the ticks it was spawned to last, or {@code null} when the level has no local weather
     */
    public static @Nullable Integer rain(CommandSourceStack source, int duration) {
        PlanetWeather weather = LocalWeathers.server(source.getLevel());
        if (weather == null) {
            return null;
        }
        // The -1 rule works as in clear, but draws from RAIN_DURATION.
        int life = duration == -1 ? ServerLevel.RAIN_DURATION.sample(source.getLevel().getRandom()) : duration;
        Vec3 at = source.getPosition();
        // NaN passes no explicit intensity. It is the same value spawn passes when the intensity
        // argument is left out.
        weather.field.spawn(CellKind.RAIN_BAND, at.x, at.z, Double.NaN, life, true);
        changed(weather);
        source.sendSuccess(() -> Component.translatable(
                "commands.melnevex_environment.weather.rain", time(life)), true);
        return life;
    }

    /**
     * Put a strongly charged thunderstorm cell over the caller's position. A {@code duration} of
     * {@code -1} picks a random thunder duration.
     *
     * @return the ticks it was spawned to last, or {@code null} when the level has no local weather
     */
    public static @Nullable Integer thunder(CommandSourceStack source, int duration) {
        PlanetWeather weather = LocalWeathers.server(source.getLevel());
        if (weather == null) {
            return null;
        }
        int life = duration == -1 ? ServerLevel.THUNDER_DURATION.sample(source.getLevel().getRandom()) : duration;
        Vec3 at = source.getPosition();
        // Radius and thunder charge are written onto the returned cell after spawning, so they
        // replace whatever spawn gave it.
        Cell cell = weather.field.spawn(CellKind.THUNDERSTORM, at.x, at.z, 0.95, life, true);
        cell.radius = 70F;
        cell.thunder = 0.9F;
        // The state is reindexed after the radius is overwritten, in the same order spawn uses.
        weather.field.state().reindex(32);
        changed(weather);
        source.sendSuccess(() -> Component.translatable(
                "commands.melnevex_environment.weather.thunder", time(life)), true);
        return life;
    }

    /** Register {@code /melnevex weather} on {@code /melnevex}. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Arguments under spawn are nested, so intensity needs a radius and seconds needs an
        // intensity. Left-out values reach spawn as radius 0 (keep the spawned radius), intensity
        // -1 (no explicit intensity) and seconds 0. clear all passes radius 0.
        LiteralArgumentBuilder<CommandSourceStack> weather = Commands.literal("weather")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx, LOCAL_RADIUS))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 16_384))
                                .executes(ctx -> list(ctx, IntegerArgumentType.getInteger(ctx, "radius")))))
                .then(Commands.literal("spawn")
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .suggests((sc, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(CellKind.values()).map(CellKind::id), b))
                                .executes(ctx -> spawn(ctx, 0, -1, 0))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(8, 1024))
                                        .executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "radius"), -1, 0))
                                        .then(Commands.argument("intensity", IntegerArgumentType.integer(0, 100))
                                                .executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "radius"),
                                                        IntegerArgumentType.getInteger(ctx, "intensity"), 0))
                                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 86_400))
                                                        .executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "radius"),
                                                                IntegerArgumentType.getInteger(ctx, "intensity"),
                                                                IntegerArgumentType.getInteger(ctx, "seconds"))))))))
                .then(Commands.literal("clear")
                        .executes(ctx -> clearAround(ctx, LOCAL_RADIUS))
                        .then(Commands.literal("all")
                                .executes(ctx -> clearAround(ctx, 0)))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 16_384))
                                .executes(ctx -> clearAround(ctx, IntegerArgumentType.getInteger(ctx, "radius")))))
                .then(Commands.literal("forecast")
                        .executes(WeatherCommands::forecast));
        // The subtree is attached under a `melnevex` literal, so it runs as `/melnevex weather
        // ...`.
        dispatcher.register(Commands.literal("melnevex").then(weather));
    }

    /** The planet the invoking level gets its weather from, reported when there is none. */
    private static @Nullable PlanetWeather planet(CommandContext<CommandSourceStack> c) {
        // The failure message is sent here, so callers only need to return 0 on null.
        PlanetWeather weather = LocalWeathers.server(c.getSource().getLevel());
        if (weather == null) {
            c.getSource().sendFailure(Component.translatable("commands.melnevex_environment.weather.not_local"));
        }
        return weather;
    }

    /**
     * Returns the number of cells within the radius as the command result. Only the first twelve
     * of them are shown.
     */
    private static int list(CommandContext<CommandSourceStack> c, int radius) {
        PlanetWeather weather = planet(c);
        if (weather == null) {
            return 0;
        }
        WeatherState state = weather.state();
        Vec3 at = c.getSource().getPosition();
        // Distances use Periodic with the state's width and depth, so a cell across the wrap edge
        // counts as near. The distance is computed again for sorting, which puts the nearest cell
        // first.
        List<Cell> nearby = state.cells().stream()
                .filter(cell -> Periodic.distance(at.x, at.z, cell.x, cell.z, state.width, state.depth) <= radius)
                .sorted(Comparator.comparingDouble(
                        cell -> Periodic.distance(at.x, at.z, cell.x, cell.z, state.width, state.depth)))
                .toList();
        // The header reports the nearby count alongside totals for all cells and systems in the
        // state.
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.melnevex_environment.weather.list",
                nearby.size(), radius, state.cells().size(), state.systems().size()), false);
        // At most 12 cell lines are sent, nearest first. Larger matches still show their full
        // count in the header and the return value.
        for (Cell cell : nearby.subList(0, Math.min(12, nearby.size()))) {
            // The wrapped offset runs from caller to cell, so compass(dx, dz) names the direction
            // in which the cell lies.
            double dx = Periodic.delta(cell.x - at.x, state.width);
            double dz = Periodic.delta(cell.z - at.z, state.depth);
            // Speed is the velocity length times 20 times state.speed. For example, vx 0.3 and vz
            // 0.4 give a length of 0.5, and with state.speed 1 the line shows "10.00".
            double speed = Math.hypot(cell.vx, cell.vz) * 20 * state.speed;
            c.getSource().sendSuccess(() -> Component.translatable(
                            "commands.melnevex_environment.weather.list.cell",
                            Component.translatable("weather.melnevex_environment.cell." + cell.kind.id()),
                            Math.round(Math.hypot(dx, dz)),
                            compass(dx, dz),
                            Component.translatable("weather.melnevex_environment.stage."
                                    + cell.stage().name().toLowerCase(Locale.ROOT)),
                            percent(cell.intensity()),
                            percent(cell.thunder * cell.maturity()),
                            compass(cell.vx, cell.vz),
                            String.format(Locale.ROOT, "%.2f", speed)),
                    false);
        }
        return nearby.size();
    }

    /**
     * Returns the new cell's id as the command result, or 0 on failure.
     */
    private static int spawn(CommandContext<CommandSourceStack> c, int radius, int intensity, int seconds) {
        PlanetWeather weather = planet(c);
        if (weather == null) {
            return 0;
        }
        String id = StringArgumentType.getString(c, "kind");
        // The kind arrives as a free word. Suggestions only propose ids, so anything else is
        // rejected here with the typed text.
        Optional<CellKind> kind = CellKind.byName(id);
        if (kind.isEmpty()) {
            c.getSource().sendFailure(Component.translatable(
                    "commands.melnevex_environment.weather.unknown_kind", id));
            return 0;
        }
        Vec3 at = c.getSource().getPosition();
        Cell cell = weather.field.spawn(kind.get(), at.x, at.z,
                intensity < 0 ? Double.NaN : intensity / 100.0,
                seconds * 20, true);
        // Radius 0 means the argument was omitted. Any given radius is at least 8 by the argument
        // bounds.
        if (radius > 0) {
            cell.radius = radius;
        }
        weather.field.state().reindex(32);
        changed(weather);
        c.getSource().sendSuccess(() -> Component.translatable(
                        "commands.melnevex_environment.weather.spawned",
                        Component.translatable("weather.melnevex_environment.cell." + cell.kind.id()),
                        Math.round(cell.radius * 2F),
                        time(cell.life - cell.age)),
                true);
        return cell.id;
    }

    private static int clearAround(CommandContext<CommandSourceStack> c, int radius) {
        PlanetWeather weather = planet(c);
        if (weather == null) {
            return 0;
        }
        Vec3 at = c.getSource().getPosition();
        // Radius 0 comes from clear all. The reply below switches to the clear_all message for any
        // radius of 0 or less.
        int broken = weather.field.dissolve(at.x, at.z, radius);
        weather.field.hold(at.x, at.z, radius, CLEAR_HOLD);
        changed(weather);
        if (radius <= 0) {
            c.getSource().sendSuccess(() -> Component.translatable(
                    "commands.melnevex_environment.weather.clear_all", broken, time(CLEAR_HOLD)), true);
        } else {
            c.getSource().sendSuccess(() -> Component.translatable(
                    "commands.melnevex_environment.weather.clear", radius, broken, time(CLEAR_HOLD)), true);
        }
        // Returns the number of dissolved cells.
        return broken;
    }

    /**
     * Report the weather at the caller's position with pressure, tendency and wind, then the
     * nearest low-pressure system heading this way and when it arrives.
     */
    private static int forecast(CommandContext<CommandSourceStack> c) {
        PlanetWeather weather = planet(c);
        if (weather == null) {
            return 0;
        }
        ServerLevel level = c.getSource().getLevel();
        Vec3 at = c.getSource().getPosition();
        Sample sample = weather.sample(at.x, at.z);
        BlockPos pos = BlockPos.containing(at);
        WeatherType type = WeatherType.of(sample, falls(level, pos));
        // Pressure is scaled by 1013.25, so a sample pressure of 1.0 reads "1013" hPa.
        double hpa = sample.pressure() * 1013.25;
        // The tendency uses the same scale and prints with its sign, so -0.002 shows as "-2.0".
        double tendency = weather.tendency(at.x, at.z) * 1013.25;
        c.getSource().sendSuccess(() -> Component.translatable(
                        "commands.melnevex_environment.weather.forecast",
                        Component.translatable("weather.melnevex_environment.type." + type.id()),
                        String.format(Locale.ROOT, "%.0f", hpa),
                        String.format(Locale.ROOT, "%+.1f", tendency),
                        percent(sample.wind()),
                        compass(-sample.windX(), -sample.windZ())),
                false);

        WeatherState state = weather.state();
        WeatherSystem coming = null;
        double best = Double.MAX_VALUE;
        // Finds the LOW system with the smallest arrival estimate among those moving toward the
        // caller.
        for (WeatherSystem system : state.systems()) {
            if (system.kind() != SystemKind.LOW) {
                continue;
            }
            // The offset runs from the system to the caller. A positive dot product with the
            // system's velocity means it is heading toward the caller.
            double dx = Periodic.delta(at.x - system.x(state.drift, state.width), state.width);
            double dz = Periodic.delta(at.z - system.z(state.clock, state.drift, state.depth), state.depth);
            double along = dx * system.vx() + dz * system.vz();
            // A zero velocity gives along 0, so such systems are skipped before the division
            // below. Systems whose z offset exceeds 1.5 radii are also skipped.
            if (along <= 0 || Math.abs(dz) > 1.5 * system.radius()) {
                continue;
            }
            // The arrival estimate counts time until the system's half-radius edge arrives. For
            // example, distance 1000, radius 400 and speed 2 with state.speed 1 give (1000 − 200)
            // / 2 = 400 ticks, shown as "0:20".
            double eta = (Math.hypot(dx, dz) - 0.5 * system.radius())
                    / (Math.hypot(system.vx(), system.vz()) * state.speed);
            if (eta < best) {
                best = eta;
                coming = system;
            }
        }
        if (coming == null) {
            c.getSource().sendSuccess(() -> Component.translatable(
                    "commands.melnevex_environment.weather.forecast.no_low"), false);
        } else {
            WeatherSystem low = coming;
            // Here the offset runs from caller to system, so compass names where the low lies.
            double dx = Periodic.delta(low.x(state.drift, state.width) - at.x, state.width);
            double dz = Periodic.delta(low.z(state.clock, state.drift, state.depth) - at.z, state.depth);
            // eta is negative when the caller is already within half a radius. It is clamped to 0
            // and capped at Integer.MAX_VALUE before the cast.
            int ticks = (int) Math.max(0, Math.min(Integer.MAX_VALUE, best));
            c.getSource().sendSuccess(() -> Component.translatable(
                            "commands.melnevex_environment.weather.forecast.low",
                            String.format(Locale.ROOT, "%.0f",
                                    low.depth() * 1013.25 * low.strength(state.clock)),
                            Math.round(Math.hypot(dx, dz)),
                            compass(dx, dz),
                            time(ticks)),
                    false);
        }
        // Always returns 1 once a planet was found, whether or not a low is coming.
        return 1;
    }

    /** A command changed the weather; a level held at zero ticks will not do it for us. */
    private static void changed(PlanetWeather weather) {
        weather.changed();
        // When the tick rate manager does not run normally, WeatherSync.tick is called directly.
        if (!weather.level().tickRateManager().runsNormally()) {
            WeatherSync.tick(weather);
        }
    }

    /** What this level drops on {@code pos}, read through {@link LocalWeathers}. */
    static WeatherType.Falls falls(ServerLevel level, BlockPos pos) {
        // Maps each LocalWeathers falls value one-to-one onto WeatherType.Falls.
        return switch (LocalWeathers.falls(level, pos)) {
            case NONE -> WeatherType.Falls.NONE;
            case RAIN -> WeatherType.Falls.RAIN;
            case SNOW -> WeatherType.Falls.SNOW;
        };
    }

    /** A direction as a point of the compass, or {@code "-"} when it has no length. */
    static String compass(double dx, double dz) {
        // Both components under 1e-9 count as no direction.
        if (Math.abs(dx) < 1.0E-9 && Math.abs(dz) < 1.0E-9) {
            return "-";
        }
        // Points run in order of increasing atan2(dz, dx) angle: +x is E and +z is S.
        String[] points = {"E", "SE", "S", "SW", "W", "NW", "N", "NE"};
        double angle = Math.atan2(dz, dx);
        // The angle is rounded to the nearest eighth turn and wrapped into 0–7. For example, (1,
        // 1) gives π/4, index 1, "SE". (0, -1) gives -π/2, index -2, which wraps to 6, "N".
        int eighth = Math.floorMod((int) Math.round(angle / (Math.PI / 4)), 8);
        return points[eighth];
    }

    private static String percent(double v) {
        // The value is clamped to 0–1, then rounded. 0.456 prints as "46%" and 1.3 as "100%".
        return Math.round(Math.clamp(v, 0.0, 1.0) * 100) + "%";
    }

    static String time(int ticks) {
        // Negative ticks count as zero and 20 ticks make a second. CLEAR_HOLD 6000 gives 300
        // seconds, "5:00".
        int seconds = Math.max(0, ticks) / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
