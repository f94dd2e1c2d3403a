/*
 * Builds the operator-only Brigadier tree under "hardhoofportals" and runs each command against
 * the server's portal saved data, the runtime dimension manager and a planet world maker. Most
 * commands read or change the catalogued dimensions or the portal registry held by one
 * PortalWorldData instance. After a change they call PortalCommandHooks.syncToEveryone so players
 * see the new state. Each handler returns 0 after sending a failure message, and otherwise 1 or
 * the count of items it made or listed. The setup and pair commands build two endpoints, put both
 * into the registry and then link their ids.
 */
package com.melnevex.portals.command;

import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalFrames;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Player operator command surface for runtime worlds and portal definitions. */
public final class PortalCommands {

    private PortalCommands() {
    }

    /**
     * Dimension type given to every dimension that createDimension and setup make, whatever
     * generator kind was chosen.
     */
    public static final ResourceKey<DimensionType> DEFAULT_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE,
            Identifier.fromNamespaceAndPath("melnevex_portals", "pocket")
    );

    /**
     * One planet maker shared by the planet commands for terrain and climate suggestions, world
     * creation and world descriptions, and by visit for finding a world's arrival point.
     */
    private static final WorldMaker MAKER = new PlanetWorlds();

    /**
     * Applied once on the root literal, so every subcommand below it, including the nested portal
     * and planet branches, needs gamemaster-level permission.
     */
    private static final Predicate<CommandSourceStack> GAMEMASTER_OR_ABOVE =
            source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

    /**
     * Running the bare root or "list" prints the catalog, and "create <name>" with no kind makes a
     * void world. "delete <dimension>" passes force=false unless the trailing "force" literal is
     * given. The setup branch is attached both here and inside the portal branch, so "setup" and
     * "portal setup" run the same handler.
     */
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("hardhoofportals")
                .requires(GAMEMASTER_OR_ABOVE)
                .executes(PortalCommands::listDimensions)
                .then(Commands.literal("list").executes(PortalCommands::listDimensions))
                .then(Commands.literal("restore").executes(PortalCommands::restore))
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(c -> createDimension(c, GeneratorSpec.Kind.VOID))
                                .then(Commands.literal("void").executes(c -> createDimension(c, GeneratorSpec.Kind.VOID)))
                                .then(Commands.literal("flat").executes(c -> createDimension(c, GeneratorSpec.Kind.FLAT)))
                                .then(Commands.literal("noise").executes(c -> createDimension(c, GeneratorSpec.Kind.NOISE)))))
                .then(Commands.literal("adopt")
                        .then(Commands.argument("dimension", IdentifierArgument.id()).executes(PortalCommands::adopt)))
                .then(Commands.literal("info")
                        .then(Commands.argument("dimension", IdentifierArgument.id()).executes(PortalCommands::info)))
                .then(Commands.literal("delete")
                        .then(Commands.argument("dimension", IdentifierArgument.id()).executes(c -> delete(c, false))
                                .then(Commands.literal("force").executes(c -> delete(c, true)))))
                .then(setupCommand())
                .then(planetCommand())
                .then(Commands.literal("visit")
                        .then(Commands.argument("dimension", IdentifierArgument.id()).executes(PortalCommands::visit)))
                .then(Commands.literal("diag").executes(PortalCommands::diag))
                .then(portalCommands());
        event.getDispatcher().register(root);
    }

    /**
     * Builds the "portal" branch. Plain "create" makes a 2-wide, 3-tall portal; width and height
     * can each be given from 1 to 64. The createat and pair commands share one argument chain from
     * endpointArguments and read any width or height left out through optionalInt defaults.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> portalCommands() {
        return Commands.literal("portal")
                .then(Commands.literal("list").executes(PortalCommands::listPortals))
                .then(Commands.literal("create")
                        .executes(c -> createPortalHere(c, 2, 3))
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                                .executes(c -> createPortalHere(c, IntegerArgumentType.getInteger(c, "width"), 3))
                                .then(Commands.argument("height", IntegerArgumentType.integer(1, 64))
                                        .executes(c -> createPortalHere(c,
                                                IntegerArgumentType.getInteger(c, "width"),
                                                IntegerArgumentType.getInteger(c, "height"))))))
                .then(Commands.literal("createat").then(endpointArguments(PortalCommands::createPortalAt)))
                .then(Commands.literal("pair").then(endpointArguments(PortalCommands::createPair)))
                .then(Commands.literal("link")
                        .then(Commands.argument("first", IdentifierArgument.id())
                                .then(Commands.argument("second", IdentifierArgument.id())
                                        .executes(PortalCommands::linkPortals))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("portal", IdentifierArgument.id())
                                .executes(PortalCommands::removePortal)))
                .then(setupCommand());
    }

    /**
     * Builds the "planet" branch. Size runs from 1 to 1024, and trailing arguments that are left
     * out fall back to terrain "hills", climate "planet" and 30% ocean. The tall literal is
     * attached before the name argument. Terrain and climate suggestions come from MAKER, but any
     * word is accepted and checked later when the world is made.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> planetCommand() {
        return Commands.literal("planet")
                .then(tallPlanetCommand())
                .then(Commands.argument("name", StringArgumentType.word())
                        .then(Commands.argument("size", IntegerArgumentType.integer(1, 1024))
                                .executes(c -> createPlanet(c, "hills", "planet", 30))
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(MAKER.terrains(), b))
                                        .executes(c -> createPlanet(c, StringArgumentType.getString(c, "terrain"), "planet", 30))
                                        .then(Commands.argument("climate", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(MAKER.climates(), b))
                                                .executes(c -> createPlanet(c,
                                                        StringArgumentType.getString(c, "terrain"),
                                                        StringArgumentType.getString(c, "climate"), 30))
                                                .then(Commands.argument("ocean", IntegerArgumentType.integer(0, 95))
                                                        .executes(c -> createPlanet(c,
                                                                StringArgumentType.getString(c, "terrain"),
                                                                StringArgumentType.getString(c, "climate"),
                                                                IntegerArgumentType.getInteger(c, "ocean"))))))));
    }

    /** "/hardhoofportals planet tall": a planet world with a taller build height. */
    private static LiteralArgumentBuilder<CommandSourceStack> tallPlanetCommand() {
        // Unlike the normal planet command, size is optional here: it defaults to 512 and must be
        // from 128 to 1024. Ocean defaults to 70 instead of 30.
        return Commands.literal("tall")
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(c -> createTallPlanet(c, 512, "hills", "planet", 70))
                        .then(Commands.argument("size", IntegerArgumentType.integer(128, 1024))
                                .executes(c -> createTallPlanet(c, IntegerArgumentType.getInteger(c, "size"), "hills", "planet", 70))
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(MAKER.terrains(), b))
                                        .executes(c -> createTallPlanet(c, IntegerArgumentType.getInteger(c, "size"),
                                                StringArgumentType.getString(c, "terrain"), "planet", 70))
                                        .then(Commands.argument("climate", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(MAKER.climates(), b))
                                                .executes(c -> createTallPlanet(c, IntegerArgumentType.getInteger(c, "size"),
                                                        StringArgumentType.getString(c, "terrain"),
                                                        StringArgumentType.getString(c, "climate"), 70))
                                                .then(Commands.argument("ocean", IntegerArgumentType.integer(0, 95))
                                                        .executes(c -> createTallPlanet(c, IntegerArgumentType.getInteger(c, "size"),
                                                                StringArgumentType.getString(c, "terrain"),
                                                                StringArgumentType.getString(c, "climate"),
                                                                IntegerArgumentType.getInteger(c, "ocean"))))))));
    }

    /**
     * Parses terrain and climate first and stops before any world is made if either is unknown.
     * When both are unknown, only the terrain is named in the message. Creation goes through
     * PlanetWorlds.create with tall settings, and MAKER.describe is then used only to fetch the
     * values shown in the reply.
     */
    private static int createTallPlanet(CommandContext<CommandSourceStack> ctx, int size, String terrain, String climate, int ocean) {
        MinecraftServer server = ctx.getSource().getServer();
        java.util.Optional<PlanetSettings.Terrain> terrainValue = PlanetSettings.parse(PlanetSettings.Terrain.class, terrain);
        java.util.Optional<PlanetSettings.Climate> climateValue = PlanetSettings.parse(PlanetSettings.Climate.class, climate);
        if (terrainValue.isEmpty() || climateValue.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Could not make the world: unknown "
                    + (terrainValue.isEmpty() ? "terrain " + terrain : "climate " + climate)));
            return 0;
        }
        // The seed is drawn from the overworld's random source, so repeating the command with the
        // same arguments gives a different world each time.
        PlanetSettings settings = PlanetSettings.tall(
                server.overworld().getRandom().nextLong(), size, terrainValue.get(), climateValue.get(), ocean);
        Optional<ServerLevel> level = PlanetWorlds.create(
                server, StringArgumentType.getString(ctx, "name"), settings);
        // A world that was created but cannot be described is reported with the same failure as a
        // world that could not be built.
        Optional<WorldMaker.World> made = level.flatMap(l -> MAKER.describe(server, l.dimension().identifier()));
        if (made.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Could not make the world: the server could not build it; see the log"));
            return 0;
        }
        WorldMaker.World world = made.get();
        ctx.getSource().sendSuccess(() -> Component.literal("Made Tall World " + world.id()
                + ": " + size + "x" + size + " chunks, y -1536 to 1535, "
                + world.terrain() + ", " + world.climate() + " climate, " + world.ocean()
                + "% sea. Arrival " + world.arrival().toShortString()
                + ". /hardhoofportals visit " + world.id()), true);
        return 1;
    }

    /**
     * Sends name, size, terrain, climate, ocean and a random seed to MAKER.create as one request.
     * On failure the maker's problem text is shown as it is.
     */
    private static int createPlanet(CommandContext<CommandSourceStack> ctx, String terrain, String climate, int ocean) {
        MinecraftServer server = ctx.getSource().getServer();
        WorldMaker.Result<WorldMaker.World> result = MAKER.create(server, new WorldMaker.Request(
                StringArgumentType.getString(ctx, "name"),
                IntegerArgumentType.getInteger(ctx, "size"),
                terrain, climate, ocean, server.overworld().getRandom().nextLong()));
        // The value is read with orElseThrow only after ok() is confirmed.
        if (!result.ok()) {
            ctx.getSource().sendFailure(Component.literal("Could not make the world: " + result.problem()));
            return 0;
        }
        WorldMaker.World world = result.value().orElseThrow();
        ctx.getSource().sendSuccess(() -> Component.literal("Made " + world.id() + ": " + world.size()
                + "x" + world.size() + " chunks, " + world.terrain() + ", " + world.climate()
                + " climate, " + world.ocean() + "% sea. Arrival " + world.arrival().toShortString()
                + ". /hardhoofportals visit " + world.id()), true);
        return 1;
    }

    /**
     * Needs a player source; getPlayerOrException throws a syntax exception for console or
     * command-block senders. The target must both be known to MAKER and be a level the server
     * currently has loaded.
     */
    private static int visit(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        Identifier id = IdentifierArgument.getId(ctx, "dimension");
        java.util.Optional<WorldMaker.World> world = MAKER.describe(server, id);
        // The identifier is turned into a level key through RuntimeDimensionManager.levelKey, and
        // that key is looked up in the server's loaded-world map.
        ServerLevel level = server.forgeGetWorldMap().get(RuntimeDimensionManager.levelKey(id));
        if (world.isEmpty() || level == null) {
            ctx.getSource().sendFailure(Component.literal(id + " is not a made world"));
            return 0;
        }
        BlockPos base = world.get().arrival();
        // Loads the arrival chunk before reading the heightmap, so the surface height comes from
        // real terrain data.
        level.getChunk(base);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                base.getX(), base.getZ());
        // The player lands on the highest motion-blocking block at the arrival column, centred in
        // the block by the +0.5 offsets. The empty relative set makes every coordinate absolute,
        // and the current yaw and pitch are kept.
        player.teleportTo(level, base.getX() + 0.5, y, base.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), true);
        return 1;
    }

    /**
     * Without a name argument the dimension is named "pocket", which sanitise keeps, giving ids
     * such as melnevex_portals:pocket_3 for ordinal 3.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> setupCommand() {
        return Commands.literal("setup")
                .executes(ctx -> setup(ctx, "pocket"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(ctx -> setup(ctx, StringArgumentType.getString(ctx, "name"))));
    }

    /**
     * The same action runs at three depths, with facing, with width, or with width and height, so
     * handlers must not assume that width or height exists in the context.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Identifier> endpointArguments(Command<CommandSourceStack> action) {
        return Commands.argument("dimension", IdentifierArgument.id())
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("facing", StringArgumentType.word())
                                .executes(action)
                                .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                                        .executes(action)
                                        .then(Commands.argument("height", IntegerArgumentType.integer(1, 64))
                                                .executes(action)))));
    }

    /**
     * Prints the catalog in creation order, then every loaded level the catalog does not cover,
     * tagged as external. The set holds each key once, so a catalogued dimension that is also
     * loaded is listed only in the first loop. The result counts both groups: 3 catalog entries
     * plus 2 extra loaded levels returns 5.
     */
    private static int listDimensions(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        List<DimensionDefinition> all = worldData(server).catalog().byCreationOrder();
        ctx.getSource().sendSuccess(() -> Component.literal("Hard Hoof catalog (" + all.size() + ")"), false);
        Set<ResourceKey<Level>> described = new HashSet<>();
        for (DimensionDefinition def : all) {
            described.add(def.levelKey());
            boolean loaded = server.forgeGetWorldMap().containsKey(def.levelKey());
            ctx.getSource().sendSuccess(() -> Component.literal(" - " + def.id()
                    + " [" + def.ownership().name().toLowerCase(Locale.ROOT)
                    + "/" + def.generator().kind().name().toLowerCase(Locale.ROOT) + "] "
                    + (loaded ? "loaded" : "not loaded")), false);
        }
        // described.add returns false for keys already listed, so this loop prints only loaded
        // levels that are not in the catalog.
        for (Map.Entry<ResourceKey<Level>, ServerLevel> entry : server.forgeGetWorldMap().entrySet()) {
            if (described.add(entry.getKey())) {
                ctx.getSource().sendSuccess(() -> Component.literal(" - " + entry.getKey().identifier()
                        + " [external/not adopted] loaded"), false);
            }
        }
        return described.size();
    }

    /** Restores the catalogued dimensions on operator request. */
    private static int restore(CommandContext<CommandSourceStack> ctx) {
        // The number of restored dimensions is both the reply text and the command's result.
        int restored = PortalCommandHooks.manager().restoreFromCatalog(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.literal("Restored " + restored + " dimension(s)"), true);
        return restored;
    }

    private static int diag(CommandContext<CommandSourceStack> ctx) {
        // Each line of the diagnostics text becomes its own chat message, since one literal
        // component would not split at the newlines.
        for (String line : PortalCommandHooks.clientDiagnostics().split("\n")) {
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /**
     * Takes a new ordinal from the catalog before building the id, and appends it to the cleaned
     * name. For example "My World!" with ordinal 7 becomes melnevex_portals:myworld_7. The ordinal
     * is taken even if creation fails later.
     */
    private static int createDimension(CommandContext<CommandSourceStack> ctx, GeneratorSpec.Kind kind) {
        MinecraftServer server = ctx.getSource().getServer();
        PortalWorldData data = worldData(server);
        int ordinal = data.catalog().allocateOrdinal();
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals",
                sanitise(StringArgumentType.getString(ctx, "name")) + "_" + ordinal);
        // Every generator is seeded with the id's hashCode, so the seed follows from the id
        // string.
        GeneratorSpec generator = switch (kind) {
            case VOID -> GeneratorSpec.voidWorld(id.hashCode());
            case FLAT -> GeneratorSpec.flat(id.hashCode());
            case NOISE -> GeneratorSpec.noise(id.hashCode(), java.util.Optional.empty());
            default -> throw new IllegalArgumentException("unsupported player dimension kind " + kind);
        };
        DimensionDefinition definition = new DimensionDefinition(id, DEFAULT_TYPE, generator, ordinal);
        java.util.Optional<ServerLevel> level = PortalCommandHooks.manager().createAndRecord(server, definition);
        if (level.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Could not create " + id));
            return 0;
        }
        // Players are synced only after the manager reports that the level exists; the failure
        // path above returns without a sync.
        PortalCommandHooks.syncToEveryone(server);
        ctx.getSource().sendSuccess(() -> Component.literal("Created " + id + " (" + kind + ")"), true);
        return 1;
    }

    /**
     * Finds a clear, floored spot ahead of the player, makes a new void dimension, builds a stone
     * landing in it and links a 2x3 portal in each world. The steps stop in this order: no source
     * spot means nothing is created. A new dimension whose landing area is not empty is kept, and
     * players are synced, but no blocks or portals are placed. Returns 2 for the two endpoints it
     * made.
     */
    private static int setup(CommandContext<CommandSourceStack> ctx, String requestedName) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel sourceLevel = player.level();
        Direction facing = player.getDirection();
        // The source portal is given the facing opposite to the player's, so it faces back toward
        // the player who ran the command.
        Direction entryFacing = facing.getOpposite();
        PortalWorldData data = worldData(ctx.getSource().getServer());
        // Candidates are tried in the order sourceCandidates gives them, and the first that is
        // both a clear, supported doorway and free of overlap with existing portals in this level
        // wins.
        java.util.Optional<BlockPos> sourceBottom = PortalSetupPlacement.sourceCandidates(BlockPos.containing(player.position()), facing).stream()
                .filter(candidate -> isClearSupportedDoorway(sourceLevel, candidate, entryFacing))
                .filter(candidate -> doesNotOverlapPortal(data.portals(), sourceLevel, candidate, entryFacing))
                .findFirst();
        if (sourceBottom.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("No clear, solid-floor portal location was found 2-8 blocks ahead of you"));
            return 0;
        }

        MinecraftServer server = ctx.getSource().getServer();
        // The ordinal is taken only after a source spot has been found, so a failed search uses
        // none.
        int ordinal = data.catalog().allocateOrdinal();
        Identifier dimensionId = Identifier.fromNamespaceAndPath(
                "melnevex_portals", sanitise(requestedName) + "_" + ordinal);
        DimensionDefinition definition = new DimensionDefinition(
                dimensionId, DEFAULT_TYPE, GeneratorSpec.voidWorld(dimensionId.hashCode()), ordinal);
        java.util.Optional<ServerLevel> level = PortalCommandHooks.manager().createAndRecord(server, definition);
        if (level.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Could not create pocket dimension " + dimensionId));
            return 0;
        }

        ServerLevel destination = level.get();
        // The destination portal always sits at the fixed spot from destinationBottomCenter,
        // facing the player's original direction.
        BlockPos destinationBottom = PortalSetupPlacement.destinationBottomCenter();
        Direction destinationFacing = facing;
        // Checked before any block is set, so a crowded area leaves the new dimension untouched.
        if (!canBuildDestination(destination, destinationBottom, destinationFacing)) {
            ctx.getSource()
                    .sendFailure(Component.literal("Created " + dimensionId + ", but its setup area was not empty; no blocks or portals were placed"));
            PortalCommandHooks.syncToEveryone(server);
            return 0;
        }
        // The platform is placed before the endpoints are registered.
        for (BlockPos support : PortalSetupPlacement.destinationPlatformCells()) {
            destination.setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
        }
        PortalEndpoint sourceEndpoint = endpoint(data.portals(), sourceLevel, sourceBottom.get(), entryFacing, 2, 3);
        PortalEndpoint destinationEndpoint = endpoint(data.portals(), destination, destinationBottom, destinationFacing, 2, 3);
        // Both endpoints are put into the registry before link is called with their ids, and touch
        // follows the registry changes.
        data.portals().put(sourceEndpoint);
        data.portals().put(destinationEndpoint);
        data.portals().link(sourceEndpoint.id(), destinationEndpoint.id());
        data.touch();
        PortalCommandHooks.syncToEveryone(server);

        ctx.getSource().sendSuccess(() -> Component.literal("Portal ready: " + sourceEndpoint.id() + " <-> "
                + destinationEndpoint.id() + " in " + dimensionId + ". Source at "
                + sourceBottom.get().toShortString() + "; destination at "
                + destinationBottom.toShortString()
                + " on a 17x17 stone landing. Wait for the destination to appear, then walk through; turn around to return."), true);
        return 2;
    }

    /**
     * A spot is rejected if any clearance cell is outside build height or the world border or is
     * not air. It is also rejected if any approach floor cell is out of bounds or lacks a sturdy
     * upward face.
     */
    private static boolean isClearSupportedDoorway(ServerLevel level, BlockPos center, Direction facing) {
        for (BlockPos cell : PortalSetupPlacement.clearanceCells(center, facing)) {
            if (!isUsablePosition(level, cell) || !level.getBlockState(cell).isAir()) {
                return false;
            }
        }
        for (BlockPos support : PortalSetupPlacement.approachFloorCells(center, facing)) {
            if (!isUsablePosition(level, support)
                    || !level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests a 2x3 upright frame, the size setup builds, only against endpoints in the same
     * dimension as the level.
     */
    private static boolean doesNotOverlapPortal(PortalRegistry registry, ServerLevel level, BlockPos center, Direction facing) {
        PortalFrame candidate = PortalFrames.uprightAt(center, facing, 2.0, 3.0);
        return registry.in(level.dimension()).stream().noneMatch(existing ->
                com.melnevex.portals.portal.PortalFrames.overlapping(existing.frame(), candidate));
    }

    /**
     * Every landing platform cell and every doorway clearance cell must be inside bounds and air.
     * Unlike isClearSupportedDoorway, no floor check is made, because the platform cells are
     * themselves required to be empty.
     */
    private static boolean canBuildDestination(ServerLevel level, BlockPos center, Direction facing) {
        for (BlockPos support : PortalSetupPlacement.destinationPlatformCells()) {
            if (!isUsablePosition(level, support) || !level.getBlockState(support).isAir()) {
                return false;
            }
        }
        for (BlockPos cell : PortalSetupPlacement.clearanceCells(center, facing)) {
            if (!isUsablePosition(level, cell) || !level.getBlockState(cell).isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A position is usable only when it is inside the level's build height and also within its
     * world border.
     */
    private static boolean isUsablePosition(ServerLevel level, BlockPos position) {
        return level.isInsideBuildHeight(position) && level.getWorldBorder().isWithinBounds(position);
    }

    /**
     * Hands the identifier to the manager, which records a loaded dimension as externally owned.
     * An empty result is reported as no loaded dimension with that name.
     */
    private static int adopt(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        Identifier id = IdentifierArgument.getId(ctx, "dimension");
        java.util.Optional<DimensionDefinition> adopted =
                PortalCommandHooks.manager().adoptAndRecord(server, id);
        if (adopted.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("No loaded dimension named " + id));
            return 0;
        }
        PortalCommandHooks.syncToEveryone(server);
        ctx.getSource().sendSuccess(() -> Component.literal("Adopted " + id + " as externally owned"), true);
        return 1;
    }

    /**
     * Reads only from the catalog, so a loaded dimension that was never adopted is reported as not
     * in the catalog.
     */
    private static int info(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        Identifier id = IdentifierArgument.getId(ctx, "dimension");
        java.util.Optional<DimensionDefinition> found = worldData(server).catalog().get(id);
        if (found.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal(id + " is not in the catalog"));
            return 0;
        }
        DimensionDefinition definition = found.get();
        // May be null when the catalogued dimension is not loaded; the reply then shows loaded
        // false and leaves out the player count.
        ServerLevel level = server.forgeGetWorldMap().get(definition.levelKey());
        ctx.getSource().sendSuccess(() -> Component.literal(definition.id()
                + " - type " + definition.type().identifier()
                + ", ownership " + definition.ownership()
                + ", generator " + definition.generator().kind()
                + ", ordinal " + definition.ordinal()
                + ", loaded " + (level != null)
                + (level == null ? "" : ", players " + level.players().size())), false);
        return 1;
    }

    /**
     * The manager answers with a refusal reason, or with empty when it went ahead, so a present
     * value means nothing was deleted. The force flag is passed through unchanged.
     */
    private static int delete(CommandContext<CommandSourceStack> ctx, boolean force) {
        MinecraftServer server = ctx.getSource().getServer();
        Identifier id = IdentifierArgument.getId(ctx, "dimension");
        java.util.Optional<String> refusal =
                PortalCommandHooks.manager().delete(server, id, force);
        if (refusal.isPresent()) {
            ctx.getSource().sendFailure(Component.literal("Refused: " + refusal.get()));
            return 0;
        }
        PortalCommandHooks.syncToEveryone(server);
        ctx.getSource().sendSuccess(() -> Component.literal("Unloaded " + id
                + " and removed it from the catalog; save files were kept"), true);
        return 1;
    }

    /**
     * Lists every endpoint with its dimension, frame centre and link target, or [unlinked]. The
     * result is the number of endpoints.
     */
    private static int listPortals(CommandContext<CommandSourceStack> ctx) {
        List<PortalEndpoint> endpoints = worldData(ctx.getSource().getServer()).portals().all();
        ctx.getSource().sendSuccess(() -> Component.literal("Portal endpoints (" + endpoints.size() + ")"), false);
        for (PortalEndpoint endpoint : endpoints) {
            ctx.getSource().sendSuccess(() -> Component.literal(" - " + endpoint.id()
                    + " in " + endpoint.dimension().identifier()
                    + " at " + format(endpoint.frame().center())
                    + endpoint.link().map(id -> " -> " + id).orElse(" [unlinked]")), false);
        }
        return endpoints.size();
    }

    /**
     * Places one unlinked endpoint two blocks ahead of the player, facing back toward them. Needs
     * a player source.
     */
    private static int createPortalHere(CommandContext<CommandSourceStack> ctx, int width, int height)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Direction facing = player.getDirection();
        // The block position containing the player is moved two blocks along their horizontal
        // facing.
        BlockPos position = BlockPos.containing(player.position()).relative(facing, 2);
        return addEndpoint(ctx, player.level(), position, facing.getOpposite(), width, height);
    }

    /**
     * Both helpers send their own failure message before returning null, so this handler only has
     * to return 0.
     */
    private static int createPortalAt(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = destinationLevel(ctx);
        Direction facing = facing(ctx);
        if (level == null || facing == null) return 0;
        return addEndpoint(ctx, level, BlockPosArgument.getBlockPos(ctx, "pos"), facing,
                optionalInt(ctx, "width", 2), optionalInt(ctx, "height", 3));
    }

    /**
     * Resolves and checks the destination before reading the player, so a bad dimension or facing
     * fails first. Both portals share one width and height. The source is placed two blocks ahead
     * of the player, as in createPortalHere, and both endpoints are put into the registry before
     * they are linked.
     */
    private static int createPair(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerLevel destinationLevel = destinationLevel(ctx);
        Direction destinationFacing = facing(ctx);
        if (destinationLevel == null || destinationFacing == null) return 0;
        int width = optionalInt(ctx, "width", 2);
        int height = optionalInt(ctx, "height", 3);
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Direction facing = player.getDirection();
        PortalWorldData data = worldData(ctx.getSource().getServer());
        PortalEndpoint source = endpoint(data.portals(), player.level(),
                BlockPos.containing(player.position()).relative(facing, 2), facing.getOpposite(), width, height);
        PortalEndpoint destination = endpoint(data.portals(), destinationLevel,
                BlockPosArgument.getBlockPos(ctx, "pos"), destinationFacing, width, height);
        data.portals().put(source);
        data.portals().put(destination);
        data.portals().link(source.id(), destination.id());
        data.touch();
        PortalCommandHooks.syncToEveryone(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Created linked portal pair " + source.id() + " <-> " + destination.id()), true);
        return 2;
    }

    private static int linkPortals(CommandContext<CommandSourceStack> ctx) {
        PortalWorldData data = worldData(ctx.getSource().getServer());
        Identifier first = IdentifierArgument.getId(ctx, "first");
        Identifier second = IdentifierArgument.getId(ctx, "second");
        // Fails when either id is unknown, or when both arguments name the same endpoint.
        if (data.portals().get(first).isEmpty() || data.portals().get(second).isEmpty() || first.equals(second)) {
            ctx.getSource().sendFailure(Component.literal("Both distinct portal ids must exist"));
            return 0;
        }
        // Both ids are unlinked before the new link is made, so link receives two endpoints that
        // have just been unlinked.
        data.portals().unlink(first);
        data.portals().unlink(second);
        data.portals().link(first, second);
        data.touch();
        PortalCommandHooks.syncToEveryone(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.literal("Linked " + first + " <-> " + second), true);
        return 1;
    }

    /**
     * The Optional returned by remove tells apart a removed endpoint from an unknown id; touch and
     * sync run only after a removal.
     */
    private static int removePortal(CommandContext<CommandSourceStack> ctx) {
        PortalWorldData data = worldData(ctx.getSource().getServer());
        Identifier id = IdentifierArgument.getId(ctx, "portal");
        if (data.portals().remove(id).isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Unknown portal " + id));
            return 0;
        }
        data.touch();
        PortalCommandHooks.syncToEveryone(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.literal("Removed portal " + id), true);
        return 1;
    }

    /**
     * Registers one new unlinked endpoint and then touches the data and syncs players, in the same
     * order as the pair and setup paths.
     */
    private static int addEndpoint(CommandContext<CommandSourceStack> ctx, ServerLevel level, BlockPos position,
                                   Direction facing, int width, int height) {
        PortalWorldData data = worldData(ctx.getSource().getServer());
        PortalEndpoint endpoint = endpoint(data.portals(), level, position, facing, width, height);
        data.portals().put(endpoint);
        data.touch();
        PortalCommandHooks.syncToEveryone(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.literal("Created portal " + endpoint.id()
                + " in " + level.dimension().identifier()
                + " at " + format(endpoint.frame().center())), true);
        return 1;
    }

    /**
     * Builds the frame from the given bottom position, facing and size, and takes a new id from
     * the registry each time it is called. The endpoint starts with no link.
     */
    private static PortalEndpoint endpoint(PortalRegistry registry, ServerLevel level, BlockPos position,
                                           Direction facing, int width, int height) {
        PortalFrame frame = PortalFrames.uprightAt(position, facing, width, height);
        return new PortalEndpoint(registry.allocateId(), level.dimension(), frame, java.util.Optional.empty(), true);
    }

    /**
     * A loaded level is used as it is. Otherwise the manager is asked to load the identifier.
     * Returns null with a failure already sent when neither works, so callers must check for null.
     */
    private static ServerLevel destinationLevel(CommandContext<CommandSourceStack> ctx) {
        Identifier id = IdentifierArgument.getId(ctx, "dimension");
        MinecraftServer server = ctx.getSource().getServer();
        ServerLevel level = server.forgeGetWorldMap().get(RuntimeDimensionManager.levelKey(id));
        if (level != null) return level;
        java.util.Optional<ServerLevel> restored =
                PortalCommandHooks.manager().ensureLoaded(server, id);
        if (restored.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal(
                    "Dimension " + id + " is not loaded or runtime-owned"));
        }
        return restored.orElse(null);
    }

    /**
     * Direction.byName returns null for names it does not know, and up and down are rejected
     * because their axis is vertical, so only the four compass directions pass.
     */
    private static Direction facing(CommandContext<CommandSourceStack> ctx) {
        Direction facing = Direction.byName(StringArgumentType.getString(ctx, "facing"));
        if (facing == null || !facing.getAxis().isHorizontal()) {
            ctx.getSource().sendFailure(Component.literal("Facing must be north, south, east, or west"));
            return null;
        }
        return facing;
    }

    /**
     * Brigadier throws IllegalArgumentException when asked for an argument the parsed command did
     * not include, which happens on the shorter endpointArguments paths; the fallback is used in
     * that case.
     */
    private static int optionalInt(CommandContext<CommandSourceStack> ctx, String name, int fallback) {
        try {
            return IntegerArgumentType.getInteger(ctx, name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Gets the server's portal saved data, creating it on first use. All handlers here read and
     * change this one shared instance.
     */
    private static PortalWorldData worldData(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
    }

    /**
     * Lower-cases with the root locale, then keeps only a-z, 0-9 and underscore. For example
     * "Deep-Space 9" becomes "deepspace9". A name with nothing left, such as "!!!", becomes
     * "world".
     */
    private static String sanitise(String name) {
        StringBuilder out = new StringBuilder();
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') out.append(c);
        }
        return out.isEmpty() ? "world" : out.toString();
    }

    /**
     * Uses the root locale so the decimal separator is always a point; for example a centre at x
     * 10.5, y 64, z -3.25 prints as "10.5 64.0 -3.3".
     */
    private static String format(Vec3d point) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", point.x(), point.y(), point.z());
    }
}
