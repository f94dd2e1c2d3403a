package com.melnevex.environment.gametest;

import com.google.gson.JsonElement;
import com.melnevex.core.environment.Breathing;
import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Tolerance;
import com.melnevex.core.environment.Weather;
import com.melnevex.environment.MelneVexEnvironment;
import com.mojang.serialization.JsonOps;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * GameTests for Environment, registered in code. Each case works out the expected
 * answer from the world on its own, then demands {@code Environment.read} give the
 * same one.
 */
public final class EnvironmentGameTests {

    private static final Identifier POOL = id("pool");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
        DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_environment");

    /** True when MelneVexPortals is loaded; the Tall World case needs its planet command. */
    private static final boolean PORTALS = ModList.get() != null && ModList.get().isLoaded("melnevex_portals");

    /** The size argument given to the planet command for the test planet. */
    private static final int TALL_SIZE = 256;
    /** Ticks a short case may run, and the delay before the test planet is deleted. */
    private static final int SETTLE_TICKS = 100;

    static {
        FUNCTIONS.register("pool_readings", () -> EnvironmentGameTests::poolReadings);
        FUNCTIONS.register("tolerance_and_gas", () -> EnvironmentGameTests::toleranceAndGas);
        // The Tall World function is registered only when the portals mod is loaded, matching the
        // test registered in register.
        if (PORTALS) FUNCTIONS.register("tall_world_readings", () -> EnvironmentGameTests::tallWorldReadings);
    }

    private EnvironmentGameTests() {}

    public static void install(final IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(EnvironmentGameTests::register);
    }

    private static void register(final RegisterGameTestsEvent event) {
        // An empty environment: no setup around the tests.
        Holder<TestEnvironmentDefinition<?>> environment =
            event.registerEnvironment(id("environment"), new TestEnvironmentDefinition.AllOf());
        test(event, environment, "pool_readings", SETTLE_TICKS);
        test(event, environment, "tolerance_and_gas", SETTLE_TICKS);
        // The heavy case builds a planet, so it is allowed a longer timeout.
        if (PORTALS) test(event, environment, "tall_world_readings", 6000);
    }

