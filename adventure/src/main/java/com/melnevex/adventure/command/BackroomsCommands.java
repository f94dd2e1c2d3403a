/*
 * Registers /backrooms enter and leave, each for the caller alone or for a player selector, and
 * routes every target through each to sendIn or sendHome, counting successes. sendIn keeps the
 * player's x and z, sets the height one above the value BackroomsChunkGenerator gives for 0, and
 * searches outward in square rings for a column with two free blocks over a solid one. sendHome
 * lands on the surface above the overworld's spawn point. Both keep the player's facing and set
 * velocity to zero.
 */
package com.melnevex.adventure.command;

import com.melnevex.adventure.dim.BackroomsChunkGenerator;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The way into and out of the Backrooms: {@code /backrooms enter [targets]} drops players onto the
 * first floor, {@code /backrooms leave [targets]} sends them home. Gamemasters and above.
 */
public final class BackroomsCommands {

    /** The Backrooms dimension. */
    public static final ResourceKey<Level> BACKROOMS = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("melnevex_adventure", "backrooms"));

    /** How far from the arrival column a free spot is looked for. */
    private static final int SEARCH = 8;

    /**
     * Applied once on the root literal, so both subcommands and their targeted forms need it.
     */
    private static final Predicate<CommandSourceStack> GAMEMASTER_OR_ABOVE =
            source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("backrooms")
                .requires(GAMEMASTER_OR_ABOVE)
                .then(Commands.literal("enter")
                        .executes(c -> each(c, java.util.List.of(c.getSource().getPlayerOrException()), true))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(c -> each(c, EntityArgument.getPlayers(c, "targets"), true))))
                .then(Commands.literal("leave")
                        .executes(c -> each(c, java.util.List.of(c.getSource().getPlayerOrException()), false))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(c -> each(c, EntityArgument.getPlayers(c, "targets"), false)))));
    }

    private static int each(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> targets, boolean enter)
            throws CommandSyntaxException {
        int moved = 0;
        for (ServerPlayer player : targets) {
            // A failure for one player is reported and the loop moves on, so the other targets are
            // still moved.
            boolean done = enter ? sendIn(player) : sendHome(player);
            if (done) {
                moved++;
                c.getSource().sendSuccess(() -> Component.translatable(enter
                        ? "command.melnevex_adventure.backrooms.enter"
                        : "command.melnevex_adventure.backrooms.leave", player.getDisplayName()), true);
            } else {
                c.getSource().sendFailure(Component.translatable(
                        "command.melnevex_adventure.backrooms.unavailable", player.getDisplayName()));
            }
        }
        // The command result counts only players actually moved, for example 2 when one of three
        // could not be.
        return moved;
    }

    /**
     * Drops the player onto the first floor of the Backrooms at its own x/z, on the nearest open
     * carpet. False when the dimension is not there.
     */
    public static boolean sendIn(ServerPlayer player) {
        // Null when the server has no level under this key, in which case the player stays put and
        // the caller reports it as unavailable.
        ServerLevel backrooms = player.level().getServer().getLevel(BACKROOMS);
        if (backrooms == null) {
            return false;
        }
        // One above the height BackroomsChunkGenerator gives for 0, so the feet sit on top of that
        // block.
        int y = BackroomsChunkGenerator.floorY(0) + 1;
        BlockPos at = openSpot(backrooms, new BlockPos(player.getBlockX(), y, player.getBlockZ()));
        // The player arrives with zero velocity and the same yaw and pitch; DO_NOTHING adds no
        // follow-up after arrival.
        player.teleport(new TeleportTransition(backrooms, Vec3.atBottomCenterOf(at), Vec3.ZERO,
                player.getYRot(), player.getXRot(), TeleportTransition.DO_NOTHING));
        return true;
    }

    /** Sends the player to the overworld's spawn, on top of the ground there. */
    public static boolean sendHome(ServerPlayer player) {
        ServerLevel home = player.level().getServer().overworld();
        BlockPos spawn = home.getRespawnData().pos();
        // The top of the highest block that blocks motion, ignoring leaves, so the player lands on
        // the surface and not on a tree canopy.
        BlockPos top = home.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
        player.teleport(new TeleportTransition(home, Vec3.atBottomCenterOf(top), Vec3.ZERO,
                player.getYRot(), player.getXRot(), TeleportTransition.DO_NOTHING));
        // Always reports success, unlike sendIn.
        return true;
    }

    /**
     * The nearest column around {@code from}, ring by ring, where the player's feet and head are
     * free; {@code from} itself when none is.
     */
    private static BlockPos openSpot(ServerLevel level, BlockPos from) {
        // Ring r is the border of a square of side 2r + 1: r = 0 is from itself, r = 1 the 8 cells
        // around it, r = 2 the next 16. With SEARCH at 8 this covers 17 by 17 columns, all at the
        // same height.
        for (int r = 0; r <= SEARCH; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Inner cells were already tried at smaller r, so only the border of this ring
                    // is tested.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    BlockPos feet = from.offset(dx, 0, dz);
                    // The feet and head blocks must not block motion and the block below must, so
                    // the player stands on something with room above.
                    if (!level.getBlockState(feet).blocksMotion()
                            && !level.getBlockState(feet.above()).blocksMotion()
                            && level.getBlockState(feet.below()).blocksMotion()) {
                        return feet;
                    }
                }
            }
        }
        // When no ring has a free spot, the player lands in the arrival column as is.
        return from;
    }

    private BackroomsCommands() {
    }
}
