package com.melnevex.tech.water;

import com.melnevex.tech.steam.FluidPipeBlock;
import com.melnevex.tech.steam.SteamContent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the water control machines: the sluice gate, the pitcher pump, the siphon,
 * the water outlet and the water gauge, all run on the {@code water_control_bench} structure.
 *
 * <p>Tests that need Portals are added from {@link WaterControlWorldTests}.
 */
public final class WaterControlGameTests {

	static final Identifier BENCH = id("water_control_bench");

	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
		DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");
	/**
	 * A linked map keeps the tests registered in the order they were added.
	 */
	private static final Map<String, Integer> TESTS = new LinkedHashMap<>();

	static {
		test("water_gate_controls", 40, WaterControlGameTests::gateControls);
		test("water_gate_close_pushes_water_out", 20, WaterControlGameTests::gateClosePushesWaterOut);
		test("water_gate_jams_then_closes", 100, WaterControlGameTests::gateJamsThenCloses);
		test("water_pump_lifts_what_it_removes", 20, WaterControlGameTests::pumpLiftsWhatItRemoves);
		test("water_pump_reach_and_blocked_spout", 20, WaterControlGameTests::pumpReachAndBlockedSpout);
		test("water_pump_fills_an_outlet", 20, WaterControlGameTests::pumpFillsAnOutlet);
		test("water_siphon_runs_down_to_level", 20, WaterControlGameTests::siphonRunsDownToLevel);
		test("water_siphon_never_lifts", 20, WaterControlGameTests::siphonNeverLifts);
		test("water_siphon_loses_prime_when_dry", 20, WaterControlGameTests::siphonLosesPrimeWhenDry);
		test("water_outlet_pours_until_full", 20, WaterControlGameTests::outletPoursUntilFull);
		test("water_gauge_reads", 20, WaterControlGameTests::gaugeReads);
	}

	static void test(String name, int ticks, Consumer<GameTestHelper> body) {
		TESTS.put(name, ticks);
		FUNCTIONS.register(name, () -> body);
	}

	public static void install(IEventBus modBus) {
		// Portal tests must be added before the registers go on the bus, so they are part of the
		// same registration.
		if (ModList.get().isLoaded("melnevex_portals")) WaterControlWorldTests.addAll();
		FUNCTIONS.register(modBus);
		modBus.addListener(WaterControlGameTests::register);
	}

