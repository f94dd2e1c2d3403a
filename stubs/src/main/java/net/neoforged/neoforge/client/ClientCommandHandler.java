// Stand-in for NeoForge's net.neoforged.neoforge.client.ClientCommandHandler
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The commands the client runs itself: the mods add them on {@link RegisterClientCommandsEvent} as the client joins. */
public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private ClientCommandHandler() {
    }

    /** A fresh command tree for the joined server, filled by the mods' listeners. */
    public static void init() {
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
    }

    /** Runs {@code command} on the client when its first word names a client command; its feedback goes to the chat. */
    public static boolean runCommand(String command) {
        String first = command.split(" ", 2)[0];
        if (dispatcher.getRoot().getChildren().stream().noneMatch(node -> node.getName().equals(first))) return false;
        ChatComponent chat = Minecraft.getInstance().gui.hud.getChat();
        try {
            dispatcher.execute(command, new CommandSourceStack(null, null, Minecraft.getInstance().player,
                    PermissionSet.NO_PERMISSIONS, chat::addClientSystemMessage));
        } catch (CommandSyntaxException e) {
            // Only syntax errors are caught here, shown as a bare message; any other exception a
            // command throws leaves runCommand.
            chat.addClientSystemMessage(Component.literal(e.getMessage()));
        }
        return true;
    }
}
