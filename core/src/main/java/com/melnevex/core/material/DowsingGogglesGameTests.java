/*
 * Registers one game test that stands a survival test player under a diamond ore, fits goggles
 * with a diamond lens and tops up the player's tuft, then calls DowsingGoggles.pulse twice. The
 * test function goes into a deferred registry under PULSE. A RegisterGameTestsEvent listener binds
 * a test instance, with its own environment, to that same key. install must therefore run on the
 * mod bus for both halves to exist.
 */
package com.melnevex.core.material;

import com.melnevex.core.magic.Tuft;
import com.melnevex.core.testkit.TestPlayers;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Game tests for the goggles' pulse: it finds the lens ore, pays its tuft, then settles. */
final class DowsingGogglesGameTests {
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    private static final String PULSE = "dowsing_goggles_pulse";

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");

    static {
        // The function is added in the static initializer, so it is already in FUNCTIONS before
        // install attaches the register to the bus.
        FUNCTIONS.register(PULSE, () -> DowsingGogglesGameTests::pulse);
    }

    private DowsingGogglesGameTests() {
    }

    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(DowsingGogglesGameTests::register);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("dowsing_goggles"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id(PULSE), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(PULSE)),
                new TestData<>(environment, EMPTY_STRUCTURE, 60, 0, true, Rotation.NONE)));
    }

    /** A diamond lens finds the diamond ore five blocks up; the pulse costs its tuft; a second one settles. */
    private static void pulse(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(2, 1, 2));
        // Places the ore five blocks above the block containing the eyes, well within RANGE, so
        // the first pulse should report exactly this position.
        BlockPos ore = BlockPos.containing(player.getEyePosition()).above(5);
        try {
            level.setBlockAndUpdate(ore, Blocks.DIAMOND_ORE.defaultBlockState());
            ItemStack goggles = new ItemStack(DowsingGoggles.GOGGLES.get());
            goggles.set(DowsingGoggles.LENS.get(), ItemStackTemplate.fromNonEmptyStack(new ItemStack(Items.DIAMOND), 1));
            player.setItemSlot(EquipmentSlot.HEAD, goggles);
            // Starts the tuft at 50 so the cost can be read back as 50 minus what remains.
            Tuft.set(player, 50);

            DowsingGoggles.PulseResult first = DowsingGoggles.pulse(player, 1);
            helper.assertTrue(first.outcome() == DowsingGoggles.Outcome.SHOWN, "the pulse was " + first.outcome());
            helper.assertTrue(first.found() != null && ore.equals(first.found().nearest()),
                    "the pulse found " + (first.found() == null ? null : first.found().nearest()) + ", not " + ore);
            float spent = 50 - Tuft.get(player);
            // Compares with a 1e-3 tolerance because the tuft is a float.
            helper.assertTrue(Math.abs(spent - DowsingGoggles.cost(1)) < 1e-3,
                    "the pulse took " + spent + " tuft, not " + DowsingGoggles.cost(1));

            // Pulses again at once to check that a repeat reports SETTLING instead of searching
            // again.
            DowsingGoggles.PulseResult second = DowsingGoggles.pulse(player, 1);
            helper.assertTrue(second.outcome() == DowsingGoggles.Outcome.SETTLING,
                    "a pulse straight after another was " + second.outcome());
        } finally {
            // Cleanup sits in finally so that even a failed assertion removes the ore and the test
            // player from the shared level.
            level.setBlockAndUpdate(ore, Blocks.AIR.defaultBlockState());
            MinecraftServer server = level.getServer();
            // Removes the player only if the list still holds this same instance.
            if (server.getPlayerList().getPlayer(player.getUUID()) == player) server.getPlayerList().remove(player);
        }
        helper.succeed();
    }
}
