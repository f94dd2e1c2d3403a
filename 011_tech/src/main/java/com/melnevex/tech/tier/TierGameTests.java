/*
 * Runs five NeoForge game tests that put an electric furnace at one fixed spot and give a mock
 * survival player tier kits. Each test calls the kit's onItemUseFirst directly on the furnace's
 * top face. Each name in TESTS is both the key of a test-function registry entry and the id of a
 * registered test, so the static block and the loop in register must pair names and bodies by the
 * same index. install has to receive the mod bus, so that the deferred function registry and the
 * RegisterGameTestsEvent listener are both hooked. The checks then read the block state, the
 * replacement block entity, the held stack count, and TierUpgrade's own check and findKit answers.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.machine.MachineFace;
import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlock;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlockEntity;
import com.melnevex.tech.machine.furnace.FactoryContent;

import java.util.List;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Game tests for the tier-kit upgrade, exactly as a player meets it. */
public final class TierGameTests {

    /** An empty structure: these checks need no blocks laid out around them. */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /**
     * Test bodies live in the TEST_FUNCTION registry under the melnevex_tech namespace, the same
     * namespace id() uses, so the keys built in register resolve to these entries.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    /** The test block's position, relative to the test origin. */
    private static final BlockPos AT = new BlockPos(1, 1, 1);

    /**
     * The static block registers bodies by index into this list, so reordering names without
     * reordering those registrations would attach the wrong body to a test.
     */
    private static final List<String> TESTS = List.of(
            "tier_kit_upgrades_and_keeps_contents",
            "tier_kit_refuses_the_wrong_tier",
            "tier_kit_cannot_skip_tiers",
            "tier_kit_duplicate_click",
            "tier_kit_sneak_applies_every_kit");

    static {
        // Each supplier yields a method reference taking the GameTestHelper, which is what
        // Consumer<GameTestHelper> expects.
        FUNCTIONS.register(TESTS.get(0), () -> TierGameTests::upgradesAndKeepsContents);
        FUNCTIONS.register(TESTS.get(1), () -> TierGameTests::refusesTheWrongTier);
        FUNCTIONS.register(TESTS.get(2), () -> TierGameTests::cannotSkipTiers);
        FUNCTIONS.register(TESTS.get(3), () -> TierGameTests::duplicateClick);
        FUNCTIONS.register(TESTS.get(4), () -> TierGameTests::sneakAppliesEveryKit);
    }

    /**
     * Holds only static members and is not meant to be instantiated.
     */
    private TierGameTests() {}

    /** Hook into the mod bus. */
    public static void install(IEventBus modBus) {
        // Attaching the DeferredRegister to the bus is what turns the static-block entries into
        // real registry entries before the tests look them up.
        FUNCTIONS.register(modBus);
        modBus.addListener(TierGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // All tests share one environment, an empty AllOf, so none of them needs world setup
        // beyond placing its furnace.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("tiers"), new TestEnvironmentDefinition.AllOf());
        for (String name : TESTS) {
            TestData<Holder<TestEnvironmentDefinition<?>>> data =
                    new TestData<>(environment, EMPTY_STRUCTURE, 200, 0, true, Rotation.NONE);
            event.registerTest(id(name),
                    new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
        }
    }

    /**
     * A T1 furnace upgraded with a T2 kit keeps its items, stored energy, port settings and device
     * id, uses up one kit, and rebuilds before it smelts again.
     */
    private static void upgradesAndKeepsContents(GameTestHelper helper) {
        // Facing EAST rather than a default direction lets the later FACING check show that the
        // swap copies orientation.
        ElectricFurnaceBlockEntity before = furnace(helper, Tier.T1, Direction.EAST);
        before.slots().setStack(0, new ItemStack(Items.RAW_IRON, 5));
        before.slots().setStack(1, new ItemStack(Items.IRON_INGOT, 2));
        // A distinctive energy value, so the exact comparison after the swap and again after 20
        // ticks means something.
        before.power().setStoredMillijoules(50_000L);
        before.ports().set(MachineFace.LEFT, PortMode.INPUT);
        String deviceId = before.info().id();

        // Holding two kits lets the count check prove that exactly one was used: 2 before, 1
        // after.
        Player player = player(helper, kit(Tier.T2, 2));
        InteractionResult result = use(helper, player);
        // SUCCESS consumes the action, while FAIL or PASS would not, so this separates an accepted
        // click from a refused one.
        helper.assertTrue(result.consumesAction(), "the kit click was not accepted: " + result);

        // The block swapped: tier 2, the same orientation.
        BlockState state = helper.getBlockState(AT);
        helper.assertTrue(state.is(FactoryContent.FURNACES.block(Tier.T2).orElseThrow().get()),
                "the block is not a T2 furnace: " + state);
        helper.assertTrue(state.getValue(net.minecraft.world.level.block.AbstractFurnaceBlock.FACING)
                        == Direction.EAST,
                "the furnace turned: " + state);

        // The block entity is new, with the same contents.
        ElectricFurnaceBlockEntity after =
                (ElectricFurnaceBlockEntity) helper.getBlockEntity(AT, ElectricFurnaceBlockEntity.class);
        // Reference inequality: if the old object were still in place, the block entity was kept
        // rather than rebuilt for the new tier.
        helper.assertTrue(after != before, "the block entity was not replaced");
        helper.assertTrue(after.tier().tier() == Tier.T2 && after.tier().lanes() == 2,
                "the new furnace is not T2 with two lanes");
        assertStack(helper, after.slots().stack(0), Items.RAW_IRON, 5, "input");
        assertStack(helper, after.slots().stack(1), Items.IRON_INGOT, 2, "output");
        // A T2 furnace has two lanes, and slots 2 and 3 are checked as the added lane's pair,
        // which must start empty.
        helper.assertTrue(after.slots().stack(2).isEmpty() && after.slots().stack(3).isEmpty(),
                "the new lane is not empty");
        helper.assertValueEqual(after.power().storedMillijoules(), 50_000L, "stored millijoules");
        helper.assertTrue(after.ports().mode(MachineFace.LEFT) == PortMode.INPUT, "the port setting was lost");
        helper.assertValueEqual(after.info().id(), deviceId, "device id on the bus");

        // Exactly one kit was used up.
        helper.assertTrue(player.getMainHandItem().getCount() == 1,
                "the click used " + (2 - player.getMainHandItem().getCount()) + " kits, not 1");

        // And the furnace is rebuilding, not working.
        helper.assertTrue(after.rebuild().active(), "the furnace is not rebuilding");

        // Nothing was dropped onto the floor: the slots moved, they did not spill.
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(AT)).inflate(2)).isEmpty(),
                "the upgrade spilled items");