    private static void test(final RegisterGameTestsEvent event, final Holder<TestEnvironmentDefinition<?>> environment,
                             final String name, final int ticks) {
        TestData<Holder<TestEnvironmentDefinition<?>>> data =
            new TestData<>(environment, POOL, ticks, 0, true, Rotation.NONE);
        event.registerTest(
            id(name),
            new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data)
        );
    }

    /**
     * A block of stone with a six-deep water shaft and a block of lava set into it.
     * Every rule the reading applies shows itself at a block you can name.
     */
    private static void poolReadings(final GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // The stone: a solid block five by five and seven high.
        for (int x = 1; x <= 5; x++) {
            for (int z = 1; z <= 5; z++) {
                for (int y = 0; y <= 6; y++) {
                    helper.setBlock(x, y, z, Blocks.STONE);
                }
            }
        }
        // The shaft: six blocks of water down through the stone.
        for (int y = 1; y <= 6; y++) {
            helper.setBlock(2, y, 2, Blocks.WATER);
        }
        // The lava, set into the stone in the far corner.
        helper.setBlock(4, 3, 4, Blocks.LAVA);

        BlockPos bottom = helper.absolutePos(new BlockPos(2, 1, 2));
        // The water's top block is bottom + 5, so the surface the pressure and temperature
        // formulas measure from is the face one above it, at bottom + 6.
        int surface = bottom.getY() + 6;
        // The weather scales every pressure read here, so the expectations are scaled by it too.
        double weather = Weather.pressureFactor(level);
        // The weather factor must lie between about 0.97 and 1.0. A value outside that range fails
        // here, before the pressure checks can fail for an unclear reason.
        helper.assertTrue(weather >= 0.969999999 && weather <= 1.0, "the weather's pressure factor is " + weather);

        Reading r = Environment.read(level, bottom);

        // The bottom of the shaft: six blocks of water over a stone floor.
        helper.assertTrue(r.medium() == Reading.Medium.WATER, "the bottom of the shaft reads " + r.medium());
        near(helper, 6.0, r.depthM(), 1e-9, "depth at the bottom of six blocks of water");

        // The expected salt flag comes from the biome alone. The shaft passes only when the
        // reading agrees, whichever biome the structure lands in.
        boolean ocean = level.getBiome(bottom).is(BiomeTags.IS_OCEAN);
        helper.assertTrue(r.salt() == ocean,
            "the shaft's water reads as " + (r.salt() ? "sea" : "fresh") + " in " + level.getBiome(bottom).getRegisteredName());
        // Metres of water per atmosphere: sea water is denser, so fewer metres make one
        // atmosphere.
        double perAtm = r.salt() ? 10.06 : 10.33;
        // Expected pressure is the weather-scaled air pressure at the water's surface plus the
        // water column, in atmospheres, then converted to kPa. For example, at a surface of y 63
        // with a weather factor of 1.0, six blocks of fresh water give about (1 + 6 / 10.33) ×
        // 101.325 ≈ 160.2 kPa.
        double expected = (Physics.airPressureAtm(surface - 63) * weather + 6.0 / perAtm) * 101.325;
        near(helper, expected, r.pressureKpa(), 1e-6, "pressure six blocks down");
        near(helper, 0.2095 * r.pressureKpa(), r.oxygenKpa(), 1e-9, "oxygen is a fifth of the pressure");
        helper.assertTrue(r.zone() == Reading.LightZone.SUNLIT, "six blocks down is " + r.zone());
        near(helper, 0.0, r.floorM(), 1e-9, "the floor under the bottom block");
        // Altitude is measured from sea level at y 63, at any depth.
        near(helper, (double) (bottom.getY() - 63), r.altitudeM(), 1e-9, "altitude is y - 63");

        PlanetFacts.Column facts = PlanetFacts.of(level, bottom.getX(), bottom.getZ());
        near(helper, facts.waterTemperatureC(bottom.getY(), surface, r.salt()), r.temperatureC(), 1e-9, "the water's temperature");

        // Two blocks up the same shaft: less depth, and more water below.
        Reading mid = Environment.read(level, bottom.above(2));
        near(helper, 4.0, mid.depthM(), 1e-9, "depth four blocks down");
        near(helper, 2.0, mid.floorM(), 1e-9, "two blocks of water under the middle");

        // The lava.
        Reading lava = Environment.read(level, helper.absolutePos(new BlockPos(4, 3, 4)));
        helper.assertTrue(lava.medium() == Reading.Medium.LAVA, "lava reads " + lava.medium());
        near(helper, 1100.0, lava.temperatureC(), 1e-9, "lava's temperature");

        // The stone: a solid, at the rock's own temperature.
        BlockPos rock = helper.absolutePos(new BlockPos(5, 3, 5));
        Reading stone = Environment.read(level, rock);
        helper.assertTrue(stone.medium() == Reading.Medium.SOLID, "stone reads " + stone.medium());
        near(helper, facts(level, rock).rockTemperatureC(rock.getY()), stone.temperatureC(), 1e-9, "the stone's temperature");

        // Three blocks above the shaft, in air.
        BlockPos open = helper.absolutePos(new BlockPos(2, 9, 2));
        Reading air = Environment.read(level, open);
        helper.assertTrue(air.medium() == Reading.Medium.AIR && air.depthM() == 0.0 && air.zone() == Reading.LightZone.NONE,
            "the air over the pool reads " + air);
        near(helper, Physics.airPressureKpa(open.getY() - 63) * weather, air.pressureKpa(), 1e-6, "the air's pressure");
        // The temperature check runs only when no motion-blocking block stands above the probe.
        // Nearby terrain or structures could otherwise put the probe under cover.
        if (level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, open.getX(), open.getZ()) <= open.getY()) {
            // Only air open to the sky is at the open air's temperature.
            near(helper, facts(level, open).airTemperatureC(open.getY()), air.temperatureC(), 1e-9, "the open air's temperature");
        }

        // A registered modifier may replace a reading; it must change only the position
        // it targets, and stop once unregistered.
        EnvironmentModifier habitat = (l, pos, reading) -> pos.equals(bottom)
            ? new Reading(Reading.Medium.AIR, 101.325, 20.0, 21.2275875, 0.0, reading.altitudeM(),
                Reading.LightZone.NONE, false, 0.0, reading.coverM(), reading.trend())
            : reading;
        // The modifier is process-wide, so it is always unregistered in finally. A failed
        // assertion would otherwise leave it altering every later read.
        EnvironmentModifier.register(habitat);
        try {
            helper.assertTrue(Environment.read(level, bottom).medium() == Reading.Medium.AIR,
                "a modifier did not change the reading");
            // The block just above the target is still water, which proves the modifier keys on
            // the exact position.
            helper.assertTrue(Environment.read(level, bottom.above()).medium() == Reading.Medium.WATER,
                "a modifier changed a reading it left alone");
        } finally {
            EnvironmentModifier.unregister(habitat);
        }
        helper.succeed();
    }

    /**
     * What a body holds up to, found in data; the substance an air tank carries; and
     * the switch that turns the whole rule on.
     */
    private static void toleranceAndGas(final GameTestHelper helper) {
        Tolerance player = Tolerance.of(EntityTypes.PLAYER);
        helper.assertTrue(player != null, "minecraft:player has no melnevex_core:environment_tolerance");
        helper.assertTrue(player.breathes() == Tolerance.Breathes.AIR, "the player breathes " + player.breathes());
        // The player's comfort spans the range where air is safe to breathe.
        near(helper, Breathing.AIR.minAtm(), player.comfort().min(), 0.01, "the player's comfort starts where air runs short of oxygen");
        near(helper, Breathing.AIR.comfortAtm(), player.comfort().max(), 0.01, "the player's comfort ends where narcosis begins");
        // Its limit is oxygen toxicity on air, not the onset of narcosis.
        near(helper, Breathing.AIR.maxAtm(), player.pressureAtm().max(), 0.05, "the player's limit is oxygen toxicity on air");
        // 1, 5 and 8 atm fall inside comfort, between comfort and the limit, and past the limit
        // respectively.
        helper.assertTrue(player.fit(1.0, 20.0) == Tolerance.Fit.AT_EASE
            && player.fit(5.0, 20.0) == Tolerance.Fit.STRAINED
            && player.fit(8.0, 20.0) == Tolerance.Fit.OUTSIDE,
            "the player's fit at 1, 5 and 8 atm");

        // The component carries the substance, and the substance survives JSON.
        ItemStack tank = new ItemStack(Items.GLASS_BOTTLE);
        tank.set(CoreEnvironment.BREATHING_GAS, BreathingGas.AIR_TANK);
        helper.assertTrue(BreathingGas.AIR_TANK.equals(tank.get(CoreEnvironment.BREATHING_GAS)),
            "the breathing gas component did not stick");
        JsonElement json = BreathingGas.CODEC.encodeStart(JsonOps.INSTANCE, BreathingGas.AIR_TANK).getOrThrow();
        helper.assertTrue(BreathingGas.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().equals(BreathingGas.AIR_TANK),
            "the breathing gas did not survive JSON: " + json);

        // And the switch, off by default.
        helper.assertTrue(!helper.getLevel().getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT),
            "melnevex_core:realistic_environment is on by default");
        helper.succeed();
    }

    /**
     * Builds a Tall World planet with MelneVexPortals' command, checks the readings in
     * its deep sea, over its high ground and in its deep rock, then deletes it.
     */
    private static void tallWorldReadings(final GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        String name = "envtest";
        Set<ResourceKey<Level>> before = new HashSet<>(server.levelKeys());
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(),
            "hardhoofportals planet tall " + name + " " + TALL_SIZE);

        ServerLevel tall = null;
        for (ServerLevel l : server.getAllLevels()) {
            if (before.contains(l.dimension())) continue;
            // Only a level that did not exist before the command and whose path starts with the
            // chosen name counts as the new planet. If several match, the last one seen wins.
            if (l.dimension().identifier().getPath().startsWith(name)) tall = l;
        }
        helper.assertTrue(tall != null, "the planet command made no Tall World");
        // This is a final copy of the level, so the delete lambda can capture it.
        ServerLevel made = tall;
        // The world outlives the test unless it is deleted, so delete it whether the
        // checks pass or fail.
        Runnable delete = () -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(),
            "hardhoofportals delete " + made.dimension().identifier());

        // Checks that fail throw from the assertions. The planet is deleted before the failure
        // propagates, and the exception is rethrown unchanged.
        try {
            checkTallWorld(helper, tall);
        } catch (RuntimeException | Error e) {
            delete.run();
            throw e;
        }
        // On success, deletion waits SETTLE_TICKS before the test is marked passed.
        helper.runAfterDelay(SETTLE_TICKS, () -> {
            delete.run();
            helper.succeed();
        });
    }

    private static void checkTallWorld(final GameTestHelper helper, final ServerLevel tall) {
        // This level's floor is the Tall World's, or it is not a Tall World.
        helper.assertTrue(tall.getMinY() == -TALL_SIZE * 6, "the planet is not a Tall World: it starts at y " + tall.getMinY());

        // Sample the planet on a 32-block grid for the deepest warm open sea and the
        // highest dry ground.
        int size = 1 << 12;
        int[] sea = null;
        int[] peak = null;
        int deepest = 0;
        int highest = Integer.MIN_VALUE;
        for (int z = 64; z < size - 64; z += 32) {
            for (int x = 64; x < size - 64; x += 32) {
                PlanetFacts.Column c = PlanetFacts.of(tall, x, z);
                // This is the number of water blocks between the ground and the water level. Dry
                // land gives 0 and is never chosen as sea, because deepest starts at 0.
                int floor = c.waterLevel() - 1 - c.groundY();
                // Open sea only: salt at the surface, and warmer than 4 degrees at its top block.
                if (floor > deepest && c.salt(c.waterLevel())
                    && c.waterTemperatureC(c.waterLevel() - 1, c.waterLevel(), true) > 4.0) {
                    deepest = floor;
                    sea = new int[] {x, z};
                }
                // And land to stand on with air over it, where the altitude must be read.
                if (c.waterLevel() == c.groundY() + 1 && c.groundY() > highest) {
                    highest = c.groundY();
                    peak = new int[] {x, z};
                }
            }
        }
        // Without sea deeper than 540 blocks, the 500 m probe below could reach the floor. The
        // peak must stand above y 300 so its thinner air reads under 0.9 atm.
        helper.assertTrue(sea != null && deepest > 540 && peak != null && highest > 300,
            "the Tall World lacks deep open sea or high ground (highest " + highest + ", deepest " + deepest + ")");
        double weather = Weather.pressureFactor(tall);
        MelneVexEnvironment.LOGGER.info("Environment test on {}: sea at {},{} ({} m deep), peak at {},{} (y {})",
            tall.dimension().identifier(), sea[0], sea[1], deepest, peak[0], peak[1], highest);

        // The top block of the sea.
        tall.getChunk(sea[0] >> 4, sea[1] >> 4);
        PlanetFacts.Column seaFacts = PlanetFacts.of(tall, sea[0], sea[1]);
        int surfaceY = seaFacts.waterLevel();
        Reading top = Environment.read(tall, new BlockPos(sea[0], surfaceY - 1, sea[1]));
        helper.assertTrue(top.medium() == Reading.Medium.WATER && top.salt(), "the sea's surface reads " + top);
        near(helper, 1.0, top.depthM(), 1e-9, "depth at the sea's surface");
        // The weather's air at sea level, plus one metre of salt water.
        near(helper, (weather + 1.0 / 10.06) * 101.325, top.pressureKpa(), 1e-6, "pressure at the sea's surface");
        helper.assertTrue(top.zone() == Reading.LightZone.SUNLIT, "the sea's surface is " + top.zone());
        near(helper, seaFacts.waterTemperatureC(surfaceY - 1, surfaceY, true), top.temperatureC(), 1e-9, "the sea's surface temperature");
        helper.assertTrue(top.temperatureC() > 4.0 && top.temperatureC() < 32.0, "the sea's surface is " + top.temperatureC() + " degrees");

        // Five hundred metres down: twilight, and colder than the surface.
        BlockPos down = new BlockPos(sea[0], surfaceY - 500, sea[1]);
        Reading deep = Environment.read(tall, down);
        helper.assertTrue(deep.medium() == Reading.Medium.WATER, "500 m down reads " + deep.medium());
        near(helper, 500.0, deep.depthM(), 1e-9, "depth 500 m down");
        // At a weather factor of 1.0, (1 + 500 / 10.06) × 101.325 ≈ 5137 kPa, about 50.7 atm. The
        // tolerance is wider because the numbers are larger.
        near(helper, (weather + 500 / 10.06) * 101.325, deep.pressureKpa(), 1e-4, "pressure 500 m down");
        // About fifty atmospheres of sea water.
        helper.assertTrue(deep.pressureAtm() > 50.5 && deep.pressureAtm() < 50.8,
            "500 m of sea is about 50.7 atm, not " + deep.pressureAtm());
        helper.assertTrue(deep.zone() == Reading.LightZone.TWILIGHT, "500 m down is " + deep.zone());
        near(helper, seaFacts.waterTemperatureC(down.getY(), surfaceY, true), deep.temperatureC(), 1e-9, "the water's temperature 500 m down");
        helper.assertTrue(deep.temperatureC() < top.temperatureC() - 2.0 && deep.temperatureC() > 0.0,
            "500 m down is " + deep.temperatureC() + " degrees under a " + top.temperatureC() + "-degree surface");
        // The floor lies the rest of the sampled depth below, within a few blocks.
        near(helper, (double) (deepest - 500), deep.floorM(), 3.0, "the floor below 500 m down");

        // Ground under the open sky: the altitude, with no depth in it.
        tall.getChunk(peak[0] >> 4, peak[1] >> 4);
        // WORLD_SURFACE gives the first free block above the ground, so the summit probe sits in
        // air.
        int airY = tall.getHeight(Heightmap.Types.WORLD_SURFACE, peak[0], peak[1]);
        BlockPos summit = new BlockPos(peak[0], airY, peak[1]);
        Reading high = Environment.read(tall, summit);
        double alt = airY - 63;
        helper.assertTrue(high.medium() == Reading.Medium.AIR && high.coverM() == 0.0, "the air over the summit reads " + high);
        near(helper, alt, high.altitudeM(), 1e-9, "the summit's altitude");
        near(helper, Physics.airPressureKpa(alt) * weather, high.pressureKpa(), 1e-6, "the summit's air pressure");
        helper.assertTrue(high.pressureAtm() < 0.9, "air " + alt + " m up is at " + high.pressureAtm() + " atm");
        near(helper, PlanetFacts.of(tall, peak[0], peak[1]).airTemperatureC(airY), high.temperatureC(), 1e-9, "the summit's air temperature");
        near(helper, 0.2095 * high.pressureKpa(), high.oxygenKpa(), 1e-9, "the summit's oxygen");

        // Rock far under that same summit, for the temperature step.
        BlockPos rock = new BlockPos(peak[0], -1000, peak[1]);
        Reading hot = Environment.read(tall, rock);
        PlanetFacts.Column landFacts = PlanetFacts.of(tall, peak[0], peak[1]);
        // A cave may leave it air, so either reading is accepted; either way it must lie
        // under more than a kilometre of cover and read the rock's temperature.
        helper.assertTrue(hot.medium() == Reading.Medium.SOLID || hot.medium() == Reading.Medium.AIR,
            "deep rock reads " + hot.medium());
        helper.assertTrue(hot.coverM() > 1000.0, "y -1000 under land has " + hot.coverM() + " m over it");
        near(helper, landFacts.rockTemperatureC(-1000), hot.temperatureC(), 1e-9, "the deep rock's temperature");
        // Rock a kilometre down must read at least 60 degrees warmer than the air over the ground
        // above it.
        helper.assertTrue(hot.temperatureC() > landFacts.airTemperatureC(landFacts.groundY() + 1) + 60,
            "rock 1 km down is " + hot.temperatureC() + " degrees");
        // Air pressure there follows the same formula, over a kilometre below sea level.
        near(helper, Physics.airPressureKpa(-1063.0) * weather, hot.pressureKpa(), 1e-6, "the deep rock's air pressure");
    }

    private static PlanetFacts.Column facts(final ServerLevel level, final BlockPos pos) {
        return PlanetFacts.of(level, pos.getX(), pos.getZ());
    }

    private static void near(final GameTestHelper helper, final double expected, final double actual,
                             final double within, final String what) {
        // The difference is inclusive of the tolerance. Locale.ROOT keeps the decimal point fixed
        // in failure messages.
        helper.assertTrue(Math.abs(expected - actual) <= within,
            String.format(Locale.ROOT, "%s: expected %.4f, read %.4f", what, expected, actual));
    }

    private static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}
