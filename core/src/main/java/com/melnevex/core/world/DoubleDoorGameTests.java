/*
 * Registers a game test that builds a row of two oak doors with opposite hinges and an iron door,
 * then checks that DoubleDoors pairs the oak doors and swings them together. registerFunctions
 * stores openTogether in the test-function registry under id(NAME), and registerTests looks the
 * function up by that same key, so the two must agree. Each click goes through the player's game
 * mode and then calls DoubleDoors.settle directly, so the partner moves before the next assertion.
 * The test player is removed in a finally block even when an assertion throws.
 */
package com.melnevex.core.world;

import com.melnevex.core.testkit.TestPlayers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Checks that one right-click on a door of a pair swings both leaves. Clicks go through
 * {@code gameMode.useItemOn}, so they raise {@code RightClickBlock} like a player's click.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class DoubleDoorGameTests {
    /**
     * Structure template passed to TestData; every BlockPos in openTogether is relative to it and
     * is converted with absolutePos before world calls.
     */
    private static final Identifier ROOM = Identifier.fromNamespaceAndPath("melnevex_core", "nerve_room");
    private static final String NAME = "double_doors_open_together";

    private DoubleDoorGameTests() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        event.register(
                Registries.TEST_FUNCTION,
                id(NAME),
                () -> DoubleDoorGameTests::openTogether);
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        // An AllOf with an empty array adds no environment conditions.
        var environment = event.registerEnvironment(
                id("double_doors"),
                new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition[0]));
        // TestData gives a 40-tick limit, no setup ticks, marks the test required and keeps the
        // structure unrotated.
        event.registerTest(id(NAME), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(NAME)),
                new TestData<>(environment, ROOM, 40, 0, true, Rotation.NONE)));
    }

    /** Places both halves of a north-facing door with the given hinge. */
    private static void door(GameTestHelper helper, BlockPos lower, Block block, DoorHingeSide hinge) {
        // Facing north, a LEFT hinge makes partner look clockwise (east, x+1) and a RIGHT hinge
        // counter-clockwise (west, x-1).
        BlockState state = block.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.NORTH)
                .setValue(DoorBlock.HINGE, hinge);
        helper.setBlock(lower, state.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        // The upper half is needed so a click on lower.above() still resolves, through
        // DoubleDoors.lower, to this door.
        helper.setBlock(lower.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
    }

    private static boolean open(GameTestHelper helper, BlockPos lower) {
        return helper.getBlockState(lower).getValue(DoorBlock.OPEN);
    }

    private static void click(GameTestHelper helper, ServerPlayer player, BlockPos lower) {
        BlockPos absolute = helper.absolutePos(lower);
        // The hit targets the block centre on its south face, the side facing the player at z=4;
        // useItemOn needs world coordinates.
        var hit = new BlockHitResult(Vec3.atCenterOf(absolute), Direction.SOUTH, absolute, false);
        player.gameMode.useItemOn(
                player, helper.getLevel(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        // Without this call the partner would only move on the next server tick, after the
        // assertions below had already run.
        DoubleDoors.settle();
    }

    private static void openTogether(GameTestHelper helper) {
        BlockPos left = new BlockPos(2, 1, 2);
        BlockPos right = new BlockPos(3, 1, 2);
        BlockPos iron = new BlockPos(1, 1, 2);
        // Left at x=2 looks east to x=3 and right at x=3 looks west to x=2, so each finds the
        // other; the iron door at x=1 is not wooden and is never a partner.
        door(helper, left, Blocks.OAK_DOOR, DoorHingeSide.LEFT);
        door(helper, right, Blocks.OAK_DOOR, DoorHingeSide.RIGHT);
        door(helper, iron, Blocks.IRON_DOOR, DoorHingeSide.RIGHT);

        // The pair is found from either leaf.
        helper.assertTrue(helper.absolutePos(right).equals(
                        DoubleDoors.partner(helper.getLevel(), helper.absolutePos(left))),
                "the left door does not pair with the right one");
        helper.assertTrue(helper.absolutePos(left).equals(
                        DoubleDoors.partner(helper.getLevel(), helper.absolutePos(right))),
                "the right door does not pair with the left one");

        // Both open; clicking the upper half of one closes both.
        ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(2, 1, 4));
        try {
            click(helper, player, left);
            helper.assertTrue(open(helper, left) && open(helper, right),
                    "opening one door did not open both");
            // Clicks the upper half at (3,2,2), which lower maps to (3,1,2).
            click(helper, player, right.above());
            helper.assertTrue(!open(helper, left) && !open(helper, right),
                    "closing by the upper half did not close both");

            // Sneaking moves only the clicked door.
            player.setShiftKeyDown(true);
            // With shift down, isSecondaryUseActive is true, so clicked records nothing and only
            // the left door opens.
            click(helper, player, left);
            helper.assertTrue(open(helper, left) && !open(helper, right),
                    "sneaking still moved both doors");
            // An iron door beside them is not part of the pair.
            helper.assertTrue(!open(helper, iron), "the iron door beside them moved");
            player.setShiftKeyDown(false);

            // Out of step, a plain click moves only the clicked door.
            click(helper, player, left);
            helper.assertTrue(!open(helper, left) && !open(helper, right),
                    "a door out of step was flipped open");
        } finally {
            // Removes the spawned player so it does not remain on the server after the test.
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
        // Reached only if no assertTrue above threw.
        helper.succeed();
    }
}
