package com.melnevex.tech.machine.leach;

import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.Metal;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.OreMachineBlockEntity;
import com.melnevex.tech.tier.SignaturePart;
import com.melnevex.tech.tier.TierContent;

import java.util.LinkedHashMap;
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
import net.minecraft.server.commands.FillBiomeCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the leaching circuit and the adsorber mat field, run on real blocks in the world.
 *
 * <p>They cover the leach's recipes and its waiting states, the crusher and the Atomic Kit on
 * uranium, smelting yellowcake, and the mats' yield in and out of the sea.
 */
public final class LeachGameTests {

    /**
     * Structure every test is placed in; each test puts its own blocks at fixed positions inside
     * it.
     */
    private static final Identifier STRUCTURE =
            Identifier.fromNamespaceAndPath("melnevex_tech", "leach_works");
    /**
     * Test bodies are registered as game-test functions under the same names that register() later
     * uses as test ids.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    /** Where the machine under test is placed in the structure. */
    private static final BlockPos AT = new BlockPos(3, 1, 3);

    /** Every test, with its time limit in ticks. */
    private static final Map<String, Integer> TESTS = new LinkedHashMap<>();

    static {
        // The circuit.
        test("leach_crushed_uranium_gives_three", 1000, LeachGameTests::crushedGivesThree);
        test("leach_raw_uranium_gives_one", 600, LeachGameTests::rawGivesOne);
        test("leach_granite_batch_of_85", 800, LeachGameTests::graniteBatch);
        test("leach_waits_for_acid", 100, LeachGameTests::waitsForAcid);
        test("leach_needs_power", 100, LeachGameTests::needsPower);
        test("leach_crusher_crushes_uranium", 400, LeachGameTests::crusherCrushesUranium);
        test("leach_atomic_kit_rebuilds_a_crusher", 500, LeachGameTests::atomicKit);
        test("leach_yellowcake_smelts_to_an_ingot", 60, LeachGameTests::yellowcakeSmelts);

        // The field.
        test("adsorber_field_gives_a_yellowcake_a_day", 100, LeachGameTests::fieldGivesADay);
        test("adsorber_mat_gathers_nothing_out_of_the_sea", 100, LeachGameTests::matOutOfTheSea);
    }

    /**
     * Registers the body and records its tick limit under one name; a duplicate name would replace
     * the limit in the map.
     */
    private static void test(String name, int ticks, Consumer<GameTestHelper> body) {
        FUNCTIONS.register(name, () -> body);
        TESTS.put(name, ticks);
    }

    private LeachGameTests() {}

