/*
 * GameTests that build stone basins inside the 9x9x9 test box, place water and water-control
 * blocks, and then check what the world looks like afterwards. addAll registers each scenario with
 * WaterControlGameTests under a name and a tick count. Each scenario lays out its stone with
 * basin, sets up the device, and then asserts either after a fixed delay (runAfterDelay) or by
 * retrying until the checks pass (succeedWhen). The shared water total makes conservation checks
 * possible: a test snapshots it, lets the device act, and compares. Water held inside pumps,
 * outlets and siphons is outside that total, so those tests add or compare the device's own
 * amount.
 */
package com.melnevex.tech.water;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * GameTests that put water in the world and check the water-control blocks with it: a shut gate holds, an open
 * gate passes, a pump lifts, an outlet empties, a siphon drains and a gauge reads. Every cell of the test box is
 * read for water, not just the source.
 */
final class WaterControlWorldTests {
    private WaterControlWorldTests() {
    }

    /**
     * Seven scenarios are registered here, and each gets its own tick number. The tests that wait
     * on flow get the larger numbers: gate_holds has 120 against its own 100-tick delay, and
     * siphon and both open-gate tests have 400. The pump and gauge tests call their devices
     * directly and get 60 and 40.
     */
    static void addAll() {
        WaterControlGameTests.test("water_world_gate_holds", 120, WaterControlWorldTests::gateHolds);
        WaterControlGameTests.test("water_world_pump", 60, WaterControlWorldTests::pump);
        WaterControlGameTests.test("water_world_outlet", 200, WaterControlWorldTests::outlet);
        WaterControlGameTests.test("water_world_siphon", 400, WaterControlWorldTests::siphon);
        WaterControlGameTests.test("water_world_gauge", 40, WaterControlWorldTests::gauge);
        WaterControlGameTests.test("water_world_gate_passes", 400, WaterControlWorldTests::gatePasses);
        WaterControlGameTests.test("water_world_gate_closes", 400, WaterControlWorldTests::gateCloses);
    }

