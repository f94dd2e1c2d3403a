package com.melnevex.core.flight;

import com.melnevex.core.mixin.flight.FlightListenerAccess;
import com.melnevex.core.space.MoveAllowance;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the cruising boost, driven through real move packets. Every
 * move is followed by the {@link ServerboundClientTickEndPacket} a client sends
 * each tick.
 *
 * <p>Three scenarios run the same flyer:</p>
 * <ul>
 *   <li><b>granted moves</b> — x200 high above the top: a steady flight, a
 *       short burst, and a relative teleport answered three ticks on;</li>
 *   <li><b>ungranted moves</b> — at x1 in Creative and at x200 in Survival the
 *       same step is taken back;</li>
 *   <li><b>capped descent</b> — a landing with nothing ready caps the descent:
 *       a flight inside the heard cap is accepted, a full-speed fall under it
 *       is taken back, and a full-speed climb is accepted.</li>
 * </ul>
 */
final class FlightGameTests {
    /**
     * Every test places its flyer over this structure's origin, so it has to be an empty one.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister
            .create(Registries.TEST_FUNCTION, "melnevex_core");

    /**
     * Each name here must match a function registered in the static block below, since register()
     * looks the function up by the same id.
     */
    private static final String[] TESTS = {
            "flight_granted_moves",
            "flight_ungranted_moves",
            "flight_capped_descent",
    };
    /** A step far beyond what x1 grants in one tick. */
    private static final double STEP = 80.0;
    /** How far above the level's top the flyer starts. */
    private static final int ABOVE_TOP = 100;
    /** How far above the level's top the descending flyer starts. */
    private static final int DESCENT_ABOVE_TOP = 2500;
    /** How many ticks after a cap is told the flyer hears it. */
    private static final int LATENCY = 10;
    /** How many ticks the capped descent runs. */
    private static final int DESCENT_TICKS = 140;

    /**
     * A landing reading for each flyer, keyed by UUID, so a source registered once answers only
     * for players the running test has put here.
     */
    private static final Map<UUID, FlightLanding> LANDINGS = new ConcurrentHashMap<>();
    /**
     * FlightLanding keeps its sources for the life of the server, so the source is added on the
     * first descent test only and later runs just reuse it.
     */
    private static boolean landingRegistered;

    private FlightGameTests() {}

    static {
        FUNCTIONS.register("flight_granted_moves", () -> FlightGameTests::grantedMoves);
        FUNCTIONS.register("flight_ungranted_moves", () -> FlightGameTests::ungrantedMoves);
        FUNCTIONS.register("flight_capped_descent", () -> FlightGameTests::cappedDescent);
    }

    static void install(final IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(FlightGameTests::register);
    }

