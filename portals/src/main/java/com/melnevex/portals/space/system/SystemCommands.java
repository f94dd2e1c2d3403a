/*
 * Registers the gamemaster-only commands under hardhoofportals space system. The bare command
 * reports the home system, and seed with an index previews another system. Both build their lines
 * through SystemReport and send them to the caller.
 */
package com.melnevex.portals.space.system;

import com.melnevex.portals.space.free.worlds.BodyWorlds;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class SystemCommands {
  /**
   * Checked on the root, space and seed nodes; system has no check of its own and is reached only
   * through space.
   */
  private static final Predicate<CommandSourceStack> GAMEMASTER =
      source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

  /**
   * Brigadier rejects any seed index outside 0 to MAX_INDEX before preview runs.
   */
  static final int MAX_INDEX = 1_000_000;

  private SystemCommands() {}

  public static void register(RegisterCommandsEvent event) {
    event.getDispatcher()
        .register(
            Commands.literal("hardhoofportals")
                .requires(GAMEMASTER)
                .then(
                    Commands.literal("space")
                        .requires(GAMEMASTER)
                        .then(
                            Commands.literal("system")
                                .executes(SystemCommands::home)
                                .then(
                                    Commands.literal("seed")
                                        .requires(GAMEMASTER)
                                        .then(
                                            Commands.argument(
                                                    "index",
                                                    IntegerArgumentType.integer(0, MAX_INDEX))
                                                .executes(SystemCommands::preview))))));
  }

  /** Reports the home system, its quarantined worlds and the status of its body worlds. */
  private static int home(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack source = ctx.getSource();
    MinecraftServer server = source.getServer();
    SystemWorldData.Stored home = SystemWorld.home(server);
    say(
        source,
        SystemReport.home(
            home,
            SystemWorld.data(server).quarantined(),
            bodyId -> BodyWorlds.status(server, bodyId)));
    // Brigadier takes the returned 1 as the command's success count.
    return 1;
  }

  /** A system by its index; index 0 reports the home system. */
  private static int preview(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack source = ctx.getSource();
    int index = IntegerArgumentType.getInteger(ctx, "index");
    MinecraftServer server = source.getServer();
    // Index 0 is sent to home, which also lists quarantined worlds and the status of each body
    // world.
    if (index == 0) return home(ctx);
    say(source, SystemReport.preview(SystemWorld.system(server, index)));
    return 1;
  }

  private static void say(CommandSourceStack source, List<Component> lines) {
    // Each line is sent as its own message, with the flag for broadcasting to other operators
    // turned off.
    for (Component line : lines) source.sendSuccess(() -> line, false);
  }
}
