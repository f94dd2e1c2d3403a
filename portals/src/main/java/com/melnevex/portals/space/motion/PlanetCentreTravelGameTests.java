/*
 * Registers one game test per SurfaceLayout, and each builds a temporary flat planet with a
 * traversable centre and sends entities through that centre. The single test body, crossAndBlock,
 * runs these steps in order: a player crosses to the antipode and back, centre-chamber jump and
 * sneak control is checked, a ridden pig crosses with its rider, an item is refused by a stone
 * block at its exit and then retried after the block is cleared, and a dropped item crosses by
 * ordinary falling. Between stages the sequence waits until PlanetCentreTravel.pending clears and
 * PlanetCentreTravel.leases falls to zero. A per-tick hook acknowledges teleports for the
 * clientless player and re-arms the blocked item, and a before-end hook discards the test
 * entities, returns the player and deletes the planet dimension.
 */
package com.melnevex.portals.space.motion;

import com.melnevex.core.mixin.flight.FlightListenerAccess;
import com.melnevex.core.perf.Bench;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.testkit.TestPlayers;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.space.PlanetFrame;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for crossing a planet's traversable centre: a player, a ridden vehicle,
 * an item whose exit is blocked by stone, and an item carried across by ordinary falling.
 */
public final class PlanetCentreTravelGameTests {
    /**
     * Namespace for both the test environment id and every test id, so these tests are registered
     * apart from other test sets.
     */
    private static final String NAMESPACE = "melnevex_portals_centre";

    private PlanetCentreTravelGameTests() {
    }

    /**
     * Registers one TEST_FUNCTION per layout under the id from testId. registerTests builds its
     * ResourceKey from the same testId, so the two methods must keep producing identical ids for
     * each test to find its function.
     */
    static void registerFunctions(RegisterEvent event) {
        // Benchmark runs skip registering these tests.
        if (PlanetBench.enabled() || Bench.ON) return;
        // Each function captures its own layout, so every layout runs the same body against
        // differently bounded planets.
        event.register(Registries.TEST_FUNCTION, registry -> {
            for (SurfaceLayout layout : SurfaceLayout.values()) {
                // The cast picks the Consumer<GameTestHelper> type that the registry expects for
                // the lambda.
                registry.register(testId(layout), (Consumer<GameTestHelper>) helper -> crossAndBlock(helper, layout));
            }
        });
    }

