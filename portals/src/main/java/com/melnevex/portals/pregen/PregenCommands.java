/*
 * Builds the /melnevex command tree, with a pregen branch per dimension and a genahead switch,
 * both limited to admins. Each subcommand becomes a call on the shared pregenerator or gen-ahead
 * service obtained from Pregen. Status, list, pause, resume and cancel look up the job for a
 * dimension and report progress as a one-decimal percentage. start puts a request through a fixed
 * chain of checks before launching it: no active job, a loadable dimension, an available plan,
 * enough disk space, then confirmation. Failures and pending confirmations return 0.
 */
package com.melnevex.portals.pregen;

import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.PortalWorldData;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /melnevex pregen ...} and {@code /melnevex genahead ...}. */
public final class PregenCommands {
    /**
     * Both branches use this predicate through requires, so non-admins can neither run nor see the
     * pregen and genahead subcommands.
     */
    private static final Predicate<CommandSourceStack> ADMIN =
            source -> source.permissions().hasPermission(Permissions.COMMANDS_ADMIN);

    /** A request of at least this many bytes is confirmed once, not run outright. */
    static final double CONFIRM_BYTES = 1024 * 1024 * 1024;

    private PregenCommands() {}

    public static void register(RegisterCommandsEvent event) {
        // Tab completion draws on dimensions(). A start without a radius passes -1, which the
        // confirm prompt later treats as no radius given. The radius itself is limited to 0
        // through 4096, and the confirm literal is the only way to pass confirm as true.
        var dimension = Commands.argument("dimension", IdentifierArgument.id())
                .suggests((c, b) -> SharedSuggestionProvider.suggestResource(
                        dimensions(c.getSource().getServer()), b))
                .executes(c -> status(c, id(c)))
                // status is also what bare `/melnevex pregen <id>` is shorthand for.
                .then(Commands.literal("status").executes(c -> status(c, id(c))))
                .then(Commands.literal("start")
                        .executes(c -> start(c, -1, false))
                        .then(Commands.literal("confirm").executes(c -> start(c, -1, true)))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, 4096))
                                .executes(c -> start(c, IntegerArgumentType.getInteger(c, "radius"), false))
                                .then(Commands.literal("confirm")
                                        .executes(c -> start(c, IntegerArgumentType.getInteger(c, "radius"), true)))))
                .then(Commands.literal("pause").executes(PregenCommands::pause))
                .then(Commands.literal("resume").executes(PregenCommands::resume))
                .then(Commands.literal("cancel").executes(PregenCommands::cancel));

        // A bare /melnevex pregen lists every known job instead of naming a dimension.
        var pregen = Commands.literal("pregen")
                .requires(ADMIN)
                .executes(PregenCommands::list)
                .then(dimension);
        var ahead = Commands.literal("genahead")
                .requires(ADMIN)
                .executes(PregenCommands::aheadStatus)
                .then(Commands.literal("on").executes(c -> aheadSet(c, true)))
                .then(Commands.literal("off").executes(c -> aheadSet(c, false)));

        // The melnevex root has neither requires nor executes of its own, so it only groups the
        // two branches.
        event.getDispatcher().register(Commands.literal("melnevex")
                .then(pregen)
                .then(ahead));
    }

    private static Identifier id(CommandContext<CommandSourceStack> c) {
        return IdentifierArgument.getId(c, "dimension");
    }

    /**
     * The set is the union of loaded levels and catalogued portal dimensions. LinkedHashSet
     * removes duplicates while keeping the order: loaded levels first, then any not-yet-loaded
     * ones in creation order.
     */
    private static Set<Identifier> dimensions(MinecraftServer server) {
        Set<Identifier> out = new LinkedHashSet<>();
        for (ServerLevel level : server.getAllLevels()) out.add(level.dimension().identifier());
        for (DimensionDefinition definition : server.getDataStorage()
                .computeIfAbsent(PortalWorldData.TYPE).catalog().byCreationOrder()) {
            out.add(definition.levelKey().identifier());
        }
        return out;
    }

    /**
     * The command result is the number of jobs listed, with 0 when there are none, and jobs are
     * shown in the map's iteration order.
     */
    private static int list(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        Map<Identifier, PregenJob> jobs = Pregenerator.data(server).jobs();
        if (jobs.isEmpty()) {
            c.getSource().sendSuccess(() -> Component.translatable("melnevex_portals.pregen.none"), false);
            return 0;
        }
        for (PregenJob job : jobs.values()) describe(c.getSource(), job);
        return jobs.size();
    }

    private static int status(CommandContext<CommandSourceStack> c, Identifier id) {
        PregenJob job = Pregen.pregenerator().job(c.getSource().getServer(), id);
        if (job == null) {
            c.getSource().sendFailure(Component.translatable("melnevex_portals.pregen.no_run", id.toString()));
            return 0;
        }
        describe(c.getSource(), job);
        return 1;
    }

    /**
     * One status line is always sent. The ETA line is added only for RUNNING jobs, with the rate
     * shown without decimals and "?" in place of a negative secondsLeft.
     */
    private static void describe(CommandSourceStack source, PregenJob job) {
        Pregenerator p = Pregen.pregenerator();
        double pct = p.progress(job);
        Component state = Component.translatable("melnevex_portals.pregen.state."
                + job.state().name().toLowerCase(Locale.ROOT));
        source.sendSuccess(() -> Component.translatable("melnevex_portals.pregen.status",
                job.dimension().toString(), state, fmt(pct),
                job.total(), job.generated(), job.skipped(), job.failed()), false);
        if (job.state() == PregenJob.State.RUNNING) {
            double left = p.secondsLeft(job);
            source.sendSuccess(() -> Component.translatable("melnevex_portals.pregen.eta",
                    String.format(Locale.ROOT, "%.0f", p.rate(job.dimension())),
                    left < 0 ? "?" : Pregenerator.duration(left)), false);
        }
    }

    /**
     * A DONE job does not block a new start for the same dimension; any other state does. Disk
     * space is checked before confirmation, so a request larger than the free space fails even
     * when confirm is given.
     */
    private static int start(CommandContext<CommandSourceStack> c, int radius, boolean confirm) {
        CommandSourceStack source = c.getSource();
        MinecraftServer server = source.getServer();
        Identifier id = id(c);

        PregenJob existing = Pregen.pregenerator().job(server, id);
        if (existing != null && existing.state() != PregenJob.State.DONE) {
            source.sendFailure(Component.translatable("melnevex_portals.pregen.already", id.toString(),
                    Component.translatable("melnevex_portals.pregen.state."
                            + existing.state().name().toLowerCase(Locale.ROOT))));
            return 0;
        }

        // This is read before load so that the loaded notice is sent only when this command
        // actually brought the dimension up.
        boolean wasLoaded = server.getLevel(ResourceKey.create(Registries.DIMENSION, id)) != null;
        ServerLevel level = Pregenerator.load(server, id);
        if (level == null) {
            source.sendFailure(Component.translatable("melnevex_portals.pregen.unknown_dimension", id.toString()));
            return 0;
        }
        if (!wasLoaded) {
            source.sendSuccess(() -> Component.translatable("melnevex_portals.pregen.loaded", id.toString()), true);
        }

        // An empty plan, for example when no radius was given and the dimension offers no default
        // area, asks the user for a radius.
        Pregenerator.Plan plan = Pregenerator.plan(level, radius).orElse(null);
        if (plan == null) {
            source.sendFailure(Component.translatable("melnevex_portals.pregen.radius_needed", id.toString()));
            return 0;
        }

        // If the file store cannot be read, free becomes -1. The estimate then shows "?" and the
        // space check below is skipped.
        long free;
        try {
            free = Files.getFileStore(server.getWorldPath(LevelResource.ROOT)).getUsableSpace();
        } catch (IOException | RuntimeException e) {
            free = -1;
        }
        String freeText = free < 0 ? "?" : Pregenerator.size(free);

        // Area extents are inclusive, so lowX -2 and highX 5 report a width of 8.
        Component what = plan.tile() != null
                ? Component.translatable("melnevex_portals.pregen.what.tile",
                plan.area().highX() - plan.area().lowX() + 1,
                plan.area().highZ() - plan.area().lowZ() + 1,
                plan.tile().chunksX(), plan.tile().chunksZ())
                : Component.translatable("melnevex_portals.pregen.what.radius", radius);
        source.sendSuccess(() -> Component.translatable("melnevex_portals.pregen.estimate",
                id.toString(), what, plan.chunks(), Pregenerator.size(plan.bytes()),
                Pregenerator.duration(plan.seconds()), freeText), false);

        if (free >= 0 && plan.bytes() > free) {
            source.sendFailure(Component.translatable("melnevex_portals.pregen.no_space",
                    Pregenerator.size(plan.bytes()), freeText));
            return 0;
        }

        // Whole-planet runs and runs of at least one GiB need confirmation. The reply echoes the
        // exact command to repeat, for example "/melnevex pregen a:b start 300 confirm", or
        // "/melnevex pregen a:b start confirm" when the radius was -1.
        if ((plan.wholePlanet() || plan.bytes() >= CONFIRM_BYTES) && !confirm) {
            String again = "/melnevex pregen " + id + " start"
                    + (radius >= 0 ? " " + radius : "") + " confirm";
            source.sendSuccess(() -> Component.translatable("melnevex_portals.pregen.confirm", again), false);
            return 0;
        }

        Entity entity = source.getEntity();
        // The owner UUID is null when the source has no entity, as with the server console.
        Pregen.pregenerator().start(plan, entity == null ? null : entity.getUUID());
        source.sendSuccess(() -> Component.translatable("melnevex_portals.pregen.started",
                id.toString(), plan.chunks(), new ChunkPos(plan.centerX(), plan.centerZ()).toString()), true);
        return 1;
    }

    private static int pause(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        Identifier id = id(c);
        if (!Pregen.pregenerator().pause(server, id)) {
            c.getSource().sendFailure(Component.translatable("melnevex_portals.pregen.not_running", id.toString()));
            return 0;
        }
        // The job is fetched again after pause succeeded, so the reported percentage is the
        // progress at the moment of pausing.
        PregenJob job = Pregen.pregenerator().job(server, id);
        c.getSource().sendSuccess(() -> Component.translatable("melnevex_portals.pregen.paused",
                id.toString(), fmt(Pregen.pregenerator().progress(job))), true);
        return 1;
    }

    private static int resume(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        Identifier id = id(c);
        Optional<String> problem = Pregen.pregenerator().resume(server, id);
        if (problem.isPresent()) {
            // Only the problem strings "none" and "missing" get their own messages; any other
            // problem is reported as not paused.
            String key = switch (problem.get()) {
                case "none" -> "melnevex_portals.pregen.no_run";
                case "missing" -> "melnevex_portals.pregen.unknown_dimension";
                default -> "melnevex_portals.pregen.not_paused";
            };
            c.getSource().sendFailure(Component.translatable(key, id.toString()));
            return 0;
        }
        PregenJob job = Pregen.pregenerator().job(server, id);
        c.getSource().sendSuccess(() -> Component.translatable("melnevex_portals.pregen.resumed",
                id.toString(), fmt(Pregen.pregenerator().progress(job))), true);
        return 1;
    }

    private static int cancel(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        Identifier id = id(c);
        PregenJob job = Pregen.pregenerator().job(server, id);
        // Progress is captured before cancel runs, so the reply shows how far the job had got. A
        // missing job counts as 0.
        double pct = job == null ? 0 : Pregen.pregenerator().progress(job);
        if (!Pregen.pregenerator().cancel(server, id)) {
            c.getSource().sendFailure(Component.translatable("melnevex_portals.pregen.no_run", id.toString()));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.translatable("melnevex_portals.pregen.cancelled",
                id.toString(), fmt(pct)), true);
        return 1;
    }

    /**
     * One summary line is followed by one line per track that has both a lane and a level. A level
     * that is no longer loaded is shown as "?", and readiness, a fraction, is printed as a
     * percentage (0.5 becomes 50.0). The command result is the fast-mover count.
     */
    private static int aheadStatus(CommandContext<CommandSourceStack> c) {
        GenAhead.Service ahead = Pregen.ahead();
        var forge = Pregen.forge();
        GenBudget budget = forge.budget();
        Component state = Component.translatable(ahead.enabled()
                ? "melnevex_portals.genahead.on" : "melnevex_portals.genahead.off");
        // The cost figure is the sum of the gen-ahead service's cost and the forge's own tick
        // cost, printed with two decimals.
        c.getSource().sendSuccess(() -> Component.translatable("melnevex_portals.genahead.status",
                state, ahead.fastMovers(), forge.inFlightTotal(), budget.target(),
                fmt(budget.meanMs()), String.format(Locale.ROOT, "%.0f", forge.latencyMs()),
                String.format(Locale.ROOT, "%.2f",
                        ahead.costMs() + forge.tickCostMs())), false);
        MinecraftServer server = c.getSource().getServer();
        for (GenAhead.Track track : ahead.tracks()) {
            if (track.lane == null || track.level == null) continue;
            ServerLevel level = server.getLevel(track.level);
            double ready = track.readiness(forge, server.getTickCount());
            c.getSource().sendSuccess(() -> Component.translatable("melnevex_portals.genahead.mover",
                    track.name, level == null ? "?" : level.dimension().identifier().toString(),
                    fmt(track.speed()), fmt(ready * 100),
                    track.lane == null ? 0 : track.lane.stripSize()), false);
        }
        return ahead.fastMovers();
    }

    /**
     * The persisted flag is written as well as the live service, because Pregen restores the
     * service from that flag at server start, so the choice survives a restart.
     */
    private static int aheadSet(CommandContext<CommandSourceStack> c, boolean on) {
        Pregenerator.data(c.getSource().getServer()).setGenAhead(on);
        Pregen.ahead().setEnabled(on);
        c.getSource().sendSuccess(() -> Component.translatable("melnevex_portals.genahead.set",
                Component.translatable(on ? "melnevex_portals.genahead.on" : "melnevex_portals.genahead.off")), true);
        return 1;
    }

    /**
     * Locale.ROOT keeps the dot as decimal separator whatever the server's locale, so 42.345
     * always prints as 42.3.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
