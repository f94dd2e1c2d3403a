/*
 * Registers four game tests for hanging rope and runs each one against the real blocks and items.
 * The static block puts each test function into a deferred registry under the same name used as a
 * key in TESTS. install hooks that registry and the test listener onto the mod bus, and register
 * then pairs every name with its function, the rope_shaft structure and its tick limit. Each test
 * builds its own scene with hang, moves mock players or uses items directly, and checks blocks,
 * inventories and dropped item entities through the helpers at the bottom of the class.
 */
package com.melnevex.tech.travel.rope;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/** Game tests for ropes. They use the real blocks, items and movement code. */
public final class RopeGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The structure that all four tests are built in.
     */
    private static final Identifier SHAFT = id("rope_shaft");

    /**
     * Holds the test functions, which only become live once install registers this registry on the
     * mod bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    /**
     * Maps each test name to its time limit in ticks. Each name must match a function registered
     * in the static block, because register looks up the function by the same id.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "rope_rappel", 200,
            "rope_falls_with_its_anchor", 100,
            "rope_coil_unrolls", 20,
            "rope_comes_back_from_the_top", 20
    );

    static {
        FUNCTIONS.register("rope_rappel", () -> RopeGameTests::rappel);
        FUNCTIONS.register("rope_falls_with_its_anchor", () -> RopeGameTests::fallsWithItsAnchor);
        FUNCTIONS.register("rope_coil_unrolls", () -> RopeGameTests::coilUnrolls);
        FUNCTIONS.register("rope_comes_back_from_the_top", () -> RopeGameTests::comesBackFromTheTop);
    }

    private RopeGameTests() {}

    /**
     * Must be given the mod event bus. Without it, neither the functions nor the tests are
     * registered.
     */
    static void install(IEventBus bus) {
        FUNCTIONS.register(bus);
        bus.addListener(RopeGameTests::register);
    }

    private static void register(final RegisterGameTestsEvent event) {
        // One environment is shared by all four tests, and an empty AllOf adds no extra conditions
        // to the world.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("rope"), new TestEnvironmentDefinition.AllOf());
        // Setup takes zero ticks, every test is required and none is rotated. ticks is the time
        // limit, so rope_rappel gets 200 ticks for a descent of 25 blocks.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, SHAFT, ticks, 0, true, Rotation.NONE))));
    }

    /**
     * Rappelling down a rope: the rappeller sneaks down one rope, the holder lets go
     * of Sneak and must hang still on another, and the faller drops with no rope.
     */
    private static void rappel(GameTestHelper helper) {
        // Lays a stone floor at y 0 under each of the three columns, at x 0, 2 and 4.
        for (int x = 0; x <= 4; x += 2) {
            helper.setBlock(x, 0, 2, Blocks.STONE);
        }

        BlockState segment = RopeContent.ROPE.get().defaultBlockState();
        // An anchor at y 29 with 28 segments fills y 28 down to 1, so each rope ends just above
        // the floor stone.
        hang(helper, new BlockPos(0, 29, 2), 28, segment);
        hang(helper, new BlockPos(2, 29, 2), 28, segment);

        // The faller has no rope beside it and drops 11 blocks to the floor.
        Player rappeller = climber(helper, new Vec3(0.5, 26, 2.5));
        // All three climbers start out sneaking. The rappeller and the holder start at y 26, in
        // the same column as their ropes.
        Player holder    = climber(helper, new Vec3(2.5, 26, 2.5));
        Player faller    = climber(helper, new Vec3(4.5, 12, 2.5));

        // The top of the floor stone in world coordinates, relative y 1, which is where a landed
        // player's feet rest.
        double floor = helper.absoluteVec(new Vec3(0, 1, 0)).y;
        // tick[0] counts ticks starting from 1. tick[1] is the tick on which the rappeller lands,
        // and stays -1 until it first touches the ground.
        int[] tick   = {0, -1};
        double[] ys  = new double[4];

        // Mock players are stepped by hand every tick.
        helper.onEachTick(() -> {
            tick[0]++;

            // The holder lets go of Sneak and has to keep hanging.
            if (tick[0] == 13) holder.setShiftKeyDown(false);

            for (Player p : List.of(rappeller, holder, faller)) step(p);

            // Samples are taken after the step, so each one records the position at the end of
            // that tick.
            if (tick[0] == 10) ys[0] = rappeller.getY();
            if (tick[0] == 30) ys[1] = rappeller.getY();
            if (tick[0] == 20) ys[2] = holder.getY();
            if (tick[0] == 40) ys[3] = holder.getY();
            // Only the first landing is kept, so later ticks spent on the floor don't change it.
            if (tick[1] < 0 && rappeller.onGround()) tick[1] = tick[0];
        });

        // succeedWhen retries this block each tick until every assertion passes or the 200-tick
        // limit runs out. The first check holds off the rest until both climbers are down and tick
        // 40's sample exists.
        helper.succeedWhen(() -> {
            helper.assertTrue(tick[0] > 40 && tick[1] > 0 && faller.onGround(),
                    "still on the way down: tick " + tick[0]
                            + ", rappeller at " + rappeller.getY()
                            + ", faller at " + faller.getY());

            // 0.4 blocks a tick is 8 m/s.
            double metres = RopeMotion.metresPerSecond((ys[0] - ys[1]) / 20);
            // This averages ticks 10 to 30. Starting from y 26 at the 0.4 cap, the rappeller
            // covers at most 12 blocks by tick 30, still far above the floor. A drop of 8 blocks
            // over those 20 ticks gives 0.4 a tick, which converts to 8 and passes. The band
            // allows 0.3 to 0.5 blocks a tick.
            helper.assertTrue(metres >= 6 && metres <= 10,
                    "rappelled at " + metres + " m/s, not 6-10 m/s");

            // The rappeller must come within 0.01 of the floor top, so a rope that leaves it
            // hanging above the ground fails.
            helper.assertTrue(Math.abs(rappeller.getY() - floor) < 0.01,
                    "the rappeller stopped at " + rappeller.getY()
                            + ", not the floor at " + floor);
            helper.assertTrue(rappeller.getHealth() == rappeller.getMaxHealth(),
                    "the rappeller landed (tick " + tick[1]
                            + ") with fall damage: health " + rappeller.getHealth());

            // Equal heights alone would also hold for a holder resting on the floor, so it must
            // also be more than 5 blocks above it.
            helper.assertTrue(Math.abs(ys[2] - ys[3]) < 1e-6 && ys[3] > floor + 5,
                    "after letting go of Sneak the holder moved from " + ys[2]
                            + " to " + ys[3] + " instead of hanging still");
            helper.assertTrue(holder.getHealth() == holder.getMaxHealth(),
                    "the holder was hurt: health " + holder.getHealth());

            // Proves the landing check means something: with fall damage turned off
            // the rappeller would be unhurt for the wrong reason.
            helper.assertTrue(faller.getHealth() < faller.getMaxHealth(),
                    "an 11 m fall with no rope did no damage, so the rope test "
                            + "proves nothing");

            LOGGER.info("rope_rappel: {} m/s down the rope, landed on tick {} "
                            + "unhurt; the same sneak with no rope took {} damage "
                            + "from 11 m",
                    String.format(Locale.ROOT, "%.2f", metres), tick[1],
                    faller.getMaxHealth() - faller.getHealth());
        });
    }

    /**
     * Removing the anchor drops every segment hanging from it as items, for both
     * rope and rope ladder.
     */
    private static void fallsWithItsAnchor(GameTestHelper helper) {
        // Lays a 5 by 5 stone floor at y 0 under both columns.
        for (int x = 0; x < 5; x++)
            for (int z = 0; z < 5; z++)
                helper.setBlock(x, 0, z, Blocks.STONE);

        // The rope fills y 19 down to 6 (14 segments) and the ladder fills y 19 down to 14 (6
        // segments), each below a stone anchor at y 20.
        hang(helper, new BlockPos(1, 20, 2), 14, RopeContent.ROPE.get().defaultBlockState());
        hang(helper, new BlockPos(3, 20, 2), 6, RopeContent.ROPE_LADDER.get().defaultBlockState());

        // Both columns must really be there before the anchors go, or the checks
        // below would pass on nothing.
        helper.assertBlockPresent(RopeContent.ROPE.get(), new BlockPos(1, 6, 2));
        helper.assertBlockPresent(RopeContent.ROPE_LADDER.get(), new BlockPos(3, 14, 2));

        // Removing the anchors is the only change, so everything checked below depends on how the
        // blocks themselves react.
        helper.setBlock(1, 20, 2, Blocks.AIR);
        helper.setBlock(3, 20, 2, Blocks.AIR);

        helper.succeedWhen(() -> {
            // Every former segment position must be empty, not just the top one.
            for (int y = 6; y <= 19; y++)
                helper.assertBlockNotPresent(RopeContent.ROPE.get(), new BlockPos(1, y, 2));

            for (int y = 14; y <= 19; y++)
                helper.assertBlockNotPresent(RopeContent.ROPE_LADDER.get(), new BlockPos(3, y, 2));

            // A margin of 3 widens the search by 3 blocks sideways and 2 blocks up and down, to
            // catch items that scatter past the structure's edge.
            int rope   = dropped(helper, RopeContent.ROPE_ITEM.get(), 3);
            int ladder = dropped(helper, RopeContent.ROPE_LADDER_ITEM.get(), 3);
            // There is one item per segment, so 14 and 6 match the hung lengths exactly. Both a
            // missing drop and a doubled drop fail.
            helper.assertTrue(rope == 14 && ladder == 6,
                    "dropped " + rope + " rope (not 14) and " + ladder
                            + " rope ladder (not 6)");
        });
    }

    /**
     * Using a coil unrolls it to the first obstacle below, and the unused rope comes
     * back as rope items. Rope held in the hand extends a column one segment at a time.
     */
    private static void coilUnrolls(GameTestHelper helper) {
        // A ceiling stone at y 25 and a floor stone at y 14 leave 10 free spaces for the coil, y
        // 24 down to 15.
        helper.setBlock(1, 25, 2, Blocks.STONE);
        helper.setBlock(1, 14, 2, Blocks.STONE);

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(RopeContent.ROPE_COIL.get()));

        // Hits the bottom face of the ceiling stone, as if the player were looking up at it.
        BlockHitResult stone = underside(helper, new BlockPos(1, 25, 2));
        InteractionResult result = ((RopeCoilItem) RopeContent.ROPE_COIL.get())
                .useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, stone));

        helper.assertTrue(result.consumesAction(),
                "the coil did nothing under a stone block: " + result);
        for (int y = 15; y <= 24; y++)
            helper.assertBlockPresent(RopeContent.ROPE.get(), new BlockPos(1, y, 2));
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(1, 14, 2));
        // The 22 expected below is the 32-segment coil minus the 10 placed. held sums every slot,
        // so split stacks still count.
        helper.assertTrue(held(player, RopeContent.ROPE_COIL.get()) == 0,
                "the coil was not used up");
        helper.assertTrue(held(player, RopeContent.ROPE_ITEM.get()) == 22,
                held(player, RopeContent.ROPE_ITEM.get()) + " rope came back from a coil "
                        + "that unrolled 10 of 32");

        // Rope held in the hand, placed one segment at a time.
        helper.setBlock(3, 25, 2, Blocks.STONE);
        // Stone at y 22 under the ceiling at 25 leaves room for only two segments, y 24 and 23.
        helper.setBlock(3, 22, 2, Blocks.STONE);
        // Clears out the rope left over from the coil, so the count check below sees only these 5.
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(RopeContent.ROPE_ITEM.get(), 5));

        RopeItem rope = (RopeItem) RopeContent.ROPE_ITEM.get();
        // The clicked stone is not rope, so RopeItem leaves the context alone and normal placement
        // on the underside puts the first segment at y 24.
        rope.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                underside(helper, new BlockPos(3, 25, 2))));
        helper.assertBlockPresent(RopeContent.ROPE.get(), new BlockPos(3, 24, 2));

        // Aiming at a piece of a hanging rope continues it below its end.
        rope.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                side(helper, new BlockPos(3, 24, 2))));
        // RopeItem found the column's bottom at 24 and moved the placement to 23, the space below
        // it.
        helper.assertBlockPresent(RopeContent.ROPE.get(), new BlockPos(3, 23, 2));

        // Stone below the end is not somewhere to hang, so the rope stops there.
        InteractionResult blocked = rope.useOn(new UseOnContext(player,
                InteractionHand.MAIN_HAND, side(helper, new BlockPos(3, 24, 2))));

        // updatePlacementContext returned null because y 22 is stone, so nothing is placed.
        helper.assertFalse(blocked.consumesAction(), "rope was added past stone below the end: " + blocked);
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(3, 22, 2));
        // Of the 5 rope, 2 were placed, which leaves 3. The refused third use must not take one.
        helper.assertTrue(player.getMainHandItem().getCount() == 3,
                "used " + (5 - player.getMainHandItem().getCount()) + " rope for 2 segments");

        // Every check above ran at once rather than over later ticks, so the test ends
        // immediately.
        helper.succeed();
    }

    /**
     * Breaking the top of a rope gives every segment back to the player's inventory
     * instead of dropping it.
     */
    private static void comesBackFromTheTop(GameTestHelper helper) {
        // Rope fills y 19 down to 10, anchored on stone at y 20.
        hang(helper, new BlockPos(2, 20, 2), 10, RopeContent.ROPE.get().defaultBlockState());

        // A server player is needed here for its gameMode, which breaks the block the way a
        // survival player mining it would.
        ServerPlayer player = (ServerPlayer) helper.makeMockServerPlayer(GameType.SURVIVAL);
        // Breaks the top segment, directly under the anchor.
        boolean broken = player.gameMode.destroyBlock(helper.absolutePos(new BlockPos(2, 19, 2)));

        helper.assertTrue(broken, "the player could not break the rope's top");
        for (int y = 10; y <= 19; y++)
            helper.assertBlockNotPresent(RopeContent.ROPE.get(), new BlockPos(2, y, 2));

        // All 10 segments, including the one that was broken, must end up in the inventory.
        int inHand = held(player, RopeContent.ROPE_ITEM.get());
        helper.assertTrue(inHand == 10, "breaking the top gave back " + inHand + " rope, not 10");
        // A margin of 0 searches only the test bounds, extended 2 blocks up and down.
        helper.assertTrue(dropped(helper, RopeContent.ROPE_ITEM.get(), 0) == 0,
                "rope dropped into the world instead of coming back");

        helper.succeed();
    }

    /**
     * Places the anchor stone first, then segment i sits i blocks under it. For example, length 28
     * under an anchor at y 29 fills y 28 down to 1.
     */
    private static void hang(GameTestHelper helper, BlockPos anchor, int length, BlockState segment) {
        helper.setBlock(anchor, Blocks.STONE);
        for (int i = 1; i <= length; i++)
            helper.setBlock(anchor.below(i), segment);
    }

    private static Player climber(GameTestHelper helper, Vec3 at) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setPos(helper.absoluteVec(at));
        // Copies the new position into the previous-tick fields, so the first step starts from
        // here rather than from where the mock player was created.
        player.setOldPosAndRot();
        // Every climber starts sneaking, and in rappel only the holder ever lets go.
        player.setShiftKeyDown(true);
        return player;
    }

    /** Runs one tick of a mock player. */
    private static void step(Player player) {
        player.commonTick();
        player.tick();
    }

    /**
     * Builds a hit at the centre of the block's bottom face, facing down and not from inside the
     * block.
     */
    private static BlockHitResult underside(GameTestHelper helper, BlockPos relative) {
        BlockPos pos = helper.absolutePos(relative);
        return new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5),
                Direction.DOWN, pos, false);
    }

    /**
     * Builds a hit at the centre of the north face, which lies on the block's low z edge.
     */
    private static BlockHitResult side(GameTestHelper helper, BlockPos relative) {
        BlockPos pos = helper.absolutePos(relative);
        return new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ()),
                Direction.NORTH, pos, false);
    }

    /**
     * Counts an item across every inventory slot, so rope held in several stacks still adds up.
     */
    private static int held(Player player, Item item) {
        Inventory inventory = player.getInventory();
        int count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Counted in items rather than item entities, so a rope dropped in several
     * stacks still adds up.
     */
    private static int dropped(GameTestHelper helper, Item item, int margin) {
        // inflate widens by margin sideways and by a fixed 2 vertically. Only entities carrying
        // the given item are summed.
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                        helper.getBounds().inflate(margin, 2, margin)).stream()
                .filter(e -> e.getItem().is(item))
                .mapToInt(e -> e.getItem().getCount())
                .sum();
    }

    /**
     * Every id shares the namespace that FUNCTIONS uses, so test keys and function keys match.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }
}