        // Twenty ticks in, the furnace must still report REBUILDING and hold the same 50 000 mJ,
        // so rebuilding is checked over time, not only at the instant of the swap.
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(after.status() == ElectricFurnaceBlockEntity.Status.REBUILDING,
                    "it works while rebuilding: " + after.status());
            helper.assertValueEqual(after.power().storedMillijoules(), 50_000L, "stored millijoules while rebuilding");
        });

        // After the rebuild it smelts again.
        helper.runAfterDelay(45, () -> {
            // By tick 45 the rebuild must be over and the raw iron in slot 0 smelting again;
            // succeed is called only here, so the test stays open for both delayed checks.
            helper.assertFalse(after.rebuild().active(), "the rebuild did not end");
            helper.assertTrue(after.status() == ElectricFurnaceBlockEntity.Status.SMELTING,
                    "it did not start smelting after the rebuild: " + after.status());
            helper.succeed();
        });
    }

    /** A kit for the tier a machine already has does nothing. */
    private static void refusesTheWrongTier(GameTestHelper helper) {
        // Same-tier case: a T2 furnace clicked with a T2 kit.
        furnace(helper, Tier.T2, Direction.NORTH);
        Player player = player(helper, kit(Tier.T2, 1));

        InteractionResult result = use(helper, player);
        // The kit returns FAIL whenever the server outcome is not an upgrade, and FAIL's type is
        // InteractionResult.Fail.
        helper.assertTrue(result instanceof InteractionResult.Fail, "a same-tier kit was not refused: " + result);
        helper.assertTrue(helper.getBlockState(AT).is(
                        FactoryContent.FURNACES.block(Tier.T2).orElseThrow().get()),
                "the furnace changed");
        helper.assertTrue(player.getMainHandItem().getCount() == 1, "a refused kit was used up");
        // Checks the reason as well as the refusal, by asking TierUpgrade.check about the
        // unchanged state.
        helper.assertTrue(TierUpgrade.check(helper.getBlockState(AT), Tier.T2)
                == TierUpgrade.Result.SAME_TIER, "not refused as the same tier");
        helper.succeed();
    }

    /** You cannot skip a tier. */
    private static void cannotSkipTiers(GameTestHelper helper) {
        // Skipping case: a T1 furnace with a T3 kit, where the only allowed next step would be T2.
        furnace(helper, Tier.T1, Direction.NORTH);
        Player player = player(helper, kit(Tier.T3, 1));

        InteractionResult result = use(helper, player);
        helper.assertTrue(result instanceof InteractionResult.Fail, "a skipping kit was not refused: " + result);
        helper.assertTrue(helper.getBlockState(AT).is(FactoryContent.ELECTRIC_FURNACE_1.get()), "the furnace changed");
        helper.assertTrue(player.getMainHandItem().getCount() == 1, "a refused kit was used up");
        helper.assertTrue(TierUpgrade.check(helper.getBlockState(AT), Tier.T3)
                == TierUpgrade.Result.SKIPS_TIERS, "not refused as skipping");
        helper.succeed();
    }

    /** A second click during the rebuild is refused and uses up no kit. */
    private static void duplicateClick(GameTestHelper helper) {
        furnace(helper, Tier.T1, Direction.NORTH);
        // Three kits, two clicks: the first upgrades to T2 and starts a rebuild, the second must
        // be refused, leaving 3 − 1 = 2 kits.
        Player player = player(helper, kit(Tier.T2, 3));

        InteractionResult first = use(helper, player);
        InteractionResult second = use(helper, player);
        helper.assertTrue(first.consumesAction(), "the first click was refused: " + first);
        helper.assertTrue(second instanceof InteractionResult.Fail, "the second click was not refused: " + second);
        helper.assertTrue(player.getMainHandItem().getCount() == 2,
                "two clicks used " + (3 - player.getMainHandItem().getCount()) + " kits");

        // A third, different-tier kit during the rebuild: still nothing.
        player.setItemInHand(InteractionHand.MAIN_HAND, kit(Tier.T3, 1));
        // From T2 a T3 kit is the legal next step, so its refusal shows the running rebuild alone
        // blocks an upgrade, not the tier rules.
        InteractionResult third = use(helper, player);
        helper.assertTrue(third instanceof InteractionResult.Fail,
                "an upgrade during the rebuild was not refused: " + third);

        // After all three clicks the block is still the T2 furnace the first click made.
        helper.assertTrue(helper.getBlockState(AT).is(
                        FactoryContent.FURNACES.block(Tier.T2).orElseThrow().get()),
                "not T2 after the clicks");
        helper.succeed();
    }

    /** Shift-right-click consumes one kit per step and climbs as far as the inventory allows. */
    private static void sneakAppliesEveryKit(GameTestHelper helper) {
        ElectricFurnaceBlockEntity before = furnace(helper, Tier.T1, Direction.SOUTH);
        before.slots().setStack(0, new ItemStack(Items.RAW_COPPER, 7));

        // One T2 kit in hand and one T3 kit in the inventory; with the shift key down,
        // isSecondaryUseActive is true and the kit calls applyAll instead of apply.
        Player player = player(helper, kit(Tier.T2, 1));
        player.getInventory().add(kit(Tier.T3, 1));
        player.setShiftKeyDown(true);
        InteractionResult result = use(helper, player);
        helper.assertTrue(result.consumesAction(), "the sneak click was refused: " + result);

        // A single sneak click climbs two steps, T1 to T2 to T3, each step using the kit for that
        // tier.
        helper.assertTrue(helper.getBlockState(AT).is(
                        FactoryContent.FURNACES.block(Tier.T3).orElseThrow().get()),
                "not T3 after a sneak click");
        ElectricFurnaceBlockEntity after =
                (ElectricFurnaceBlockEntity) helper.getBlockEntity(AT, ElectricFurnaceBlockEntity.class);
        assertStack(helper, after.slots().stack(0), Items.RAW_COPPER, 7, "input");
        helper.assertTrue(after.rebuild().active(), "not rebuilding after the climb");
        // No kit of either tier left in the inventory means each step used up its kit.
        helper.assertTrue(TierUpgrade.findKit(player, Tier.T2).isEmpty()
                && TierUpgrade.findKit(player, Tier.T3).isEmpty(), "kits were left over");
        helper.succeed();
    }

    /**
     * Places a furnace of the given tier and facing at AT and returns its block entity;
     * orElseThrow fails the test if FURNACES has no block for that tier.
     */
    private static ElectricFurnaceBlockEntity furnace(GameTestHelper helper, Tier tier, Direction facing) {
        BlockState state = ((ElectricFurnaceBlock) FactoryContent.FURNACES.block(tier).orElseThrow().get())
                .defaultBlockState()
                .setValue(net.minecraft.world.level.block.AbstractFurnaceBlock.FACING, facing);
        helper.setBlock(AT, state);
        return (ElectricFurnaceBlockEntity) helper.getBlockEntity(AT, ElectricFurnaceBlockEntity.class);
    }

    /**
     * Builds a stack of the kit for a tier, throwing IllegalStateException when TierContent has no
     * kit registered for it.
     */
    private static ItemStack kit(Tier tier, int count) {
        return new ItemStack(TierContent.kit(tier).orElseThrow(
                () -> new IllegalStateException("no kit for " + tier)).get(), count);
    }

    private static Player player(GameTestHelper helper, ItemStack held) {
        // A mock player in survival mode with the given stack in the main hand; the tests read
        // counts from that same main-hand stack.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return player;
    }

    /** Use the held item on the top face of the furnace. */
    private static InteractionResult use(GameTestHelper helper, Player player) {
        // The hit is the centre of the block on its UP face, as a top-face click, with the
        // absolute position because the level works in world coordinates.
        BlockPos pos = helper.absolutePos(AT);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        ItemStack held = player.getMainHandItem();
        // Calls onItemUseFirst directly on whatever item is held, the hook the kit overrides, so
        // the result is the kit's own InteractionResult.
        return held.getItem().onItemUseFirst(held,
                new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /**
     * Checks item and count together, naming the slot in the failure message.
     */
    private static void assertStack(GameTestHelper helper, ItemStack stack, Item item, int count, String what) {
        helper.assertTrue(stack.is(item) && stack.getCount() == count,
                what + " is " + stack + ", not " + count + " " + item);
    }

    /**
     * All test ids and function keys share the melnevex_tech namespace, so the same path yields
     * matching keys on both sides.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }
}
