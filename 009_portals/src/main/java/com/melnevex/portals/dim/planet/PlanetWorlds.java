package com.melnevex.portals.dim.planet;

import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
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
 * Makes planet worlds: builds them from a request's settings, describes and lists them, and
 * opens and closes doorways into them.
 *
 * <p>The settings live on each dimension's own {@link GeneratorSpec}, so any number of planet
 * worlds can exist side by side without shared state.
 */
public final class PlanetWorlds implements WorldMaker {

    /** The dimension types and world presets planet worlds use. */
    public static final ResourceKey<DimensionType> PLANET_TYPE = ResourceKey.create(Registries.DIMENSION_TYPE,
        Identifier.fromNamespaceAndPath("melnevex_portals", "planet"));
    public static final ResourceKey<DimensionType> PLANET_TALL_TYPE = ResourceKey.create(Registries.DIMENSION_TYPE,
        Identifier.fromNamespaceAndPath("melnevex_portals", "planet_tall"));
    public static final ResourceKey<WorldPreset> WORLD_TYPE = ResourceKey.create(Registries.WORLD_PRESET,
        Identifier.fromNamespaceAndPath("melnevex_portals", "planet"));
    public static final ResourceKey<WorldPreset> TALL_WORLD_TYPE = ResourceKey.create(Registries.WORLD_PRESET,
        Identifier.fromNamespaceAndPath("melnevex_portals", "planet_tall"));

    /** The dimension type a world of these settings lives under. */
    public static ResourceKey<DimensionType> typeFor(PlanetSettings settings) {
        // Tall settings get their own dimension type; any settings not tall fall back to the plain
        // planet type.
        return settings.isTall() ? PLANET_TALL_TYPE : PLANET_TYPE;
    }

    /** The pad laid under a doorway's landing. */
    private static final BlockState PAD = Blocks.SMOOTH_STONE.defaultBlockState();

    @Override
    public Result<World> create(MinecraftServer server, Request request) {
        // Settings are parsed and checked before anything is allocated, so a bad request never
        // spends an ordinal or touches the catalog.
        Result<PlanetSettings> settings = settings(request);
        if (!settings.ok()) return Result.fail(settings.problem());

        // describe cannot be empty here, because a world just built by create always runs a planet
        // generator.
        return create(server, request.name(), settings.value().orElseThrow())
            .map((ServerLevel made) -> Result.ok(describe(made).orElseThrow()))
            .orElseGet(() -> Result.fail("the server could not build the world; see the log"));
    }

    public Result<int[]> preview(MinecraftServer server, Request request, int pixels) {
        Result<PlanetSettings> settings = settings(request);
        if (!settings.ok()) return Result.fail(settings.problem());
        // The pixel count is checked after the settings, so a request with bad settings reports
        // that problem first.
        if (pixels < 1 || pixels > 256) return Result.fail("a preview is 1 to 256 pixels across");

        // A preview uses the same terrain seed the world will be built with.
        long worldSeed = server.getWorldGenSettings().options().seed();
        // The request seed alone is not the terrain seed; mixing in the world seed makes the
        // preview match what create will build.
        var actual = settings.value().orElseThrow().withSeed(terrainSeed(worldSeed, request.seed()));
        return Result.ok(new PlanetModel(actual).map(pixels));
    }

    /** The request's settings, checked once and named plainly when they will not do. */
    private Result<PlanetSettings> settings(Request request) {
        Optional<PlanetSettings.Terrain> terrain = PlanetSettings.parse(PlanetSettings.Terrain.class, request.terrain());
        Optional<PlanetSettings.Climate> climate = PlanetSettings.parse(PlanetSettings.Climate.class, request.climate());

        if (terrain.isEmpty()) {
            return Result.fail("unknown terrain '" + request.terrain() + "'; try " + String.join(", ", terrains()));
        }
        if (climate.isEmpty()) {
            return Result.fail("unknown climate '" + request.climate() + "'; try " + String.join(", ", climates()));
        }
        if (request.size() < 1 || request.size() > 1024) {
            return Result.fail("a world is 1 to 1024 chunks across");
        }
        return Result.ok(PlanetSettings.square(request.seed(), request.size(), terrain.get(), climate.get(),
            Math.clamp(request.ocean(), 0, 95)));
    }

    /**
     * The terrain seed a request shapes: the requested seed mixed with the server's world seed.
     */
    public static long terrainSeed(long worldSeed, long requested) {
        // The world seed is scaled by an odd 64-bit constant before the mixed request seed is
        // added, so the same requested seed gives different terrain on servers with different
        // world seeds.
        return PeriodicNoise.mix(worldSeed * 0x9E3779B97F4A7C95L + PeriodicNoise.mix(requested));
    }