    private static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    private static void register(final RegisterGameTestsEvent event) {
        final var environment = event.registerEnvironment(id("flight"),
                new TestEnvironmentDefinition.AllOf());
        for (final String name : TESTS) {
            // Every test uses the flight environment and the empty structure, with a 100-tick
            // limit.
            final TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(
                    environment, EMPTY_STRUCTURE, 100, 0, true, Rotation.NONE);
            event.registerTest(id(name), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
        }
    }

    /**
     * A granted boost against a pacing flyer: a steady flight, a short burst,
     * and a relative teleport that the client answers three ticks on.
     */
    private static void grantedMoves(final GameTestHelper helper) {
        final ServerPlayer player = flyer(helper, GameType.CREATIVE, ABOVE_TOP);
        try {
            FastFlight.choose(player, 200);

            final double granted = MoveAllowance.blocksPerTick(player);
            // Eighty-eight is a step of 80 with ten per cent to spare, so the steady moves below
            // are met by a plain grant.
            helper.assertTrue(granted > 88,
                    "x200 above the top should grant over 80.0 blocks a tick, got " + text(granted));

            // Steady flight: one step a tick.
            for (int i = 0; i < 8; i++) {
                // The flyer goes back and forth, so it stays over the same ground and the same
                // readiness however many steps it takes.
                final double x = player.getX() + (i % 2 == 0 ? STEP : -STEP);
                clientTick(player, x);

                accepted(helper, player, x, "steady move " + i);
            }

            // A short burst: four moves in one server tick.
            player.connection.tick();
            final double start = player.getX();
            for (int k = 1; k <= 4; k++) {
                // The burst goes out 80, back 40, out 240 and back 80, which lets the test see
                // moves of different sizes inside one tick.
                final double x = start + (k % 2 == 1 ? k * STEP : -k * STEP / 4);
                move(player, x);

                accepted(helper, player, x, "burst move " + k);
            }
            player.connection.tick();

            // A relative teleport, answered three ticks on.
            move(player, player.getX() + STEP);
            final double before = player.getX();
            // With Relative.ALL the -240 is added to the current position, so the awaited x is the
            // x before the teleport less 240.
            player.connection.teleport(
                    new PositionMoveRotation(new Vec3(-240, 0, 0), Vec3.ZERO, 0, 0), Relative.ALL);
            player.connection.resetPosition();
            final Vec3 awaited = access(player).melnevex$awaitingPosition();
            helper.assertTrue(awaited != null && awaited.x == before - 240,
                    "the wrap teleport should wait for the client");

            // These three moves arrive while the teleport is still unanswered, and they must not
            // move the player.
            for (int t = 1; t <= 3; t++) {
                clientTick(player, before + t * STEP);
            }
            helper.assertTrue(player.getX() == awaited.x, "moves are ignored while a teleport waits");

            // The answer reports a spot 240 past the awaited one, which matches the client having
            // carried on from where it was before the teleport.
            final double answer = awaited.x + 240;
            answerTeleport(player, answer, awaited.y, awaited.z);
            accepted(helper, player, answer, "teleport answered three ticks on");
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    /** The same kind of step without the grant is taken back, in Creative and Survival. */
    private static void ungrantedMoves(final GameTestHelper helper) {
        final ServerPlayer creative = flyer(helper, GameType.CREATIVE, ABOVE_TOP);
        final ServerPlayer survival = flyer(helper, GameType.SURVIVAL, ABOVE_TOP);
        try {
            FastFlight.choose(creative, 1);
            final double granted = MoveAllowance.blocksPerTick(creative);
            // The x1 grant, with a quarter added and four blocks to spare, must still fall short
            // of STEP, or the rejected step below would prove nothing.
            helper.assertTrue(granted > 0 && granted * 1.25 + 4 < STEP,
                    "x1 should grant only a few blocks a tick, got " + text(granted));

            double from = creative.getX();
            clientTick(creative, from + STEP);
            rejected(helper, creative, from, "x1 in Creative");

            FastFlight.choose(survival, 200);
            helper.assertTrue(MoveAllowance.blocksPerTick(survival) == 0,
                    "Survival gets no grant");

            from = survival.getX();
            clientTick(survival, from + STEP);
            rejected(helper, survival, from, "x200 in Survival");
            helper.succeed();
        } finally {
            leave(helper, creative);
            leave(helper, survival);
        }
    }

    /**
     * A landing with nothing ready caps the descent: a flight inside the heard
     * cap is accepted, a full-speed fall under it comes back as a teleport, and
     * a full-speed climb is accepted.
     */
    private static void cappedDescent(final GameTestHelper helper) {
        final ServerPlayer player = flyer(helper, GameType.CREATIVE, DESCENT_ABOVE_TOP);
        final UUID id = player.getUUID();
        try {
            // The flyer's only landing is an area with nothing ready yet.
            if (!landingRegistered) {
                landingRegistered = true;
                FlightLanding.register(p -> LANDINGS.get(p.getUUID()));
            }
            // A readiness of 0 over a radius-12 square gives 625 chunks, which at 34 chunks a
            // second is about 18.4 seconds before anything is ready.
            LANDINGS.put(id, new FlightLanding(0, FlightGovernor.areaChunks(12)));
            // Only UUIDs in this set are told a cap, so it is taken out again in the finally
            // block.
            FastFlight.HEARS_CAP.add(id);
            FastFlight.choose(player, 200);

            final double full = FastFlight.target(player, 200);
            helper.assertTrue(full > STEP,
                    "x200 high up should aim over 80.0 blocks a tick, got " + text(full));

            // The caps the flyer hears, LATENCY ticks after they are told.
            final ArrayDeque<Double> heard = new ArrayDeque<>();
            for (int i = 0; i < LATENCY; i++) {
                heard.add(Double.POSITIVE_INFINITY);
            }
            // A shallow diagonal descent.
            final double dirX = 0.97;
            // This makes the direction a unit vector, about 0.243 straight down for each block
            // flown, so a step of length step covers step blocks.
            final double dirY = -Math.sqrt(1 - dirX * dirX);

            double step = full;
            double lowestCap = Double.POSITIVE_INFINITY;
            for (int t = 0; t < DESCENT_TICKS; t++) {
                player.connection.tick();
                // The governor runs before the cap is read, so the queue gets the cap this tick
                // has just set.
                FastFlight.tickPlayer(player);
                heard.add(FastFlight.toldCap(player));
                final double cap = heard.poll();
                lowestCap = Math.min(lowestCap, cap);

                // The flyer keeps its step within the cap it has heard.
                step = FlightAllowance.envelope(step, FlightGovernor
                        .cappedStep(FastFlight.target(player, 200), cap));
                // Sideways motion flips sign on each tick, so the flyer loses height while staying
                // near the same column.
                final double x = player.getX() + (t % 2 == 0 ? dirX : -dirX) * step;
                final double y = player.getY() + dirY * step;
                move(player, x, y);

                acceptedAt(helper, player, x, y,
                        "descent tick " + t + " at " + text(step) + " blocks, heard cap x" + text(cap));
            }

            helper.assertTrue(lowestCap < Double.POSITIVE_INFINITY,
                    "the client was never told a descent cap");
            final double capped = MoveAllowance.blocksPerTick(player);
            // After 140 ticks of descent the server's own grant must have fallen to less than half
            // of full speed.
            helper.assertTrue(capped < full / 2,
                    "the server still grants " + text(capped) + " of " + text(full)
                    + " blocks a tick");

            // A fall at full speed is more than the cap allows; a climb is not capped.
            player.connection.tick();
            FastFlight.tickPlayer(player);
            double from = player.getX();
            move(player, from + full * dirX, player.getY() + full * dirY);
            rejected(helper, player, from, "a full-speed fall under the cap");
            // The rejected fall leaves a teleport waiting, and the climb can only be judged once
            // that teleport is answered.
            answerPendingTeleport(player);

            player.connection.tick();
            FastFlight.tickPlayer(player);
            // The climb is 0.96 of full speed, just under full, and it goes upward, which flown()
            // never caps.
            final double climbX = player.getX() + full * 0.6;
            final double climbY = player.getY() + full * 0.75;
            move(player, climbX, climbY);
            acceptedAt(helper, player, climbX, climbY, "a full-speed climb under the cap");
            helper.succeed();
        } finally {
            LANDINGS.remove(id);
            FastFlight.HEARS_CAP.remove(id);
            leave(helper, player);
        }
    }

    /**
     * A player on an embedded connection, flying in the given mode
     * {@code aboveTop} blocks over the level's top.
     */
    private static ServerPlayer flyer(final GameTestHelper helper, final GameType mode, final int aboveTop) {
        final ServerLevel level = helper.getLevel();
        final MinecraftServer server = level.getServer();
        // A random name, so players of different tests never collide.
        final String name = "flight" + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xffff));
        final CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        // The overridden gameMode() fixes the mode for the whole test, whatever the server would
        // set.
        final ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation()) {
            @Override
            public GameType gameMode() {
                return mode;
            }
        };
        final Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Building the channel ties the connection to an embedded pipeline, so the packets it
        // sends go nowhere and no network is opened.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Mark the client loaded, as a real client would once it has loaded.
        player.connection.markClientLoaded();
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;

        final Vec3 over = helper.absoluteVec(new Vec3(1.5, 0, 1.5));
        // The flyer starts aboveTop blocks over the ceiling, up in the open sky above any ground.
        player.connection.teleport(over.x, level.getMaxY() + 1 + aboveTop, over.z, 0, 0);
        // Answer the arrival teleport.
        player.connection.tick();
        answerPendingTeleport(player);
        return player;
    }

