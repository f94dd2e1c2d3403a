package com.melnevex.portals.gametest.dims;

import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.LazyDimensionData;
import com.melnevex.portals.dim.LazyDimensions;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Tests for lazy dimension loading. They rely on mechanisms that only exist on a
 * live server -- the weather saved-data, real chunk loads, a player logging back
 * in -- so these run in the NeoForge gametest server.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class LazyDimensionGameTests {

	private static final String NAMESPACE = "melnevex_portals_dims";
	private static final Identifier ENVIRONMENT = Identifier.fromNamespaceAndPath(NAMESPACE, "server");
	private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
	/** Two minutes of real time for the login's chunk build. */
	private static final long LOGIN_LIMIT_NANOS = TimeUnit.SECONDS.toNanos(120);

	private record Case(Consumer<GameTestHelper> function, int maxTicks) {
	}

	private static final Map<String, Case> CASES = new LinkedHashMap<>();

	static {
		// With several live sky levels, a tick should move the saved weather
		// counters by exactly one.
		CASES.put("weather_once_per_tick", new Case(LazyDimensionGameTests::weatherOncePerTick, 200));
		CASES.put("idle_planet_unloads_and_returns", new Case(LazyDimensionGameTests::idlePlanetUnloadsAndReturns, 1200));
		// Slow by design: a first chunk can take the world seconds where a tick has
		// 50 ms; the duration is the upper bound, passing ends the test early.
		CASES.put("login_builds_unloaded_planet", new Case(LazyDimensionGameTests::loginBuildsUnloadedPlanet, 100_000_000));
		CASES.put("startup_restores_only_what_is_needed", new Case(LazyDimensionGameTests::startupRestoresOnlyWhatIsNeeded, 1200));
		CASES.put("doorway_builds_the_far_world", new Case(LazyDimensionGameTests::doorwayBuildsTheFarWorld, 1200));
	}

	private LazyDimensionGameTests() {
	}

	@SubscribeEvent
	public static void registerFunctions(RegisterEvent event) {
		// Skipped when the bench is enabled, so these tests are never registered in that mode; the
		// same check guards test registration below.
		if (PlanetBench.enabled()) {
			return;
		}
		event.register(Registries.TEST_FUNCTION, helper -> CASES.forEach((name, test) ->
				helper.register(functionId(name), test.function())));
	}

	@SubscribeEvent
	public static void registerTests(RegisterGameTestsEvent event) {
		if (PlanetBench.enabled()) {
			return;
		}
		// An environment that does nothing, so the tests decide what gets loaded.
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(ENVIRONMENT,
				new TestEnvironmentDefinition.AllOf());
		CASES.forEach((name, test) -> event.registerTest(
				Identifier.fromNamespaceAndPath(NAMESPACE, name),
				new FunctionGameTestInstance(
						ResourceKey.create(Registries.TEST_FUNCTION, functionId(name)),
						new TestData(environment, EMPTY_STRUCTURE, test.maxTicks(), 0, true, Rotation.NONE)
				)
		));
	}

	/**
	 * With several sky levels loaded, one game tick must advance the shared
	 * weather counters exactly once.
	 */
	private static void weatherOncePerTick(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		var runtime = new RuntimeDimensionManager();

		List<Identifier> made = new java.util.ArrayList<>();
		for (int i = 0; i < 3; i++) {
			Level sky = skyWorld(helper, runtime, "weather");
			made.add(sky.dimension().identifier());
		}
		// Only counted for the failure message; it includes the overworld and any other
		// weather-capable levels, not just the three made here.
		long skyLevels = java.util.stream.StreamSupport.stream(server.getAllLevels().spliterator(), false)
				.filter(Level::canHaveWeather)
				.count();

		var rules = server.getGameRules();
		boolean advanceWeather = rules.get(GameRules.ADVANCE_WEATHER);
		var weather = server.getWeatherData();
		// The live weather state is saved here so the callback can put it back; the test changes
		// shared server data that other tests also see.
		int clear = weather.getClearWeatherTime();
		int rain = weather.getRainTime();
		int thunder = weather.getThunderTime();
		boolean raining = weather.isRaining();
		boolean thundering = weather.isThundering();

		// Forcing the rule on and the counters to known values makes the expected drop equal to
		// the ticks elapsed; with rain at 50,000 and thunder at 60,000 neither counter can reach
		// zero and flip state within the 200-tick limit.
		rules.set(GameRules.ADVANCE_WEATHER, true, server);
		weather.setClearWeatherTime(0);
		weather.setRainTime(50_000);
		weather.setThunderTime(60_000);
		weather.setRaining(false);
		weather.setThundering(false);

		long start = server.getTickCount();
		// Measured after a fixed delay and compared against the server ticks
		// that actually passed.
		helper.runAfterDelay(20L, () -> {
			// Compared against the server's own tick count rather than the 20 ticks asked for, so
			// a late callback still compares like with like. With three extra sky levels, a
			// counter advanced once per level would drop by a multiple of elapsed and fail the
			// check.
			long elapsed = server.getTickCount() - start;
			int rainCounted = 50_000 - weather.getRainTime();
			int thunderCounted = 60_000 - weather.getThunderTime();

			rules.set(GameRules.ADVANCE_WEATHER, advanceWeather, server);
			weather.setClearWeatherTime(clear);
			weather.setRainTime(rain);
			weather.setThunderTime(thunder);
			weather.setRaining(raining);
			weather.setThundering(thundering);

			deleteAll(helper, runtime, made);

			helper.assertTrue(rainCounted == elapsed && thunderCounted == elapsed,
					"with " + skyLevels + " sky levels, " + elapsed + " ticks counted rain down by "
							+ rainCounted + " and thunder by " + thunderCounted);
			helper.succeed();
		});
	}

	/**
	 * A chunk just loaded must keep a world alive and a quiet one must let go of it:
	 * the world unloads, drops out of the manager's live list but stays in the
	 * catalog, and comes back as a different level with the block that was in it before.
	 */
	private static void idlePlanetUnloadsAndReturns(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		var runtime = new RuntimeDimensionManager();
		var planet = skyWorld(helper, runtime, "idle");
		ResourceKey<Level> key = planet.dimension();
		BlockPos marker = new BlockPos(3, 70, 3);
		planet.setBlockAndUpdate(marker, Blocks.STONE.defaultBlockState());

		// Short idle threshold: this test is about the decision, not about waiting.
		var lazy = new LazyDimensions(40, key::equals);
		helper.assertTrue(lazy.reasons(planet).contains(LazyDimensions.Reason.CHUNKS_LOADED),
				"a planet with a chunk just loaded reports nothing keeping it loaded");

		helper.startSequence()
				.thenWaitUntil(() -> {
					// Captured before the tick so the failure message can still report why the
					// level was kept even if the tick unloads it.
					ServerLevel live = server.getLevel(key);
					lazy.tick(server, runtime);
					helper.assertTrue(server.getLevel(key) == null, "still loaded, kept by "
							+ (live == null ? "nothing" : lazy.reasons(live)) + ", idle "
							+ lazy.idleTicks(key) + " ticks");
				})
				.thenExecute(() -> {
					helper.assertTrue(!runtime.isMelneVexCreated(key),
							"the manager still lists the unloaded planet as live");
					PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
					helper.assertTrue(data.catalog().contains(key.identifier()),
							"unloading took the planet out of the catalog");
					ServerLevel back = runtime.ensureLoaded(server, key.identifier()).orElse(null);
					// A different instance proves the level was rebuilt from disk, not handed back
					// from a cache; the block check then shows the save survived the unload.
					helper.assertTrue(back != null && back != planet,
							"the unloaded planet was not built again");
					boolean kept = back.getBlockState(marker).is(Blocks.STONE);
					// Cleanup before the verdict: the worlds outlive the test run.
					deleteAll(helper, runtime, List.of(key.identifier()));
					helper.assertTrue(kept, "the block placed before unloading is gone");
				})
				.thenSucceed();
	}

	/**
	 * The lazy loading must not break the road home: a player saved in an unloaded
	 * planet logs in, the planet builds behind the loading screen, and the player
	 * lands in the world left behind.
	 */
	private static void loginBuildsUnloadedPlanet(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		var runtime = new RuntimeDimensionManager();
		var planet = skyWorld(helper, runtime, "login");
		ResourceKey<Level> key = planet.dimension();
		planet.setBlockAndUpdate(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState());

		// A mock player standing on the planet, then taken offline so that its
		// position is saved there.
		ServerPlayer before = helper.makeMockServerPlayerInLevel();
		before.teleport(new TeleportTransition(planet, new Vec3(0.5, 64.0, 0.5), Vec3.ZERO,
				0.0f, 0.0f, TeleportTransition.DO_NOTHING));
		GameProfile profile = before.getGameProfile();

		// Removing the player saves it with the planet as its dimension, which is what the later
		// login must restore.
		server.getPlayerList().remove(before);

		final PrepareSpawnTask[] login = new PrepareSpawnTask[1];
		final long[] startedAt = new long[1];
		helper.startSequence()
				.thenWaitUntil(() -> {
					// Unload without breaking the save: that is the state being
					// tested, "not loaded but restorable".
					Optional<String> refusal = runtime.unload(server, key.identifier());
					helper.assertTrue(refusal.isEmpty(), "not unloaded yet: " + refusal.orElse(""));
				})
				.thenExecute(() -> {
					// Building the task is what should bring the saved dimension back, so the
					// level is checked right after starting it.
					login[0] = new PrepareSpawnTask(server, new NameAndId(profile));
					// Nothing is listening for the packets this task sends.
					login[0].start(packet -> { });
					startedAt[0] = System.nanoTime();
					helper.assertTrue(server.getLevel(key) != null,
							"the login did not build the planet the player was saved in");
				})
				.thenWaitUntil(() -> {
					// keepAlive is called on every poll so the task does not time out while chunks
					// build over many ticks.
					boolean ready = login[0].tick();
					login[0].keepAlive();
					// The tick limit is huge, so real time is the actual bound; past 120 s the
					// test fails with a clear message instead of hanging.
					if (!ready && System.nanoTime() - startedAt[0] > LOGIN_LIMIT_NANOS) {
						helper.fail("the login is still loading its chunks after "
								+ LOGIN_LIMIT_NANOS / 1_000_000_000L + " s of real time");
					}
					helper.assertTrue(ready, "the login is still loading its chunks");
				})
				.thenExecute(() -> {
					var connection = new Connection(PacketFlow.SERVERBOUND);
					// The embedded channel gives the connection a live channel without any
					// network, which spawnPlayer needs.
					new EmbeddedChannel(connection);
					ServerPlayer after = login[0].spawnPlayer(connection,
							CommonListenerCookie.createInitial(profile, false));
					// Copied out before the player is removed, for the failure message.
					String where = after.level().dimension().identifier() + " " + after.position();
					// Exact equality holds because the player was placed at 0.5, 64, 0.5 and
					// should be restored from the save, not moved to a spawn point.
					boolean inside = after.level().dimension().equals(key)
							&& after.getX() == 0.5 && after.getZ() == 0.5;
					server.getPlayerList().remove(after);
					login[0].close();
					// Through the manager the commands use.
					Optional<String> removal = PortalCommandHooks.manager().delete(server, key.identifier(), true);
					helper.assertTrue(inside, "the player logged back in at " + where);
					helper.assertTrue(removal.isEmpty(), "planet cleanup failed: " + removal.orElse(""));
				})
				.thenSucceed();
	}

	/**
	 * One pass over the saved state decides which worlds come back: a player's
	 * home, a world saved with tickets and a world the lazy data has forgotten
	 * all get built, and an ordinary planet stays unloaded.
	 */
	private static void startupRestoresOnlyWhatIsNeeded(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		var runtime = new RuntimeDimensionManager();

		Identifier resident = skyWorld(helper, runtime, "startup_resident").dimension().identifier();
		Identifier ticketed = skyWorld(helper, runtime, "startup_ticketed").dimension().identifier();
		Identifier unknown = skyWorld(helper, runtime, "startup_unknown").dimension().identifier();
		Identifier quiet = skyWorld(helper, runtime, "startup_quiet").dimension().identifier();
		List<Identifier> all = List.of(resident, ticketed, unknown, quiet);
		UUID someone = UUID.randomUUID();

		helper.startSequence()
				.thenWaitUntil(() -> {
					List<String> refused = new java.util.ArrayList<>();
					for (Identifier id : all) {
						// Only levels still present are unloaded; ones already gone are skipped,
						// so the retry does not report them as refused.
						if (server.getLevel(RuntimeDimensionManager.levelKey(id)) != null) {
							runtime.unload(server, id).ifPresent(refused::add);
						}
					}
					helper.assertTrue(refused.isEmpty(), "not all unloaded yet: " + refused);
				})
				.thenExecute(() -> {
					var data = LazyDimensionData.get(server);
					// Each line gives one world a different reason to come back; quiet gets none
					// and must stay unloaded.
					data.playerSaved(someone, resident);
					data.levelSaved(ticketed, true);
					data.forget(unknown);
					// The filter keeps startup from touching worlds outside this test. The
					// expected count is 3: resident, ticketed and unknown, in that order, since
					// the list follows the order of all.
					int restored = runtime.restoreAtStartup(server, all::contains);
					List<Identifier> loaded = all.stream()
							.filter(id -> server.getLevel(RuntimeDimensionManager.levelKey(id)) != null)
							.toList();
					// Reset before the assertions, so a failure leaves no saved player behind.
					data.playerSaved(someone, null);
					deleteAll(helper, runtime, all);
					helper.assertTrue(restored == 3 && loaded.equals(List.of(resident, ticketed, unknown)),
							"startup built " + loaded + " (" + restored + "), not the resident, ticketed and unknown worlds");
				})
				.thenSucceed();
	}

	/**
	 * The doorway itself: a far world unloaded behind a portal stays unloaded
	 * while nobody is near, and is built again once a player stands before the frame.
	 */
	private static void doorwayBuildsTheFarWorld(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		var runtime = new RuntimeDimensionManager();
		Level planet = skyWorld(helper, runtime, "doorway");
		ResourceKey<Level> key = planet.dimension();

		var data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
		var portals = data.portals();
		Identifier here = portalId("here");
		Identifier there = portalId("there");
		// Far from the test player: the doorway has to be the only thing that
		// can keep the planet loaded.
		int x = -24_000 - Math.floorMod(here.hashCode(), 4096);
		BlockPos doorway = new BlockPos(x, 100, 24_000);
		portals.put(new PortalEndpoint(here, helper.getLevel().dimension(),
				PortalFrame.of(Vec3d.of(doorway.getX(), doorway.getY(), doorway.getZ()),
						Vec3d.of(1.0, 0.0, 0.0), Vec3d.of(0.0, 1.0, 0.0), 2.0, 3.0),
				Optional.of(there), true));
		portals.put(new PortalEndpoint(there, key,
				PortalFrame.of(Vec3d.of(8.0, 80.0, 8.0), Vec3d.of(1.0, 0.0, 0.0),
						Vec3d.of(0.0, 1.0, 0.0), 2.0, 3.0),
				Optional.of(here), true));
		// Marks the portal data dirty so the new endpoints are saved with the world.
		data.touch();

		var lazy = new LazyDimensions(1_200, key::equals);
		helper.startSequence()
				.thenWaitUntil(() -> {
					Optional<String> refusal = runtime.unload(server, key.identifier());
					helper.assertTrue(refusal.isEmpty(), "not unloaded yet: " + refusal.orElse(""));
				})
				.thenExecute(() -> {
					// One tick with no player near the frame: the planet must stay unloaded,
					// proving only a nearby player can bring it back.
					lazy.tick(server, runtime);
					helper.assertTrue(server.getLevel(key) == null,
							"the far world was built with nobody at the doorway");
				})
				.thenIdle(10)
				.thenExecute(() -> {
					ServerPlayer watcher = helper.makeMockServerPlayerInLevel();
					// Three blocks in front of the frame and facing it at 180 degrees yaw, so the
					// player counts as watching the doorway.
					watcher.teleport(new TeleportTransition(helper.getLevel(),
							new Vec3(doorway.getX() + 1, doorway.getY(), doorway.getZ() + 3),
							Vec3.ZERO, 180.0f, 0.0f, TeleportTransition.DO_NOTHING));
					// A single tick must be enough to build the world once someone is at the
					// doorway.
					lazy.tick(server, runtime);
					ServerLevel built = server.getLevel(key);
					boolean watched = built != null
							&& lazy.reasons(built).contains(LazyDimensions.Reason.WATCHED_PORTAL);
					// Cleaned up before the assertions, so a failure leaves nothing behind.
					server.getPlayerList().remove(watcher);
					// Both endpoints are removed and the data marked dirty again, so no portal
					// from this test stays in the saved state.
					portals.remove(here);
					portals.remove(there);
					data.touch();
					deleteAll(helper, runtime, List.of(key.identifier()));
					helper.assertTrue(built != null,
							"a player at the doorway did not build the world behind it");
					helper.assertTrue(watched,
							"the rebuilt world does not report the doorway watching it");
				})
				.thenSucceed();
	}

	/**
	 * The random suffix gives each call its own dimension, so repeated or parallel runs never
	 * collide with worlds left on disk.
	 */
	private static ServerLevel skyWorld(GameTestHelper helper, RuntimeDimensionManager runtime, String purpose) {
		Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals",
				"gametest_dims_" + purpose + "_" + UUID.randomUUID().toString().replace("-", ""));
		// The void generator is seeded from the id hash, so each world's seed follows from its
		// name.
		var level = runtime.createAndRecord(helper.getLevel().getServer(), new DimensionDefinition(
				id, PlanetWorlds.PLANET_TYPE, GeneratorSpec.voidWorld(id.hashCode()), 0));
		return (ServerLevel) level.orElseThrow(() -> new IllegalStateException("could not build test world " + id));
	}

	/** Deletes the given worlds, asserting that each removal succeeded. */
	private static void deleteAll(GameTestHelper helper, RuntimeDimensionManager runtime, List<Identifier> ids) {
		for (Identifier id : ids) {
			Optional<String> removal = runtime.delete(helper.getLevel().getServer(), id, true);
			helper.assertTrue(removal.isEmpty(), "cleanup of " + id + " failed: " + removal.orElse(""));
		}
	}

	private static Identifier portalId(String purpose) {
		return Identifier.fromNamespaceAndPath("melnevex_portals",
				"gametest_dims_portal_" + purpose + "_" + UUID.randomUUID().toString().replace("-", ""));
	}

	private static Identifier functionId(String name) {
		return Identifier.fromNamespaceAndPath("melnevex_portals", "dims_" + name);
	}
}
