package com.melnevex.portals.space.motion;

import com.melnevex.core.space.SpaceUnits;
import com.melnevex.core.time.DayClock;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jspecify.annotations.Nullable;

/**
 * Operator commands for inspecting and testing space motion.
 *
 * <h3>/hardhoofportals space info</h3>
 * Planet radius, altitude above the surface, the local gravity relative
 * to the vanilla 0.08, the circular orbital speed at this height, and the
 * resulting lap time.
 *
 * <h3>/hardhoofportals space bands</h3>
 * The altitude of every band boundary.
 *
 * <h3>/hardhoofportals space up &lt;y&gt;</h3>
 * Teleports you to altitude {@code y} at your current horizontal
 * position.
 *
 * <h3>/hardhoofportals space orbit</h3>
 * Sets your velocity to the circular orbital speed at your altitude,
 * along +X, with zero vertical speed.
 */
public final class SpaceCommands {

    // Game master permission is required for every space command.
    private static final Predicate<CommandSourceStack> GAMEMASTER =
            source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

    /** Extra height suggested when the player is too low to orbit. */
    private static final int SUGGESTED_CLIMB = 64;

    private SpaceCommands() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("hardhoofportals")
                .requires(GAMEMASTER)
                .then(Commands.literal("space")
                        .requires(GAMEMASTER)
                        .then(Commands.literal("info").executes(SpaceCommands::info))
                        .then(Commands.literal("bands").executes(SpaceCommands::bands))
                        .then(Commands.literal("up")
                                .then(Commands.argument("y", DoubleArgumentType.doubleArg(-20_000_000, 20_000_000))
                                        .executes(SpaceCommands::up)))
                        .then(Commands.literal("orbit").executes(SpaceCommands::orbit))));
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        PlanetFrame frame = SpaceMotion.frame(src.getLevel());
        if (frame == null) return fail(src, "no_planet");
        double y = src.getPosition().y;
        double surface = surfaceGravity(src.getEntity(), frame);
        double v = frame.circularSpeed(y, surface);
        // Without a physical body the lap is measured no lower than the world top, so a player
        // standing below it still sees an orbit radius.
        double r = frame.centreDistance(frame.physical() == null ? Math.max(y, frame.worldTop()) : y);
        // Speeds are in blocks per tick, so this lap is in ticks; info multiplies speed by 20 to
        // show blocks per second.
        double lapTicks = 2 * Math.PI * r / v;
        src.sendSuccess(() -> tr("info",
                grouped(frame.radius()), grouped(frame.height(y)),
                String.format(Locale.ROOT, "%.2f", SpacePhysics.gravity(frame, surface, y) / 0.08),
                grouped(v * 20.0), lap(lapTicks)), false);
        return 1;
    }

    private static int bands(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        PlanetFrame frame = SpaceMotion.frame(src.getLevel());
        if (frame == null) return fail(src, "no_planet");
        SpaceBands b = new SpaceBands(frame);
        
        src.sendSuccess(() -> tr("bands",
                grouped(b.curveStart()),
                grouped(b.curveFull()),
                grouped(frame.worldTop()),
                grouped(b.chunksOff()),
                grouped(b.chunksBack()),
                grouped(b.globeStart()),
                grouped(b.globeFull()),
                grouped(b.spaceLine())),
        false);
        return 1;
    }

    private static int up(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        Entity entity = src.getEntityOrException();
        // The teleport overload needs a server level; on any other level the command silently does
        // nothing.
        if (!(entity.level() instanceof ServerLevel)) return 0;
        double y = DoubleArgumentType.getDouble(ctx, "y");
        // An empty relative set makes every coordinate absolute, so y is the altitude given, not
        // an offset.
        entity.teleportTo((ServerLevel) entity.level(), entity.getX(), y, entity.getZ(), Set.of(), entity.getYRot(), entity.getXRot(), false);
        src.sendSuccess(() -> tr("up", grouped(y)), false);
        return 1;
    }

    private static int orbit(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        Entity entity = src.getEntityOrException();
        PlanetFrame frame = SpaceMotion.frame(entity.level());
        if (frame == null) return fail(src, "no_planet");
        double y = entity.getY();
        // Orbits are only offered above the world top, where afterTick applies coasting and chart
        // terms.
        if (y <= frame.worldTop()) {
            src.sendFailure(tr("too_low", frame.worldTop(), frame.worldTop() + SUGGESTED_CLIMB));
            return 0;
        }
        // Without gravity there is no orbit to snap to.
        if (entity.getGravity() <= 0) return fail(src, "weightless");
        double v = frame.circularSpeed(y, surfaceGravity(entity, frame));
        // A flying player does not coast, so flight and gliding are ended.
        if (entity instanceof ServerPlayer sp) {
            if (sp.getAbilities().flying) {
                sp.getAbilities().flying = false;
                sp.onUpdateAbilities();
            }
            if (sp.isFallFlying()) sp.stopFallFlying();
        }
        // Exact circular speed for the local gravity, along +X.
        entity.setDeltaMovement(v, 0.0, 0.0);
        // A server player's motion is sent at once, as the client drives its own movement; other
        // entities are synced on their next tracker update.
        if (entity instanceof ServerPlayer sp) {
            sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
        } else {
            entity.needsSync = true;
        }
        double lapTicks = 2 * Math.PI * frame.centreDistance(y) / v;
        // Below the space line the message also names the line's altitude.
        SpaceBands bands = new SpaceBands(frame);
        Component said = y < bands.spaceLine()
                ? tr("orbit_air", grouped(v * 20.0), lap(lapTicks), grouped(bands.spaceLine()))
                : tr("orbit", grouped(v * 20.0), lap(lapTicks));
        src.sendSuccess(() -> said, false);
        return 1;
    }

    /** Surface gravity of the frame in blocks per tick squared. */
    private static double surfaceGravity(@Nullable Entity entity, PlanetFrame frame) {
        // With a physical body the surface gravity comes from the body at the planet radius,
        // independent of any entity.
        if (frame.physical() != null)
            return SpaceUnits.perTickSquared(frame.physical().gravityAtRadius(frame.radius()));
        
        if (entity == null || entity.getGravity() <= 0) return 0.08; // no entity or no gravity: vanilla default
        // The entity's gravity is divided by the altitude scale to recover the surface value, so
        // an entity at height reports the same surface gravity as one at sea level.
        return entity.getGravity() / frame.gravityScale(entity.getY());
    }

    private static int fail(CommandSourceStack src, String key) {
        src.sendFailure(tr(key));
        return 0;
    }

    private static String grouped(double value) {
        // Rounds to a whole number with thousands separators in the root locale, e.g. 12345.6
        // becomes "12,346".
        return String.format(Locale.ROOT, "%,d", Math.round(value));
    }

    /** {@code mm:ss} of a tick count. */
    private static String lap(double ticks) {
        // Ticks become whole seconds first, e.g. 2400 ticks gives 120 seconds.
        return DayClock.mmss(Math.round(ticks / 20.0));
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("command.melnevex_portals.space." + key, args);
    }
}
