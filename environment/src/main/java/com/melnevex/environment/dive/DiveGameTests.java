/*
 * Registers a set of game tests for dive gear and runs each one in the pool structure with fake
 * survival players. Each test replaces the environment reading near its players with a fixed sea,
 * fresh-water or air reading. It then waits a set number of ticks and checks tank pressure, body
 * assessments, conditions, health or dive computer readouts. Most tests record their results
 * first, then unregister their environment modifier and remove their players, and only then
 * assert, so a failed assertion still leaves the level clean. The static block fills the function
 * register before install hooks it to the mod bus.
 */
package com.melnevex.environment.dive;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.body.Assessment;
import com.melnevex.environment.body.BodyKinds;
import com.melnevex.environment.body.BodySystem;
import com.melnevex.environment.body.Mode;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the dive gear: survival players placed in the pool structure, with the environment reading
 * pinned around them so their bodies step against a known depth or altitude.
 */
public final class DiveGameTests {

	/**
	 * Every test places this one structure, so all player coordinates below are relative to the
	 * pool's origin.
	 */
	private static final Identifier POOL = Identifier.fromNamespaceAndPath("melnevex_environment", "pool");
	/**
	 * Holds the test functions by name; register() reuses the same names as test ids, so both
	 * registration lists must stay in step.
	 */
	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
			DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_environment");

	private DiveGameTests() {
	}

	static {
		// The static initializer runs when the class loads, which is no later than install(), so
		// these entries exist before the register is attached to the bus.
		FUNCTIONS.register("dive_tank_use_by_depth", () -> DiveGameTests::tankUseByDepth);
		FUNCTIONS.register("dive_tank_breathes_under_water", () -> DiveGameTests::tankBreathesUnderWater);
		FUNCTIONS.register("dive_nitrox_oxygen_clock", () -> DiveGameTests::nitroxOxygenClock);
		FUNCTIONS.register("dive_wetsuit_slows_cooling", () -> DiveGameTests::wetsuitSlowsCooling);
		FUNCTIONS.register("dive_computer_ceiling_after_bounce", () -> DiveGameTests::computerCeilingAfterBounce);
		FUNCTIONS.register("dive_oxygen_bottle_at_altitude", () -> DiveGameTests::oxygenBottleAtAltitude);
		FUNCTIONS.register("dive_abyss_hull_only", () -> DiveGameTests::abyssHullOnly);
	}

	/**
	 * Attaches the function register and the test-registration listener to the mod bus; both are
	 * needed for a test id to resolve to its function.
	 */
	static void install(IEventBus modBus) {
		FUNCTIONS.register(modBus);
		modBus.addListener(DiveGameTests::register);
	}

	private static void register(RegisterGameTestsEvent event) {
		// An empty AllOf adds no setup, so most tests run with the default game rules.
		Holder<TestEnvironmentDefinition<?>> environment =
				event.registerEnvironment(id("dive"), new TestEnvironmentDefinition.AllOf());
		// Only the dive computer test uses this environment, which turns on the
		// realistic-environment game rule before the test starts.
		Holder<TestEnvironmentDefinition<?>> realistic = event.registerEnvironment(id("dive_realistic"),
				new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
						.set(CoreEnvironment.REALISTIC_ENVIRONMENT, true).build()));

