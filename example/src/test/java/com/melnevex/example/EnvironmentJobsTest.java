/*
 * Starts one dedicated-server host for the class and drives environment's server-side work through
 * it. That work includes the weather commands, vanilla /weather on a planet, per-mob weather, the
 * instruments, the tools tab, the readings, a tall planet's sea, dive gear and the mod's
 * registered game tests. Game tests run through passes, which gives each one a fresh area of the
 * overworld, sets up its batch environment, and ticks the host and the helper together until the
 * test settles. Planet work uses either makePlanet, which swaps the installed planet facts so the
 * overworld counts as a planet, or onPlanet, which makes a real planet by command and visits it.
 * Each test undoes its changes in a finally block, because every test shares the server and its
 * one player.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.time.LocalTime;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.WindVane;
import com.melnevex.environment.dive.Diving;
import com.melnevex.environment.dive.GasMix;
import com.melnevex.environment.hazard.MineHazards;
import com.melnevex.environment.weather.model.WeatherHolder;
import com.melnevex.environment.weather.server.LocalWeathers;
import com.melnevex.environment.weather.server.WeatherService;
import com.melnevex.example.launch.InGameLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Environment's jobs reached from the start, with the mods' mixins applied (every level is a weather
 * holder): the weather commands at the console, the instruments in the player's hand, the readings,
 * and the mod's own game tests (body, statuses, diving, mine hazards, lightning) run on the stand-in
 * level as a game test server would run them.
 */
@ExtendWith(InGameLoader.class)
class EnvironmentJobsTest {
    /**
     * Shared by every test. It is started before the first test and stopped after the last.
     */
    private static Host host;
    /**
     * Counts the game tests run so far across the whole class. It never resets, so no two tests
     * share an area.
     */
    private static int pens;

    @BeforeAll
    static void start() throws Exception {
        // The server's log lines are dropped. These tests read command replies and game state
        // instead.
        host = Host.start(Dist.DEDICATED_SERVER, line -> { });
        // One tick before any test, so the player and the levels are in place.
        host.tick();
    }

    @AfterAll
    static void stop() {
        // Shuts the shared server down after the last test.
        host.stop();
    }

