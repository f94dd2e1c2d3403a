/*
 * Checks that planet dimensions with local time give each longitude its own time of day, and that
 * this reaches sky darkness, brightness, sun angle, undead burning and spawn checks. It also
 * checks that a small planet shares one clock, that /time set day acts where it is run, and that
 * seasons and day length follow latitude. Two NeoForge event handlers read the CASES map: one
 * registers each test function, the other registers three environments and one test instance per
 * case. Each test sets the test level's time, builds a fresh planet with makePlanet, places stone
 * platforms with platform, asserts, and then deletes the planet with removePlanet.
 */
package com.melnevex.portals.dim.planet;

import com.melnevex.core.perf.Bench;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.core.time.Seasons;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.gametest.PlanetBench;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Gametests for local time, daylight and seasons on planets. */
@EventBusSubscriber(modid = "melnevex_portals")
public final class PlanetTimeGameTests {
    /**
     * Namespace of every id made by id(): test functions, environments and test instances alike.
     */
    private static final String NAMESPACE = "melnevex_portals_time";
    /**
     * Every test uses this structure id; the tests do their work in the planet dimension they
     * create.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /**
     * Time of day 6000 of a 24000-tick day is noon. It is the clock every test starts from and the
     * time the command and season tests restore.
     */
    private static final int NOON = 6000;
    /**
     * Minimum tickCount both zombies must reach before mobsFollowLocalTime can succeed, so the
     * noon zombie has had time to catch fire.
     */
    private static final int BURN_TICKS = 300;
    /**
     * Height of every stone platform; the zombies stand on top of it.
     */
    private static final int PLATFORM_Y = 200;

    /**
     * The environment must be one of the three names registered in registerTests, since an unknown
     * name looks up null. maxTicks becomes the test's tick limit.
     */
    private record Case(Consumer<GameTestHelper> function, String environment, int maxTicks) {}

    /**
     * LinkedHashMap keeps insertion order, so both handlers walk the cases in the same order; each
     * key becomes the id of both the function and the test.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        CASES.put("two_places_two_times", new Case(PlanetTimeGameTests::twoPlacesTwoTimes, "planet", 1200));
        // The only case that waits on ticks, so it gets a full day of 24000 ticks; the others
        // finish in their first call and take 1200.
        CASES.put("mobs_follow_local_time", new Case(PlanetTimeGameTests::mobsFollowLocalTime, "planet", 24000));
        CASES.put("small_planet_keeps_one_time", new Case(PlanetTimeGameTests::smallPlanetKeepsOneTime, "planet", 1200));
        CASES.put("time_set_day_here", new Case(PlanetTimeGameTests::timeSetDayHere, "command", 1200));
        CASES.put("seasons_follow_latitude", new Case(PlanetTimeGameTests::seasonsFollowLatitude, "season", 1200));
    }

    private PlanetTimeGameTests() {
    }

    /**
     * Registers each case's function under id(name). registerTests points at these same keys
     * through a ResourceKey, so both must use the same names.
     */
    @SubscribeEvent
    static void registerFunctions(RegisterEvent event) {
        // When either benchmark flag is on, no test functions are registered; registerTests checks
        // the same flags, so neither side is left half-registered.
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        event.register(Registries.TEST_FUNCTION, helper ->
                CASES.forEach((name, test) -> helper.register(id(name), test.function())));
    }