    /**
     * Builds a new planet world, records it with the portal manager and syncs it to every player.
     * Returns its level if it was built.
     */
    public static Optional<ServerLevel> create(MinecraftServer server, String name, PlanetSettings settings) {
        // An ordinal is drawn even if the build fails, so ordinals can skip but two worlds never
        // share one.
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        int ordinal = data.catalog().allocateOrdinal();

        // The ordinal suffix keeps ids unique when two names sanitise to the same path, as "My
        // World" and "myworld" both do.
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals",
            sanitise(name) + "_" + ordinal);

        var made = PortalCommandHooks.manager().createAndRecord(server,
            new DimensionDefinition(id, typeFor(settings), GeneratorSpec.planet(settings), ordinal));
        // Players are synced only when a level was actually made; a failed build sends nothing.
        if (made.isPresent()) PortalCommandHooks.syncToEveryone(server);
        return made;
    }

    @Override
    public Optional<World> describe(MinecraftServer server, Identifier id) {
        return PortalCommandHooks.manager().ensureLoaded(server, id).flatMap(PlanetWorlds::describe);
    }

    /** What the level is, said as a world presents itself. Present only over a planet. */
    private static Optional<World> describe(ServerLevel level) {
        // Levels whose generator is not a planet give empty, so callers can treat empty as "not a
        // made world".
        return generator(level).map((PlanetChunkGenerator generator) -> {
            PlanetSettings settings = generator.settings();
            int[] arrival = generator.model().arrival();
            return new World(level.dimension().identifier(), settings.sizeX(),
                settings.terrain().id(), settings.climate().id(), settings.ocean(),
                new BlockPos(arrival[0], arrival[1], arrival[2]));
        });
    }

    /** The planet generator a level uses, if it has one. */
    public static Optional<PlanetChunkGenerator> generator(ServerLevel level) {
        return level.getChunkSource().getGenerator() instanceof PlanetChunkGenerator planet
            ? Optional.of(planet) : Optional.empty();
    }

    /**
     * Removes a planet's border fence from its level.
     *
     * <p>Only a border that still matches the planet's own bounds is reset to the full default
     * size; a border set any other way is left alone.
     */
    public static void releaseBounds(ServerLevel level) {
        generator(level).ifPresent((PlanetChunkGenerator generator) -> {
            var settings = generator.settings();
            var border = level.getWorldBorder();
            // Exact double comparison is used on purpose: only a border left exactly at the
            // planet's centre and size counts as the planet's own fence. For a 4096 by 4096 world
            // that means centre 2048, 2048 and size 4096.
            boolean fenced = border.getCenterX() == settings.blocksX() / 2.0
                && border.getCenterZ() == settings.blocksZ() / 2.0
                && border.getSize() == Math.max(settings.blocksX(), settings.blocksZ());
            if (fenced) {
                border.setCenter(0.0, 0.0);
                border.setSize(WorldBorder.MAX_SIZE);
            }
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

    /**
     * Only catalog entries with planet settings are listed; other dimensions are skipped. The list
     * keeps creation order.
     */
    public List<World> worlds(MinecraftServer server) {
        long worldSeed = server.getWorldGenSettings().options().seed();
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        synchronized (listed) {
            // Descriptions belong to one save; another server's catalog starts them afresh.
            if (listedFor != server) {
                listed.clear();
                listedFor = server;
            }
        }
        List<World> out = new ArrayList<>();
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            definition.generator().planet().ifPresent((PlanetSettings settings) -> {
                // Describing a world builds its model to find the arrival, so each description
                // is kept once it has been made.
                out.add(listed.computeIfAbsent(definition.id(), id -> {
                    // The seed is remixed with the current world seed here, the same way preview
                    // does, so the arrival matches the built world.
                    int[] arrival = new PlanetModel(settings.withSeed(terrainSeed(worldSeed, settings.seed())))
                        .arrival();
                    return new World(id, settings.sizeX(), settings.terrain().id(), settings.climate().id(),
                        settings.ocean(), new BlockPos(arrival[0], arrival[1], arrival[2]));
                }));
            });
        }
        return out;
    }

    /** Descriptions made while listing, so each world's model is built only once. */
    private final Map<Identifier, World> listed = new ConcurrentHashMap<>();

    /** The server whose save the descriptions in {@link #listed} were made from. */
    private @Nullable MinecraftServer listedFor;

    /**
     * Opens a doorway from an empty opening in this level to a landing in a made planet world,
     * and records the two ends as a linked pair.
     */
    public Result<Doorway> openDoorway(ServerLevel level, BlockPos bottomCenter, Direction facing,
                                       int width, int height, Identifier worldId, @Nullable BlockState farFrame) {
        MinecraftServer server = level.getServer();

        // Frames are built upright, so up or down has no meaning here.
        if (!facing.getAxis().isHorizontal()) {
            return Result.fail("a doorway must face north, south, east or west");
        }
        // Height starts at 2 so a player can pass through the doorway.
        if (width < 1 || height < 2 || width > 8 || height > 8) {
            return Result.fail("a doorway is 1 to 8 wide and 2 to 8 tall");
        }

        // Resolved before anything is carved, so a doorway never opens on a world that is not
        // there. The world is loaded if it is not already.
        Optional<ServerLevel> target = PortalCommandHooks.manager().ensureLoaded(server, worldId);
        if (target.isEmpty() || generator(target.get()).isEmpty()) {
            return Result.fail("there is no made world " + worldId);
        }

        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);

        PortalFrame hereFrame = PortalFrames.uprightAt(bottomCenter, facing, width, height);
        // Overlap is checked before the opening, so an existing doorway reports as such rather
        // than as a blocked cell.
        if (overlapsPortal(data.portals(), level.dimension(), hereFrame)) {
            return Result.fail("another doorway is already there");
        }

        String blocked = opening(level, bottomCenter, facing, width, height);
        if (blocked != null) return Result.fail(blocked);

        // The far end faces the opposite way, so a player stepping through keeps walking the same
        // direction.
        Direction exit = facing.getOpposite();
        // landing carves blocks in the target world before either end is recorded; a failure after
        // this point would leave that carving behind.
        BlockPos there = landing(target.get(), data.portals(), exit, width, height, farFrame);

        // Both ends are recorded, then linked to each other.
        PortalEndpoint hereEnd = new PortalEndpoint(data.portals().allocateId(), level.dimension(),
            hereFrame, Optional.empty(), true);
        // Ids are drawn before either end is put, so the two ends get distinct, consecutive ids.
        PortalEndpoint thereEnd = new PortalEndpoint(data.portals().allocateId(), target.get().dimension(),
            PortalFrames.uprightAt(there, exit, width, height), Optional.empty(), true);

        data.portals().put(hereEnd);
        data.portals().put(thereEnd);
        // The link is marked for saving together with the ends.
        data.portals().link(hereEnd.id(), thereEnd.id());
        // touch marks the data dirty so the ends and their link are saved together.
        data.touch();

        PortalCommandHooks.syncToEveryone(server);
        LOGGER.info("Hard Hoof: opened a doorway {} -> {} at {}", hereEnd.id(), worldId, there.toShortString());
        return Result.ok(new Doorway(hereEnd.id(), thereEnd.id(), worldId));
    }

    /**
     * Closes a doorway by removing <em>both</em> of its ends from the registry.
     *
     * <p>No blocks are touched: any frame around either end is left standing.
     */
    public void closeDoorway(MinecraftServer server, Identifier here) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // The partner is looked up before removal, because once this end is gone its link can no
        // longer be found.
        Optional<com.melnevex.portals.portal.PortalEndpoint> partner = data.portals().partnerOf(here);
        boolean removed = data.portals().remove(here).isPresent();
        partner.ifPresent(end -> data.portals().remove(end.id()));
        // Nothing is saved or synced when neither end existed, so closing an unknown id is a
        // silent no-op.
        if (removed || partner.isPresent()) {
            data.touch();
            PortalCommandHooks.syncToEveryone(server);
        }
    }

    /**
     * Checks that the opening is inside the build height and all air. Names the first block in
     * the way, or returns null when the opening is clear.
     */
    private static @Nullable String opening(ServerLevel level, BlockPos bottomCenter, Direction facing, int width, int height) {
        Direction across = facing.getClockWise();
        // The cells run from lo to hi around the centre: width 4 gives -1..2 and width 3 gives
        // -1..1, so an even width leans clockwise. landing and PortalFrames must use the same
        // split.
        int lo = -(width - 1) / 2;
        int hi = width / 2;
        for (int lateral = lo; lateral <= hi; lateral++) {
            for (int y = 0; y < height; y++) {
                BlockPos cell = bottomCenter.relative(across, lateral).above(y);
                // A cell outside the build height counts as blocked, so a doorway never reaches
                // past the top or bottom of the world.
                if (!level.isInsideBuildHeight(cell) || !level.getBlockState(cell).isAir()) {
                    return "the opening is blocked at " + cell.toShortString();
                }
            }
        }
        return null;
    }

    /** Whether an upright threshold already stands where this one would. */
    private static boolean overlapsPortal(PortalRegistry registry, ResourceKey<Level> dimension, PortalFrame frame) {
        return registry.in(dimension).stream()
            .anyMatch((PortalEndpoint existing) -> PortalFrames.overlapping(existing.frame(), frame));
    }

    /**
     * Where a doorway lands in a planet world, and the room to stand there.
     *
     * <p>Starts at the world's arrival point (no lower than y 64) and steps sideways until a spot
     * is free of other doorways. There a stone pad is laid, the space above it is cleared to the
     * doorway's height, and, when {@code frame} is given, a ring of it is set around the far end.
     * If every try is taken, the arrival point is returned untouched.
     */
    private static BlockPos landing(ServerLevel world, PortalRegistry registry, Direction exit, int width, int height, @Nullable BlockState frame) {
        // The cast always holds, because openDoorway has already checked that this world has a
        // planet generator.
        var model = ((PlanetChunkGenerator) generator(world).orElseThrow()).model();
        int[] arrival = model.arrival();
        Direction across = exit.getClockWise();
        int lo = -(width - 1) / 2;
        int hi = width / 2;

        // Arrivals below y 64 are raised to it; each step's ground is floored there too, so a
        // landing over deep water sits on a pad at 64.
        BlockPos base = new BlockPos(arrival[0], Math.max(arrival[1], 64), arrival[2]);
        BlockPos best = base;
        // Each try moves one doorway width plus four blocks further along.
        for (int attempt = 0; attempt < 16; attempt++) {
            // Tries run in one direction only. With width 3 the doors sit at offsets 0, 7, 14 and
            // so on, so their padded areas, width plus four across, never overlap.
            BlockPos door = base.relative(across, attempt * (width + 4));
            int ground = model.column(door.getX(), door.getZ()).height() + 1;
            door = new BlockPos(door.getX(), Math.max(ground, 64), door.getZ());

            // The chunk is loaded before the overlap check and the carving, so the writes below
            // land in a loaded chunk.
            world.getChunk(door); // loads the chunk before it is changed
            if (overlapsPortal(registry, world.dimension(), PortalFrames.uprightAt(door, exit, width, height))) {
                continue;
            }

            // A pad under the landing, with the space above it cleared to the doorway's height.
            for (int lateral = lo - 2; lateral <= hi + 2; lateral++) {
                for (int depth = -2; depth <= 3; depth++) {
                    BlockPos column = door.relative(across, lateral).relative(exit, depth);
                    world.setBlockAndUpdate(column.below(), PAD);
                    for (int y = 0; y <= height; y++) {
                        world.setBlockAndUpdate(column.above(y), Blocks.AIR.defaultBlockState());
                    }
                }
            }

            // A ring of the given frame block around the far end, when one is asked for.
            if (frame != null) {
                for (int lateral = lo - 1; lateral <= hi + 1; lateral++) {
                    for (int y = -1; y <= height; y++) {
                        // Only the border cells are set: the columns just outside the opening, the
                        // row under it (the pad row) and the row just above it. The opening stays
                        // clear.
                        boolean ring = lateral == lo - 1 || lateral == hi + 1 || y == -1 || y == height;
                        if (ring) world.setBlockAndUpdate(door.relative(across, lateral).above(y), frame);
                    }
                }
            }
            return door;
        }
        // best is never moved off base, so when all 16 tries overlap, the unraised, uncarved
        // arrival point is returned and the doors stack there.
        return best;
    }

    /**
     * Turns a name into a dimension path.
     *
     * <p>Keeps lowercase letters, digits and underscores, at most 32 of them, and drops the rest;
     * a name with nothing to keep becomes {@code world}.
     */
    public static String sanitise(String name) {
        StringBuilder builder = new StringBuilder();
        // Locale.ROOT keeps case folding stable; under a Turkish locale, for example, 'I' would
        // not lower to 'i'. Characters outside a to z are dropped, not translated.
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
                builder.append(c);
            }
            // The cap is checked after each kept character, so the result is at most 32 characters
            // long.
            if (builder.length() >= 32) break;
        }
        return builder.isEmpty() ? "world" : builder.toString();
    }

    private static final Logger LOGGER = LogUtils.getLogger();
}
