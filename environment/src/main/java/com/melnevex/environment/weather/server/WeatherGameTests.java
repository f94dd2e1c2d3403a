/*
 * Registers NeoForge game tests for the local weather system and runs them on the server. A static
 * block puts each test body into a deferred registry, and `install` attaches that registry and a
 * listener to the mod bus. The listener registers one shared gamerule environment and one test for
 * each body, with its tick budget. The bolt and vanilla-level tests work in the test structure's
 * own level. The four planet tests are present only when the portals mod is loaded; each builds a
 * fresh level with a command, silences its weather, places hand-built storm cells, and checks
 * precipitation, temperature, light, commands and the weather clock. Each planet test deletes its
 * level when it finishes, or when its setup throws.
 */
package com.melnevex.environment.weather.server;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Weather;
import com.melnevex.core.planet.PlanetChannels;
import com.melnevex.core.planet.PlanetState;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Orbit;
import com.melnevex.core.time.Planet;
import com.melnevex.environment.MelneVexEnvironment;
import com.melnevex.environment.InstrumentForecast;
import com.melnevex.environment.weather.model.Cell;
import com.melnevex.environment.weather.model.CellKind;
import com.melnevex.environment.weather.model.LocalHours;
import com.melnevex.environment.weather.model.Periodic;
import com.melnevex.environment.weather.model.WeatherField;
import com.melnevex.environment.weather.model.WeatherState;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.WeatherAttributes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The server-side checks the unit tests cannot reach: that a weather bolt powers
 * a rod and harms no copper, cow or villager; that on a planet with local weather
 * a storm falls where it is and over nothing else, and {@code /weather} answers
 * where it was run; that snow piles and melts with the weather and the season;
 * and that a level without local weather behaves as vanilla.
 *
 * <p>The gamerules arrive as the {@link TestEnvironmentDefinition.SetGameRules}
 * of the whole pool.
 */
@SuppressWarnings("PMD.AvoidCatchingGenericException")
public final class WeatherGameTests {

    /**
     * Structure identifier given to every test's `TestData`, so all seven tests run in the same
     * template.
     */
    private static final Identifier POOL = Identifier.fromNamespaceAndPath("melnevex_environment", "pool");
    /**
     * Test bodies keyed in the melnevex_environment namespace; `install` must attach this register
     * to the mod bus, or the keys built in `test` point at no function.
     */
    private static final DeferredRegister<java.util.function.Consumer<GameTestHelper>> FUNCTIONS =
        DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_environment");

    /**
     * Read once at class load. The null check makes the flag false when no mod list exists. Both
     * the function registrations and the test registrations use this flag, so the planet tests are
     * added to both lists or to neither.
     */
    private static final boolean PORTALS = ModList.get() != null && ModList.get().isLoaded("melnevex_portals");

    /**
     * Ticks `watchSteps` waits; against the 60 to 120 range it asserts, the weather clock must
     * gain between 0.6 and 1.2 per game tick.
     */
    private static final int WATCH = 100;

    /** Seconds of storm movement the belt test steps through. */
    private static final int BELT_STEPS = 150;

    static {
        // These names are passed again to `test` in `register`, which builds the function key from
        // `id(name)`, so each name must be spelled the same in both places.
        FUNCTIONS.register("weather_bolts_harm_nothing", () -> WeatherGameTests::boltsHarmNothing);
        FUNCTIONS.register("weather_vanilla_bolt_still_burns", () -> WeatherGameTests::vanillaBoltBurns);
        FUNCTIONS.register("weather_vanilla_level_unchanged", () -> WeatherGameTests::vanillaLevelUnchanged);
        if (PORTALS) {
            FUNCTIONS.register("weather_planet_rain_is_local", () -> WeatherGameTests::planetRainIsLocal);
            FUNCTIONS.register("weather_blizzard_piles_and_settles", () -> WeatherGameTests::blizzardPilesAndSettles);
            FUNCTIONS.register("weather_storms_ride_the_belts", () -> WeatherGameTests::stormsRideTheBelts);
            FUNCTIONS.register("weather_seasons_turn_rain_to_snow", () -> WeatherGameTests::seasonsTurnRainToSnow);
        }
    }

    private WeatherGameTests() {
    }

