/*
 * Registers two game tests in two stages: the static block queues each test function under a name
 * in the TEST_FUNCTION deferred register, and register, run on RegisterGameTestsEvent, binds those
 * same names to test instances in one shared environment. Each test builds a mock server player,
 * gives it an Adventure profile at a chosen level and checks what Pack reports. The finally blocks
 * take the player off the server's list even when an assertion throws.
 */
package com.melnevex.adventure.pack;

import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.progression.AdventureStat;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The pack opens with level and backpack, locks the main-inventory slots it has not opened, and
 * keeps what is stowed in the deep store.
 */
public final class PackGameTests {
    /**
     * The structure both tests are built on; neither test reads a block, since each works on its
     * own player.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

    static {
        // These names must match the loop in register, or a test instance would point at a
        // function that was never registered.
        FUNCTIONS.register("pack_opens_with_level", () -> PackGameTests::opensWithLevel);
        FUNCTIONS.register("pack_deep_store_keeps", () -> PackGameTests::deepStoreKeeps);
    }

    /**
     * Both steps need the mod bus: the first registers the functions, the second listens for the
     * test registration event.
     */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(PackGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(
                id("pack"), new TestEnvironmentDefinition.AllOf());
        // Each test reuses the single environment and the empty structure, keyed by the same id as
        // its function.
        for (String name : new String[] {"pack_opens_with_level", "pack_deep_store_keeps"}) {
            event.registerTest(id(name), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                    new TestData<>(env, EMPTY, 20, 0, true, Rotation.NONE)));
        }
    }

    /** Level 4 opens twelve cells: the thirteenth main-inventory slot is locked, the twelfth is not. */
    private static void opensWithLevel(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        try {
            // The profile holds exactly the total experience for level 4 and a zero rank for every
            // stat, so the level reads as 4.
            AdventureProgression.set(player, new AdventureProfile(AdventureLevels.totalForLevel(4),
                    new int[AdventureStat.COUNT]));
            // The expected count comes from PackLayout, so the test follows the layout rather than
            // a fixed number.
            int open = PackLayout.capacity(4, 0);
            helper.assertTrue(Pack.capacity(player) == open, "level 4 opened " + Pack.capacity(player)
                    + " cells, expected " + open);
            // Main-inventory cells start at FIRST_INVENTORY_SLOT, so with twelve open cells FIRST
            // + 11 is the last open one and FIRST + 12 the first locked one.
            helper.assertFalse(Pack.lockedInventorySlot(player, PackLayout.FIRST_INVENTORY_SLOT + open - 1),
                    "the last opened cell is locked");
            helper.assertTrue(Pack.lockedInventorySlot(player, PackLayout.FIRST_INVENTORY_SLOT + open),
                    "the first unopened cell is not locked");
            // The test expects hotbar slot 0 to stay usable whatever the pack has opened.
            helper.assertFalse(Pack.lockedInventorySlot(player, 0), "a hotbar slot is locked");
            helper.succeed();
        } finally {
            // Removing the mock player here keeps it off the player list after a pass and after a
            // failed assertion alike.
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
    }

    /** At level 10 the pack reaches past the main inventory; a stack stowed deep is found there again. */
    private static void deepStoreKeeps(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        try {
            AdventureProgression.set(player, new AdventureProfile(AdventureLevels.totalForLevel(10),
                    new int[AdventureStat.COUNT]));
            // Level 10 puts the pack past the main inventory, and 40 cobblestone fit in one stack.
            Pack.stowDeep(player, new ItemStack(Items.COBBLESTONE, 40));
            int stored = 0;
            // Counts cobblestone across every deep stack, so the check still holds if the 40 are
            // split over several stacks.
            for (ItemStack stack : Pack.deep(player)) {
                if (stack.is(Items.COBBLESTONE)) stored += stack.getCount();
            }
            helper.assertTrue(stored == 40, "the deep store holds " + stored + " cobblestone, expected 40");
            helper.succeed();
        } finally {
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    private PackGameTests() {
    }
}