		// The tick count is each test's timeout, and each one is above that test's longest
		// runAfterDelay; for example 125 < 300 here and 695 < 1200 for the bounce test.
		test(event, environment, "dive_tank_use_by_depth", 300);
		test(event, environment, "dive_tank_breathes_under_water", 200);
		test(event, environment, "dive_nitrox_oxygen_clock", 400);
		test(event, environment, "dive_wetsuit_slows_cooling", 500);
		test(event, realistic, "dive_computer_ceiling_after_bounce", 1200);
		test(event, environment, "dive_oxygen_bottle_at_altitude", 200);
		test(event, environment, "dive_abyss_hull_only", 500);
	}

	private static void test(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment,
	                         String name, int ticks) {
		// Zero setup ticks, marked required, with no rotation, so the relative positions used by
		// player() and setBlock match the structure as it was saved.
		TestData<Holder<TestEnvironmentDefinition<?>>> data =
				new TestData<>(environment, POOL, ticks, 0, true, Rotation.NONE);
		// The function key and the test id share one name, which links this instance to the
		// function registered in the static block.
		event.registerTest(id(name), new FunctionGameTestInstance(
				ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
	}

	/**
	 * Tank gas used per body step scales with the ambient pressure: each diver's use is checked against the
	 * {@link Physics} of its own depth, and the deep diver's per-step use against the shallow one's.
	 */
	private static void tankUseByDepth(GameTestHelper helper) {
		ServerPlayer shallow = player(helper, "shal", 1.5, 2.5);
		ServerPlayer deep = player(helper, "deep", 5.5, 2.5);
		shallow.setItemSlot(EquipmentSlot.CHEST, Diving.filledTank(GasMix.AIR, 200.0));
		deep.setItemSlot(EquipmentSlot.CHEST, Diving.filledTank(GasMix.AIR, 200.0));
		// The two players stand four blocks apart, so each one's three-wide column gets only its
		// own depth.
		EnvironmentModifier pin = pinAround(helper, shallow, () -> sea(2.0, 15.0), deep, () -> sea(30.0, 15.0));
		EnvironmentModifier.register(pin);

		// Sampling starts now, so count is the number of body steps taken during the wait.
		Samples sShallow = track(helper, shallow);
		Samples sDeep = track(helper, deep);
		// The extra update() calls pick up a step made on this same tick before the counts are
		// read.
		helper.runAfterDelay(125, () -> {
			sShallow.update();
			sDeep.update();
			double usedShallow = 200.0 - tankAtm(shallow);
			double usedDeep = 200.0 - tankAtm(deep);
			EnvironmentModifier.unregister(pin);
			leave(helper, shallow);
			leave(helper, deep);

			helper.assertTrue(sShallow.count >= 4 && sDeep.count >= 4,
					"the bodies stepped " + sShallow.count + " and " + sDeep.count + " times");
			// The expected use per step is 0.25 times the ambient pressure over 12; a tank that
			// loses n times this after n steps matches to within 1e-6.
			double perSecondShallow = 0.25 * Physics.waterPressureAtm(1.0, 2.0, true) / 12.0;
			double perSecondDeep = 0.25 * Physics.waterPressureAtm(1.0, 30.0, true) / 12.0;
			helper.assertTrue(Math.abs(usedShallow - sShallow.count * perSecondShallow) < 1.0e-6,
					String.format(Locale.ROOT, "2 m: %d seconds used %.5f atm, not %.5f", sShallow.count,
							usedShallow, sShallow.count * perSecondShallow));
			helper.assertTrue(Math.abs(usedDeep - sDeep.count * perSecondDeep) < 1.0e-6,
					String.format(Locale.ROOT, "30 m: %d seconds used %.5f atm, not %.5f", sDeep.count,
							usedDeep, sDeep.count * perSecondDeep));

			// Step counts divide out, so the ratio must equal P(30 m)/P(2 m); the 3.2 bound also
			// fails if Physics scaled pressure wrongly for both depths.
			double ratio = (usedDeep / sDeep.count) / (usedShallow / sShallow.count);
			double expected = Physics.waterPressureAtm(1.0, 30.0, true)
					/ Physics.waterPressureAtm(1.0, 2.0, true);
			helper.assertTrue(ratio > 3.2 && Math.abs(ratio - expected) < 1.0e-6,
					String.format(Locale.ROOT, "a second at 30 m took %.3f times a second at 2 m, not %.3f",
							ratio, expected));
			helper.succeed();
		});
	}

	/**
	 * A player in a walled water column cannot breathe until a filled air tank is worn; the tank then lets them
	 * breathe and loses gas, and a nearly empty tank does not.
	 */
	private static void tankBreathesUnderWater(GameTestHelper helper) {
		// Builds a stone floor with four water blocks above it, walled in glass on all four sides,
		// so the player at (2.5, 2.5) is fully submerged.
		helper.setBlock(2, 0, 2, Blocks.STONE);
		for (int y = 1; y <= 4; y++) {
			for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
				helper.setBlock(2 + d[0], y, 2 + d[1], Blocks.GLASS);
			}
			helper.setBlock(2, y, 2, Blocks.WATER);
		}
		ServerPlayer player = player(helper, "scuba", 2.5, 2.5);
		// The check happens before any tick runs, which shows that water alone blocks breathing.
		helper.assertTrue(!breathes(player), "water let the player breathe without a tank");
		player.setItemSlot(EquipmentSlot.CHEST, Diving.filledTank(GasMix.AIR, 100.0));
		// The 45-tick wait gives the body time to make at least one assessment from the tank
		// before last() is read.
		helper.runAfterDelay(45, () -> {
			try {
				helper.assertTrue(breathes(player), "a tank of air did not let the player breathe under "
						+ "water: " + breathDiagnosis(player));
				Assessment a = BodySystem.body(player).last();
				helper.assertTrue(a != null && a.breathing(), "the body did not breathe from the tank: " + a);
				helper.assertTrue(tankAtm(player) < 100.0, "breathing took no gas from the tank");

				// Swapping in a 0.5 atm tank and checking at once tests the breathing decision
				// itself, without waiting for another body step.
				player.setItemSlot(EquipmentSlot.CHEST, Diving.filledTank(GasMix.AIR, 0.5));
				helper.assertTrue(!breathes(player), "an empty tank still let the player breathe");
				helper.succeed();
			} finally {
				leave(helper, player);
			}
		});
	}

	/**
	 * At 40 m an EAN32 diver breathes the mix's oxygen, runs the CNS clock well ahead of an air diver, is
	 * warned of oxygen toxicity where the air diver is not, and takes up less nitrogen.
	 */
	private static void nitroxOxygenClock(GameTestHelper helper) {
		ServerPlayer air = player(helper, "air", 1.5, 2.5);
		ServerPlayer nitrox = player(helper, "ean", 5.5, 2.5);
		air.setItemSlot(EquipmentSlot.CHEST, Diving.filledTank(GasMix.AIR, 200.0));
		nitrox.setItemSlot(EquipmentSlot.CHEST, Diving.filledTank(GasMix.EAN32, 200.0));
		// Both divers get the same 40 m reading, so the gas mix is the only difference between
		// them.
		EnvironmentModifier pin = pinAround(helper, air, () -> sea(40.0, 15.0), nitrox, () -> sea(40.0, 15.0));
		EnvironmentModifier.register(pin);

		helper.runAfterDelay(250, () -> {
			// All values are read before cleanup, because removing the players or the modifier
			// afterwards could change them.
			double cnsAir = BodySystem.body(air).cnsPct();
			double cnsNitrox = BodySystem.body(nitrox).cnsPct();
			// Compares the nitrogen level of the first tissue compartment of each diver.
			double n2Air = BodySystem.body(air).tissues().nitrogen(0);
			double n2Nitrox = BodySystem.body(nitrox).tissues().nitrogen(0);
			boolean warned = Conditions.has(nitrox, BodyKinds.OXYGEN_TOXICITY);
			boolean airWarned = Conditions.has(air, BodyKinds.OXYGEN_TOXICITY);
			Assessment a = BodySystem.body(nitrox).last();
			EnvironmentModifier.unregister(pin);
			leave(helper, air);
			leave(helper, nitrox);

			// On EAN32 the expected oxygen partial pressure is 0.32 times the ambient pressure at
			// 40 m, allowing 0.01 atm.
			helper.assertTrue(a != null && Math.abs(a.ppO2()
							- 0.32 * Physics.waterPressureAtm(1.0, 40.0, true)) < 0.01,
					"the body did not breathe the tank's EAN32: ppO2 "
							+ (a == null ? null : a.ppO2()));
			// CNS must be more than three times the air diver's and above 0.5 percent, which rules
			// out two near-zero values passing by ratio alone.
			helper.assertTrue(cnsNitrox > 3.0 * cnsAir && cnsNitrox > 0.5,
					String.format(Locale.ROOT, "CNS clock after 12 s at 40 m: EAN32 %.3f%%, air %.3f%%",
							cnsNitrox, cnsAir));
			helper.assertTrue(warned && !airWarned,
					"oxygen toxicity: EAN32 warned " + warned + ", air warned " + airWarned);
			helper.assertTrue(n2Nitrox < n2Air,
					String.format(Locale.ROOT, "nitrogen taken up: EAN32 %.3f, air %.3f", n2Nitrox, n2Air));
			helper.succeed();
		});
	}

	/**
	 * At 1100 m a pure-oxygen bottle is breathed at the ambient pressure and keeps the climber from hypoxia,
	 * while an air tank is left untouched and its wearer turns hypoxic.
	 */
	private static void oxygenBottleAtAltitude(GameTestHelper helper) {
		ServerPlayer oxygen = player(helper, "oxy", 1.5, 2.5);
		ServerPlayer air = player(helper, "thin", 5.5, 2.5);
		oxygen.setItemSlot(EquipmentSlot.CHEST, Diving.filledTank(GasMix.OXYGEN, 100.0));
		air.setItemSlot(EquipmentSlot.CHEST, Diving.filledTank(GasMix.AIR, 100.0));
		// Both climbers share the 1100 m air reading, so the difference comes only from what is in
		// each tank.
		EnvironmentModifier pin = pinAround(helper, oxygen, () -> air(1100.0, 5.0), air, () -> air(1100.0, 5.0));
		EnvironmentModifier.register(pin);

		helper.runAfterDelay(90, () -> {
			Assessment a = BodySystem.body(oxygen).last();
			Assessment b = BodySystem.body(air).last();
			double used = 100.0 - tankAtm(oxygen);
			double unused = 100.0 - tankAtm(air);
			boolean hypoxicOnOxygen = Conditions.has(oxygen, BodyKinds.HYPOXIA);
			boolean hypoxicOnAir = Conditions.has(air, BodyKinds.HYPOXIA);
			EnvironmentModifier.unregister(pin);
			leave(helper, oxygen);
			leave(helper, air);

			// Pure oxygen breathed at ambient pressure gives a ppO2 equal to that pressure, so the
			// check compares a.ppO2() with p directly.
			double p = Physics.airPressureAtm(1100.0);
			helper.assertTrue(a != null && Math.abs(a.ppO2() - p) < 0.01,
					"the climber on oxygen breathes ppO2 " + (a == null ? null : a.ppO2()) + ", not " + p);
			helper.assertTrue(used > 0.0 && !hypoxicOnOxygen,
					"oxygen: used " + used + " atm, hypoxic " + hypoxicOnOxygen);
			// The air tank must show exactly 100 atm, meaning the gear took nothing from it, while
			// the wearer still turns hypoxic.
			helper.assertTrue(b != null && b.ppO2() < 0.13 && unused == 0.0 && hypoxicOnAir,
					String.format(Locale.ROOT, "air: ppO2 %.3f, tank used %.3f atm, hypoxic %s",
							b == null ? Double.NaN : b.ppO2(), unused, hypoxicOnAir));
			helper.succeed();
		});
	}

	/**
	 * In 1-degree fresh water at 3 m a wetsuit slows the core's cooling per body step by the suit's
	 * insulation factor.
	 */
	private static void wetsuitSlowsCooling(GameTestHelper helper) {
		ServerPlayer bare = player(helper, "bare", 1.5, 2.5);
		ServerPlayer suited = player(helper, "suit", 5.5, 2.5);
		// Only the suited player wears the wetsuit, in the legs slot, and both get the same
		// fresh-water reading.
		suited.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Diving.WETSUIT.get()));
		AABB bounds = helper.getBounds();
		// Pins every position in the test bounds, not just the players' columns, to 3 m of
		// 1-degree fresh water.
		EnvironmentModifier pin = (level, pos, r) -> level == helper.getLevel()
				&& bounds.contains(Vec3.atCenterOf(pos)) ? fresh(3.0, 1.0) : r;
		EnvironmentModifier.register(pin);

		Samples sBare = track(helper, bare);
		Samples sSuit = track(helper, suited);
		helper.runAfterDelay(330, () -> {
			sBare.update();
			sSuit.update();
			// The core drop is measured from 37 degrees, which assumes both bodies start there.
			double dropBare = 37.0 - BodySystem.body(bare).coreC();
			double dropSuit = 37.0 - BodySystem.body(suited).coreC();
			EnvironmentModifier.unregister(pin);
			leave(helper, bare);
			leave(helper, suited);

			helper.assertTrue(dropBare > 0.1, String.format(Locale.ROOT,
					"the bare core fell only %.3f degrees in 1-degree water", dropBare));
			// Math.max(1, ...) keeps the divisor above zero if the suited body never stepped;
			// dividing by steps makes the ratio a per-step comparison.
			double ratio = (dropBare / sBare.count) / (dropSuit / Math.max(1, sSuit.count));
			double expected = DiveGear.suitInsulation(DiveGearItem.Kind.WETSUIT,
					Physics.waterPressureAtm(1.0, 3.0, false));
			// The insulation factor is taken at the 3 m fresh-water pressure, and the ratio must
			// fall within 2 percent of it.
			helper.assertTrue(dropSuit > 0.0 && Math.abs(ratio - expected) < 0.02 * expected,
					String.format(Locale.ROOT, "cooling a second: bare %.5f, wetsuit %.5f degrees "
									+ "(%.2f times slower, not %.2f)",
							dropBare / sBare.count, dropSuit / Math.max(1, sSuit.count), ratio, expected));
			helper.succeed();
		});
	}

	/**
	 * After a dive to 60 m and a quick rise to 3 m, the dive computer shows the ceiling the tissues owe, a stop
	 * on the 3 m mark at or below it, and that the diver went above the ceiling.
	 */
	private static void computerCeilingAfterBounce(GameTestHelper helper) {
		ServerPlayer diver = player(helper, "bounce", 2.5, 2.5);
		diver.setItemSlot(EquipmentSlot.CHEST, Diving.filledTank(GasMix.AIR, 200.0));
		diver.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Diving.DIVE_COMPUTER.get()));
		// A one-element array lets the scheduled lambdas change the depth that the modifier reads
		// on every query.
		double[] depth = {0.5};
		AABB bounds = helper.getBounds();
		EnvironmentModifier pin = (level, pos, r) -> level == helper.getLevel()
				&& bounds.contains(Vec3.atCenterOf(pos)) ? sea(depth[0], 8.0) : r;
		EnvironmentModifier.register(pin);

		// Timeline: 0.5 m for the first 50 ticks, then 60 m until tick 650, then 3 m for 45 ticks
		// before the final check.
		helper.runAfterDelay(50, () -> depth[0] = 60.0);
		helper.runAfterDelay(650, () -> {
			DiveReadout deepRead = diver.getExistingDataOrNull(Diving.READOUT.get());
			// Cleans up before failing, so the modifier and player do not remain once the dive is
			// found not to have reached 60 m.
			if (deepRead == null || !deepRead.diving() || deepRead.maxDepthM() < 59.0F) {
				EnvironmentModifier.unregister(pin);
				leave(helper, diver);
				helper.fail("no dive logged at 60 m: " + deepRead);
			}
			depth[0] = 3.0;
		});
		helper.runAfterDelay(695, () -> {
			DiveReadout r = diver.getExistingDataOrNull(Diving.READOUT.get());
			// The expected ceiling is computed from the same tissues, using the computer gradient
			// factors of realistic mode.
			double expected = BodySystem.body(diver).tissues()
					.ceilingDepthM(Mode.REALISTIC.gfComputer(), 1.0, 10.06);
			EnvironmentModifier.unregister(pin);
			leave(helper, diver);

			helper.assertTrue(r != null && r.has(1)
					&& r.has(4), "no dive computer readout: " + r);
			helper.assertTrue(expected > 3.5, String.format(Locale.ROOT,
					"the tissues owe no ceiling below 3 m after the bounce: %.2f m", expected));
			// Allows 0.051 m of difference between the ceiling on the readout and the one computed
			// here.
			helper.assertTrue(Math.abs(r.ceilingM() - expected) <= 0.051, String.format(Locale.ROOT,
					"the computer's ceiling %.2f m is not the tissues' %.2f m", r.ceilingM(), expected));
			// The stop must be the first multiple of 3 at or below the ceiling; for example, a
			// ceiling of 4.2 m requires a stop of 6 m.
			helper.assertTrue(r.stopM() % 3 == 0 && r.stopM() >= r.ceilingM()
							&& r.stopM() < r.ceilingM() + 3.0F,
					"the stop " + r.stopM() + " m is not the 3 m mark at or below the ceiling " + r.ceilingM());
			helper.assertTrue(r.has(8) && r.has(32)
							&& r.brokeAtM() > 0.0F,
					"the computer did not see the diver above the ceiling: " + r);
			helper.assertTrue(r.noStopS() == 0 && r.toSurfaceS() > 0,
					"a diver owing a stop has no-stop time or no time to surface: " + r);
			helper.succeed();
		});
	}

	/**
	 * At 320 m on a 4% oxygen mix the diver gets stage 3 HPNS, is slowed to a standstill and, in Forgiving
	 * Mode, hurt down to the health floor and no further; the computer flags the depth. A player pinned to
	 * surface air next to them is untouched.
	 */
	private static void abyssHullOnly(GameTestHelper helper) {
		ServerPlayer diver = player(helper, "abyss", 1.5, 2.5);
		ServerPlayer hull = player(helper, "hull", 5.5, 2.5);
		// The tank holds a custom mix of 0.04 oxygen and 0.96 of the other fraction.
		diver.setItemSlot(EquipmentSlot.CHEST, Diving.filledTank(new GasMix(0.04, 0.96), 200.0));
		diver.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Diving.DIVE_COMPUTER.get()));
		// Both players start at 6 health and 10 food, so a hull player still at 6 shows they took
		// no harm.
		for (ServerPlayer p : new ServerPlayer[]{diver, hull}) {
			p.getFoodData().setFoodLevel(10);
			p.setHealth(6.0F);
		}
		EnvironmentModifier pin = pinAround(helper, diver, () -> sea(320.0, 4.0), hull, () -> air(0.0, 20.0));
		EnvironmentModifier.register(pin);

		// The finally block cleans up even when an assertion throws, and succeed() is reached only
		// if every assertion passed.
		helper.runAfterDelay(300, () -> {
			try {
				Condition hpns = Conditions.get(diver, BodyKinds.HPNS).orElse(null);
				helper.assertTrue(hpns != null && hpns.stage() == 3,
						"320 m: no HPNS III: " + Conditions.of(diver));
				// The diver must be alive and at the Forgiving floor health within 0.001, which
				// shows the harm stopped at the floor.
				helper.assertTrue(diver.isAlive() && Math.abs(diver.getHealth()
								- Mode.FORGIVING.floorHealth()) < 0.001,
						"Forgiving: hurt to the floor and no further, health " + diver.getHealth());
				MobEffectInstance slow = diver.getEffect(MobEffects.SLOWNESS);
				// An amplifier of 3 or more is what the test takes as being held still.
				helper.assertTrue(slow != null && slow.getAmplifier() >= 3,
						"320 m: not held still: " + slow);
				DiveReadout r = diver.getExistingDataOrNull(Diving.READOUT.get());
				helper.assertTrue(r != null && r.has(128), "the dive computer did not "
						+ "flag the hull-only depth: " + r);
				helper.assertTrue(!Conditions.has(hull, BodyKinds.HPNS)
								&& Math.abs(hull.getHealth() - 6.0F) < 0.001,
						"inside the hull: " + Conditions.of(hull) + ", health " + hull.getHealth());
			} finally {
				EnvironmentModifier.unregister(pin);
				leave(helper, diver);
				leave(helper, hull);
			}
			helper.succeed();
		});
	}

	/** Counts the distinct assessments a player's body has made. */
	private static final class Samples {
		private final ServerPlayer player;
		/**
		 * Compared by reference, so the same assessment object read on many ticks is counted only
		 * once.
		 */
		private Assessment last;
		int count;

		Samples(ServerPlayer player) {
			this.player = player;
		}

		void update() {
			Assessment a = BodySystem.body(player).last();
			if (a != null && a != last) {
				last = a;
				count++;
			}
		}
	}

	private static Samples track(GameTestHelper helper, ServerPlayer player) {
		Samples s = new Samples(player);
		// Samples once per tick for the rest of the test, so every new assessment the body makes
		// is seen.
		helper.onEachTick(s::update);
		return s;
	}

	/**
	 * Pins the reading inside the test bounds to each player's own reading in the columns within one block of
	 * where that player stands; everywhere else the reading is left alone.
	 */
	private static EnvironmentModifier pinAround(GameTestHelper helper, ServerPlayer a,
	                                             Supplier<Reading> readingA,
	                                             ServerPlayer b,
	                                             Supplier<Reading> readingB) {
		AABB bounds = helper.getBounds();
		// Positions are taken once, when the modifier is built, so players must already stand
		// where they will stay.
		BlockPos atA = a.blockPosition();
		BlockPos atB = b.blockPosition();
		// Height is ignored, so the whole 3x3 column around a player is pinned; at x 1.5 and 5.5
		// the columns cover block x 0 to 2 and 4 to 6 and do not overlap.
		Predicate<BlockPos> nearA =
				pos -> Math.abs(pos.getX() - atA.getX()) <= 1 && Math.abs(pos.getZ() - atA.getZ()) <= 1;
		Predicate<BlockPos> nearB =
				pos -> Math.abs(pos.getX() - atB.getX()) <= 1 && Math.abs(pos.getZ() - atB.getZ()) <= 1;
		return (level, pos, r) -> {
			// Readings from other levels or from outside the test bounds pass through unchanged.
			if (level != helper.getLevel() || !bounds.contains(Vec3.atCenterOf(pos))) {
				return r;
			}
			// Player a is tested first, so a would win where the two areas overlapped.
			if (nearA.test(pos)) {
				// The supplier runs on every query, so each lookup gets a new Reading.
				return readingA.get();
			}
			if (nearB.test(pos)) {
				return readingB.get();
			}
			return r;
		};
	}

	/** A salt-water reading at a depth. */
	static Reading sea(double depthM, double c) {
		// Pressure is stored in kPa, and ppO2 is derived from the total pressure in atm; elevation
		// is the negated depth.
		double atm = Physics.waterPressureAtm(1.0, depthM, true);
		return new Reading(Reading.Medium.WATER, Physics.atmToKpa(atm), c,
				Physics.atmToKpa(Physics.ppO2Atm(atm)), depthM, -depthM, Reading.LightZone.SUNLIT,
				true, 2.0, 0.0, Reading.Trend.STEADY);
	}

	/** An air reading at an altitude. */
	static Reading air(double altitudeM, double c) {
		// An air reading has zero depth and stores the altitude as its elevation.
		double atm = Physics.airPressureAtm(altitudeM);
		return new Reading(Reading.Medium.AIR, Physics.atmToKpa(atm), c,
				Physics.atmToKpa(Physics.ppO2Atm(atm)), 0.0, altitudeM, Reading.LightZone.NONE,
				false, 0.0, 0.0, Reading.Trend.STEADY);
	}

	/** A fresh-water reading at a depth. */
	static Reading fresh(double depthM, double c) {
		// Same as sea() but using the fresh-water pressure formula, with the matching boolean set
		// to false.
		double atm = Physics.waterPressureAtm(1.0, depthM, false);
		return new Reading(Reading.Medium.WATER, Physics.atmToKpa(atm), c,
				Physics.atmToKpa(Physics.ppO2Atm(atm)), depthM, -depthM, Reading.LightZone.SUNLIT,
				false, 2.0, 0.0, Reading.Trend.STEADY);
	}

	/**
	 * NaN when no tank is worn; this makes the subtractions in the tests NaN and every comparison
	 * false, so the assertions fail.
	 */
	private static double tankAtm(ServerPlayer player) {
		BreathingGas gas = DiveGear.tankGas(player);
		return gas == null ? Double.NaN : gas.pressureAtm();
	}

	private static String breathDiagnosis(ServerPlayer player) {
		BlockPos eyes = BlockPos.containing(player.getEyePosition());
		BreathingGas gas = DiveGear.tankGas(player);
		DiveGear.State state = player.getExistingDataOrNull(Diving.STATE.get());
		Reading r = player.getExistingData(EnvironmentContent.READING).orElse(null);
		// Falls back to 1 atm when the player has no reading attached, to work out usable litres.
		double ambient = r != null ? r.pressureAtm() : 1.0;
		return "pos=" + player.position() + " eyes=" + eyes
				+ " eyeBlock=" + player.level().getBlockState(eyes)
				+ " eyeFluid=" + player.level().getFluidState(eyes)
				+ " gas=" + gas + " regulatorOutUntil=" + (state == null ? "none" : state.regulatorOutUntil)
				+ " now=" + player.level().getGameTime() + " reading=" + r
				+ " usable=" + (gas == null ? "n/a" : gas.usableLitres(ambient));
	}

	private static boolean breathes(ServerPlayer player) {
		// The event starts with breathing off, so it returns true only when a listener allows
		// breathing.
		LivingBreatheEvent event = new LivingBreatheEvent(player, false, 1, 4);
		NeoForge.EVENT_BUS.post(event);
		return event.canBreathe();
	}

	private static ServerPlayer player(GameTestHelper helper, String prefix, double x, double z) {
		MinecraftServer server = helper.getLevel().getServer();
		// Adds four random hex digits so repeated or parallel runs get different names, then cuts
		// the name to the 16-character username limit.
		String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
		CommonListenerCookie cookie = CommonListenerCookie.createInitial(
				new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
		ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(),
				cookie.clientInformation());

		Connection connection = new Connection(PacketFlow.SERVERBOUND);
		// Wraps the connection in an in-memory channel so placeNewPlayer can send packets with no
		// real client.
		new EmbeddedChannel(connection);
		server.getPlayerList().placeNewPlayer(connection, player, cookie);
		player.setGameMode(GameType.SURVIVAL);
		// y = 1.0 relative puts the feet on top of the structure's floor layer at the given
		// column.
		player.setPos(helper.absoluteVec(new Vec3(x, 1.0, z)));
		return player;
	}

	private static void leave(GameTestHelper helper, ServerPlayer player) {
		MinecraftServer server = helper.getLevel().getServer();
		// Removes the player only if the list still maps the UUID to this same instance, so a
		// second call does nothing.
		if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
			server.getPlayerList().remove(player);
		}
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_environment", path);
	}
}
