package com.melnevex.environment.hazard;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.MineAir;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Underground;
import com.melnevex.environment.body.BodyKinds;
import com.melnevex.environment.hazard.air.AirRegion;
import com.melnevex.environment.hazard.air.LevelAir;
import com.melnevex.environment.hazard.air.MineAirField;
import com.melnevex.environment.hazard.canary.Canary;
import com.melnevex.environment.hazard.canary.CanaryCageBlock;
import com.melnevex.environment.hazard.fire.Firedamp;
import com.melnevex.environment.hazard.ground.GroundStrain;
import com.melnevex.environment.hazard.lamp.DavyLampBlock;
import com.melnevex.environment.hazard.lamp.Flame;
import com.melnevex.environment.hazard.water.Inrush;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Game tests for the mine hazards: the Davy lamp, firedamp set off by a torch,
 * blackdamp hypoxia, the canary, ground bursts with and without props, an opened
 * gas {@linkplain Underground pocket} and a breach into an
 * {@linkplain Underground aquifer}. The pocket and aquifer tests install their own
 * {@code TestUnderground} and restore the previous one afterwards.
 */
public final class HazardGameTests {

	private static final Identifier MINE = id("mine");
	static final String SIZE = "15 x 12 x 15";

	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister
			.create(Registries.TEST_FUNCTION, "melnevex_environment");

	static {
		FUNCTIONS.register("hazard_davy_lamp", () -> HazardGameTests::davyLamp);
		FUNCTIONS.register("hazard_torch_in_firedamp", () -> HazardGameTests::torchInFiredamp);
		FUNCTIONS.register("hazard_blackdamp_hypoxia", () -> HazardGameTests::blackdampHypoxia);
		FUNCTIONS.register("hazard_canary", () -> HazardGameTests::canary);
		FUNCTIONS.register("hazard_burst_unsupported", () -> HazardGameTests::burstUnsupported);
		FUNCTIONS.register("hazard_burst_propped", () -> HazardGameTests::burstPropped);
		FUNCTIONS.register("hazard_pocket_opened", () -> HazardGameTests::pocketOpened);
		FUNCTIONS.register("hazard_aquifer_breach", () -> HazardGameTests::aquiferBreach);
	}

	private HazardGameTests() {
	}

	/** Registers the test functions and hooks test registration on the mod bus. */
	static void install(final IEventBus modBus) {
		FUNCTIONS.register(modBus);
		modBus.addListener(HazardGameTests::register);
	}

