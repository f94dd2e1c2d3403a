// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, with which rights, and where its feedback goes. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(
            Component.translatable("permissions.requires.player"));
    private static final SimpleCommandExceptionType NOT_ENTITY = new SimpleCommandExceptionType(
            Component.translatable("permissions.requires.entity"));

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final PermissionSet permissions;
    private final Consumer<Component> output;
    /** Where the source stands when it is not where its entity is. */
    private @org.jspecify.annotations.Nullable Vec3 position;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, PermissionSet permissions,
                              Consumer<Component> output) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permissions = permissions;
        this.output = output;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public PermissionSet permissions() { return permissions; }
    public Vec3 getPosition() { return position != null ? position : entity != null ? entity.position() : Vec3.ZERO; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity != null) return entity;
        throw NOT_ENTITY.create();
    }

    public CommandSourceStack withPermission(PermissionSet permissions) {
        return at(new CommandSourceStack(server, level, entity, permissions, output));
    }

    private CommandSourceStack at(CommandSourceStack copy) {
        copy.position = position;
        return copy;
    }

    /** The same source at another position. */
    public CommandSourceStack withPosition(Vec3 position) {
        CommandSourceStack copy = new CommandSourceStack(server, level, entity, permissions, output);
        copy.position = position;
        return copy;
    }

    /** The same source in another level. */
    public CommandSourceStack withLevel(ServerLevel level) {
        return at(new CommandSourceStack(server, level, entity, permissions, output));
    }

    /** The same source with its feedback dropped. */
    public CommandSourceStack withSuppressedOutput() {
        return at(new CommandSourceStack(server, level, entity, permissions, message -> { }));
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here; when it is set, Minecraft also relays the message to
        // operators.
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        // The failure goes out unstyled here, while Minecraft colours it red.
        output.accept(message);
    }

}
