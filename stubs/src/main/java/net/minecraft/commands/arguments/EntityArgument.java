// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A player named by name, or "@s" for the one running the command. */
public final class EntityArgument implements ArgumentType<String> {
    private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(
            Component.translatable("argument.entity.notfound.player"));

    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    /** Any number of players: a name, "@s"/"@p" for the one running, or "@a" for everyone online. */
    public static EntityArgument players() {
        // This is the same as player() here; in Minecraft this argument allows selectors that
        // match several players.
        return new EntityArgument();
    }

    public static java.util.Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        if (selector.equals("@a")) {
            java.util.List<ServerPlayer> all = context.getSource().getServer().getPlayerList().getPlayers();
            if (all.isEmpty()) throw NO_PLAYER.create();
            return all;
        }
        return java.util.List.of(getPlayer(context, name));
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        // Here @p is taken as the source itself; Minecraft picks the player nearest the source's
        // position.
        ServerPlayer player = selector.equals("@s") || selector.equals("@p") ? source.getPlayer()
                : source.getServer().getPlayerList().getPlayerByName(selector);
        if (player == null) throw NO_PLAYER.create();
        return player;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            return "@" + reader.readUnquotedString();
        }
        return reader.readUnquotedString();
    }
}