    /** A client tick: a server tick, then the move. */
    private static void clientTick(final ServerPlayer player, final double x) {
        player.connection.tick();
        move(player, x);
    }

    private static void move(final ServerPlayer player, final double x) {
        move(player, x, player.getY());
    }

    private static void move(final ServerPlayer player, final double x, final double y) {
        // The onGround and horizontal-collision flags are sent as false, as for a player in
        // flight.
        player.connection.handleMovePlayer(
                new ServerboundMovePlayerPacket.Pos(x, y, player.getZ(), false, false));
        // End the client tick after the move, as the client does every tick.
        player.connection.handleClientTickEnd(ServerboundClientTickEndPacket.INSTANCE);
    }

    private static void answerPendingTeleport(final ServerPlayer player) {
        final Vec3 at = access(player).melnevex$awaitingPosition();
        if (at != null) {
            answerTeleport(player, at.x, at.y, at.z);
        }
    }

    /** The client's answer to the awaited teleport, reporting the given position. */
    private static void answerTeleport(final ServerPlayer player, final double x, final double y, final double z) {
        player.connection.handleAcceptTeleportPacket(new ServerboundAcceptTeleportationPacket(
                access(player).melnevex$awaitingTeleport(), x, y, z, player.getYRot(), player.getXRot()));
    }