    /** Registers the test functions and the listener that registers the tests themselves. */
    static void install(IEventBus modBus) {
        // The functions must be on the bus before the tests that point to them by key are
        // registered.
        FUNCTIONS.register(modBus);
        modBus.addListener(LeachGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        var environment =
                event.registerEnvironment(
                        id("leach"), new TestEnvironmentDefinition.AllOf());
        // Each test runs in the shared "leach" environment with the leach_works structure and its
        // own limit from TESTS. It has no setup ticks, is required to pass and is not rotated.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, STRUCTURE, ticks, 0, true, Rotation.NONE))));
    }

    /**
     * Crushed uranium is consumed two at a time, CRUSHED_PER_BATCH, for CRUSHED_YELLOWCAKE. Two
     * crushed and two acid should allow exactly one batch.
     */
    private static void crushedGivesThree(GameTestHelper helper) {
        LeachBlockEntity leach = leach(helper, Tier.T10, true);
        leach.slots().setStack(0, new ItemStack(LeachContent.CRUSHED_URANIUM.get(), 2));
        leach.slots().setStack(1, new ItemStack(LeachContent.SULFURIC_ACID.get(), 2));

        helper.succeedWhen(() -> {
            // One batch: both crushed uranium and one acid go in, three yellowcake come out, and
            // the vat is left empty.
            assertSlot(helper, leach, 2, LeachContent.YELLOWCAKE.get(), 3);
            // Of the two acid, one is paid and one is left.
            assertSlot(helper, leach, 1, LeachContent.SULFURIC_ACID.get(), 1);
            helper.assertTrue(leach.slots().stack(0).isEmpty(), "crushed uranium is left");
            helper.assertValueEqual(leach.batches(), 1L, "batches");
            // A batch must not leave partial crushed load behind in the vat.
            helper.assertTrue(leach.vat().view().isEmpty(),
                    "the vat holds " + leach.vat().view());
        });
    }

    /**
     * Raw uranium goes straight into the leach without crushing, at a lower yield than two crushed
     * pieces.
     */
    private static void rawGivesOne(GameTestHelper helper) {
        LeachBlockEntity leach = leach(helper, Tier.T10, true);
        // One raw uranium and one acid make a single yellowcake.
        leach.slots().setStack(0, new ItemStack(
                CoreMaterials.URANIUM.item(Metal.Form.RAW).get(), 1));
        leach.slots().setStack(1, new ItemStack(LeachContent.SULFURIC_ACID.get(), 1));

        helper.succeedWhen(() -> {
            assertSlot(helper, leach, 2, LeachContent.YELLOWCAKE.get(), 1);
            helper.assertTrue(leach.slots().stack(1).isEmpty(), "acid is left");
        });
    }

    /**
     * Eighty-five blocks of granite make a piece of yellowcake.
     */
    private static void graniteBatch(GameTestHelper helper) {
        LeachBlockEntity leach = leach(helper, Tier.T10, true);
        String granite = "melnevex_tech:leach/granite";

        // Two blocks short: three more complete the batch and leave one in the vat.
        leach.vat().set(granite, LeachMath.GRANITE_PER_YELLOWCAKE - 2);
        leach.slots().setStack(0, new ItemStack(Items.GRANITE, 3));
        // Three acid is exactly GRANITE_ACID, so the one batch should leave this slot empty.
        leach.slots().setStack(1, new ItemStack(LeachContent.SULFURIC_ACID.get(), 3));
        helper.succeedWhen(() -> {
            helper.assertTrue(leach.slots().stack(0).isEmpty(), "granite is left");
            assertSlot(helper, leach, 2, LeachContent.YELLOWCAKE.get(), 1);
            // The batch takes all three acid.
            helper.assertTrue(leach.slots().stack(1).isEmpty(),
                    "the next batch did not pay its acid");
            // Leftover granite stays loaded for the next batch rather than being thrown away.
            helper.assertValueEqual(leach.vat().loaded(granite), 1, "granite in the vat");
            helper.assertValueEqual(leach.batches(), 1L, "batches");
        });
    }

    /**
     * A charged leach with crushed uranium but no acid waits, reports that it needs acid, and
     * draws no power.
     */
    private static void waitsForAcid(GameTestHelper helper) {
        // Not powered, so no per-tick top-up. The store is filled once, so any draw would show as
        // a drop below capacity.
        LeachBlockEntity leach = leach(helper, Tier.T5, false);

        leach.slots().setStack(0, new ItemStack(LeachContent.CRUSHED_URANIUM.get(), 2));
        leach.power().setStoredMillijoules(leach.power().capacityMillijoules());

        // 40 ticks gives the leach time to settle into its waiting state.
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(leach.status() == LeachBlockEntity.Status.NEEDS_ACID,
                    "status is " + leach.status() + ", not NEEDS_ACID");
            // The uranium is untouched and no power was drawn.
            assertSlot(helper, leach, 0, LeachContent.CRUSHED_URANIUM.get(), 2);
            helper.assertValueEqual(leach.power().storedMillijoules(),
                    leach.power().capacityMillijoules(), "stored millijoules while waiting");

            helper.succeed();
        });
    }

    /**
     * With rock and acid but no power, a leach reports that it has no power and consumes nothing.
     */
    private static void needsPower(GameTestHelper helper) {
        // Unpowered with an empty store, so power is the only thing missing.
        LeachBlockEntity leach = leach(helper, Tier.T5, false);

        leach.slots().setStack(0, new ItemStack(Items.GRANITE, 10));
        leach.slots().setStack(1, new ItemStack(LeachContent.SULFURIC_ACID.get(), 4));

        helper.runAfterDelay(40, () -> {
            helper.assertTrue(leach.status() == LeachBlockEntity.Status.NO_POWER,
                    "status is " + leach.status() + ", not NO_POWER");
            // Nothing may be consumed while it cannot run; the input and acid counts stay as
            // placed.
            assertSlot(helper, leach, 0, Items.GRANITE, 10);
            assertSlot(helper, leach, 1, LeachContent.SULFURIC_ACID.get(), 4);

            helper.succeed();
        });
    }

    /**
     * A crusher turns one raw uranium into two crushed uranium.
     */
    private static void crusherCrushesUranium(GameTestHelper helper) {
        // The crusher is placed facing east like the leaches, on the furnace-style FACING
        // property.
        BlockState state = OreContent.CRUSHERS.block(Tier.T3).orElseThrow().get()
                .defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST);
        helper.setBlock(AT, state);
        OreMachineBlockEntity crusher =
                helper.getBlockEntity(AT, OreMachineBlockEntity.class);

        // Refilled every tick so the run depends only on the recipe and never on energy.
        helper.onEachTick(() -> crusher.power().setStoredMillijoules(
                crusher.power().capacityMillijoules()));
        crusher.slots().setStack(0,
                new ItemStack(CoreMaterials.URANIUM.item(Metal.Form.RAW).get(), 1));

        // One raw uranium gives 2 crushed in the output slot, slot 1.
        helper.succeedWhen(() -> assertStack(helper, crusher.slots().stack(1),
                LeachContent.CRUSHED_URANIUM.get(), 2, "crushed"));
    }

    /**
     * An Atomic Kit used on a Tier 4 crusher, with the Tier 4 rollers in the player's inventory,
     * rebuilds it as a Tier 5 crusher that keeps and crushes its input.
     */
    private static void atomicKit(GameTestHelper helper) {
        BlockState state = OreContent.CRUSHERS.block(Tier.T4).orElseThrow().get()
                .defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST);
        // Starts as a Tier 4 crusher so the Tier 5 kit is one tier up.
        helper.setBlock(AT, state);

        // Raw uranium in the input, which has to survive the rebuild.
        OreMachineBlockEntity before =
                helper.getBlockEntity(AT, OreMachineBlockEntity.class);
        // Three raw uranium, so a lost or duplicated input would show in the final count of 6.
        before.slots().setStack(0,
                new ItemStack(CoreMaterials.URANIUM.item(Metal.Form.RAW).get(), 3));

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(TierContent.kit(Tier.T5).orElseThrow().get(), 1));
        // The kit needs the Tier 4 rollers in the inventory as well as the kit in hand.
        player.getInventory().add(
                new ItemStack(TierContent.part(SignaturePart.ROLLERS, Tier.T4).orElseThrow().get()));

        BlockPos pos = helper.absolutePos(AT);
        ItemStack held = player.getMainHandItem();
        // The kit's use hook is called directly with a hit on the top face at the block's centre,
        // in absolute coordinates.
        InteractionResult result = held.getItem().onItemUseFirst(held, new UseOnContext(player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        helper.assertTrue(result.consumesAction(), "the Atomic Kit click was not accepted: " + result);

        // The block is swapped during the click itself, before any tick passes.
        helper.assertTrue(helper.getBlockState(AT).is(
                        OreContent.CRUSHERS.block(Tier.T5).orElseThrow().get()),
                "not a Crusher V: " + helper.getBlockState(AT));

        // After the rebuild the position holds a new block entity, so `before` is no longer the
        // one to watch or power.
        OreMachineBlockEntity after =
                helper.getBlockEntity(AT, OreMachineBlockEntity.class);
        helper.assertTrue(after.tierLevel() == Tier.T5, "the block entity is not the Tier 5 crusher");

        // Powered only from here on, so energy never stalls the rebuild or the crushing.
        helper.onEachTick(() -> after.power().setStoredMillijoules(after.power().capacityMillijoules()));
        helper.succeedWhen(() -> {
            // The crush is only counted once the rebuild has finished.
            helper.assertFalse(after.rebuild().active(), "still rebuilding");
            // Three raw uranium crush to six.
            assertStack(helper, after.slots().stack(1), LeachContent.CRUSHED_URANIUM.get(),
                    6, "crushed");
        });
    }

    /**
     * Yellowcake smelts to a single uranium ingot.
     */
    private static void yellowcakeSmelts(GameTestHelper helper) {
        // This only looks up a recipe and runs no ticks, so it passes or fails at once.
        ServerLevel level = helper.getLevel();
        SingleRecipeInput in = new SingleRecipeInput(new ItemStack(LeachContent.YELLOWCAKE.get()));

        var recipe = level.recipeAccess().getRecipeFor(RecipeType.SMELTING, in, level);
        // A missing smelting recipe gives EMPTY, which fails the assertion below instead of
        // throwing.
        ItemStack made = recipe.map(r -> r.value().assemble(in)).orElse(ItemStack.EMPTY);

        helper.assertTrue(made.is(CoreMaterials.URANIUM.ingot().get()) && made.getCount() == 1,
                "yellowcake smelts to " + made);
        helper.succeed();
    }

    // --- testing the field -----------------------------------------------------------------------

    /**
     * A day in the sea hands back a piece of yellowcake.
     *
     * <p>Twenty-five waterlogged mats, each backdated by a day, are stripped from the middle of the
     * field; the player gets one yellowcake and no mat keeps a full load.
     *
     * <p>The area is set to the ocean biome with {@link FillBiomeCommand#fill} for the test and set
     * back afterwards.
     */
    private static void fieldGivesADay(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The biome is recorded so the shared test level can be given it back in finally.
        Holder<Biome> was = level.getBiome(helper.absolutePos(AT));
        setBiome(helper, level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.OCEAN));

        // Restoring in finally means a failed assertion never leaves ocean behind for later tests.
        try {
            AdsorberMatBlockEntity[] mats = new AdsorberMatBlockEntity[25];
            for (int i = 0; i < 25; i++) {
                // A 5×5 grid from (1,1,1) to (5,1,5), centred on (3,1,3), where the strip starts.
                BlockPos at = new BlockPos(1 + i % 5, 1, 1 + i / 5);
                helper.setBlock(at, LeachContent.ADSORBER_MAT.get().defaultBlockState()
                        .setValue(AdsorberMatBlock.WATERLOGGED, true));
                mats[i] = helper.getBlockEntity(at, AdsorberMatBlockEntity.class);
                // Each mat is backdated by a full day.
                mats[i].backdate(level, 24_000L);
            }

            Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            AdsorberMatBlockEntity.Strip strip =
                    AdsorberMatBlockEntity.strip(level, helper.absolutePos(new BlockPos(3, 1, 3)), player);

            helper.assertValueEqual(strip.mats(), 25, "mats in the field");
            helper.assertValueEqual(strip.inSea(), 25, "mats in the sea");
            // 25 mats each a day in the sea give exactly one yellowcake between them.
            helper.assertValueEqual(strip.yellowcake(), 1, "yellowcake from a day");
            // The player received it.
            helper.assertValueEqual(count(player, LeachContent.YELLOWCAKE.get()), 1, "yellowcake given");
            // No mat keeps a full load.
            for (AdsorberMatBlockEntity mat : mats) {
                // Every mat must have been drained below 240 by the strip.
                helper.assertTrue(mat.load() < 240L,
                        "a mat kept " + mat.load());
            }

            helper.succeed();
        } finally {
            setBiome(helper, was);
        }
    }

    /**
     * A waterlogged mat outside a sea biome gathers nothing, however long it stands.
     */
    private static void matOutOfTheSea(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // The structure's own biome, which is not a sea.
        helper.setBlock(new BlockPos(1, 1, 1), LeachContent.ADSORBER_MAT.get().defaultBlockState()
                .setValue(AdsorberMatBlock.WATERLOGGED, true));
        // No biome is set here, so the mat samples the structure's own biome.
        AdsorberMatBlockEntity wet = helper.getBlockEntity(new BlockPos(1, 1, 1),
                AdsorberMatBlockEntity.class);
        // Ten days waterlogged.
        wet.backdate(level, 240_000L);

        // A null player is allowed here; the result is read only from the Strip and the mat.
        AdsorberMatBlockEntity.Strip strip =
                AdsorberMatBlockEntity.strip(level, helper.absolutePos(new BlockPos(1, 1, 1)), null);
        helper.assertValueEqual(strip.inSea(), 0, "mats in the sea on the plains");
        // 240,000 ticks, ten days, still gives no load outside the sea.
        helper.assertValueEqual(wet.load(), 0L, "a mat in fresh water's load");

        helper.succeed();
    }

    // --- helpers ---------------------------------------------------------------------------------

    private static LeachBlockEntity leach(GameTestHelper helper, Tier tier, boolean powered) {
        // Every leach is placed facing east at AT, replacing whatever the previous step put there.
        BlockState state = LeachContent.LEACHES.block(tier).orElseThrow().get()
                .defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST);
        helper.setBlock(AT, state);
        LeachBlockEntity be = helper.getBlockEntity(AT, LeachBlockEntity.class);

        // When powered, the store is refilled every tick so energy never limits a run.
        if (powered) {
            helper.onEachTick(() -> be.power().setStoredMillijoules(be.power().capacityMillijoules()));
        }
        return be;
    }

    /** Fill a cube around the field so the mats sample the biome under test. */
    private static void setBiome(GameTestHelper helper, Holder<Biome> biome) {
        // The cube runs from -4 to 10 horizontally and -4 to 7 vertically, relative to the test.
        // It covers the 1..5 mat grid with a margin, since mats may sample the biome around them.
        FillBiomeCommand.fill(helper.getLevel(),
                helper.absolutePos(new BlockPos(-4, -4, -4)), helper.absolutePos(new BlockPos(10, 7, 10)),
                biome);
    }

    /**
     * Sums every slot, since the given items may land split across several stacks.
     */
    private static int count(Player player, Item item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) {
                n += stack.getCount();
            }
        }
        return n;
    }

    private static void assertSlot(GameTestHelper helper, LeachBlockEntity be, int slot, Item item,
            int count) {
        assertStack(helper, be.slots().stack(slot), item, count, "slot " + slot);
    }

    private static void assertStack(GameTestHelper helper, ItemStack stack, Item item, int count,
            String what) {
        // Checks item and exact count together; an empty stack fails unless count and item both
        // match it.
        helper.assertTrue(stack.is(item) && stack.getCount() == count,
                what + " holds " + stack + ", not " + count + " " + item);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }
}
