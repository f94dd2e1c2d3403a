/*
 * Registers one game test that sends a mock player from a newly made flat planet up into free
 * space and back down, and checks each crossing against positions and velocities recomputed with
 * HandoffMath. registerFunctions and registerTests both walk CASES, so each entry becomes a test
 * function and a test instance under the same identifier. While the test runs, a TestWorlds
 * provider is installed so that the home body answers with the new planet and a second body has a
 * frame but no level. The steps run in order, each asserting on the state the step before it left.
 * The last step reinstalls the previous provider and deletes the levels listed in made.
 */
package com.melnevex.portals.space.free.handoff;

import com.melnevex.core.perf.Bench;
import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.SpaceWorlds;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.ViewFrame;
import com.melnevex.portals.space.free.fly.SpaceClock;
import com.melnevex.portals.space.motion.SpacePhysics;
import com.melnevex.portals.space.system.CelestialEngine;
import com.melnevex.portals.space.system.SystemWorld;
import com.melnevex.portals.space.view.SpaceView;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/**
 * The switch between a planet and free space, end to end, with a mock player making the
 * trip both ways. The destination is recomputed here with {@link HandoffMath} and compared
 * with where the player was actually placed.
 * <p>
 * A planet is made, free space is made if the server does not have it, and a second body
 * of the home system is reported as having a frame but no level.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class HandoffGameTests {
    /**
     * Shared by the environment, the test functions and the test instances.
     */
    private static final String NAMESPACE = "melnevex_portals_handoff";
    /**
     * Registered in registerTests as an AllOf with no members.
     */
    private static final Identifier ENVIRONMENT = Identifier.fromNamespaceAndPath(NAMESPACE, "server");
    /**
     * The structure the test instance is placed on; the test itself works in levels it builds, not
     * in this structure.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /**
     * Passed to PlanetSettings.square as the planet's size in chunks.
     */
    private static final int PLANET_CHUNKS = 32;

    /**
     * The X reference reported for the test planet.
     */
    private static final int REFERENCE_X = 37;

    /**
     * Tolerance in blocks, and in blocks per tick, for values the test recomputes with the same
     * maths the handoff used, so only rounding should separate them.
     */
    private static final double PLACE = 1e-6;

    /**
     * Two flyers this far apart (in free space's level blocks) must see each other.
     */
    private static final double TRAFFIC_NEAR = 100.0;

    /**
     * Two flyers this far apart must NOT see each other.
     */
    private static final double TRAFFIC_FAR = 1000.0;

    /**
     * A test body paired with its time limit in ticks, which registerTests passes to TestData as
     * the maximum ticks.
     */
    private record Case(Consumer<GameTestHelper> function, int maxTicks) {
    }

    /**
     * Insertion order is kept, so both registration handlers visit the cases in the order they
     * were put.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        // One limit covers every wait in the sequence; a wait whose check keeps failing runs until
        // this limit and then fails the test.
        CASES.put("hand_over_both_ways", new Case(HandoffGameTests::handOverBothWays, 1800));
    }

    private HandoffGameTests() {
    }

    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        // Uses the same guard as registerTests, so functions and tests are registered together or
        // not at all; a test whose function key was never registered could not resolve it.
        if (PlanetBench.enabled() || Bench.ON) return;
        // Each case's body is registered under its functionId in the test-function registry.
        event.register(Registries.TEST_FUNCTION, helper ->
                CASES.forEach((name, test) -> helper.register(functionId(name), test.function())));
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) return;
        // The test-function key built below comes from the same functionId that registerFunctions
        // used, which is how each instance finds its body.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(ENVIRONMENT, new TestEnvironmentDefinition.AllOf());
        // TestData takes the environment, the structure, the case's tick limit, zero setup ticks,
        // required set to true, and no rotation.
        CASES.forEach((name, test) -> event.registerTest(
                Identifier.fromNamespaceAndPath(NAMESPACE, name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, functionId(name)),
                        new TestData(environment, EMPTY_STRUCTURE, test.maxTicks(), 0, true, Rotation.NONE))));
    }

    /**
     * Gives the same identifier a test instance gets in registerTests; the two are kept apart by
     * living in different registries.
     */
    private static Identifier functionId(String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }

    /**
     * The installed worlds, except that the home body answers with the test planet and the
     * other body has a frame but no level, so it is never ready.
     */
    private record TestWorlds(
            SpaceWorlds.Provider previous, ServerLevel planet, String home, PlanetFrame frame,
            String unready, PlanetFrame unreadyFrame
    ) implements SpaceWorlds.Provider {
        @Override
        public @Nullable String bodyOf(ServerLevel level) {
            // Compared by reference, so only the planet instance made by this test maps to the
            // home body; every other level falls through to the previous provider.
            return level == planet ? home : previous.bodyOf(level);
        }

        @Override
        public @Nullable ServerLevel levelFor(MinecraftServer server, String bodyId) {
            // Checked before unready, so if the two ids were equal, home would win;
            // handOverBothWays picks unready so that it differs from home.
            if (bodyId.equals(home)) return planet;
            // Returning no level here while frameOf still returns a frame gives the handoff a body
            // it has geometry for but cannot be placed into.
            if (bodyId.equals(unready)) return null;
            return previous.levelFor(server, bodyId);
        }

        @Override
        public @Nullable PlanetFrame frameOf(MinecraftServer server, String bodyId) {
            // Same order as levelFor: home first, then the unready body, then the previous
            // provider.
            if (bodyId.equals(home)) return frame;
            if (bodyId.equals(unready)) return unreadyFrame;
            return previous.frameOf(server, bodyId);
        }

        @Override
        public int referenceX(MinecraftServer server, String bodyId) {
            // Only the home body is overridden; the unready body's reference comes from the
            // previous provider.
            return bodyId.equals(home) ? REFERENCE_X : previous.referenceX(server, bodyId);
        }
    }

    /**
     * One player, both ways, asserted between.
     */
    private static void handOverBothWays(GameTestHelper helper) {
        // The steps below share these locals through the lambdas, so each value computed here is
        // fixed for the whole test.
        MinecraftServer server = helper.getLevel().getServer();
        // Collects identifiers of the levels this test created, for cleanUp to delete at the end;
        // freeSpace adds free space only when it had to create it.
        List<Identifier> made = new ArrayList<>();
        ServerLevel planet = planet(helper, made);
        ServerLevel free = freeSpace(helper, made);

        // A null tile fails the assertion before PlanetFrame.of reads it.
        WrapTile tile = Wrapped.of(planet);
        helper.assertTrue(tile != null, "the planet does not loop");
        // The frame is built from the tile, the sea level and one above the top block; the bands
        // derived from it supply the depart and arrive lines used for the rest of the test.
        PlanetFrame frame = PlanetFrame.of(tile, planet.getSeaLevel(), planet.getMaxY() + 1);
        SpaceBands bands = new SpaceBands(frame);

        StarSystem system = SystemWorld.home(server).system();
        String home = system.home().orElseThrow().id();
        // The first body in stream order whose id differs from home; a single-body system gives
        // null and fails the next assertion.
        String other = system.bodies().stream()
                .map(Body::id)
                .filter(id -> !id.equals(home))
                .findFirst()
                .orElse(null);
        helper.assertTrue(other != null, "the home system has one body only");

        // A frame made up for the body that has no level, so that only its geometry takes part in
        // the arrive-sphere checks.
        PlanetFrame otherFrame = new PlanetFrame(1024, 512, 63, 320);
        // Saved so the last step can reinstall it after the test provider has been in place.
        SpaceWorlds.Provider previous = SpaceWorlds.get();
        SpaceWorlds.install(new TestWorlds(previous, planet, home, frame, other, otherFrame));

        // The same scale goes into every free-space conversion below, so the recomputed values and
        // the handoff's own values use a single factor.
        double velocityScale = FreeSpace.scale(system);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Both ticket stores are fetched once and later searched at the player's current chunk.
        TicketStorage freeTickets = free.getDataStorage().computeIfAbsent(TicketStorage.TYPE);
        TicketStorage planetTickets = planet.getDataStorage().computeIfAbsent(TicketStorage.TYPE);

        // The displacement scale at the start height, five blocks above the depart line; the
        // horizontal parts of leaving are 0.75 and -1.25 times this step, and the vertical part is
        // 0.5.
        double step = SpacePhysics.displacementScale(bands, bands.departLine() + 5.0);
        Vec3 leaving = new Vec3(0.75 * step, 0.5, -1.25 * step);
        // One-element arrays let later steps read values that an earlier lambda writes, since
        // lambdas can only capture effectively final locals.
        Vec3[] sent = new Vec3[1];
        ServerPlayer[] partner = new ServerPlayer[1];

        helper.startSequence()
                .thenExecute(() -> {
                    // The start point is already above the depart line; the switch itself is
                    // waited for in the next step.
                    player.teleport(new TeleportTransition(planet, new Vec3(40.5, bands.departLine() + 5.0, 60.5),
                            Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
                    helper.assertTrue(player.level() == planet,
                            "the player did not reach the planet");
                    // The handoff reads this known movement as the velocity the player left with.
                    player.setKnownMovement(leaving);
                })
                // The rise is measured, so the switch is waited for rather than counted.
                .thenWaitUntil(() -> helper.assertTrue(FreeSpace.is(player.level()),
                        "still on the planet at y " + round(player.getY())))
                .thenExecute(() -> {
                    // The short-circuit in the check keeps a null record from being dereferenced,
                    // and a failed assertTrue throws, so the lines after it only run with a record
                    // present.
                    SpaceHandoff.Handoff h = SpaceHandoff.last(player);
                    helper.assertTrue(h != null && h.from().equals(planet.dimension())
                                    && h.to().equals(FreeSpace.LEVEL) && h.body().equals(home),
                            "the switch was not recorded as leaving the planet: " + h);
                    helper.assertTrue(h.fromPosition().distanceTo(new Vec3(40.5, bands.departLine() + 5.0, 60.5)) < PLACE,
                            "it left from " + h.fromPosition());

                    // Rebuilt from the departure tick and the snapshot it used, rather than
                    // read from the live dimension, which keeps ticking.
                    SystemState state = new SystemState(system).at(h.clock(), h.snapshot());
                    // The pose is taken at the handoff's own clock, so the planet's orientation
                    // matches the tick the switch used.
                    int i = state.indexOf(home);
                    PlanetPose pose = PlanetPose.of(state, i, frame, REFERENCE_X, h.clock());

                    // The eye height stored in the record is used, rather than the player's height
                    // now.
                    double eye = h.eyeHeight();
                    // The velocity HandoffMath.physicalVelocity derives from the set movement at
                    // the departure height; it feeds both depart and the direct check below.
                    double[] v = HandoffMath.physicalVelocity(bands, h.fromPosition().y,
                            leaving.x, leaving.y, leaving.z);
                    // Frames come from the recorded clock and snapshot, so the nearest-body choice
                    // is graded against the same state the handoff saw.
                    HandoffMath.LevelMotion want = HandoffMath.depart(pose, state.velocity(i),
                            velocityScale, frames(server, system, h.clock(), h.snapshot()), eye,
                            h.fromPosition().x, h.fromPosition().y, h.fromPosition().z,
                            v[0], v[1], v[2]);
                    // Position and velocity are both held to PLACE because they repeat the
                    // handoff's own computation.
                    helper.assertTrue(player.position().distanceTo(want.position()) < PLACE,
                            "in free space at " + player.position() + ", not " + want.position());
                    helper.assertTrue(h.toVelocity().distanceTo(want.velocity()) < PLACE,
                            "moving " + h.toVelocity() + ", not " + want.velocity());

                    // Stated directly: the eye is where it was in the system, and the velocity
                    // is the surface-carried velocity over the scale.
                    helper.assertTrue(FreeSpace.toSystem(player.getX(), player.getY() + eye, player.getZ(),
                                    velocityScale).distance(pose.toSystem(h.fromPosition().x,
                                    h.fromPosition().y + eye, h.fromPosition().z)) < 1e-3,
                            "the eye is not where it was in the system");
                    // The rotational velocity at the eye's system position, read into the local
                    // axes at the departure x and z.
                    double[] spin = pose.systemToLocal(h.fromPosition().x, h.fromPosition().z,
                            pose.rotationalVelocity(pose.toSystem(h.fromPosition().x,
                                    h.fromPosition().y + eye, h.fromPosition().z)));
                    // The player's own velocity plus the spin at the eye, divided by the scale, is
                    // the expected free-space velocity.
                    Vec3 local = new Vec3(v[0] + spin[0], v[1] + spin[1], v[2] + spin[2])
                            .scale(1.0 / velocityScale);
                    // A relative tolerance of 5% of the recorded speed, with a floor of 1e-3 on
                    // the speed: a speed of 2 allows 0.1, and a speed of 0 allows 5e-5.
                    helper.assertTrue(h.toVelocity().distanceTo(local) < 0.05 * Math.max(1e-3, h.toVelocity().length()),
                            "moving " + h.toVelocity() + ", not the surface's velocity over the scale");

                    // Free space gives the player no chunks, no view and no player tickets.
                    helper.assertTrue(SpaceView.chunksOff(player),
                            "free space gave the player chunks");
                    // viewRadius gives -1 when the view is not a Positioned one, so this passes
                    // only with a Positioned view of distance zero.
                    helper.assertTrue(viewRadius(player) == 0,
                            "free space gave the player a view of " + viewRadius(player) + " chunks");
                    // Only the chunk the player is in is searched, for both player ticket types.
                    helper.assertTrue(!has(freeTickets, player.chunkPosition().pack(), TicketType.PLAYER_LOADING)
                                    && !has(freeTickets, player.chunkPosition().pack(), TicketType.PLAYER_SIMULATION),
                            "free space holds player tickets");
                })
                .thenWaitUntil(() -> helper.assertTrue(free.getChunkSource().hasActiveTickets(),
                        "free space would stop ticking its players"))
                .thenIdle(15)
                .thenExecute(() -> {
                    // After 15 idle ticks the player must still be in free space, which shows the
                    // switch did not flip straight back.
                    helper.assertTrue(FreeSpace.is(player.level()),
                            "bounced back down to " + player.level().dimension().identifier());

                    // The clock and the live state are read now, since free space has kept ticking
                    // since the departure.
                    double clock = SpaceClock.now(free);
                    SystemState state = state(server, system, clock);
                    int i = state.indexOf(home);
                    double eye = player.getEyeHeight();
                    // The arrive radius is measured to the eye, so the eye height is added to the
                    // centre distance of the arrive line.
                    double arrive = frame.centreDistance(bands.arriveLine()) + eye;
                    Vec3d dir = new Vec3d(0.3, -0.5, 0.8).normalise();
                    // Inside the arrive sphere, by a margin that covers a few ticks of the
                    // body's own motion.
                    double inside = arrive - Math.min(0.5 * arrive, 20.0 + 3.0 * state.velocity(i).length());
                    // The margin is 20 blocks plus three ticks of the body's speed, capped at half
                    // the radius: with an arrive radius of 1000 and a speed of 10, inside is 950;
                    // with a radius of 60, the cap gives 30.
                    Vec3d at = state.position(i).add(dir.scale(inside));
                    // The offset from the body's velocity gives a relative speed of about 2.29
                    // before spin is taken off, which the check further on requires to stay above
                    // 1.
                    Vec3d velocity = state.velocity(i).add(new Vec3d(2.0, -1.0, 0.5));

                    // feetUnder places the feet so that the eye lands exactly at the chosen system
                    // point.
                    player.teleport(new TeleportTransition(free, feetUnder(at, eye, velocityScale),
                            Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
                    // Kept so the arrival step can turn the sent velocity back into system units
                    // and recompute the landing velocity.
                    sent[0] = HandoffMath.freeStep(new HandoffMath.SystemMotion(at, velocity),
                            velocityScale);
                    player.setKnownMovement(sent[0]);
                })
                .thenWaitUntil(() -> helper.assertTrue(player.level() == planet,
                        "still in free space at " + player.position()))
                .thenExecute(() -> {
                    // The same null handling as on the way up: the short-circuit and the throwing
                    // assertion guard the reads below.
                    SpaceHandoff.Handoff h = SpaceHandoff.last(player);
                    helper.assertTrue(h != null && h.from().equals(FreeSpace.LEVEL)
                                    && h.to().equals(planet.dimension()),
                            "the switch was not recorded as coming down: " + h);

                    // Rebuilt from the ARRIVAL tick, not the departure: free space kept
                    // turning in between.
                    SystemState state = new SystemState(system).at(h.clock(), h.snapshot());
                    // The index and pose use the state rebuilt at the arrival clock.
                    int i = state.indexOf(home);
                    PlanetPose pose = PlanetPose.of(state, i, frame, REFERENCE_X, h.clock());
                    // Taken from the record so the recomputed landing point uses the height the
                    // handoff used.
                    double eye = h.eyeHeight();

                    // The player lands straight under where the eye was.
                    double[] under = pose.fromSystem(FreeSpace.toSystem(h.fromPosition().x,
                            h.fromPosition().y + eye, h.fromPosition().z, velocityScale));
                    // Only x and z are compared here; the height is checked separately because it
                    // is clamped.
                    helper.assertTrue(Math.abs(player.getX() - under[0]) < PLACE
                                    && Math.abs(player.getZ() - under[2]) < PLACE,
                            String.format(Locale.ROOT, "came down at %.4f, %.4f, not under the eye at %.4f, %.4f",
                                    player.getX(), player.getZ(), under[0], under[2]));
                    // The feet go an eye height under the eye, but no higher than the
                    // arrive line.
                    double feet = Math.min(under[1] - eye, bands.arriveLine());
                    // The feet sit an eye height below the eye, capped at the arrive line: an eye
                    // at 400 with an arrive line at 300 gives feet at 300.
                    helper.assertTrue(Math.abs(player.getY() - feet) < PLACE,
                            "came down at y " + player.getY() + ", not " + feet
                                    + ", an eye height under the eye's height " + under[1]);
                    // The landing also has to be below the depart line.
                    helper.assertTrue(player.getY() <= bands.arriveLine()
                                    && player.getY() < bands.departLine(),
                            "came down at y " + player.getY() + ", over the arrive line " + bands.arriveLine());

                    // The free-space movement that was sent, expressed in system axes and
                    // multiplied back up by the scale.
                    Vec3d flown = FreeSpace.axesToSystem(sent[0].x, sent[0].y, sent[0].z).scale(velocityScale);
                    Vec3d eyeThere = FreeSpace.toSystem(h.fromPosition().x, h.fromPosition().y + eye,
                            h.fromPosition().z, velocityScale);
                    // The flown velocity, less the body's own velocity and the rotational
                    // velocity under the eye, read out into the landing frame.
                    double[] rel = pose.systemToLocal(under[0], under[2], flown.subtract(state.velocity(i))
                            .subtract(pose.rotationalVelocity(eyeThere)));
                    // rel is already in the landing frame's axes, so it is compared component by
                    // component with the recorded velocity.
                    Vec3 want = new Vec3(rel[0], rel[1], rel[2]);
                    helper.assertTrue(h.toVelocity().distanceTo(want) < PLACE,
                            "moving " + h.toVelocity() + ", not " + want);
                    // A relative velocity of magnitude 1 or less would make the comparison above
                    // too weak to show anything.
                    helper.assertTrue(want.distanceTo(Vec3.ZERO) > 1.0,
                            "the test flew in too slowly to tell");

                    // The chunk is read after the landing, so it is the planet chunk the player
                    // arrived in.
                    long here = player.chunkPosition().pack();
                    helper.assertTrue(!has(planetTickets, here, TicketType.PLAYER_LOADING)
                                    && !has(planetTickets, here, TicketType.PLAYER_SIMULATION),
                            "arriving high above the planet added player tickets");
                })
                .thenIdle(15)
                .thenExecute(() -> {
                    // After 15 more idle ticks the player must still be on the planet.
                    helper.assertTrue(player.level() == planet,
                            "bounced back into " + player.level().dimension().identifier());
                    // The arrival high up must not have turned chunk sending back on.
                    helper.assertTrue(SpaceView.chunksOff(player),
                            "the arrival high up gave the player chunks");

                    // Into the body that has a frame but no level: half its arrive radius, +X of it.
                    SystemState state = state(server, system, SpaceClock.now(free));
                    // The body chosen at the start because it differs from home; TestWorlds gives
                    // it a frame and no level.
                    int j = state.indexOf(other);
                    double eye = player.getEyeHeight();
                    // Measured without the eye height, so the start point at half of it lies well
                    // inside the sphere.
                    double arrive = otherFrame.centreDistance(new SpaceBands(otherFrame).arriveLine());
                    // Half the arrive radius along +X from the body's centre.
                    Vec3d at = state.position(j).add(new Vec3d(0.5 * arrive, 0.0, 0.0));
                    player.teleport(new TeleportTransition(free, feetUnder(at, eye, velocityScale),
                            Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
                    // The movement equals the body's own velocity, so the player starts at rest
                    // relative to that body.
                    player.setKnownMovement(HandoffMath.freeStep(
                            new HandoffMath.SystemMotion(at, state.velocity(j)), velocityScale));
                })
                .thenWaitUntil(() -> {
                    // The wait retries until its assertions hold, so a player who left free space
                    // fails here on every retry until the time limit runs out.
                    helper.assertTrue(FreeSpace.is(player.level()),
                            "left free space for " + player.level().dimension().identifier());

                    // The player stays in free space and is kept outside the body's
                    // arrive sphere.
                    SystemState state = state(server, system, SpaceClock.now(free));
                    int j = state.indexOf(other);
                    double eye = player.getEyeHeight();
                    // Unlike the start point, this radius includes the eye height, since the
                    // distance is taken from the eye.
                    double arrive = otherFrame.centreDistance(new SpaceBands(otherFrame).arriveLine()) + eye;
                    double r = FreeSpace.toSystem(player.getX(), player.getY() + eye, player.getZ(),
                            velocityScale).distance(state.position(j));
                    // Slack for the body's own motion while the radius is taken.
                    double slack = 3.0 * state.velocity(j).length();
                    helper.assertTrue(r > arrive - slack,
                            String.format(Locale.ROOT, "%.1f blocks from %s, inside its arrive sphere of %.1f", r, other, arrive));
                })
                .thenExecute(() -> {
                    // Checked once more after the wait, before the player is moved on.
                    helper.assertTrue(FreeSpace.is(player.level()),
                            "left free space for a body that is not ready");

                    // Placed inside the star; the player must end up pushed clear of it.
                    double radius = system.primary().radiusBlocks();
                    // Half the star's radius along +X puts the eye inside the star.
                    player.teleport(new TeleportTransition(free,
                            feetUnder(new Vec3d(0.5 * radius, 0.0, 0.0), player.getEyeHeight(), velocityScale),
                            Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
                    // Zero movement means any clearance has to come from free space pushing the
                    // player out.
                    player.setKnownMovement(Vec3.ZERO);
                })
                .thenWaitUntil(() -> {
                    // The eye's distance from the system origin, in system blocks.
                    double r = FreeSpace.toSystem(player.getX(), player.getY() + player.getEyeHeight(), player.getZ(),
                            velocityScale).length();
                    // The required clearance is 1.2 times the radius: a radius of 5000 needs 6000.
                    double keep = system.primary().radiusBlocks() * 1.2;
                    helper.assertTrue(r >= keep,
                            String.format(Locale.ROOT, "%.0f blocks from the star, inside %.0f", r, keep));
                })
                .thenExecute(() -> {
                    // Far above the home body, with a second player nearby to check tracking.
                    SystemState state = state(server, system, SpaceClock.now(free));
                    // The home body's position in free-space level coordinates, raised 20000 level
                    // blocks.
                    Vec3 away = FreeSpace.toLevel(state.position(state.indexOf(home)), velocityScale)
                            .add(0.0, 20000.0, 0.0);
                    player.teleport(new TeleportTransition(free, away, Vec3.ZERO, 0.0F, 0.0F,
                            TeleportTransition.DO_NOTHING));
                    player.setKnownMovement(Vec3.ZERO);

                    // A second mock player, placed TRAFFIC_NEAR level blocks along X from the
                    // first.
                    partner[0] = helper.makeMockServerPlayerInLevel();
                    partner[0].teleport(new TeleportTransition(free, away.add(TRAFFIC_NEAR, 0.0, 0.0),
                            Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
                })
                .thenWaitUntil(() -> {
                    // Watching is checked in both directions, since each player's watchers are a
                    // separate set.
                    ChunkMap map = free.getChunkSource().chunkMap;
                    helper.assertTrue(map.getPlayersWatching(partner[0]).contains(player)
                                    && map.getPlayersWatching(player).contains(partner[0]),
                            "two flyers " + TRAFFIC_NEAR + " level blocks apart in free space"
                                    + " do not see each other");
                })
                .thenExecute(() -> partner[0].teleportTo(
                        player.getX() + TRAFFIC_FAR, player.getY(), player.getZ()))
                .thenWaitUntil(() -> {
                    // The partner was moved TRAFFIC_FAR away along X; the wait lasts until neither
                    // player appears in the other's watchers.
                    ChunkMap map = free.getChunkSource().chunkMap;
                    helper.assertTrue(!map.getPlayersWatching(partner[0]).contains(player)
                                    && !map.getPlayersWatching(player).contains(partner[0]),
                            "two flyers " + TRAFFIC_FAR + " level blocks apart in free space"
                                    + " still see each other");
                })
                .thenExecute(() -> {
                    // The previous provider is reinstalled before the levels are deleted; the
                    // partner gets an empty list because it made no levels, and the player's call
                    // deletes the recorded ones.
                    SpaceWorlds.install(previous);
                    cleanUp(helper, partner[0], new ArrayList<>());
                    cleanUp(helper, player, made);
                })
                .thenSucceed();
    }

    /**
     * A flat square planet, recorded in {@code made} for removal.
     */
    private static ServerLevel planet(GameTestHelper helper, List<Identifier> made) {
        // A square planet PLANET_CHUNKS across, with flat terrain and a temperate climate.
        PlanetSettings settings = PlanetSettings.square(20260927L, PLANET_CHUNKS,
                PlanetSettings.Terrain.FLAT, PlanetSettings.Climate.TEMPERATE, 0);
        // An empty result fails the next assertion, so get() is only reached when a level exists.
        Optional<ServerLevel> level = PlanetWorlds.create(helper.getLevel().getServer(), "gametest_handoff", settings);
        helper.assertTrue(level.isPresent(), "the planet was not made");
        // Recorded right after creation, so cleanUp can delete the level even if a later step
        // fails.
        made.add(level.get().dimension().identifier());
        return level.get();
    }

    /**
     * Free space, made and recorded in {@code made} if the server does not have it, and
     * checked to have the expected dimension type and the planets' clock.
     */
    public static ServerLevel freeSpace(GameTestHelper helper, List<Identifier> made) {
        MinecraftServer server = helper.getLevel().getServer();
        // An existing free space is used as it is and is not added to made, so cleanup leaves it
        // in place.
        ServerLevel free = server.getLevel(FreeSpace.LEVEL);
        if (free == null) {
            Identifier id = FreeSpace.LEVEL.identifier();
            // A void generator, and a dimension type key that uses the same identifier as the
            // level.
            DimensionDefinition definition = new DimensionDefinition(id,
                    ResourceKey.create(Registries.DIMENSION_TYPE, id), GeneratorSpec.voidWorld(0L), 0);
            // An empty result becomes null and fails the assertion that follows.
            free = PortalCommandHooks.manager().createAndRecord(server, definition).orElse(null);
            helper.assertTrue(free != null, "free space could not be stood in");
            made.add(id);
        }
        // Compared by reference with FreeSpace.LEVEL.
        helper.assertTrue(free.dimension() == FreeSpace.LEVEL,
                "free space's key is " + free.dimension());
        DimensionType type = free.dimensionType();
        // The checked height, minimum y, light, ceiling, time and skybox values are the ones the
        // dimension type is expected to load with.
        helper.assertTrue(type.height() == 16
                        && type.minY() == -2032
                        && !type.hasSkyLight() && !type.hasCeiling() && !type.hasFixedTime()
                        && type.skybox() == DimensionType.Skybox.NONE,
                "free space's dimension type did not load as written: " + type);
        // Free space must have a default clock and read the same SpaceClock time as the overworld.
        helper.assertTrue(type.defaultClock().isPresent()
                        && SpaceClock.now(free) == SpaceClock.now(server.overworld()),
                "free space does not keep the planets' clock: " + SpaceClock.now(free)
                        + " there, " + SpaceClock.now(server.overworld()) + " in the overworld");
        return free;
    }

    /**
     * Where the FEET go for an EYE at the given system position: the eye's height straight
     * below it in free space.
     */
    private static Vec3 feetUnder(Vec3d eye, double eyeHeight, double velocityScale) {
        // The eye's system point converted to level coordinates, then lowered by the eye height to
        // give the feet.
        Vec3 level = FreeSpace.toLevel(eye, velocityScale);
        return level.subtract(0.0, eyeHeight, 0.0);
    }

    /**
     * The free-space frames at the given clock and snapshot, so a test grades the maths
     * against the state the handoff was computed from rather than a later one.
     */
    private static HandoffMath.FreeFrames frames(MinecraftServer server, StarSystem system,
                                                 double clock, @Nullable SystemSnapshot snapshot) {
        // Rebuilt at the given clock and snapshot, the same way the test rebuilds state from a
        // handoff record.
        SystemState state = new SystemState(system).at(clock, snapshot);
        List<PlanetPose> poses = new ArrayList<>();
        List<Double> departs = new ArrayList<>();
        for (int i = 0; i < state.size(); i++) {
            // Entries with no body are skipped, and so are bodies with no frame, so the unready
            // body, which has a frame, is still included.
            if (state.body(i) == null) continue;
            PlanetFrame f = SpaceWorlds.get().frameOf(server, state.id(i));
            // poses and departs are filled together, so index k refers to the same body in both.
            if (f == null) continue;
            poses.add(PlanetPose.of(state, i, f, SpaceWorlds.get().referenceX(server, state.id(i)), clock));
            departs.add(f.centreDistance(new SpaceBands(f).departLine()));
        }
        // The returned function picks the body with the smallest distance divided by depart
        // radius: at distances of 3000 and 8000 with radii of 1000 and 4000, the ratios are 3 and
        // 2, so the farther body wins.
        return p -> {
            int best = -1;
            for (int k = 0; k < poses.size(); k++) {
                if (best < 0 || p.distance(poses.get(k).centre()) / departs.get(k)
                        < p.distance(poses.get(best).centre()) / departs.get(best)) {
                    best = k;
                }
            }
            // With no posed body the frame falls back to FIXED.
            ViewFrame frame = best < 0 ? ViewFrame.FIXED
                    : ViewFrame.near(poses.get(best), p, departs.get(best));
            // A negative dominant index means no dominant body, and the frame velocity is then
            // zero.
            int dominant = state.dominant(p);
            return new HandoffMath.FreeFrame(frame, dominant < 0 ? Vec3d.ZERO : state.velocity(dominant));
        };
    }

    private static SystemState state(MinecraftServer server, StarSystem system, double clock) {
        // Unlike frames, this reads the live snapshot from CelestialEngine, so it follows the
        // current state rather than a recorded one.
        return new SystemState(system, () -> CelestialEngine.snapshot(server, system.index())).at(clock);
    }

    private static int viewRadius(ServerPlayer player) {
        // -1 stands for a view that is not Positioned, and it can never equal a real view
        // distance.
        return player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned view
                ? view.viewDistance() : -1;
    }

    private static boolean has(TicketStorage tickets, long chunk, TicketType type) {
        // A linear scan of the tickets at one packed chunk position, stopping at the first ticket
        // of the wanted type.
        for (Ticket ticket : tickets.getTickets(chunk)) {
            if (ticket.getType() == type) return true;
        }
        return false;
    }

    private static String round(double value) {
        // Locale.ROOT keeps the decimal point the same in every locale.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static void cleanUp(GameTestHelper helper, ServerPlayer player, List<Identifier> made) {
        MinecraftServer server = helper.getLevel().getServer();
        // The player is moved back to the test level before removal, so it is no longer in a level
        // that is about to be deleted.
        player.teleport(new TeleportTransition(helper.getLevel(), Vec3.atCenterOf(helper.absolutePos(BlockPos.ZERO)),
                Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
        server.getPlayerList().remove(player);
        for (Identifier id : made) {
            // A present result holds an error message, so any non-empty removal fails the test and
            // shows the message.
            Optional<String> removal = PortalCommandHooks.manager().delete(server, id);
            helper.assertTrue(removal.isEmpty(), "planet cleanup failed: " + removal.orElse(""));
        }
        // Emptied so that a second call with the same list deletes nothing twice.
        made.clear();
    }
}