    /** Runs environment's registered game tests, each in its own pen of the level, ticking the server with them. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void passes(String... tests) {
        // Tests run in the order given. The first one that fails stops the rest.
        for (String test : tests) {
            // Looks each name up among the game tests registered under the environment namespace.
            GameTestInstance instance = host.gameTests().tests().get(Identifier.fromNamespaceAndPath("melnevex_environment", test));
            assertNotNull(instance, test + " is not registered");
            ServerLevel level = host.server().overworld();
            // The nth test run in this class gets its origin at x 3000 + 100n, so the first is at
            // 3000 and the second at 3100, always at y 64 and z 3000.
            GameTestHelper helper = new GameTestHelper(level, new BlockPos(3000 + 100 * pens++, 64, 3000));
            // The batch's environment (game rules such as the realistic switch) is set first and put back after.
            TestEnvironmentDefinition environment = instance.info().environment().value();
            // The value setup returns is handed back to teardown, which uses it to restore the
            // level.
            Object saved = environment.setup(level);
            try {
                instance.run(helper);
                // Runs at most maxTicks + 1 rounds, and stops early once the helper has succeeded
                // or recorded a failure. The server ticks before the helper in each round.
                for (int t = 0; t <= instance.info().maxTicks() && !helper.succeeded() && helper.failure() == null; t++) {
                    host.tick();
                    helper.tick();
                }
                // Lets the helper settle its final state, which the two assertions below read.
                helper.finish();
            } finally {
                // Runs even when the test throws, so the batch's game rules never leak into later
                // tests.
                environment.teardown(level, saved);
            }
            // The failure is checked first, so its message shows up. A test that ran out of ticks
            // fails on the line after.
            assertTrue(helper.failure() == null, test + ": " + (helper.failure() == null ? "" : helper.failure().getMessage()));
            assertTrue(helper.succeeded(), test + " did not finish");
        }
    }

    @Test
    void weatherCommandsAnswerAndVanillaWeatherGoesLocalOnAPlanet() {
        ServerLevel overworld = host.server().overworld();
        // The mixins make every level a weather holder. The assertion is made through Object.
        assertTrue(((Object) overworld) instanceof WeatherHolder);
        // The overworld is no planet: the admin commands say so and /weather stays vanilla.
        assertEquals(List.of("commands.melnevex_environment.weather.not_local"), host.run("melnevex weather list"));
        // Vanilla's own reply keys show that /weather was not taken over on a level that is no
        // planet.
        assertEquals(List.of("commands.weather.set.rain"), host.run("weather rain"));
        assertTrue(overworld.isRaining());
        assertEquals(List.of("commands.weather.set.clear"), host.run("weather clear 600"));
        assertFalse(overworld.isRaining());

        // Keeps the earlier facts, so the finally block can put them back.
        PlanetFacts prior = makePlanet(overworld);
        try {
            List<String> spawned = host.run("melnevex weather spawn thunderstorm");
            // The reply key is matched by prefix, because its arguments vary.
            assertTrue(spawned.getFirst().startsWith("commands.melnevex_environment.weather.spawn"), spawned.toString());
            // The reading under the new storm gives the air's humidity in percent.
            Reading under = Environment.read(overworld, host.player().blockPosition().above(3));
            assertTrue(under.sky().knowsHumidity() && under.humidityPct() > 50, under.sky().toString());
            List<String> listed = host.run("melnevex weather list");
            // At least two lines, which means the new storm is listed beneath the list's first
            // line.
            assertTrue(listed.size() >= 2, listed.toString());
            assertTrue(host.run("melnevex weather forecast").getFirst().startsWith("commands.melnevex_environment.weather.forecast"));
            // Vanilla /weather now acts where it is run.
            List<String> rain = host.run("weather rain 1200");
            // The mod's reply key is matched up to its opening parenthesis, because its arguments
            // vary.
            assertTrue(rain.getFirst().startsWith("commands.melnevex_environment.weather.rain("), rain.toString());
            List<String> thunder = host.run("weather thunder 600");
            assertTrue(thunder.getFirst().startsWith("commands.melnevex_environment.weather.thunder("), thunder.toString());
            List<String> clear = host.run("weather clear 600");
            assertTrue(clear.getFirst().startsWith("commands.melnevex_environment.weather.clear("), clear.toString());
            // The admin clear breaks up every cell on the planet and holds it clear.
            List<String> all = host.run("melnevex weather clear all");
            // The clear must report some cells. A count of 0, which would begin the arguments as
            // "clear_all(0,", fails the check.
            assertTrue(all.getFirst().startsWith("commands.melnevex_environment.weather.clear_all(")
                    && !all.getFirst().contains("clear_all(0,"), all.toString());
        } finally {
            // The local weather is detached before the earlier facts return, so the overworld is
            // plain vanilla again for later tests.
            WeatherService.detach(overworld, false);
            PlanetFacts.install(prior);
        }
    }

    /** Makes the level a planet (as portals' planet facts would); the service brings the local weather up on its own. */
    private static PlanetFacts makePlanet(ServerLevel overworld) {
        // Returned to the caller, which must install it again when done.
        PlanetFacts prior = PlanetFacts.installed().orElse(null);
        PlanetFacts.install(new PlanetFacts() {
            @Override
            public PlanetFacts.Column column(Level level, int x, int z) {
                // Only planet() changes. Columns come from the earlier facts, or are null if none
                // were installed.
                return prior == null ? null : prior.column(level, x, z);
            }

            @Override
            public PlanetFacts.Planet planet(Level level) {
                return level == overworld ? new PlanetFacts.Planet(8192, 8192, true) : null;
            }
        });
        // Ticks up to 100 times until the weather service has set up the overworld's local
        // weather.
        for (int i = 0; i < 100 && LocalWeathers.server(overworld) == null; i++) host.tick();
        assertNotNull(LocalWeathers.server(overworld), "the planet got no local weather");
        return prior;
    }

