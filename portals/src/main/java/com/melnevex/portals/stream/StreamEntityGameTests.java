/*
 * Builds a whole portal link at run time and checks that the doorway stream relays a watched
 * entity's changes without taking them from vanilla's tracker. The test creates a far dimension,
 * links two endpoints, subscribes a mock player to the near portal, then spawns a sheep behind the
 * far doorway and waits for it to be tracked and watched. It changes three things, runs one stream
 * tick by hand, and records which of the three pending changes that tick cleared. The world,
 * portals, player and sheep are shared with a cleanup runnable that runs on success and near the
 * time limit.
 */
package com.melnevex.portals.stream;

import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.net.PortalViewSubscribePayload;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game test for entities watched through a doorway.
 *
 * <p>A sheep in a far world is watched through a portal; its changed entity data, a
 * queued attribute sync and a velocity flag must survive a stream tick untouched, be
 * sent by vanilla's own tracker, and reach the doorway watcher as relayed packets.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class StreamEntityGameTests {
    static final String NAMESPACE = "melnevex_portals_stream";
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /**
     * Cleanup starts once the tick reaches MAX_TICKS - 5, so from tick 5995 on, which leaves time
     * to remove the far world before the test times out.
     */
    private static final int MAX_TICKS = 6_000;

    private StreamEntityGameTests() {
    }

    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        // Both handlers check the same flag, so the test function and the test that names it are
        // registered together or not at all.
        if (PlanetBench.enabled()) {
            return;
        }
        // The path given here must match the ResourceKey built in registerTests, or the registered
        // test would name a function that does not exist.
        event.register(Registries.TEST_FUNCTION,
                id("watched_entity_changes_reach_its_world"), () -> StreamEntityGameTests::watchedEntityChangesReachItsWorld);
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled()) {
            return;
        }
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("server"), new TestEnvironmentDefinition.AllOf());
        TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(
                environment, EMPTY_STRUCTURE, MAX_TICKS, 0, true, Rotation.NONE);
        String name = "watched_entity_changes_reach_its_world";
        // The test is bound to its function only through this ResourceKey, which reuses the id
        // from registerFunctions.
        GameTestInstance test = new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data);
        event.registerTest(id(name), test);
    }

    private static void watchedEntityChangesReachItsWorld(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
        // A random suffix gives each run a fresh dimension id, so a run does not meet a world
        // recorded by an earlier one.
        DimensionDefinition definition = new DimensionDefinition(uniqueId("gametest_stream_far"),
                PortalCommands.DEFAULT_TYPE, GeneratorSpec.voidWorld(91621622628685L), 0);
        // If the dimension cannot be created, the test fails at once instead of waiting out the
        // time limit.
        ServerLevel far = dimensions.createAndRecord(server, definition)
                .orElseThrow(() -> new IllegalStateException("the far world was not created"));

        BlockPos corner = helper.absolutePos(new BlockPos(1, 3, 1));
        PortalFrame nearFrame = PortalFrame.of(
                Vec3d.of(corner.getX(), corner.getY(), corner.getZ()),
                Vec3d.of(1.0, 0.0, 0.0), Vec3d.of(0.0, 1.0, 0.0), 2.0, 3.0);
        PortalFrame farFrame = PortalFrame.of(Vec3d.of(6.0, 80.0, 6.0),
                Vec3d.of(1.0, 0.0, 0.0), Vec3d.of(0.0, 1.0, 0.0), 2.0, 3.0);
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        PortalRegistry portals = data.portals();
        Identifier sourceId = uniqueId("gametest_stream_source");
        Identifier targetId = uniqueId("gametest_stream_target");
        // Each endpoint names the other as its target, so the link works from both sides; touch
        // follows every change to the registry, here and in cleanup.
        portals.put(new PortalEndpoint(sourceId, helper.getLevel().dimension(), nearFrame, Optional.of(targetId), true));
        portals.put(new PortalEndpoint(targetId, definition.levelKey(), farFrame, Optional.of(sourceId), true));
        data.touch();

        // A mock player standing in front of the near doorway.
        ServerPlayer watcher = helper.makeMockServerPlayerInLevel();
        Vec3d stand = nearFrame.pointOf(0.5, 0.0, 2.0);
        watcher.setPos(stand.x(), stand.y(), stand.z());
        // Setting the old position to the new one means the player shows no movement from where
        // the mock was first placed.
        watcher.setOldPosAndRot();
        UUID watcherId = watcher.getUUID();

        // One-element arrays let the lambdas below change the flag and the sheep, since captured
        // locals must be effectively final.
        boolean[] released = {false};
        Sheep[] sheep = {null};
        // The flag makes cleanup run once, although both the final step and the per-tick hook call
        // it; it removes the player, the sheep, both endpoints and then the far dimension.
        Runnable release = () -> {
            if (released[0]) {
                return;
            }
            released[0] = true;
            server.getPlayerList().remove(watcher);
            if (sheep[0] != null) {
                sheep[0].discard();
            }
            portals.remove(sourceId);
            portals.remove(targetId);
            data.touch();
            dimensions.delete(server, definition.id(), true);
        };
        helper.onEachTick(() -> {
            if (helper.getTick() >= MAX_TICKS - 5) {
                release.run();
            }
        });

        var streamer = RemoteChunkDeltaBridge.active();
        // Without a running stream the test fails here, because every later step drives the
        // streamer directly.
        helper.assertTrue(streamer != null, "no portal stream is running");
        streamer.onViewSubscribe(watcher,
                new PortalViewSubscribePayload(1, List.of(sourceId), 1));

        // The sheep's spot, just behind the far doorway.
        Vec3d spot = farFrame.pointOf(0.5, 0.1, 1.0);
        BlockPos spotPos = BlockPos.containing(spot.x(), spot.y(), spot.z());
        // The baseline and the lost-change names are filled in by one step and read by a later
        // one; an empty string means nothing was lost.
        long[] relayedBefore = {0L};
        String[] consumed = {""};
        helper.startSequence()
                // The sheep is only tracked once its chunk ticks entities.
                .thenWaitUntil(() -> helper.assertTrue(far.isPositionEntityTicking(spotPos),
                        "the far doorway's chunk does not tick entities"))
                .thenExecute(() -> {
                    // A sheep that stays where it is put: no gravity, no AI.
                    Sheep made = new Sheep(EntityTypes.SHEEP, far);
                    made.setNoGravity(true);
                    made.setNoAi(true);
                    made.setPos(spot.x(), spot.y(), spot.z());
                    // Matching the old position to the spawn spot avoids a first movement from the
                    // origin being seen.
                    made.setOldPosAndRot();
                    far.addFreshEntity(made);
                    sheep[0] = made;
                })
                // Wait until vanilla tracks the sheep and the doorway watcher watches it.
                .thenWaitUntil(() -> helper.assertTrue(sheep[0] != null
                        && RemoteWorldStreamer.vanillaTracker(far, sheep[0]) != null
                        && streamer.isWatching(far, sheep[0], watcherId),
                        "the sheep is not watched through the doorway yet"))
                .thenExecute(() -> {
                    Sheep target = sheep[0];
                    // Toggling keeps this a real change whatever colour the sheep has: red becomes
                    // blue, any other colour becomes red.
                    target.setColor(target.getColor() == DyeColor.RED ? DyeColor.BLUE : DyeColor.RED);
                    target.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.31);
                    target.setDeltaMovement(0.0, 0.4, 0.0);
                    target.syncVelocity = true;
                    // These preconditions prove that the three changes are pending before the
                    // tick; without them the later check could pass with nothing to lose.
                    helper.assertTrue(target.getEntityData().isDirty(),
                            "the colour change did not mark the sheep's data dirty");
                    helper.assertTrue(!target.getAttributes().getAttributesToSync().isEmpty(),
                            "the speed change did not queue an attribute sync");
                    // The baseline is taken just before the stream tick, so the count below covers
                    // packets relayed by this tick and by every later tick until the final step.
                    relayedBefore[0] = streamer.entityPacketsRelayed();
                    // One full stream tick must leave the changed data and flags for
                    // vanilla's own tracker.
                    streamer.tick(server, portals);
                    List<String> lost = new ArrayList<>();
                    // Each flag still set after the tick is a change left for vanilla; a cleared
                    // one is named as lost.
                    if (!target.getEntityData().isDirty()) {
                        lost.add("changed data");
                    }
                    if (target.getAttributes().getAttributesToSync().isEmpty()) {
                        lost.add("attribute sync");
                    }
                    if (!target.syncVelocity) {
                        lost.add("velocity flag");
                    }
                    // For example, if only the attribute queue survived, this reads "changed data,
                    // velocity flag".
                    consumed[0] = String.join(", ", lost);
                })
                // Wait until vanilla's tracker has sent the changes.
                .thenWaitUntil(() -> {
                    Sheep target = sheep[0];
                    helper.assertTrue(!target.getEntityData().isDirty()
                            && target.getAttributes().getAttributesToSync().isEmpty()
                            && !target.syncVelocity,
                            "vanilla's tracker has not sent the sheep's changes");
                })
                .thenExecute(() -> {
                    long relayed = streamer.entityPacketsRelayed() - relayedBefore[0];
                    boolean watching = streamer.isWatching(far, sheep[0], watcherId);
                    // Cleanup runs before the assertions, so a failing assertion still leaves no
                    // far world, portals or mock player behind.
                    release.run();
                    helper.assertTrue(consumed[0].isEmpty(),
                            "the doorway stream consumed the sheep's " + consumed[0]
                                    + " before vanilla's tracker saw it");
                    // At least one relayed packet is expected for each of the three changes; more
                    // are allowed, since other packets for the sheep also count.
                    helper.assertTrue(relayed >= 3,
                            "the doorway watcher got " + relayed
                                    + " of vanilla's packets for the sheep, not the three changes");
                    helper.assertTrue(watching, "the doorway watcher stopped watching the sheep");
                    helper.succeed();
                });
    }

    private static Identifier uniqueId(String purpose) {
        // The dashes are stripped so that the random part is plain hex, giving a path such as the
        // purpose followed by an underscore and 32 hex digits.
        return Identifier.fromNamespaceAndPath("melnevex_portals",
                purpose + "_" + UUID.randomUUID().toString().replace("-", ""));
    }

    private static Identifier id(String path) {
        // Test names live under the stream namespace, while runtime dimensions and portals use the
        // mod's own namespace.
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }
}
