package com.melnevex.portals.dim.planet;

import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalFrames;
import com.melnevex.portals.portal.PortalRegistry;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The {@link WorldMaker} for this mod: builds planet worlds, describes and lists
 * them, and opens and closes doorways into them. It holds the four planet
 * dimension types and the four matching world presets.
 */
public final class PlanetWorlds implements WorldMaker {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The dimension type for a standard planet, and its three alternative building
     * heights. A world built against one stays on it.
     */
    public static final ResourceKey<DimensionType> PLANET_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Identifier.fromNamespaceAndPath("melnevex_portals", "planet"));
    public static final ResourceKey<DimensionType> PLANET_TALL_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Identifier.fromNamespaceAndPath("melnevex_portals", "planet_tall"));
    public static final ResourceKey<DimensionType> PLANET_COMPACT_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Identifier.fromNamespaceAndPath("melnevex_portals", "planet_compact"));
    public static final ResourceKey<DimensionType> PLANET_DEEP_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Identifier.fromNamespaceAndPath("melnevex_portals", "planet_deep"));

    /**
     * The dimension type a planet of these settings belongs to: the standard one
     * unless the planet is tall, and then the one matching its layout.
     */
    public static ResourceKey<DimensionType> typeFor(PlanetSettings settings) {
        if (!settings.isTall()) {
            return PLANET_TYPE;
        }
        return switch (settings.layout()) {
            case COMPACT -> PLANET_COMPACT_TYPE;
            case DEEP -> PLANET_DEEP_TYPE;
            case TALL -> PLANET_TALL_TYPE;
        };
    }

    /** The world preset for a standard planet. */
    public static final ResourceKey<WorldPreset> WORLD_TYPE = ResourceKey.create(
            Registries.WORLD_PRESET, Identifier.fromNamespaceAndPath("melnevex_portals", "planet"));

    // The same world at each of the other heights.
    public static final ResourceKey<WorldPreset> TALL_WORLD_TYPE = ResourceKey.create(
            Registries.WORLD_PRESET, Identifier.fromNamespaceAndPath("melnevex_portals", "planet_tall"));
    public static final ResourceKey<WorldPreset> COMPACT_WORLD_TYPE = ResourceKey.create(
            Registries.WORLD_PRESET, Identifier.fromNamespaceAndPath("melnevex_portals", "planet_compact"));
    public static final ResourceKey<WorldPreset> DEEP_WORLD_TYPE = ResourceKey.create(
            Registries.WORLD_PRESET, Identifier.fromNamespaceAndPath("melnevex_portals", "planet_deep"));

    private static final BlockState PAD = Blocks.SMOOTH_STONE.defaultBlockState();

    @Override
    public WorldMaker.Result<WorldMaker.World> create(MinecraftServer server, WorldMaker.Request request) {
        var settings = settings(request);
        if (!settings.ok()) {
            return WorldMaker.Result.fail(settings.problem());
        }
        // An empty result means the manager could not build the world; a built level is always one
        // of ours, so describing it cannot come back empty.
        return create(server, request.name(), settings.value().orElseThrow())
                .map(level -> WorldMaker.Result.ok(describe(level).orElseThrow()))
                .orElseGet(() -> WorldMaker.Result.fail("the server could not build the world; see the log"));
    }

    public WorldMaker.Result<int[]> preview(MinecraftServer server, WorldMaker.Request request, int pixels) {
        var settings = settings(request);
        if (!settings.ok()) {
            return WorldMaker.Result.fail(settings.problem());
        }
        if (pixels < 1 || pixels > 256) {
            return WorldMaker.Result.fail("a preview is 1 to 256 pixels across");
        }

        // The world seed is mixed in here as it is for a created world, so the
        // preview shows the same planet that would be built.
        long worldSeed = server.getWorldGenSettings().options().seed();
        PlanetSettings actual = settings.value().orElseThrow()
                .withSeed(terrainSeed(worldSeed, request.seed()));

        return WorldMaker.Result.ok(new PlanetModel(actual).map(pixels));
    }

    private WorldMaker.Result<PlanetSettings> settings(WorldMaker.Request request) {
        var terrain = PlanetSettings.parse(PlanetSettings.Terrain.class, request.terrain());
        var climate = PlanetSettings.parse(PlanetSettings.Climate.class, request.climate());
        // Terrain is checked before climate, so a request with both wrong reports only the
        // terrain.
        if (terrain.isEmpty()) {
            return WorldMaker.Result.fail("unknown terrain '" + request.terrain()
                    + "'; try " + String.join(", ", terrains()));
        }
        if (climate.isEmpty()) {
            return WorldMaker.Result.fail("unknown climate '" + request.climate()
                    + "'; try " + String.join(", ", climates()));
        }
        // Size is in chunks, so the largest world, 1024, is 16384 blocks across.
        if (request.size() < 1 || request.size() > 1024) {
            return WorldMaker.Result.fail("a world is 1 to 1024 chunks across");
        }
        // Ocean share is clamped rather than refused: -5 becomes 0 and 120 becomes 95, so only
        // terrain, climate and size can fail a request.
        return WorldMaker.Result.ok(PlanetSettings.square(request.seed(), request.size(),
                terrain.get(), climate.get(), Math.clamp(request.ocean(), 0, 95)));
    }

    /**
     * The seed the generator actually builds from: the requested seed mixed with
     * the world seed. Public so a preview can reproduce the created planet.
     */
    public static long terrainSeed(long worldSeed, long requested) {
        // The world seed is scaled by a fixed odd constant before the requested seed is added, and
        // both are mixed, so the same requested seed gives a different planet on a different
        // server seed.
        return PeriodicNoise.mix(worldSeed * -7046029254386353131L
                + PeriodicNoise.mix(requested));
    }

    /**
     * Build the planet now under a fresh id made from the name and a new ordinal,
     * and record it in the catalogue. Returns the level when it was built.
     */
    public static Optional<ServerLevel> create(MinecraftServer server, String name, PlanetSettings settings) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // The ordinal is taken from the catalogue even if the build then fails, so ordinals are
        // never reused but can leave gaps.
        int ordinal = data.catalog().allocateOrdinal();
        // The ordinal suffix keeps ids distinct when two worlds share a name: "Mars" twice gives
        // mars_3 and mars_4.
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals",
                sanitise(name) + "_" + ordinal);

        Optional<ServerLevel> level = PortalCommandHooks.manager()
                .createAndRecord(server, new DimensionDefinition(
                        id, typeFor(settings), GeneratorSpec.planet(settings), ordinal));
        // Clients are synced only when a world was built, so a failed build leaves them as they
        // were.
        if (level.isPresent()) {
            PortalCommandHooks.syncToEveryone(server);
        }
        return level;
    }

    /**
     * Build a planet under an id the caller supplies, and record it in the
     * catalogue. Returns the level when it was built.
     */
    public static Optional<ServerLevel> createWithId(MinecraftServer server, Identifier id,
            PlanetSettings settings) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        int ordinal = data.catalog().allocateOrdinal();
        Optional<ServerLevel> level = PortalCommandHooks.manager()
                .createAndRecord(server, new DimensionDefinition(
                        id, typeFor(settings), GeneratorSpec.planet(settings), ordinal));
        if (level.isPresent()) {
            PortalCommandHooks.syncToEveryone(server);
        }
        return level;
    }

    @Override
    public Optional<WorldMaker.World> describe(MinecraftServer server, Identifier id) {
        // A loaded level is described from its live generator; an unloaded one falls back to its
        // saved definition, and an id in neither gives empty.
        ServerLevel loaded = server.forgeGetWorldMap().get(RuntimeDimensionManager.levelKey(id));
        if (loaded != null) {
            return describe(loaded);
        }
        return server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).catalog().get(id)
                .flatMap(definition -> listing(server, definition));
    }

    private Optional<WorldMaker.World> describe(ServerLevel level) {
        // A level not built by a planet generator has no description and is never cached.
        return generator(level)
                .map(generator -> listed.computeIfAbsent(level.dimension().identifier(),
                        id -> world(id, generator.settings(), generator.model().arrival())));
    }

    private Optional<WorldMaker.World> listing(MinecraftServer server, DimensionDefinition definition) {
        // A world that is not loaded is described from its saved definition.
        long worldSeed = server.getWorldGenSettings().options().seed();
        // Descriptions are cached per id and never recomputed, so a world whose settings change
        // keeps its old description until forgetListing or forgetListings is called.
        return definition.generator().planet().map(settings -> listed.computeIfAbsent(definition.id(),
                id -> {
                    // The arrival point is worked out from the mixed seed, the same one the
                    // generator uses, while the description itself shows the requested seed.
                    PlanetSettings actual = settings.withSeed(terrainSeed(worldSeed, settings.seed()));
                    return world(id, settings, new PlanetModel(actual).arrival());
                }));
    }

    private static WorldMaker.World world(Identifier id, PlanetSettings s, int[] arrival) {
        return new WorldMaker.World(id, s.sizeX(), s.terrain().id(), s.climate().id(),
                s.ocean(), new BlockPos(arrival[0], arrival[1], arrival[2]));
    }

    /** The planet generator behind a level, when that level is one of ours. */
    public static Optional<PlanetChunkGenerator> generator(ServerLevel level) {
        return level.getChunkSource().getGenerator() instanceof PlanetChunkGenerator planet
                ? Optional.of(planet) : Optional.empty();
    }

    /**
     * Release the border fenced around a planet.
     *
     * <p>The border is changed only if it is still exactly the planet's fence,
     * centred on the planet and as large as its longer side; any other border is
     * left alone. A released border is centred on the origin and set to the
     * largest size.
     */
    public static void releaseBounds(ServerLevel level) {
        generator(level).ifPresent(generator -> {
            PlanetSettings s = generator.settings();
            WorldBorder border = level.getWorldBorder();
            // Exact double comparison is deliberate: only a border left precisely as fenced is
            // released; one resized or moved by anyone else, even slightly, is kept.
            boolean fence = border.getCenterX() == s.blocksX() / 2.0
                    && border.getCenterZ() == s.blocksZ() / 2.0
                    && border.getSize() == Math.max(s.blocksX(), s.blocksZ());
            if (!fence) {
                return;
            }
            border.setCenter(0.0, 0.0);
            // This is the largest border size the game allows.
            border.setSize(5.9999968E07);
        });
    }

    @Override
    public List<String> terrains() {
        return Arrays.stream(PlanetSettings.Terrain.values()).map(PlanetSettings.Terrain::id).toList();
    }

    @Override
    public List<String> climates() {
        return Arrays.stream(PlanetSettings.Climate.values()).map(PlanetSettings.Climate::id).toList();
    }

    public List<WorldMaker.World> worlds(MinecraftServer server) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        List<WorldMaker.World> out = new ArrayList<>();
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            listing(server, definition).ifPresent(out::add);
        }
        return out;
    }

    /** Descriptions already worked out, by world id. */
    private static final Map<Identifier, WorldMaker.World> listed = new ConcurrentHashMap<>();

    /** Drop every cached description. */
    public static void forgetListings() {
        listed.clear();
    }

    /** Drop the cached description of one world. */
    public static void forgetListing(Identifier id) {
        listed.remove(id);
    }

    @Override
    public WorldMaker.Result<WorldMaker.Doorway> openDoorway(ServerLevel level, BlockPos bottomCenter,
            Direction facing, int width, int height, Identifier worldId, @Nullable BlockState farFrame) {
        MinecraftServer server = level.getServer();
        if (!facing.getAxis().isHorizontal()) {
            return WorldMaker.Result.fail("a doorway must face north, south, east or west");
        }
        // Height starts at 2 so a player can fit through; both sides are capped at 8.
        if (width < 1 || height < 2 || width > 8 || height > 8) {
            return WorldMaker.Result.fail("a doorway is 1 to 8 wide and 2 to 8 tall");
        }

        Optional<ServerLevel> target = PortalCommandHooks.manager().ensureLoaded(server, worldId);
        // A loadable world that is not a planet is refused as well as a missing one, since landing
        // needs the planet generator.
        if (target.isEmpty() || generator(target.get()).isEmpty()) {
            return WorldMaker.Result.fail("there is no made world " + worldId);
        }

        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);

        // The near doorway must not overlap another one and must stand in an
        // opening of air.
        PortalFrame hereFrame = PortalFrames.uprightAt(bottomCenter, facing, width, height);
        // The overlap and opening checks run before any block is placed or id taken, so a refused
        // doorway changes nothing.
        if (overlapsPortal(data.portals(), level.dimension(), hereFrame)) {
            return WorldMaker.Result.fail("another doorway is already there");
        }
        String blocked = opening(level, bottomCenter, facing, width, height);
        if (blocked != null) {
            return WorldMaker.Result.fail(blocked);
        }

        ServerLevel world = target.get();
        // The far doorway faces the other way, so a player keeps walking in the direction they
        // came.
        Direction exit = facing.getOpposite();

        // Find and prepare a landing near the planet's arrival point that is clear
        // of the doorways already standing there.
        BlockPos there = landing(world, data.portals(), exit, width, height, farFrame);

        PortalEndpoint hereEnd = new PortalEndpoint(
                data.portals().allocateId(), level.dimension(), hereFrame, Optional.empty(), true);
        PortalEndpoint thereEnd = new PortalEndpoint(
                data.portals().allocateId(), world.dimension(),
                PortalFrames.uprightAt(there, exit, width, height), Optional.empty(), true);
        // Both ends are stored before linking them, and the data is marked changed so the pair is
        // saved together.
        data.portals().put(hereEnd);
        data.portals().put(thereEnd);
        data.portals().link(hereEnd.id(), thereEnd.id());
        data.touch();
        PortalCommandHooks.syncToEveryone(server);
        LOGGER.info("Hard Hoof: opened a doorway {} -> {} at {}",
                hereEnd.id(), worldId, there.toShortString());
        return WorldMaker.Result.ok(new WorldMaker.Doorway(hereEnd.id(), thereEnd.id(), worldId));
    }

    @Override
    public void closeDoorway(MinecraftServer server, Identifier here) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // The partner is looked up before removal, since after removing this end the link can no
        // longer be followed.
        Optional<PortalEndpoint> partner = data.portals().partnerOf(here);
        boolean removed = data.portals().remove(here).isPresent();
        partner.ifPresent(p -> data.portals().remove(p.id()));
        // Nothing is saved or synced when neither end existed, so closing an unknown id is
        // harmless.
        if (removed || partner.isPresent()) {
            data.touch();
            PortalCommandHooks.syncToEveryone(server);
        }
    }

    /**
     * Checks that every cell of the doorway's opening is air inside the build
     * height. Returns a message naming the first blocked cell, or {@code null}
     * when the opening is clear.
     */
    private static String opening(ServerLevel level, BlockPos bottomCenter, Direction facing, int width, int height) {
        Direction across = facing.getClockWise();
        // Lateral offsets run from -(width-1)/2 to width/2, so an even width leans one block
        // clockwise: width 4 covers -1 to 2, width 3 covers -1 to 1.
        for (int lateral = -(width - 1) / 2; lateral <= width / 2; lateral++) {
            for (int y = 0; y < height; y++) {
                BlockPos cell = bottomCenter.relative(across, lateral).above(y);
                // A cell outside the build height counts as blocked, so a doorway cannot poke out
                // of the world.
                if (!level.isInsideBuildHeight(cell) || !level.getBlockState(cell).isAir()) {
                    return "the opening is blocked at " + cell.toShortString();
                }
            }
        }
        return null;
    }

    /** Whether the frame overlaps the frame of any portal already in the dimension. */
    private static boolean overlapsPortal(PortalRegistry registry, ResourceKey<Level> dimension, PortalFrame frame) {
        return registry.in(dimension).stream()
                .anyMatch(existing -> PortalFrames.overlapping(existing.frame(), frame));
    }

    /**
     * A place for the far doorway near the planet's arrival point.
     *
     * <p>Spots are tried in steps sideways from the arrival point; the first one
     * not overlapping an existing doorway gets a smooth stone pad and cleared air
     * around it, and is returned.
     *
     * @param frame the block to ring the doorway with, or {@code null} for no ring
     */
    private static BlockPos landing(ServerLevel world, PortalRegistry registry, Direction exit, int width, int height,
            @Nullable BlockState frame) {
        PlanetChunkGenerator generator = generator(world).orElseThrow();
        int[] arrival = generator.model().arrival();
        Direction across = exit.getClockWise();
        int low = -(width - 1) / 2;
        int high = width / 2;

        // The arrival point, never below height 64.
        BlockPos base = new BlockPos(arrival[0], Math.max(arrival[1], 64), arrival[2]);

        // Each step moves the width plus four, so neighbouring clearances do not overlap.
        int attempts = 16;
        for (int attempt = 0; attempt < attempts; attempt++) {
            // With width 3, spots lie 0, 7, 14 and so on blocks sideways, always in the clockwise
            // direction from the arrival point.
            BlockPos door = base.relative(across, attempt * (width + 4));

            // Stand on the modelled ground, but never below height 64.
            int ground = generator.model().column(door.getX(), door.getZ()).height() + 1;
            door = new BlockPos(door.getX(), Math.max(ground, 64), door.getZ());

            // Loading the chunk first makes sure the blocks about to be placed land in a generated
            // chunk.
            world.getChunk(door);
            if (overlapsPortal(registry, world.dimension(),
                    PortalFrames.uprightAt(door, exit, width, height))) {
                continue;
            }
            // The cleared area is two blocks wider on each side, runs from two behind to three in
            // front, and is one block taller than the doorway, with stone placed under every
            // column.
            for (int lateral = low - 2; lateral <= high + 2; lateral++) {
                for (int depth = -2; depth <= 3; depth++) {
                    BlockPos column = door.relative(across, lateral).relative(exit, depth);
                    world.setBlockAndUpdate(column.below(), PAD);
                    for (int y = 0; y <= height; y++) {
                        world.setBlockAndUpdate(column.above(y), Blocks.AIR.defaultBlockState());
                    }
                }
            }
            if (frame != null) {
                for (int lateral = low - 1; lateral <= high + 1; lateral++) {
                    for (int y = -1; y <= height; y++) {
                        // Only the edge cells are set: the side columns and the rows just below
                        // and just above the opening, leaving the inside as air.
                        boolean ring = lateral == low - 1 || lateral == high + 1
                                || y == -1 || y == height;
                        if (ring) {
                            world.setBlockAndUpdate(door.relative(across, lateral).above(y), frame);
                        }
                    }
                }
            }
            return door;
        }

        // Every spot tried was taken; fall back to the arrival point unprepared.
        return base;
    }

    /**
     * A name usable in an identifier path: lower-case letters, digits and
     * underscores only, at most 32 characters, and "world" when nothing is left.
     */
    public static String sanitise(String name) {
        StringBuilder builder = new StringBuilder();
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
                builder.append(c);
            }
            // The limit is checked after each append, so at most 32 kept characters are used
            // however long the name is.
            if (builder.length() >= 32) {
                break;
            }
        }
        // A name with nothing usable, such as "!!!" or an empty one, becomes "world".
        return builder.isEmpty() ? "world" : builder.toString();
    }
}
