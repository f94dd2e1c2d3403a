/*
 * Runs two map checks against a throwaway planet. The CASES table feeds both registration
 * handlers, so each name becomes a test function and a test with the same identifier, both in one
 * environment that stops time from advancing. The weather check builds a fake connected player and
 * moves it onto the planet. It gives a WorldMapService a Recorder in place of real sending, so
 * every payload can be read back and pushed through the stream codec. The time check compares
 * MapTime's answers with LocalTime and the level's environment attributes, column by column. Both
 * checks remove their planet, and the weather check also drops its player.
 */
package com.melnevex.portals.gametest;

import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.perf.Bench;
import com.melnevex.core.team.Outbox;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.map.MapTime;
import com.melnevex.portals.map.MapWeather;
import com.melnevex.portals.map.WorldMapPayloads;
import com.melnevex.portals.map.WorldMapService;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.zip.DataFormatException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;

/** The game tests for the map's weather and time layers.
 *
 * <p>The weather test raises a storm over a planet and reads the payload the
 * service sends, through the codec, and compares its grid against the weather
 * the game reports for the same points. It logs what a grid sample costs.
 *
 * <p>The time test builds a local-time planet and reads a row of columns two
 * ways, the game's own answer and the map's, and requires they agree.
 *
 * <p>Neither is registered while a bench run is on.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class MapLayerGameTests {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Namespace for every test, function and environment identifier built by id. It is separate
     * from the mod id given on the subscriber.
     */
    private static final String NAMESPACE = "melnevex_portals_map";
    /**
     * The tests work on planets they make themselves, so this template only gives each test a
     * place to run.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /** The most bytes a weather payload may take. */
    static final int WEATHER_BYTES = 16 * 1024;

    /**
     * The block column where the thunderstorm is spawned. The storms sent must include one within
     * 2 blocks of it, and the grid must read wet here.
     */
    private static final int STORM_X = 300;
    private static final int STORM_Z = 200;

    /**
     * One table row: the test body, the name of the environment it asks for, and its tick limit.
     */
    private record Case(Consumer<GameTestHelper> function, String environment, int maxTicks) {}

    /**
     * A linked map keeps insertion order, so both handlers register the cases in the order written
     * below.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        CASES.put("map_weather_sweep", new Case(MapLayerGameTests::weatherSweep, "still", 6000));
        CASES.put("map_time_matches_the_sky", new Case(MapLayerGameTests::timeMatchesTheSky, "still", 1200));
    }

    private MapLayerGameTests() {}

    @SubscribeEvent
    static void registerFunctions(RegisterEvent event) {
        // Both handlers check the same two flags, so functions and tests are always registered
        // together or not at all.
        if (PlanetBench.enabled() || Bench.ON) return;
        // Each case's function is registered under the same id that registerTests later turns into
        // a function key, which is how a test finds its body.
        event.register(Registries.TEST_FUNCTION, helper ->
            CASES.forEach((name, test) -> helper.register(id(name), test.function())));
    }

    @SubscribeEvent
    static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) return;
        // One shared environment with ADVANCE_TIME off, so the day clock stays put while columns
        // are compared.
        Holder<TestEnvironmentDefinition<?>> still = event.registerEnvironment(id("still"),
            new TestEnvironmentDefinition.SetGameRules(
                new GameRuleMap.Builder().set(GameRules.ADVANCE_TIME, false).build()));
        // Setup ticks 0, required true, no rotation; the function key is built from id(name),
        // matching registerFunctions.
        CASES.forEach((name, test) -> event.registerTest(id(name), new FunctionGameTestInstance(
            ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
            new TestData(still, EMPTY_STRUCTURE, test.maxTicks(), 0, true, Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    // ---- weather -------------------------------------------------------------

    /** A storm over a planet: the payload carries the grid and its storms,
     * round-trips the codec, and agrees with the game's weather; and nothing is
     * sent once the player's map has closed.
     *
     * <p>The test waits for the planet's weather to start before it checks.
     */
    private static void weatherSweep(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        // A small hilly planet with planet-scale climate; the fixed seed makes runs repeatable.
        ServerLevel planet = makePlanet(helper, "map_weather", PlanetSettings.square(
            20260925L, 32, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 40));
        ServerPlayer player = player(helper, "mw");
        onto(player, planet);
        // Records whether the local weather system is present. Without it the test still runs and
        // expects status 2.
        boolean module = LocalWeather.installed().isPresent();
        // Single-element arrays let the lambda keep its counter and result across polls.
        int[] waited = {0};
        String[] verdict = {null};
        // cleanup runs whatever the outcome
        helper.runBeforeTestEnd(() -> cleanup(helper, planet, player));
        // succeedWhen reruns this block each tick until it stops throwing. The sweep itself runs
        // once, on the first poll where weather is ready, and its outcome is kept in verdict.
        helper.succeedWhen(() -> {
            if (verdict[0] == null) {
                // wait, up to 400 tries, for the planet's weather to start
                boolean ready = !module || LocalWeather.of(planet, 8, 8) != null || ++waited[0] > 400;
                // A false assertion throws here and succeedWhen retries next tick. After 400
                // failed tries, ready turns true anyway and the checks run on whatever weather
                // exists.
                helper.assertTrue(ready, "waiting for the planet's weather to start");
                try {
                    checkSweep(helper, planet, player, module);
                    // An empty string marks a pass. Any RuntimeException marks a failure with its
                    // message, and a null message becomes the text "null".
                    verdict[0] = "";
                } catch (RuntimeException e) {
                    verdict[0] = String.valueOf(e.getMessage());
                } finally {
                    // Cleanup may run twice, here and before the test ends. The player is removed
                    // only if still listed, and removePlanet returns early once the level is gone.
                    cleanup(helper, planet, player);
                }
            }
            // This sits outside the once-only block, so later polls just repeat the stored result.
            helper.assertTrue(verdict[0].isEmpty(), verdict[0]);
        });
    }

    private static void checkSweep(GameTestHelper helper, ServerLevel planet, ServerPlayer player, boolean module) {
        // The Recorder catches what the service would send, so the checks read payloads back
        // instead of using a network.
        var out = new Recorder();
        var map = new WorldMapService(out);
        // with the weather running, raise a thunderstorm by command
        boolean live = module && LocalWeather.of(planet, 8, 8) != null;
        if (live) {
            var server = planet.getServer();
            // Runs as the server, in the planet, at the storm column's centre at height 120, with
            // its output suppressed.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack()
                    .withLevel(planet).withPosition(new Vec3(STORM_X + 0.5, 120, STORM_Z + 0.5))
                    .withSuppressedOutput(), "melnevex weather spawn thunderstorm 40 90");
        }
        // tick until the first weather payload goes out
        map.open(player, 0);
        // Ticks up to 32 times and stops as soon as one weather payload has reached the player.
        for (int k = 0; k < 32 && out.sentTo(player, WorldMapPayloads.Weather.class).isEmpty(); k++) {
            map.tick(planet.getServer());
        }
        var sent = out.sentTo(player, WorldMapPayloads.Weather.class);
        // Exactly one is required, so a sweep that sent twice also fails.
        helper.assertTrue(sent.size() == 1, "one weather payload after a sweep, not " + sent.size());
        var weather = sent.getFirst();
        helper.assertTrue(weather.dimension().equals(planet.dimension().identifier()),
            "the weather is for " + weather.dimension());
        // the codec carries it whole and small
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        WorldMapPayloads.Weather.STREAM_CODEC.encode(buf, weather);
        // The size is taken before decoding, because decoding consumes the buffer's readable
        // bytes.
        int bytes = buf.readableBytes();
        var back = WorldMapPayloads.Weather.STREAM_CODEC.decode(buf);
        helper.assertTrue(bytes <= WEATHER_BYTES, "the weather payload is " + bytes + " bytes, over " + WEATHER_BYTES);
        helper.assertTrue(back.gridX() == weather.gridX() && back.storms().size() == weather.storms().size()
            && back.strikes().size() == weather.strikes().size(), "the weather did not survive the codec");
        // the status tells whether the weather module is there and live
        int expected = !module ? 2 : (live ? 0 : 1);
        helper.assertTrue(weather.status() == expected, "status " + weather.status() + ", expected " + expected);
        if (live) {
            // The grid must be square, with side equal to MapWeather.side(512) on both axes.
            int side = MapWeather.side(512);
            helper.assertTrue(weather.gridX() == side && weather.gridZ() == side,
                "a " + weather.gridX() + " x " + weather.gridZ() + " grid");
            MapWeather read;
            try {
                // The decoded payload is inflated rather than the original, so the grid tested is
                // the one the codec delivered.
                read = MapWeather.of(back, 512, 512);
            } catch (DataFormatException e) {
                // Wrapped as a RuntimeException so the caller's catch records it in the verdict.
                throw new IllegalStateException("the weather grid did not inflate", e);
            }
            for (int j = 0; j < side; j++) {
                for (int i = 0; i < side; i++) {
                    // each grid sample and the game's own answer, at the sample's own point
                    double x = MapWeather.sampleAt(i, side, 512);
                    double z = MapWeather.sampleAt(j, side, 512);
                    var c = LocalWeather.of(planet, x, z);
                    helper.assertTrue(c != null, "no weather at a sample");
                    // Channel order as read here: 0 rain, 1 thunder, 2 cloud, 3 wind, 4 wind
                    // direction, 5 pressure. The first four are compared as unit values within
                    // 4e-3.
                    near(helper, MapWeather.unit(read.cell(0, i, j)),
                        c.precipitation(), 4e-3, "rain", i, j);
                    near(helper, MapWeather.unit(read.cell(1, i, j)),
                        c.thunder(), 4e-3, "thunder", i, j);
                    near(helper, MapWeather.unit(read.cell(2, i, j)),
                        c.cloud(), 4e-3, "cloud", i, j);
                    near(helper, MapWeather.unit(read.cell(3, i, j)),
                        c.wind(), 4e-3, "wind", i, j);
                    // The game's pressure factor is clamped to 0.90 to 1.05 before comparing, so
                    // the map is only held to that range, within 6e-4.
                    near(helper, MapWeather.pressure(read.cell(5, i, j)),
                        Math.clamp(c.pressureFactor(), 0.90, 1.05), 6e-4, "pressure", i, j);
                    // the wind's direction where the weather has one to point
                    if (c.wind() > 0.05) {
                        double want = Math.atan2(c.windZ(), c.windX());
                        double got = MapWeather.direction(read.cell(4, i, j));
                        // The difference is folded over a full turn. For example, a raw difference
                        // of 6.27 radians becomes about -0.013, whose magnitude passes.
                        double diff = Math.abs(Math.IEEEremainder(got - want, Math.PI * 2));
                        helper.assertTrue(diff <= 0.02454469260617026,
                            "wind direction at (" + i + ", " + j + ") off by " + diff);
                    }
                }
            }
            // the storm itself: one on the map, where it stands, and the grid with it
            boolean found = back.storms().stream().anyMatch(s ->
                Math.abs(s.x() - STORM_X) <= 2 && Math.abs(s.z() - STORM_Z) <= 2
                    && s.kind() == MapWeather.KINDS.indexOf("thunderstorm") && s.rain() >= 0.5f);
            helper.assertTrue(found, "the thunderstorm at (" + STORM_X + ", " + STORM_Z
                + ") is not among the storms sent: " + back.storms());
            helper.assertTrue(read.at(STORM_X, STORM_Z).wet(), "the map reads the thunderstorm's heart as dry");
            // the cost of a grid sample, for the log
            double micros = map.weatherNanosPerSample(planet) / 1000.0;
            LOGGER.info("Hard Hoof map weather: {} x {} grid, {} storms, {} strikes, {} bytes, {} us a sample",
                side, side, weather.storms().size(), weather.strikes().size(), bytes,
                String.format(Locale.ROOT, "%.1f", micros));
        }
        // reopening sends fresh weather; once closed, no more comes
        map.close(player);
        // The close and reopen must send a payload at once, with no tick between, giving a second
        // recorded entry.
        map.open(player, 0);
        helper.assertTrue(out.sentTo(player, WorldMapPayloads.Weather.class).size() == 2, "a second opening did not get the fresh weather");
        map.close(player);
        // 250 ticks after closing; the count must stay at 2.
        for (int k = 0; k < 250; k++) map.tick(planet.getServer());
        helper.assertTrue(out.sentTo(player, WorldMapPayloads.Weather.class).size() == 2, "weather kept coming after the map closed");
    }

    /**
     * Fails with the grid position and both values when got and want differ by more than the
     * tolerance; a difference equal to the tolerance passes.
     */
    private static void near(GameTestHelper helper, double got, double want, double tolerance, String what, int i, int j) {
        helper.assertTrue(Math.abs(got - want) <= tolerance,
            what + " at (" + i + ", " + j + "): the map has " + got + ", the weather " + want);
    }

    // ---- time ----------------------------------------------------------------

    /** Along a row of clear columns, the map's darkness, night and sun angle
     * agree with the game's, and the sunset meridian has its sun at 90 degrees. */
    private static void timeMatchesTheSky(GameTestHelper helper) {
        // A flat temperate planet with a fixed seed.
        ServerLevel planet = makePlanet(helper, "map_time", PlanetSettings.square(
            20260926L, 128, PlanetSettings.Terrain.FLAT, PlanetSettings.Climate.TEMPERATE, 0));
        // try/finally removes the planet even when an assertion throws.
        try {
            // Weather is cleared first, so fewer columns are skipped below.
            clearWeather(planet);
            Planet p = LocalTime.planet(planet);
            helper.assertTrue(p != null && p.localTime(), "not a local-time planet: " + p);
            // The clock is read once. With time frozen by the environment, every column is
            // compared at the same instant.
            long clock = LocalTime.clockTicks(planet);
            int compared = 0, night = 0, day = 0;
            var wrong = new ArrayList<String>();
            // The row runs at z = depth/2 + 8, with one sample at each chunk centre x = 16·cx + 8;
            // for example, cx = 3 gives x = 56.
            for (int z = p.depth() / 2 + 8, cx = 0; cx < p.width() / 16; cx++) {
                int x = cx * 16 + 8;
                var c = LocalWeather.of(planet, x, z);
                // Columns that are wet, have thunder above 0.05 or cloud above 0.5 are skipped and
                // not counted; a null reading counts as clear.
                if (c != null && (c.wet() || c.thunder() > 0.05f || c.cloud() > 0.5f)) continue;
                int tod = MapTime.timeOfDay(p, clock, x);
                // The map samples the column centre (x + 0.5, z + 0.5). The game is asked at block
                // x, height 100, z.
                int map = MapTime.darkness(p, clock, x + 0.5, z + 0.5);
                int game = LocalTime.skyDarken(planet, x, 100, z);
                compared++;
                if (map != game) wrong.add("x " + x + " at " + DayClock.hhmm(tod)
                    + ": map " + map + ", game " + game);
                boolean dark = LocalTime.isDark(planet, new BlockPos(x, 100, z));
                // The game's darkness must match whether the map's phase is NIGHT.
                if (dark != (MapTime.phase(p, clock, x + 0.5, z + 0.5) == MapTime.Phase.NIGHT))
                    wrong.add("x " + x + ": night on the map is " + !dark + " in the game");
                if (dark) night++;
                else day++;
                // the sun on the map stands where the game's sun stands, away from
                // the ends of the row
                if (x > 64 && x < p.width() - 64) {
                    double sun = planet.environmentAttributes()
                        .getValue(EnvironmentAttributes.SUN_ANGLE, new Vec3(x + 0.5, 100, z + 0.5));
                    double mapSun = MapTime.sunAngle(p, clock, x + 0.5, z + 0.5);
                    // Degrees are folded over 360. For example, 359 against 1 gives a raw 358,
                    // folded to -2, and a magnitude of 2 still passes.
                    double diff = Math.abs(Math.IEEEremainder(sun - mapSun, 360));
                    if (diff > 2) wrong.add("x " + x + ": sun " + sun + " in the game, " + mapSun + " on the map");
                }
            }
            // At least 64 clear columns are needed, so a mostly cloudy row fails instead of
            // passing on little data.
            helper.assertTrue(compared >= 64,
                "only " + compared + " clear columns to compare");
            helper.assertTrue(night > 0 && day > 0,
                "the planet showed no day and night side: " + day + " day, " + night + " night");
            helper.assertTrue(wrong.isEmpty(), wrong.size() + " disagreements, first: "
                + (wrong.isEmpty() ? "" : wrong.getFirst()));
            // at the sunset meridian the sun stands on the horizon
            int sunset = MapTime.sunsetTick(p, clock, p.depth() / 2 + 8.5);
            helper.assertTrue(sunset >= 0, "no sunset on the equator");
            // meridian gives the x for the sunset tick. The map's sun angle at that x must be
            // within 1.5 degrees of 90.
            double set = MapTime.meridian(p, clock, sunset);
            double setSun = MapTime.sunAngle(p, clock, set + 0.5, p.depth() / 2 + 8.5);
            helper.assertTrue(Math.abs(setSun - 90) < 1.5, "the sunset meridian's sun is at " + setSun);
        } finally {
            removePlanet(helper, planet);
        }
        // Reached only if no assertion threw; the finally block has already removed the planet.
        helper.succeed();
    }

    // ---- fixtures ------------------------------------------------------------

    /** The packets the service meant to send, in order, by addressee. */
    private static final class Recorder implements Outbox {
        /**
         * Entries are kept in send order, keyed by the player's UUID rather than the player
         * object.
         */
        final List<Map.Entry<UUID, CustomPacketPayload>> sent = new ArrayList<>();

        @Override
        public void send(ServerPlayer player, CustomPacketPayload payload) {
            sent.add(Map.entry(player.getUUID(), payload));
        }

        @Override
        public void tell(ServerPlayer player, Component message) {
            // messages are not recorded
        }

        <T> List<T> sentTo(ServerPlayer player, Class<T> type) {
            // Filters by UUID and payload class, keeping send order. Each call returns a new list,
            // so counts taken earlier do not change.
            return sent.stream()
                .filter(e -> e.getKey().equals(player.getUUID()) && type.isInstance(e.getValue()))
                .map(e -> type.cast(e.getValue()))
                .toList();
        }
    }

    /** A fresh planet, its name given a random suffix. */
    private static ServerLevel makePlanet(GameTestHelper helper, String name, PlanetSettings settings) {
        // A random hex tag gives each run its own dimension name.
        var created = PlanetWorlds.create(helper.getLevel().getServer(), name + "_" + tag(), settings);
        // helper.fail throws, so orElseThrow is only reached when a planet exists.
        if (created.isEmpty()) helper.fail("the planet was not made");
        return created.orElseThrow();
    }

    /** Clears the planet's weather by command. */
    private static void clearWeather(ServerLevel planet) {
        var server = planet.getServer();
        server.getCommands().performPrefixedCommand(
            server.createCommandSourceStack().withLevel(planet).withSuppressedOutput(),
            "melnevex weather clear all");
    }

    private static void removePlanet(GameTestHelper helper, ServerLevel planet) {
        // Returns without failing when the planet's level is already gone, which makes a second
        // call harmless.
        var level = planet.getServer().getLevel(planet.dimension());
        if (level == null) return;
        // delete yields a value only on failure, and that value becomes the failure message.
        var removed = PortalCommandHooks.manager()
            .delete(helper.getLevel().getServer(), planet.dimension().identifier(), true);
        if (removed.isPresent()) helper.fail("the planet was not removed: " + removed.get());
    }

    private static void cleanup(GameTestHelper helper, ServerLevel planet, ServerPlayer player) {
        var server = helper.getLevel().getServer();
        // The player is removed only when the list still holds this same object, not merely a
        // player with the same UUID.
        if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
            server.getPlayerList().remove(player);
        }
        removePlanet(helper, planet);
    }

    private static ServerPlayer player(GameTestHelper helper, String prefix) {
        var server = helper.getLevel().getServer();
        // A random UUID and a name made of the prefix plus a hex tag.
        var cookie = CommonListenerCookie.createInitial(
            new GameProfile(UUID.randomUUID(), prefix + tag()), false);
        var player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        var connection = new Connection(PacketFlow.SERVERBOUND);
        // The EmbeddedChannel takes the connection as a handler, giving it a channel without a
        // network socket before placeNewPlayer uses it.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        return player;
    }

    private static void onto(ServerPlayer player, ServerLevel planet) {
        // Lands at (8.5, 200, 8.5) with no motion, no rotation and no post-teleport action.
        player.teleport(new TeleportTransition(planet, new Vec3(8.5, 200, 8.5),
            Vec3.ZERO, 0f, 0f, TeleportTransition.DO_NOTHING));
        // Checked right after the teleport, so a refused move throws at once instead of letting
        // later checks run on the wrong level.
        if (player.level() != planet) {
            throw new IllegalStateException("the player did not reach the planet");
        }
    }

    private static String tag() {
        // Six hex digits from 100000 to fffffe, since the upper bound is exclusive.
        return Integer.toHexString(ThreadLocalRandom.current().nextInt(0x100000, 0xFFFFFF));
    }
}