    /**
     * Must be given the mod event bus: the register then fills the test-function registry, and the
     * listener adds the environment and tests when the game-test event fires.
     */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(WeatherGameTests::register);
    }

    /**
     * Builds one `SetGameRules` environment shared by every test, then registers each test against
     * it, so all tests see local weather on, no natural storms and warned lightning.
     */
    private static void register(RegisterGameTestsEvent event) {
        // Time stands still so the tests set the season and the hour themselves.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
            id("weather"),
            new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                .set(GameRules.ADVANCE_TIME, false)
                .set(GameRules.ADVANCE_WEATHER, true)
                .set(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER, -1)
                .set(WeatherRules.LOCAL_WEATHER, true)
                .set(WeatherRules.STORM_FREQUENCY, 0)
                // Warned, not vanilla: lightning that cannot burn.
                .set(WeatherRules.LIGHTNING, WeatherRules.Lightning.WARNED.ordinal())
                .build()));

        // Each budget must cover the test's own delays: the bolt test's last check comes at tick
        // 40, and the planet tests make a level and then wait `WATCH` ticks, hence 2,400.
        test(event, environment, "weather_bolts_harm_nothing", 200);
        test(event, environment, "weather_vanilla_bolt_still_burns", 100);
        test(event, environment, "weather_vanilla_level_unchanged", 40);
        if (PORTALS) {
            test(event, environment, "weather_planet_rain_is_local", 2_400);
            test(event, environment, "weather_blizzard_piles_and_settles", 2_400);
            test(event, environment, "weather_storms_ride_the_belts", 2_400);
            test(event, environment, "weather_seasons_turn_rain_to_snow", 2_400);
        }
    }

    /**
     * Builds test data with the shared environment, the `POOL` structure, the tick budget, no
     * setup ticks, required, and no rotation. The function key comes from the same `id(name)` as
     * the test key, which pairs each test with its body.
     */
    private static void test(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment,
        String name, int ticks) {
        TestData<Holder<TestEnvironmentDefinition<?>>> data =
            new TestData<>(environment, POOL, ticks, 0, true, Rotation.NONE);
        event.registerTest(id(name), new FunctionGameTestInstance(
            ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
    }

    // ---- Bolts harm nothing ---------------------------------------------------

    /** Stone floor, copper, a rod, two warm bodies. */
    private static void boltsHarmNothing(GameTestHelper helper) {
        // Strikes go through `WeatherLightning.strike` on the server level directly, at absolute
        // positions translated from the test's local ones.
        ServerLevel level = helper.getLevel();
        // A 7 by 7 stone floor at local y 0 gives the bolts a surface that cannot burn.
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        // Fully oxidized copper, so any scraping by a bolt shows as a changed block state in the
        // check below.
        helper.setBlock(1, 0, 1, Blocks.COPPER_BLOCK.weathering().oxidized());
        // The rod stands on the floor at y 1, and the third bolt is aimed one block above it at y
        // 2.
        helper.setBlock(5, 1, 5, Blocks.LIGHTNING_ROD.weathering().unaffected());

        Cow cow = helper.spawn(EntityTypes.COW, new BlockPos(3, 1, 3));
        Villager villager = helper.spawn(EntityTypes.VILLAGER, new BlockPos(3, 1, 4));
        // Without AI the mobs stay on the tiles the bolts are aimed at.
        cow.setNoAi(true);
        villager.setNoAi(true);

        // Three bolts: on the copper, on the cow, on the rod.
        WeatherLightning.strike(level, helper.absolutePos(new BlockPos(1, 1, 1)), WeatherRules.Lightning.WARNED, false);
        WeatherLightning.strike(level, helper.absolutePos(new BlockPos(3, 1, 3)), WeatherRules.Lightning.WARNED, false);
        // All three strikes use the `WARNED` mode that the environment's gamerule also selects.
        WeatherLightning.strike(level, helper.absolutePos(new BlockPos(5, 2, 5)), WeatherRules.Lightning.WARNED, false);

        // The rod is checked at tick 4 rather than with the other checks, because a vanilla
        // lightning rod stays powered only a few ticks after a strike.
        helper.runAfterDelay(4, () -> {
            BlockState rod = helper.getBlockState(new BlockPos(5, 1, 5));
            helper.assertTrue(rod.getBlock() instanceof net.minecraft.world.level.block.LightningRodBlock
                    && (Boolean) rod.getValue(net.minecraft.world.level.block.LightningRodBlock.POWERED),
                "a weather bolt did not power the rod: " + rod);
        });
        // At tick 40 the sweep covers a box one block wider than the floor on every side and four
        // blocks up, so fire spreading off the floor is also caught.
        helper.runAfterDelay(40, () -> {
            // Nothing burned anywhere around the floor.
            for (int x = -1; x <= 7; x++) {
                for (int y = 0; y <= 4; y++) {
                    for (int z = -1; z <= 7; z++) {
                        BlockState state = helper.getBlockState(new BlockPos(x, y, z));
                        helper.assertTrue(!state.is(Blocks.FIRE),
                            "a weather bolt started a fire at " + x + "," + y + "," + z);
                    }
                }
            }
            // The block must still be the oxidized variant; any other copper state counts as
            // scraped.
            helper.assertTrue(helper.getBlockState(new BlockPos(1, 0, 1))
                    .is(Blocks.COPPER_BLOCK.weathering().oxidized()),
                "a weather bolt scraped the copper");
            // Untouched: not one heart, not one tick of fire.
            helper.assertTrue(cow.isAlive() && cow.getHealth() == cow.getMaxHealth()
                    && cow.getRemainingFireTicks() <= 0, "a weather bolt hurt the cow: " + cow.getHealth());
            // `isRemoved` catches a villager replaced by another entity, which is what a vanilla
            // bolt does to one.
            helper.assertTrue(villager.isAlive() && !villager.isRemoved()
                    && villager.getHealth() == villager.getMaxHealth(),
                "a weather bolt hurt or converted the villager");
            // Warned damage never takes a player below one heart.
            helper.assertTrue(WeatherLightning.warnedDamage(5.0F, 3.0F) == 1.0F
                    && WeatherLightning.warnedDamage(5.0F, 2.0F) == 0.0F
                    && WeatherLightning.warnedDamage(5.0F, 20.0F) == 5.0F,
                "warned lightning can take a player below one heart");
            // The three `warnedDamage` checks above fit damage first, then health, capped so two
            // health remain: 5 against 3 gives 1, leaving 2; against 2 it gives 0; against 20 the
            // full 5 passes.
            helper.succeed();
        });
    }

    /** A vanilla bolt still sets fire, so the fire check above could see one. */
    private static void vanillaBoltBurns(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        // The same strike with the `VANILLA` mode, on the same stone floor, so only the mode
        // differs from the harmless test.
        WeatherLightning.strike(level, helper.absolutePos(new BlockPos(3, 1, 3)), WeatherRules.Lightning.VANILLA, false);
        // Five ticks on, the 3 by 3 by 2 box around the strike is scanned for fire.
        helper.runAfterDelay(5, () -> {
            boolean fire = false;
            for (int x = 2; x <= 4; x++) {
                for (int y = 1; y <= 2; y++) {
                    for (int z = 2; z <= 4; z++) {
                        if (helper.getBlockState(new BlockPos(x, y, z)).is(Blocks.FIRE)) {
                            fire = true;
                            // Each fire found is cleared, so none is left burning in the structure
                            // after the test.
                            helper.setBlock(x, y, z, Blocks.AIR);
                        }
                    }
                }
            }
            helper.assertTrue(fire,
                "a vanilla bolt set no fire: the harmless-bolt test could not see one either");
            helper.succeed();
        });
    }

    // ---- A level without local weather changes nothing at all -----------------

    /** A level without local weather must behave as vanilla. */
    private static void vanillaLevelUnchanged(GameTestHelper helper) {
        // The test's own level runs under the same gamerules, yet must report no local weather,
        // because it is no planet.
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(2, 1, 2));

        // The three null checks show that neither this module's view nor Core's two views answer
        // for a level without local weather.
        helper.assertTrue(LocalWeathers.view(level) == null, "the test level has local weather");
        helper.assertTrue(LocalWeather.of(level, pos) == null,
            "Core's LocalWeather answers for the test level");
        helper.assertTrue(PlanetState.of(level, pos) == null,
            "Core's PlanetState answers for the test level");
        // Vanilla and nothing but vanilla: the thresholds it compares, not a
        // second pair of its own.
        helper.assertTrue(level.isRaining() == (level.canHaveWeather()
                    && level.getRainLevel(1.0F) > 0.2F),
            "isRaining is not vanilla's");
        // The same check as the rain line above, with 0.9 as the thunder threshold.
        helper.assertTrue(level.isThundering() == (level.canHaveWeather()
                    && level.getThunderLevel(1.0F) > 0.9F),
            "isThundering is not vanilla's");
        // Exact `==` on doubles: with no local weather, the positional overloads must return the
        // level-wide result itself, not a close value.
        helper.assertTrue(Weather.pressureFactor(level, pos) == Weather.pressureFactor(level),
            "the positional pressure differs from vanilla's");
        helper.assertTrue(Weather.trend(level, pos) == Weather.trend(level),
            "the positional trend differs from vanilla's");
        helper.succeed();
    }

    // ---- On an environmented planet the storm falls where it is and over nothing else

    private static void planetRainIsLocal(GameTestHelper helper) {
        // `makePlanet` prefixes the name, so the command reads "planet wxlocal 64 flat temperate
        // 0".
        ServerLevel planet = makePlanet(helper, "wxlocal", "64 flat temperate 0");
        // One `Runnable` shared by the catch block and `watchSteps`, so the level is deleted by
        // whichever ends the test.
        Runnable delete = () -> delete(helper, planet);
        // The catch covers only the synchronous setup: it deletes the planet and rethrows, so a
        // failed assertion leaves no level behind.
        try {
            // `server` returns null for a level without local weather, which the next line turns
            // into a test failure.
            PlanetWeather weather = LocalWeathers.server(planet);
            helper.assertTrue(weather != null, "the planet has no local weather");
            WeatherField field = weather.field();
            // After `quiet`, the storm spawned below is the only cell on the planet.
            quiet(weather);

            // `x1` is 400 blocks east of the storm column, which lies at (256, 256).
            int x0 = 256;
            int z0 = 256;
            int x1 = x0 + 400;

            // Load the chunks the test reads.
            for (int x : new int[] {x0, x0 + 50, x1}) {
                // Block x shifted by 4 gives the chunk: 256, 306 and 656 load chunks 16, 19 and 41
                // on chunk row 16.
                planet.getChunk(x >> 4, z0 >> 4);
            }
            // The chunk of the point 480 blocks south of the far column: (256 + 480) >> 4 = 46,
            // read later by the `/weather` check.
            planet.getChunk(x1 >> 4, (z0 + 480) >> 4);

            // One small storm and nothing else.
            Cell storm = field.spawn(CellKind.THUNDERSTORM, x0 + 0.5, z0 + 0.5, 0.95, 20_000, true);
            // A 20-block radius puts the `near` column, 50 blocks off, well outside the storm.
            storm.radius = 20.0f;
            storm.aspect = 1.0f;
            storm.thunder = 0.9f;
            // After the cell is edited by hand, the field is reindexed and marked changed, as
            // every test does after placing cells.
            field.state().reindex(32.0);
            weather.changed();

            // `top` gives the first position above the highest motion-blocking block of each
            // column.
            BlockPos here = top(planet, x0, z0);
            BlockPos near = top(planet, x0 + 50, z0);
            BlockPos far = top(planet, x1, z0);

            // The biome itself brings rain here.
            Biome.Precipitation falls = planet.getBiome(here).value().getPrecipitationAt(here, planet.getSeaLevel());
            // The biome must bring rain here, so the NONE readings near and far come from the
            // storm's edge and not from the biome.
            helper.assertTrue(falls == Biome.Precipitation.RAIN,
                "the temperate planet's biome here brings " + falls + ", not rain");
            helper.assertTrue(planet.precipitationAt(here) == Biome.Precipitation.RAIN, "no rain under the storm");
            helper.assertTrue(planet.isRainingAt(here), "isRainingAt is false under the storm");
            helper.assertTrue(planet.precipitationAt(near) == Biome.Precipitation.NONE,
                "rain 50 blocks from a 20-block storm");
            helper.assertTrue(planet.precipitationAt(far) == Biome.Precipitation.NONE,
                "rain 400 blocks from the storm");
            // One small storm is enough for the level-wide `isRaining` to report rain.
            helper.assertTrue(planet.isRaining(),
                "the level-wide gate says it rains nowhere on the planet");
            // Thunder must follow the same 20-block storm: present at its centre, absent at 50
            // blocks.
            helper.assertTrue(LocalWeathers.thundering(weather, here) && !LocalWeathers.thundering(weather, near),
                "the thunder is not where the storm is");

            // Core's views see the same storm at the same place.
            LocalWeather.Conditions conditions = LocalWeather.of(planet, here);
            // The checks read the air three blocks above the ground, where the `PlanetState` and
            // `Environment` samples are taken.
            helper.assertTrue(conditions != null && conditions.wet(),
                "Core's LocalWeather does not see the storm: " + conditions);
            PlanetState.Air under = PlanetState.of(planet, here.above(3));
            helper.assertTrue(under != null && under.precipitation() > 0.2f && under.cloudy(),
                "Core's PlanetState does not see the storm: " + under);
            PlanetState.Air dry = PlanetState.of(planet, far.above(3));
            helper.assertTrue(dry != null && dry.precipitation() < 0.2f,
                "PlanetState rains 400 blocks off: " + dry);

            // Core's reading rains where the storm rains.
            Reading open = Environment.read(planet, here.above(3));
            // `knowsHumidity` is checked before `humidityPct`, so a reading without humidity fails
            // instead of passing on a default value.
            helper.assertTrue(open.precipitation() > 0.2f && open.sky().knowsHumidity() && open.humidityPct() > 80.0,
                "the reading under the storm has no rain or humidity: " + open.sky());

            // The planet carries an air temperature anomaly channel.
            double anomaly = PlanetState.channelOf(planet,
                PlanetChannels.AIR_TEMP_ANOMALY, here.getX(), here.getZ());
            // NaN is how a missing channel shows here.
            helper.assertTrue(!Double.isNaN(anomaly), "no air temperature anomaly channel on the planet");

            // The pressure read in the air is the altitude's times the local factor.
            BlockPos air = here.above(5);
            // The tolerance of 1e-6 requires the reading to be exactly this product of the
            // altitude pressure and the local factor.
            double expected = Physics.airPressureKpa(air.getY() - 63)
                    * Weather.pressureFactor(planet, air);
            double read = Environment.read(planet, air).pressureKpa();
            helper.assertTrue(Math.abs(expected - read) < 1e-6,
                "the air under the storm reads " + String.format(Locale.ROOT, "%.4f kPa, not %.4f", read, expected));

            // Two cauldrons, only one under the storm: that one fills, the other does not.
            planet.setBlockAndUpdate(here, Blocks.CAULDRON.defaultBlockState());
            planet.setBlockAndUpdate(far, Blocks.CAULDRON.defaultBlockState());
            // Vanilla fills a cauldron from rain only by chance on each precipitation tick, so 400
            // direct calls make filling under the storm near certain, while the far cauldron gets
            // the same number of calls.
            for (int i = 0; i < 400; i++) {
                planet.tickPrecipitation(here);
                planet.tickPrecipitation(far);
            }
            helper.assertTrue(planet.getBlockState(here).is(Blocks.WATER_CAULDRON),
                "the cauldron under the storm did not fill");
            helper.assertTrue(planet.getBlockState(far).is(Blocks.CAULDRON),
                "a cauldron 400 blocks from the storm filled");

            // /weather answers where it is run.
            CommandSourceStack there = helper.getLevel().getServer().createCommandSourceStack()
                .withLevel(planet)
                .withPosition(Vec3.atCenterOf(far))
                .withSuppressedOutput();
            // The command source is placed in the planet at the far cauldron, so `/weather` acts
            // around that column.
            MinecraftServer server = planet.getServer();
            // `changed` is called after each command so that `sample` reads the new field.
            server.getCommands().performPrefixedCommand(there, "weather rain");
            weather.changed();
            // Rain must appear where the command ran, yet not 480 blocks south of it.
            helper.assertTrue(weather.sample(far.getX(), far.getZ()).wet(),
                "/weather rain did not rain where it was run");
            helper.assertTrue(!weather.sample(far.getX(), far.getZ() + 480).wet(),
                "/weather rain rained 480 blocks away");

            // /weather clear clears the storms around where it was run.
            server.getCommands().performPrefixedCommand(there, "weather clear 600");
            weather.changed();
            helper.assertTrue(!weather.sample(far.getX(), far.getZ()).wet(),
                "/weather clear left rain where it was run");
            // The storm lay 400 blocks from where the clear ran, so an empty cell list shows the
            // clear reached that far.
            helper.assertTrue(field.state().cells().isEmpty(),
                "/weather clear left cells within 1,024 blocks");

            // On success, `watchSteps` succeeds the test and deletes the planet after `WATCH`
            // ticks.
            watchSteps(helper, weather, delete);
        } catch (RuntimeException | Error e) {
            delete.run();
            throw e;
        }
    }

    // ---- Snow falls, and on a cold planet it lands ----------------------------

    private static void blizzardPilesAndSettles(GameTestHelper helper) {
        // A frozen flat planet, made the same way as the temperate one.
        ServerLevel planet = makePlanet(helper, "wxcold", "16 flat frozen 0");
        Runnable delete = () -> delete(helper, planet);
        try {
            PlanetWeather weather = LocalWeathers.server(planet);
            helper.assertTrue(weather != null, "the frozen planet has no local weather");
            WeatherField field = weather.field();
            quiet(weather);

            int x = 128;
            int z = 128;
            planet.getChunk(x >> 4, z >> 4);

            // A snow band over the column, with blizzard wind.
            Cell band = field.spawn(CellKind.SNOW_BAND, x + 0.5, z + 0.5, 0.9, 20_000, true);
            // A 40-block radius covers the column, and wind 0.95 is meant to make the band a
            // blizzard, which `blizzard` checks below.
            band.radius = 40.0f;
            band.aspect = 1.0f;
            band.wind = 0.95f;
            field.state().reindex(32.0);
            weather.changed();

            // A cap must build on bare stone: clear the flat planet's grass column.
            BlockPos top = top(planet, x, z);
            planet.setBlockAndUpdate(top, Blocks.AIR.defaultBlockState());
            planet.setBlockAndUpdate(top.below(), Blocks.STONE.defaultBlockState());
            // Read again after the surface block became stone, so the snow position sits on the
            // bare stone.
            BlockPos snow = top(planet, x, z);

            // The frozen biome itself brings snow here.
            Biome.Precipitation falls = planet.getBiome(snow).value().getPrecipitationAt(snow, planet.getSeaLevel());
            helper.assertTrue(falls == Biome.Precipitation.SNOW,
                "the frozen planet's biome here brings " + falls + ", not snow");
            // Checked before any snow falls, so the depth below is known to be the blizzard's.
            helper.assertTrue(weather.columns().blizzard(x, z),
                "the snow band is no blizzard: " + weather.sample(x, z));

            // A blizzard piles the snow to its own depth.
            int depth = WeatherRules.blizzardDepth(planet);
            // 40 precipitation ticks are enough to reach the full depth; the check requires
            // exactly `blizzardDepth`, not at least.
            for (int i = 0; i < 40; i++) {
                planet.tickPrecipitation(snow);
            }
            helper.assertTrue(layers(planet, snow) == depth,
                "a blizzard piled " + layers(planet, snow) + " layers, not " + depth);

            // Dissolve the storm: the snow is still there, and settles to the rule.
            field.dissolve(0.0, 0.0, 0.0);
            weather.changed();
            // The gamerule is raised to at least 1: a rule of 0 still expects one layer.
            int cap = Math.max(1, planet.getGameRules().get(GameRules.MAX_SNOW_ACCUMULATION_HEIGHT));
            // 20 more ticks; a pile deeper than the cap must shrink to it exactly, and a shallower
            // one must grow to it.
            for (int i = 0; i < 20; i++) {
                planet.tickPrecipitation(snow);
            }
            helper.assertTrue(layers(planet, snow) == cap,
                "after the blizzard the snow settled to " + layers(planet, snow) + " layers, not " + cap);

            watchSteps(helper, weather, delete);
        } catch (RuntimeException | Error e) {
            delete.run();
            throw e;
        }
    }

    // ---- The year turns: rain becomes snow in winter, and the ice goes again in summer

    /** At midwinter the column gets snow; at midsummer, rain, and the ice melts. Everything else the same place. */
    private static void seasonsTurnRainToSnow(GameTestHelper helper) {
        // Same terrain arguments as the local-rain test, under a different name, so it gets its
        // own level.
        ServerLevel planet = makePlanet(helper, "wxseason", "64 flat temperate 0");
        Runnable delete = () -> delete(helper, planet);
        try {
            PlanetWeather weather = LocalWeathers.server(planet);
            helper.assertTrue(weather != null, "the planet has no local weather");
            WeatherField field = weather.field();
            quiet(weather);

            // A steep tilt, so the seasons reach the column.
            Orbit steep = new Orbit(true, 45.0f, 96);

            // Midwinter, and a rain band over the column.
            double winter = steep.yearDays() * (5.0 / 6.0);
            // Winter falls at five-sixths of the orbit's year and summer at one third; `fixed`
            // pins the field's season to a given day.
            double summer = steep.yearDays() * (1.0 / 3.0);
            field.season().fixed(steep, winter);

            // The ice column sits a few blocks from the snow column.
            int x = 256;
            int z = 128;
            // The ice column is three blocks east, inside the 60-block rain band, so both columns
            // share the same sky.
            int iceX = x + 3;
            // A rain band, not a snow band: any snow must come from the season's cold.
            Cell band = field.spawn(CellKind.RAIN_BAND, x + 0.5, z + 0.5, 0.9, 20_000, true);
            band.radius = 60.0f;
            band.aspect = 1.0f;
            field.state().reindex(32.0);
            weather.changed();

            // As in the blizzard test, the surface block is replaced with stone so snow lands on
            // bare stone.
            BlockPos top = top(planet, x, z);
            planet.setBlockAndUpdate(top, Blocks.AIR.defaultBlockState());
            planet.setBlockAndUpdate(top.below(), Blocks.STONE.defaultBlockState());
            BlockPos snow = top(planet, x, z);

            // The biome itself brings rain; only the cold turns it into snow.
            Biome.Precipitation biome = planet.getBiome(snow).value()
                .getPrecipitationAt(snow, planet.getSeaLevel());
            // The biome's rain is checked first, so the snow asserted below can come only from the
            // temperature.
            helper.assertTrue(biome == Biome.Precipitation.RAIN,
                "the temperate planet's biome here brings " + biome + ", not rain");
            // Read at the block centre of the snow position, the same place the summer reading
            // uses.
            double cold = LocalWeathers.temperatureC(planet,
                snow.getX() + 0.5, snow.getY() + 0.5, snow.getZ() + 0.5);
            helper.assertTrue(cold < 0.0,
                "the winter air at 67.5\u00b0N is " + String.format(Locale.ROOT, "%.1f \u00b0C, not below freezing", cold));
            helper.assertTrue(planet.precipitationAt(snow) == Biome.Precipitation.SNOW,
                "winter brings " + planet.precipitationAt(snow) + ", not snow");

            // At least one layer is required, not a set depth, since only the snow's arrival is
            // being tested.
            for (int i = 0; i < 40; i++) {
                planet.tickPrecipitation(snow);
            }
            helper.assertTrue(layers(planet, snow) >= 1,
                "the winter's snow laid no layer on the bare column");

            // The forecast reads the same column and gives the same answer.
            InstrumentForecast.Report report = InstrumentForecast.read(planet, snow);
            // The message reads null when no report came back, instead of throwing.
            helper.assertTrue(report != null && report.falls() == Biome.Precipitation.SNOW,
                "the barometer forecasts " + (report == null ? null : report.falls()));

            // Ice on a column for the summer to melt.
            BlockPos iceTop = top(planet, iceX, z);
            // The ice replaces the surface block of its column, leaving air above it.
            planet.setBlockAndUpdate(iceTop, Blocks.AIR.defaultBlockState());
            planet.setBlockAndUpdate(iceTop.below(), Blocks.ICE.defaultBlockState());

            // Summer comes two ticks later.
            helper.runAfterDelay(2, () -> {
                // `finally` deletes the planet even when an assertion in this delayed task fails;
                // `succeed` is reached only when none did.
                try {
                    // The season is moved by hand; time itself stands still under the test
                    // gamerules.
                    field.season().fixed(steep, summer);
                    weather.changed();

                    double warm = LocalWeathers.temperatureC(planet,
                        snow.getX() + 0.5, snow.getY() + 0.5, snow.getZ() + 0.5);
                    // The summer air must be above 2 °C, not just above freezing.
                    helper.assertTrue(warm > 2.0,
                        "the summer air at 67.5\u00b0N is only " + String.format(Locale.ROOT, "%.1f \u00b0C", warm));
                    helper.assertTrue(planet.precipitationAt(snow) == Biome.Precipitation.RAIN,
                        "summer brings " + planet.precipitationAt(snow) + ", not rain");

                    // The snow and the ice columns get the same 40 ticks of summer precipitation.
                    for (int i = 0; i < 40; i++) {
                        planet.tickPrecipitation(snow);
                        // The warm air turns the ice back to water.
                        planet.tickPrecipitation(iceTop);
                    }
                    helper.assertTrue(layers(planet, snow) == 0,
                        "the summer left " + layers(planet, snow) + " snow layers");
                    // The ice placed at `iceTop.below()` must now be water.
                    helper.assertTrue(planet.getBlockState(iceTop.below()).is(Blocks.WATER),
                        "the summer left " + planet.getBlockState(iceTop.below()));
                } finally {
                    delete.run();
                }
                helper.succeed();
            });
        } catch (RuntimeException | Error e) {
            delete.run();
            throw e;
        }
    }

    // ---- The storms go with the wind, and the wind turns with the latitude ----

    private static void stormsRideTheBelts(GameTestHelper helper) {
        // `makeWorld` is called directly here: the command's first word is "tall", and the level
        // is found by the name "wxbelts".
        ServerLevel planet = makeWorld(helper, "wxbelts", "tall wxbelts 128");
        Runnable delete = () -> delete(helper, planet);
        try {
            PlanetWeather weather = LocalWeathers.server(planet);
            helper.assertTrue(weather != null, "the Tall World has no local weather");
            // A width of 2,048 blocks is 128 chunks of 16, matching the 128 in the command.
            Planet tile = LocalTime.planet(planet);
            helper.assertTrue(tile != null && tile.localTime() && tile.width() == 2_048,
                "not a 128-chunk planet with local time: " + tile);
            WeatherField field = weather.field();
            // `quiet` comes after the belt check, so a storm-free field is what the steering and
            // clock checks read.
            helper.assertTrue(field.winds().belts(), "the Tall World's weather has no belts");
            quiet(weather);

            int width = tile.width();
            int depth = tile.depth();

            // One column in the trades and one in the westerlies, read from the
            // planet's facts before a storm exists: the trades blow west and toward
            // the equator, the westerlies east and toward the pole.
            double x0 = 700.0;
            // With depth D, the trades row is 5D/12 and the westerlies row is D/4; columns are
            // read at x 700.
            double trades = depth / 2.0 - depth / 12.0;   // the trades
            double westerlies = depth / 4.0;              // the westerlies
            PlanetFacts.Column inTrades = PlanetFacts.of(planet, (int) x0, (int) trades);
            PlanetFacts.Column inWesterlies = PlanetFacts.of(planet, (int) x0, (int) westerlies);
            // Wind east below -0.9 means blowing west; wind south above 0.3 means blowing toward
            // the equator at this row.
            helper.assertTrue(inTrades.windEast() < -0.9 && inTrades.windSouth() > 0.3,
                "the facts' trades do not blow west and toward the equator: "
                    + inTrades.windEast() + ", " + inTrades.windSouth());
            helper.assertTrue(inWesterlies.windEast() > 0.9 && inWesterlies.windSouth() < -0.3,
                "the facts' westerlies do not blow east and toward the pole: "
                    + inWesterlies.windEast() + ", " + inWesterlies.windSouth());

            // `steering` fills a two-element array read as east, then south; the trades row must
            // come back west and south.
            double[] steer = new double[2];
            field.steering(x0, trades, steer);
            helper.assertTrue(steer[0] < 0.0 && steer[1] > 0.0,
                "storms in the trades are not steered west and south: " + steer[0] + ", " + steer[1]);

            // The storm's hour is the column's: at the reference meridian it is the
            // level's clock, and half a planet east it is 12 hours on.
            long clock = field.state().clock;
            LocalHours hours = WeatherHours.of(planet, clock);
            // Hours are sampled at the reference meridian and half the planet's width east of it,
            // at the same field clock.
            double spawnHour = hours.hour(tile.referenceX(), clock);
            double farHour = hours.hour(tile.referenceX() + width / 2.0, clock);
            double expected = WeatherHours.hour(LocalTime.clockTicks(planet));
            helper.assertTrue(Math.abs(spawnHour - expected) < 1.0e-6,
                "the storm clock at the reference meridian reads " + spawnHour + ", not " + expected);
            // The difference is rounded to thousandths and wrapped into 0 to 24 hours: farHour 3.0
            // and spawnHour 15.0 give -12000, which `floorMod` turns into 12000, or 12.0 hours.
            double apart = Math.floorMod(Math.round((farHour - spawnHour) * 1_000.0), 24_000) / 1_000.0;
            helper.assertTrue(Math.abs(apart - 12.0) < 1.0e-3,
                "half a planet east the storm clock is " + apart + " hours on, not 12");

            // One storm in each belt, stepped one second at a time.
            Cell west = field.spawn(CellKind.THUNDERSTORM, x0, trades, 0.9, 20_000, true);
            Cell east = field.spawn(CellKind.THUNDERSTORM, x0, westerlies, 0.9, 20_000, true);

            // Each step is one second, and the hours passed in are taken 20 ticks past the field
            // clock.
            for (int i = 0; i < BELT_STEPS; i++) {
                field.step(1.0, 0.0, WeatherHours.of(planet, field.state().clock + 20L));
            }
            double seconds = BELT_STEPS;
            // Displacements are measured from each storm's spawn column, with the planet's width
            // and depth as the periods.
            double wx = Periodic.delta(west.x - x0, width);
            double wz = Periodic.delta(west.z - trades, depth);
            double ex = Periodic.delta(east.x - x0, width);
            double ez = Periodic.delta(east.z - westerlies, depth);

            MelneVexEnvironment.LOGGER.info(
                "Belt test on {}: in {} s the trades storm moved {} east and {} south, "
                    + "the westerlies storm {} east and {} south",
                planet.dimension().identifier(), seconds,
                String.format(Locale.ROOT, "%.1f", wx), String.format(Locale.ROOT, "%.1f", wz),
                String.format(Locale.ROOT, "%.1f", ex), String.format(Locale.ROOT, "%.1f", ez));

            // Each storm drifts with its belt, at a plausible speed.
            helper.assertTrue(-wx / seconds > 0.10 && -wx / seconds < 0.50,
                "the trades storm moved " + wx + " east in " + seconds + " s");
            helper.assertTrue(wz > 2.0, "the trades storm did not drift toward the equator: " + wz);
            // Speeds are blocks per second over 150 s: the trades storm must travel 15 to 75
            // blocks west, and the westerlies storm 22.5 to 90 east.
            helper.assertTrue(ex / seconds > 0.15 && ex / seconds < 0.60,
                "the westerlies storm moved " + ex + " east in " + seconds + " s");
            helper.assertTrue(ez < -2.0, "the westerlies storm did not drift toward the pole: " + ez);

            // At local noon the sky darkens under a storm and not 600 blocks off,
            // and the planet has no level-wide rain or thunder.
            field.dissolve(0.0, 0.0, 0.0);

            // `noonX` is the column whose local time is tick 6,000: with `now` at 0 it lies a
            // quarter of the width, 512 blocks, east of the reference meridian.
            long now = LocalTime.clockTicks(planet);
            double noonX = tile.referenceX()
                + (Math.floorMod(6_000L - now, 24_000L) * (double) width / 24_000.0);
            // Snaps to the centre of its chunk: 1300.7 gives chunk 81, so x 1,304.
            int cx = ((int) Math.floor(noonX) >> 4) * 16 + 8;
            int cz = 1_032;
            int farZ = cz + 608;   // about 600 blocks south of the storm

            // A fresh storm at the noon column, after the belt storms were dissolved.
            Cell storm = field.spawn(CellKind.THUNDERSTORM, cx + 0.5, cz + 0.5, 0.95, 20_000, true);
            storm.radius = 40.0f;
            storm.aspect = 1.0f;
            storm.thunder = 0.9f;
            field.state().reindex(32.0);
            weather.changed();

            // Both probes sit at y 200, 608 blocks apart along z.
            BlockPos under = new BlockPos(cx, 200, cz);
            BlockPos away = new BlockPos(cx, 200, farZ);
            // The time is checked: a clear sky at the wrong hour would prove nothing.
            int localHour = (LocalTime.timeOfDay(planet, cx) / 1000 + 6) % 24;
            helper.assertTrue(localHour == 11 || localHour == 12,
                "the storm's column is not at local noon: " + DayClock.hhmm(LocalTime.dayTime(planet, cx)));
            helper.assertTrue(weather.columns().thundering(cx, cz),
                "the storm does not thunder over its column: " + weather.sample(cx, cz));

            int darkUnder = LocalTime.skyDarken(planet, under);
            int darkAway = LocalTime.skyDarken(planet, away);
            // The expectation is vanilla's own sky light blend, applied by hand to
            // the same storm.
            float clear = planet.environmentAttributes()
                .getValue(EnvironmentAttributes.SKY_LIGHT_LEVEL, Vec3.atCenterOf(away));
            // Thunder counts only as far as it rains, so it is scaled by the precipitation.
            float p = weather.columns().precipitation(cx, cz);
            float t = weather.columns().thunder(cx, cz) * p;
            // Vanilla's rain and thunder sky-light modifiers are blended onto the clear-sky light
            // using this storm's own strengths.
            float stormy = (float) LocalWeatherLayers.blend(EnvironmentAttributes.SKY_LIGHT_LEVEL,
                WeatherAttributes.RAIN.get(EnvironmentAttributes.SKY_LIGHT_LEVEL),
                WeatherAttributes.THUNDER.get(EnvironmentAttributes.SKY_LIGHT_LEVEL), clear, p, t);
            // Darkness is 15 minus the stormy light, truncated and kept within 0 to 15: light 11.5
            // gives 3.
            int darkExpected = Math.clamp((int) (15.0f - stormy), 0, 15);
            MelneVexEnvironment.LOGGER.info(
                "Belt test: under the storm (rain {}, thunder {}) the noon sky's darkness is {}, 600 blocks off {}",
                p, t, darkUnder, darkAway);
            // Away from the storm, the noon light must be above 14 and the sky must not darken at
            // all.
            helper.assertTrue(darkAway == 0 && clear > 14.0f,
                "600 blocks from the storm the noon sky has darkness " + darkAway
                    + " (light " + clear + ")");
            helper.assertTrue(darkUnder == darkExpected && darkUnder >= 2,
                "the thunderstorm's ground at noon has darkness " + darkUnder
                    + ", not " + darkExpected + " (rain " + p + ", thunder " + t + ")");
            // The storm is local only: the level's own rain and thunder stay at zero.
            helper.assertTrue(planet.getRainLevel(1.0F) == 0.0F && planet.getThunderLevel(1.0F) == 0.0F,
                "the planet has level-wide rain or thunder");
        } catch (RuntimeException | Error e) {
            delete.run();
            throw e;
        }
        // This test needs no delay, so the planet is deleted before it succeeds.
        delete.run();
        helper.succeed();
    }

    // ---- Shared machinery -----------------------------------------------------

    /** Empty sky over the planet: no season, no cells, and new storms held off. */
    private static void quiet(PlanetWeather weather) {
        // No orbit, pinned at day 0, so the season adds nothing to the temperature.
        weather.field().season().fixed(Orbit.NONE, 0.0);
        weather.field().dissolve(0.0, 0.0, 0.0);
        weather.field().hold(0.0, 0.0, 0.0, 1_000_000);
        // Marks the field changed after the edits, as the tests do after their own.
        weather.changed();
    }

    /** Checks that the planet's weather keeps stepping while the test waits, then deletes the planet. */
    private static void watchSteps(GameTestHelper helper, PlanetWeather weather, Runnable delete) {
        // The state object is captured now, so its clock can be read again after the delay.
        WeatherState state = weather.state();
        long start = state.clock;
        helper.runAfterDelay(WATCH, () -> {
            long ran = state.clock - start;
            // Deleted before the assertion, so the planet goes whether the check passes or not.
            delete.run();
            helper.assertTrue(ran >= 60 && ran <= 120,
                "the planet's weather ran " + ran + " ticks in " + WATCH);
            helper.succeed();
        });
    }

    /**
     * Builds the command "<name> <args>", so the level's path can be found by the name.
     */
    private static ServerLevel makePlanet(GameTestHelper helper, String name, String args) {
        return makeWorld(helper, name, name + " " + args);
    }

    /** Runs the planet command and returns the new level whose path starts with the name. */
    private static ServerLevel makeWorld(GameTestHelper helper, String name, String command) {
        MinecraftServer server = helper.getLevel().getServer();
        // A snapshot of the level keys taken before the command; only a key that is new afterwards
        // can match.
        Set<ResourceKey<Level>> before = new HashSet<>(server.levelKeys());
        // Output is suppressed; success is judged by whether a new level appears.
        server.getCommands().performPrefixedCommand(
            server.createCommandSourceStack().withSuppressedOutput(),
            "hardhoofportals planet " + command);
        // The first new level whose path starts with the name is returned.
        for (ServerLevel l : server.getAllLevels()) {
            if (!before.contains(l.dimension()) && l.dimension().identifier().getPath().startsWith(name)) {
                return l;
            }
        }
        // `assertionException` makes the missing planet a test failure instead of a bare error.
        throw helper.assertionException(Component.literal("the planet command made no planet " + name));
    }

    /**
     * Deletes through the same command tool, by the level's full identifier.
     */
    private static void delete(GameTestHelper helper, ServerLevel planet) {
        MinecraftServer server = helper.getLevel().getServer();
        server.getCommands().performPrefixedCommand(
            server.createCommandSourceStack().withSuppressedOutput(),
            "hardhoofportals delete " + planet.dimension().identifier());
    }

    private static BlockPos top(ServerLevel level, int x, int z) {
        // Loads the chunk first, so the heightmap is read from generated terrain.
        level.getChunk(x >> 4, z >> 4);
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
    }

    private static int layers(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Any block other than a snow layer counts as 0 layers.
        return state.is(Blocks.SNOW) ? state.getValue(SnowLayerBlock.LAYERS) : 0;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}
