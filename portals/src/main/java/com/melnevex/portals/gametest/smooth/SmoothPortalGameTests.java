/*
 * Registers five game tests for smooth portals, unless PlanetBench is enabled. Each test builds
 * its own fixture: a far world from RuntimeDimensionManager, or the Nether, or the test level
 * itself, plus two linked PortalEndpoint entries that link writes into the server's
 * PortalWorldData. Most crossing tests use two hand-driven ticks of PortalCrossingService: the
 * first pass sees the traveller in front of the doorway, then the traveller is moved behind the
 * plane with motion into it and the second pass sees the crossing. sameWorldPlayer instead sends
 * one seamless-cross payload straight to the service. Tests share server-wide state: the portal
 * store, the static PortalCrossing listener list and the Nether game rule. Each test undoes its
 * changes on success, and some also have a per-tick fallback for a sequence that never finishes.
 */
package com.melnevex.portals.gametest.smooth;

import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.crossing.PortalCrossing;
import com.melnevex.portals.crossing.PortalCrossingService;
import com.melnevex.portals.crossing.PortalRules;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalTicketSink;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.net.PortalNetwork;
import com.melnevex.portals.net.SeamlessCrossPayload;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.SeamlessCrossing;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.stream.RemoteChunkPlanner;
import com.melnevex.portals.stream.RemoteSubscriptionManager;
import com.melnevex.portals.stream.SubscriptionLedger;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Smooth portals end to end: the far side's ticking while a doorway is viewed,
 * who may travel, the Nether game rule, and crossings between two doorways in
 * the same world for an entity and for a player.
 *
 * <p>The server tick handler of the crossing service is driven by hand.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class SmoothPortalGameTests {
    /**
     * Namespace of the test functions and test instances built by id, kept apart from the mod's
     * own namespace that uniqueDimension and uniquePortal use.
     */
    static final String NAMESPACE = "melnevex_portals_smooth";

    /**
     * Passed as the structure of every TestData made in registerTests.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /** A doorway fixture needs nothing placed in the test world: a portal is a plane, not blocks. */
    private static final List<String> TESTS = List.of(
            "far_side_ticks",
            "who_may_travel",
            "nether_rule",
            "same_world_entity",
            "same_world_player");

    /** Time limit of the tests that work with a second level. */
    private static final int FAR_SIDE_TICKS = 24_000;

    /**
     * Only static handlers and helpers live here, so the class is never instantiated.
     */
    private SmoothPortalGameTests() {
    }

    /**
     * Each test body is registered under id(name), where name is one of the TESTS names.
     * registerTests later refers to the function by a ResourceKey built from the same name. A name
     * added to TESTS therefore needs a matching registration here.
     */
    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        // Both handlers return early under the same condition, so tests are never registered
        // against functions that were skipped.
        if (PlanetBench.enabled()) {
            return;
        }
        event.register(Registries.TEST_FUNCTION, id("far_side_ticks"), () -> SmoothPortalGameTests::farSideTicks);
        event.register(Registries.TEST_FUNCTION, id("who_may_travel"), () -> SmoothPortalGameTests::whoMayTravel);
        event.register(Registries.TEST_FUNCTION, id("nether_rule"), () -> SmoothPortalGameTests::netherRule);
        event.register(Registries.TEST_FUNCTION, id("same_world_entity"), () -> SmoothPortalGameTests::sameWorldEntity);
        event.register(Registries.TEST_FUNCTION, id("same_world_player"), () -> SmoothPortalGameTests::sameWorldPlayer);
    }

    /**
     * Builds one FunctionGameTestInstance per entry of TESTS, all sharing one environment.
     */
    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled()) {
            return;
        }
        // One environment, registered under id("server"), is shared by all five tests.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("server"), new TestEnvironmentDefinition.AllOf());
        for (String name : TESTS) {
            // The tests that create a far world or use the Nether get FAR_SIDE_TICKS. The two
            // same-world tests get 400 ticks, which their tick-390 fallbacks in the bodies sit
            // just under.
            int maxTicks = switch (name) {
                case "far_side_ticks", "nether_rule", "who_may_travel" -> FAR_SIDE_TICKS;
                default -> 400;
            };
            // Zero setup ticks, required set to true and no rotation, with the empty structure as
            // the test's area.
            TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(
                    environment, EMPTY_STRUCTURE, maxTicks, 0, true, Rotation.NONE);
            // Points the test at the function that registerFunctions stored under the same id.
            GameTestInstance test = new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data);
            event.registerTest(id(name), test);
        }
    }

    /**
     * Checks that a viewed far doorway gets a simulation ticket of the expected shape, and that
     * the ticket is dropped when the last viewer leaves.
     */
    private static void farSideTicks(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // A fresh manager per test. createAndRecord adds the level to the running server, and an
        // empty result fails the test during setup.
        RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
        // The id is unique per run, so a far world left by an earlier run cannot clash with this
        // one.
        DimensionDefinition definition = new DimensionDefinition(
                uniqueDimension("ticks"), PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(1414087499L), 0);
        ServerLevel destination = dimensions.createAndRecord(server, definition)
                .orElseThrow(() -> new IllegalStateException("the far world was not created"));

        // The far doorway sits in chunk (2, 2), the centre of its simulation ticket.
        PortalFrame far = PortalFrame.of(
                Vec3d.of(40, 80, 40.5), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);
        // The frame's origin x = 40 and z = 40.5 both fall in chunk 2 (40 / 16 = 2.5, rounded down
        // to 2). The ring checks below count their distances from chunk (2, 2), so they depend on
        // this assertion holding.
        long doorway = RemoteSubscriptionManager.doorwayChunk(far);
        helper.assertTrue(doorway == ChunkPos.pack(2, 2),
                "the fixture's doorway is not in chunk (2, 2)");

        // A new ledger and ticket sink, so this manager shares no subscriptions with the mod's own
        // manager.
        RemoteSubscriptionManager manager = new RemoteSubscriptionManager(
                new SubscriptionLedger(), new PortalTicketSink(),
                RemoteSubscriptionManager.serverLevels(server));
        // A random key, so this viewer cannot collide with any other subscriber in the ledger.
        SubscriptionLedger.SubscriberKey viewer =
                new SubscriptionLedger.SubscriberKey("gametest-" + UUID.randomUUID());
        // The viewer stands in the test level at (0, 65, 0) and sees one doorway in the far world.
        // This subscription is what hands the far doorway the ticking ticket asserted below.
        manager.onSubscribe(viewer,
                RemoteSubscriptionManager.keyOf(helper.getLevel().dimension()),
                Vec3d.of(0, 65, 0), List.of(new RemoteChunkPlanner.View(
                        id("far_side_doorway"),
                        RemoteSubscriptionManager.keyOf(definition.levelKey()),
                        far, 0, 4, 3.0)));

        // A one-element array, because the lambdas may capture only effectively final locals. The
        // flag makes release run at most once, whether the timed fallback or the normal ending
        // gets there first.
        boolean[] released = new boolean[1];
        Runnable release = () -> {
            if (!released[0]) {
                released[0] = true;
                manager.onViewerGone(viewer);
                dimensions.delete(server, definition.id(), true);
            }
        };
        // Release the viewer and the far world just before the time limit, should the sequence not finish.
        helper.onEachTick(() -> {
            // FAR_SIDE_TICKS - 5 is tick 23995, five ticks before the test's limit of 24000.
            if (helper.getTick() >= FAR_SIDE_TICKS - 5) {
                release.run();
            }
        });

        // Checked straight after onSubscribe and before any tick, so the ticket is recorded
        // synchronously even though chunk ticking follows later.
        helper.assertTrue(manager.simulatedDoorways().ticking().size() == 1,
                "the viewed doorway was not handed a ticking ticket");

        helper.startSequence()
                // Wait until the ticket has taken effect around the doorway.
                .thenWaitUntil(() -> {
                    // Chunks within two of the doorway tick entities, the ring at
                    // three ticks only blocks, and nothing beyond it ticks.
                    helper.assertTrue(destination.isPositionEntityTicking(new BlockPos(40, 80, 40)),
                            "the far doorway's own chunk does not tick entities: "
                                    + describe(destination, doorway));
                    // Every offset lies two chunks from (2, 2) on x or z, or on both: (0,0),
                    // (4,4), (4,2), (2,0) and (0,4). Each is probed at its centre block, chunk *
                    // 16 + 8; for example (4, 2) gives block (72, 80, 40).
                    for (int[] ring : new int[][] {{0, 0}, {4, 4}, {4, 2}, {2, 0}, {0, 4}}) {
                        BlockPos pos = new BlockPos(ring[0] * 16 + 8, 80, ring[1] * 16 + 8);
                        helper.assertTrue(destination.isPositionEntityTicking(pos),
                                "chunk " + ring[0] + "," + ring[1] + ", two from the"
                                        + " doorway, does not tick entities");
                    }
                    // The assertions in this thenWaitUntil throw until all of them hold, so the
                    // sequence retries every tick until the ticket levels have spread through the
                    // chunk map.
                    helper.assertTrue(destination.shouldTickBlocksAt(ChunkPos.pack(5, 2)),
                            "chunk 5,2, three from the doorway, does not tick blocks");
                    // 88 = 5 * 16 + 8, the centre of chunk (5, 2): that chunk must tick blocks but
                    // not entities.
                    helper.assertFalse(destination.isPositionEntityTicking(new BlockPos(88, 80, 40)),
                            "chunk 5,2, three from the doorway, ticks entities");
                    // Chunk (6, 2) lies four chunks out and must not even tick blocks.
                    helper.assertFalse(destination.shouldTickBlocksAt(ChunkPos.pack(6, 2)),
                            "chunk 6,2, four from the doorway, ticks");
                })
                // Once the last viewer is gone, the far side stops ticking.
                .thenExecute(() -> manager.onViewerGone(viewer))
                .thenWaitUntil(() -> helper.assertFalse(destination.shouldTickBlocksAt(doorway),
                        "the far side still ticks after its last viewer looked away"))
                .thenExecute(() -> {
                    // Reached only after shouldTickBlocksAt(doorway) has turned false, so the
                    // ticket list is checked once the chunk itself has stopped.
                    helper.assertTrue(manager.simulatedDoorways().ticking().isEmpty(),
                            "a ticking doorway was left behind");
                    // Set before deleting, so the tick fallback cannot call onViewerGone or delete
                    // a second time.
                    released[0] = true;
                    // An empty Optional means the deletion succeeded; otherwise it holds the
                    // failure message.
                    Optional<String> removal = dimensions.delete(server, definition.id(), true);
                    helper.assertTrue(removal.isEmpty(),
                            "far world cleanup failed: " + removal.orElse(""));
                    helper.succeed();
                });
    }

    /**
     * Checks PortalRules.traveller for three kinds of entity, then sends an armour stand and a
     * wither through the same doorway in the same tick: only the stand may arrive.
     */
    private static void whoMayTravel(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerLevel source = helper.getLevel();
        RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
        // The service is built over this test's dimension manager, and onServerStarted hands it
        // the server before onServerTick is called on it.
        PortalCrossingService crossings = new PortalCrossingService(dimensions, new PortalNetwork());
        crossings.onServerStarted(server);

        DimensionDefinition definition = new DimensionDefinition(
                uniqueDimension("rules"), PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(1381321797L), 0);
        // The arrival frame at (8, 80, 8) lies in chunk (0, 0), which is loaded just below.
        ServerLevel destination = dimensions.createAndRecord(server, definition)
                .orElseThrow(() -> new IllegalStateException("the far world was not created"));

        // Load the far side's arrival chunk.
        destination.getChunk(0, 0);

        // Relative (1, 3, 1) is made absolute so the doorway sits inside this test's area.
        BlockPos corner = helper.absolutePos(new BlockPos(1, 3, 1));
        PortalFrame sourceFrame = PortalFrame.of(
                Vec3d.of(corner.getX(), corner.getY(), corner.getZ()),
                Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);
        PortalFrame targetFrame = PortalFrame.of(
                Vec3d.of(8, 80, 8), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);
        // Both endpoints now exist in PortalWorldData, and each names the other as its target.
        Link link = link(server, source.dimension(), sourceFrame, definition.levelKey(), targetFrame);

        // Built at the origin and moved by place before it is added to the level.
        ArmorStand stand = new ArmorStand(source, 0, 0, 0);
        // create can return null, hence the assertion before the wither is used.
        WitherBoss wither = EntityTypes.WITHER.create(source, EntitySpawnReason.COMMAND);
        helper.assertTrue(wither != null, "no wither was made");
        // A player overriding gameMode to spectator. It is only asked about by
        // PortalRules.traveller and is never added to the world.
        ServerPlayer spectator = new ServerPlayer(server, source,
                new GameProfile(UUID.randomUUID(), "smooth-spectator"),
                ClientInformation.createDefault()) {
            @Override
            public GameType gameMode() {
                return GameType.SPECTATOR;
            }
        };

        // The rules, asked directly.
        helper.assertTrue(PortalRules.traveller(stand).isEmpty(),
                "an armour stand may use a portal");
        // The wither is refused for its own sake, not for its game mode or the trip.
        helper.assertTrue(PortalRules.traveller(wither).equals(Optional.of(PortalRules.Refusal.CANNOT_USE_PORTALS)),
                "a wither may never use a portal");
        helper.assertTrue(PortalRules.traveller(spectator).equals(Optional.of(PortalRules.Refusal.SPECTATOR)),
                "a spectator never travels by portal");

        // The stand sits at a quarter of the width and the wither at three quarters, so the two
        // never overlap. Positive third arguments put them in front of the plane and negative ones
        // behind it.
        Vec3d standBefore = sourceFrame.pointOf(0.25, 0.1, 0.6);
        Vec3d standAfter = sourceFrame.pointOf(0.25, 0.1, -0.3);
        Vec3d witherBefore = sourceFrame.pointOf(0.75, 0.1, 0.8);
        Vec3d witherAfter = sourceFrame.pointOf(0.75, 0.1, -0.8);
        place(stand, standBefore);
        // Without AI the wither cannot move itself between the two hand-driven passes.
        wither.setNoAi(true);
        place(wither, witherBefore);
        source.addFreshEntity(stand);
        source.addFreshEntity(wither);
        // The stand is looked up by UUID in the far world, which means the arrival keeps the same
        // UUID even though the original is removed.
        UUID standId = stand.getUUID();

        // The first pass sees both in front of the doorway; the next, after they
        // have been moved behind it, sees them cross.
        crossings.onServerTick(new ServerTickEvent.Post(() -> true, server));
        // Holds the tick of the first pass, and -1 until the move happens, for the failure
        // message.
        long[] ticks = {server.getTickCount(), -1L};
        helper.startSequence()
                .thenExecuteAfter(1, () -> {
                    // Runs one tick after the first pass, so the service has already recorded both
                    // entities in front.
                    ticks[1] = server.getTickCount();
                    // Both cross in the same tick.
                    stand.setPos(standAfter.toMinecraft());
                    // Motion along the negative normal points into the doorway: 0.9 per tick for
                    // the stand and 1.6 for the wither.
                    stand.setDeltaMovement(sourceFrame.normal().scale(-0.9).toMinecraft());
                    wither.setPos(witherAfter.toMinecraft());
                    wither.setDeltaMovement(sourceFrame.normal().scale(-1.6).toMinecraft());
                    // The second pass sees both entities behind the plane and moving through it.
                    crossings.onServerTick(new ServerTickEvent.Post(() -> true, server));
                })
                // The armour stand arrives in the other world.
                .thenWaitUntil(() -> {
                    // thenWaitUntil retries until the stand has left; the message reports where it
                    // still is and the two recorded ticks.
                    helper.assertTrue(stand.isRemoved(),
                            "the armour stand did not leave through the doorway: "
                                    + where(source, stand, sourceFrame)
                                    + ", observed on tick " + ticks[0] + ", moved on tick " + ticks[1]);
                    Entity arrived = destination.getEntity(standId);
                    helper.assertTrue(arrived != null, "the armour stand did not arrive");
                    // Accepts vanilla's cooldown of 300 after up to 50 ticks of countdown.
                    helper.assertTrue(arrived.getPortalCooldown() > 250,
                            "the arrival has portal cooldown " + arrived.getPortalCooldown()
                                    + ", not vanilla's 300");
                })
                // The wither stays in its world, past the doorway.
                .thenExecute(() -> {
                    // The refused wither stays in the source world.
                    helper.assertTrue(!wither.isRemoved() && wither.level() == source,
                            "the wither left its world");
                    // Unlike the refusal in netherRule, this refusal leaves the wither behind the
                    // plane, with a negative signed distance.
                    helper.assertTrue(
                            sourceFrame.signedDistance(Vec3d.of(wither.position())) < 0,
                            "the wither was put back in front of the doorway"
                                    + " instead of passing it");
                    // Cleanup runs only when every assertion above has passed.
                    wither.discard();
                    // Remove the arrival from the far world.
                    Entity arrived = destination.getEntity(standId);
                    if (arrived != null) {
                        arrived.discard();
                    }
                    // The link is removed before the far world is deleted.
                    link.remove(server);
                    Optional<String> removal = dimensions.delete(server, definition.id(), true);
                    helper.assertTrue(removal.isEmpty(),
                            "far world cleanup failed: " + removal.orElse(""));
                    helper.succeed();
                });
    }

    /**
     * Checks that the Nether game rule refuses a crossing into the Nether while it is off, puts
     * the refused traveller back in front of the doorway, and lets the same walk through once it
     * is on again.
     */
    private static void netherRule(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerLevel source = helper.getLevel();
        // Fails the test if the server has no Nether level.
        ServerLevel nether = server.getLevel(Level.NETHER);
        helper.assertTrue(nether != null, "the test server has no Nether");

        GameRules rules = source.getGameRules();
        // Saved so that restore can set the rule back to its earlier value.
        boolean ruleWas = rules.get(GameRules.ALLOW_ENTERING_NETHER_USING_PORTALS);
        RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
        PortalCrossingService crossings = new PortalCrossingService(dimensions, new PortalNetwork());
        crossings.onServerStarted(server);
        // Force-load the arrival chunk in the Nether and clear the space around the arrival.
        boolean wasForced = nether.getForceLoadedChunks().contains(ChunkPos.pack(0, 0));
        // wasForced is read first, so restore only unforces the chunk if this test forced it.
        nether.setChunkForced(0, 0, true);
        // Clears an 8 by 9 by 8 box around the arrival frame at (8, 70, 8.5), so the stand does
        // not arrive inside blocks. Flag 2 sends the change to clients without neighbour updates.
        for (BlockPos pos : BlockPos.betweenClosed(5, 68, 5, 12, 76, 12)) {
            nether.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }

        BlockPos corner = helper.absolutePos(new BlockPos(1, 3, 1));
        PortalFrame sourceFrame = PortalFrame.of(
                Vec3d.of(corner.getX(), corner.getY(), corner.getZ()),
                Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);
        // The target frame lies in chunk (0, 0), the chunk forced above.
        PortalFrame targetFrame = PortalFrame.of(
                Vec3d.of(8, 70, 8.5), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);
        // The target level is the Nether itself rather than a runtime world, so no far world is
        // created or deleted.
        Link link = link(server, source.dimension(), sourceFrame, Level.NETHER, targetFrame);

        Vec3d before = sourceFrame.pointOf(0.5, 0.1, 0.6);
        Vec3d after = sourceFrame.pointOf(0.5, 0.1, -0.3);
        ArmorStand stand = new ArmorStand(source, 0, 0, 0);
        place(stand, before);
        source.addFreshEntity(stand);
        UUID standId = stand.getUUID();

        // Restore the world and the doorway whatever this test saw.
        Runnable restore = () -> {
            // restore may run more than once, from the failure branch and from the per-tick
            // fallback.
            rules.set(GameRules.ALLOW_ENTERING_NETHER_USING_PORTALS, ruleWas, server);
            if (!wasForced) {
                nether.setChunkForced(0, 0, false);
            }
            link.remove(server);
        };

        helper.startSequence()
                // Wait until the entities of the arrival chunk are loaded.
                .thenWaitUntil(() -> helper.assertTrue(nether.areEntitiesLoaded(ChunkPos.pack(0, 0)),
                        "the Nether's arrival chunk is not loaded yet"))
                .thenExecute(() -> {
                    // The rule is turned off before any pass, so the first pass already happens
                    // with the way closed.
                    rules.set(GameRules.ALLOW_ENTERING_NETHER_USING_PORTALS, false, server);
                    // The rule, asked directly.
                    helper.assertTrue(PortalRules.trip(stand, source, nether)
                            .equals(Optional.of(PortalRules.Refusal.NETHER_CLOSED)),
                            "the game rule does not close the way into the Nether");
                    // Then through the doorway itself.
                    crossings.onServerTick(new ServerTickEvent.Post(() -> true, server));
                })
                .thenExecuteAfter(1, () -> {
                    // One tick after the first pass, the stand is moved behind the plane with
                    // motion into it.
                    stand.setPos(after.toMinecraft());
                    stand.setDeltaMovement(sourceFrame.normal().scale(-0.9).toMinecraft());
                    crossings.onServerTick(new ServerTickEvent.Post(() -> true, server));
                    // Check and heal together: one failed assertion must not leave
                    // the game rule off or the doorway behind for every test that follows.
                    boolean stayed = !stand.isRemoved() && stand.level() == source;
                    // A refused traveller is put back in front of the doorway.
                    boolean putBack = sourceFrame.signedDistance(Vec3d.of(stand.position())) > 0;
                    // On failure, restore runs before the assertions throw. On success it must not
                    // run yet, because the later steps still need the link.
                    if (!stayed || !putBack) {
                        restore.run();
                    }
                    helper.assertTrue(stayed,
                            "the armour stand went into the Nether with the game rule off");
                    helper.assertTrue(putBack,
                            "the refused armour stand was not put back in front of the doorway");
                })
                // Turn the rule on, and the same walk is allowed through.
                .thenExecuteAfter(1, () -> {
                    // place puts the stand back in front and zeroes its motion, so the next pass
                    // records it in front again.
                    rules.set(GameRules.ALLOW_ENTERING_NETHER_USING_PORTALS, true, server);
                    // In front of the doorway again, for the next pass to see.
                    place(stand, before);
                    crossings.onServerTick(new ServerTickEvent.Post(() -> true, server));
                })
                .thenExecuteAfter(1, () -> {
                    stand.setPos(after.toMinecraft());
                    stand.setDeltaMovement(sourceFrame.normal().scale(-0.9).toMinecraft());
                    // Same move as before, now with the rule on.
                    crossings.onServerTick(new ServerTickEvent.Post(() -> true, server));
                })
                .thenWaitUntil(() -> {
                    // The stand is removed from the source level and found by UUID in the Nether.
                    helper.assertTrue(stand.isRemoved(),
                            "with the game rule on, the armour stand did not cross");
                    helper.assertTrue(nether.getEntity(standId) != null,
                            "the armour stand did not arrive in the Nether");
                })
                .thenExecute(() -> {
                    // The arrival is discarded first, then the world is restored.
                    Entity arrived = nether.getEntity(standId);
                    if (arrived != null) {
                        arrived.discard();
                    }
                    restore.run();
                    helper.succeed();
                });

        // Restore the world from tick 390 on, should the sequence not have finished.
        helper.onEachTick(() -> {
            // From tick 390 on, restore runs on every tick, whether or not the sequence has
            // finished.
            if (helper.getTick() >= 390) {
                restore.run();
            }
        });
    }

    /**
     * Checks a crossing between two doorways in one level whose fronts face different ways. It
     * also checks that the Nether rule does not block a trip that stays inside the Nether.
     */
    private static void sameWorldEntity(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerLevel level = helper.getLevel();
        // No far world is made, so this manager is only needed to build the service.
        PortalCrossingService crossings = new PortalCrossingService(new RuntimeDimensionManager(), new PortalNetwork());
        crossings.onServerStarted(server);

        // The far doorway is turned a quarter from the near one, so the crossing
        // must turn the stand as well.
        BlockPos near = helper.absolutePos(new BlockPos(1, 3, 1));
        // The far frame's first axis (0, 0, -1) is a quarter turn from the near frame's (1, 0, 0).
        BlockPos far = helper.absolutePos(new BlockPos(9, 3, 9));
        PortalFrame nearFrame = PortalFrame.of(
                Vec3d.of(near.getX(), near.getY(), near.getZ()),
                Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);
        PortalFrame farFrame = PortalFrame.of(
                Vec3d.of(far.getX(), far.getY(), far.getZ()),
                Vec3d.of(0, 0, -1), Vec3d.of(0, 1, 0), 2, 3);
        // Both endpoints are in the test level.
        Link link = link(server, level.dimension(), nearFrame, level.dimension(), farFrame);

        // The Nether game rule must not close a trip that stays within the Nether.
        ServerLevel nether = server.getLevel(Level.NETHER);
        // The rule is set back before the assertion, so a failure here cannot leave it off.
        if (nether != null) {
            GameRules rules = nether.getGameRules();
            boolean ruleWas = rules.get(GameRules.ALLOW_ENTERING_NETHER_USING_PORTALS);
            rules.set(GameRules.ALLOW_ENTERING_NETHER_USING_PORTALS, false, server);
            // The probe is only passed to PortalRules.trip and is never added to the Nether.
            ArmorStand probe = new ArmorStand(nether, 0, 0, 0);
            boolean open = PortalRules.trip(probe, nether, nether).isEmpty();
            rules.set(GameRules.ALLOW_ENTERING_NETHER_USING_PORTALS, ruleWas, server);
            helper.assertTrue(open, "the Nether game rule closed a doorway within the Nether");
        }

        Vec3d before = nearFrame.pointOf(0.5, 0.1, 0.6);
        Vec3d after = nearFrame.pointOf(0.5, 0.1, -0.3);
        ArmorStand stand = new ArmorStand(level, 0, 0, 0);
        place(stand, before);
        level.addFreshEntity(stand);
        // The network id is kept to prove afterwards that the same entity object came out, not a
        // copy.
        int id = stand.getId();

        // Record the crossings this stand makes.
        List<String> heard = new CopyOnWriteArrayList<>();
        // The listener list is static and shared, so only events about this stand are recorded.
        PortalCrossing.Listener listener = (traveller, from, to) -> {
            if (traveller == stand) {
                heard.add(from.id() + ">" + to.id());
            }
        };
        // The listener is removed at the end of the sequence, or by the fallback from tick 390 if
        // the sequence stalls.
        PortalCrossing.addListener(listener);
        helper.onEachTick(() -> {
            if (helper.getTick() >= 390) {
                PortalCrossing.removeListener(listener);
            }
        });

        // The first pass sees the stand in front of the doorway; the next, after it
        // has been moved behind it, sees it cross.
        crossings.onServerTick(new ServerTickEvent.Post(() -> true, server));
        helper.startSequence()
                .thenExecuteAfter(1, () -> {
                    stand.setPos(after.toMinecraft());
                    stand.setDeltaMovement(nearFrame.normal().scale(-0.9).toMinecraft());
                    crossings.onServerTick(new ServerTickEvent.Post(() -> true, server));
                })
                .thenWaitUntil(() -> {
                    // The stand has arrived when it is in front of the far frame and its local
                    // coordinates pass insideAperture with 0.5.
                    helper.assertTrue(farFrame.signedDistance(Vec3d.of(stand.position())) > 0
                                    && PortalFrame.insideAperture(
                                    farFrame.localOf(Vec3d.of(stand.position())), 0.5),
                            "the armour stand did not come out of the far doorway: "
                                    + where(level, stand, farFrame));
                })
                .thenExecute(() -> {
                    PortalCrossing.removeListener(listener);
                    // One crossing is recorded as the two endpoint ids joined by ">".
                    helper.assertTrue(heard.contains(link.source() + ">" + link.target()),
                            "the crossing listener did not hear the doorways: " + heard);
                    helper.assertTrue(!stand.isRemoved() && stand.level() == level,
                            "the armour stand left its world or was replaced");
                    helper.assertTrue(level.getEntity(id) == stand,
                            "the armour stand came out as another entity");
                    // The same cooldown rule as for a crossing between worlds.
                    helper.assertTrue(stand.getPortalCooldown() > 250,
                            "the arrival has portal cooldown " + stand.getPortalCooldown()
                                    + ", not vanilla's 300");
                    // The stand keeps moving out of the far doorway.
                    Vec3d heading = Vec3d.of(stand.getDeltaMovement());
                    // The motion given was into the near doorway; after the crossing it must point
                    // out of the far one, with a positive dot product against the far normal.
                    helper.assertTrue(heading.dot(farFrame.normal()) > 0,
                            "the armour stand is not moving out of the far doorway");
                    stand.discard();
                    link.remove(server);
                    helper.succeed();
                });
    }

    /**
     * Checks a player's crossing sent as a client payload. It runs in one call with no sequence
     * and compares the landing point with SeamlessCrossing.mapFeet.
     */
    private static void sameWorldPlayer(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerLevel level = helper.getLevel();
        PortalCrossingService crossings = new PortalCrossingService(new RuntimeDimensionManager(), new PortalNetwork());
        crossings.onServerStarted(server);

        BlockPos near = helper.absolutePos(new BlockPos(1, 3, 1));
        // The far doorway is eight blocks along x from the near one and faces the same way.
        BlockPos far = helper.absolutePos(new BlockPos(9, 3, 1));
        PortalFrame nearFrame = PortalFrame.of(
                Vec3d.of(near.getX(), near.getY(), near.getZ()),
                Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);
        PortalFrame farFrame = PortalFrame.of(
                Vec3d.of(far.getX(), far.getY(), far.getZ()),
                Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);
        Link link = link(server, level.dimension(), nearFrame, level.dimension(), farFrame);

        // Survival mode, so the spectator refusal does not apply.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        // Put the player just behind the near doorway's plane, moving through it.
        double eyeHeight = player.getEyeHeight();
        // Feet 0.05 behind the near plane, lifted 0.01.
        Vec3d feet = nearFrame.pointOf(0.5, 0.0, -0.05).add(new Vec3d(0, 0.01, 0));
        // The player is put at those feet in the test level; DO_NOTHING runs nothing after the
        // move.
        player.teleport(new TeleportTransition(level, feet.toMinecraft(),
                Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
        // Motion into the doorway at 0.2 per tick.
        Vec3d velocity = nearFrame.normal().scale(-0.2);
        // The expected landing point, from the same transform and eye height that go into the
        // payload.
        Vec3d arrival = SeamlessCrossing.mapFeet(
                PortalTransform.between(nearFrame, farFrame), feet, eyeHeight);

        // A plain list is used here, because the listener is only called during onSeamlessCross on
        // this thread.
        List<String> heard = new ArrayList<>();
        PortalCrossing.Listener listener = (traveller, from, to) -> {
            if (traveller == player) {
                heard.add(from.id() + ">" + to.id());
            }
        };
        PortalCrossing.addListener(listener);
        try {
            // The packet a client would send for this crossing.
            crossings.onSeamlessCross(player, new SeamlessCrossPayload(
                    1, link.source(), feet, (float) eyeHeight, velocity,
                    player.getYRot(), player.getXRot()), false);

            // Exactly one crossing, from the near doorway to the far one, must be heard.
            helper.assertTrue(heard.equals(List.of(link.source() + ">" + link.target())),
                    "the crossing listener heard " + heard);
            helper.assertTrue(!player.isRemoved() && player.level() == level,
                    "the player left its world or was replaced");
            // Within 0.001 blocks of the mapped arrival.
            helper.assertTrue(Vec3d.of(player.position()).subtract(arrival).length() < 1.0E-3,
                    "the player is at " + player.position() + ", not the arrival " + arrival);
            // The player's eye comes out in front of the far doorway.
            helper.assertTrue(farFrame.signedDistance(Vec3d.of(player.position())
                    .add(new Vec3d(0, eyeHeight, 0))) > 0,
                    "the player's eye is not in front of the far doorway");
        } finally {
            // The finally block undoes the listener, the mock player and the link even when an
            // assertion throws, and only then does the test succeed.
            PortalCrossing.removeListener(listener);
            server.getPlayerList().remove(player);
            link.remove(server);
        }
        helper.succeed();
    }

    /** Describes where an entity is, for a failure message. */
    private static String where(ServerLevel level, Entity entity, PortalFrame frame) {
        // level is the level searched for the entity, which can differ from the entity's own level
        // after a crossing.
        return "level " + entity.level().dimension().identifier()
                + ", removed " + entity.isRemoved()
                + ", in front by " + frame.signedDistance(Vec3d.of(entity.position()))
                + ", found by its level " + (level.getEntity(entity.getUUID()) != null)
                + ", tick " + level.getServer().getTickCount()
                + ", chunk " + describe(level, entity.chunkPosition().pack());
    }

    /** Describes a chunk's ticket levels and load state, for a failure message. */
    private static String describe(ServerLevel level, long chunk) {
        // The true and false arguments pick the simulation and the loading ticket level, as the
        // labels show.
        DistanceManager distances = level.getChunkSource().chunkMap.getDistanceManager();
        return "simulation level " + distances.getChunkLevel(chunk, true)
                + ", loading level " + distances.getChunkLevel(chunk, false)
                + ", entities loaded " + level.areEntitiesLoaded(chunk)
                + ", chunk " + (level.getChunkSource().getChunkNow(
                        ChunkPos.getX(chunk), ChunkPos.getZ(chunk)) == null ? "absent" : "present");
    }

    /** Two doorways, and what is needed to take them down again. */
    private record Link(Identifier source, Identifier target) {
        /**
         * Takes both endpoints out of the store and calls touch, as link does after adding them.
         */
        void remove(MinecraftServer server) {
            // computeIfAbsent yields the server's store, creating it if it does not exist yet.
            PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
            data.portals().remove(source);
            data.portals().remove(target);
            data.touch();
        }
    }

    /** Links two doorways in the portal store the mod reads them from. */
    private static Link link(
            MinecraftServer server,
            ResourceKey<Level> from, PortalFrame fromFrame,
            ResourceKey<Level> to, PortalFrame toFrame) {
        // Doorways are put straight into the store the crossing service reads, without going
        // through a command.
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        PortalRegistry portals = data.portals();
        Identifier sourceId = uniquePortal("source");
        Identifier targetId = uniquePortal("target");
        // Each endpoint names the other as its target, so a crossing works in either direction.
        portals.put(new PortalEndpoint(sourceId, from, fromFrame, Optional.of(targetId), true));
        portals.put(new PortalEndpoint(targetId, to, toFrame, Optional.of(sourceId), true));
        data.touch();
        return new Link(sourceId, targetId);
    }

    /** Puts an entity at a point with no gravity and no leftover motion, ready to be driven by hand. */
    private static void place(Entity entity, Vec3d feet) {
        // Without gravity the entity stays where it is put between the hand-driven passes.
        entity.setNoGravity(true);
        entity.setPos(feet.x(), feet.y(), feet.z());
        entity.setDeltaMovement(Vec3.ZERO);
        // Sets the previous position to the new one, so the entity carries no movement from
        // wherever it was before.
        entity.setOldPosAndRot();
    }

    /**
     * A fresh random UUID, without hyphens, makes every dimension id unique.
     */
    private static Identifier uniqueDimension(String purpose) {
        return Identifier.fromNamespaceAndPath("melnevex_portals",
                "gametest_smooth_" + purpose + "_"
                        + UUID.randomUUID().toString().replace("-", ""));
    }

    private static Identifier uniquePortal(String purpose) {
        return Identifier.fromNamespaceAndPath("melnevex_portals",
                "gametest_smooth_portal_" + purpose + "_"
                        + UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * Only for test functions, tests and the environment, never for dimensions or portals.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }
}