    /** On a planet with one storm, a mob the level ticks under it reads the level as raining, one far off does not. */
    @Test
    void aTickingMobReadsTheWeatherWhereItStands() {
        ServerLevel overworld = host.server().overworld();
        PlanetFacts prior = makePlanet(overworld);
        Map<Entity, Boolean> raining = new HashMap<>();
        try {
            // Clears every cell first, so the storm spawned next is the only one on the planet.
            host.run("melnevex weather clear all");
            host.run("melnevex weather spawn thunderstorm 20");
            BlockPos here = host.player().blockPosition();
            Pig under = EntityTypes.PIG.create(overworld, EntitySpawnReason.COMMAND);
            Pig far = EntityTypes.PIG.create(overworld, EntitySpawnReason.COMMAND);
            under.snapTo(here.getX(), here.getY(), here.getZ());
            // The far pig stands 2000 blocks east, well outside the storm over the player.
            far.snapTo(here.getX() + 2000, here.getY(), here.getZ());
            overworld.addFreshEntity(under);
            overworld.addFreshEntity(far);
            // Records what each pig's level reports as raining right after that pig ticks. This is
            // the value a mob's own code would see.
            NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post e) -> {
                if (e.getEntity() == under || e.getEntity() == far) raining.put(e.getEntity(), e.getEntity().level().isRaining());
            });
            host.tick();
            // Both pigs must have ticked once, and only the one under the storm must see rain. A
            // pig missing from the map fails the equality.
            assertEquals(Map.of(under, true, far, false), raining);
            // The pigs are discarded inside the try. The weather and facts are restored in
            // finally.
            under.discard();
            far.discard();
        } finally {
            WeatherService.detach(overworld, false);
            PlanetFacts.install(prior);
        }
    }

    @Test
    void instrumentsReadTheAirAtTheEyesIntoTheActionBar() {
        ServerPlayer player = host.player();
        // The four environment instruments and the wind vane, each used from the main hand in
        // turn.
        for (Item item : List.of(EnvironmentContent.BAROMETER.get(), EnvironmentContent.ALTIMETER.get(),
                EnvironmentContent.DEPTH_GAUGE.get(), EnvironmentContent.THERMOMETER.get(), WindVane.item())) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
            int before = player.receivedMessages().size();
            item.use(player.level(), player, InteractionHand.MAIN_HAND);
            // Each use must send exactly one message, which the text check reads as the last one.
            assertEquals(before + 1, player.receivedMessages().size(), item.toString());
            String text = player.receivedMessages().getLast().getString();
            // Only the key's prefix is checked, because the values read depend on where the player
            // stands.
            assertTrue(text.startsWith("message.melnevex_environment."), text);
        }
    }

    @Test
    void instrumentsHazardAndDiveItemsFillCoresToolsTab() {
        // The tab's contents event, as the host fires it on the mod's bus.
        BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(CoreCreativeTabs.TOOLS.getKey());
        // The event is posted on the environment mod's bus only, so every entry checked must come
        // from that mod's own listener.
        host.mods().get("melnevex_environment").getEventBus().post(event);
        for (Item item : List.of(EnvironmentContent.BAROMETER.get(), WindVane.item(), MineHazards.DAVY_LAMP_ITEM.get(),
                MineHazards.CANARY_CAGE_ITEM.get(), MineHazards.GEOPHONE.get(), Diving.SCUBA_TANK.get(), Diving.DIVE_COMPUTER.get())) {
            assertTrue(event.entries().stream().anyMatch(stack -> stack.is(item)), item + " in " + event.entries());
        }
    }

    @Test
    void everyPlayerCarriesAFreshReading() {
        // Twenty ticks give the server time to attach a reading to the player before the check.
        for (int i = 0; i < 20; i++) host.tick();
        assertTrue(host.player().getExistingData(EnvironmentContent.READING).isPresent());
        passes("pool_readings", "tolerance_and_gas");
    }

    @Test
    void theBodyAnswersAltitudeAirPocketsAndAfterdampInBothModes() {
        passes("body_hypoxia_at_altitude", "body_cold_water_hypothermia", "body_realistic_rule", "body_air_pocket",
                "body_afterdamp_forgiving", "body_afterdamp_realistic", "body_canary_agrees");
    }

    @Test
    void mobsOutsideTheirShippedToleranceAreSlowedAndHurt() {
        passes("body_mob_outside_tolerance");
    }

    /** A Tall planet made at the console holds its sea all the way down: 500 m under its deepest open sea reads water. */
    @Test
    void aTallPlanetsSeaGoesAllTheWayDown() {
        // The planet id is not read from the reply. It is found by path below.
        host.run("hardhoofportals planet tall abyss 256");
        ServerLevel tall = null;
        // The last level whose path starts with "abyss" is taken as the new tall planet.
        for (ServerLevel l : host.server().getAllLevels()) if (l.dimension().identifier().getPath().startsWith("abyss")) tall = l;
        assertNotNull(tall, "the planet command made no Tall World");
        try {
            int[] sea = null;
            int deepest = 0;
            // Samples every 64 blocks from 64 to 4031 on both axes.
            for (int z = 64; z < 4096 - 64; z += 64) {
                for (int x = 64; x < 4096 - 64; x += 64) {
                    PlanetFacts.Column c = PlanetFacts.of(tall, x, z);
                    // Open sea, warm enough at its top to hold no ice.
                    if (c.waterLevel() - 1 - c.groundY() > deepest && c.salt(c.waterLevel())
                            && c.waterTemperatureC(c.waterLevel() - 1, c.waterLevel(), true) > 4.0) {
                        deepest = c.waterLevel() - 1 - c.groundY();
                        sea = new int[] {x, z};
                    }
                }
            }
            // The deepest sampled sea must pass 500 m. Otherwise sea stays null and the lines
            // below cannot run.
            assertTrue(deepest > 500, "no sea deeper than 500 m: " + deepest);
            int surface = PlanetFacts.of(tall, sea[0], sea[1]).waterLevel();
            // Checks all 500 blocks under the surface. With waterLevel 63, y runs from -437 to 62
            // and each must be water.
            for (int y = surface - 500; y < surface; y++) {
                assertTrue(tall.getBlockState(new BlockPos(sea[0], y, sea[1])).is(Blocks.WATER), "no water at y " + y);
            }
            // The reading 500 blocks under waterLevel. With waterLevel 63 it sits at y -437, and
            // 63 - (-437) = 500, so depth is counted from waterLevel.
            Reading deep = Environment.read(tall, new BlockPos(sea[0], surface - 500, sea[1]));
            assertEquals(Reading.Medium.WATER, deep.medium());
            assertEquals(500.0, deep.depthM(), 1e-9);
        } finally {
            // Deletes the planet even when a check failed. tall is known to be non-null here,
            // because the assertion above ran first.
            host.run("hardhoofportals delete " + tall.dimension().identifier());
        }
    }

    @Test
    void weatherStatusClocksRun() {
        passes("status_trench_foot_clock", "status_cabin_fever_clock");
    }

    @Test
    void divingGearFeedsTheBody() {
        passes("dive_tank_use_by_depth", "dive_tank_breathes_under_water", "dive_nitrox_oxygen_clock",
                "dive_wetsuit_slows_cooling", "dive_computer_ceiling_after_bounce", "dive_oxygen_bottle_at_altitude",
                "dive_abyss_hull_only");
    }

    /** A dive mask used from the hand is put on; a tank shift-clicked in the inventory goes to the chest. */
    @Test
    void diveGearIsPutOnByUsingItOrByShiftClick() {
        ServerPlayer me = host.player();
        // The mask goes in the main hand, and using it must move it to the head slot and leave the
        // hand empty.
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Diving.DIVE_MASK.get()));
        me.gameMode.useItem(me, me.level(), me.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(me.getItemBySlot(EquipmentSlot.HEAD).is(Diving.DIVE_MASK.get()) && me.getMainHandItem().isEmpty());
        // The tank is put in inventory slot 12, and the same menu slot is then shift-clicked.
        me.getInventory().setItem(12, new ItemStack(Diving.SCUBA_TANK.get()));
        me.inventoryMenu.clicked(12, 0, ContainerInput.QUICK_MOVE, me);
        assertTrue(me.getItemBySlot(EquipmentSlot.CHEST).is(Diving.SCUBA_TANK.get()) && me.getInventory().getItem(12).isEmpty());
        // Clears the worn and carried items, so later tests start with an empty inventory.
        me.getInventory().clearContent();
    }

    /** A full tank of air used over a worn EAN32 tank swaps them: the air goes on, the EAN32 comes to the hand. */
    @Test
    void aFullTankUsedOverAWornTankSwapsThem() {
        ServerPlayer me = host.player();
        // Both tanks are filled with the same 200.0. The mixes are told apart by their oxygen
        // fraction.
        me.setItemSlot(EquipmentSlot.CHEST, Diving.filledTank(GasMix.EAN32, 200.0));
        me.setItemInHand(InteractionHand.MAIN_HAND, Diving.filledTank(GasMix.AIR, 200.0));
        me.gameMode.useItem(me, me.level(), me.getMainHandItem(), InteractionHand.MAIN_HAND);
        // The worn tank now carries air's oxygen fraction, and the hand holds the tank that was
        // worn.
        assertEquals(GasMix.AIR.oxygen(), me.getItemBySlot(EquipmentSlot.CHEST).get(CoreEnvironment.BREATHING_GAS).oxygen());
        assertEquals(GasMix.EAN32.oxygen(), me.getMainHandItem().get(CoreEnvironment.BREATHING_GAS).oxygen());
        me.getInventory().clearContent();
    }

    @Test
    void mineAirLampsCanariesGroundAndWater() {
        passes("hazard_davy_lamp", "hazard_torch_in_firedamp", "hazard_blackdamp_hypoxia", "hazard_canary",
                "hazard_burst_unsupported", "hazard_burst_propped", "hazard_pocket_opened", "hazard_aquifer_breach");
    }

    /** On made planets (generated ground, the generator's biomes), rain and snow fall, pile and settle. */
    @Test
    void planetWeatherFallsOnGeneratedGround() {
        passes("weather_blizzard_piles_and_settles", "weather_seasons_turn_rain_to_snow");
    }

    /**
     * A thunderstorm set by command over a planet strikes as the level ticks. Each ticking chunk where it thunders
     * has the game's chance of one in 100,000 a tick, so 81 chunks around the player are force-loaded.
     */
    @Test
    void aThunderstormOnAPlanetStrikes() {
        List<LightningBolt> bolts = new ArrayList<>();
        // The listener records only bolts that join this planet.
        onPlanet("wxbolt", planet -> {
            NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
                if (e.getLevel() == planet && e.getEntity() instanceof LightningBolt bolt) bolts.add(bolt);
            });
            ChunkPos at = host.player().chunkPosition();
            // Force-loads a 9×9 square of chunks around the player's chunk, so they keep ticking.
            // If all 81 thunder for the full 12,000 ticks, that is 972,000 chunk-ticks, about 9.7
            // bolts at the game's chance.
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) planet.setChunkForced(at.x() + x, at.z() + z, true);
            }
            // A storm spawned with these arguments must answer with the "spawned" key.
            List<String> storm = host.run("melnevex weather spawn thunderstorm 1024 100 900");
            assertTrue(storm.getFirst().startsWith("commands.melnevex_environment.weather.spawned"), storm.toString());
            // Ticks until the first bolt joins, or until 12,000 ticks have passed.
            for (int t = 0; t < 12_000 && bolts.isEmpty(); t++) host.tick();
            assertFalse(bolts.isEmpty(), "no bolt struck under the storm");
        });
    }

    /**
     * Rain set by /weather on a planet fills a cauldron as the level ticks. A chunk's precipitation falls on one of
     * its columns a tick in 16 and fills a cauldron there one time in 20, so the player stands in a field of them.
     */
    @Test
    void aCauldronUnderPlanetRainFills() {
        onPlanet("wxcauldron", planet -> {
            List<BlockPos> cauldrons = new ArrayList<>();
            // Puts a cauldron on the top block of each column in a 32×32 square around the player,
            // 1024 in all.
            for (int x = -16; x < 16; x++) {
                for (int z = -16; z < 16; z++) {
                    BlockPos top = planet.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, host.player().blockPosition().offset(x, 0, z));
                    planet.setBlockAndUpdate(top, Blocks.CAULDRON.defaultBlockState());
                    cauldrons.add(top);
                }
            }
            List<String> rain = host.run("weather rain 6000");
            assertTrue(rain.getFirst().startsWith("commands.melnevex_environment.weather.rain("), rain.toString());
            // Ticks until any cauldron turns into a water cauldron, or until 2000 ticks have
            // passed.
            for (int t = 0; t < 2_000 && cauldrons.stream().noneMatch(c -> planet.getBlockState(c).is(Blocks.WATER_CAULDRON)); t++) {
                host.tick();
            }
            assertTrue(cauldrons.stream().anyMatch(c -> planet.getBlockState(c).is(Blocks.WATER_CAULDRON)), "no cauldron filled");
        });
    }

    /**
     * {@code /time add} moves the clock through a planet's year: under the same rain, a column far north that gets rain
     * in one season gets snow in another. The clock goes a quarter of the year at a time, a whole year in all.
     */
    @Test
    void timeAddTurnsAPlanetsRainToSnowOverTheYear() {
        onPlanet("wxyear", planet -> {
            ServerPlayer player = host.player();
            // The column at the player's x and z 96, taken at its top motion-blocking block.
            BlockPos north = planet.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(player.getBlockX(), 0, 96));
            player.teleportTo(planet, north.getX() + 0.5, north.getY(), north.getZ() + 0.5, Set.of(), 0.0F, 0.0F, false);
            assertTrue(host.run("weather rain 24000").getFirst().startsWith("commands.melnevex_environment.weather.rain("));
            // One quarter of the planet's year in ticks, at 24,000 ticks a day. A 360-day year,
            // for example, gives 2,160,000.
            long quarter = LocalTime.orbit(planet).yearDays() * 24000L / 4;
            Set<Biome.Precipitation> seen = EnumSet.noneOf(Biome.Precipitation.class);
            // Four samples. The clock moves a quarter before each sample after the first, so three
            // quarters pass inside the loop.
            for (int season = 0; season < 4; season++) {
                if (season > 0) assertTrue(host.run("time add " + quarter).getFirst().startsWith("commands.time.set("));
                // Twenty-one ticks after each jump let the level act on the new time before the
                // column is asked.
                for (int t = 0; t < 21; t++) host.tick();
                // Where the game asks: the column's top as it stands now (a tree grown beside may have covered it).
                seen.add(planet.precipitationAt(planet.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, north)));
            }
            // The fourth quarter completes the whole year.
            host.run("time add " + quarter);
            // Both rain and snow must be seen at some point in the year. Other kinds may appear as
            // well.
            assertTrue(seen.containsAll(Set.of(Biome.Precipitation.RAIN, Biome.Precipitation.SNOW)), seen.toString());
        });
    }

    /**
     * Makes a planet by command and takes the player there for the job (with portals' pregeneration around players
     * switched off by its rule), then back to the overworld, and deletes the planet.
     */
    private static void onPlanet(String name, java.util.function.Consumer<ServerLevel> job) {
        ServerPlayer player = host.player();
        BlockPos was = player.blockPosition();
        // Turns off portals' pregeneration around players, and requires the gamerule's exact
        // reply.
        assertEquals(List.of("commands.gamerule.set(auto_pregen, false)"), host.run("gamerule auto_pregen false"));
        String made = host.run("hardhoofportals planet " + name + " 64 flat temperate 0").getFirst();
        // The reply's second word, with any trailing colon cut off, is used as the planet's id.
        String id = made.split(" ")[1].replaceAll(":$", "");
        // A visit that worked sends no reply lines.
        assertEquals(List.of(), host.run("hardhoofportals visit " + id));
        try {
            // After the visit, the player's level is the planet that was just made.
            job.accept((ServerLevel) player.level());
        } finally {
            // Teleports back to the block the player left before the planet is deleted, then puts
            // the gamerule back.
            player.teleportTo(host.server().overworld(), was.getX() + 0.5, was.getY(), was.getZ() + 0.5, Set.of(), 0.0F, 0.0F, false);
            host.run("hardhoofportals delete " + id);
            host.run("gamerule auto_pregen true");
        }
    }

    @Test
    void weatherBoltsWarnAndVanillaLevelsKeepVanillaWeather() {
        // Runs the three weather game tests in order, through passes.
        passes("weather_bolts_harm_nothing", "weather_vanilla_bolt_still_burns", "weather_vanilla_level_unchanged");
    }
}
