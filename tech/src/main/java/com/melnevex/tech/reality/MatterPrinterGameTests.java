package com.melnevex.tech.reality;

import com.melnevex.core.perf.Bench;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Proves the guard the printer spends every block with.
 *
 * A replicator says yes to anything in reach, and the energy is gone either
 * way; so whoever owns the ground has to be asked first, and a refusal has to
 * cost nothing. These run the machine's own code to check both.
 */
@EventBusSubscriber(modid = "melnevex_tech")
public final class MatterPrinterGameTests {
    private MatterPrinterGameTests() {}

    /**
     * The tests register only when the bench mode is off.
     */
    private static final boolean ON = !Bench.ON;

    private static final String NAMESPACE = "melnevex_tech_reality";
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    private static final String TEST = "printer_respects_protection";

    // While set, the fake player is refused as a protection mod would refuse it.
    private static boolean veto;

    @SubscribeEvent
    static void registerFunctions(RegisterEvent event) {
        if (!ON) {
            return;
        }

        event.register(Registries.TEST_FUNCTION, helper -> helper.register(
                id(TEST), (Consumer<GameTestHelper>) MatterPrinterGameTests::respectsProtection));
    }

    @SubscribeEvent
    static void registerTests(RegisterGameTestsEvent event) {
        if (!ON) {
            return;
        }

        // Listeners are added once at registration and stay for the whole run; veto decides
        // whether they act.
        NeoForge.EVENT_BUS.addListener(
                (BlockEvent.EntityPlaceEvent e) -> { if (veto && e.getEntity() instanceof FakePlayer) { e.setCanceled(true); } });
        NeoForge.EVENT_BUS.addListener(
                (BreakBlockEvent e) -> { if (veto && e.getPlayer() instanceof FakePlayer) { e.setCanceled(true); } });

        Holder<TestEnvironmentDefinition<?>> plain = event.registerEnvironment(
                id("plain"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id(TEST), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(TEST)),
                new TestData(plain, EMPTY_STRUCTURE, 100, 0, true, Rotation.NONE)));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    private static void respectsProtection(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(new BlockPos(0, 1, 0));
        BlockPos up = at.above();
        BlockPos side = at.east();

        level.setBlock(at, RealityContent.MATTER_PRINTER.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(up, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(side, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        // A missing block entity ends the test at once instead of throwing on the casts below.
        if (!(level.getBlockEntity(at) instanceof MatterPrinterBlockEntity printer)) {
            helper.fail("the printer has no block entity");
            return;
        }

        // Plenty of energy for every attempt.
        printer.power().setStoredMillijoules(30 * 1_000_000L);
        // Eight stones: one used, and the second attempt still has one left —
        // the difference has to be the veto, not an empty store.
        printer.buffer().setStack(0, new ItemStack(Items.STONE, 8));

        try {
            // Allowed: it lands, and it was paid for.
            helper.assertTrue("done".equals(printer.place(up, "minecraft:stone")),
                    "an allowed placement lands");
            helper.assertTrue(level.getBlockState(up).is(Blocks.STONE),
                    "the placed stone is there");
            // Eight stones less the one placed leaves seven.
            helper.assertTrue(printer.buffer().stack(0).getCount() == 7,
                    "the placed stone came from the store");

            veto = true;
            // The inner finally clears veto even when an assertion throws, so later tests are not
            // refused.
            try {
                // Vetoed: nothing lands, and NOTHING is spent.
                helper.assertTrue("protected".equals(printer.place(side, "minecraft:stone")),
                        "a vetoed placement answers protected");
                helper.assertTrue(level.getBlockState(side).isAir(),
                        "a vetoed placement is taken back");
                // Still seven: a vetoed placement must not take its stone.
                helper.assertTrue(printer.buffer().stack(0).getCount() == 7,
                        "a vetoed placement takes nothing from the store");

                helper.assertTrue("protected".equals(printer.breakBlock(up)),
                        "a vetoed break answers protected");
                helper.assertTrue(level.getBlockState(up).is(Blocks.STONE),
                        "a vetoed break leaves the block");
            } finally {
                veto = false;
            }

            // Outside the world border: the engine says yes, we must not.
            WorldBorder border = level.getWorldBorder();
            double centreX = border.getCenterX();
            double centreZ = border.getCenterZ();
            double size = border.getSize();
            try {
                // A 16-wide border centred 1,000 blocks east leaves the test area far outside it.
                border.setCenter(at.getX() + 1000, at.getZ());
                border.setSize(16);
                helper.assertTrue("protected".equals(printer.place(side, "minecraft:stone")),
                        "outside the world border answers protected");
                helper.assertTrue(level.getBlockState(side).isAir(),
                        "nothing is placed outside the world border");
            } finally {
                border.setCenter(centreX, centreZ);
                border.setSize(size);
            }

            // And breaking is allowed again once nobody forbids it.
            helper.assertTrue("done".equals(printer.breakBlock(up)),
                    "an allowed break works");
            helper.assertTrue(level.getBlockState(up).isAir(), "the broken block is gone");
        } finally {
            // Empty the store and clear the test area.
            printer.buffer().setStack(0, ItemStack.EMPTY);
            // Slot 0 is emptied above; this clears slots 1 to 17, the rest of the 18-slot store.
            for (int i = 1; i < 18; ++i) {
                printer.buffer().setStack(i, ItemStack.EMPTY);
            }
            level.setBlock(side, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(up, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // Blocks are cleared from the sides inwards, with the printer itself last.
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        helper.succeed();
    }
}
