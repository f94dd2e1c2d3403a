/*
 * Registers two game tests for implants and runs them against a survival test player. The static
 * block turns the name-to-function table into test-function registry entries. install adds that
 * register to the mod bus and, when game tests are registered, creates one shared environment and
 * a test instance for each name. Both tests build their player first and remove it in a finally
 * block, so a failed assertion still removes it.
 */
package com.melnevex.tech.implant;

import com.melnevex.core.implant.Implants;
import com.melnevex.core.testkit.TestPlayers;
import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;

import java.util.List;
import java.util.Map;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The implant seat: the bench fits a lung filter and takes it back out,
 *  and the Neural Link is a Device only while the implant is in. */
final class ImplantGameTests {

    /**
     * Test functions are registry entries here, so the bodies below must be registered under
     * melnevex_tech before a test instance can point at them by key.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    /**
     * Each key is used twice: as the function's registry name and as the test's id, so the two
     * always match.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "implant_bench_fits_and_removes", ImplantGameTests::bench,
            "implant_neural_link_is_a_device", ImplantGameTests::link);

    static {
        // The supplier hands back the same method reference each time rather than building a new
        // one.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    private ImplantGameTests() {
    }

    static void install(IEventBus modBus) {
        // Without this the function entries never reach the registry and the keys built in the
        // listener below resolve to nothing.
        FUNCTIONS.register(modBus);

        modBus.addListener((RegisterGameTestsEvent event) -> {
            // One environment serves every test; an empty AllOf adds no setup of its own.
            Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("implants"),
                    new TestEnvironmentDefinition.AllOf());

            for (String name : TESTS.keySet()) {
                // The function key and the test id share the name, the empty vanilla structure is
                // used, and 40 and 0 set the tick limit and setup ticks.
                event.registerTest(id(name), new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, Identifier.withDefaultNamespace("empty"),
                                40, 0, true, Rotation.NONE)));
            }
        });
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    /** Feeding the bench a lung filter puts the implant in, sets the lung
     *  filter flag and halves the bad-air uptake; a second one is refused
     *  without being used up; taking it out gives the filter back whole and
     *  restores the uptake. */
    private static void bench(GameTestHelper helper) {
        // Stands the player at relative (1, 1, 1) inside the test area.
        ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(1, 1, 1));
        try {
            ItemStack filters = new ItemStack(ImplantContent.LUNG_FILTER.get(), 1);
            // A stack of two leaves exactly one after the first fit, so a refused second fit must
            // still show one.
            filters.setCount(2);

            helper.assertTrue(ImplantBenchBlock.fit(player, filters,
                            ImplantContent.LUNG_FILTER.get()),
                    "the bench did not fit a Lung Filter");
            helper.assertTrue(Implants.has(player, Implants.LUNG_FILTER),
                    "no Lung Filter after fitting");
            helper.assertTrue(PlayerTraits.value(player,
                            com.melnevex.core.trait.PlayerTraits.LUNG_FILTER, 0) == 1,
                    "the Lung Filter flag is not set");
            // Passes 1 as the default, so a missing trait would read 1 and fail the 0.5 check; the
            // small tolerance allows for floating-point rounding.
            double uptake = PlayerTraits.value(player, PlayerTraits.BAD_AIR_UPTAKE, 1);
            helper.assertTrue(Math.abs(uptake - 0.5) < 1e-9,
                    "bad-air uptake is " + uptake + " with a Lung Filter");

            helper.assertTrue(!ImplantBenchBlock.fit(player, filters,
                            ImplantContent.LUNG_FILTER.get()),
                    "a second lung implant went in");
            // 2 filters minus 1 fitted = 1; any lower count means the refused attempt consumed
            // one.
            helper.assertTrue(filters.getCount() == 1, "a refused implant was used up");

            helper.assertTrue(ImplantBenchBlock.remove(player), "the bench took nothing out");
            helper.assertTrue(!Implants.has(player, Implants.LUNG_FILTER),
                    "the Lung Filter is still in");
            // An exact compare works here because the expected value equals the default passed in,
            // so a reset or removed trait both read 1.
            helper.assertTrue(PlayerTraits.value(player,
                            com.melnevex.core.trait.PlayerTraits.BAD_AIR_UPTAKE, 1) == 1,
                    "bad-air uptake did not come back");
            // The test stack was never put in the inventory, so the only filter counted is the one
            // the bench gave back.
            helper.assertTrue(player.getInventory().countItem(ImplantContent.LUNG_FILTER.get()) == 1,
                    "the Lung Filter did not come back whole");
            helper.succeed();
        } finally {
            // Runs on success or failure so the test player does not outlive the test.
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
    }

    /** The Neural Link is not on the bus while the implant is absent; once
     *  it is in, it reaches its Terminal, reads vitals, and can jolt its
     *  owner only once per ten seconds. */
    private static void link(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(1, 1, 1));
        try {
            BlockPos rel = new BlockPos(3, 1, 3);
            // NeuralLink stores and compares world positions, so the relative spot is converted
            // before binding and querying.
            BlockPos pos = helper.absolutePos(rel);
            helper.setBlock(rel, ComputerContent.TERMINAL.get());
            var terminal = (TerminalBlockEntity) helper.getBlockEntity(rel, TerminalBlockEntity.class);

            NeuralLink.bind(player, helper.getLevel(), pos);
            // The link is bound first but the implant is not yet in, so the bus must still be
            // empty.
            helper.assertTrue(NeuralLink.devices(helper.getLevel(), pos).isEmpty(),
                    "a link without the implant is on the bus");
            helper.assertTrue(ImplantBenchBlock.fit(player, new ItemStack(ImplantContent.NEURAL_LINK.get()),
                            ImplantContent.NEURAL_LINK.get()),
                    "the Neural Link did not go in");
            helper.assertTrue(NeuralLink.linkedTo(player, terminal), "the link does not reach its Terminal");

            List<Device> links = NeuralLink.devices(helper.getLevel(), pos);
            // One bound, implanted player gives exactly one device, whose kind is implant.
            helper.assertTrue(links.size() == 1 && links.getFirst().info().kind().equals("implant"),
                    "the bus shows " + links);

            Object vitals = links.getFirst().call("vitals", List.of());
            helper.assertTrue(vitals instanceof Map<?, ?> v && v.get("health") instanceof Double,
                    "vitals read " + vitals);

            // The first jolt stores the current game time for this player.
            links.getFirst().call("jolt", List.of());
            boolean refused = false;
            try {
                // Called in the same tick, so the gap is 0, below the 200-tick cooldown, and a
                // DeviceException is expected.
                links.getFirst().call("jolt", List.of());
            } catch (DeviceException e) {
                refused = true;
            }
            helper.assertTrue(refused, "a second jolt within ten seconds went through");

            helper.succeed();
        } finally {
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
    }
}