	private static void register(RegisterGameTestsEvent event) {
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
			id("water_control"),
			new TestEnvironmentDefinition.AllOf(List.of()));
		// Every test runs on the same bench structure with no rotation, using the tick limit given
		// when it was added.
		TESTS.forEach((name, ticks) -> event.registerTest(id(name),
			new FunctionGameTestInstance(
				ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
				new TestData<>(environment, BENCH, ticks, 0, true, Rotation.NONE))));
	}

	static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_tech", path);
	}

	// Test kit
	//
	// The tests touch water only through a {@link FakeWater} bench they own, so every
	// amount they check is exact.

	private record Bench(FakeWater water, WaterWorld.Fakes.Handle handle) {
	}

	/** A bench whose water the test owns, at the given resolution. */
	private static Bench bench(GameTestHelper helper, int quantum) {
		FakeWater water = new FakeWater(quantum);
		// The fake water covers the 9 by 9 by 9 blocks of the bench, corners 0 and 8 both
		// included.
		BoundingBox box = BoundingBox.fromCorners(helper.absolutePos(BlockPos.ZERO),
			helper.absolutePos(new BlockPos(8, 8, 8)));
		return new Bench(water, WaterWorld.fake(helper.getLevel(), box, water));
	}

	private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
		return helper.absolutePos(new BlockPos(x, y, z));
	}

	private static void check(GameTestHelper helper, boolean ok, String message) {
		helper.assertTrue(ok, message);
	}

	private static void floor(GameTestHelper helper) {
		// The stone floor covers the bench's full 9 by 9 footprint at y 0.
		for (int x = 0; x < 9; x++)
			for (int z = 0; z < 9; z++) helper.setBlock(x, 0, z, Blocks.STONE);
	}

	// The sluice gate

	/** The gate answers its crank, programs and redstone, and its capacity follows the opening. */
	private static void gateControls(GameTestHelper helper) {
		floor(helper);
		BlockPos rel = new BlockPos(4, 1, 4);
		helper.setBlock(rel, WaterControlContent.SLUICE_GATE.get().defaultBlockState()
			.setValue(SluiceGateBlock.FACING, Direction.EAST));
		SluiceGateBlockEntity gate = helper.getBlockEntity(rel, SluiceGateBlockEntity.class);
		ServerLevel level = helper.getLevel();
		SluiceGateBlock block = WaterControlContent.SLUICE_GATE.get();
		BlockState state = level.getBlockState(helper.absolutePos(rel));

		// A new gate is shut: it holds no water.
		check(helper, block.waterCapacity(state) == 0,
			"a new gate is not shut: capacity " + block.waterCapacity(state));
		check(helper, state.getFluidState().isEmpty(), "a dry gate shows water");

		// Cranking it open raises the capacity with the leaf.
		gate.set(level, 3);
		check(helper, gate.opening() == 3, "cranked to 3, the leaf is at " + gate.opening());
		check(helper, block.waterCapacity(level.getBlockState(helper.absolutePos(rel))) == 3,
			"the gate's capacity does not follow its opening");

		// A program sets the opening by name, through the same call the peripheral makes.
		Object status = gate.call("set", List.of(5.0));
		check(helper, gate.opening() == 5 && status instanceof java.util.Map<?, ?> m
				&& Integer.valueOf(5).equals(m.get("opening")),
			"a program set 5, got " + status);

		// Redstone wins over the crank and the crank-set target is kept for when it lets go.
		helper.setBlock(rel.north(), Blocks.REDSTONE_BLOCK);
		// Redstone overrides the crank, so a full signal of 15 opens the leaf to 8 whatever the
		// crank says.
		check(helper, gate.signal() == 15 && gate.opening() == 8,
			"a redstone block should open it fully: signal " + gate.signal()
				+ ", opening " + gate.opening());
		gate.set(level, 1); // the crank still turns, it just does nothing to the leaf
		check(helper, gate.opening() == 8,
			"the crank moved a gate redstone holds: " + gate.opening());
		helper.setBlock(rel.north(), Blocks.AIR);
		// Once the signal drops, the leaf goes to the last crank target, 1, rather than staying
		// where redstone left it.
		check(helper, gate.signal() == 0 && gate.opening() == 1,
			"without redstone it should go back to the crank's 1: " + gate.opening());

		// ...and shutting it puts the leaf hard on the floor.
		gate.call("close", List.of());
		check(helper, gate.opening() == 0, "close did not shut it");

		// The water under the leaf shows as flowing water and never exceeds the opening.
		BlockState wet = block.withWater(level.getBlockState(helper.absolutePos(rel))
			.setValue(SluiceGateBlock.OPENING, 4), 3);
		check(helper, wet.getFluidState().getAmount() == 3 && !wet.getFluidState().isSource(),
			"3 eighths under the leaf should show as 3/8 flowing water");
		check(helper, block.withWater(wet, 7).getValue(SluiceGateBlock.WATER) == 4,
			"a gate held more water than its opening");
		helper.succeed();
	}

	/**
	 * Closing a full-open gate with room on both sides pushes all its water out, split evenly
	 * between east and west.
	 */
	private static void gateClosePushesWaterOut(GameTestHelper helper) {
		Bench b = bench(helper, 125);
		BlockPos rel = new BlockPos(4, 2, 4);
		helper.setBlock(rel, WaterControlContent.SLUICE_GATE.get().defaultBlockState()
			.setValue(SluiceGateBlock.FACING, Direction.EAST)
			.setValue(SluiceGateBlock.OPENING, 8)
			.setValue(SluiceGateBlock.WATER, 6));
		BlockPos gatePos = helper.absolutePos(rel);
		// A lid above the gate, so the water can only leave sideways.
		b.water().wall(gatePos.above());

		SluiceGateBlockEntity gate = helper.getBlockEntity(rel, SluiceGateBlockEntity.class);
		gate.set(helper.getLevel(), 8);
		// Setting 8 first makes the crank target match the placed full opening, so the step to 0
		// is a real close that has to push the six eighths out.
		gate.set(helper.getLevel(), 0);

		int east = b.water().stored(gatePos.east());
		int west = b.water().stored(gatePos.west());
		check(helper, gate.opening() == 0 && gate.held() == 0,
			"the gate did not close: opening " + gate.opening() + ", holding " + gate.held());
		// All 6 eighths leave, half to each side.
		check(helper, east + west == 6 * 125, "750 mB should have left the gate, "
			+ (east + west) + " did");
		// With a quantum of 125 mB, six eighths are 750 mB; an even split gives 375 to each side,
		// so an uneven push shows up here even when the total is right.
		check(helper, east == 375 && west == 375, "the leaf should push both ways: east "
			+ east + ", west " + west);
		check(helper, !gate.jammed(), "a gate with room around it jammed");
		b.handle().close();
		helper.succeed();
	}

	/**
	 * Closing onto water that has nowhere to go jams the gate where its water fills the slot;
	 * once there is room it finishes closing, and no water is made or lost.
	 */
	private static void gateJamsThenCloses(GameTestHelper helper) {
		Bench b = bench(helper, 125);
		BlockPos rel = new BlockPos(4, 2, 4);
		helper.setBlock(rel, WaterControlContent.SLUICE_GATE.get().defaultBlockState()
			.setValue(SluiceGateBlock.FACING, Direction.EAST)
			.setValue(SluiceGateBlock.OPENING, 8)
			.setValue(SluiceGateBlock.WATER, 5));
		BlockPos gatePos = helper.absolutePos(rel);
		// Boxed in from east, west and above: the water has nowhere to go.
		b.water().wall(gatePos.east()).wall(gatePos.west()).wall(gatePos.above());

		SluiceGateBlockEntity gate = helper.getBlockEntity(rel, SluiceGateBlockEntity.class);
		gate.set(helper.getLevel(), 8);
		// Closing to 2 while boxed in must stop where the 5 eighths of water fill the slot, at
		// opening 5, leaving the target of 2 to be reached later.
		gate.set(helper.getLevel(), 2);
		// A jammed gate stops where its water fills the slot.
		check(helper, gate.jammed() && gate.opening() == 5 && gate.held() == 5,
			"boxed in, it should stop at its 5 eighths of water: opening " + gate.opening()
				+ ", holding " + gate.held() + ", jammed " + gate.jammed());

		// Open a way out east: the gate should finish closing to 2.
		b.water().open(gatePos.east());
		// Finishing the close happens over later ticks, so the check is retried until it passes or
		// the test's 100 tick limit runs out; the handle is closed only on the passing attempt.
		helper.succeedWhen(() -> {
			check(helper, gate.opening() == 2 && gate.held() == 2,
				"given room east it should close to 2: opening " + gate.opening()
					+ ", holding " + gate.held());
			// Closing from 5 to 2 with water filling the slot pushes out 3 eighths, 3 × 125 = 375
			// mB, all east since that is the only side opened.
			check(helper, b.water().stored(gatePos.east()) == 3 * 125,
				"3 eighths should be east, " + b.water().stored(gatePos.east()) + " mB are");
			check(helper, !gate.jammed(), "still jammed");
			b.handle().close();
		});
	}

	// The pitcher pump

	private static PitcherPumpBlockEntity pump(GameTestHelper helper, BlockPos rel, Direction spout) {
		helper.setBlock(rel, WaterControlContent.PITCHER_PUMP.get().defaultBlockState()
			.setValue(PitcherPumpBlock.FACING, spout));
		return helper.getBlockEntity(rel, PitcherPumpBlockEntity.class);
	}

	/**
	 * Four strokes lift 500 mB out of the intake and release all of it at the spout; no water
	 * is made or lost.
	 */
	private static void pumpLiftsWhatItRemoves(GameTestHelper helper) {
		Bench b = bench(helper, 1);
		BlockPos rel = new BlockPos(4, 5, 4); // space above, water 3 down
		PitcherPumpBlockEntity pump = pump(helper, rel, Direction.EAST);
		BlockPos p = helper.absolutePos(rel);
		BlockPos intake = p.below(3);
		BlockPos spout = p.east(); // the block the pump faces
		b.water().set(intake, 1000);

		ServerLevel level = helper.getLevel();
		PumpRules.Intake found = pump.intake(level, b.water());
		check(helper, found.depth() == 3, "the pump should find water 3 down, found " + found);

		int lifted = 0, released = 0;
		for (int i = 0; i < 4; i++) {
			PumpRules.Stroke s = pump.stroke(level, b.water(), found);
			lifted += s.lifted();
			released += s.released();
		}
		// Each stroke moves 125 mB: four strokes take 500 of the intake's 1000 mB, and the same
		// amount must reach the spout's block.
		check(helper, lifted == 500 && released == 500,
			"four strokes: lifted " + lifted + ", released " + released);
		check(helper, b.water().stored(intake) == 500,
			"the intake should hold 500 mB, holds " + b.water().stored(intake));
		check(helper, b.water().stored(spout) == 500,
			"the spout's block should hold 500 mB, holds " + b.water().stored(spout));
		// Conservation, spelled out: the bench made and lost nothing.
		check(helper, b.water().total() == 1000L && pump.cylinder() == 0,
			"water was made or lost: " + b.water().total() + " mB + " + pump.cylinder());

		b.handle().close();
		helper.succeed();
	}

	/**
	 * The pump's limits: water out of reach is not found, something solid under it blocks it,
	 * and a spout with no room stops it with a full cylinder.
	 */
	private static void pumpReachAndBlockedSpout(GameTestHelper helper) {
		Bench b = bench(helper, 1);
		ServerLevel level = helper.getLevel();

		// Water 8 down is out of reach.
		BlockPos rel = new BlockPos(2, 8, 2);
		PitcherPumpBlockEntity deep = pump(helper, rel, Direction.EAST);
		// The pump sits at y 8 of the bench, so water 8 down lands on the floor row, one block
		// past its reach.
		b.water().set(helper.absolutePos(rel).below(8), 1000);
		check(helper, !deep.intake(level, b.water()).found(),
			"water 8 blocks down is past a suction pump's reach");

		// Stone under the pump blocks it; a Fluid Pipe in its place carries the suction down.
		BlockPos rel2 = new BlockPos(6, 5, 6);
		PitcherPumpBlockEntity pump = pump(helper, rel2, Direction.EAST);
		BlockPos p = helper.absolutePos(rel2);
		b.water().set(p.below(2), 1000);
		helper.setBlock(rel2.below(), Blocks.STONE);
		PumpRules.Intake blocked = pump.intake(level, b.water());
		check(helper, !blocked.found() && blocked.stop() == PumpRules.Probe.BLOCKED,
			"stone in the way should block the pump: " + blocked);
		helper.setBlock(rel2.below(), SteamContent.FLUID_PIPE_1.get().defaultBlockState());
		PumpRules.Intake piped = pump.intake(level, b.water());
		check(helper, piped.depth() == 2, "a Fluid Pipe should carry the suction down to the"
			+ " water: " + piped);

		// Wall off the spout: the strokes fill the cylinder and then stop.
		for (int up = 0; up < 8; up++) b.water().wall(p.east().above(up));
		int lifted = 0;
		for (int i = 0; i < 4; i++) lifted += pump.stroke(level, b.water(), piped).lifted();
		// The cylinder holds two strokes' worth, 250 mB; once it is full further strokes lift
		// nothing, so four strokes still total 250.
		check(helper, lifted == 250 && pump.cylinder() == 250,
			"a blocked spout should stop the pump with a full cylinder: lifted " + lifted
				+ ", cylinder " + pump.cylinder());
		// The intake lost only what the cylinder holds.
		check(helper, b.water().stored(p.below(2)) == 750,
			"the intake lost other than what the cylinder holds");
		b.handle().close();
		helper.succeed();
	}

	/** A pump spouting into an outlet fills the outlet's tank. */
	private static void pumpFillsAnOutlet(GameTestHelper helper) {
		Bench b = bench(helper, 1);
		ServerLevel level = helper.getLevel();
		BlockPos rel = new BlockPos(3, 4, 4);
		PitcherPumpBlockEntity pump = pump(helper, rel, Direction.EAST);
		// An outlet in the spout's block, facing up.
		helper.setBlock(rel.east(), WaterControlContent.WATER_OUTLET.get().defaultBlockState()
			.setValue(WaterOutletBlock.FACING, Direction.UP));
		WaterOutletBlockEntity outlet = helper.getBlockEntity(rel.east(), WaterOutletBlockEntity.class);
		// An open outlet would pour its catch back out, and the tank reading would then fall short
		// of 375.
		outlet.setShut(true); // shut, so it keeps what it catches
		BlockPos p = helper.absolutePos(rel);
		b.water().set(p.below(), 1000);

		PumpRules.Intake intake = pump.intake(level, b.water());
		// Three strokes of 125 mB each make 375 mB; the 1000 mB intake keeps 625, which is all the
		// bench world holds since the tank's water is outside it.
		for (int i = 0; i < 3; i++) pump.stroke(level, b.water(), intake); // 375 mB up
		check(helper, outlet.tank().amount() == 375,
			"three strokes should put 375 mB in the outlet's tank, it holds "
				+ outlet.tank().amount());
		check(helper, b.water().total() == 625L,
			"the world should hold 625 mB, holds " + b.water().total());
		b.handle().close();
		helper.succeed();
	}

	// The siphon

	private record Siphon(SiphonEndBlockEntity keeper, SiphonEndBlockEntity other) {
	}

	/** Places two siphon ends with the given mouths and joins them. */
	private static Siphon siphon(GameTestHelper helper, BlockPos a, Direction mouthA,
								 BlockPos b, Direction mouthB) {
		helper.setBlock(a, WaterControlContent.SIPHON_END.get().defaultBlockState()
			.setValue(SiphonEndBlock.FACING, mouthA));
		helper.setBlock(b, WaterControlContent.SIPHON_END.get().defaultBlockState()
			.setValue(SiphonEndBlock.FACING, mouthB));
		boolean joined = SiphonLinks.join(helper.getLevel(),
			helper.absolutePos(a), helper.absolutePos(b), 0);
		helper.assertTrue(joined, "the ends would not join");
		return new Siphon(helper.getBlockEntity(a, SiphonEndBlockEntity.class),
			helper.getBlockEntity(b, SiphonEndBlockEntity.class));
	}

	/**
	 * A primed siphon runs water from the high end down to the low end until both levels
	 * match, and no water is made or lost.
	 */
	private static void siphonRunsDownToLevel(GameTestHelper helper) {
		Bench bench = bench(helper, 1);
		Siphon s = siphon(helper, new BlockPos(2, 5, 4), Direction.WEST,
			new BlockPos(6, 4, 4), Direction.EAST); // 1 m of fall
		ServerLevel level = helper.getLevel();
		BlockPos in = s.keeper().mouth();
		BlockPos out = s.other().mouth();
		// Two blocks of water at the intake.
		bench.water().set(in, 1000).set(in.above(), 1000);

		// Priming fills the hose from the intake.
		SiphonLinks.prime(level, bench.water(), s.keeper(), s.other());
		check(helper, s.keeper().primed()
				&& s.keeper().held() == SiphonRules.volume(s.keeper().metres()),
			"priming should fill the hose: " + s.keeper().held());

		for (int i = 0; i < 400; i++) {
			if (s.keeper().state() == SiphonEndBlockEntity.State.LEVEL) break;
			s.keeper().step(level, bench.water(), s.other());
		}
		SiphonRules.Plan plan = s.keeper().plan(bench.water(), s.other());
		check(helper, s.keeper().state() == SiphonEndBlockEntity.State.LEVEL,
			"the siphon never came to rest: " + s.keeper().state() + " " + plan);
		// The siphon counts as level once the two surfaces are within 0.0625 m, a sixteenth of a
		// block, so an exact zero head is not required; the small epsilon absorbs floating point
		// error in the plan.
		check(helper, plan.head() <= 0.0625 + 1e-9,
			"at rest the levels differ by " + plan.head() + " m");
		// What the world holds plus what is still in the hose.
		long total = bench.water().total() + s.keeper().held();
		check(helper, total == 2000L, "water was made or lost: " + total + " mB");
		check(helper, bench.water().stored(out) > 0 && s.keeper().moved() > 0L,
			"nothing reached the low end");
		bench.handle().close();
		helper.succeed();
	}

	/**
	 * A siphon only moves water down: with the other end above the intake, the hose never
	 * primes and nothing reaches the upper end.
	 */
	private static void siphonNeverLifts(GameTestHelper helper) {
		Bench bench = bench(helper, 1);
		Siphon s = siphon(helper, new BlockPos(2, 2, 4), Direction.WEST,
			new BlockPos(6, 6, 4), Direction.EAST); // the other end is higher up
		ServerLevel level = helper.getLevel();
		BlockPos in = s.keeper().mouth();
		BlockPos out = s.other().mouth();
		bench.water().set(in, 1000);

		SiphonLinks.prime(level, bench.water(), s.keeper(), s.other());
		check(helper, !s.keeper().primed() && s.keeper().held() == 0,
			"a hose that would have to lift water primed");
		for (int i = 0; i < 40; i++) s.keeper().step(level, bench.water(), s.other());
		check(helper, bench.water().stored(out) == 0 && s.keeper().moved() == 0L,
			"the siphon lifted water: " + bench.water().stored(out) + " mB above");
		check(helper, bench.water().total() == 1000L, "water was made or lost: "
			+ bench.water().total());
		bench.handle().close();
		helper.succeed();
	}

	/**
	 * A primed siphon whose intake runs dry loses its prime, and the hose empties into the
	 * low end.
	 */
	private static void siphonLosesPrimeWhenDry(GameTestHelper helper) {
		Bench bench = bench(helper, 125);
		Siphon s = siphon(helper, new BlockPos(2, 6, 4), Direction.WEST,
			new BlockPos(6, 2, 4), Direction.EAST);
		ServerLevel level = helper.getLevel();
		BlockPos in = s.keeper().mouth();
		BlockPos out = s.other().mouth();
		bench.water().set(in, 1000);

		SiphonLinks.prime(level, bench.water(), s.keeper(), s.other());
		// Step until the hose and the intake are both empty.
		for (int i = 0; i < 100; i++) {
			// Stops as soon as the hose and the intake together hold nothing; with a quantum of
			// 125 the 1000 mB at the intake moves in whole eighths, so the 100 steps cap only
			// guards against a siphon that never drains.
			if (s.keeper().held() + bench.water().stored(in) == 0) break;
			s.keeper().step(level, bench.water(), s.other());
		}
		check(helper, !s.keeper().primed(), "a siphon with a dry intake is still primed: "
			+ s.keeper().state());
		check(helper, s.keeper().held() == 0 && bench.water().stored(in) == 0,
			"the hose or the intake still hold water");
		// All 1000 mB should be in the column at the low end.
		long below = 0;
		// The low end's water may stack upward from the mouth, so the whole column of eight blocks
		// above it is summed rather than just the mouth itself.
		for (int up = 0; up < 8; up++) {
			below += bench.water().stored(out.above(up));
		}
		check(helper, below == 1000L,
			"all 1000 mB should be at the low end, " + below + " are");
		bench.handle().close();
		helper.succeed();
	}

	/** An outlet pours from its tank until the water in front backs up. */
	private static void outletPoursUntilFull(GameTestHelper helper) {
		Bench bench = bench(helper, 1);
		BlockPos rel = new BlockPos(4, 2, 4);
		helper.setBlock(rel, WaterControlContent.WATER_OUTLET.get().defaultBlockState()
			.setValue(WaterOutletBlock.FACING, Direction.NORTH));
		WaterOutletBlockEntity outlet = helper.getBlockEntity(rel, WaterOutletBlockEntity.class);
		BlockPos mouth = outlet.mouth();
		// A wall two blocks above the mouth.
		bench.water().wall(mouth.above(2));
		outlet.tank().add(Fluids.WATER, 3000);

		outlet.setShut(true);
		check(helper, outlet.release(bench.water()) == 0
				&& outlet.status() == WaterOutletBlockEntity.Status.CLOSED,
			"a shut outlet poured");
		outlet.setShut(false);
		int out = 0;
		// Ten releases are more than enough to fill the two free blocks; the count caps the loop,
		// not the amount poured.
		for (int i = 0; i < 10; i++) out += outlet.release(bench.water());
		check(helper, out == 2000 && outlet.tank().amount() == 1000,
			"it poured " + out + " mB and kept " + outlet.tank().amount());
		check(helper, outlet.status() == WaterOutletBlockEntity.Status.BACKED_UP,
			"full in front, it says " + outlet.status());
		check(helper, bench.water().total() + outlet.tank().amount() == 3000L,
			"water was made or lost");
		// The tank is reachable from every side except the mouth, here north.
		check(helper, outlet.tank(Direction.NORTH) == null && outlet.tank(Direction.SOUTH) != null,
			"pipes must reach the tank from any side but the mouth");
		bench.handle().close();
		helper.succeed();
	}

	/**
	 * The gauge reads the water in front of it: amount, surface height, depth and a redstone
	 * signal that a comparator reads too.
	 */
	private static void gaugeReads(GameTestHelper helper) {
		Bench bench = bench(helper, 1);
		BlockPos rel = new BlockPos(4, 3, 4);
		helper.setBlock(rel, WaterControlContent.WATER_GAUGE.get().defaultBlockState()
			.setValue(WaterGaugeBlock.FACING, Direction.EAST));
		WaterGaugeBlockEntity gauge = helper.getBlockEntity(rel, WaterGaugeBlockEntity.class);
		ServerLevel level = helper.getLevel();
		BlockPos front = helper.absolutePos(rel).east(); // reading straight ahead

		// Nothing in front: dry, signal 0.
		GaugeRules.Reading dry = gauge.read(level, bench.water());
		check(helper, !dry.wet() && gauge.signal() == 0, "a dry gauge reads " + dry);

		// 625 mB in front: the surface at y + 0.625 and a signal of 10, which a comparator reads.
		bench.water().set(front, 625);
		GaugeRules.Reading part = gauge.read(level, bench.water());
		check(helper, part.mb() == 625
				&& Math.abs(part.surfaceY() - (front.getY() + 0.625)) < 1e-9
				&& gauge.signal() == 10,
			"625 mB read as " + part + ", signal " + gauge.signal());
		int comparator = level.getBlockState(helper.absolutePos(rel))
			.getAnalogOutputSignal(level, helper.absolutePos(rel), Direction.WEST);
		check(helper, comparator == 10, "a comparator would read " + comparator);

		// A full column reaches up a storey: the surface reads y + 1.5 of the front block.
		bench.water().set(front, 1000).set(front.above(), 500)
			.set(front.below(), 1000);
		GaugeRules.Reading deep = gauge.read(level, bench.water());
		check(helper, Math.abs(deep.surfaceY() - (front.getY() + 1.5)) < 1e-9
				&& Math.abs(deep.depth() - 2.5) < 1e-9
				&& gauge.signal() == 15,
			"a 2.5 m column read as " + deep);

		// With only the block below full, the surface reads at the front block's floor.
		bench.water().set(front, 0).set(front.above(), 0);
		GaugeRules.Reading below = gauge.read(level, bench.water());
		check(helper, below.mb() == 0 && Math.abs(below.surfaceY() - front.getY()) < 1e-9,
			"water just below should read its surface: " + below);
		// The program call must agree with the reading just taken: no water in the front block.
		Object reply = gauge.call("level", List.of());
		check(helper, reply instanceof java.util.Map<?, ?> map
				&& Integer.valueOf(0).equals(map.get("mb")),
			"the device reads " + reply);
		bench.handle().close();
		helper.succeed();
	}

	private WaterControlGameTests() {
	}
}