    private static FlightListenerAccess access(final ServerPlayer player) {
        return (FlightListenerAccess) player.connection;
    }

    private static void accepted(final GameTestHelper helper, final ServerPlayer player, final double x, final String what) {
        // A move counts as accepted only when it landed exactly and no teleport back is waiting.
        helper.assertTrue(player.getX() == x && access(player).melnevex$awaitingPosition() == null,
                what + ": expected x " + text(x) + " with no teleport back, got x " + text(player.getX())
                + (access(player).melnevex$awaitingPosition() != null ? " and a teleport back" : ""));
    }

    private static void acceptedAt(final GameTestHelper helper, final ServerPlayer player,
                                   final double x, final double y, final String what) {
        helper.assertTrue(player.getX() == x && player.getY() == y
                        && access(player).melnevex$awaitingPosition() == null,
                what + ": expected x " + text(x) + ", y " + text(y) + " with no teleport back, got x "
                + text(player.getX()) + ", y " + text(player.getY())
                + (access(player).melnevex$awaitingPosition() != null ? " and a teleport back" : ""));
    }

    private static void rejected(final GameTestHelper helper, final ServerPlayer player, final double from, final String what) {
        // A move counts as rejected when the player is still at the old x and a teleport back is
        // waiting.
        helper.assertTrue(player.getX() == from
                        && access(player).melnevex$awaitingPosition() != null,
                what + ": expected the move sent back to x " + text(from)
                + ", got x " + text(player.getX()));
    }

    private static void leave(final GameTestHelper helper, final ServerPlayer player) {
        final MinecraftServer server = helper.getLevel().getServer();
        // The player is removed only if it is still the one listed under its UUID, so a second
        // call or a replaced player is left alone.
        if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
            server.getPlayerList().remove(player);
        }
    }

    private static String text(final double d) {
        // Locale.ROOT keeps the decimal point a dot in failure messages, whatever the host locale.
        return String.format(Locale.ROOT, "%.2f", d);
    }
}