    static void registerTests(RegisterGameTestsEvent event) {
        // Uses the same benchmark check as registerFunctions, so tests and their functions are
        // either both registered or both skipped.
        if (PlanetBench.enabled() || Bench.ON) return;
        // An AllOf with no members is an environment that adds no setup of its own; every layout's
        // test shares it under the id "server".
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("server"),
                new TestEnvironmentDefinition.AllOf());
        for (SurfaceLayout layout : SurfaceLayout.values()) {
            Identifier test = testId(layout);
            // Test data: the default-namespace "empty" structure, a 6000-tick limit, no setup
            // ticks, marked required and unrotated. The long limit leaves room for several
            // asynchronous crossings in a row.
            event.registerTest(test, new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, test),
                    new TestData(environment, Identifier.withDefaultNamespace("empty"), 6000, 0, true, Rotation.NONE)));
        }
    }

    private static void crossAndBlock(GameTestHelper helper, SurfaceLayout layout) {
        // The dimension name carries the layout id, so tests for different layouts create separate
        // planets. orElseThrow fails the test at once if creation returns nothing.
        ServerLevel planet = PlanetWorlds.create(helper.getLevel().getServer(),
                        "gametest_centre_" + layout.id(),
                        PlanetSettings.tall(20260929L, 128, PlanetSettings.Terrain.FLAT,
                                PlanetSettings.Climate.TEMPERATE, 0).withStructures(false)
                                .withTraversableCentre(true).withLayout(layout))
                .orElseThrow();
        PlanetFrame frame = SpaceMotion.frame(planet);
        // The null check comes first and short-circuits, so a planet without a frame fails this
        // assertion rather than throwing.
        helper.assertTrue(frame != null && frame.traversableCentre(),
                "the test planet must retain its centre setting");
        // The centre must lie exactly on the layout's minimum Y, and the level's height bounds
        // must match the layout.
        helper.assertTrue(planet.getMinY() == layout.minY() && planet.getMaxY() == layout.maxY()
                        && frame.centreY() == layout.minY(),
                "runtime dimension and centre must use " + layout.id() + " bounds");

        double x = 32.5;
        double z = 40.5;
        // The source sits half a block under the centre seam, so the entity already lies on the
        // far side of it.
        double y = frame.centreY() - 0.5;
        Vec3 source = new Vec3(x, y, z);
        // The antipode shifts x by half the frame width, mirrors z to blocksZ - z, and sits half a
        // block above the centre. For example, with blocksX 1024 and blocksZ 512 the target would
        // be (544.5, centreY + 0.5, 471.5).
        Vec3 target = new Vec3(x + frame.blocksX() * 0.5, frame.centreY() + 0.5, frame.blocksZ() - z);
        // Crossings are expected to turn this into (-0.25, 0.4, 0.75): x and y are negated and z
        // is kept.
        Vec3 velocity = new Vec3(0.25, -0.4, 0.75);
        ChunkPos sourceChunk = ChunkPos.containing(BlockPos.containing(source));
        // Forces the source chunk so that entities placed there get ticked; the first sequence
        // step waits until the chunk is actually loaded.
        planet.setChunkForced(sourceChunk.x(), sourceChunk.z(), true);
        ServerPlayer player = TestPlayers.survivor(helper, BlockPos.ZERO);
        // One-element arrays let the tick hook, the cleanup and later steps swap the current item
        // and vehicle from inside lambdas.
        ItemEntity[] cargo = new ItemEntity[1];
        Pig[] vehicle = new Pig[1];
        // Set only between the blocked-item check and the successful retry; the tick hook reads
        // it.
        boolean[] retryBlocked = {false};
        // The block holding the target point; stone placed here later blocks the item's exit.
        BlockPos obstacle = BlockPos.containing(target);
        // Cleanup order matters: the rider is dismounted before the vehicle is discarded, and the
        // player is moved back to the test level before leaving the player list. The planet is
        // deleted only while the server still has its level.
        helper.runBeforeTestEnd(() -> {
            if (cargo[0] != null) cargo[0].discard();
            player.stopRiding();
            if (vehicle[0] != null) vehicle[0].discard();
            if (!player.isRemoved()) {
                player.teleport(new TeleportTransition(helper.getLevel(),
                        Vec3.atCenterOf(helper.absolutePos(BlockPos.ZERO)), Vec3.ZERO, 0.0f, 0.0f,
                        TeleportTransition.DO_NOTHING));
                helper.getLevel().getServer().getPlayerList().remove(player);
            }
            if (helper.getLevel().getServer().getLevel(planet.dimension()) != null) {
                PortalCommandHooks.manager().delete(helper.getLevel().getServer(),
                        planet.dimension().identifier(), true);
            }
        });
        // Runs every tick, so teleports started by crossings get acknowledged without waiting for
        // a sequence step.
        helper.onEachTick(() -> {
            answer(player);
            ItemEntity item = cargo[0];
            // Re-arms only while the item is idle and still within one block of the source x. Once
            // a retry lands it near the target x, the condition fails and the item is left alone.
            if (retryBlocked[0] && item != null && !PlanetCentreTravel.pending(item)
                    && Math.abs(item.getX() - x) < 1.0) {
                // While the retry is armed, put the item back at the source threshold so it tries again.
                item.absSnapTo(x, y, z);
                item.setDeltaMovement(velocity);
                PlanetCentreTravel.consider(item);
            }
        });

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(planet.getChunkSource()
                                .getChunkNow(sourceChunk.x(), sourceChunk.z()) != null,
                        "the temporary source chunk is still loading"))
                .thenExecute(() -> {
                    // Places the player exactly on the centre plane, with yaw 35 and pitch -20 so
                    // that the look flip can be checked later.
                    player.teleport(new TeleportTransition(planet,
                            new Vec3(x, frame.centreY(), z), Vec3.ZERO, 35.0f, -20.0f,
                            TeleportTransition.DO_NOTHING));
                    // The teleport above leaves an acknowledgement outstanding, and it is answered
                    // at once so later movement is not held up.
                    answer(player);
                    helper.assertTrue(player.getGravity() == 0.0,
                            "gravity at the exact planetary centre must be zero");
                    // Gravity is switched off so the velocity set below is not changed by normal
                    // physics before the crossing reads it.
                    player.setNoGravity(true);
                    // Diamonds and the helmet are marker cargo, compared after each crossing.
                    player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 23));
                    player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
                    // Moves the player from the centre to the source half a block below it,
                    // keeping the same look.
                    player.absSnapTo(source.x, source.y, source.z, 35.0f, -20.0f);
                    player.setDeltaMovement(velocity);
                    // Both delta movement and known movement get the same vector, so the crossing
                    // sees identical motion whichever one it reads.
                    player.setKnownMovement(velocity);
                    // A large fall distance that must be reset to zero on arrival.
                    player.fallDistance = 100.0;
                    // consider must only start the crossing: the player becomes pending and is
                    // held at or above the seam while the far side is prepared.
                    PlanetCentreTravel.consider(player);
                    helper.assertTrue(PlanetCentreTravel.pending(player),
                            "crossing must prepare the destination asynchronously");
                    helper.assertTrue(player.getY() >= frame.centreY(),
                            "preparation must hold the traveller above the centre seam");
                })
                .thenWaitUntil(() -> helper.assertTrue(!PlanetCentreTravel.pending(player)
                                && player.position().distanceTo(target) < 1.0e-6,
                        "the player has not reached the antipode"))
                .thenExecute(() -> {
                    // Crossing must move the player within the same planet level, not change
                    // dimension.
                    helper.assertTrue(player.level() == planet, "centre travel changed dimension");
                    // Expected (-0.25, 0.4, 0.75) from (0.25, -0.4, 0.75): x and y are negated.
                    helper.assertTrue(player.getDeltaMovement().distanceTo(
                                    new Vec3(-0.25, 0.4, 0.75)) < 1.0e-6,
                            "centre travel lost or reversed the wrong velocity component");
                    // Look is mirrored too: yaw 35 becomes -35 and pitch -20 becomes 20.
                    helper.assertTrue(Math.abs(player.getYRot() + 35.0f) < 1.0e-6
                                    && Math.abs(player.getXRot() - 20.0f) < 1.0e-6,
                            "centre travel lost the look direction");
                    // The 100 blocks of fall distance set before crossing must not carry over.
                    helper.assertTrue(player.fallDistance == 0.0,
                            "the old side's fall distance survived crossing");
                    helper.assertTrue(player.getInventory().getItem(0).is(Items.DIAMOND)
                                    && player.getInventory().getItem(0).getCount() == 23
                                    && player.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET),
                            "cargo or equipment changed");
                })
                .thenWaitUntil(() -> helper.assertTrue(PlanetCentreTravel.leases(planet) == 0L,
                        "successful crossing left preparation tickets behind"))
                .thenExecute(() -> {
                    // Drop back below the centre right after arriving: the arrival cooldown must
                    // still allow an immediate return crossing.
                    player.absSnapTo(target.x, frame.centreY() - 0.5, target.z, -35.0f, 20.0f);
                    // Straight-down motion below the centre at the antipode column must carry the
                    // player back to the source column, (x, centreY + 0.5, z).
                    player.setDeltaMovement(new Vec3(0.0, -0.4, 0.0));
                    player.setKnownMovement(new Vec3(0.0, -0.4, 0.0));
                    // Called right after arrival, so the check fails if an arrival cooldown
                    // refuses the new crossing.
                    PlanetCentreTravel.consider(player);
                    helper.assertTrue(PlanetCentreTravel.pending(player),
                            "arrival cooldown blocked an immediate return through the centre");
                })
                .thenWaitUntil(() -> helper.assertTrue(!PlanetCentreTravel.pending(player)
                                && player.position().distanceTo(new Vec3(x, frame.centreY() + 0.5, z))
                                < 1.0e-6,
                        "the player could not return to the original side"))
                .thenExecute(() -> {
                    // The -0.4 entry speed must come out upward.
                    helper.assertTrue(player.getDeltaMovement().y > 0.0,
                            "return crossing lost the upward exit momentum");
                    helper.assertTrue(player.getInventory().getItem(0).getCount() == 23,
                            "return crossing changed cargo");
                })
                .thenWaitUntil(() -> helper.assertTrue(PlanetCentreTravel.leases(planet) == 0L,
                        "return crossing left tickets behind"))
                .thenExecute(() -> checkCentreControl(helper, player, frame))
                .thenExecute(() -> {
                    // A ridden vehicle must keep its rider, and each must keep its own motion
                    // and look direction.
                    Pig pig = EntityTypes.PIG.create(planet, EntitySpawnReason.COMMAND);
                    // create can return null, so the vehicle is checked before use.
                    helper.assertTrue(pig != null, "the test vehicle was not created");
                    // No AI keeps the pig from moving itself, so its only motion is the velocity
                    // set below.
                    pig.setNoAi(true);
                    pig.setNoGravity(true);
                    // The pig sits at the source with yaw 30 and pitch 5. After crossing it must
                    // read -30 and -5, apart from the rider's 13 and -7, which become -13 and 7.
                    pig.absSnapTo(x, y, z, 30.0f, 5.0f);
                    planet.addFreshEntity(pig);
                    player.teleport(new TeleportTransition(planet,
                            new Vec3(x, y + 1.0, z), Vec3.ZERO, 13.0f, -7.0f,
                            TeleportTransition.DO_NOTHING));
                    answer(player);
                    helper.assertTrue(player.startRiding(pig, true, false),
                            "the test player could not mount the vehicle");
                    // Seats the rider at once, without waiting for a tick to position it.
                    pig.positionRider(player);
                    player.forceSetRotation(13.0f, false, -7.0f, false);
                    pig.setDeltaMovement(velocity);
                    vehicle[0] = pig;
                    // Only the root vehicle is passed to consider; the rider must not get a
                    // crossing of its own.
                    PlanetCentreTravel.consider(pig);
                    helper.assertTrue(PlanetCentreTravel.pending(pig)
                                    && !PlanetCentreTravel.pending(player),
                            "a ridden vehicle must prepare only its root");
                })
                .thenWaitUntil(() -> helper.assertTrue(vehicle[0] != null
                                && !PlanetCentreTravel.pending(vehicle[0])
                                && vehicle[0].position().distanceTo(target) < 1.0e-6,
                        "the ridden vehicle has not reached the antipode"))
                .thenExecute(() -> {
                    Pig pig = vehicle[0];
                    // The rider must still ride the same pig, and the pig must still list the
                    // rider as a passenger.
                    helper.assertTrue(player.getRootVehicle() == pig && pig.getPassengers().contains(player),
                            "crossing broke the passenger graph");
                    // The UUID lookup must return this very object, so the crossing neither copied
                    // nor replaced the entity.
                    helper.assertTrue(planet.getEntity(pig.getUUID()) == pig,
                            "crossing replaced or duplicated the vehicle");
                    helper.assertTrue(pig.getDeltaMovement().distanceTo(new Vec3(-0.25, 0.4, 0.75))
                                    < 1.0e-6,
                            "vehicle crossing lost physical motion");
                    helper.assertTrue(Math.abs(pig.getYRot() + 30.0f) < 1.0e-6
                                    && Math.abs(pig.getXRot() + 5.0f) < 1.0e-6
                                    && Math.abs(player.getYRot() + 13.0f) < 1.0e-6
                                    && Math.abs(player.getXRot() - 7.0f) < 1.0e-6,
                            "vehicle or rider lost its independent look");
                    helper.assertTrue(player.getInventory().getItem(0).getCount() == 23
                                    && player.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET),
                            "riding across the centre changed cargo or equipment");
                })
                .thenWaitUntil(() -> helper.assertTrue(PlanetCentreTravel.leases(planet) == 0L,
                        "ridden crossing left preparation tickets behind"))
                .thenExecute(() -> {
                    // Clears the vehicle slot after discarding so cleanup skips it, and sends the
                    // player back to the test level so only the item is on the planet.
                    player.stopRiding();
                    vehicle[0].discard();
                    vehicle[0] = null;
                    player.teleport(new TeleportTransition(helper.getLevel(),
                            Vec3.atCenterOf(helper.absolutePos(BlockPos.ZERO)), Vec3.ZERO,
                            0.0f, 0.0f, TeleportTransition.DO_NOTHING));
                    answer(player);
                    // Stone at the target block blocks the item's exit.
                    planet.setBlockAndUpdate(obstacle, Blocks.STONE.defaultBlockState());
                    // Nineteen emeralds at the source. Unlimited lifetime keeps it from despawning
                    // during the waits, and no gravity keeps it at the source.
                    ItemEntity item = new ItemEntity(planet, x, y, z, new ItemStack(Items.EMERALD, 19));
                    item.setUnlimitedLifetime();
                    item.setNoGravity(true);
                    item.setDeltaMovement(velocity);
                    planet.addFreshEntity(item);
                    cargo[0] = item;
                    PlanetCentreTravel.consider(item);
                    helper.assertTrue(PlanetCentreTravel.pending(item),
                            "the item did not prepare its crossing");
                })
                .thenWaitUntil(() -> helper.assertTrue(cargo[0] != null
                                && !PlanetCentreTravel.pending(cargo[0]),
                        "the blocked item is still preparing"))
                .thenExecute(() -> {
                    ItemEntity item = cargo[0];
                    // A refused crossing must keep the same single entity alive on the planet.
                    helper.assertTrue(item.isAlive() && planet.getEntity(item.getUUID()) == item,
                            "the rejected item was duplicated or lost");
                    // Refused, the item must stay within a block of the source column and not
                    // below the seam.
                    helper.assertTrue(Math.abs(item.getX() - x) < 1.0
                                    && Math.abs(item.getZ() - z) < 1.0
                                    && item.getY() >= frame.centreY(),
                            "a blocked exit stranded the item at the antipode or below the centre");
                    helper.assertTrue(item.getItem().is(Items.EMERALD)
                                    && item.getItem().getCount() == 19,
                            "rejected cargo changed");
                    // Arrival must not clear a block in its way.
                    helper.assertTrue(planet.getBlockState(obstacle).is(Blocks.STONE),
                            "arrival removed the player's obstacle");
                    helper.assertTrue(PlanetCentreTravel.leases(planet) == 0L,
                            "blocked crossing left preparation tickets behind");
                    // Clears the exit and arms the tick hook, which keeps putting the item back at
                    // the source until a crossing lands it near the target x.
                    planet.setBlockAndUpdate(obstacle, Blocks.AIR.defaultBlockState());
                    retryBlocked[0] = true;
                })
                .thenWaitUntil(() -> helper.assertTrue(cargo[0] != null
                                && !PlanetCentreTravel.pending(cargo[0])
                                && Math.abs(cargo[0].getX() - target.x) < 1.0,
                        "holding descent keeps restarting the blocked-exit retry delay"))
                .thenExecute(() -> {
                    // Disarmed first, so the tick hook cannot re-snap the item while it is being
                    // replaced.
                    retryBlocked[0] = false;
                    helper.assertTrue(cargo[0].getItem().getCount() == 19,
                            "retry changed the original cargo");
                    cargo[0].discard();
                    cargo[0] = null;
                    // Ten blocks above the centre with no velocity and normal gravity, so only
                    // ordinary falling brings it to the centre.
                    ItemEntity falling = new ItemEntity(planet, x, frame.centreY() + 10,
                            z, new ItemStack(Items.AMETHYST_SHARD, 13));
                    falling.setUnlimitedLifetime();
                    falling.setDeltaMovement(Vec3.ZERO);
                    planet.addFreshEntity(falling);
                    cargo[0] = falling;
                })
                .thenWaitUntil(() -> helper.assertTrue(cargo[0] != null
                                && !PlanetCentreTravel.pending(cargo[0])
                                && Math.abs(cargo[0].getX() - target.x) < 1.0
                                && Math.abs(cargo[0].getZ() - target.z) < 1.0,
                        "ordinary falling momentum has not crossed the centre"))
                .thenExecute(() -> {
                    // Once it lands near the target column, the falling item must be the same
                    // entity, moving upward above the seam, with its 13 shards intact.
                    ItemEntity falling = cargo[0];
                    helper.assertTrue(falling.isAlive() && planet.getEntity(falling.getUUID()) == falling,
                            "ordinary centre fall lost or duplicated the item");
                    helper.assertTrue(falling.getY() >= frame.centreY()
                                    && falling.getDeltaMovement().y > 0.0,
                            "ordinary fall did not leave the centre upward on the other side");
                    helper.assertTrue(falling.getItem().is(Items.AMETHYST_SHARD)
                                    && falling.getItem().getCount() == 13,
                            "ordinary falling cargo changed");
                })
                .thenWaitUntil(() -> helper.assertTrue(PlanetCentreTravel.leases(planet) == 0L,
                        "ordinary crossing left preparation tickets behind"))
                .thenSucceed();
    }

    /**
     * Checks control in the centre chamber: jumping rises but stops at an undug ceiling, keeps
     * rising once it is dug, and Sneak reverses the upward coast.
     */
    private static void checkCentreControl(GameTestHelper helper, ServerPlayer player, PlanetFrame frame) {
        // Uses the player's current level, which after the return crossing is the planet.
        ServerLevel level = player.level();
        // The roof block sits 8 above the centre in the (32, 40) column, the block column that
        // holds the player's start at (32.5, 40.5).
        BlockPos roof = new BlockPos(32, frame.centreY() + 8, 40);
        // The roof's previous state is saved so the finally block can put it back.
        BlockState original = level.getBlockState(roof);
        try {
            level.setBlockAndUpdate(roof, Blocks.STONE.defaultBlockState());
            // Starts four blocks above the centre, at rest and in the air, with only the jump
            // input held.
            player.absSnapTo(32.5, frame.centreY() + 4, 40.5, 0.0f, 0.0f);
            player.setOnGround(false);
            player.setDeltaMovement(Vec3.ZERO);
            player.setJumping(true);
            player.setShiftKeyDown(false);
            // Each step applies centre control and then moves with normal collision, so the stone
            // roof can stop the ascent. Thirty-two steps give the rise time to reach the roof.
            for (int step = 0; step < 32; step++) {
                SpaceMotion.centreControl(player);
                player.move(MoverType.SELF, player.getDeltaMovement());
            }
            helper.assertTrue(player.getY() > frame.centreY() + 4,
                    "jump cannot rise from rest in the centre chamber");
            // The top of the bounding box may touch but not pass the roof's bottom face.
            helper.assertTrue(player.getBoundingBox().maxY <= roof.getY() + 1.0e-6,
                    "centre ascent passed through an undug ceiling");
            helper.assertTrue(level.getBlockState(roof).is(Blocks.STONE),
                    "centre ascent erased the ceiling");

            // With the roof cleared, sixteen more steps must carry the player's feet past the top
            // of the old roof block.
            level.setBlockAndUpdate(roof, Blocks.AIR.defaultBlockState());
            for (int step = 0; step < 16; step++) {
                SpaceMotion.centreControl(player);
                player.move(MoverType.SELF, player.getDeltaMovement());
            }
            helper.assertTrue(player.getY() > roof.getY() + 1,
                    "centre ascent stalled short of the block after the passage was dug");

            // Sneak replaces jump. No movement is applied here, so only the velocity set by centre
            // control is checked.
            player.setJumping(false);
            player.setShiftKeyDown(true);
            for (int step = 0; step < 16; step++) {
                SpaceMotion.centreControl(player);
            }
            helper.assertTrue(player.getDeltaMovement().y < 0.0,
                    "Sneak could not reverse the upward coast");
        } finally {
            // Always clears the inputs and restores the roof, even when an assertion fails, so
            // later steps start from a known state.
            player.setJumping(false);
            player.setShiftKeyDown(false);
            level.setBlockAndUpdate(roof, original);
        }
    }

    /**
     * Test players have no client, so any pending teleport is acknowledged on their behalf.
     */
    private static void answer(ServerPlayer player) {
        // Without a connection there is nothing to acknowledge.
        if (player.connection == null) return;
        // The connection is cast to FlightListenerAccess to read the teleport it is waiting on.
        FlightListenerAccess access = (FlightListenerAccess) player.connection;
        Vec3 target = access.melnevex$awaitingPosition();
        // A null position means no teleport is outstanding. Otherwise the accept packet repeats
        // the awaited id and position, with the player's current look.
        if (target != null) {
            player.connection.handleAcceptTeleportPacket(new ServerboundAcceptTeleportationPacket(
                    access.melnevex$awaitingTeleport(), target.x, target.y, target.z,
                    player.getYRot(), player.getXRot()));
        }
    }

    /**
     * Every id this class builds lives in its own namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    private static Identifier testId(SurfaceLayout layout) {
        // The TALL layout keeps the plain name "cross_and_block"; any other layout gets its id
        // added as a suffix.
        return id(layout == SurfaceLayout.TALL ? "cross_and_block"
                : "cross_and_block_" + layout.id());
    }
}
