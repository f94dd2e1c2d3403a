/*
 * Checks how a swing is planned on a made-up site built from predicates. A whole vein spreads from
 * the struck block ring by ring until its cap or reach. A vein stops short of ore that has fluid
 * next to it. Tunnels and stairs run from the struck face and end at the first block that may not
 * be mined. The plan's blocks list holds the struck block, while count leaves it out. Each stop
 * records where it happened and whether a fluid caused it.
 */
package com.melnevex.core.vein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** How a swing is laid out: a whole vein wave by wave under its cap, and cuts that end at a wrong block or a fluid. */
class VeinPlannerTest {
    /**
     * Ore and stone cells read MINE and everything else STOP; only ore counts as the same vein,
     * and fluid is whatever the set holds.
     */
    private static VeinPlanner.Site site(Predicate<BlockPos> ore, Predicate<BlockPos> stone, Set<BlockPos> fluids) {
        return new VeinPlanner.Site() {
            @Override
            public VeinPlanner.Cell cell(BlockPos p) {
                return ore.test(p) || stone.test(p) ? VeinPlanner.Cell.MINE : VeinPlanner.Cell.STOP;
            }

            @Override
            public boolean fluid(BlockPos p) {
                return fluids.contains(p);
            }

            @Override
            public boolean sameVein(BlockPos p) {
                return ore.test(p);
            }
        };
    }

    @Test
    void aWholeVeinGoesOutInRingsAndTheCapMarksItLimited() {
        // A straight line of ore along x from 0 to 9.
        Predicate<BlockPos> line = p -> p.getY() == 0 && p.getZ() == 0 && p.getX() >= 0 && p.getX() <= 9;
        VeinPlanner.Site ore = site(line, p -> false, Set.of());
        VeinSettings whole = new VeinSettings(true, VeinShape.SHAPELESS, 64, 1, true);
        // Struck at one end of a ten-block line, the vein has one new neighbour per ring, so nine
        // blocks take nine waves and the first one mined is (1,0,0).
        VeinPlan all = VeinPlanner.plan(ore, BlockPos.ZERO, Direction.UP, Direction.NORTH, 0, whole, 256);
        assertEquals(9, all.count());
        assertEquals(9, all.waves());
        assertFalse(all.limited());
        assertEquals(new BlockPos(1, 0, 0), all.rays().getFirst().steps().getFirst().blocks().getFirst());
        // A cap of 4 ends the plan at four blocks and marks it as limited.
        VeinPlan capped = VeinPlanner.plan(ore, BlockPos.ZERO, Direction.UP, Direction.NORTH, 0, whole, 4);
        assertEquals(4, capped.count());
        assertTrue(capped.limited());
        // A reach counts the struck block: a reach of 3 takes two more.
        VeinPlan short3 = VeinPlanner.plan(ore, BlockPos.ZERO, Direction.UP, Direction.NORTH, 0,
                new VeinSettings(true, VeinShape.SHAPELESS, 3, 1, true), 256);
        assertEquals(2, short3.count());
        // maxBlocks turns 0.0078125 into 2.
        assertEquals(2, VeinPlanner.maxBlocks(0.0078125));
    }

    @Test
    void aVeinStopsShortOfAnOreThatWouldLetWaterIn() {
        Predicate<BlockPos> line = p -> p.getY() == 0 && p.getZ() == 0 && p.getX() >= 0 && p.getX() <= 5;
        BlockPos wet = new BlockPos(3, 0, 0);
        // Water sits above the block at x = 3, so that ore is recorded as a fluid stop and the
        // vein ends before it.
        VeinPlan plan = VeinPlanner.plan(site(line, p -> false, Set.of(wet.above())), BlockPos.ZERO, Direction.UP,
                Direction.NORTH, 0, new VeinSettings(true, VeinShape.SHAPELESS, 64, 1, true), 256);
        // blocks lists the struck block first, so it includes ZERO where count would not.
        assertEquals(List.of(BlockPos.ZERO, new BlockPos(1, 0, 0), new BlockPos(2, 0, 0)), plan.blocks());
        assertEquals(List.of(new VeinPlan.Stop(wet, true)), plan.stops());
    }

    @Test
    void aTunnelRunsIntoTheFaceTwoTallAndEndsAtTheFirstWrongBlock() {
        // Stone everywhere with x > -6; a wall of something else from x = -6 on.
        VeinPlanner.Site rock = site(p -> false, p -> p.getX() > -6, Set.of());
        VeinSettings tunnel = new VeinSettings(true, VeinShape.TUNNEL, 8, 1, true);
        // Struck on its east face: the tunnel runs west, the block at the player's feet level and the one above.
        VeinPlan plan = VeinPlanner.plan(rock, BlockPos.ZERO, Direction.EAST, Direction.WEST, 0, tunnel, 256);
        // Columns x = 0 to −5, two blocks tall, make 12 blocks; leaving out the struck block gives
        // 11.
        assertEquals(11, plan.count());
        assertTrue(plan.blocks().containsAll(List.of(new BlockPos(0, 1, 0), new BlockPos(-5, 0, 0), new BlockPos(-5, 1, 0))));
        // The wall stops both rows of the tunnel, and neither stop is due to a fluid.
        assertEquals(List.of(new VeinPlan.Stop(new BlockPos(-6, 0, 0), false), new VeinPlan.Stop(new BlockPos(-6, 1, 0), false)),
                plan.stops());
        // Struck at head height, the tunnel's floor drops to the feet.
        VeinPlan raised = VeinPlanner.plan(rock, BlockPos.ZERO, Direction.EAST, Direction.WEST, 1, tunnel, 256);
        assertTrue(raised.blocks().contains(new BlockPos(0, -1, 0)));
        assertFalse(raised.blocks().contains(new BlockPos(0, 1, 0)));
    }

    @Test
    void stairsDownStepOneLowerEachBlockAndAPassedBlockLeavesAWholeVeinUnbroken() {
        VeinPlanner.Site rock = site(p -> false, p -> true, Set.of());
        VeinPlan stairs = VeinPlanner.plan(rock, BlockPos.ZERO, Direction.UP, Direction.SOUTH, 0,
                new VeinSettings(true, VeinShape.STAIRS_DOWN, 3, 1, true), 256);
        // Step 0 holds only the two blocks above the struck one.
        assertEquals(List.of(new BlockPos(0, 1, 0), new BlockPos(0, 2, 0)), stairs.rays().getFirst().steps().get(0).blocks());
        // Each step moves one block south and one block down, so step 2 sits at z = 2 and spans y
        // −2 to 0.
        assertEquals(List.of(new BlockPos(0, -2, 2), new BlockPos(0, -1, 2), new BlockPos(0, 0, 2)),
                stairs.rays().getFirst().steps().get(2).blocks());
        VeinPlanner.Site gone = site(p -> false, p -> true, Set.of());
        // now checks a cell again when it is about to break: the same stone cell reads PASS with
        // the flag false and MINE with it true.
        assertEquals(VeinPlanner.Cell.PASS, VeinPlanner.now(gone, BlockPos.ZERO, false));
        assertEquals(VeinPlanner.Cell.MINE, VeinPlanner.now(gone, BlockPos.ZERO, true));
    }
}