    @SubscribeEvent
    static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        // The three environments are identical: ADVANCE_TIME off keeps the level time where each
        // test sets it, and Normal difficulty lets the zombies stay (on Peaceful hostile mobs are
        // removed).
        Map<String, Holder<TestEnvironmentDefinition<?>>> environments = new LinkedHashMap<>();
        for (String name : List.of("planet", "command", "season")) {
            environments.put(name, event.registerEnvironment(id(name),
                    new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                            .set(GameRules.ADVANCE_TIME, false).build()),
                    new TestEnvironmentDefinition.SetDifficulty(Difficulty.NORMAL)));
        }
        // Each test's function key is rebuilt from the case name, and its environment is picked
        // from the map by the case's environment name.
        CASES.forEach((name, test) -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData<>(environments.get(test.environment()), EMPTY_STRUCTURE, test.maxTicks(),
                        0, true, Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /**
     * Two places on one planet keep two different times, a place and its copy across the
     * seam share one, and the reference meridian keeps the level's clock.
     */
    private static void twoPlacesTwoTimes(GameTestHelper helper) {
        // Set before the planet is made, so its clock reads NOON from the start; the assertion on
        // clock below shows the local-time reads did not move it.
        helper.setTime(NOON);
        // 128 chunks gives 128 × 16 = 2048 blocks on a side, which is the width and depth asserted
        // next.
        ServerLevel planet = makePlanet(helper, "time_places", 128);
        try {
            Planet p = LocalTime.planet(planet);
            helper.assertTrue(p != null && p.localTime()
                            && p.width() == 2048
                            && p.depth() == 2048,
                    "not a local-time planet: " + p);
            // The reference meridian is the arrival x wrapped into [0, width) by floorMod; e.g. an
            // arrival x of -100 on a 2048-wide planet gives 1948.
            int arrival = PlanetWorlds.generator(planet).orElseThrow().model().arrival()[0];
            helper.assertTrue(p.referenceX() == Math.floorMod(arrival, p.width()),
                    "the reference meridian is not the arrival's x");
            helper.assertTrue(PlanetTime.table(planet.getServer())
                            .contains(PlanetTimePayload.Entry.of(planet.dimension(), p)),
                    "the planet is missing from the table clients are sent");

            // z 1024 is the middle of the 2048-deep planet. The night platform is half a width
            // (1024 blocks) east of the reference meridian.
            BlockPos noon = platform(planet, p.referenceX(), 1024);
            BlockPos night = platform(planet, p.referenceX() + p.width() / 2, 1024);
            long clock = LocalTime.clockTicks(planet);
            // On the reference meridian the time of day equals the clock, 6000. Half a planet away
            // it is 12000 ticks on: 6000 + 12000 = 18000, midnight.
            helper.assertTrue(LocalTime.timeOfDay(planet, noon.getX()) == NOON,
                    "the reference meridian does not keep the clock: "
                            + DayClock.hhmm(LocalTime.dayTime(planet, noon.getX())));
            helper.assertTrue(LocalTime.timeOfDay(planet, night.getX()) == 18000,
                    "half a planet east is not midnight: "
                            + DayClock.hhmm(LocalTime.dayTime(planet, night.getX())));
            // Three widths east (6144 blocks) is the same place on the wrapped planet, so the day
            // time must match exactly. The +0.5 queries block centres through the double overload.
            helper.assertTrue(LocalTime.dayTime(planet, night.getX() + p.width() * 3 + 0.5)
                            == LocalTime.dayTime(planet, night.getX() + 0.5),
                    "a copy of a place across the seam has another time");
            helper.assertTrue(clock == NOON, "the clock moved: " + clock);

            // Expected darkness is 0 in full noon sun and 11 at midnight.
            int darkNoon = LocalTime.skyDarken(planet, noon);
            int darkNight = LocalTime.skyDarken(planet, night);
            helper.assertTrue(darkNoon == 0 && darkNight == 11,
                    "sky darkness noon " + darkNoon + ", midnight " + darkNight);
            // Outside any position-based query, the level's own darkness stays that of the
            // reference meridian, where it is noon.
            helper.assertTrue(planet.getSkyDarken() == 0,
                    "the level's own darkness is not the reference meridian's noon");

            // Raw brightness is sky light minus darkness in the open air above the platform: 15 −
            // 0 = 15 at noon, 15 − 11 = 4 at midnight.
            int lightNoon = planet.getMaxLocalRawBrightness(noon.above());
            int lightNight = planet.getMaxLocalRawBrightness(night.above());
            helper.assertTrue(lightNoon == 15 && lightNight == 4,
                    "brightness in the open: noon " + lightNoon + ", midnight " + lightNight);

            int dayNoon = planet.getEffectiveSkyBrightness(noon.above());
            int dayNight = planet.getEffectiveSkyBrightness(night.above());
            helper.assertTrue(dayNoon == 15 && dayNight == 4,
                    "daylight: noon " + dayNoon + ", midnight " + dayNight);

            // The burn attribute is read at the centre of the air block above each platform, where
            // a zombie would stand.
            EnvironmentAttributeSystem attributes = planet.environmentAttributes();
            boolean burnNoon = attributes.getValue(
                    EnvironmentAttributes.MONSTERS_BURN, Vec3.atCenterOf(noon.above()));
            boolean burnNight = attributes.getValue(
                    EnvironmentAttributes.MONSTERS_BURN, Vec3.atCenterOf(night.above()));
            helper.assertTrue(burnNoon && !burnNight,
                    "undead burn at noon " + burnNoon + ", at midnight " + burnNight);

            // The copy is two widths west of noon, so its sun angle must match noon's. The test
            // level's angle at the origin is the unmodified reference, and midnight should be
            // about 180 degrees from noon.
            float sunNoon = attributes.getValue(EnvironmentAttributes.SUN_ANGLE,
                    new Vec3(noon.getX(), noon.getY(), noon.getZ()));
            float sunNight = attributes.getValue(EnvironmentAttributes.SUN_ANGLE,
                    new Vec3(night.getX(), night.getY(), night.getZ()));
            float sunCopy = attributes.getValue(EnvironmentAttributes.SUN_ANGLE,
                    new Vec3(noon.getX() - 2.0 * p.width(), noon.getY(), noon.getZ()));
            float sunVanilla = helper.getLevel().environmentAttributes()
                    .getValue(EnvironmentAttributes.SUN_ANGLE, Vec3.ZERO);
            // With clock and meridian both at noon, the planet's noon sun must be within 1 degree
            // of the reference. Its copy must be within 0.01 degrees, and midnight must be more
            // than 170 degrees away.
            helper.assertTrue(degreesApart(sunNoon, sunVanilla) < 1.0
                            && degreesApart(sunNoon, sunCopy) < 0.01
                            && degreesApart(sunNoon, sunNight) > 170.0,
                    "sun angle noon " + sunNoon + ", midnight " + sunNight
                            + ", noon's copy " + sunCopy + ", vanilla " + sunVanilla);

            // This attribute is read for the whole dimension, not at a position, so it follows the
            // reference meridian, where it is noon.
            float lightLevel = attributes.getDimensionValue(EnvironmentAttributes.SKY_LIGHT_LEVEL);
            helper.assertTrue(lightLevel == 15.0F,
                    "the level's sky light level is " + lightLevel + " at the spawn meridian's noon");
        } finally {
            // Runs even when an assertion throws, so a failed test still deletes its planet;
            // succeed is reached only after a clean pass.
            removePlanet(helper, planet);
        }
        helper.succeed();
    }

    /**
     * The mobs themselves: a zombie at local noon burns, one at local midnight does not.
     * Inside each zombie's own tick the level reports that zombie's local brightness and
     * darkness, and spawn darkness checks follow local time too.
     */
    private static void mobsFollowLocalTime(GameTestHelper helper) {
        // Planet creation sits outside a try here, because cleanup must wait until the zombies
        // have ticked; each exit below removes the planet on its own.
        helper.setTime(NOON);
        ServerLevel planet = makePlanet(helper, "time_mobs", 128);
        Planet p = LocalTime.planet(planet);
        if (p == null || !p.localTime()) {
            removePlanet(helper, planet);
            helper.fail("not a local-time planet: " + p);
            return;
        }
        // Both platforms sit at z 700, noon on the reference meridian and midnight half a width
        // east.
        BlockPos noon = platform(planet, p.referenceX(), 700);
        BlockPos night = platform(planet, p.referenceX() + p.width() / 2, 700);
        Zombie sunny = zombie(planet, noon);
        Zombie shaded = zombie(planet, night);

        // Slot 0 belongs to the noon zombie and slot 1 to the midnight zombie. The arrays let the
        // lambdas write results out.
        boolean[] bright = new boolean[2];
        int[] dark = new int[2];
        // Runs the lambda through the level's entity-tick path for one zombie; the lambda ignores
        // its argument and records what the level reports while that zombie is being ticked.
        planet.guardEntityTick(zombie -> {
            bright[0] = planet.isBrightOutside();
            dark[0] = planet.getSkyDarken();
        }, sunny);
        planet.guardEntityTick(zombie -> {
            bright[1] = planet.isBrightOutside();
            dark[1] = planet.getSkyDarken();
        }, shaded);

        // The spawn check has a random part, so a fixed seed makes the 400 tries repeat. At noon
        // none may pass; at midnight more than 20 must.
        RandomSource random = RandomSource.create(42L);
        int spawnNoon = 0;
        int spawnNight = 0;
        for (int i = 0; i < 400; i++) {
            if (Monster.isDarkEnoughToSpawn(planet, noon.above(), random)) {
                spawnNoon++;
            }
            if (Monster.isDarkEnoughToSpawn(planet, night.above(), random)) {
                spawnNight++;
            }
        }
        try {
            helper.assertTrue(bright[0] && !bright[1],
                    "in the mobs' own ticks: bright at noon " + bright[0]
                            + ", at midnight " + bright[1]);
            helper.assertTrue(dark[0] == 0 && dark[1] == 11,
                    "in the mobs' own ticks: darkness " + dark[0] + " and " + dark[1]);
            // Checked after both guarded calls, to show the level returns to the meridian's noon
            // once a zombie's tick is over.
            helper.assertTrue(planet.isBrightOutside(),
                    "outside any mob's tick the level is not the reference meridian's noon");
            helper.assertTrue(spawnNoon == 0 && spawnNight > 20,
                    "spawn checks passed at noon " + spawnNoon + ", at midnight " + spawnNight);
        } catch (RuntimeException e) {
            // succeedWhen owns the cleanup below; on a failed assertion it would never run.
            removePlanet(helper, planet);
            throw e;
        }

        boolean[] burned = new boolean[2];
        // Latches each flag on the first tick a zombie is on fire, so a fire that later goes out
        // still counts.
        helper.onEachTick(() -> {
            if (sunny.isOnFire()) {
                burned[0] = true;
            }
            if (shaded.isOnFire()) {
                burned[1] = true;
            }
        });
        // The planet is removed when the test ends, whether it passes or fails.
        helper.runBeforeTestEnd(() -> removePlanet(helper, planet));
        // The lambda is retried every tick until it passes or the 24000-tick limit ends the test.
        // A latched midnight burn never clears, so it ends in a failure carrying why()'s report.
        // Success needs 300 ticks from both zombies and a burn at noon.
        helper.succeedWhen(() -> {
            helper.assertTrue(!burned[1],
                    "the zombie at local midnight caught fire: " + why(planet, shaded));
            helper.assertTrue(sunny.tickCount >= BURN_TICKS && shaded.tickCount >= BURN_TICKS,
                    "the zombies have ticked " + sunny.tickCount + " and " + shaded.tickCount + " times");
            helper.assertTrue(burned[0], "the zombie at local noon never caught fire: " + why(planet, sunny));
            removePlanet(helper, planet);
        });
    }

    /** On a 16-chunk planet, everyone shares the clock. */
    private static void smallPlanetKeepsOneTime(GameTestHelper helper) {
        helper.setTime(NOON);
        // 16 chunks gives a 256-block planet. The expected state has local time off and local
        // weather on.
        ServerLevel planet = makePlanet(helper, "time_small", 16);
        try {
            Planet p = LocalTime.planet(planet);
            helper.assertTrue(p != null && !p.localTime() && p.localWeather() && p.width() == 256,
                    "the small planet reads " + p);
            helper.assertTrue(!LocalTime.isLocal(planet), "a 16-chunk planet has local time");
            long clock = LocalTime.clockTicks(planet);
            // x 10 and x 200 lie far apart on the 256-wide planet; both must read exactly the
            // clock.
            helper.assertTrue(LocalTime.dayTime(planet, 10.0) == clock
                            && LocalTime.dayTime(planet, 200.0) == clock,
                    "time differs across a small planet");
            // Darkness is queried at y 100 with no platform, since it depends only on the position
            // passed, not on blocks.
            BlockPos a = new BlockPos(10, 100, 10);
            BlockPos b = new BlockPos(200, 100, 10);
            helper.assertTrue(LocalTime.skyDarken(planet, a) == planet.getSkyDarken()
                            && LocalTime.skyDarken(planet, b) == planet.getSkyDarken(),
                    "darkness differs across a small planet");
        } finally {
            removePlanet(helper, planet);
        }
        helper.succeed();
    }

    /** /time set day makes it day where the command is run, moving the shared clock forward. */
    private static void timeSetDayHere(GameTestHelper helper) {
        helper.setTime(NOON);
        ServerLevel planet = makePlanet(helper, "time_command", 128);
        try {
            Planet p = LocalTime.planet(planet);
            helper.assertTrue(p != null && p.localTime(), "not a local-time planet: " + p);
            // Half a width east of the reference meridian, where it is midnight while the clock
            // reads noon. Integer division, then widened to double.
            double night = p.referenceX() + p.width() / 2;
            MinecraftServer server = planet.getServer();
            // The command runs as the server at that position inside the planet, with its chat
            // output suppressed.
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack()
                            .withLevel(planet)
                            .withPosition(new Vec3(night, 100.0, 1024.0))
                            .withSuppressedOutput(),
                    "time set day");
            long clock = LocalTime.clockTicks(planet);
            // "day" sets time of day 1000 where the command ran. There it is the clock plus 12000,
            // so the clock's time of day must become 13000. The clock moves 7000 ticks forward
            // from 6000 rather than back.
            int here = LocalTime.timeOfDay(planet, night);
            helper.assertTrue(here == 1000,
                    "after /time set day it is " + DayClock.hhmm(here) + " where it was run");
            helper.assertTrue(clock > NOON && clock - NOON < 24000L,
                    "the clock went backwards or past a day: " + clock);
            helper.assertTrue(DayClock.timeOfDay(clock) == 13000,
                    "the spawn meridian is not twelve hours on: " + DayClock.hhmm(clock));
        } finally {
            // Restores the shared clock the command moved forward.
            helper.setTime(NOON);
            removePlanet(helper, planet);
        }
        helper.succeed();
    }

    /**
     * At the northern midsummer, 80° north has a sun that never sets and 80° south a polar
     * night, and undead only burn with the sun above the horizon.
     */
    private static void seasonsFollowLatitude(GameTestHelper helper) {
        // Noon at the northern midsummer.
        long midsummerNoon = 582000L;
        // 582000 is 24 whole days of 24000 ticks plus 6000, so the clock's time of day is noon.
        helper.setTime(midsummerNoon);
        ServerLevel planet = makePlanet(helper, "time_seasons", 128);
        try {
            Planet p = LocalTime.planet(planet);
            helper.assertTrue(p != null && p.solar() && LocalTime.isSolar(planet),
                    "not a planet with seasons: " + p);
            // z 0 is the north pole and each 180th of the depth is one degree: 2048 × 10 / 180 =
            // 113.8, rounded to 114, is 80° north. The mirror z 1934 is 80° south.
            int north80 = (int) Math.round(p.depth() * 10 / 180.0);
            int south80 = p.depth() - north80;
            int equator = p.depth() / 2;
            helper.assertTrue(Math.abs(LocalTime.latitude(planet, north80 + 0.5) - 80.0) < 0.2
                            && Math.abs(LocalTime.latitude(planet, south80 + 0.5) + 80.0) < 0.2,
                    "the latitudes are off");

            int noonX = p.referenceX();
            int midnightX = p.referenceX() + p.width() / 2;
            BlockPos equatorNoon = platform(planet, noonX, equator);
            // The arctic platform is on the midnight meridian and the antarctic one on noon's. The
            // test expects the sun up in the first and down in the second, the reverse of plain
            // local time.
            BlockPos arcticMidnight = platform(planet, midnightX, north80);
            BlockPos antarcticNoon = platform(planet, noonX, south80);

            int dark0 = LocalTime.skyDarken(planet, equatorNoon);
            int darkN = LocalTime.skyDarken(planet, arcticMidnight);
            int darkS = LocalTime.skyDarken(planet, antarcticNoon);
            helper.assertTrue(dark0 == 0, "the equator at noon has darkness " + dark0);
            // Darkness 4 is the line between light and dark here: midnight at 80° north stays
            // under it, noon at 80° south reaches it.
            helper.assertTrue(darkN < 4
                            && !LocalTime.isDark(planet, arcticMidnight),
                    "80° north at midnight in midsummer is dark: " + darkN
                            + ", sun at " + LocalTime.sunElevation(planet, midnightX, north80));
            helper.assertTrue(darkS >= 4
                            && LocalTime.isDark(planet, antarcticNoon),
                    "80° south at noon in its midwinter is light: " + darkS
                            + ", sun at " + LocalTime.sunElevation(planet, noonX, south80));

            // Polar day gives exactly 24 hours and polar night exactly 0. The equator is 12 hours
            // within 1e-6.
            helper.assertTrue(LocalTime.dayLengthHours(planet, north80) == 24.0
                            && LocalTime.dayLengthHours(planet, south80) == 0.0
                            && Math.abs(LocalTime.dayLengthHours(planet, equator) - 12.0) < 1e-6,
                    "day lengths " + LocalTime.dayLengthHours(planet, north80)
                            + ", " + LocalTime.dayLengthHours(planet, south80)
                            + ", " + LocalTime.dayLengthHours(planet, equator));
            helper.assertTrue(LocalTime.season(planet, noonX, north80) == Seasons.Season.SUMMER
                            && LocalTime.season(planet, noonX, south80) == Seasons.Season.WINTER,
                    "the seasons are not opposite");

            // A burning needs the sun above the horizon, so the polar night is safe.
            EnvironmentAttributeSystem attributes = planet.environmentAttributes();
            // Noon at the equator burns, but noon in the southern polar night does not, since the
            // sun is below the horizon there.
            boolean burnEquator = attributes.getValue(
                    EnvironmentAttributes.MONSTERS_BURN, Vec3.atCenterOf(equatorNoon.above()));
            boolean burnSouth = attributes.getValue(
                    EnvironmentAttributes.MONSTERS_BURN, Vec3.atCenterOf(antarcticNoon.above()));
            helper.assertTrue(burnEquator && !burnSouth,
                    "undead burn at the equator " + burnEquator + ", in the polar night " + burnSouth);
            // The clock's time of day is noon, so the level's own darkness on the reference
            // meridian is still 0.
            helper.assertTrue(planet.getSkyDarken() == 0,
                    "the level's own darkness moved");
        } finally {
            helper.setTime(NOON);
            removePlanet(helper, planet);
        }
        helper.succeed();
    }

    /** Everything that decides a burning, so a failure says which of them said no. */
    private static String why(ServerLevel planet, Zombie zombie) {
        // Light is read at the block holding the zombie's eyes, the block its head is in.
        BlockPos eye = BlockPos.containing(
                zombie.getX(), zombie.getEyeY(), zombie.getZ());
        return "ticks " + zombie.tickCount
                + ", at " + zombie.blockPosition()
                + ", burn attribute " + planet.environmentAttributes()
                        .getValue(EnvironmentAttributes.MONSTERS_BURN, zombie.position())
                + ", sky light " + planet.getBrightness(LightLayer.SKY, eye)
                + ", brightness " + planet.getMaxLocalRawBrightness(eye)
                + ", magic " + zombie.getLightLevelDependentMagicValue()
                + ", sees sky " + planet.canSeeSky(eye)
                + ", wet " + zombie.isInWaterOrRain()
                + ", raining " + planet.isRaining()
                + ", head " + zombie.getItemBySlot(EquipmentSlot.HEAD);
    }

    private static double degreesApart(float a, float b) {
        // Distance on a circle, e.g. 350 and 10 give 340, folded to 360 − 340 = 20.
        double d = Math.abs((double) a - b) % 360.0;
        return d > 180.0 ? 360.0 - d : d;
    }

    private static ServerLevel makePlanet(GameTestHelper helper, String name, int chunks) {
        // Fixed seed with a square, flat, temperate planet, so every run builds the same world;
        // chunks is its size per side.
        PlanetSettings settings = PlanetSettings.square(
                20260925L, chunks, PlanetSettings.Terrain.FLAT, PlanetSettings.Climate.TEMPERATE, 0);
        Optional<ServerLevel> planet = PlanetWorlds.create(helper.getLevel().getServer(), name, settings);
        if (planet.isEmpty()) {
            helper.fail("the planet was not made");
        }
        // Clearing weather keeps rain out of the darkness, brightness, burning and wetness the
        // tests measure.
        clearWeather(planet.get());
        return planet.orElseThrow();
    }

    /** Clears the weather on the planet, running the mod's weather command there. */
    static void clearWeather(ServerLevel planet) {
        MinecraftServer server = planet.getServer();
        // Runs the mod's weather command as the server inside that planet, with chat output
        // suppressed.
        server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withLevel(planet).withSuppressedOutput(),
                "melnevex weather clear all");
    }

    private static void removePlanet(GameTestHelper helper, ServerLevel planet) {
        // An empty result means the planet dimension was deleted; a present one carries the
        // reason, which fails the test.
        Optional<String> problem = PortalCommandHooks.manager()
                .delete(helper.getLevel().getServer(), planet.dimension().identifier(), true);
        if (problem.isPresent()) {
            helper.fail("the planet was not removed: " + problem.get());
        }
    }

    private static BlockPos platform(ServerLevel planet, int x, int z) {
        BlockPos floor = new BlockPos(x, PLATFORM_Y, z);
        // Shifting by 4 gives the chunk coordinate, e.g. x 1024 is chunk 64.
        int cx = floor.getX() >> 4;
        int cz = floor.getZ() >> 4;
        // Loads the 5 × 5 chunks around the platform before the block is placed.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                planet.getChunk(cx + dx, cz + dz);
            }
        }
        // Forces only the centre chunk, so the zombie standing there keeps ticking without a
        // player nearby.
        planet.setChunkForced(cx, cz, true);
        planet.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        return floor;
    }

    private static Zombie zombie(ServerLevel planet, BlockPos floor) {
        // create may return null; the test throws at once instead of placing nothing.
        Zombie zombie = EntityTypes.ZOMBIE.create(planet, EntitySpawnReason.COMMAND);
        if (zombie == null) {
            throw new IllegalStateException("no zombie");
        }
        // Stands the zombie at the bottom centre of the air block above the stone.
        zombie.snapTo(Vec3.atBottomCenterOf(floor.above()));
        // Without AI the zombie stays on its platform instead of walking into shade or out of the
        // forced chunk. Persistence keeps it from despawning while the test waits.
        zombie.setNoAi(true);
        zombie.setPersistenceRequired();
        planet.addFreshEntity(zombie);
        return zombie;
    }
}
