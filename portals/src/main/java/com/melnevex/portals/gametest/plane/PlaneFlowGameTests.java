package com.melnevex.portals.gametest.plane;

import com.melnevex.portals.water.WaterSimulation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Fluids and containers working across plane doorways linked between two test worlds.
 *
 * <p>Water poured against a doorway must cross without being made or lost, and must stay across when
 * the near cell is emptied. Lava must arrive as flowing lava and dry up when its source is removed.
 * Hoppers, droppers and loose items must move their items across without counting them twice.</p>
 */
public final class PlaneFlowGameTests {
    /** Millibuckets in a full water source, the measure the assertions below are made in. */
    private static final int BUCKET = 1000;

    private PlaneFlowGameTests() {
    }

    /** Water poured against one side of a doorway runs through to the other; lava flows across and dries up. */
    public static void fluidsCross(GameTestHelper helper) {
        PlaneFixture fixture = PlaneFixture.open(helper, 600);
        ServerLevel near = fixture.world("fluids_a");
        ServerLevel far = fixture.world("fluids_b");
        PlaneFixture.Door[] doors = new PlaneFixture.Door[2];
        // One-element arrays let the tick lambdas and the sequence steps share mutable state.
        String[] wet = {null};
        String[] made = {null};
        boolean[] poured = {false};
        int[] crossed = {0};
        helper.onEachTick(() -> {
            if (doors[1] == null) {
                return;
            }
            // Record the first fluid seen standing in either doorway's plane.
            for (int lateral = -1; lateral <= 1; lateral++) {
                // Only the bottom row (up 0) of each plane is checked. The wet[0] == null test
                // keeps the first sighting, which is what gets reported.
                if (!near.getFluidState(doors[0].cell(lateral, 0)).isEmpty() && wet[0] == null) {
                    wet[0] = PlaneFixture.describe(near, doors[0].cell(lateral, 0));
                }
                if (!far.getFluidState(doors[1].cell(lateral, 0)).isEmpty() && wet[0] == null) {
                    wet[0] = PlaneFixture.describe(far, doors[1].cell(lateral, 0));
                }
            }
            // Checks only while water is being poured, so the lava phase and the cleared world are
            // not counted as made water.
            if (poured[0] && made[0] == null && water(doors) > BUCKET) {
                made[0] = water(doors) + " mB after pouring " + BUCKET + " at tick " + helper.getTick();
            }
        });

        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(fixture.ready(), "the test worlds' chunks are not ticking yet"))
            .thenExecute(() -> {
                doors[0] = fixture.door(near, new BlockPos(8, 64, 4), Direction.SOUTH);
                // The two doors face different directions, so the crossing must rotate the flow
                // from south to east.
                doors[1] = fixture.door(far, new BlockPos(4, 64, 8), Direction.EAST);
                fixture.link(doors[0], doors[1]);
                // Wall in the near source cell, so the water can only run through the doorway.
                PlaneFixture.Door a = doors[0];
                PlaneFixture.Door b = doors[1];
                // Blocks the cell's sides, its far end at depth 2 and its top. The only way out
                // left open is back through the doorway plane.
                PlaneFixture.set(near, a.front(1, 0, 1), Blocks.STONE.defaultBlockState());
                PlaneFixture.set(near, a.front(-1, 0, 1), Blocks.STONE.defaultBlockState());
                PlaneFixture.set(near, a.front(0, 0, 2), Blocks.STONE.defaultBlockState());
                PlaneFixture.set(near, a.front(0, 1, 1), Blocks.STONE.defaultBlockState());
                // And a closed channel to carry it off in the other world.
                for (int depth = 1; depth <= 8; depth++) {
                    PlaneFixture.set(far, b.front(1, 0, depth), Blocks.STONE.defaultBlockState());
                    PlaneFixture.set(far, b.front(-1, 0, depth), Blocks.STONE.defaultBlockState());
                    PlaneFixture.set(far, b.front(0, 0, depth).above(), Blocks.STONE.defaultBlockState());
                }
                // Caps the channel end at depth 9 so water cannot spill out and escape the count.
                PlaneFixture.set(far, b.front(0, 0, 9), Blocks.STONE.defaultBlockState());
                PlaneFixture.place(near, a.front(0, 0, 1), Blocks.WATER.defaultBlockState());
                poured[0] = true;
            })
            .thenWaitUntil(() -> {
                helper.assertTrue(WaterSimulation.stored(far, doors[1].front(0, 0, 1)) > 0,
                        "no water crossed the doorway: " + PlaneFixture.describe(far, doors[1].front(0, 0, 1))
                                + "; " + PlaneFixture.describe(near, doors[0].front(0, 0, 1)));
                helper.assertTrue(WaterSimulation.stored(far, doors[1].front(0, 0, 3)) > 0,
                        "the far water did not run on down the channel: "
                                + PlaneFixture.describe(far, doors[1].front(0, 0, 3)));
            })
            .thenIdle(40)
            .thenExecute(() -> {
                // One poured bucket must add up to exactly 1000 mB across the source cell, the
                // channel and both planes.
                helper.assertTrue(water(doors) == BUCKET,
                        "the doorway made or lost water: " + water(doors) + " mB");
                crossed[0] = channel(doors[1]);
                helper.assertTrue(crossed[0] > 0, "nothing stayed across the doorway");
                // Empty the near cell: the water that crossed must stay.
                PlaneFixture.place(near, doors[0].front(0, 0, 1), Blocks.AIR.defaultBlockState());
            })
            .thenIdle(40)
            .thenExecute(() -> {
                // The near cell is counted too, in case water flows back into it.
                int after = channel(doors[1]) + WaterSimulation.stored(near, doors[0].front(0, 0, 1));
                helper.assertTrue(after == crossed[0] && channel(doors[1]) > 0,
                        "the water that crossed was not kept when the near cell was emptied: " + crossed[0] + " then " + after);
                // Stops the tick check for made water before the water is cleared.
                poured[0] = false;
                // Clear both sides and pour lava instead.
                PlaneFixture.place(near, doors[0].front(0, 0, 1), Blocks.AIR.defaultBlockState());
                for (int depth = 1; depth <= 8; depth++) {
                    PlaneFixture.place(far, doors[1].front(0, 0, depth), Blocks.AIR.defaultBlockState());
                }
                PlaneFixture.place(near, doors[0].front(0, 0, 1), Blocks.LAVA.defaultBlockState());
            })
            .thenWaitUntil(() -> {
                FluidState arrived = far.getFluidState(doors[1].front(0, 0, 1));
                // Lava is expected to arrive as flowing lava and never as a source, so removing
                // the near source must let it drain.
                helper.assertTrue(arrived.is(FluidTags.LAVA) && !arrived.isSource(),
                        "the lava across the doorway is " + arrived + ", not flowing lava");
            })
            // Remove the lava source: the far lava should dry up.
            .thenExecute(() -> PlaneFixture.place(near, doors[0].front(0, 0, 1), Blocks.AIR.defaultBlockState()))
            .thenWaitUntil(() -> helper.assertTrue(far.getFluidState(doors[1].front(0, 0, 1)).isEmpty(),
                    "the far lava did not dry up when its source went: " + PlaneFixture.describe(far, doors[1].front(0, 0, 1))))
            .thenExecute(() -> {
                helper.assertTrue(wet[0] == null,
                        "fluid stood in a doorway's plane: " + wet[0]);
                helper.assertTrue(made[0] == null,
                        "water was made at the seam: " + made[0]);
                fixture.succeed();
            });
    }

    /** The water in the near source cell, the far channel and both doorway planes. */
    private static int water(PlaneFixture.Door[] doors) {
        // The near source cell and the far channel are counted once each, and the bottom row of
        // each plane is added on top.
        int total = WaterSimulation.stored(doors[0].level(), doors[0].front(0, 0, 1)) + channel(doors[1]);
        for (int lateral = -1; lateral <= 1; lateral++) {
            total += WaterSimulation.stored(doors[0].level(), doors[0].cell(lateral, 0));
            total += WaterSimulation.stored(doors[1].level(), doors[1].cell(lateral, 0));
        }
        return total;
    }

    /** The water stored along the middle of a door's front channel, eight blocks deep. */
    private static int channel(PlaneFixture.Door door) {
        int total = 0;
        for (int depth = 1; depth <= 8; depth++) {
            total += WaterSimulation.stored(door.level(), door.front(0, 0, depth));
        }
        return total;
    }

    /** A hopper and a dropper feeding chests across an upright doorway, and a hopper picking up an item through a flat one. */
    public static void containersCross(GameTestHelper helper) {
        PlaneFixture fixture = PlaneFixture.open(helper, 600);
        ServerLevel near = fixture.world("containers_a");
        ServerLevel far = fixture.world("containers_b");
        PlaneFixture.Door[] doors = new PlaneFixture.Door[4];
        BlockPos ceiling = new BlockPos(40, 70, 8);
        BlockPos pickupHopper = ceiling.below();
        String[] miscount = {null};
        // Every tick, the items on both sides together must add up to what was put in.
        helper.onEachTick(() -> {
            // Stops after the first miscount, so the message keeps the tick where it first went
            // wrong.
            if (doors[3] == null || miscount[0] != null) {
                return;
            }
            // Five cobblestone start in the near hopper and end in the far chest. Counting both
            // places catches duplication or loss in transit.
            int cobble = count(near, doors[0].front(0, 0, 1), Items.COBBLESTONE)
                    + count(far, doors[1].front(0, 0, 1), Items.COBBLESTONE);
            // The dirt may be in either container or lying loose on either side.
            int dirt = count(near, doors[0].front(1, 0, 1), Items.DIRT)
                    + count(far, doors[1].front(-1, 0, 1), Items.DIRT)
                    + loose(near, doors[0].front(1, 0, 1), Items.DIRT)
                    + loose(far, doors[1].front(-1, 0, 1), Items.DIRT);
            int apples = count(near, pickupHopper, Items.APPLE)
                    + loose(far, doors[3].front(0, 1, 1), Items.APPLE)
                    + loose(near, pickupHopper, Items.APPLE);
            // Expected totals: 5 cobblestone, 3 dirt, 1 apple. A shot the dropper has fired but
            // that has not landed still counts as loose dirt.
            if (cobble != 5 || dirt != 3 || apples != 1) {
                miscount[0] = "tick " + helper.getTick() + ": " + cobble + " cobblestone (5), " + dirt
                        + " dirt (3), " + apples + " apples (1)";
            }
        });
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(fixture.ready(), "the test worlds' chunks are not ticking yet"))
            .thenExecute(() -> {
                // An upright doorway for the containers, and a flat ceiling doorway for the loose item.
                doors[0] = fixture.door(near, new BlockPos(8, 64, 4), Direction.SOUTH);
                doors[1] = fixture.door(far, new BlockPos(4, 64, 8), Direction.EAST);
                fixture.link(doors[0], doors[1]);
                // The flat doorway faces down from the ceiling, and its far end is an upright door
                // at x 36.
                doors[2] = fixture.flatDoor(near, ceiling, Direction.DOWN);
                doors[3] = fixture.door(far, new BlockPos(36, 64, 8), Direction.EAST);
                fixture.link(doors[2], doors[3]);

                PlaneFixture.Door a = doors[0];
                PlaneFixture.Door b = doors[1];
                // Chests across the upright doorway from a hopper with a dropper next to it.
                PlaneFixture.place(far,b.front(0, 0, 1), Blocks.CHEST.defaultBlockState());
                PlaneFixture.place(far,b.front(-1, 0, 1), Blocks.CHEST.defaultBlockState());
                PlaneFixture.place(near,a.front(0, 0, 1),
                        Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.NORTH));
                container(near,a.front(0, 0, 1)).setItem(0, new ItemStack(Items.COBBLESTONE, 5));
                PlaneFixture.place(near,a.front(1, 0, 1),
                        Blocks.DROPPER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.NORTH));
                container(near,a.front(1, 0, 1)).setItem(0, new ItemStack(Items.DIRT, 3));
                // A hopper under the ceiling doorway, and an apple hanging in front of its far end.
                PlaneFixture.place(near, pickupHopper, Blocks.HOPPER.defaultBlockState());
                // The apple sits at x 37.5, one block in front of the east-facing far door at x
                // 36, 1.25 blocks up, inside the opening. With no gravity and no motion it stays
                // put until the hopper pulls it through.
                ItemEntity apple = new ItemEntity(far, 37.5, 65.25, 8.5, new ItemStack(Items.APPLE));
                apple.setNoGravity(true);
                apple.setDeltaMovement(Vec3.ZERO);
                far.addFreshEntity(apple);
            })
            .thenIdle(2)
            .thenExecute(() -> PlaneFixture.place(near, doors[0].front(1, 0, 2), Blocks.REDSTONE_BLOCK.defaultBlockState()))
            .thenWaitUntil(() -> {
                helper.assertTrue(count(far, doors[1].front(0, 0, 1), Items.COBBLESTONE) == 5,
                        "the chest across the doorway holds " + count(far, doors[1].front(0, 0, 1), Items.COBBLESTONE) + " of the hopper's 5 cobblestone");
                helper.assertTrue(count(far, doors[1].front(-1, 0, 1), Items.DIRT) == 1,
                        "the dropper's shot did not land in the chest across the doorway");
                helper.assertTrue(count(near, pickupHopper, Items.APPLE) == 1,
                        "the hopper under the ceiling doorway did not pick up the apple");
            })
            .thenIdle(10)
            .thenExecute(() -> {
                helper.assertTrue(miscount[0] == null, "an item was counted on both sides, or lost: " + miscount[0]);
                // Two of the three dirt left in the dropper shows that the one pulse fired exactly
                // once.
                helper.assertTrue(count(near, doors[0].front(1, 0, 1), Items.DIRT) == 2,
                        "the dropper fired more than once");
                fixture.succeed();
            });
    }

    private static Container container(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof Container container) {
            return container;
        }
        throw new IllegalStateException("no container at " + PlaneFixture.describe(level, pos));
    }

    private static int count(ServerLevel level, BlockPos pos, Item item) {
        // Returns 0 when there is no container, so the tick check does not throw while blocks
        // change.
        return level.getBlockEntity(pos) instanceof Container container ? container.countItem(item) : 0;
    }

    /** Items of a kind lying loose within three blocks of a cell. */
    private static int loose(ServerLevel level, BlockPos pos, Item item) {
        int total = 0;
        // The box reaches 3 blocks around the cell, far enough to catch items dropped just across
        // the doorway.
        for (ItemEntity entity : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(pos).inflate(3), Entity::isAlive)) {
            if (entity.getItem().is(item)) {
                total += entity.getItem().getCount();
            }
        }
        return total;
    }
}
