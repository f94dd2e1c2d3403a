// Stand-in for Minecraft's net.minecraft.server.commands.TimeCommand
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.ClockTimeMarker;
import net.minecraft.world.clock.ClockTimeMarkers;

/**
 * The vanilla {@code /time set day|noon|night|midnight|<ticks>} (the named times are the clock's markers), {@code /time add <ticks>} and
 * {@code /time query daytime|gametime|day} commands over the levels' clock.
 */
public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Tick counts in this stub are plain non-negative integers, whereas vanilla's time
        // argument also takes unit suffixes and converts them to ticks (for example 1d becomes
        // 24000 and 20s becomes 400).
        dispatcher.register(Commands.literal("time").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("set")
                        .then(Commands.literal("day").executes(c -> setToMarker(c.getSource(), ClockTimeMarkers.DAY)))
                        .then(Commands.literal("noon").executes(c -> setToMarker(c.getSource(), ClockTimeMarkers.NOON)))
                        .then(Commands.literal("night").executes(c -> setToMarker(c.getSource(), ClockTimeMarkers.NIGHT)))
                        .then(Commands.literal("midnight").executes(c -> setToMarker(c.getSource(), ClockTimeMarkers.MIDNIGHT)))
                        .then(Commands.argument("time", IntegerArgumentType.integer(0))
                                .executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time")))))
                .then(Commands.literal("add")
                        .then(Commands.argument("time", IntegerArgumentType.integer(0))
                                .executes(c -> addTime(c.getSource(), IntegerArgumentType.getInteger(c, "time")))))
                .then(Commands.literal("query")
                        .then(Commands.literal("daytime").executes(c -> query(c.getSource(), (int) (c.getSource().getLevel().getDayTime() % 24000L))))
                        .then(Commands.literal("gametime").executes(c -> query(c.getSource(), (int) (c.getSource().getLevel().getGameTime() % Integer.MAX_VALUE))))
                        .then(Commands.literal("day").executes(c -> query(c.getSource(), (int) (c.getSource().getLevel().getDayTime() / 24000L % Integer.MAX_VALUE))))));
    }

    private static int query(CommandSourceStack source, int value) {
        source.sendSuccess(() -> Component.translatable("commands.time.query", value), false);
        return value;
    }

    /** Sets the clock every level keeps (the overworld's) to the time. */
    private static int setTime(CommandSourceStack source, int time) {
        source.getServer().overworld().setDayTime(time);
        source.sendSuccess(() -> Component.translatable("commands.time.set", time), true);
        return (int) (source.getLevel().getDayTime() % 24000L);
    }

    /** Moves the source level's clock forward to the marker's next time. */
    private static int setToMarker(CommandSourceStack source, ResourceKey<ClockTimeMarker> marker) {
        source.getServer().clockManager().moveToTimeMarker(source.getLevel().dimensionType().defaultClock().orElseThrow(), marker);
        int now = (int) (source.getLevel().getDayTime() % 24000L);
        source.sendSuccess(() -> Component.translatable("commands.time.set", now), true);
        return now;
    }

    /** Moves the clock every level keeps (the overworld's) on by the time. */
    private static int addTime(CommandSourceStack source, int time) {
        ServerLevel overworld = source.getServer().overworld();
        overworld.setDayTime(overworld.getDayTime() + time);
        int now = (int) (source.getLevel().getDayTime() % 24000L);
        source.sendSuccess(() -> Component.translatable("commands.time.set", now), true);
        return now;
    }
}
