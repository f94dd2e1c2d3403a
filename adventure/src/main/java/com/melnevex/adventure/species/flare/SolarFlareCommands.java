/*
 * Registers the /melnevex solarflare command and its handlers. The bare command and the status
 * subcommand both read the overworld's forecast from SolarFlares and report its phase and the time
 * left, rounded up to seconds. The start and stop subcommands require gamemaster permission and
 * call SolarFlares.start and SolarFlares.stop. Every message is a translatable component built by
 * text under one shared key prefix.
 */
package com.melnevex.adventure.species.flare;

import com.melnevex.core.time.DayClock;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /melnevex solarflare — read the forecast to anyone; start/stop to game masters. */
public final class SolarFlareCommands {

    public static void register(RegisterCommandsEvent event) {
        // With no argument, start runs for 90 seconds. The seconds argument is limited by
        // Brigadier to 1 through 600, so out-of-range values are rejected before start is called.
        event.getDispatcher().register(Commands.literal("melnevex")
                .then(Commands.literal("solarflare")
                        .executes(SolarFlareCommands::status)
                        .then(Commands.literal("status").executes(SolarFlareCommands::status))
                        .then(Commands.literal("start")
                                .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .executes(ctx -> start(ctx, 90))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 600))
                                        .executes(ctx -> start(ctx, IntegerArgumentType.getInteger(ctx, "seconds")))))
                        .then(Commands.literal("stop")
                                .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .executes(SolarFlareCommands::stop))));
    }

    /**
     * Returns 1 only while the forecast is ACTIVE, and 0 for quiet, warning or no sun.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.getServer().overworld();
        // Without an overworld, or when it has no sun, only the no_sun message is sent and no
        // forecast is read.
        if (level == null || !SolarFlares.hasSun(level)) {
            src.sendSuccess(() -> text("no_sun"), false);
            return 0;
        }
        SolarFlareMath.Forecast f = SolarFlares.status(src.getServer());
        // Counts ticks to the strike, or to the end while active, and rounds them up to whole
        // seconds. For example, 21 ticks becomes 2 seconds, which is then formatted by
        // DayClock.mmss.
        String when = DayClock.mmss(SolarFlareMath.seconds(f.remaining(level.getGameTime())));
        String key = switch (f.phase()) {
            case QUIET -> "quiet";
            case WARNING -> "warning";
            case ACTIVE -> "active";
        };
        src.sendSuccess(() -> text(key, when), false);
        // The shelter line is sent after every phase line, including the quiet one.
        src.sendSuccess(() -> text("shelter"), false);
        return f.active() ? 1 : 0;
    }

    private static int start(CommandContext<CommandSourceStack> ctx, int seconds) {
        CommandSourceStack src = ctx.getSource();
        // A false result from SolarFlares.start is reported with the no_sun failure message.
        if (!SolarFlares.start(src.getServer(), seconds)) {
            src.sendFailure(text("no_sun"));
            return 0;
        }
        // Passing true broadcasts the confirmation to other operators as well as the sender.
        src.sendSuccess(() -> text("started", seconds), true);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The stop message is sent whatever state SolarFlares was in.
        SolarFlares.stop(src.getServer());
        src.sendSuccess(() -> text("stopped"), true);
        return 1;
    }

    /**
     * For example, key "quiet" with the time argument becomes
     * command.melnevex_adventure.solarflare.quiet.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("command.melnevex_adventure.solarflare." + key, args);
    }

    private SolarFlareCommands() {}
}
