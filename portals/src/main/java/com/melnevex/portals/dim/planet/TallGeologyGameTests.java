/*
 * Registers three geology game tests on NeoForge events and runs them on temporary Tall planets,
 * unless PlanetBench or Bench is on. Each entry in CASES becomes both a test function and a test
 * instance under the same id in NAMESPACE, so registerFunctions and registerTests must keep
 * producing matching ids. Two of the tests build a planet from SETTINGS through PlanetWorlds and
 * reach its TallGeology through the generator's model. They compare it with what Underground,
 * Environment and the level's blocks report, then delete the planet through the portal manager.
 * The generator test instead builds a PlanetChunkGenerator directly from its own small settings,
 * with no level.
 */
package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Underground;
import com.melnevex.core.perf.Bench;
import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.gametest.PlanetBench;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/**
 * Game tests for Tall Worlds' geology on a real server level: the Tall
 * generator, underground gas pockets and aquifers as seen through
 * {@link Underground} and {@link Environment}, and a spring whose water
 * must stay where it was generated. Nothing is registered while
 * {@link PlanetBench} or {@link Bench} is on.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class TallGeologyGameTests {

    private static final String NAMESPACE = "melnevex_portals_geology";
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /**
     * Shared by makePlanet, find and wetAquifer, so the chunk and block bounds those scans use
     * (sizeX, blocksX) describe the same world the tests create.
     */
    private static final PlanetSettings SETTINGS =
            PlanetSettings.tall(310_333_555_784L, 512, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 70);

    /**
     * Minimum number of ticks in which the spring's centre must have been block-ticking before
     * springHoldsStill can pass.
     */
    private static final int STILL_TICKS = 60;

    /**
     * Pairs a test body with its time limit, which registerTests passes as the maxTicks of the
     * test's TestData.
     */
    private record Case(Consumer<GameTestHelper> function, int maxTicks) {}

    /**
     * A LinkedHashMap keeps insertion order, so functions and tests are registered in the order
     * listed below.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        CASES.put("tall_generator_validates", new Case(TallGeologyGameTests::tallGeneratorValidates, 1200));
        CASES.put("underground_on_the_server", new Case(TallGeologyGameTests::undergroundOnTheServer, 12_000));
        CASES.put("spring_holds_still", new Case(TallGeologyGameTests::springHoldsStill, 24_000));
    }

    private TallGeologyGameTests() {}

    @SubscribeEvent
    static void registerFunctions(RegisterEvent event) {
        // registerTests checks the same two flags, so a test is never registered without its
        // function or the reverse.
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        // Each name becomes a TEST_FUNCTION entry whose id registerTests later refers to through
        // ResourceKey.create.
        event.register(Registries.TEST_FUNCTION, helper -> CASES.forEach(
                (name, test) -> helper.register(id(name), test.function())));
    }

    @SubscribeEvent
    static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        // One shared environment for all three tests: the ADVANCE_TIME game rule is off and
        // difficulty is NORMAL.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("planet"),
                new TestEnvironmentDefinition.SetGameRules(
                        new GameRuleMap.Builder().set(GameRules.ADVANCE_TIME, false).build()),
                new TestEnvironmentDefinition.SetDifficulty(Difficulty.NORMAL));
        // Each test uses the empty structure, its Case's tick limit, zero setup ticks, required
        // set to true and no rotation.
        CASES.forEach((name, test) -> event.registerTest(
                id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(
                                environment,
                                EMPTY_STRUCTURE,
                                test.maxTicks(),
                                0,
                                true,
                                Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /**
     * GameTestHelper.fail throws, so orElseThrow only runs when a planet was actually made.
     */
    private static ServerLevel makePlanet(GameTestHelper helper, String name) {
        Optional<ServerLevel> planet = PlanetWorlds.create(helper.getLevel().getServer(), name, SETTINGS);
        if (planet.isEmpty()) {
            helper.fail("the Tall planet was not made");
        }
        return planet.orElseThrow();
    }

    private static void removePlanet(GameTestHelper helper, ServerLevel planet) {
        // The manager reports a problem as a present Optional, which fails the test with its text.
        Optional<String> problem = PortalCommandHooks.manager().delete(
                helper.getLevel().getServer(), planet.dimension().identifier(), true);
        if (problem.isPresent()) {
            helper.fail("the planet was not removed: " + problem.get());
        }
    }

    private static TallGeology geology(ServerLevel planet) {
        // orElseThrow throws if the level has no planet generator; requireNonNull fails with "not
        // a Tall World" when the model has no relief.
        PlanetModel model = PlanetWorlds.generator(planet).orElseThrow().model();
        return Objects.requireNonNull(model.relief(), "not a Tall World").geology();
    }

    private static void tallGeneratorValidates(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        Registry<Biome> biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
        PlanetSettings settings = PlanetSettings.tall(5L, 128, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 70);
        // The generator is checked without a level: validate runs before and after
        // refreshFeaturesPerStep, and either call failing throws out of the test.
        PlanetChunkGenerator tall = new PlanetChunkGenerator(new PlanetBiomeSource(biomes, settings), settings);

        tall.validate();
        tall.refreshFeaturesPerStep();
        tall.validate();

        List<String> lines = new ArrayList<>();
        int[] arrival = tall.model().arrival();
        // The arrival array is read as {x, ?, z}: index 0 and 2 give the column and y is fixed at
        // -200, deep underground. The test only passes if one debug line starts with "Geology: ".
        tall.addDebugScreenInfo(lines, null, new BlockPos(arrival[0], -200, arrival[2]), null);
        helper.assertTrue(lines.stream().anyMatch(l -> l.startsWith("Geology: ")),
                "the debug screen has no geology line: " + lines);
        helper.succeed();
    }

    private static void undergroundOnTheServer(GameTestHelper helper) {
        ServerLevel planet = makePlanet(helper, "geology_underground");
        // The finally block deletes the planet even when an assertion throws; succeed runs only
        // after a clean pass.
        try {
            TallGeology g = geology(planet);
            Underground under = Underground.of(planet);

            // Every gas kind must have at least one pocket somewhere on the test world, or the
            // assertion on the next lines fails.
            for (Underground.Gas gas : Underground.Gas.values()) {
                TallGeology.PocketSite site = find(g, gas);
                helper.assertTrue(site != null, "no " + gas + " pocket on the test world");
                BlockPos at = new BlockPos(site.x(), site.y(), site.z());
                // Loading the chunk first makes getBlockState read generated blocks. The shift
                // turns block into chunk coordinates, e.g. x = 37 gives chunk 2 and x = -1 gives
                // chunk -1.
                planet.getChunk(at.getX() >> 4, at.getZ() >> 4);
                helper.assertTrue(planet.getBlockState(at).isAir(),
                        "the " + gas + " pocket at " + at + " is " + planet.getBlockState(at));

                // The pocket Underground finds at the site must agree with the geology's own site
                // in gas and mix.
                Underground.Pocket pocket = under.pocket(planet, at.getX(), at.getY(), at.getZ());
                helper.assertTrue(pocket != null && pocket.gas() == gas && pocket.mix().equals(site.mix()),
                        "Underground finds " + pocket + " at the " + gas + " pocket " + at);
                // The per-chunk listing must hold an equal pocket, so point lookup and chunk
                // listing agree.
                helper.assertTrue(under.pockets(planet, at.getX() >> 4, at.getZ() >> 4).contains(pocket),
                        "the chunk's pockets lack " + pocket);

                helper.assertTrue(Environment.read(planet, at).medium() == Reading.Medium.AIR,
                        "the environment reads no air in the " + gas + " pocket");

                // Only firedamp is checked for a seam: the block directly below the pocket must be
                // coal ore, either kind, and its gas content must be positive.
                if (gas == Underground.Gas.FIREDAMP) {
                    BlockPos seam = at.below();
                    helper.assertTrue(planet.getBlockState(seam).is(Blocks.DEEPSLATE_COAL_ORE)
                                    || planet.getBlockState(seam).is(Blocks.COAL_ORE),
                            "no coal under the firedamp pocket at " + seam + ": " + planet.getBlockState(seam));
                    double content = under.coalGas(planet, seam.getX(), seam.getY(), seam.getZ());
                    helper.assertTrue(content > 0, "the coal under the firedamp pocket holds no gas");
                }

                MelneVexPortals.LOGGER.info(
                        "Tall geology test: {} at {}: {} blocks, {}, {} kPa over",
                        gas, at, pocket.volume(), pocket.mix(), Math.round(pocket.overpressureKpa()));
            }

            int[] wet = wetAquifer(planet);
            helper.assertTrue(wet != null, "no wet aquifer on the test world");
            Underground.Aquifer aquifer = under.aquifer(planet, wet[0], wet[1]);
            // An aquifer whose waterTop is Integer.MIN_VALUE is treated as dry here, the same test
            // wetAquifer and the spring's bed scan apply.
            helper.assertTrue(aquifer != null && aquifer.waterTop() != Integer.MIN_VALUE,
                    "Underground finds no wet aquifer at " + wet[0] + "," + wet[1]);
            planet.getChunk(wet[0] >> 4, wet[1] >> 4);
            BlockPos water = new BlockPos(wet[0], aquifer.waterTop(), wet[1]);
            helper.assertTrue(planet.getBlockState(water).is(Blocks.WATER),
                    "no water in the aquifer at " + water + ": " + planet.getBlockState(water));
            // The water at the aquifer's top must be above 5 atm.
            helper.assertTrue(aquifer.pressureAtm(water.getY()) > 5.0,
                    "the aquifer's water is at " + aquifer.pressureAtm(water.getY()) + " atm");

            // The ordinary game-test level, not the planet, must report neither a pocket nor an
            // aquifer at the test's origin.
            BlockPos here = helper.absolutePos(BlockPos.ZERO);
            helper.assertTrue(Underground.of(helper.getLevel()).pocket(helper.getLevel(), here.getX(),
                            here.getY(), here.getZ()) == null
                            && Underground.of(helper.getLevel()).aquifer(helper.getLevel(), here.getX(), here.getZ()) == null,
                    "the game-test level has geology");
        } finally {
            removePlanet(helper, planet);
        }
        helper.succeed();
    }

    /**
     * Checks that the first spring's pool stays full of source water, that
     * no water runs over its rim and that the aquifer water beneath it does
     * not move while the spring's chunk keeps ticking.
     */
    private static void springHoldsStill(GameTestHelper helper) {
        // There is no try/finally here: the empty-springs branch deletes the planet itself, and
        // later cleanup runs in runBeforeTestEnd.
        ServerLevel planet = makePlanet(helper, "geology_spring");
        TallGeology g = geology(planet);
        List<TallGeology.Spring> springs = g.allSprings();
        if (springs.isEmpty()) {
            removePlanet(helper, planet);
            helper.fail("no spring on the test world");
            return;
        }
        TallGeology.Spring s = springs.get(0);
        PlanetModel model = PlanetWorlds.generator(planet).orElseThrow().model();

        // Chunk coordinates of the spring's centre. A 5x5 block of chunks is loaded, wider than
        // the 3x3 that is then forced.
        int cx = s.x() >> 4, cz = s.z() >> 4;
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                planet.getChunk(cx + dx, cz + dz);

        // Keep the chunks around the spring loaded and ticking for the test.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                planet.setChunkForced(cx + dx, cz + dz, true);

        List<BlockPos> pool = new ArrayList<>();
        List<BlockPos> rim = new ArrayList<>();
        List<BlockPos> bed = new ArrayList<>();
        // Scans a square reaching two blocks past the radius, so rim columns just outside the pool
        // are included. The distance d is Euclidean, e.g. dx = 3, dz = 4 gives 5.
        for (int dx = -s.r() - 2; dx <= s.r() + 2; dx++) {
            for (int dz = -s.r() - 2; dz <= s.r() + 2; dz++) {
                int x = s.x() + dx;
                int z = s.z() + dz;
                double d = Math.hypot(dx, dz);
                TallColumn c = model.tallColumn(x, z);
                // A column is pool if s.pool(d) holds and rim only otherwise. Pool positions run
                // from one above ground up to the spring's surface inclusive; rim records only the
                // block just above ground.
                if (s.pool(d)) {
                    for (int y = c.ground() + 1; y <= s.surface(); y++) {
                        pool.add(new BlockPos(x, y, z));
                    }
                } else if (s.rim(d)) {
                    rim.add(new BlockPos(x, c.ground() + 1, z));
                }
                // Aquifer water is gathered for every scanned column, pool or not, using the
                // geology's aquifer for that column.
                Underground.Aquifer a = g.aquifer(x, z, c);
                if (a != null && a.waterTop() != Integer.MIN_VALUE) {
                    bed.add(new BlockPos(x, a.waterTop(), z));
                }
            }
        }

        BlockPos centre = new BlockPos(s.x(), s.surface(), s.z());
        // A one-element array lets the tick lambda change the counter.
        int[] ticking = {0};
        helper.onEachTick(() -> {
            // Only ticks in which the centre's block position is ticking are counted, so a loaded
            // but idle chunk adds nothing.
            if (planet.shouldTickBlocksAt(centre)) {
                ticking[0]++;
            }
        });

        // Unforces the 3x3 chunks and deletes the planet when the test ends.
        helper.runBeforeTestEnd(() -> {
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    planet.setChunkForced(cx + dx, cz + dz, false);
            removePlanet(helper, planet);
        });

        // succeedWhen reruns these checks each tick until none throws or the test's 24,000-tick
        // limit ends it. The first check keeps it from passing before 60 counted ticks.
        helper.succeedWhen(() -> {
            helper.assertTrue(ticking[0] >= STILL_TICKS,
                    "the spring's chunk has ticked " + ticking[0] + " times");
            for (BlockPos p : pool) {
                FluidState f = planet.getFluidState(p);
                helper.assertTrue(f.isSource() && planet.getBlockState(p).is(Blocks.WATER),
                        "the spring's pool at " + p + " is " + planet.getBlockState(p));
            }
            for (BlockPos p : rim) {
                helper.assertTrue(planet.getFluidState(p).isEmpty(),
                        "water spilled over the spring's rim at " + p);
            }
            for (BlockPos p : bed) {
                helper.assertTrue(planet.getFluidState(p).isSource(),
                        "the aquifer's water under the spring moved at " + p + ": " + planet.getBlockState(p));
            }
            MelneVexPortals.LOGGER.info(
                    "Tall geology test: the spring at {} held still for {} ticks: {} pool blocks, {} rim columns, {} aquifer blocks",
                    centre, ticking[0], pool.size(), rim.size(), bed.size());
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    planet.setChunkForced(cx + dx, cz + dz, false);
            removePlanet(helper, planet);
        });
    }

    /** The first pocket site of this gas found on the test world, or null. */
    private static TallGeology.@Nullable PocketSite find(TallGeology g, Underground.Gas gas) {
        // Scans chunk rows 0 to sizeX - 1, but only every other chunk column along x. It returns
        // the first match in row-then-column order, or null, which undergroundOnTheServer turns
        // into a failure.
        int size = SETTINGS.sizeX();
        for (int cz = 0; cz < size; cz++) {
            for (int cx = 0; cx < size; cx += 2) {
                for (TallGeology.PocketSite p : g.pockets(cx, cz)) {
                    if (p.gas() == gas) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /** The first sampled column whose aquifer holds water, as {x, z}, or null. */
    private static int @Nullable [] wetAquifer(ServerLevel planet) {
        PlanetModel model = PlanetWorlds.generator(planet).orElseThrow().model();
        TallGeology g = geology(planet);
        // Samples a grid every 80 blocks starting at 40, e.g. x = 40, 120, 200 and so on while
        // below blocksX, in z-then-x order, and returns the first wet column found.
        int w = SETTINGS.blocksX();
        for (int z = 40; z < w; z += 80) {
            for (int x = 40; x < w; x += 80) {
                Underground.Aquifer a = g.aquifer(x, z, model.tallColumn(x, z));
                if (a != null && a.waterTop() != Integer.MIN_VALUE) {
                    return new int[] {x, z};
                }
            }
        }
        return null;
    }
}