	private static void register(final RegisterGameTestsEvent event) {
		final Holder<TestEnvironmentDefinition<?>> plain =
				event.registerEnvironment(id("hazard"), new TestEnvironmentDefinition.AllOf());
		final Holder<TestEnvironmentDefinition<?>> noTnt = event.registerEnvironment(id("hazard_no_tnt"),
				new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
						.set(GameRules.TNT_EXPLODES, false)
						.build()));
		final Holder<TestEnvironmentDefinition<?>> realistic = event.registerEnvironment(id("hazard_realistic"),
				new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
						.set(CoreEnvironment.REALISTIC_ENVIRONMENT, true)
						.build()));
		final Holder<TestEnvironmentDefinition<?>> pocket = event.registerEnvironment(id("hazard_pocket"),
				new TestEnvironmentDefinition.AllOf());
		final Holder<TestEnvironmentDefinition<?>> aquifer = event.registerEnvironment(id("hazard_aquifer"),
				new TestEnvironmentDefinition.AllOf());
		test(event, plain, "hazard_davy_lamp", 400);
		// Only the firedamp test runs with tnt_explodes off; the roof check depends on it.
		test(event, noTnt, "hazard_torch_in_firedamp", 200);
		test(event, plain, "hazard_blackdamp_hypoxia", 300);
		test(event, plain, "hazard_canary", 4000);
		// Both burst tests need the realistic rule on for ground strain to act.
		test(event, realistic, "hazard_burst_unsupported", 300);
		test(event, realistic, "hazard_burst_propped", 300);
		test(event, pocket, "hazard_pocket_opened", 200);
		test(event, aquifer, "hazard_aquifer_breach", 1600);
	}

	private static void test(final RegisterGameTestsEvent event,
							 final Holder<TestEnvironmentDefinition<?>> environment,
							 final String name,
							 final int maxTicks) {
		// Every test uses the same mine structure; only the environment and tick limit differ.
		final TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(
				environment, MINE, maxTicks, 0, true, Rotation.NONE);
		event.registerTest(id(name), new FunctionGameTestInstance(
				ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
	}

	// ---- the Davy lamp ---------------------------------------------------------------

	/**
	 * A Davy lamp hangs under the roof of a room filling with methane. It must show a
	 * gas cap at about 2.4%, flare in explosive firedamp without setting it off, and go
	 * out in blackdamp.
	 */
	private static void davyLamp(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		room(helper, Blocks.STONE);

		final BlockPos lamp = helper.absolutePos(new BlockPos(7, 4, 7));
		helper.setBlock(new BlockPos(7, 4, 7),
				MineHazards.DAVY_LAMP.get().defaultBlockState().setValue(LanternBlock.HANGING, true));

		final AirRegion region = region(helper);
		final int v = region.volume();
		final Firedamp.Blast before = Firedamp.last(level);
		// 1.5% of the room volume in methane; the lamp hangs in the roof layer, where the reading
		// is expected between 2% and 3%.
		MineAir.of(level).release(level, inside(helper), GasMix.METHANE, 0.015 * v);

		helper.runAfterDelay(45L, () -> {
			final Flame flame = helper.getBlockState(new BlockPos(7, 4, 7)).getValue(DavyLampBlock.FLAME);
			final double methane = Environment.read(level, lamp).gas().methane();
			helper.assertTrue(flame == Flame.CAP,
					"the lamp shows " + flame + " in " + pct(methane) + " methane, not a gas cap");
			helper.assertTrue(methane > 0.020 && methane < 0.030,
					"the roof layer reads " + pct(methane) + ", not about 2.4%");
			// A further 4.6% of the volume brings the roof layer into the explosive range for the
			// flare check.
			MineAir.of(level).release(level, inside(helper), GasMix.METHANE, 0.046 * v);
		});

		helper.runAfterDelay(90L, () -> {
			final Flame flame = helper.getBlockState(new BlockPos(7, 4, 7)).getValue(DavyLampBlock.FLAME);
			final GasMix gas = Environment.read(level, lamp).gas();
			helper.assertTrue(gas.explosive(), "the roof layer is not explosive: " + gas);
			helper.assertTrue(flame == Flame.FLARE,
					"the lamp shows " + flame + " in explosive firedamp, not a flare");
			// Comparing by reference: any new blast object means the lamp set the gas off.
			helper.assertTrue(Firedamp.last(level) == before,
					"the Davy lamp set the firedamp off: " + Firedamp.last(level));
			// Blackdamp in bulk to starve the flame.
			MineAir.of(level).release(level, inside(helper), GasMix.of(0.12, 0.0, 0.10), 5.0 * v);
		});

		helper.runAfterDelay(135L, () -> {
			final Flame flame = helper.getBlockState(new BlockPos(7, 4, 7)).getValue(DavyLampBlock.FLAME);
			helper.assertTrue(flame == Flame.OUT, "the lamp shows " + flame + " in blackdamp, not out");
			flush(helper);
			helper.succeed();
		});
	}

	// ---- firedamp with tnt_explodes off ----------------------------------------------

	/**
	 * Methane past the explosive line and a torch placed on the floor with
	 * {@code tnt_explodes} off: the firedamp goes off, leaves afterdamp behind, and
	 * neither kills the player nor breaks the roof.
	 */
	private static void torchInFiredamp(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		room(helper, Blocks.STONE);
		final AirRegion region = region(helper);
		// 9.5% of the room volume, which must read explosive before the torch goes down.
		MineAir.of(level).release(level, inside(helper), GasMix.METHANE, 0.095 * region.volume());
		helper.assertTrue(region.mix().explosive(), "the room is not explosive: " + region.mix());

		final Firedamp.Blast before = Firedamp.last(level);
		final ServerPlayer player = player(helper, "torch", new Vec3(5.5, 1.0, 5.5));
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TORCH));
		final BlockPos floor = helper.absolutePos(new BlockPos(7, 0, 7));
		player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));

		helper.runAfterDelay(10L, () -> {
			try {
				final Firedamp.Blast blast = Firedamp.last(level);
				// Also checks for a new blast object, so an earlier blast in the level is not
				// counted.
				helper.assertTrue(blast != null && blast != before, "the torch did not set the firedamp off");
				helper.assertTrue(helper.getBounds().contains(Vec3.atCenterOf(blast.at())),
						"the blast was at " + blast.at());
				helper.assertTrue(blast.power() > 1.0F && blast.methaneM3() > 5.0,
						"the blast burned " + blast.methaneM3() + " m3 at power " + blast.power());

				// The burn must have spent the methane and left carbon monoxide.
				final GasMix after = Environment.read(level, inside(helper)).gas();
				// Afterdamp here means more than 0.5% carbon monoxide and less than 1% methane
				// left after the burn.
				helper.assertTrue(after.carbonMonoxide() > 0.005 && after.methane() < 0.010,
						"the room holds no afterdamp: " + after);

				helper.assertTrue(player.isAlive(), "a Forgiving firedamp blast killed the player");
				// The roof block straight above the torch must still be stone while tnt_explodes
				// is off.
				helper.assertTrue(helper.getBlockState(new BlockPos(7, 5, 7)).is(Blocks.STONE),
						"the blast broke the roof with tnt_explodes off");
				helper.succeed();
			} finally {
				leave(helper, player);
				flush(helper);
			}
		});
	}

	// ---- blackdamp -------------------------------------------------------------------

	/**
	 * Blackdamp fills the room: the air at the player's head must be short of oxygen
	 * and rich in carbon dioxide, and the player must have hypoxia.
	 */
	private static void blackdampHypoxia(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		room(helper, Blocks.STONE);
		final AirRegion region = region(helper);
		// Ten room volumes of this mix drive out the room air before the player's head is read.
		MineAir.of(level).release(level, inside(helper), GasMix.of(0.10, 0.0, 0.12), 10.0 * region.volume());

		final ServerPlayer player = player(helper, "damp", new Vec3(7.5, 1.0, 7.5));
		helper.runAfterDelay(80L, () -> {
			try {
				final Reading r = Environment.read(level, BlockPos.containing(player.getEyePosition()));
				helper.assertTrue(r.gas().oxygen() < 0.12 && r.gas().carbonDioxide() > 0.05,
						"the air at the player's head is " + r.gas());
				// Hypoxia must have reached stage 1 or higher; a missing condition fails the test.
				final Condition c = Conditions.get(player, BodyKinds.HYPOXIA).orElse(null);
				helper.assertTrue(c != null && c.stage() >= 1,
						"no hypoxia in blackdamp: " + Conditions.of(player));
				helper.succeed();
			} finally {
				leave(helper, player);
				flush(helper);
			}
		});
	}

	// ---- the canary ------------------------------------------------------------------

	/**
	 * Carbon monoxide builds in a room with a canary cage. The canary's mood must
	 * worsen one step at a time until it faints; then the room is flushed with fresh
	 * air and the canary must come round and sing again within 400 ticks.
	 */
	private static void canary(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		room(helper, Blocks.STONE);
		helper.setBlock(new BlockPos(7, 1, 7), MineHazards.CANARY_CAGE.get().defaultBlockState());
		final AirRegion region = region(helper);
		MineAir.of(level)
				.release(level, inside(helper), new GasMix(0.0, 0.0, 0.0, 0.0, 1.0, 0.0), 0.003 * region.volume());
		final Canary.Mood[] worst = {Canary.Mood.SINGING};
		final long[] flushedAt = {Long.MIN_VALUE};
		final long[] cameRoundAt = {Long.MIN_VALUE};
		helper.onEachTick(() -> {
			final Canary.Mood mood = helper.getBlockState(new BlockPos(7, 1, 7)).getValue(CanaryCageBlock.MOOD);
			final long now = level.getGameTime();
			// Long.MIN_VALUE marks that no flush has happened yet; the flush time is stored on the
			// first tick the canary faints.
			if (flushedAt[0] == Long.MIN_VALUE) {
				// While the gas builds, the mood may only hold or worsen by one step.
				if (mood.ordinal() < worst[0].ordinal() || mood.ordinal() > worst[0].ordinal() + 1) {
					helper.fail("the canary went from " + worst[0] + " to " + mood + " as the carbon monoxide built");
				}
				worst[0] = mood;
				if (mood == Canary.Mood.FAINTED) {
					MineAir.of(level).release(level, inside(helper), GasMix.AIR, 20.0 * region.volume());
					flushedAt[0] = now;
				}
			} else {
				if (mood != Canary.Mood.FAINTED && cameRoundAt[0] == Long.MIN_VALUE) {
					cameRoundAt[0] = now;
				}
				// The canary gets 400 ticks after the flush to come round before the test fails.
				if (mood == Canary.Mood.FAINTED && now - flushedAt[0] > 400) {
					helper.fail("the canary did not come round in fresh air");
				}
				if (mood == Canary.Mood.SINGING) {
					flush(helper);
					helper.succeed();
				}
			}
		});
	}

	// ---- ground strain ---------------------------------------------------------------

	/**
	 * Mining the floor under an unpropped span in deep ground must bring a burst due,
	 * then burst the span and throw rock out of its roof.
	 */
	private static void burstUnsupported(final GameTestHelper helper) {
		final GroundStrain ground = GroundStrain.of(helper.getLevel());
		final int bursts = ground.bursts;
		final EnvironmentModifier pin = deep(helper);
		stope(helper);
		final ServerPlayer player = player(helper, "burst", new Vec3(1.5, 7.0, 1.5));
		mineFloor(helper, player);
		// The zone must come due before the burst count moves: that is the warning.
		final boolean[] warned = {false};
		final String[] seen = {"no strain"};
		helper.onEachTick(() -> {
			final GroundStrain.Zone zone = ground.near(helper.absolutePos(new BlockPos(7, 0, 7)), 8);
			if (zone != null) {
				seen[0] = "strain " + zone.strain() + ", index " + zone.index();
			}
			// The warning counts only while the burst count still equals its starting value.
			if (zone != null && zone.due() && ground.bursts == bursts) {
				warned[0] = true;
			}
		});
		helper.runAfterDelay(40L, () -> {
			// Removes the depth override before the assertions, so a failed check does not leave
			// it active for other tests.
			EnvironmentModifier.unregister(pin);
			leave(helper, player);
			helper.assertTrue(warned[0],
					"no burst came due (with its warning) after mining the floor: " + seen[0]
							+ ", bursts " + (ground.bursts - bursts));
			final long thrown = helper.getLevel()
					.getEntitiesOfClass(FallingBlockEntity.class, helper.getBounds()).size();
			int holes = 0;
			for (int x = 4; x <= 10; x++) {
				for (int z = 4; z <= 10; z++) {
					// The roof layer is y3, just above the chamber at y1 to y2, across x and z 4
					// to 10; any block there that is not deepslate counts as a hole.
					if (!helper.getBlockState(new BlockPos(x, 3, z)).is(Blocks.DEEPSLATE)) {
						holes++;
					}
				}
			}
			helper.assertTrue(ground.bursts > bursts, "the span did not burst");
			helper.assertTrue(thrown > 0 || holes > 0, "the burst threw no rock out of the roof");
			helper.succeed();
		});
	}

	/**
	 * The same span with timber props at its four corners: it must take no strain,
	 * keep its whole roof and drop no rock.
	 */
	private static void burstPropped(final GameTestHelper helper) {
		final GroundStrain ground = GroundStrain.of(helper.getLevel());
		final EnvironmentModifier pin = deep(helper);
		stope(helper);
		for (final int[] p : new int[][] {{5, 5}, {5, 9}, {9, 5}, {9, 9}}) {
			helper.setBlock(new BlockPos(p[0], 1, p[1]), MineHazards.TIMBER_PROP.get().defaultBlockState());
		}
		final ServerPlayer player = player(helper, "props", new Vec3(1.5, 7.0, 1.5));
		mineFloor(helper, player);
		helper.runAfterDelay(60L, () -> {
			EnvironmentModifier.unregister(pin);
			leave(helper, player);
			final GroundStrain.Zone zone = ground.near(helper.absolutePos(new BlockPos(7, 0, 7)), 8);
			// No zone at all also passes; a zone that exists must be under 0.05 strain and not
			// due.
			helper.assertTrue(zone == null || zone.strain() < 0.05 && !zone.due(),
					"a propped span took strain: " + (zone == null ? 0.0 : zone.strain()));
			for (int x = 4; x <= 10; x++) {
				for (int z = 4; z <= 10; z++) {
					helper.assertTrue(helper.getBlockState(new BlockPos(x, 3, z)).is(Blocks.DEEPSLATE),
							"a propped span lost roof at " + x + ", " + z);
				}
			}
			helper.assertTrue(helper.getLevel()
							.getEntitiesOfClass(FallingBlockEntity.class, helper.getBounds()).isEmpty(),
					"rock fell in a propped span");
			helper.succeed();
		});
	}

	/** A block of deepslate with a low chamber hollowed out of it. */
	private static void stope(final GameTestHelper helper) {
		fill(helper, Blocks.DEEPSLATE, 0, 0, 0, 14, 5, 14);
		// The chamber is two blocks high over a solid floor at y0, under the roof at y3.
		fill(helper, Blocks.AIR, 4, 1, 4, 10, 2, 10);
	}

	/** Has the player dig a three-block-wide strip out of the chamber's floor. */
	private static void mineFloor(final GameTestHelper helper, final ServerPlayer player) {
		// Clears rows z 6 to 8 along x 4 to 10 of the floor, 21 blocks, below the chamber.
		for (int z = 6; z <= 8; z++) {
			for (int x = 4; x <= 10; x++) {
				player.gameMode.destroyBlock(helper.absolutePos(new BlockPos(x, 0, z)));
			}
		}
	}

	/**
	 * Registers a modifier that makes readings inside the test bounds report deep
	 * ground; the caller unregisters it when done.
	 */
	private static EnvironmentModifier deep(final GameTestHelper helper) {
		final AABB bounds = helper.getBounds();
		final ServerLevel level = helper.getLevel();
		// Only readings in this level and inside the test bounds are rewritten; the one changed
		// field is set to 800.0, everything else passes through from the original reading.
		final EnvironmentModifier pin = (l, pos, r) -> l != level || !bounds.contains(Vec3.atCenterOf(pos)) ? r
				: new Reading(r.medium(), r.pressureKpa(), r.temperatureC(), r.oxygenKpa(), r.depthM(),
						r.altitudeM(), r.zone(), r.salt(), r.floorM(), 800.0, r.trend(), r.gas());
		EnvironmentModifier.register(pin);
		return pin;
	}

	// ---- pockets and aquifers ----------------------------------------------------------

	/**
	 * Breaking the wall into a firedamp pocket opens it: the pocket is marked opened
	 * and its gas fills the drift the player stands in.
	 */
	private static void pocketOpened(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		fill(helper, Blocks.STONE, 2, 0, 2, 12, 5, 12);
		fill(helper, Blocks.AIR, 3, 1, 6, 6, 2, 6);
		// The pocket's cavity beyond the wall.
		fill(helper, Blocks.AIR, 8, 1, 5, 10, 2, 7);
		// The pocket centres on the middle of the cavity at local (9, 1, 6).
		final BlockPos heart = helper.absolutePos(new BlockPos(9, 1, 6));
		final Underground.Pocket pocket = new Underground.Pocket(Underground.Gas.FIREDAMP,
				heart.getX(), heart.getY(), heart.getZ(), 1, 2, 1, GasMix.of(0, 0.9, 0.01), 800.0, 18);
		final TestUnderground under = new TestUnderground(level, helper.getBounds());
		under.pocket = pocket;
		for (final BlockPos p : BlockPos.betweenClosed(
				helper.absolutePos(new BlockPos(8, 1, 5)), helper.absolutePos(new BlockPos(10, 2, 7)))) {
			under.pocketBlocks.add(p.asLong());
		}
		// Install returns the previous underground; every path out of this test must put it back,
		// which the finally block below does.
		final Underground previous = Underground.install(under);
		final ServerPlayer player = player(helper, "pocket", new Vec3(3.5, 1, 6.5));
		// Breaking local (7, 1, 6), the only stone between the drift and the cavity, opens the
		// pocket.
		player.gameMode.destroyBlock(helper.absolutePos(new BlockPos(7, 1, 6)));
		helper.runAfterDelay(20L, () -> {
			try {
				final LevelAir air = MineAirField.INSTANCE.of(level);
				helper.assertTrue(pocket.equals(air.lastOpened), "the pocket was not opened: last opened " + air.lastOpened);
				helper.assertTrue(air.opened(pocket), "the pocket is not marked opened");
				// The drift must read over 50% methane, so gas has spread past the broken wall.
				final GasMix drift = Environment.read(level, helper.absolutePos(new BlockPos(4, 2, 6))).gas();
				helper.assertTrue(drift.methane() > 0.5,
						"the drift holds " + pct(drift.methane()) + " methane after the pocket opened");
				helper.succeed();
			} finally {
				// Closes the pocket and restores the previous underground even when an assertion
				// fails, so later tests see the world's own underground again.
				MineAirField.INSTANCE.of(level).pockets().close(pocket);
				Underground.install(previous);
				leave(helper, player);
				flush(helper);
			}
		});
	}

	/**
	 * Breaking the wall in front of an aquifer starts an inrush: the breach must report
	 * the aquifer's head, flood the closed chamber's two layers below the head and no
	 * higher, and stop rising once it has settled.
	 */
	private static void aquiferBreach(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		fill(helper, Blocks.STONE, 2, 0, 2, 12, 8, 12);
		// A small reservoir wall to the west, the workings east of it.
		fill(helper, Blocks.WATER, 3, 2, 4, 3, 2, 8);
		fill(helper, Blocks.AIR, 5, 2, 6, 5, 2, 6);
		// A closed chamber from y2 to y5, roofed with stone.
		fill(helper, Blocks.AIR, 6, 2, 5, 8, 5, 7);
		final int base = helper.absolutePos(BlockPos.ZERO).getY();
		final TestUnderground under = new TestUnderground(level, helper.getBounds());
		under.aquifer = new Underground.Aquifer(base + 3, base + 1, base + 2, base + 2, base + 4);
		// The aquifer lies under the reservoir's column at local x3.
		final int ax = helper.absolutePos(new BlockPos(3, 0, 0)).getX();
		for (int z = 4; z <= 8; z++) {
			under.aquiferColumns.add(BlockPos.asLong(ax, 0, helper.absolutePos(new BlockPos(0, 0, z)).getZ()));
		}
		// From here the breach test owns the installed underground; done must run on every exit,
		// pass or fail.
		final Underground previous = Underground.install(under);
		final Inrush inrush = Inrush.of(level);
		final ServerPlayer player = player(helper, "breach", new Vec3(7.5, 4, 6.5));
		final BlockPos wall = helper.absolutePos(new BlockPos(4, 2, 6));
		player.gameMode.destroyBlock(wall);
		// Runs on each way out: the early fail, a thrown settle assertion, and the delayed final
		// check.
		final Runnable done = () -> {
			Underground.install(previous);
			leave(helper, player);
		};
		helper.runAfterDelay(3L, () -> {
			final Inrush.Breach b = breach(inrush, wall);
			// Three ticks after the wall goes, the breach must exist and report the head at base +
			// 4, the last value given to the aquifer.
			if (b == null || b.headY() != base + 4) {
				done.run();
				helper.fail("no breach at the wall: " + inrush.breaches());
			}
		});
		// Measure once the breach reports itself settled, then again 60 ticks later.
		final int[] settledWater = {-1};
		// Waits for the breach to settle, then takes a first count and schedules a second count 60
		// ticks later.
		helper.onEachTick(() -> {
			final Inrush.Breach b = breach(inrush, wall);
			if (b == null || !b.settled()) {
				return;
			}
			int water = 0;
			int dryAbove = 0;
			// The chamber interior spans x 6 to 8 and z 5 to 7, nine columns; two layers below the
			// head give 9 x 2 = 18 sources, and two layers above give 18 air blocks.
			for (int x = 6; x <= 8; x++) {
				for (int z = 5; z <= 7; z++) {
					for (int y = 2; y <= 3; y++) {
						if (helper.getBlockState(new BlockPos(x, y, z)).getFluidState().isSource()) {
							water++;
						}
					}
					for (int y = 4; y <= 5; y++) {
						if (helper.getBlockState(new BlockPos(x, y, z)).isAir()) {
							dryAbove++;
						}
					}
				}
			}
			// Only the first settled tick does the checking; settledWater stays non-negative
			// afterwards, so later ticks skip this block.
			if (settledWater[0] < 0) {
				settledWater[0] = water;
				helper.runAfterDelay(60L, () -> {
					int later = 0;
					for (int x = 6; x <= 8; x++) {
						for (int z = 5; z <= 7; z++) {
							for (int y = 2; y <= 3; y++) {
								if (helper.getBlockState(new BlockPos(x, y, z)).getFluidState().isSource()) {
									later++;
								}
							}
						}
					}
					done.run();
					helper.assertTrue(later == settledWater[0],
							"the water went on rising after the breach settled: " + settledWater[0]
									+ " then " + later);
					helper.succeed();
				});
				try {
					helper.assertTrue(water == 18,
							"the chamber's two layers below the head hold " + water
									+ " sources, not 18");
					helper.assertTrue(dryAbove == 18, "water rose above the head: "
							+ (18 - dryAbove) + " blocks over it are wet");
					// At least one chamber layer of 9 blocks must have come in, with pressure kept
					// in the narrow band between 0.15 and 0.25 atm.
					helper.assertTrue(b.flooded() >= 9 && b.pressureAtm() > 0.15 && b.pressureAtm() < 0.25,
							String.format(java.util.Locale.ROOT,
									"the breach let in %d blocks at %.2f atm", b.flooded(),
									b.pressureAtm()));
				} catch (final RuntimeException e) {
					done.run();
					throw e;
				}
			}
		});
	}

	private static Inrush.@Nullable Breach breach(final Inrush inrush, final BlockPos at) {
		for (final Inrush.Breach b : inrush.breaches()) {
			if (b.at().equals(at)) {
				return b;
			}
		}
		return null;
	}

	/**
	 * An underground that answers for the test room itself and delegates everywhere
	 * else to the one it replaced.
	 */
	private static final class TestUnderground implements Underground {

		private final Underground base;
		private final ServerLevel level;
		private final AABB bounds;
		Underground.@Nullable Pocket pocket;
		final LongOpenHashSet pocketBlocks = new LongOpenHashSet();
		Underground.@Nullable Aquifer aquifer;
		final LongOpenHashSet aquiferColumns = new LongOpenHashSet();

		TestUnderground(final ServerLevel level, final AABB bounds) {
			// The underground installed at construction becomes the fallback, so this must be
			// built before Underground.install replaces it.
			this.base = Underground.of(level);
			this.level = level;
			this.bounds = bounds;
		}

		/**
		 * Bounds are checked on x and z only, half-open, so a column belongs to the test room at
		 * any height; another level always falls through to the base underground.
		 */
		private boolean mine(final Level l, final int x, final int z) {
			return l == this.level
					&& x >= this.bounds.minX && x < this.bounds.maxX
					&& z >= this.bounds.minZ && z < this.bounds.maxZ;
		}

		@Override
		public Underground.@Nullable Pocket pocket(final Level l, final int x, final int y, final int z) {
			if (!this.mine(l, x, z)) {
				return this.base.pocket(l, x, y, z);
			}
			return this.pocket != null && this.pocketBlocks.contains(BlockPos.asLong(x, y, z)) ? this.pocket : null;
		}

		@Override
		public List<Underground.Pocket> pockets(final Level l, final int chunkX, final int chunkZ) {
			// A pocket is listed for the chunk that holds its centre, found by shifting block x
			// and z right by 4, because a chunk spans 16 blocks.
			if (l == this.level && this.pocket != null
					&& this.pocket.x() >> 4 == chunkX && this.pocket.z() >> 4 == chunkZ) {
				return List.of(this.pocket);
			}
			return this.base.pockets(l, chunkX, chunkZ);
		}

		@Override
		public double coalGas(final Level l, final int x, final int y, final int z) {
			// Coal gas is zero inside the room so that only the gas the test releases is measured.
			return this.mine(l, x, z) ? 0.0 : this.base.coalGas(l, x, y, z);
		}

		@Override
		public Underground.@Nullable Aquifer aquifer(final Level l, final int x, final int z) {
			if (!this.mine(l, x, z)) {
				return this.base.aquifer(l, x, z);
			}
			// Aquifer columns are keyed with y set to 0, matching how the test fills
			// aquiferColumns.
			return this.aquifer != null && this.aquiferColumns.contains(BlockPos.asLong(x, 0, z))
					? this.aquifer : null;
		}
	}

	// ---- the test room -----------------------------------------------------------------

	/** Builds a closed room of the given rock around a 7x4x7 air interior. */
	private static void room(final GameTestHelper helper, final Block rock) {
		fill(helper, rock, 3, 0, 3, 11, 5, 11);
		fill(helper, Blocks.AIR, 4, 1, 4, 10, 4, 10);
	}

	private static void fill(final GameTestHelper helper, final Block block,
							 final int x0, final int y0, final int z0, final int x1, final int y1, final int z1) {
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				for (int z = z0; z <= z1; z++) {
					helper.setBlock(x, y, z, block);
				}
			}
		}
	}

	/** A point in the middle of the test room, above its floor. */
	private static BlockPos inside(final GameTestHelper helper) {
		return helper.absolutePos(new BlockPos(7, 2, 7));
	}

	/** Grows the test room's air region and checks that it is sealed from the sky. */
	private static AirRegion region(final GameTestHelper helper) {
		// A room open to the sky or with no region cannot hold gas, so the test stops at once
		// instead of checking mixtures.
		final AirRegion r = MineAirField.INSTANCE.of(helper.getLevel()).grow(inside(helper));
		if (r == null) {
			throw new IllegalStateException("the test room holds no air region");
		}
		if (r.sky()) {
			throw new IllegalStateException("the test room is open to the sky: " + r);
		}
		return r;
	}

	/** Washes the test room's air region with fresh air, if it has one. */
	private static void flush(final GameTestHelper helper) {
		final LevelAir air = MineAirField.INSTANCE.existing(helper.getLevel());
		final AirRegion r = air == null ? null : air.regionAt(inside(helper));
		if (r != null) {
			// A hundred volumes of fresh air wash out what the test released; no region is left
			// untouched.
			r.release(GasMix.AIR, 100.0 * r.volume());
		}
	}

	// ---- the player --------------------------------------------------------------------

	/**
	 * Logs a new survival player in through an embedded connection and places it at
	 * the given position relative to the test.
	 */
	private static ServerPlayer player(final GameTestHelper helper, final String prefix, final Vec3 at) {
		final MinecraftServer server = helper.getLevel().getServer();
		// The hex suffix runs 0x1000 to 0xFFFE, so it is always four digits; with the prefix the
		// name stays within the 16 characters a game profile allows, and the substring below trims
		// any longer prefix.
		final String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
		final CommonListenerCookie cookie = CommonListenerCookie.createInitial(
				new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
		final ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(),
				cookie.clientInformation());
		final Connection connection = new Connection(PacketFlow.SERVERBOUND);
		// The embedded channel gives the connection a live channel, so placeNewPlayer can log the
		// player in without a network socket.
		new EmbeddedChannel(connection);
		server.getPlayerList().placeNewPlayer(connection, player, cookie);
		player.setGameMode(GameType.SURVIVAL);
		player.setPos(helper.absoluteVec(at));
		return player;
	}

	private static void leave(final GameTestHelper helper, final ServerPlayer player) {
		final MinecraftServer server = helper.getLevel().getServer();
		// Removes the player only if the list still holds this very instance, so a second leave,
		// or one after the player was already dropped, does nothing.
		if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
			server.getPlayerList().remove(player);
		}
	}

	private static String pct(final double share) {
		return String.format(java.util.Locale.ROOT, "%.2f%%", share * 100.0);
	}

	private static Identifier id(final String path) {
		return Identifier.fromNamespaceAndPath("melnevex_environment", path);
	}
}
