/*
 * Registers two NeoForge game tests for free flight, unless a benchmark mode is on, and runs them
 * on a live server. The cruise test joins a creative flyer through the real packet listener, moves
 * the player's free-flight origin far from the home body, and checks that moves just under the
 * supercruise step are accepted while a move ten times larger is sent back. The retained-carry
 * test builds a two-body system whose published snapshot it swaps between steps. It checks that
 * carried position survives clock gaps and deferred corrections, and that an orientation change
 * leaves a flyer's inertial velocity unchanged. Both tests clear their per-player state in finally
 * blocks.
 */
package com.melnevex.portals.space.free.fly;

import com.melnevex.core.flight.FastFlight;
import com.melnevex.core.mixin.flight.FlightListenerAccess;
import com.melnevex.core.perf.Bench;
import com.melnevex.core.space.MoveAllowance;
import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.ViewFrame;
import com.melnevex.portals.space.system.SystemWorld;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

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
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class FreeFlightGameTests {

	private static final String NAMESPACE = "melnevex_portals_freefly";
	private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
	private static final String CRUISE = "cruise_grant";
	private static final String RETAINED = "retained_carry";
	/**
	 * Distance added along the system z axis to the home body's centre to place the cruising
	 * player; the assertion text describes it as 1.5 Mm.
	 */
	private static final double NORTH_OF_HOME = 1_500_000;
	/**
	 * Spawn height in blocks above the level's maximum Y.
	 */
	private static final int ABOVE_TOP = 100;
	/**
	 * Fraction of the supercruise step used for each accepted move, so every test move stays below
	 * the step and therefore below the grant.
	 */
	private static final double FLOWN = 0.95;

	private FreeFlightGameTests() {
	}

	/**
	 * Registers the test functions under the same ids that registerTests points its function keys
	 * at. When either benchmark switch is on, nothing is registered.
	 */
	static void registerFunctions(final RegisterEvent event) {
		if (PlanetBench.enabled() || Bench.ON) return;
		event.register(Registries.TEST_FUNCTION, registry -> {
			registry.register(id(CRUISE), (Consumer<GameTestHelper>) FreeFlightGameTests::cruiseGrant);
			registry.register(id(RETAINED), (Consumer<GameTestHelper>) FreeFlightGameTests::retainedCarry);
		});
	}

	static void registerTests(final RegisterGameTestsEvent event) {
		if (PlanetBench.enabled() || Bench.ON) return;
		// Both tests share one environment with no extra conditions.
		final var environment = event.registerEnvironment(
				id("free_space"),
				new TestEnvironmentDefinition.AllOf()
		);
		// Both tests use the empty structure with a 100-tick limit, no setup ticks, marked as
		// required and unrotated.
		event.registerTest(id(CRUISE), new FunctionGameTestInstance(
				ResourceKey.create(Registries.TEST_FUNCTION, id(CRUISE)),
				new TestData<>(environment, EMPTY_STRUCTURE, 100, 0, true, Rotation.NONE)
		));
		event.registerTest(id(RETAINED), new FunctionGameTestInstance(
				ResourceKey.create(Registries.TEST_FUNCTION, id(RETAINED)),
				new TestData<>(environment, EMPTY_STRUCTURE, 100, 0, true, Rotation.NONE)
		));
	}

	private static Identifier id(final String path) {
		return Identifier.fromNamespaceAndPath(NAMESPACE, path);
	}

	private static void cruiseGrant(final GameTestHelper helper) {
		final var player = flyer(helper);
		final var id = player.getUUID();
		try {
			final MinecraftServer server = helper.getLevel().getServer();
			final StarSystem system = SystemWorld.home(server).system();
			final SpaceField field = FreeFlight.field(server);
			final double now = SpaceClock.now(player.level());
			// Index of the home body in the field's state at the current space clock, used to read
			// its centre.
			final int home = field.state(now).indexOf(system.home().orElseThrow().id());

			final Vec3d there = field.centre(home, now).add(new Vec3d(0, 0, NORTH_OF_HOME));
			// Stores, under the player's UUID, the difference between the target point and the
			// player's real system position. The finally block removes it so later tests do not
			// inherit it.
			FreeFlight.TEST_ORIGINS.put(id, there.subtract(FreeSpace.toSystem(
					player.getX(), player.getY(), player.getZ(), field.scale()
			)));

			// The 200 here is the same figure passed to Supercruise.levelStep below, so the grant
			// and the expected step are derived for one setting.
			FastFlight.choose(player, 200);
			// One free-flight tick runs before the grant is read, so the allowance reflects the
			// player at the moved origin.
			FreeFlight.tickPlayer(player);
			final double gap = Supercruise.nearest(field.state(now), there).gap();
			final double step = Supercruise.levelStep(gap, field.scale(), 200);
			final double granted = MoveAllowance.blocksPerTick(player);
			helper.assertTrue(step > 200,
					"supercruise 1.5 Mm out should be over 200 level blocks a tick, got " + text(step));
			helper.assertTrue(granted >= step, "the grant " + text(granted)
					+ " should cover the step " + text(step));

			final double base = player.getY();
			// Alternates between base plus 0.95 step and base. With a step of 300 that is eight
			// moves of 285 blocks. Each must land exactly and leave no teleport waiting.
			for (int i = 0; i < 8; i++) {
				final double y = i % 2 == 0 ? base + FLOWN * step : base;
				clientTick(player, y);
				FreeFlight.tickPlayer(player);
				accepted(helper, player, y, "cruise move " + i + " of " + text(FLOWN * step) + " blocks");
			}
			player.connection.tick();

			final double from = player.getY();
			// Ten steps in one move, for example 3000 blocks for a step of 300, must be refused
			// and sent back to the starting y.
			move(player, from + 10 * step);
			rejected(helper, player, from, "a move ten times the cruise");
			// Answers the teleport the rejection queued, so the player is not left waiting when it
			// is removed.
			answerPendingTeleport(player);
			helper.succeed();
		} finally {
			FreeFlight.TEST_ORIGINS.remove(id);
			leave(helper, player);
		}
	}

	/**
	 * Builds a copy of the home system holding only the primary and the home body, so the
	 * snapshots below can list exactly those two.
	 */
	private static void retainedCarry(final GameTestHelper helper) {
		final StarSystem original = SystemWorld.home(helper.getLevel().getServer()).system();
		final Body home = original.home().orElseThrow();
		final StarSystem system = new StarSystem(
				original.generatorVersion(), original.worldSeed(), original.index(), original.seed(),
				original.name(), original.catalogue(), original.blocksPerAu(),
				List.of(original.primary()), List.of(home), home.id()
		);
		final AtomicReference<SystemSnapshot> published = new AtomicReference<>(carrySnapshot(
				system, 0, 0, Vec3d.ZERO, com.melnevex.core.space.celestial.Rotation.IDENTITY
		));
		// The field reads its snapshot through the reference, so each published.set changes what
		// the next field query sees.
		final SpaceField field = new SpaceField(system, published::get);
		final ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.getAbilities().flying = true;
		player.getAbilities().mayfly = true;

		final Vec3d offset = new Vec3d(24, 32, 16);
		// Equals the home body's position in carrySnapshot at epoch 0 with no shift. The player
		// therefore starts exactly offset from the home centre.
		final Vec3d base = new Vec3d(1_000_000, 2_000_000, 3_000_000);
		player.setPos(FreeSpace.toLevel(base.add(offset), field.scale()));
		player.setDeltaMovement(Vec3.ZERO);
		try {
			FreeMotion.before(player);
			// The first carry at clock 0 must leave an endpoint, which the later steps rely on.
			FreeMotion.carry(player, field, 0, true);
			helper.assertTrue(((FreeBody) player).melnevex$freeEndpoint() != null,
					"actual player mixin did not retain an endpoint");

			published.set(carrySnapshot(system, 3, 1, Vec3d.ZERO,
					com.melnevex.core.space.celestial.Rotation.IDENTITY));
			FreeMotion.before(player);
			// A jump from clock 0 to 60 exceeds MOST_CLOCK_STEP of 40. The earlier clock is only
			// kept when the retained endpoint holds a snapshot, and the offset must still match
			// after the carry.
			FreeMotion.carry(player, field, 60, true);
			assertOffset(helper, player, field, 60, offset,
					"three-second publication gap lost carried position");

			final Vec3d correction = new Vec3d(512, -256, 128);
			// Same epoch with a higher sequence, but the home body is shifted by the correction.
			published.set(carrySnapshot(system, 3, 2, correction,
					com.melnevex.core.space.celestial.Rotation.IDENTITY));
			FreeMotion.before(player);
			// Computes the carry without applying it, then applies the returned displacement, as a
			// caller that defers movement would.
			final Vec3 pending = FreeMotion.carry(player, field, 60, false);
			FreeMotion.applyCarry(player, pending);
			assertOffset(helper, player, field, 60, offset, "deferred same-clock correction was lost");
			final Vec3 position = player.position();
			FreeMotion.before(player);
			// ended recorded the position plus the pending carry. After applyCarry, before()
			// therefore sees no outside move, and a second carry at the same clock must not shift
			// the player.
			FreeMotion.carry(player, field, 60, true);
			helper.assertTrue(position.distanceTo(player.position()) < 1.0e-8,
					"correction applied twice or before() treated it as a teleport");

			final PlanetFrame tile = new PlanetFrame(8192, 4096, 63, 1536);
			final FlightFrame.Surfaces surfaces = new FlightFrame.Surfaces() {
				@Override
				public PlanetFrame frame(final String body) {
					// Only the home body has a surface frame; every other body id gets null.
					return body.equals(home.id()) ? tile : null;
				}

				@Override
				public int referenceX(final String body) {
					return 0;
				}
			};
			final ViewFrame oldFrame = FlightFrame.atCurrent(
					field.state(60), 60, surfaces,
					FreeSpace.toSystem(player.getX(), player.getY(), player.getZ(), field.scale())
			);
			player.setDeltaMovement(new Vec3(0.3, -0.2, 0.5));
			// The player's velocity expressed in system axes under the frame before the rotation
			// is published.
			final Vec3d inertial = FlightFrame.toSystem(oldFrame, 0.3, -0.2, 0.5, field.scale());

			// before() records the velocity that startFrame converts, so it runs before the new
			// snapshot is published.
			FreeMotion.before(player);
			published.set(carrySnapshot(system, 3, 3, correction,
					com.melnevex.core.space.celestial.Rotation.axisAngle(new Vec3d(0, 0, 1), Math.PI / 2)));
			final ViewFrame newFrame = FreeMotion.startFrame(player, field, surfaces, 60);
			final Vec3 velocity = player.getDeltaMovement();
			helper.assertTrue(inertial.distance(FlightFrame.toSystem(
					newFrame, velocity.x, velocity.y, velocity.z, field.scale()
			)) < 1.0e-8, "orientation adoption rotated a creative flyer's inertial velocity");

			// forget must clear the endpoint, or a later flight would carry stale state.
			FreeMotion.forget(player);
			helper.assertTrue(((FreeBody) player).melnevex$freeEndpoint() == null,
					"leaving retained stale carry state");
			helper.succeed();
		} finally {
			FreeMotion.forget(player);
			player.discard();
		}
	}

	/**
	 * Builds a snapshot with the primary fixed at the origin and the home body moving at (200,
	 * -100, 50) from (1e6, 2e6, 3e6). For example, epoch 3 with no shift puts the home body at
	 * (1_000_600, 1_999_700, 3_000_150). The sequence tells apart publications at the same epoch.
	 */
	private static SystemSnapshot carrySnapshot(
			final StarSystem system,
			final double epoch,
			final long sequence,
			final Vec3d shift,
			final com.melnevex.core.space.celestial.Rotation orientation
	) {
		final Vec3d velocity = new Vec3d(200, -100, 50);
		return new SystemSnapshot(epoch, 0.05, sequence, List.of(
				new SystemSnapshot.BodyState(
						system.primary().id(), Vec3d.ZERO, Vec3d.ZERO, Vec3d.ZERO,
						com.melnevex.core.space.celestial.Rotation.IDENTITY, Vec3d.ZERO
				),
				new SystemSnapshot.BodyState(
						system.homeId(),
						new Vec3d(1_000_000, 2_000_000, 3_000_000).addScaled(velocity, epoch).add(shift),
						velocity, Vec3d.ZERO, orientation, Vec3d.ZERO
				)
		));
	}

	private static void assertOffset(
			final GameTestHelper helper,
			final ServerPlayer player,
			final SpaceField field,
			final double tick,
			final Vec3d offset,
			final String failure
	) {
		// Offset is measured from the home body's centre at the given tick, with tolerance 1e-7.
		final int home = field.state(tick).indexOf(
				SystemWorld.home(helper.getLevel().getServer()).system().home().orElseThrow().id());
		final Vec3d position = FreeSpace.toSystem(player.getX(), player.getY(), player.getZ(), field.scale());
		helper.assertTrue(position.subtract(field.centre(home, tick)).distance(offset) < 1.0e-7, failure);
	}

	/**
	 * Creates a creative, flying player whose name ends in a random four-digit hex number. The
	 * player joins through the server's player list and starts ABOVE_TOP blocks over the top of
	 * the level at the test origin. The first teleport is answered, so later moves are not refused
	 * as unconfirmed.
	 */
	private static ServerPlayer flyer(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		final MinecraftServer server = level.getServer();
		final String name = "cruise" + Integer.toHexString(
				ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF)
		);
		final CommonListenerCookie cookie = CommonListenerCookie.createInitial(
				new GameProfile(UUID.randomUUID(), name), false
		);
		final ServerPlayer player = new ServerPlayer(
				server, level, cookie.gameProfile(), cookie.clientInformation()
		) {
			// Creative mode is reported by overriding gameMode rather than by changing the
			// player's game mode.
			@Override
			public GameType gameMode() {
				return GameType.CREATIVE;
			}
		};
		// An embedded channel lets the player join through the real packet listener.
		final Connection connection = new Connection(PacketFlow.SERVERBOUND);
		new EmbeddedChannel(connection);
		server.getPlayerList().placeNewPlayer(connection, player, cookie);
		// Marks the client as loaded so the listener handles movement packets from this player.
		player.connection.markClientLoaded();
		player.getAbilities().mayfly = true;
		player.getAbilities().flying = true;
		final Vec3 over = helper.absoluteVec(new Vec3(1.5, 0, 1.5));
		player.connection.teleport(over.x, level.getMaxY() + 1 + ABOVE_TOP, over.z, 0.0F, 0.0F);
		player.connection.tick();
		answerPendingTeleport(player);
		return player;
	}

	/**
	 * Imitates one client tick: the connection's server tick, then one position packet followed by
	 * a tick-end packet.
	 */
	private static void clientTick(final ServerPlayer player, final double y) {
		player.connection.tick();
		move(player, y);
	}

	private static void move(final ServerPlayer player, final double y) {
		// Only y changes. The on-ground and collision flags are both false, as for a flyer.
		player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.Pos(
				player.getX(), y, player.getZ(), false, false
		));
		player.connection.handleClientTickEnd(ServerboundClientTickEndPacket.INSTANCE);
	}

	/**
	 * Confirms the teleport the listener is waiting for, using its id and position read through
	 * the accessor. When none is pending, it does nothing.
	 */
	private static void answerPendingTeleport(final ServerPlayer player) {
		final Vec3 at = access(player).melnevex$awaitingPosition();
		if (at != null) {
			player.connection.handleAcceptTeleportPacket(new ServerboundAcceptTeleportationPacket(
					access(player).melnevex$awaitingTeleport(), at.x, at.y, at.z,
					player.getYRot(), player.getXRot()
			));
		}
	}

	private static FlightListenerAccess access(final ServerPlayer player) {
		return (FlightListenerAccess) player.connection;
	}

	private static void accepted(
			final GameTestHelper helper,
			final ServerPlayer player,
			final double y,
			final String what
	) {
		// Requires exact equality of y and no teleport waiting, so any correction by the listener
		// counts as a failure.
		helper.assertTrue(player.getY() == y && access(player).melnevex$awaitingPosition() == null,
				what + ": expected y " + text(y) + " with no teleport back, got y " + text(player.getY())
						+ (access(player).melnevex$awaitingPosition() != null ? " and a teleport back" : ""));
	}

	private static void rejected(
			final GameTestHelper helper,
			final ServerPlayer player,
			final double from,
			final String what
	) {
		// A rejection means y is unchanged and a teleport back is waiting.
		helper.assertTrue(player.getY() == from && access(player).melnevex$awaitingPosition() != null,
				what + ": expected the move sent back to y " + text(from) + ", got y " + text(player.getY()));
	}

	private static void leave(final GameTestHelper helper, final ServerPlayer player) {
		final MinecraftServer server = helper.getLevel().getServer();
		// Removes the player only if the list still maps its UUID to this same object.
		if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
			server.getPlayerList().remove(player);
		}
	}

	private static String text(final double d) {
		// Locale.ROOT keeps the decimal point a dot in failure messages whatever the server
		// locale.
		return String.format(Locale.ROOT, "%.2f", d);
	}
}
