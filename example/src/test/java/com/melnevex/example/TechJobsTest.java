package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.melnevex.core.tier.Tier;
import com.melnevex.example.launch.InGameLoader;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.host.HostedTerminal;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.electricity.CoalGeneratorBlock;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.logistics.LogisticsContent;
import com.melnevex.tech.logistics.TankGroup;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.OreMachine;
import com.melnevex.tech.machine.ore.OreMachineBlockEntity;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.steam.WaterPumpBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Tech's jobs reached from the start, with the mods' mixins applied: its commands at the console, a computer
 * booting and running a shell command, power, steam, logistics and an ore machine through their block entities
 * on the stand-in level (the mill by its data-pack recipe), and the tier-kit game tests.
 */
@ExtendWith(InGameLoader.class)
class TechJobsTest {
    private static Host host;
    private static int pens;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(Dist.DEDICATED_SERVER, line -> { });
        host.tick();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Runs tech's registered game tests, each in its own pen of the level, ticking the server with them. */
    private static void passes(String... tests) {
        for (String test : tests) {
            GameTestInstance instance = host.gameTests().tests().get(Identifier.fromNamespaceAndPath("melnevex_tech", test));
            assertNotNull(instance, test + " is not registered");
            GameTestHelper helper = new GameTestHelper(host.server().overworld(), new BlockPos(3000 + 100 * pens++, 64, 3000));
            instance.run(helper);
            for (int t = 0; t <= instance.info().maxTicks() && !helper.succeeded() && helper.failure() == null; t++) {
                host.tick();
                helper.tick();
            }
            helper.finish();
            assertTrue(helper.failure() == null, test + ": " + (helper.failure() == null ? "" : helper.failure().getMessage()));
            assertTrue(helper.succeeded(), test + " did not finish");
        }
    }

    @Test
    void tierKitsUpgradeMachinesByTheirRules() {
        passes("tier_kit_refuses_the_wrong_tier", "tier_kit_cannot_skip_tiers",
                "tier_kit_duplicate_click", "tier_kit_sneak_applies_every_kit", "tier_kit_needs_the_part");
    }

    @Test
    void remoteAndCompanyCommandsAnswer() {
        List<String> status = host.run("melnevex remote");
        assertTrue(status.get(1).startsWith("commands.melnevex_tech.remote.fingerprint("), status.toString());
        assertEquals(List.of("commands.melnevex_tech.remote.tokens.none"), host.run("melnevex remote tokens"));
        assertEquals(List.of("commands.melnevex_tech.company.none"), host.run("melnevex company confirm 7"));
    }

    @Test
    void aTerminalBootsAndRunsAShellCommand() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(4, 64, 4);
        level.setBlock(pos, ((TerminalBlock) ComputerContent.TERMINAL.get()).defaultBlockState()
                .setValue(TerminalBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        HostedTerminal h = ((TerminalBlockEntity) level.getBlockEntity(pos)).host();
        h.energy().setStoredMillijoules(48_000);
        h.machine().setInternal(new DiskFilesystem(8_000).write("/etc/setup.done", "skipped\n").fs());
        for (int i = 0; i < 200 && h.kernel().state() != Kernel.State.RUNNING; i++) host.tick();
        assertEquals(Kernel.State.RUNNING, h.kernel().state(), String.join(" | ", h.kernel().log()));

        h.kernel().launch("/rom/bin/mkdir.volt", List.of("/made"));
        for (int i = 0; i < 40 && !h.kernel().vfs().exists("/made"); i++) host.tick();
        assertTrue(h.kernel().vfs().exists("/made"), String.join(" | ", h.kernel().log()));
    }

    @Test
    void aCoalGeneratorBurnsCoalIntoItsBuffer() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(20, 64, 4);
        level.setBlock(pos, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), Block.UPDATE_ALL);
        CoalGeneratorBlockEntity generator = (CoalGeneratorBlockEntity) level.getBlockEntity(pos);
        generator.setItem(0, new ItemStack(Items.COAL, 2));
        for (int i = 0; i < 20; i++) host.tick();
        assertEquals(1, generator.getItem(0).getCount());
        assertTrue(generator.data.get(4) > 0, "stored " + generator.data.get(4) + " J");
        assertTrue(level.getBlockState(pos).getValue(CoalGeneratorBlock.LIT));
    }

    @Test
    void aWaterPumpCountsTheWaterBelowIt() {
        ServerLevel level = host.server().overworld();
        BlockPos wet = new BlockPos(40, 65, 4);
        BlockPos dry = new BlockPos(50, 65, 4);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) level.setBlock(wet.offset(dx, -1, dz), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        }
        level.setBlock(wet, SteamContent.WATER_PUMP_1.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(dry, SteamContent.WATER_PUMP_1.get().defaultBlockState(), Block.UPDATE_ALL);
        for (int i = 0; i < 20; i++) host.tick();
        Map<?, ?> pumping = (Map<?, ?>) ((WaterPumpBlockEntity) level.getBlockEntity(wet)).call("status", List.of());
        assertEquals(9, pumping.get("sources"), pumping.toString());
        Map<?, ?> none = (Map<?, ?>) ((WaterPumpBlockEntity) level.getBlockEntity(dry)).call("status", List.of());
        assertEquals(0, none.get("sources"));
        assertEquals("no_water", none.get("status"));
        assertEquals(0, none.get("water_mb"));
    }

    @Test
    void itemTanksSideBySideJoinOneUnpoweredGroup() {
        ServerLevel level = host.server().overworld();
        BlockPos a = new BlockPos(70, 64, 4);
        BlockPos apart = new BlockPos(70, 64, 8);
        for (BlockPos pos : List.of(a, a.east(), apart)) {
            level.setBlock(pos, LogisticsContent.ITEM_TANK_1.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        for (int i = 0; i < 5; i++) host.tick();
        TankGroup group = TankGroup.of(level, a);
        assertEquals(2, group.size());
        assertEquals(group.id(), TankGroup.of(level, a.east()).id());
        assertNotEquals(group.id(), TankGroup.of(level, apart).id());
        assertFalse(group.online());
    }

    @Test
    void aHammerMillCrushesRawIronByItsDataPackRecipe() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(60, 64, 4);
        level.setBlock(pos, OreContent.family(OreMachine.HAMMER_MILL).block(Tier.T1).orElseThrow().get().defaultBlockState(),
                Block.UPDATE_ALL);
        OreMachineBlockEntity mill = (OreMachineBlockEntity) level.getBlockEntity(pos);
        mill.slots().setStack(0, new ItemStack(Items.RAW_IRON, 2));
        for (int i = 0; i < 2_000 && mill.slots().stack(1).isEmpty(); i++) {
            mill.power().setStoredMillijoules(mill.power().capacityMillijoules());
            host.tick();
        }
        assertTrue(mill.slots().stack(1).is(OreContent.CRUSHED.get("iron").get()), mill.slots().stack(1).toString());
        assertEquals(3, mill.slots().stack(1).getCount());
        assertTrue(mill.slots().stack(0).isEmpty());
    }
}
