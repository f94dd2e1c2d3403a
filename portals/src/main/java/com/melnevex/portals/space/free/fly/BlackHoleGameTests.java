/*
 * Runs one fixed-seed game test that drives three fake players through the server's real movement
 * handler near the home system's black hole. The test is registered only when the
 * `melnevex.test.blackHole` system property is set and neither benchmark mode is on. `check`
 * creates a small flat planet, opens free space, finds the black hole's entry in the space field,
 * and places a Creative flyer, a fast-crossing Creative flyer and a Spectator at fixed offsets
 * from its centre. A tick sequence then checks four things: Creative control is untouched outside
 * the horizon, the Spectator survives at the centre, a direct step inside kills, and a fast move
 * whose two endpoints both lie outside but whose path crosses the centre also kills. A listener
 * attached to the test info removes hazard traces, motion state and the fake players when the test
 * ends.
 */
package com.melnevex.portals.space.free.fly;

import com.melnevex.core.flight.FastFlight;
import com.melnevex.core.mixin.flight.FlightListenerAccess;
import com.melnevex.core.perf.Bench;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.handoff.HandoffGameTests;
import com.melnevex.portals.space.free.handoff.SpaceHandoff;
import com.melnevex.portals.space.motion.SpaceMotion;
import com.melnevex.portals.space.system.CelestialEngine;
import com.melnevex.portals.space.system.SystemWorld;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Real fixed-seed movement authority and hazard-transaction regression. */
public final class BlackHoleGameTests {
    private static final String NAMESPACE = "melnevex_portals_black_hole";
    private static final Identifier TEST = id("creative_horizon");
    /**
     * Must name the same key as `BlackHoleHazards.DAMAGE`, because `captured` requires the
     * player's last damage source to match it.
     */
    private static final ResourceKey<DamageType> CAPTURE = ResourceKey.create(Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("melnevex_portals", "black_hole"));

    private BlackHoleGameTests() {}

    /**
     * Binds `TEST` to `check`; `registerTests` refers to the same key, so both registration
     * methods must be gated by the same `enabled()` result.
     */
    public static void registerFunctions(RegisterEvent event) {
        if (!enabled()) return;
        event.register(Registries.TEST_FUNCTION,
                registry -> registry.register(TEST, (Consumer<GameTestHelper>) BlackHoleGameTests::check));
    }

