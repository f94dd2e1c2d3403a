/*
 * Registers one game test that checks the forge hammer's hand recipes against the server's recipe
 * manager. install puts the test-function registry and a registration listener on the mod bus, and
 * the listener registers a test environment and a test instance under the same name as the
 * function. handPlates builds 3x3 crafting inputs with the hammer first and the ingots after it.
 * It asserts the matched recipe's result, and asserts that the leftover items hold the hammer with
 * one more point of damage, or nothing at all when the hammer is on its last use.
 */
package com.melnevex.tech.tool;

import com.melnevex.core.CoreItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * <p>Game tests for the forge hammer's hand recipes: what each ingot count makes, that the hammer comes back one
 * use further, and that a hammer on its last use does not come back.</p>
 */
final class ToolGameTests {
    /**
     * Passed to TestData as the test's structure identifier.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    private static final String NAME = "tool_forge_hammer_hand_plates";

    static {
        // Runs when the class initializes, which happens on the first call to install, so the
        // entry exists before FUNCTIONS joins the bus.
        FUNCTIONS.register(NAME, () -> ToolGameTests::handPlates);
    }

    private ToolGameTests() {
    }

    static void install(IEventBus modBus) {
        // The function registry must be on the bus for the ResourceKey built in register to
        // resolve to handPlates.
        FUNCTIONS.register(modBus);
        modBus.addListener(ToolGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_tech", NAME);
        // AllOf with no definitions adds no environment setup of its own.
        Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(
                Identifier.fromNamespaceAndPath("melnevex_tech", "tool"),
                new TestEnvironmentDefinition.AllOf());
        // TestData here gives a 20-tick timeout, no setup ticks, a required test and no rotation.
        event.registerTest(id, new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id),
                new TestData(env, EMPTY, 20, 0, true, Rotation.NONE)));
    }

    /** Two iron ingots make a plate, one copper ingot a wire, five iron ingots a gear; one iron ingot makes
     *  nothing, and a hammer on its last use leaves nothing in the grid. */
    private static void handPlates(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // Every check below receives this same undamaged stack, and input copies it, so each check
        // expects damage to go from 0 to 1.
        ItemStack hammer = new ItemStack(ToolContent.FORGE_HAMMER.get());
        check(helper, level, hammer, Items.IRON_INGOT, 2, CoreItems.IRON_PLATE.get());
        check(helper, level, hammer, Items.COPPER_INGOT, 1, CoreItems.COPPER_WIRE.get());
        check(helper, level, hammer, Items.IRON_INGOT, 5, CoreItems.IRON_GEAR.get());
        // craft yields null when no recipe matches the grid.
        helper.assertTrue(craft(level, hammer, Items.IRON_INGOT, 1) == null, "one iron ingot made a plate");

        // One use left: the hammer breaks and nothing comes back.
        ItemStack last = hammer.copy();
        // Leaves one use. With FORGE_HAMMER_USES at 64, max damage is 64, so the damage is set to
        // 63.
        last.setDamageValue(last.getMaxDamage() - 1);
        List<ItemStack> left = remainder(level, last, Items.IRON_INGOT, 2);
        helper.assertTrue(left.stream().allMatch(ItemStack::isEmpty),
                "a worn-out hammer stayed in the grid: " + left);

        helper.succeed();
    }

    /** A hammer and <i>count</i> ingots: the result comes out once, and the hammer comes back one use further. */
    private static void check(GameTestHelper helper, ServerLevel level, ItemStack hammer,
                              Item ingot, int count, Item result) {
        RecipeHolder<CraftingRecipe> recipe = craft(level, hammer, ingot, count);
        helper.assertTrue(recipe != null, "no recipe for a hammer and " + count + " " + ingot);

        // Builds a fresh input rather than reusing the one that craft matched, because input
        // copies the hammer each time.
        ItemStack made = recipe.value().assemble(input(hammer, ingot, count));
        helper.assertTrue(made.is(result) && made.getCount() == 1,
                "a hammer and " + count + " " + ingot + " made " + made);

        List<ItemStack> left = remainder(level, hammer, ingot, count);
        ItemStack back = left.stream()
                .filter(s -> s.is(ToolContent.FORGE_HAMMER.get()))
                .findFirst().orElse(ItemStack.EMPTY);
        // One craft must add exactly one point of damage to the hammer that comes back.
        helper.assertTrue(!back.isEmpty() && back.getDamageValue() == hammer.getDamageValue() + 1,
                "the hammer came back as " + back);
    }

    private static CraftingInput input(ItemStack hammer, Item ingot, int count) {
        List<ItemStack> items = new ArrayList<>();
        items.add(hammer.copy());
        for (int i = 0; i < count; i++) {
            items.add(new ItemStack(ingot));
        }
        // Pads the list to nine stacks so that CraftingInput.of gets a full 3x3 grid. The hammer
        // plus count ingots fits only while count is at most 8.
        while (items.size() < 9) {
            items.add(ItemStack.EMPTY);
        }
        return CraftingInput.of(3, 3, items);
    }

    private static RecipeHolder<CraftingRecipe> craft(ServerLevel level, ItemStack hammer, Item ingot, int count) {
        return level.getServer().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input(hammer, ingot, count), level)
                .orElse(null);
    }

    private static List<ItemStack> remainder(ServerLevel level, ItemStack hammer, Item ingot, int count) {
        CraftingInput in = input(hammer, ingot, count);
        // Takes the remainder from the recipe that craft matches, so callers pass only inputs that
        // have a recipe.
        return craft(level, hammer, ingot, count).value().getRemainingItems(in);
    }
}
