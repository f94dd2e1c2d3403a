/*
 * Registers the /melnevex claims command tree and answers its two leaves from the Claims helpers.
 * "here" finds the chunk under the command source and reports its holder and share, then any
 * contender and the protection level. "clear" needs gamemaster permission and a radius of 0 to 64,
 * and it rescans the level once the chunks are cleared. All messages are translatable keys built
 * by tr().
 */
package com.melnevex.core.claim;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The /melnevex claims commands: who holds the chunk here, and a gamemaster clear. */
final class ClaimCommands {

    /**
     * Brigadier rejects any radius above this before clear() runs, so clear() never sees a larger
     * value.
     */
    private static final int MAX_RADIUS = 64;

    private ClaimCommands() {
    }

    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("melnevex").then(Commands.literal("claims")
                .then(Commands.literal("here")
                        .executes(ClaimCommands::here))
                .then(Commands.literal("clear")
                        .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, MAX_RADIUS))
                                .executes(ClaimCommands::clear))))
        );
    }

    private static int here(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        ServerLevel level = source.getLevel();
        // Rounds the source position down to a block and then finds the chunk holding it, so a
        // console or command block uses its own position.
        ChunkPos pos = ChunkPos.containing(BlockPos.containing(source.getPosition()));
        ChunkClaim claim = Claims.at(level, pos);
        // A chunk with no claim and a claim with no holder both get the "unclaimed" reply and a
        // result of 0.
        Party holder = claim == null ? null : claim.holder();
        if (holder == null) {
            source.sendSuccess(() -> tr("unclaimed", pos.x(), pos.z()), false);
            return 0;
        }

        ClaimData data = Claims.data(level);
        MinecraftServer server = level.getServer();
        int full = Claims.fullSeconds(level);
        int held = percent(claim.seconds(holder), full);
        source.sendSuccess(() -> tr("held", pos.x(), pos.z(), Claims.name(server, data, holder), held), false);

        Party contender = claim.contender();
        if (contender != null) {
            // The key is "contested" when ChunkClaim.contested() finds the holder's lead narrow,
            // and "contender" otherwise; both show the runner-up's share.
            source.sendSuccess(() -> tr(claim.contested() ? "contested" : "contender", Claims.name(server, data, contender), percent(claim.seconds(contender), full)), false);
        }

        double shield = Claims.protection(level, pos);
        // Any protection above zero is shown as a rounded percentage, for example 0.456 shows as
        // 46; zero gives the owner_online message instead.
        source.sendSuccess(() -> shield > 0.0
                ? tr("protected", (int) Math.round(shield * 100))
                : tr("owner_online"), false);

        // The command result is the holder's rounded percentage, so a full claim returns 100 when
        // ClaimMath.percent gives 1.0.
        return held;
    }

    private static int clear(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        int radius = IntegerArgumentType.getInteger(c, "radius");
        ChunkPos pos = ChunkPos.containing(BlockPos.containing(source.getPosition()));
        int n = Claims.clear(source.getLevel(), pos, radius);
        Claims.scan(source.getLevel(), true);

        // The true flag also sends the "cleared" message to other operators.
        source.sendSuccess(() -> tr("cleared", n), true);
        return n;
    }

    private static int percent(int seconds, int full) {
        // Scales the fraction from ClaimMath.percent to a whole percentage, for example 0.333
        // becomes 33.
        return (int) Math.round(ClaimMath.percent(seconds, full) * 100);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("command.melnevex_core.claims." + key, args);
    }
}