    /** All the water in the 9x9x9 test box: water blocks plus what sluice gates hold. */
    static long water(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long mb = 0;
        // The loop visits all 729 cells of the box, converting each relative position to world
        // coordinates before reading it.
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                for (int z = 0; z < 9; z++) {
                    BlockPos p = helper.absolutePos(new BlockPos(x, y, z));
                    BlockState s = level.getBlockState(p);
                    // Only cells whose block is water or a sluice gate are summed. Counting gates
                    // means water a gate holds still shows up in the total. Outlet tanks, pumps
                    // and siphon ends are never counted, which is why the tests using them account
                    // for that water on their own.
                    if (s.is(Blocks.WATER) || s.getBlock() instanceof SluiceGateBlock) {
                        mb += WaterWorld.of(level).stored(p);
                    }
                }
            }
        }
        return mb;
    }

    /** A basin: a stone floor under the open area and its rim, stone walls around it up to {@code top}. */
    static void basin(GameTestHelper helper, int x0, int z0, int x1, int z1, int floorY, int top) {
        // The loops run one block past the open area on each side, so the floor also lies under
        // the rim. Walls rise only on rim cells, from floorY + 1 up to top. Example: basin(2, 4,
        // 6, 4, 0, 2) gives a one-wide channel over x 2..6 at z 4, with a floor at y 0 and walls
        // at y 1..2 on x 1, x 7, z 3 and z 5.
        for (int x = x0 - 1; x <= x1 + 1; x++) {
            for (int z = z0 - 1; z <= z1 + 1; z++) {
                helper.setBlock(x, floorY, z, Blocks.STONE);
                boolean edge = x < x0 || x > x1 || z < z0 || z > z1;
                if (edge) {
                    for (int y = floorY + 1; y <= top; y++) {
                        helper.setBlock(x, y, z, Blocks.STONE);
                    }
                }
            }
        }
    }

    private static void gateHolds(GameTestHelper helper) {
        basin(helper, 2, 4, 6, 4, 0, 2);
        // The gate sits mid-channel at x 4, with the pool at x 2..3 to its west and the dry cells
        // x 5..6 to its east.
        helper.setBlock(new BlockPos(4, 1, 4), WaterControlContent.SLUICE_GATE.get().defaultBlockState()
                .setValue(SluiceGateBlock.FACING, Direction.EAST));
        // Stone above the gate closes the y 2 gap, so water can only reach the east side through
        // the gate itself.
        helper.setBlock(new BlockPos(4, 2, 4), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 1, 4), Blocks.WATER);
        helper.setBlock(new BlockPos(3, 1, 4), Blocks.WATER);
        helper.runAfterDelay(100, () -> {
            for (int x = 5; x <= 6; x++) {
                helper.assertTrue(!helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(x, 1, 4)))
                        .is(Blocks.WATER), "water got past a shut gate at x " + x);
            }
            // The two source blocks make up the expected 2000 mB. Since gate cells are counted,
            // water the gate took in would still be in the total.
            helper.assertTrue(water(helper) == 2000, "the pool should still hold 2000 mB, holds " + water(helper));
            helper.succeed();
        });
    }

    private static void pump(GameTestHelper helper) {
        // This is a 3x3 pool one block deep: walls up to y 1, and all nine interior cells filled
        // at y 1.
        basin(helper, 3, 3, 5, 5, 0, 1);
        for (int x = 3; x <= 5; x++) {
            for (int z = 3; z <= 5; z++) {
                helper.setBlock(x, 1, z, Blocks.WATER);
            }
        }
        // At y 3 the pump sits with one air block between it and the pool surface at y 1, which is
        // why the intake depth is expected to be 2.
        BlockPos rel = new BlockPos(4, 3, 4);
        helper.setBlock(rel, WaterControlContent.PITCHER_PUMP.get().defaultBlockState()
                .setValue(PitcherPumpBlock.FACING, Direction.EAST));
        helper.setBlock(rel.east(), WaterControlContent.WATER_OUTLET.get().defaultBlockState()
                .setValue(WaterOutletBlock.FACING, Direction.UP));
        WaterOutletBlockEntity outlet = (WaterOutletBlockEntity) helper.getBlockEntity(rel.east(),
                WaterOutletBlockEntity.class);
        // The outlet is shut so that it keeps whatever arrives in its tank, which lets the tank
        // amount be compared with what the pump lifted.
        outlet.setShut(true);
        PitcherPumpBlockEntity pump = (PitcherPumpBlockEntity) helper.getBlockEntity(rel,
                PitcherPumpBlockEntity.class);
        ServerLevel level = helper.getLevel();
        long before = water(helper);
        WaterWorld world = WaterWorld.of(level);
        // The pump finds the pool itself, 2 down; then four strokes lift 500 mB.
        PumpRules.Intake intake = pump.intake(level, world);
        helper.assertTrue(intake.depth() == 2, "the pump should find the pool 2 down: " + intake);
        int lifted = 0;
        for (int i = 0; i < 4; i++) {
            lifted += pump.stroke(level, world, intake).lifted();
        }
        // lifted changes inside the loop, so it is copied into an effectively final variable that
        // the succeedWhen lambda can capture.
        int took = lifted;
        helper.assertTrue(took == 500, "four strokes lifted " + took + " mB");
        helper.succeedWhen(() -> {
            helper.assertTrue(outlet.tank().amount() == took,
                    "the tank holds " + outlet.tank().amount());
            // The outlet tank is outside water()'s count, so the pool must have dropped by exactly
            // the amount the tank gained.
            helper.assertTrue(water(helper) == before - took,
                    "the pool lost " + (before - water(helper)) + " mB for " + took + " lifted");
        });
    }

    private static void outlet(GameTestHelper helper) {
        // Walls reach y 3 so the released water stays inside the 3x3 basin. The outlet at y 4
        // faces down over the centre cell.
        basin(helper, 3, 3, 5, 5, 0, 3);
        BlockPos rel = new BlockPos(4, 4, 4);
        helper.setBlock(rel, WaterControlContent.WATER_OUTLET.get().defaultBlockState()
                .setValue(WaterOutletBlock.FACING, Direction.DOWN));
        WaterOutletBlockEntity outlet = (WaterOutletBlockEntity) helper.getBlockEntity(rel,
                WaterOutletBlockEntity.class);
        outlet.tank().add(Fluids.WATER, 2000);
        // The test passes once the preloaded 2000 mB has left the tank and all of it sits in the
        // basin as counted water.
        helper.succeedWhen(() -> {
            helper.assertTrue(outlet.tank().amount() == 0,
                    "the outlet still holds " + outlet.tank().amount());
            helper.assertTrue(water(helper) == 2000,
                    "the basin holds " + water(helper) + " mB, not 2000");
        });
    }

    private static void siphon(GameTestHelper helper) {
        // A raised basin full of water (x 1..3) and a dry basin below it (x 6..7).
        basin(helper, 1, 3, 3, 5, 3, 5);
        // The low basin's walls end at y 2, so end b at y 3 sits just above its rim, over the low
        // basin's far side.
        basin(helper, 6, 3, 7, 5, 0, 2);
        for (int x = 1; x <= 3; x++) {
            for (int z = 3; z <= 5; z++) {
                helper.setBlock(x, 4, z, Blocks.WATER);
            }
        }
        BlockPos a = new BlockPos(2, 5, 4);
        BlockPos b = new BlockPos(7, 3, 4);
        helper.setBlock(a, WaterControlContent.SIPHON_END.get().defaultBlockState()
                .setValue(SiphonEndBlock.FACING, Direction.DOWN));
        helper.setBlock(b, WaterControlContent.SIPHON_END.get().defaultBlockState()
                .setValue(SiphonEndBlock.FACING, Direction.DOWN));
        ServerLevel level = helper.getLevel();
        helper.assertTrue(SiphonLinks.join(level, helper.absolutePos(a), helper.absolutePos(b), 0),
                "the ends would not join");
        SiphonEndBlockEntity keeper = (SiphonEndBlockEntity) helper.getBlockEntity(a,
                SiphonEndBlockEntity.class);
        SiphonEndBlockEntity other = (SiphonEndBlockEntity) helper.getBlockEntity(b, SiphonEndBlockEntity.class);
        // The total is taken before priming, so any water the siphon draws in during priming is
        // covered by the held() term in the final check.
        long before = water(helper);
        SiphonLinks.prime(level, WaterWorld.of(level), keeper, other);
        helper.assertTrue(keeper.primed(), "the siphon would not prime: "
                + keeper.plan(WaterWorld.of(level), other));
        helper.succeedWhen(() -> {
            long low = 0;
            // Only the low basin's interior at y 1..2 is summed, so water that stays in the raised
            // basin cannot satisfy the first check.
            for (int x = 6; x <= 7; x++) {
                for (int z = 3; z <= 5; z++) {
                    for (int y = 1; y <= 2; y++) {
                        BlockPos p = helper.absolutePos(new BlockPos(x, y, z));
                        if (level.getBlockState(p).is(Blocks.WATER)) {
                            low += WaterWorld.of(level).stored(p);
                        }
                    }
                }
            }
            helper.assertTrue(low >= 1000, "the low basin holds " + low + " mB");
            // Water inside the siphon is not a water block, so keeper.held() is added back before
            // the total is compared with the starting amount.
            helper.assertTrue(water(helper) + keeper.held() == before,
                    "water was made or lost: " + (water(helper) + keeper.held()) + " of " + before);
        });
    }

    private static void gauge(GameTestHelper helper) {
        // This single-cell basin holds the one water block at (4, 1, 4).
        basin(helper, 4, 4, 4, 4, 0, 1);
        helper.setBlock(new BlockPos(4, 1, 4), Blocks.WATER); // the only block of water
        // The gauge faces east, so it reads the water one block east of it.
        helper.setBlock(new BlockPos(3, 2, 4), WaterControlContent.WATER_GAUGE.get().defaultBlockState()
                .setValue(WaterGaugeBlock.FACING, Direction.EAST));
        helper.setBlock(new BlockPos(3, 1, 4), Blocks.STONE); // the block under the gauge
        WaterGaugeBlockEntity gauge = (WaterGaugeBlockEntity) helper.getBlockEntity(new BlockPos(3, 2, 4),
                WaterGaugeBlockEntity.class);
        helper.succeedWhen(() -> {
            // read samples the water immediately rather than waiting for the gauge's
            // position-offset serverTick cycle, so the test does not depend on timing.
            GaugeRules.Reading r = gauge.read(helper.getLevel());
            // The reading expects mb 1000 together with wet and depth 1.0 for one block of water, so
            // wet and depth are checked along with mb.
            helper.assertTrue(r.mb() == 1000 && r.wet() && Math.abs(r.depth() - 1.0) < 1e-9, "the gauge reads " + r);
        });
    }

    private static void gateCloses(GameTestHelper helper) {
        basin(helper, 2, 4, 6, 4, 0, 2);
        BlockPos at = new BlockPos(4, 1, 4);
        helper.setBlock(at, WaterControlContent.SLUICE_GATE.get().defaultBlockState()
                .setValue(SluiceGateBlock.FACING, Direction.EAST));
        helper.setBlock(new BlockPos(4, 2, 4), Blocks.STONE);
        for (int x = 2; x <= 3; x++) {
            helper.setBlock(new BlockPos(x, 1, 4), Blocks.WATER);
        }
        SluiceGateBlockEntity gate = (SluiceGateBlockEntity) helper.getBlockEntity(at, SluiceGateBlockEntity.class);
        // Passing 8 opens the gate; opening() and held() are then watched to see the gate fill and
        // later shut.
        gate.set(helper.getLevel(), 8); // open it
        helper.runAfterDelay(200, () -> {
            // After 200 ticks the open gate must hold some water. Because gate cells are counted,
            // total includes that held water.
            helper.assertTrue(gate.held() > 0, "the open gate never filled");
            long total = water(helper);
            gate.set(helper.getLevel(), 0); // shut it
            // Shutting with 0 must empty the gate, so the water it held has to come back out as
            // water blocks inside the box with the total unchanged.
            helper.succeedWhen(() -> {
                helper.assertTrue(gate.opening() == 0 && gate.held() == 0,
                        "the gate did not shut: opening " + gate.opening() + ", holds " + gate.held());
                helper.assertTrue(water(helper) == total,
                        "closing made or lost water: " + water(helper) + " of " + total);
            });
        });
    }

    private static void gatePasses(GameTestHelper helper) {
        basin(helper, 2, 4, 6, 4, 0, 2);
        helper.setBlock(new BlockPos(4, 1, 4), WaterControlContent.SLUICE_GATE.get().defaultBlockState()
                .setValue(SluiceGateBlock.FACING, Direction.EAST));
        helper.setBlock(new BlockPos(4, 2, 4), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 1, 4), Blocks.WATER);
        helper.setBlock(new BlockPos(3, 1, 4), Blocks.WATER);
        SluiceGateBlockEntity gate = (SluiceGateBlockEntity) helper.getBlockEntity(new BlockPos(4, 1, 4),
                SluiceGateBlockEntity.class);
        gate.set(helper.getLevel(), 8); // open it
        helper.succeedWhen(() -> {
            BlockState east = helper.getLevel()
                    .getBlockState(helper.absolutePos(new BlockPos(6, 1, 4)));
            // Water at x 6, the far east end of the channel, shows that flow passed through the
            // open gate, while the total stays at the starting 2000 mB.
            helper.assertTrue(east.is(Blocks.WATER), "no water got through the open gate");
            helper.assertTrue(water(helper) == 2000, "water was made or lost: " + water(helper));
        });
    }
}
