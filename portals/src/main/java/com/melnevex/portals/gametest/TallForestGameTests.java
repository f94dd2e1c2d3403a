package com.melnevex.portals.gametest;

import com.melnevex.core.perf.Bench;
import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.dim.planet.TallColumn;
import com.melnevex.portals.dim.planet.flora.Groves;
import com.melnevex.portals.dim.planet.flora.TallForest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The Tall planet's forests: forest spots are found on a generated planet, and every tree in their chunks is
 * checked for leaves that keep their place and logs joined to the ground.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class TallForestGameTests {
    private static final String NAMESPACE = "melnevex_portals_trees";
    /** The test works on the planet's own chunks, so it places no structure of its own. */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /**
     * A fixed seed makes the same planet, and so the same forest spots, on every run.
     */
    private static final PlanetSettings SETTINGS = PlanetSettings.tall(310333555784L, 512,
            PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 70);

    private static final String NAME = "trees_grow";

    private TallForestGameTests() {
    }

    // Nothing is registered during bench runs.
    @SubscribeEvent
    static void registerFunctions(RegisterEvent event) {
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        event.register(Registries.TEST_FUNCTION, helper -> helper.register(id(NAME), TallForestGameTests::treesGrow));
    }

    @SubscribeEvent
    static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("planet"),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                        .set(GameRules.ADVANCE_TIME, false)
                        .build()),
                new TestEnvironmentDefinition.SetDifficulty(Difficulty.NORMAL));
        event.registerTest(id(NAME), new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(NAME)),
                new TestData(environment, EMPTY_STRUCTURE, 12000, 0, true, Rotation.NONE)));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /**
     * Makes a Tall planet, finds forest spots on it and checks the trees in each spot's chunk: every log
     * reaches the ground and no leaf will decay. The planet is removed afterwards.
     */
    private static void treesGrow(GameTestHelper helper) {
        Optional<ServerLevel> made = PlanetWorlds.create(helper.getLevel().getServer(), "trees", SETTINGS);
        if (made.isEmpty()) {
            helper.fail("the Tall planet was not made");
            return;
        }
        ServerLevel planet = made.get();
        try {
            PlanetModel model = ((PlanetChunkGenerator) PlanetWorlds.generator(planet).orElseThrow()).model();
            List<int[]> spots = forestSpots(model);
            // Two spots are needed because the first two passes are each expected to find one.
            helper.assertTrue(spots.size() >= 2, "only " + spots.size() + " forest spots on the test world");

            int logs = 0;
            int leaves = 0;
            int index = 0;
            for (int[] spot : spots) {
                ChunkPos centre = ChunkPos.containing(new BlockPos(spot[0], 0, spot[1]));
                long start = System.nanoTime();
                // Generate the 3x3 chunks around the spot.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        planet.getChunk(centre.x() + dx, centre.z() + dz);
                    }
                }
                long ms = (System.nanoTime() - start) / 1_000_000;
                int[] counts = check(helper, planet, model, centre);
                logs += counts[0];
                leaves += counts[1];
                // Only the first two spots must hold trees.
                if (index++ < 2) {
                    helper.assertTrue(counts[0] > 0, "no trees in the forest at " + centre);
                }
                TallColumn column = model.tallColumn(spot[0], spot[1]);
                // Air temperature minus the treeline temperature at this latitude; the latitude is
                // folded so 0.5 gives 0 and either end gives 1.
                double warmth = column.airC()
                        - PlanetMap.treelineC(Math.abs(model.latitude(spot[1]) - 0.5) * 2.0);
                MelneVexPortals.LOGGER.info(
                        "Tall forest test: {} at {} (y {}, {} degrees over the treeline): {} logs,"
                                + " {} leaves in the chunk; 3x3 chunks generated in {} ms",
                        column.biome(), centre, column.ground(),
                        Math.round(warmth * 10) / 10.0, counts[0], counts[1], ms);
            }
            // These totals are over every checked chunk, so a forest with only a few scattered
            // trees still fails.
            helper.assertTrue(logs > 40 && leaves > 150,
                    "the forests hold " + logs + " logs and " + leaves + " leaves");
        } finally {
            Optional<String> problem = PortalCommandHooks.manager()
                    .delete(helper.getLevel().getServer(), planet.dimension().identifier());
            if (problem.isPresent()) {
                helper.fail("the planet was not removed: " + problem.get());
            }
        }
        // Reached only when every assertion and the deletion passed.
        helper.succeed();
    }

    /**
     * Up to four forest spots, each in a different biome with a dense grove and no glade: the first pass looks
     * for a gentle slope, the second for a steep one, the third takes any slope.
     */
    private static List<int[]> forestSpots(PlanetModel model) {
        List<int[]> found = new ArrayList<>();
        Set<PlanetBiome> biomes = new HashSet<>();
        int w = SETTINGS.blocksX();
        for (int pass = 0; pass < 3 && found.size() < 4; pass++) {
            // The 128-block margin keeps the slope probes and the spot's 3x3 chunks inside the
            // planet; the 48-block step spaces the samples apart.
            for (int z = 128; z < w - 128 && found.size() < 4; z += 48) {
                for (int x = 128; x < w - 128 && found.size() < 4; x += 48) {
                    TallColumn column = model.tallColumn(x, z);
                    Groves.Grove grove = Groves.of(column.biome());
                    // Groves with fewer than 6 trees per chunk, water, biomes already used and
                    // chunks with a glade are skipped, so each spot is a dense forest in a new
                    // biome.
                    if (column.water() || grove == null || grove.perChunk() < 6
                            || biomes.contains(column.biome()) || glade(model, x, z)) {
                        continue;
                    }
                    // The ground height difference over 6 blocks in each axis gives the gradient;
                    // for example, a rise of 6 over 6 blocks is 45 degrees.
                    double slope = Math.toDegrees(Math.atan(Math.hypot(
                            model.tallColumn(x + 3, z).ground() - model.tallColumn(x - 3, z).ground(),
                            model.tallColumn(x, z + 3).ground() - model.tallColumn(x, z - 3).ground()) / 6));
                    boolean wanted = switch (pass) {
                        case 0 -> slope < 20;
                        case 1 -> slope > 30 && slope < 55;
                        default -> true;
                    };
                    if (wanted) {
                        biomes.add(column.biome());
                        found.add(new int[]{x, z});
                        // The first two passes leave the row at their first find.
                        if (pass < 2) {
                            break;
                        }
                    }
                }
                // Each of the first two passes stops once it has added its own spot, one gentle
                // and one steep, so the third pass can fill the remaining places from any slope.
                if (pass < 2 && found.size() > pass) {
                    break;
                }
            }
        }
        return found;
    }

    /** Whether any of five probes in this point's chunk has a forest stand under 0.6. */
    private static boolean glade(PlanetModel model, int x, int z) {
        ChunkPos chunk = ChunkPos.containing(new BlockPos(x, 0, z));
        int x0 = chunk.getMinBlockX();
        int z0 = chunk.getMinBlockZ();
        int[][] probes = {{x0, z0}, {x0 + 15, z0}, {x0, z0 + 15}, {x0 + 15, z0 + 15}, {x0 + 8, z0 + 8}};
        for (int[] p : probes) {
            if (TallForest.standAt(model, p[0], p[1]) < 0.6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the logs and leaves in the chunk, failing on a leaf that is persistent or out of a log's reach,
     * and on a log that is not joined to the ground.
     */
    private static int[] check(GameTestHelper helper, ServerLevel planet, PlanetModel model, ChunkPos chunk) {
        int logs = 0;
        int leaves = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                int ground = model.tallColumn(x, z).ground();
                // Only a band from 12 below to 48 above the model ground is scanned, so blocks
                // outside it are neither counted nor checked.
                for (int y = ground - 12; y <= ground + 48; y++) {
                    BlockState s = planet.getBlockState(pos.set(x, y, z));
                    if (s.is(BlockTags.LEAVES)) {
                        leaves++;
                        // A persistent leaf never decays and a distance of 7 means no log within
                        // reach, so either one fails the test.
                        helper.assertTrue(!s.getValue(LeavesBlock.PERSISTENT)
                                        && s.getValue(LeavesBlock.DISTANCE) < 7,
                                "a leaf that will decay (or never can) at " + pos + ": " + s);
                    } else if (s.is(BlockTags.LOGS)) {
                        logs++;
                        // The position is copied because pos is mutable and is moved by the next
                        // step of the scan.
                        if (!grounded(planet, pos.immutable(), chunk)) {
                            StringBuilder column = new StringBuilder();
                            for (int d = 1; d <= 6; d++) {
                                column.append(' ').append(planet.getBlockState(pos.below(d)).getBlock().getDescriptionId());
                            }
                            helper.fail("a log joined to nothing on the ground at " + pos.immutable()
                                    + " (" + s + ", model ground " + ground + "); below:" + column);
                        }
                    }
                }
            }
        }
        return new int[]{logs, leaves};
    }

    /**
     * Whether the log reaches, through logs within one chunk of the given one, a log resting on a solid block
     * that is neither a log nor leaves. The walk gives up after 4000 logs.
     */
    private static boolean grounded(ServerLevel level, BlockPos start, ChunkPos chunk) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        seen.add(start);
        // The 4000 cap bounds the walk; a trunk network larger than that counts as not grounded
        // and fails the test.
        while (!queue.isEmpty() && seen.size() < 4000) {
            BlockPos p = queue.poll();
            BlockState below = level.getBlockState(p.below());
            // Resting on another log or on leaves does not count: the walk must end on a solid
            // block of some other kind, so a log sitting on a canopy is not grounded.
            if (!below.is(BlockTags.LOGS) && !below.is(BlockTags.LEAVES)
                    && !below.getCollisionShape(level, p.below()).isEmpty()) {
                return true;
            }
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                // Chunk coordinates come from an arithmetic shift, so negative block positions map
                // to the right chunk; the walk stays within the 3x3 chunks generated around the
                // spot, so it never loads more.
                if (Math.abs((n.getX() >> 4) - chunk.x()) <= 1
                        && Math.abs((n.getZ() >> 4) - chunk.z()) <= 1
                        && !seen.contains(n) && level.getBlockState(n).is(BlockTags.LOGS)) {
                    seen.add(n);
                    queue.add(n);
                }
            }
        }
        return false;
    }
}
