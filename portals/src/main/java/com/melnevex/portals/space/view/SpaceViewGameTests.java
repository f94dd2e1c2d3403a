/*
 * Registers and runs game tests that check a player's chunk view above a generated planet and in
 * free space. Each case in the ordered CASES map is registered twice: once as a test function
 * under its name, and once as a test that points back to that function with the empty structure,
 * its tick limit and either the shared or the separate environment. Each test builds its levels,
 * records their ids in a list, moves a mock player through a GameTestHelper sequence, and hands
 * the list to cleanUp. cleanUp moves the player home and removes them before it deletes the
 * levels.
 */
package com.melnevex.portals.space.view;

import com.melnevex.core.perf.Bench;
import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.handoff.HandoffGameTests;

import java.util.ArrayList;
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
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for the space view: tickets, view radius and chunk loading of a player
 * flying above a planet or through free space.
 *
 * <p>Each test makes its own planet(s) and deletes them when it is done.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class SpaceViewGameTests {

    /**
     * One namespace serves the environments, the test functions and the tests, so a case name maps
     * to the same path in each registry.
     */
    private static final String NAMESPACE = "melnevex_portals_spaceview";
    /**
     * The environment shared by every case whose alone flag is false.
     */
    private static final Identifier ENVIRONMENT = Identifier.fromNamespaceAndPath(NAMESPACE, "server");
    /**
     * The vanilla empty structure: the tests read state from their own planets, not from blocks
     * placed in the test area.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /** The chunk that carries the keep-active ticket. */
    private static final long KEEP_CHUNK = ChunkPos.pack(0, 0);

    /**
     * One test: the function the sequence runs, the tick limit handed to TestData, and whether it
     * gets the separate environment.
     */
    private record Case(Consumer<GameTestHelper> function, int maxTicks, boolean alone) {
        /**
         * Most cases share the environment, so this short form sets alone to false.
         */
        Case(Consumer<GameTestHelper> function, int maxTicks) {
            this(function, maxTicks, false);
        }
    }

    /**
     * Insertion order is kept, so functions and tests are registered in the order the static block
     * adds them.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        CASES.put("high_flyer_adds_no_tickets", new Case(SpaceViewGameTests::highFlyerAddsNoTickets, 1200));
        CASES.put("landing_ground_loads_ahead", new Case(SpaceViewGameTests::landingGroundLoadsAhead, 1200));
        // Only this case runs alone. Each limit of 1200 ticks is one minute at the normal 20 ticks
        // a second.
        CASES.put("fast_flyer_loads_no_chunks", new Case(SpaceViewGameTests::fastFlyerLoadsNoChunks, 1200, true));
    }

    /**
     * Never instantiated; only the static members are used.
     */
    private SpaceViewGameTests() {
    }

    /**
     * Adds each case's function to the test function registry under functionId(name), which is the
     * key registerTests later wraps in a ResourceKey.
     */
    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        // Both registration methods make this check, so in bench runs neither the functions nor
        // the tests exist.
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        // The callback runs only for the TEST_FUNCTION registry and registers every case in map
        // order.
        event.register(Registries.TEST_FUNCTION, helper ->
                CASES.forEach((name, test) -> helper.register(functionId(name), test.function())));
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        // An AllOf built with no members adds no setup of its own. It only gives the tests an
        // environment to group under.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(ENVIRONMENT,
                new TestEnvironmentDefinition.AllOf());
        // Tests marked alone run in an environment of their own.
        Holder<TestEnvironmentDefinition<?>> alone = event.registerEnvironment(
                Identifier.fromNamespaceAndPath(NAMESPACE, "alone"), new TestEnvironmentDefinition.AllOf());
        // TestData takes the environment, the structure, the tick limit, zero setup ticks,
        // required set to true and no rotation. The function key comes from functionId(name), the
        // same id under which registerFunctions put the function.
        CASES.forEach((name, test) -> event.registerTest(Identifier.fromNamespaceAndPath(NAMESPACE, name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, functionId(name)),
                        new TestData(test.alone() ? alone : environment, EMPTY_STRUCTURE, test.maxTicks(), 0, true,
                                Rotation.NONE))));
    }

    /**
     * For example, high_flyer_adds_no_tickets becomes
     * melnevex_portals_spaceview:high_flyer_adds_no_tickets, which is also the test's own id.
     */
    private static Identifier functionId(String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }

    /**
     * Above the chunk bands a player holds no simulation or loading ticket and no chunk
     * counts them as near, while the keep-active ticket keeps the planet ticking. Coming
     * back down restores the vanilla view and the tickets, and the keep-active ticket goes.
     */
    private static void highFlyerAddsNoTickets(GameTestHelper helper) {
        // Needed for the server-wide view distance used in the vanilla radius below.
        MinecraftServer server = helper.getLevel().getServer();
        // Collects the ids of the levels this test creates, so cleanUp can delete them.
        List<Identifier> made = new ArrayList<>();
        ServerLevel planet = planet(helper, "gametest_spaceview_high", made);
        // A null result means the planet has no bands, and every height used below is read from
        // them.
        SpaceBands bands = SpaceView.bands(planet);
        helper.assertTrue(bands != null, "the planet has no bands: it does not loop");
        // The per-level ticket storage from saved data, where has() looks up the tickets on one
        // chunk.
        TicketStorage tickets = planet.getDataStorage().computeIfAbsent(TicketStorage.TYPE);
        // Its natural spawn chunk count shows whether any chunk still treats a player as near.
        DistanceManager distances = planet.getChunkSource().chunkMap.getDistanceManager();
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The radius expected once chunks come back: the smaller of the player's request and the
        // server limit, but at least 2. For example, a request of 12 against a limit of 10 gives
        // 10, and a request of 1 gives 2.
        int vanilla = Math.max(2, Math.min(player.requestedViewDistance(), server.getPlayerList().getViewDistance()));

        // 100 blocks above the chunks-off height, at x and z 40.5, which lies in chunk (2, 2).
        player.teleport(new TeleportTransition(planet, new Vec3(40.5, bands.chunksOff() + 100, 40.5), Vec3.ZERO,
                0, 0, TeleportTransition.DO_NOTHING));
        helper.assertTrue(player.level() == planet, "the player did not reach the planet");

        // Each thenWaitUntil block is retried every tick until its assertions all pass, and each
        // thenExecute block runs once. The later checks therefore start only after chunks are off
        // and the view radius has reached 0.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    helper.assertTrue(SpaceView.chunksOff(player), "chunks still on at y " + player.getY());
                    helper.assertTrue(viewRadius(player) == 0, "the view still reaches " + viewRadius(player) + " chunks");
                })
                .thenWaitUntil(() -> {
                    // The ticket lookups are keyed by the chunk's packed long.
                    long here = player.chunkPosition().pack();
                    helper.assertTrue(!has(tickets, here, TicketType.PLAYER_SIMULATION),
                            "a simulation ticket under the player");
                    helper.assertTrue(!has(tickets, here, TicketType.PLAYER_LOADING),
                            "a loading ticket under the player");
                    // A count of zero means no chunk counts the player as near.
                    helper.assertTrue(distances.getNaturalSpawnChunkCount() == 0,
                            distances.getNaturalSpawnChunkCount() + " chunks still count the player as near");
                })
                .thenExecute(() -> {
                    // Chunk (0, 0) must hold the keep-active ticket, and the chunk source must
                    // still report active tickets while the player holds none.
                    helper.assertTrue(has(tickets, KEEP_CHUNK, SpaceView.KEEP_ACTIVE.get()), "no keep-active ticket");
                    helper.assertTrue(planet.getChunkSource().hasActiveTickets(),
                            "the planet would stop ticking its entities");
                    // Dropping to 30 blocks above sea level is expected to bring the chunks back.
                    player.teleportTo(40.5, planet.getSeaLevel() + 30, 40.5);
                })
                .thenWaitUntil(() -> {
                    helper.assertTrue(!SpaceView.chunksOff(player), "still no chunks at y " + player.getY());
                    // After coming back, the view must match the vanilla radius worked out at the
                    // start, not a leftover cap.
                    helper.assertTrue(viewRadius(player) == vanilla,
                            "the view reaches " + viewRadius(player) + ", not " + vanilla);
                    helper.assertTrue(has(tickets, player.chunkPosition().pack(), TicketType.PLAYER_SIMULATION),
                            "no simulation ticket back under the player");
                    helper.assertTrue(distances.getNaturalSpawnChunkCount() > 0,
                            "no chunk counts the player as near again");
                    // Once chunks are on again, the keep-active ticket must be released.
                    helper.assertTrue(!has(tickets, KEEP_CHUNK, SpaceView.KEEP_ACTIVE.get()),
                            "the keep-active ticket was left behind");
                })
                .thenExecute(() -> cleanUp(helper, player, made))
                .thenSucceed();
    }

    /**
     * Coming down with chunks off, the chunk straight below the player gets a landing
     * ticket before chunks come back, and the landing is held for a while after they do.
     */
    private static void landingGroundLoadsAhead(GameTestHelper helper) {
        List<Identifier> made = new ArrayList<>();
        ServerLevel planet = planet(helper, "gametest_spaceview_landing", made);
        SpaceBands bands = SpaceView.bands(planet);
        helper.assertTrue(bands != null, "the planet has no bands: it does not loop");
        TicketStorage tickets = planet.getDataStorage().computeIfAbsent(TicketStorage.TYPE);
        DistanceManager distances = planet.getChunkSource().chunkMap.getDistanceManager();
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.teleport(new TeleportTransition(planet, new Vec3(40.5, bands.chunksOff() + 100, 40.5), Vec3.ZERO,
                0, 0, TeleportTransition.DO_NOTHING));
        helper.assertTrue(player.level() == planet, "the player did not reach the planet");
        // The chunk holding x and z 40.5, since 40 shifted right by 4 is 2.
        long below = ChunkPos.pack(2, 2);
        // A height where chunks stay off but a descent prepares a landing.
        double between = (bands.chunksBack() + Math.min(bands.globeStart(), bands.chunksOff())) / 2.0;
        // A one-element array, so the lambdas can store the tick when chunks return. It is -1
        // until then.
        long[] backAt = {-1L};

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(SpaceView.chunksOff(player), "chunks still on at y " + player.getY()))
                .thenExecute(() -> {
                    // No landing may exist before the player moves down.
                    helper.assertTrue(SpaceView.landing(player) == null, "a landing prepared before coming down");
                    player.teleportTo(40.5, between, 40.5);
                    // Sets a downward movement of one block a tick without moving the player, so
                    // only the height and the reported speed change.
                    player.setKnownMovement(new Vec3(0, -1, 0));
                })
                .thenWaitUntil(() -> {
                    ChunkPos landing = SpaceView.landing(player);
                    helper.assertTrue(landing != null, "no landing prepared while coming down at y " + player.getY());
                    helper.assertTrue(landing.pack() == below, "the landing is at " + landing + ", not straight below");
                    helper.assertTrue(has(tickets, below, SpaceView.LANDING.get()), "no landing ticket at " + landing);
                    // Asking for the level without creating anything. A lower level means stronger
                    // loading, and the test needs 32 or below before the chunk counts as ready.
                    int level = distances.getChunkLevel(below, false);
                    helper.assertTrue(level <= 32, "the landing chunk's level is " + level + ": not ready to send");
                    // The landing must be prepared while chunks are still off, proving the ground
                    // is asked for first.
                    helper.assertTrue(SpaceView.chunksOff(player), "chunks came back before the landing ground was asked for");
                })
                .thenExecute(() -> {
                    // Stops the descent and drops the player to 30 blocks above sea level, where
                    // chunks should come back.
                    player.setKnownMovement(Vec3.ZERO);
                    player.teleportTo(40.5, planet.getSeaLevel() + 30, 40.5);
                })
                .thenWaitUntil(() -> {
                    helper.assertTrue(!SpaceView.chunksOff(player), "still no chunks at y " + player.getY());
                    // Set on the first tick the assertion above passes, which is the tick chunks
                    // came back.
                    backAt[0] = helper.getTick();
                })
                .thenExecute(() -> helper.assertTrue(SpaceView.landing(player) != null,
                        "the landing ground went as chunks came back"))
                .thenWaitUntil(() -> {
                    // Waits until the landing is released. The message reports how long it has
                    // been held so far.
                    helper.assertTrue(SpaceView.landing(player) == null,
                            "the landing ground is still held " + (helper.getTick() - backAt[0]) + " ticks after chunks came back");
                    helper.assertTrue(!has(tickets, below, SpaceView.LANDING.get()), "the landing ticket was left behind");
                })
                .thenExecute(() -> {
                    // The wait ends on the first tick the landing is gone, so held counts the
                    // ticks from chunks returning to release.
                    long held = helper.getTick() - backAt[0];
                    helper.assertTrue(held >= 98, "the landing ground went after only " + held + " ticks");
                    cleanUp(helper, player, made);
                })
                .thenSucceed();
    }

    /**
     * Moves high above a planet and through free space load no chunks, and asking free
     * space for a chunk gives an empty one.
     */
    private static void fastFlyerLoadsNoChunks(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        List<Identifier> made = new ArrayList<>();
        ServerLevel planet = planet(helper, "gametest_spaceview_fast", made);
        SpaceBands bands = SpaceView.bands(planet);
        helper.assertTrue(bands != null, "the planet has no bands: it does not loop");
        // Gets the same list, so its level can be deleted with the planet.
        ServerLevel free = HandoffGameTests.freeSpace(helper, made);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The midpoint between the chunks-off height and the depart line, so chunks are off but
        // the player is still on the planet, as the check at the start of the sequence requires.
        double high = (bands.chunksOff() + bands.departLine()) / 2.0;

        player.teleport(new TeleportTransition(planet, new Vec3(40.5, high, 40.5), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
        helper.assertTrue(player.level() == planet, "the player did not reach the planet");

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(SpaceView.chunksOff(player), "chunks still on at y " + player.getY()))
                .thenExecute(() -> {
                    helper.assertTrue(player.level() == planet, "the player left the planet at y " + player.getY());
                    // Six steps one chunk apart along x, from 136.5 to 216.5 at z 200.5. This
                    // covers chunks 8 to 13 in x, all at z 12.
                    for (int i = 0; i < 6; i++) {
                        double x = 136.5 + 16 * i;
                        double z = 200.5;
                        // setPos moves the player without a teleport, the way a fast flight step
                        // would.
                        player.setPos(x, high, z);
                        // Checks each chunk right after the move, without waiting a tick.
                        helper.assertTrue(!loaded(planet, (int) x >> 4, (int) z >> 4),
                                "a move high above the planet loaded chunk " + ((int) x >> 4) + ", " + ((int) z >> 4));
                    }
                    // Far out in free space, at a million blocks on both x and z.
                    player.teleport(new TeleportTransition(free, new Vec3(1_000_000 + 0.5, 0, 1_000_000 + 0.5),
                            Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
                    helper.assertTrue(player.level() == free, "the player did not reach free space");
                })
                .thenExecute(() -> {
                    // Each step adds 8192 blocks in x and subtracts 5000 in z. The first step
                    // reaches x 1008192.5 and z 995000.5, which is chunk (63012, 62187).
                    for (int i = 1; i <= 6; i++) {
                        double x = 1_000_000 + 0.5 + 8192 * i;
                        double z = 1_000_000 + 0.5 - 5000 * i;
                        player.setPos(x, 0, z);
                        // Math.floor before the cast keeps the shift-by-4 chunk index right for
                        // negative coordinates. Here all positions are positive.
                        helper.assertTrue(!loaded(free, (int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4),
                                "a move in free space loaded chunk " + ((int) Math.floor(x) >> 4) + ", " + ((int) Math.floor(z) >> 4));
                        // A normal getChunk request must still give back an EmptyLevelChunk and
                        // not generate a real chunk.
                        helper.assertTrue(free.getChunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4)
                                        instanceof EmptyLevelChunk,
                                "asking free space for a chunk made one");
                    }
                })
                .thenWaitUntil(() -> {
                    // The teleport is repeated on each retry until the player is in the test level
                    // and free space has no players left.
                    if (player.level() != helper.getLevel()) {
                        player.teleport(new TeleportTransition(helper.getLevel(), Vec3.atCenterOf(helper.absolutePos(BlockPos.ZERO)),
                                Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
                    }
                    helper.assertTrue(player.level() == helper.getLevel() && free.players().isEmpty(),
                            "the player is still in free space");
                })
                .thenExecute(() -> cleanUp(helper, player, made))
                .thenSucceed();
    }

    /**
     * Creates a fresh planet level and returns it. Its id goes into made as soon as creation
     * succeeds.
     */
    private static ServerLevel planet(GameTestHelper helper, String name, List<Identifier> made) {
        MinecraftServer server = helper.getLevel().getServer();
        WorldMaker.Result<WorldMaker.World> result = new PlanetWorlds()
                .create(server, new WorldMaker.Request(name, 16, "hills", "planet",
                        30, 11));
        // On failure the test stops with the reason the world maker reported.
        helper.assertTrue(result.ok(), "the planet was not made: " + result.problem());
        Identifier id = result.value().orElseThrow().id();
        made.add(id);
        // The created id is turned into the dimension key the server holds the level under.
        ServerLevel level = server.getLevel(RuntimeDimensionManager.levelKey(id));
        helper.assertTrue(level != null, "the planet has no level");
        return level;
    }

    /** Whether the chunk is fully loaded, without loading it. */
    private static boolean loaded(ServerLevel level, int x, int z) {
        // A null result means the chunk is not at FULL status, and false means it is not loaded to
        // find out.
        return level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    /** The view the server believes the player has, or -1 when it is not centring. */
    private static int viewRadius(ServerPlayer player) {
        // The high-flyer test expects 0 here while chunks are off, and the vanilla radius once
        // they are back.
        return player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned view
                ? view.viewDistance() : -1;
    }

    /**
     * Walks the tickets on one chunk and compares each type by reference. A chunk with no tickets
     * returns false.
     */
    private static boolean has(TicketStorage tickets, long chunk, TicketType type) {
        for (Ticket ticket : tickets.getTickets(chunk)) {
            if (ticket.getType() == type) {
                return true;
            }
        }
        return false;
    }

    private static void cleanUp(GameTestHelper helper, ServerPlayer player, List<Identifier> made) {
        // The player is moved off before the made levels are deleted.
        MinecraftServer server = helper.getLevel().getServer();
        // Moves the player to the centre of the test's origin block, so none of the levels about
        // to be deleted still holds them.
        player.teleport(new TeleportTransition(helper.getLevel(), Vec3.atCenterOf(helper.absolutePos(BlockPos.ZERO)),
                Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        // Drops the mock player from the server's player list.
        server.getPlayerList().remove(player);
        for (Identifier id : made) {
            // An empty result means the deletion succeeded. Otherwise it holds the reason it
            // failed, which fails the test.
            Optional<String> removal = PortalCommandHooks.manager().delete(server, id);
            helper.assertTrue(removal.isEmpty(), "planet cleanup failed: " + removal.orElse(""));
        }
        // Emptied, so a second call does not try to delete the same levels again.
        made.clear();
    }
}
