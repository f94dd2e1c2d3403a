package com.melnevex.core.time;

import com.melnevex.core.mixin.time.ServerClockInstanceAccess;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.ClockTimeMarker;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jspecify.annotations.Nullable;

/**
 * {@code /melnevex time} — this dimension's calendar and clock: the local time
 * at the source's position, the world clock, and the date and season. It only
 * reports; it changes no time.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class TimeCommands {
    private TimeCommands() {}

    @SubscribeEvent
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.literal("melnevex")
                .then(Commands.literal("time")
                    .executes(TimeCommands::tell)
                    .then(Commands.literal("season")
                        .executes(TimeCommands::tellSeason))));
    }

    private static int tellSeason(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (!tellSeasonLines(source)) {
            source.sendSuccess(
                () -> Component.translatable("commands.melnevex_core.time.no_seasons"),
                false);

            return 0;
        }

        return 1;
    }

    /**
     * Says where we are in the year and what that does locally: the date, the
     * season and how far through it we are, our latitude, which hemisphere, and,
     * on planets with a sun, sunrise, sunset and day length. {@code false} if
     * this land has no active orbit or no date or season here, so has no
     * seasons to report.
     */
    private static boolean tellSeasonLines(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        Planet planet = LocalTime.planet(level);

        if (planet == null || !planet.orbit().active())
            return false;

        // The date depends on x, the season on both x and z.
        double x = source.getPosition().x;
        double z = source.getPosition().z;
        Seasons.Date date = LocalTime.date(level, x);
        Seasons.Season season = LocalTime.season(level, x, z);

        if (date == null || season == null)
            return false;

        // Fraction of the season elapsed as a whole percent, floored so it never shows 100 before
        // the season ends; 0.456 gives 45.
        int progress = (int)Math.floor(100.0 * LocalTime.seasonProgress(level, x, z));

        // Number of eight-day months in the year, rounded up.
        int month = (planet.orbit().yearDays() + 8 - 1) / 8;

        // Stored date parts are zero-based and shown one-based, so day 0 of year 0 reads as day 1,
        // year 1. The year is widened to long before adding.
        source.sendSuccess(() -> Component.translatable("commands.melnevex_core.time.date",
            date.dayOfYear() + 1, planet.orbit().yearDays(),
            date.year() + 1L, date.month() + 1, month, date.dayOfMonth() + 1), false);

        // The season here, with latitude and hemisphere.
        double latitude = planet.latitude(z);
        // Latitude is printed unsigned with one decimal; the sign goes into the hemisphere word
        // instead, so -12.34 shows as 12.3 south.
        String lat = String.format(Locale.ROOT, "%.1f", Math.abs(latitude));
        // Zero latitude counts as north.
        Component ns = Component.translatable(latitude >= 0.0
            ? "time.melnevex_core.north"
            : "time.melnevex_core.south");

        source.sendSuccess(() -> Component.translatable(
            "commands.melnevex_core.time.season",
            Component.translatable("time.melnevex_core.season." + season.id()),
            progress, lat, ns), false);

        // Sun times and day length, only on planets with a sun.
        if (!planet.solar())
            return true;

        double decl = LocalTime.declination(level, z);
        double hours = Seasons.dayLengthHours(latitude, decl);
        double rise = Seasons.sunriseHour(latitude, decl);
        double set = Seasons.sunsetHour(latitude, decl);

        // A NaN sunrise means the sun never crosses the horizon today; day length of 12 hours or
        // more is read as midnight sun, less as polar night.
        if (Double.isNaN(rise)) {
            String key = hours >= 12.0
                ? "commands.melnevex_core.time.midnight_sun"
                : "commands.melnevex_core.time.polar_night";
            source.sendSuccess(() -> Component.translatable(key), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                "commands.melnevex_core.time.sun",
                clockText(rise), clockText(set),
                String.format(Locale.ROOT, "%.1f", hours)), false);
        }

        return true;
    }

    /** An hour of the local day as {@code HH:mm}, rounded to the minute. */
    static String clockText(double hour) {
        // Rounds to the nearest minute and wraps into one day, so 23.999 becomes 1440 minutes,
        // then 0, and prints 00:00; negative hours wrap back from midnight, so -0.5 gives 23:30.
        long minutes = Math.round(hour * 60.0);
        minutes = Math.floorMod(minutes, 1440);
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static int tell(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();

        double x = source.getPosition().x;
        long here = LocalTime.dayTime(level, x);       // time at the source's position
        Planet planet = LocalTime.planet(level);

        // Without a planet or local time the position gives no offset, so a single time applies
        // everywhere and no world clock line is sent.
        if (planet == null || !planet.localTime()) {
            source.sendSuccess(() -> Component.translatable(
                "commands.melnevex_core.time.everywhere",
                DayClock.hhmm(here), DayClock.day(here)), false);
            tellSeasonLines(source);

            // Both branches return the local time of day as the command result, while the season
            // lines are sent regardless of whether seasons exist.
            return DayClock.timeOfDay(here);
        }

        // Local time here, and the world clock it is measured against.
        long clock = LocalTime.clockTicks(level);

        source.sendSuccess(() -> Component.translatable(
            "commands.melnevex_core.time.here",
            DayClock.hhmm(here), DayClock.day(here)), false);

        source.sendSuccess(() -> Component.translatable(
            "commands.melnevex_core.time.clock",
            DayClock.hhmm(clock), DayClock.day(clock),
            Math.round(planet.blocksPerHour())), false);

        tellSeasonLines(source);

        // The command result is the local time of day.
        return DayClock.timeOfDay(here);
    }

    /**
     * Moves the dimension's default clock forward to the next time the local
     * time at the source's position reaches the marker {@code id}.
     * {@code null} when this does not apply: the level keeps no local time,
     * the clock is not the dimension's default, or the marker is missing or
     * has no period.
     */
    public static ServerClockManager.@Nullable MoveResult moveToMarkerHere(
        CommandSourceStack source, ServerClockManager clocks,
        Holder<WorldClock> clock, ResourceKey<ClockTimeMarker> id
    ) {
        ServerLevel level = source.getLevel();

        // Only the dimension's default clock is moved, and only where local time is kept; any
        // other case returns null so the caller can handle it.
        if (!LocalTime.isLocal(level)
            || !(level.dimensionType().defaultClock()
            .map(clock::equals).orElse(false)))
            return null;

        // The markers are read through the mixin accessor on the clock instance.
        ClockTimeMarker found = ((ServerClockInstanceAccess)clocks.getInstance(clock))
            .melnevex$timeMarkers().get(id);

        if (found == null || found.periodTicks().isEmpty())
            return null;

        long now = clocks.getInstance(clock).totalTicks();
        // The local time is the clock total plus this position's offset, floored to whole ticks.
        long local = now + (long)Math.floor(
            LocalTime.offsetTicks(level, source.getPosition().x));

        // floorMod keeps the wait within 0 to period-1 even when the marker lies behind the local
        // time. With period 24000, marker 1000 and local 25500, the wait is 23500.
        long ahead = Math.floorMod(found.ticks() - local,
            (long)found.periodTicks().get());

        // If the local time is already on the marker, the clock stays unchanged.
        if (ahead == 0)
            return ServerClockManager.MoveResult.NOT_MOVED;

        // The clock is set from its own total, not from the local time, so the offset still
        // applies after the move.
        clocks.setTotalTicks(clock, now + ahead);
        return ServerClockManager.MoveResult.MOVED;
    }
}
