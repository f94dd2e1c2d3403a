// Stand-in for Minecraft's net.minecraft.server.commands.WeatherCommand
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.saveddata.WeatherData;

/** The vanilla {@code /weather clear|rain|thunder [duration]} command; a duration of -1 picks one at random. */
public class WeatherCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("weather").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("clear").executes(c -> setClear(c.getSource(), -1))
                        .then(Commands.argument("duration", IntegerArgumentType.integer(1))
                                .executes(c -> setClear(c.getSource(), IntegerArgumentType.getInteger(c, "duration")))))
                .then(Commands.literal("rain").executes(c -> setRain(c.getSource(), -1))
                        .then(Commands.argument("duration", IntegerArgumentType.integer(1))
                                .executes(c -> setRain(c.getSource(), IntegerArgumentType.getInteger(c, "duration")))))
                .then(Commands.literal("thunder").executes(c -> setThunder(c.getSource(), -1))
                        .then(Commands.argument("duration", IntegerArgumentType.integer(1))
                                .executes(c -> setThunder(c.getSource(), IntegerArgumentType.getInteger(c, "duration"))))));
    }

    private static int duration(CommandSourceStack source, int time, IntProvider random) {
        return time == -1 ? random.sample(source.getLevel().getRandom()) : time;
    }

    /** Sets the server-wide weather and the overworld's rain and thunder at once. */
    private static void set(CommandSourceStack source, int clear, int rain, boolean raining, boolean thundering) {
        WeatherData weather = source.getServer().getWeatherData();
        weather.setClearWeatherTime(clear);
        weather.setRainTime(rain);
        weather.setThunderTime(rain);
        weather.setRaining(raining);
        weather.setThundering(thundering);
        ServerLevel level = source.getServer().overworld();
        // Rain and thunder strength jump straight to full or none, in the overworld only, whereas
        // the game eases each level's strengths toward the new weather a little each tick.
        level.setRainLevel(raining ? 1.0F : 0.0F);
        level.setThunderLevel(thundering ? 1.0F : 0.0F);
    }

    private static int setClear(CommandSourceStack source, int time) {
        int ticks = duration(source, time, ServerLevel.RAIN_DELAY);
        set(source, ticks, 0, false, false);
        source.sendSuccess(() -> Component.translatable("commands.weather.set.clear"), true);
        return ticks;
    }

    private static int setRain(CommandSourceStack source, int time) {
        int ticks = duration(source, time, ServerLevel.RAIN_DURATION);
        set(source, 0, ticks, true, false);
        source.sendSuccess(() -> Component.translatable("commands.weather.set.rain"), true);
        return ticks;
    }

    private static int setThunder(CommandSourceStack source, int time) {
        int ticks = duration(source, time, ServerLevel.THUNDER_DURATION);
        set(source, 0, ticks, true, true);
        source.sendSuccess(() -> Component.translatable("commands.weather.set.thunder"), true);
        return ticks;
    }
}
