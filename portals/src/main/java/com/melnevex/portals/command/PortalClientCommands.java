/*
 * Registers a client-only command tree that needs nothing from the server. The `diag` leaf sends
 * the diagnostics report from PortalCommandHooks back to the player as chat lines.
 */
package com.melnevex.portals.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Client-side commands: {@code /hardhoofportalsclient diag} prints the portal client's diagnostics
 * on any server, including one without this mod.
 */
public final class PortalClientCommands {
    private PortalClientCommands() {
    }

    public static void register(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("hardhoofportalsclient")
                .then(Commands.literal("diag").executes(ctx -> diag(ctx.getSource()))));
    }

    private static int diag(CommandSourceStack source) {
        // One chat line per line of the report.
        for (String line : PortalCommandHooks.clientDiagnostics().split("\n")) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        // The command always reports one success, however many lines were sent.
        return 1;
    }
}
