/*
 * Registers a gamemaster-only command that moves a player already in free space to a point beside
 * a named body and turns them to face it. Suggestions and lookup both work from destinations(),
 * which leaves out belts. go() takes the body's current centre from the shared space field and
 * picks a depart distance. It then places the player STANDOFF times that distance out on the
 * sunward side and replies through translation keys that share one prefix.
 */
package com.melnevex.portals.space.free.fly;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.SpaceWorlds;
import com.melnevex.portals.space.free.ViewFrame;
import com.melnevex.portals.space.motion.SpaceMotion;
import com.melnevex.portals.space.system.SystemWorld;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jspecify.annotations.Nullable;

/**
 * {@code /hardhoofportals space goto <body>}: places a player in free space at a standoff from a
 * named body, facing it.
 */
public final class FreeFlightCommands {
    /**
     * Every node of the command tree carries this check, so each level is refused to sources
     * without gamemaster permission.
     */
    private static final Predicate<CommandSourceStack> GAMEMASTER =
            source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

    /** Multiple of the destination's depart radius the player arrives at. */
    static final double STANDOFF = 3.0;

    /** Depart radius, in body radii, of a body without a loaded surface frame. */
    static final double RADII_FOR_NO_GROUND = 4.0;

    private FreeFlightCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        // The body argument is a greedy string, so a display name containing spaces is taken whole
        // as the rest of the input.
        event.getDispatcher().register(
                Commands.literal("hardhoofportals")
                        .requires(GAMEMASTER)
                        .then(Commands.literal("space")
                                .requires(GAMEMASTER)
                                .then(Commands.literal("goto")
                                        .requires(GAMEMASTER)
                                        .then(Commands.argument("body", StringArgumentType.greedyString())
                                                .suggests(FreeFlightCommands::suggest)
                                                .executes(FreeFlightCommands::go)))));
    }

    /** Bodies that can be travelled to: everything but belts. */
    static List<Body> destinations(StarSystem system) {
        List<Body> out = new ArrayList<>();
        // The system's own order is kept, so suggestions and the first match in find() follow it.
        for (Body b : system.bodies()) {
            if (b.kind() != BodyKind.BELT) {
                out.add(b);
            }
        }
        return out;
    }

    /** Finds a destination by id first, then by display name, ignoring case. */
    static @Nullable Body find(StarSystem system, String name) {
        // Trimming lets stray spaces from the greedy argument still match. Ids get a full pass
        // before names, so a body whose id equals another body's display name wins.
        String wanted = name.trim();
        for (Body b : destinations(system)) {
            if (b.id().equalsIgnoreCase(wanted)) {
                return b;
            }
        }
        for (Body b : destinations(system)) {
            if (b.name().equalsIgnoreCase(wanted)) {
                return b;
            }
        }
        return null;
    }

    private static CompletableFuture<Suggestions> suggest(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        StarSystem system = SystemWorld.home(context.getSource().getServer()).system();
        List<String> names = new ArrayList<>();
        for (Body b : destinations(system)) {
            names.add(b.id());
            // A name that differs from the id only in case is skipped, since find() ignores case
            // and would resolve it through the id anyway.
            if (!b.name().equalsIgnoreCase(b.id())) {
                names.add(b.name());
            }
        }
        return SharedSuggestionProvider.suggest(names, builder);
    }

    private static int go(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.level();
        // Outside a free-space level the command fails with 0 and nothing is moved.
        if (!FreeSpace.is(level)) {
            // on a planet, say where free space begins
            PlanetFrame frame = SpaceMotion.frame(level);
            if (frame != null) {
                source.sendFailure(tr("leave_first", grouped(new SpaceBands(frame).departLine())));
            } else {
                source.sendFailure(tr("free_space_only"));
            }
            return 0;
        }
        StarSystem system = SystemWorld.home(source.getServer()).system();
        String asked = StringArgumentType.getString(context, "body");
        Body body = find(system, asked);
        if (body == null) {
            source.sendFailure(tr("unknown", asked));
            return 0;
        }

        SpaceField field = FreeFlight.field(source.getServer());
        double now = SpaceClock.now(level);
        // The body comes from the home system, which is the system the shared field is built for,
        // so its id has an index in the field state at the current space time.
        int entry = field.state(now).indexOf(body.id());
        Vec3d centre = field.centre(entry, now);
        PlanetFrame frame = SpaceWorlds.get().frameOf(source.getServer(), body.id());
        // A black hole's warning distance comes first, then a loaded surface frame's depart
        // radius, then four body radii. For example, a 500-block radius with no frame gives 2000,
        // and the player arrives 6000 blocks from the centre.
        double depart = body.blackHole() != null
                ? body.blackHole().warningMetres()
                : frame != null ? FlightFrame.departRadius(frame) : body.radiusBlocks() * 4.0;
        // arrive on the sunward side of the body
        Vec3d sunward = centre.lengthSquared() > 0.0 ? centre.negate().normalise() : new Vec3d(1.0, 0.0, 0.0);
        // A body at the system origin has no sunward direction, so +x is used for it instead.
        Vec3d at = centre.add(sunward.scale(STANDOFF * depart));

        // face the body in the frame that rules the arrival point
        ViewFrame view = FlightFrame.at(
                field.state(now), now, FreeFlight.surfaces(source.getServer()), at);
        // The direction from the arrival point to the centre becomes a yaw and pitch in the frame
        // that rules that point.
        float[] look = FlightFrame.facing(view, centre.subtract(at));
        Vec3 place = FreeSpace.toLevel(at, field.scale());
        player.teleportTo(level, place.x, place.y, place.z, Set.of(), look[0], look[1], false);
        // Zeroing the velocity and sending it to the client stops any earlier motion from carrying
        // the player away from the arrival point.
        player.setDeltaMovement(Vec3.ZERO);
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
        source.sendSuccess(
                () -> tr("done", body.name(), body.id(), distance(STANDOFF * depart)), true);
        return 1;
    }

    /** Metres below ten thousand, kilometres with one decimal from there on. */
    static String distance(double blocks) {
        // For example, 9,999.6 rounds to "10,000 m" and 25,000 becomes "25.0 km". Locale.ROOT
        // keeps the comma grouping and dot decimal the same on every server.
        return blocks < 10_000
                ? grouped(blocks) + " m"
                : String.format(Locale.ROOT, "%,.1f km", blocks / 1000.0);
    }

    private static String grouped(double value) {
        return String.format(Locale.ROOT, "%,d", Math.round(value));
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("command.melnevex_portals.space.goto." + key, args);
    }
}
