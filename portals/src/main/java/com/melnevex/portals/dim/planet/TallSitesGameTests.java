/*
 * Registers a game test, unless a benchmark mode is on, that builds a throwaway Tall planet, walks
 * the village placement grid until it has built two villages or run out of grid, and checks the
 * ground under each village's footings. registerFunctions binds the test function id to villages,
 * and registerTests pairs that same id with an environment, an empty structure and run limits.
 * villages counts checked columns, columns whose natural ground lay below their floor, and columns
 * under a floor that are not solid, and asserts on all three. It deletes the planet in a finally
 * block whatever the outcome.
 */
package com.melnevex.portals.dim.planet;

import com.melnevex.core.perf.Bench;
import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.gametest.PlanetBench;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The settlements stand on the ground: villages generated on a Tall planet
 * have every footing read back and every column below it checked for
 * something solid to stand on.
 *
 * <p>The test also requires that some of those columns needed filling, so it
 * proves the grading rather than a site that happened to be level.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class TallSitesGameTests {

    private static final String NAMESPACE = "melnevex_portals_sites";

    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    private static final PlanetSettings SETTINGS = PlanetSettings.tall(
            310333555784L, 512, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 70);

    private TallSitesGameTests() {
    }

    @SubscribeEvent
    static void registerFunctions(RegisterEvent event) {
        // registerTests checks the same condition, so either both the function and the test are
        // registered or neither is, and the test never names a function that does not exist.
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        event.register(Registries.TEST_FUNCTION, helper -> helper.register(id("villages_stand_on_the_ground"),
                (Consumer<GameTestHelper>) TallSitesGameTests::villages));
    }

    @SubscribeEvent
    static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        // Time is frozen and difficulty fixed so the world the checks read does not change while
        // the test runs.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("planet"),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                        .set(GameRules.ADVANCE_TIME, false)
                        .build()),
                new TestEnvironmentDefinition.SetDifficulty(Difficulty.NORMAL));

        // The instance points at the function registered under the same id; TestData gives it
        // 12000 ticks, no setup ticks, and marks it required with no rotation.
        event.registerTest(
                id("villages_stand_on_the_ground"),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id("villages_stand_on_the_ground")),
                        new TestData(environment, EMPTY_STRUCTURE, 12000, 0, true, Rotation.NONE)));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /**
     * A waterlogged block fails this check as well as plain water or air, because its fluid state
     * is not empty.
     */
    private static boolean solid(BlockState state) {
        return !state.isAir() && state.getFluidState().isEmpty();
    }

    private static void villages(GameTestHelper helper) {
        Optional<ServerLevel> made = PlanetWorlds.create(helper.getLevel().getServer(), "sites_villages", SETTINGS);
        // helper.fail throws, so orElseThrow below is only reached when the planet exists.
        if (made.isEmpty()) {
            helper.fail("the Tall planet was not made");
        }
        ServerLevel planet = made.orElseThrow();
        // The try starts only once the planet exists, so the finally always has a dimension to
        // delete.
        try {
            PlanetChunkGenerator generator = (PlanetChunkGenerator) PlanetWorlds.generator(planet).orElseThrow();
            PlanetModel model = generator.model();
            Registry<Structure> registry = planet.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            List<Holder<Structure>> villages = new ArrayList<>();
            for (ResourceKey<Structure> key : List.of(
                    BuiltinStructures.VILLAGE_PLAINS,
                    BuiltinStructures.VILLAGE_DESERT,
                    BuiltinStructures.VILLAGE_SAVANNA,
                    BuiltinStructures.VILLAGE_SNOWY,
                    BuiltinStructures.VILLAGE_TAIGA)) {
                villages.add(registry.getOrThrow(key));
            }
            ChunkGeneratorStructureState state = planet.getChunkSource().getGeneratorState();
            // The first village type's placement supplies the grid spacing used for all five
            // types, and the cast requires that placement to be a random spread.
            RandomSpreadStructurePlacement placement = (RandomSpreadStructurePlacement)
                    state.getPlacementsForStructure(villages.getFirst()).getFirst();

            int chunks = SETTINGS.sizeX();
            int tried = 0;
            int built = 0;
            int columns = 0;
            int filled = 0;
            List<String> bad = new ArrayList<>();
            // Walk the village placement grid inside the map until two villages
            // have been built.
            for (int gz = 1; gz * placement.spacing() < chunks - 16 && built < 2; gz += 3) {
                for (int gx = 1; gx * placement.spacing() < chunks - 16 && built < 2; gx++) {
                    ChunkPos candidate = placement.getPotentialStructureChunk(
                            state.getLevelSeed(), gx * placement.spacing(), gz * placement.spacing());
                    // A candidate whose middle column is water in the model is skipped before any
                    // chunk is generated for it.
                    if (model.tallColumn(candidate.getMiddleBlockX(), candidate.getMiddleBlockZ()).water()) {
                        continue;
                    }
                    // The chunk is brought only to the structure-starts status, then its starts
                    // are created explicitly so they can be read back at once.
                    ChunkAccess startChunk = planet.getChunk(candidate.x(), candidate.z(), ChunkStatus.STRUCTURE_STARTS);
                    generator.createStructures(
                            planet.registryAccess(), state, planet.structureManager(),
                            startChunk, planet.getServer().getStructureTemplateManager(), planet.dimension());
                    tried++;

                    StructureStart start = null;
                    // If several village types have a valid start here, the last one in the list
                    // is kept.
                    for (Holder<Structure> v : villages) {
                        StructureStart s = startChunk.getStartForStructure(v.value());
                        if (s != null && s.isValid()) {
                            start = s;
                        }
                    }
                    if (start == null) {
                        continue;
                    }
                    List<TallSites.Footing> footings = TallSites.footings(new TallSites.Columns(model), start);
                    // Fully generate every chunk under a footing before reading it.
                    for (TallSites.Footing f : footings) {
                        // Shifting by 4 turns block coordinates into chunk coordinates; loading
                        // each chunk in full makes grading run before any block is read.
                        for (int cx = f.minX() >> 4; cx <= f.maxX() >> 4; cx++) {
                            for (int cz = f.minZ() >> 4; cz <= f.maxZ() >> 4; cz++) {
                                planet.getChunk(cx, cz);
                            }
                        }
                    }

                    // The size of bad before this village lets the log report only this village's
                    // hollow columns, though bad stops growing at 20 entries, so the logged count
                    // stops growing with it.
                    int hollow = bad.size();
                    for (TallSites.Footing f : footings) {
                        for (int x = f.minX(); x <= f.maxX(); x++) {
                            for (int z = f.minZ(); z <= f.maxZ(); z++) {
                                // Where footings overlap, the lowest floor applies.
                                int level = f.level();
                                for (TallSites.Footing o : footings) {
                                    if (x >= o.minX() && x <= o.maxX() && z >= o.minZ() && z <= o.maxZ()) {
                                        level = Math.min(level, o.level());
                                    }
                                }
                                columns++;
                                // level - 1 is the block that should carry the floor; with a level
                                // of 70, natural ground at 67 counts as filled, while ground at 69
                                // does not.
                                if (model.tallColumn(x, z).ground() < level - 1) {
                                    // The natural ground lies below the floor: this column needed filling.
                                    filled++;
                                }
                                BlockPos under = new BlockPos(x, level - 1, z);
                                // Only the first 20 failures are kept, which keeps the failure
                                // message short.
                                if (!solid(planet.getBlockState(under)) && bad.size() < 20) {
                                    bad.add(under + " " + planet.getBlockState(under));
                                }
                            }
                        }
                    }
                    built++;
                    MelneVexPortals.LOGGER.info(
                            "Tall sites test: {} at {}: {} pieces, {} footings, {} hollow columns under floors",
                            registry.getKey(start.getStructure()), start.getChunkPos(),
                            start.getPieces().size(), footings.size(), bad.size() - hollow);
                }
            }

            MelneVexPortals.LOGGER.info(
                    "Tall sites test: {} candidate chunks, {} villages kept and built, {} columns checked, {} of them filled",
                    tried, built, columns, filled);
            // Each assertion throws on failure, so the first one that fails decides the message,
            // and the finally block still removes the planet.
            helper.assertTrue(built > 0, "no village kept in " + tried + " candidate chunks");
            helper.assertTrue(filled > 0,
                    "no column under a floor needed filling: the test proves nothing about the grading");
            helper.assertTrue(bad.isEmpty(), bad.size() + " columns under a floor are not solid, first " + bad);
        } finally {
            Optional<String> problem = PortalCommandHooks.manager().delete(
                    helper.getLevel().getServer(), planet.dimension().identifier(), true);
            // A planet that cannot be removed fails the test even when every check passed.
            if (problem.isPresent()) {
                helper.fail("the planet was not removed: " + problem.get());
            }
        }
        // Reached only when no assertion or fail call threw, either in the checks or in the
        // cleanup.
        helper.succeed();
    }
}