    public static void registerTests(RegisterGameTestsEvent event) {
        if (!enabled()) return;
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("server"),
                new TestEnvironmentDefinition.AllOf());
        // The test uses the empty structure, a limit of 900 ticks and no setup ticks, and it is
        // marked required.
        event.registerTest(TEST, new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, TEST),
                new TestData(environment, Identifier.withDefaultNamespace("empty"), 900, 0,
                        true, Rotation.NONE)));
    }

    /**
     * The test is opt-in through `-Dmelnevex.test.blackHole=true`, and it stays off while either
     * benchmark runs so it cannot disturb their worlds.
     */
    private static boolean enabled() {
        return Boolean.getBoolean("melnevex.test.blackHole") && !PlanetBench.enabled()
                && !Bench.ON;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    private static void check(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // This is a precondition, not an expected outcome: no celestial engine, a preset home
        // anchor and no free-space level loaded yet all mean the universe is new.
        helper.assertTrue(!CelestialEngine.active(server)
                        && SystemWorld.home(server).anchor().preset()
                        && server.getLevel(FreeSpace.LEVEL) == null,
                "run creative_horizon alone in a verified-new universe; this fixture never reuses prior worlds");
        List<ServerPlayer> players = new ArrayList<>();
        // `cleaned` makes cleanup run at most once, whichever of the pass, fail or rerun callbacks
        // fires first.
        helper.testInfo.addListener(new GameTestListener() {
            private boolean cleaned;

            @Override
            public void testStructureLoaded(GameTestInfo info) {}

            @Override
            public void testPassed(GameTestInfo info, GameTestRunner runner) {
                cleanup();
            }

            @Override
            public void testFailed(GameTestInfo info, GameTestRunner runner) {
                cleanup();
            }

            @Override
            public void testAddedForRerun(GameTestInfo original, GameTestInfo copy,
                                           GameTestRunner runner) {
                cleanup();
            }

            private void cleanup() {
                if (cleaned) return;
                cleaned = true;
                for (ServerPlayer player : players) {
                    BlackHoleHazards.forget(player);
                    FreeMotion.forget(player);
                    FreeFlight.TEST_ORIGINS.remove(player.getUUID());
                    // The player is unlisted only if its UUID still maps to this exact instance,
                    // so a different player entry with the same UUID is left alone.
                    if (server.getPlayerList().getPlayer(player.getUUID()) == player)
                        server.getPlayerList().remove(player);
                    player.discard();
                }
                players.clear();
            }
        });
        // A fixed seed, a compact layout, and no structures or caves keep the planet cheap and
        // repeatable.
        PlanetSettings settings = PlanetSettings.tall(20260929L, 128,
                PlanetSettings.Terrain.FLAT, PlanetSettings.Climate.TEMPERATE, 0)
                .withLayout(SurfaceLayout.COMPACT)
                .withStructures(false).withCaves(false);
        // Creating this first real planet is what switches `CelestialEngine` on, which the next
        // assertion checks.
        helper.assertTrue(PlanetWorlds.createWithId(server, id("test_home"), settings).isPresent(),
                "the fixture's own small Compact home could not be created");
        helper.assertTrue(CelestialEngine.active(server),
                "the first real planet did not activate numerical saved state");

        ServerLevel free = HandoffGameTests.freeSpace(helper, new ArrayList<>());
        Body hole = SystemWorld.home(server).system().bodies().stream()
                .filter(body -> body.kind() == BodyKind.BLACK_HOLE).findFirst().orElseThrow();
        SpaceField field = FreeFlight.field(server);
        // `entry` is the hole's index in the field state at the current clock; `point` and
        // `distance` use it to look up the moving centre.
        int entry = field.state(SpaceClock.now(free)).indexOf(hole.id());
        helper.assertTrue(entry >= 0 && hole.blackHole() != null && !hole.landable(),
                "saved compact-object identity is missing");
        ServerPlayer creative = flyer(helper, players, GameType.CREATIVE, "bh-flight");
        ServerPlayer crossing = flyer(helper, players, GameType.CREATIVE, "bh-sweep");
        ServerPlayer spectator = flyer(helper, players, GameType.SPECTATOR, "bh-spectator");
        float nativeSpeed = creative.getAbilities().getFlyingSpeed();
        double horizon = hole.blackHole().horizonMetres();
        // Creative starts at 75% of the warning distance and the crossing player 100 metres
        // further out. The Spectator, at offset 0, sits exactly on the centre.
        double safe = hole.blackHole().warningMetres() * 0.75;
        put(creative, free, point(field, entry, free, safe));
        put(crossing, free, point(field, entry, free, safe + 100.0));
        put(spectator, free, point(field, entry, free, 0.0));

        // Three idle ticks come before each check so the hazard ticks have run on the new
        // positions.
        helper.startSequence().thenIdle(3).thenExecute(() -> {
            loaded(helper, creative);
            helper.assertTrue(creative.isAlive() && creative.isCreative()
                            && creative.getAbilities().invulnerable
                            && creative.getAbilities().mayfly
                            && creative.getAbilities().flying
                            && creative.getAbilities().getFlyingSpeed() == nativeSpeed,
                    "approach hazards changed native Creative control flags or speed outside the horizon");
            helper.assertTrue(SpaceMotion.air(creative) == 1.0
                            && SpaceMotion.dragAir(creative) == 1.0,
                    "Creative steering or braking was disabled in free-space vacuum");
            // The player is offset from the centre along x, so a 0.5 step along z is roughly
            // tangential and stays outside the horizon.
            Vec3 target = creative.position().add(0.0, 0.0, 0.5);
            move(helper, creative, target, "ordinary tangential Creative movement");
            helper.assertTrue(spectator.isAlive() && spectator.isSpectator()
                            && spectator.getAbilities().flying
                            && distance(spectator, field, entry, free) < horizon,
                    "a Spectator at the horizon was captured or lost flight");
            helper.assertTrue(SystemWorld.data(server).bodyLevel(hole.id()) == null,
                    "the compact object acquired an ordinary solid landing world");
            // The next stage needs Creative alive at 1.5 × horizon before it steps to 0.5 ×
            // horizon.
            put(creative, free, point(field, entry, free, horizon * 1.5));
        }).thenIdle(1).thenExecute(() -> {
            loaded(helper, creative);
            helper.assertTrue(creative.isAlive() && distance(creative, field, entry, free) > horizon,
                    "the point-capture trial did not start alive outside the horizon");
            move(helper, creative, point(field, entry, free, horizon * 0.5),
                    "Creative entry into the horizon");
        }).thenIdle(3).thenExecute(() -> {
            captured(helper, creative, free, "Creative entry");
            // Putting the crossing player at −2 × horizon places it on the opposite side of the
            // centre from the later target.
            put(crossing, free, point(field, entry, free, -horizon * 2.0));
        }).thenIdle(1).thenExecute(() -> {
            loaded(helper, crossing);
            helper.assertTrue(crossing.isAlive()
                            && distance(crossing, field, entry, free) > horizon * 1.5,
                    "the swept trial did not start alive distinctly outside the horizon");
            // Both endpoints are 2 × horizon from the centre, but the straight path between them
            // passes through the centre. For example, with a horizon of 10, the move goes from −20
            // to +20 along x, so only a swept start-to-end test, not an endpoint test, can see the
            // crossing.
            Vec3 target = point(field, entry, free, horizon * 2.0);
            move(helper, crossing, target, "fast outside-to-outside Creative movement");
            helper.assertTrue(distance(crossing, field, entry, free) > horizon * 1.5,
                    "the swept trial ended inside, so it did not test a missed endpoint crossing");
        }).thenIdle(3).thenExecute(() -> {
            captured(helper, crossing, free, "swept outside-to-outside entry");
            helper.assertTrue(spectator.isAlive()
                            && spectator.getHealth() == spectator.getMaxHealth()
                            && spectator.isSpectator()
                            && spectator.getAbilities().mayfly
                            && spectator.getAbilities().flying,
                    "natural hazard ticks damaged or disabled the Spectator control player");
        }).thenSucceed();
    }

    /**
     * Builds a server player with a random UUID on a connection attached to an embedded channel.
     * Packets can then be handed straight to its listener without a network. The player is added
     * to `players` before it joins so cleanup still covers it if a later step fails.
     */
    private static ServerPlayer flyer(GameTestHelper helper, List<ServerPlayer> players,
                                       GameType mode, String name) {
        MinecraftServer server = helper.getLevel().getServer();
        CommonListenerCookie cookie = CommonListenerCookie
                .createInitial(new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel is made only to give `connection` a channel; the channel object
        // itself is not kept.
        new EmbeddedChannel(new ChannelHandler[]{connection});
        players.add(player);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(mode);
        player.getAbilities().flying = true;
        // Marks the client as loaded, which `loaded` and the hazard tick both require.
        player.connection.handleAcceptPlayerLoad(new ServerboundPlayerLoadedPacket());
        FastFlight.choose(player, 200);
        return player;
    }

    /**
     * Offsets the hole's current system-space centre along x and converts the result to level
     * coordinates with the field scale; a negative offset lands on the opposite side.
     */
    private static Vec3 point(SpaceField field, int entry, ServerLevel free,
                               double radialOffset) {
        Vec3d centre = field.centre(entry, SpaceClock.now(free));
        return FreeSpace.toLevel(centre.add(new Vec3d(radialOffset, 0.0, 0.0)), field.scale());
    }

    /**
     * Measures in system space against the same moving centre that `point` uses, so both follow
     * the hole at the current clock.
     */
    private static double distance(ServerPlayer player, SpaceField field, int entry,
                                    ServerLevel free) {
        return FreeSpace.toSystem(player.getX(), player.getY(), player.getZ(), field.scale())
                .distance(field.centre(entry, SpaceClock.now(free)));
    }

    /**
     * Uses a cross-dimension transition when the player is outside free space and a connection
     * teleport inside it. It then zeroes velocity and answers the pending teleport so `loaded`
     * sees no awaited position.
     */
    private static void put(ServerPlayer player, ServerLevel free, Vec3 position) {
        if (player.level() != free) {
            player.teleport(new TeleportTransition(free, position, Vec3.ZERO,
                    0.0F, 0.0F, TeleportTransition.DO_NOTHING));
        } else {
            player.connection.teleport(position.x, position.y, position.z, 0.0F, 0.0F);
        }
        player.setDeltaMovement(Vec3.ZERO);
        answerTeleport(player);
        player.connection.handleAcceptPlayerLoad(new ServerboundPlayerLoadedPacket());
    }

    private static void loaded(GameTestHelper helper, ServerPlayer player) {
        helper.assertTrue(player.connection.hasClientLoaded()
                        && !player.isChangingDimension()
                        && access(player).melnevex$awaitingPosition() == null,
                "the real player connection has not finished its acknowledged transfer");
    }

    /**
     * Sends one position packet (not on ground, no horizontal collision) and then a client tick
     * end, as a client would. The target must be accepted to within 1e-7 and leave no correction
     * pending.
     */
    private static void move(GameTestHelper helper, ServerPlayer player, Vec3 target,
                              String label) {
        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.Pos(
                target.x, target.y, target.z, false, false));
        player.connection.handleClientTickEnd(ServerboundClientTickEndPacket.INSTANCE);
        helper.assertTrue(player.position().distanceTo(target) < 1.0E-7
                        && access(player).melnevex$awaitingPosition() == null,
                label + " was rejected or corrected instead of accepted by the real movement handler");
    }

    /**
     * Acknowledges any pending teleport with its own id and position, as a well-behaved client
     * would; nothing is sent when no teleport is awaited.
     */
    private static void answerTeleport(ServerPlayer player) {
        Vec3 at = access(player).melnevex$awaitingPosition();
        if (at != null)
            player.connection.handleAcceptTeleportPacket(new ServerboundAcceptTeleportationPacket(
                    access(player).melnevex$awaitingTeleport(), at.x, at.y, at.z,
                    player.getYRot(), player.getXRot()));
    }

    private static FlightListenerAccess access(ServerPlayer player) {
        // The cast goes through `Object` because `FlightListenerAccess` is a mixin interface that
        // the listener class does not declare at compile time.
        return (FlightListenerAccess) (Object) player.connection;
    }

    /**
     * A valid capture requires death by the black-hole damage type while the player is still in
     * free space, with no handoff record and no correction teleport pending.
     */
    private static void captured(GameTestHelper helper, ServerPlayer player,
                                  ServerLevel free, String label) {
        DamageSource source = player.getLastDamageSource();
        helper.assertTrue(!player.isAlive() && player.getHealth() <= 0.0F
                        && source != null && source.is(CAPTURE),
                label + " was not fatally captured through the real black-hole damage type");
        helper.assertTrue(player.level() == free
                        && SpaceHandoff.last(player) == null
                        && access(player).melnevex$awaitingPosition() == null,
                label + " was routed through ordinary landing/keep-out or a correction teleport");
    }
}
