/*
 * Integration tests that drive the tech mod's machines on one shared server level. Some tests
 * place blocks and use items directly through the player and assert on block states, block
 * entities or dropped items. The others hand a registered game test to `passes`, which runs it in
 * a fresh pen and ticks the server until it succeeds, fails or times out. All tests share one
 * `host` and one player, so each test builds at its own coordinates and clears the player's hand,
 * menu or inventory where it leaves something behind.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;


import com.melnevex.core.CoreItems;
import com.melnevex.example.launch.InGameLoader;
import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.electricity.BatteryBankBlockEntity;
import com.melnevex.tech.electricity.CopperWireBlock;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.machine.CoalMetalFormerBlockEntity;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlockEntity;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.logistics.ItemPipeBlock;
import com.melnevex.tech.logistics.LogisticsContent;
import com.melnevex.tech.logistics.PipeSide;
import com.melnevex.tech.logistics.TankGroup;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.nuclear.PileControllerBlockEntity;
import com.melnevex.tech.reality.RealityContent;
import com.melnevex.tech.reality.ZoneProjectorBlockEntity;
import com.melnevex.tech.sim.Site;
import com.melnevex.tech.sim.world.FactoryWorld;
import com.melnevex.tech.tool.DrillContent;
import com.melnevex.tech.tool.DrillItem;
import com.melnevex.tech.travel.lift.LiftContent;
import com.melnevex.tech.travel.lift.LiftHeadBlockEntity;
import com.melnevex.tech.travel.lift.LiftKind;
import com.melnevex.tech.travel.rope.RopeContent;
import com.melnevex.tech.vessel.VesselContent;
import com.melnevex.tech.vessel.VesselEntity;
import com.melnevex.tech.workshop.MachineWorkshopBlockEntity;
import com.melnevex.tech.workshop.MachineWorkshopMenu;
import com.melnevex.tech.tier.SignaturePart;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.core.tier.Tier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Tech's machine jobs reached from the start (mixins applied): the power grid, bank, former, furnace, workshop
 * and vessel helm through their blocks and items on the stand-in level, and the rest through the
 * game tests the mod registers, each run in its own pen of the level.
 */
@ExtendWith(InGameLoader.class)
class TechMachineJobsTest {
    /**
     * The single running server, started once in `start` and shared by every test. Tests therefore
     * see one another's blocks, which is why each builds at distinct coordinates.
     */
    private static Host host;
    /**
     * Count of game-test pens handed out so far. Each pen's origin is 100 blocks further along x
     * from (6000, 64, 6000): the first lands at x 6000, the third at x 6200. The increment keeps
     * pens from overlapping between `passes` and the pile test.
     */
    private static int pens;
    /** What the host reports, an error in a tick among it. */
    private static final List<String> log = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Starts as a dedicated server and routes everything the host reports into `log`. The pile
        // test later scans that log for lines starting "Error in".
        host = Host.start(Dist.DEDICATED_SERVER, log::add);
        // One tick before any test runs, so the level has advanced once before the first block is
        // placed.
        host.tick();
    }

    @AfterAll
    static void stop() {
        // Shuts the shared server down after the last test in the class.
        host.stop();
    }

    /** Runs tech's registered game tests, each in its own pen of the level, ticking the server with them. */
    private static void passes(String... tests) {
        // Each name runs in order, and an assertion failure stops the rest of the list.
        for (String test : tests) {
            // A name containing a colon is parsed as a full identifier, such as
            // "melnevex_tech_reality:printer_respects_protection". Any other name gets the
            // "melnevex_tech" namespace.
            GameTestInstance instance = host.gameTests().tests().get(test.contains(":") ? Identifier.parse(test)
                    : Identifier.fromNamespaceAndPath("melnevex_tech", test));
            // A null lookup means no game test has that identifier.
            assertNotNull(instance, test + " is not registered");
            // A fresh pen per test, so a test's structure never lands on an earlier one's.
            GameTestHelper helper = new GameTestHelper(host.server().overworld(), new BlockPos(6000 + 100 * pens++, 64, 6000));
            // Runs the test's setup; its later steps are driven by the tick loop below.
            instance.run(helper);
            // Stops as soon as the helper succeeds or records a failure. Otherwise it gives up
            // after maxTicks + 1 iterations, since t runs from 0 through maxTicks inclusive. The
            // server ticks before the helper in each round, so the helper's checks see the world
            // after that tick.
            for (int t = 0; t <= instance.info().maxTicks() && !helper.succeeded() && helper.failure() == null; t++) {
                host.tick();
                helper.tick();
            }
            // Finalises the helper so that a test still pending at the deadline is judged below.
            helper.finish();
            // A failure is checked first so its message appears in the assertion. The message
            // falls back to an empty string when there is no failure, which avoids calling
            // getMessage on null.
            assertTrue(helper.failure() == null, test + ": " + (helper.failure() == null ? "" : helper.failure().getMessage()));
            // Reached only with no failure recorded, so a false here means the tick budget ran
            // out.
            assertTrue(helper.succeeded(), test + " did not finish");
        }
    }

    /** The player right-clicks the top of the block at {@code pos} with {@code stack} in hand. */
    private static void useOnTop(BlockPos pos, ItemStack stack) {
        // The stack is left in the player's main hand afterwards; callers that care clear it
        // themselves.
        ServerPlayer me = host.player();
        me.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit point is the block's centre with the face set to UP. `place` instead raises the
        // point 0.5 onto the top face.
        me.gameMode.useItemOn(me, host.server().overworld(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void copperWireIsLaidByRightClickingWithIt() {
        ServerLevel level = host.server().overworld();
        // Stone at y 63, so the wire must appear on top of it at y 64.
        BlockPos floor = new BlockPos(200, 63, 4);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack wire = new ItemStack(CoreItems.COPPER_WIRE.get(), 3);
        useOnTop(floor, wire);
        assertTrue(level.getBlockState(floor.above()).is(ElectricityContent.COPPER_WIRE.get()), level.getBlockState(floor.above()).toString());
        // A freshly laid wire starts at gauge 1.
        assertEquals(1, level.getBlockState(floor.above()).getValue(CopperWireBlock.GAUGE));
        // Laying one wire uses one item from the stack of three.
        assertEquals(2, wire.getCount());
    }

    @Test
    void aBatteryBankTakesEnergyThroughTheEnergyCapabilityAndAnAbortGivesItBack() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(210, 64, 4);
        level.setBlock(pos, ElectricityContent.BATTERY_BANK_1.get().defaultBlockState(), Block.UPDATE_ALL);
        // The side argument is null, so the capability is asked for without a face.
        var energy = level.getCapability(Capabilities.Energy.BLOCK, pos, null);
        assertNotNull(energy);
        try (Transaction tx = Transaction.openRoot()) {
            // All 500 must be accepted, and the commit makes the insert stick.
            assertEquals(500, energy.insert(500, tx));
            tx.commit();
        }
        try (Transaction tx = Transaction.openRoot()) {
            // This transaction closes without a commit. The final check of 500 expects the 200
            // extracted here to be rolled back.
            assertEquals(200, energy.extract(200, tx));
        }
        assertEquals(500, energy.getAmountAsLong());
    }

    /** A charged bank item right-clicked on the floor under water goes into the water, charged. */
    @Test
    void aChargedBankPlacedIntoWaterFromTheFloorKeepsItsCharge() {
        ServerLevel level = host.server().overworld();
        BlockPos floor = new BlockPos(215, 63, 4);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // Water fills the space above the floor, so the bank has to replace a water block rather
        // than air.
        level.setBlock(floor.above(), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack bank = new ItemStack(ElectricityContent.BATTERY_BANK_1_ITEM.get());
        // The charge is carried on the item as the STORED_ENERGY component. The block entity must
        // take it over on placement for the assertion below to see 40_000.
        bank.set(ElectricityContent.STORED_ENERGY.get(), 40_000L);
        place(bank, floor);
        assertTrue(level.getBlockState(floor.above()).is(ElectricityContent.BATTERY_BANK_1.get()), level.getBlockState(floor.above()).toString());
        assertEquals(40_000L, ((BatteryBankBlockEntity) level.getBlockEntity(floor.above())).storedMillijoules());
    }

    /**
     * A charged bank broken with a pickaxe drops itself with its charge, and placed again holds it; iron ore and
     * deepslate broken with the same pickaxe drop raw iron and cobbled deepslate.
     */
    @Test
    void aChargedBankBrokenWithAPickaxeAndPlacedAgainKeepsItsCharge() {
        ServerLevel level = host.server().overworld();
        BlockPos floor = new BlockPos(213, 63, 4);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack bank = new ItemStack(ElectricityContent.BATTERY_BANK_1_ITEM.get());
        bank.set(ElectricityContent.STORED_ENERGY.get(), 40_000L);
        // Placing on the floor's top face puts the bank at `floor.above()`.
        place(bank, floor);
        ServerPlayer me = host.player();
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        // Breaking with the iron pickaxe in hand is what lets the bank drop itself as an item.
        me.gameMode.destroyBlock(floor.above());
        // Iron ore and then deepslate are set and broken in the same spot with the same pickaxe.
        // All three drops end up around `floor.above()`.
        level.setBlock(floor.above(), Blocks.IRON_ORE.defaultBlockState(), Block.UPDATE_ALL);
        me.gameMode.destroyBlock(floor.above());
        level.setBlock(floor.above(), Blocks.DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
        me.gameMode.destroyBlock(floor.above());
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Collects every item entity within one block of the broken spot. The bank, raw iron and
        // cobbled deepslate should all be among them.
        var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(floor.above()).inflate(1)).stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(s -> s.is(Items.RAW_IRON)) && drops.stream().anyMatch(s -> s.is(Items.COBBLED_DEEPSLATE)), drops.toString());
        // orElseThrow fails the test if the bank did not drop itself.
        ItemStack dropped = drops.stream().filter(s -> s.is(ElectricityContent.BATTERY_BANK_1_ITEM.get())).findFirst().orElseThrow();
        level.setBlock(floor.east(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // A copy is placed on a new floor one block east, so the charge must survive the item form
        // on its own.
        place(dropped.copy(), floor.east());
        assertEquals(40_000L, ((BatteryBankBlockEntity) level.getBlockEntity(floor.east().above())).storedMillijoules());
    }

    /** A pipe placed beside a vanilla chest reaches into it. */
    @Test
    void anItemPipePlacedBesideAChestConnectsToIt() {
        ServerLevel level = host.server().overworld();
        BlockPos floor = new BlockPos(217, 63, 4);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The chest stands west of where the pipe will go, at `floor.above().west()`.
        level.setBlock(floor.above().west(), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        place(new ItemStack(LogisticsContent.ITEM_PIPE_1_ITEM.get()), floor);
        // The pipe lands at `floor.above()`, and its west side must have switched to the
        // block-facing state.
        assertEquals(PipeSide.BLOCK, level.getBlockState(floor.above()).getValue(ItemPipeBlock.SIDES.get(Direction.WEST)));
    }

    /**
     * A water bucket right-clicked on a fluid tank, fed by a charged bank through a wire, empties into it; the
     * empty bucket right-clicked on it again takes the bucketful back out.
     */
    @Test
    void aWaterBucketEmptiesIntoAPoweredFluidTankAndAnEmptyOneDrainsIt() {
        ServerLevel level = host.server().overworld();
        BlockPos floor = new BlockPos(219, 63, 4);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(floor.above(), LogisticsContent.FLUID_TANK_1.get().defaultBlockState(), Block.UPDATE_ALL);
        // The bank is given ten million of charge so that power does not limit the tank.
        ItemStack bank = new ItemStack(ElectricityContent.BATTERY_BANK_1_ITEM.get());
        bank.set(ElectricityContent.STORED_ENERGY.get(), 10_000_000L);
        level.setBlock(floor.east(2), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(floor.east(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The bank goes at `floor.east(2).above()` and the wire fills the gap at
        // `floor.east().above()`. This joins the bank to the tank at `floor.above()`.
        place(bank, floor.east(2));
        level.setBlock(floor.east().above(), ElectricityContent.COPPER_WIRE.get().defaultBlockState(), Block.UPDATE_ALL);
        // Forty ticks let the wire carry charge to the tank before the bucket is used.
        for (int i = 0; i < 40; i++) host.tick();
        ServerPlayer me = host.player();
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
        me.gameMode.useItemOn(me, level, me.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor.above()), Direction.UP, floor.above(), false));
        // The bucket emptying into the tank shows the tank accepted the fluid.
        assertTrue(me.getMainHandItem().is(Items.BUCKET), me.getMainHandItem().toString());
        // One bucket puts 1000 into the tank group's first fluid slot.
        assertEquals(1000, TankGroup.fluidAt(level, floor.above()).fluids(level).getAmountAsLong(0));
        // Using the now-empty bucket on the same face draws the 1000 back out.
        me.gameMode.useItemOn(me, level, me.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor.above()), Direction.UP, floor.above(), false));
        assertTrue(me.getMainHandItem().is(Items.WATER_BUCKET), me.getMainHandItem().toString());
        assertEquals(0, TankGroup.fluidAt(level, floor.above()).fluids(level).getAmountAsLong(0));
        // Clears the hand so the water bucket does not carry into later tests.
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** The player right-clicks the top of {@code floor} holding {@code stack}. */
    private static void place(ItemStack stack, BlockPos floor) {
        // Unlike `useOnTop`, this always empties the main hand afterwards. The passed stack object
        // still reflects what was used.
        ServerPlayer me = host.player();
        me.setItemInHand(InteractionHand.MAIN_HAND, stack);
        me.gameMode.useItemOn(me, host.server().overworld(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void theCoalMetalFormerBeatsAnIronIngotIntoAPlateOnCoal() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(220, 64, 4);
        // The former's block entity is read back and driven through its slots directly.
        level.setBlock(pos, MelneVexTech.COAL_METAL_FORMER.get().defaultBlockState(), Block.UPDATE_ALL);
        CoalMetalFormerBlockEntity former = (CoalMetalFormerBlockEntity) level.getBlockEntity(pos);
        former.setItem(CoalMetalFormerBlockEntity.INPUT, new ItemStack(Items.IRON_INGOT));
        former.setItem(CoalMetalFormerBlockEntity.FUEL, new ItemStack(Items.COAL));
        // Ticks until a plate appears, up to 400 ticks.
        for (int i = 0; i < 400 && former.getItem(CoalMetalFormerBlockEntity.OUTPUT).isEmpty(); i++) host.tick();
        assertTrue(former.getItem(CoalMetalFormerBlockEntity.OUTPUT).is(CoreItems.IRON_PLATE.get()),
                former.getItem(CoalMetalFormerBlockEntity.OUTPUT).toString());
        // The single coal must be burned up by the one ingot it formed.
        assertTrue(former.getItem(CoalMetalFormerBlockEntity.FUEL).isEmpty());
    }

    /** A former overdriven, then saved with its site, runs on from the save as the live one does. */
    @Test
    void anOverdrivenFormerRunsOnFromItsSaveAsTheLiveOneDoes() throws Exception {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(280, 64, 80);
        level.setBlock(pos, MelneVexTech.COAL_METAL_FORMER.get().defaultBlockState(), Block.UPDATE_ALL);
        CoalMetalFormerBlockEntity former = (CoalMetalFormerBlockEntity) level.getBlockEntity(pos);
        former.setItem(CoalMetalFormerBlockEntity.INPUT, new ItemStack(Items.IRON_INGOT, 16));
        former.setItem(CoalMetalFormerBlockEntity.FUEL, new ItemStack(Items.COAL, 4));
        // Waits up to 100 ticks for the former to bind to its factory site. The overdrive and the
        // site lookup below both depend on that binding.
        for (int i = 0; i < 100 && !former.factoryLink().bound(); i++) host.tick();
        // Overdrive must be accepted for the player. The arguments 3 and 200 are passed as they
        // stand.
        assertTrue(former.overdrive(host.player(), 3, 200));
        host.tick();
        // The site holding this former in the factory world of the running server.
        Site site = FactoryWorld.current(host.server()).siteAt(level, pos);
        // The site is serialised and read back in EVENTS mode with the live site's catalog. The
        // copy therefore starts from the same state, overdrive included.
        Site copy = Site.read(new DataInputStream(new ByteArrayInputStream(site.toBytes())), site.catalog(), Site.Mode.EVENTS);
        // Only the live site moves during these 20 ticks; the copy stays frozen.
        for (int i = 0; i < 20; i++) host.tick();
        // The copy is advanced straight to the live site's current time. Matching node state and
        // hash below show that replaying from the save reaches what live ticking reached.
        copy.advance(site.now());
        assertEquals(Site.state(site.node(pos.asLong())), Site.state(copy.node(pos.asLong())));
        assertEquals(site.hash(), copy.hash());
    }

    @Test
    void anElectricFurnaceSmeltsCrushedIronByItsSmeltingRecipe() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(230, 64, 4);
        level.setBlock(pos, FactoryContent.ELECTRIC_FURNACE_1.get().defaultBlockState(), Block.UPDATE_ALL);
        ElectricFurnaceBlockEntity furnace = (ElectricFurnaceBlockEntity) level.getBlockEntity(pos);
        // Slot 0 is the furnace's input and slot 1 its output.
        furnace.slots().setStack(0, new ItemStack(OreContent.CRUSHED.get("iron").get()));
        // Runs until something reaches the output, up to 2000 ticks.
        for (int i = 0; i < 2_000 && furnace.slots().stack(1).isEmpty(); i++) {
            // The store is refilled to capacity before every tick, so a lack of energy never slows
            // the smelt.
            furnace.power().setStoredMillijoules(furnace.power().capacityMillijoules());
            host.tick();
        }
        // The furnace's status goes into the message so a stalled smelt shows why.
        assertTrue(furnace.slots().stack(1).is(Items.IRON_INGOT), furnace.slots().stack(1) + " " + furnace.status());
        assertTrue(furnace.slots().stack(0).isEmpty());
    }

    /** An electric furnace set at {@code pos}, opened by the player, who picks {@code stack} up from the inventory; its menu. */
    private static AbstractContainerMenu furnaceOpenedCarrying(BlockPos pos, ItemStack stack) {
        host.server().overworld().setBlock(pos, FactoryContent.ELECTRIC_FURNACE_1.get().defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer me = host.player();
        // Stands the player half a block into the furnace's x and 2.5 blocks along z from it,
        // within reach for opening it.
        me.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        // Inventory slot 9 is the first slot past the hotbar. The stack is put there so it shows
        // up among the menu's player slots.
        me.getInventory().setItem(9, stack);
        // Using the furnace with an empty hand opens its menu, which becomes the player's
        // `containerMenu`.
        useOnTop(pos, ItemStack.EMPTY);
        var menu = me.containerMenu;
        // Finds the menu slot backed by the player's inventory slot 9, since the menu numbers its
        // slots separately from the inventory.
        int mine = menu.slots.stream().filter(s -> s.container == me.getInventory() && s.getContainerSlot() == 9)
                .findFirst().orElseThrow().index;
        // A left PICKUP click lifts the whole stack onto the cursor. The returned menu is carrying
        // it.
        menu.clicked(mine, 0, ContainerInput.PICKUP, me);
        return menu;
    }

    /** Three raw iron picked up from the inventory and clicked onto five in the furnace's input leave eight there. */
    @Test
    void rawIronClickedOntoTheFurnacesInputStacksWithIt() {
        BlockPos pos = new BlockPos(232, 64, 4);
        var menu = furnaceOpenedCarrying(pos, new ItemStack(Items.RAW_IRON, 3));
        ElectricFurnaceBlockEntity furnace = (ElectricFurnaceBlockEntity) host.server().overworld().getBlockEntity(pos);
        // Five are put into the input after the menu is open, so the click below lands on a partly
        // filled slot.
        furnace.slots().setStack(0, new ItemStack(Items.RAW_IRON, 5));
        // Menu slot 0 is the furnace input. Clicking the carried three there merges them with the
        // five, giving 8 and an empty cursor.
        menu.clicked(0, 0, ContainerInput.PICKUP, host.player());
        assertEquals(8, furnace.slots().stack(0).getCount());
        assertTrue(menu.getCarried().isEmpty());
        // Closes the menu so later tests start with the player's own inventory menu.
        host.player().closeContainer();
    }

    /** Raw copper clicked at the furnace's output stays on the cursor: the output is the machine's to fill. */
    @Test
    void rawCopperClickedAtTheFurnacesOutputStaysOnTheCursor() {
        BlockPos pos = new BlockPos(236, 64, 4);
        var menu = furnaceOpenedCarrying(pos, new ItemStack(Items.RAW_COPPER, 4));
        // Menu slot 1 is the furnace output; the click must leave it empty and the four raw copper
        // on the cursor.
        menu.clicked(1, 0, ContainerInput.PICKUP, host.player());
        ElectricFurnaceBlockEntity furnace = (ElectricFurnaceBlockEntity) host.server().overworld().getBlockEntity(pos);
        assertTrue(furnace.slots().stack(1).isEmpty(), furnace.slots().stack(1).toString());
        assertEquals(4, menu.getCarried().getCount());
        host.player().closeContainer();
        // Clears the inventory so no copper is left for later tests that use the same player.
        host.player().getInventory().clearContent();
    }

    @Test
    void aTierKitRightClickedOnALitFurnaceUpgradesIt() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(234, 64, 4);
        // The furnace is set lit, so the upgrade is tested on a running machine.
        level.setBlock(pos, FactoryContent.ELECTRIC_FURNACE_1.get().defaultBlockState().setValue(AbstractFurnaceBlock.LIT, true), Block.UPDATE_ALL);
        ServerPlayer me = host.player();
        me.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        // A T1 heating coil is put in inventory slot 9 before the kit is used.
        me.getInventory().setItem(9, new ItemStack(TierContent.part(SignaturePart.HEATING_COIL, Tier.T1).orElseThrow().get()));
        // Two T2 kits in hand; one click on the furnace should spend exactly one.
        useOnTop(pos, new ItemStack(TierContent.kit(Tier.T2).orElseThrow().get(), 2));
        // If the block did not become the T2 furnace, the message shows the last chat line the
        // player received.
        assertTrue(level.getBlockState(pos).is(FactoryContent.FURNACES.block(Tier.T2).orElseThrow().get()), me.receivedMessages().getLast().getString());
        assertEquals(1, me.getMainHandItem().getCount());
        // Using the kit must not also open the furnace's menu; the player's menu stays the
        // inventory one.
        assertTrue(me.containerMenu == me.inventoryMenu);
        me.getInventory().clearContent();
    }

    @Test
    void theWorkshopMenuShowsTheCraftOfItsGrid() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(244, 64, 4);
        level.setBlock(pos, MelneVexTech.MACHINE_WORKSHOP.get().defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer me = host.player();
        me.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        useOnTop(pos, ItemStack.EMPTY);
        MachineWorkshopMenu menu = assertInstanceOf(MachineWorkshopMenu.class, me.containerMenu);
        // Fifteen cells read row by row on the five-by-three grid: IIIII, IFCFI, IIIII. That is
        // iron all round, with furnace, copper ingot and furnace across the middle.
        String grid = "IIIIIIFCFIIIIII";
        for (int i = 0; i < grid.length(); i++) {
            // Menu slots 0 to 14 are the grid cells in the string's order.
            menu.getSlot(i).set(new ItemStack(grid.charAt(i) == 'F' ? Items.FURNACE : grid.charAt(i) == 'C' ? Items.COPPER_INGOT : Items.IRON_INGOT));
        }
        // One tick is given before the result slot is read.
        host.tick();
        // Slot 15, just past the fifteen grid cells, holds the craft's result.
        assertTrue(menu.getSlot(15).getItem().is(ElectricityContent.COAL_GENERATOR.get().asItem()), menu.getSlot(15).getItem().toString());
        me.closeContainer();
    }

    @Test
    void theMachineWorkshopCraftsFromItsFiveByThreeGrid() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(240, 64, 4);
        level.setBlock(pos, MelneVexTech.MACHINE_WORKSHOP.get().defaultBlockState(), Block.UPDATE_ALL);
        MachineWorkshopBlockEntity workshop = (MachineWorkshopBlockEntity) level.getBlockEntity(pos);
        // The same fifteen-cell layout as the menu test, set straight into the block entity's
        // slots 0 to 14.
        String grid = "IIIIIIFCFIIIIII";
        for (int i = 0; i < grid.length(); i++) {
            workshop.setItem(i, new ItemStack(switch (grid.charAt(i)) {
                case 'F' -> Items.FURNACE;
                case 'C' -> Items.COPPER_INGOT;
                default -> Items.IRON_INGOT;
            }));
        }
        // The result is computed from the grid as it stands, before any craft.
        assertTrue(workshop.result().is(ElectricityContent.COAL_GENERATOR.get().asItem()), workshop.result().toString());
        // craft reports success and must consume every ingredient: one of each cell's single-item
        // stacks.
        assertTrue(workshop.craft());
        assertTrue(workshop.isEmpty());
        assertTrue(workshop.result().isEmpty());
    }

    @Test
    void usingAHelmAssemblesItsBlocksIntoAVessel() {
        ServerLevel level = host.server().overworld();
        // Built high at y 90 with only a plank below, so the helm and its one block stand clear.
        BlockPos helm = new BlockPos(250, 90, 4);
        level.setBlock(helm.below(), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(helm, VesselContent.HELM.get().defaultBlockState(), Block.UPDATE_ALL);
        // Using the helm with an empty hand starts assembly.
        useOnTop(helm, ItemStack.EMPTY);
        for (int i = 0; i < 5; i++) host.tick();
        // Once assembled, the helm's block is gone from the level and a vessel entity stands in
        // its place.
        assertTrue(level.getBlockState(helm).isAir(), level.getBlockState(helm).toString());
        assertTrue(level.entities().stream().anyMatch(e -> e instanceof VesselEntity), "no vessel");
    }

    @Test
    void aDrillUsedOnABatteryBankTakesItsChargeFromIt() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(270, 64, 4);
        level.setBlock(pos, ElectricityContent.BATTERY_BANK_1.get().defaultBlockState(), Block.UPDATE_ALL);
        var bank = level.getCapability(Capabilities.Energy.BLOCK, pos, null);
        try (Transaction tx = Transaction.openRoot()) {
            // Loads the bank with 1000 before the drill draws from it.
            bank.insert(1_000, tx);
            tx.commit();
        }
        ItemStack drill = DrillContent.starter();
        // The drill starts empty, so all it holds afterwards came from the bank.
        DrillItem.setStoredMj(drill, 0);
        useOnTop(pos, drill);
        // Empties the hand; the `drill` stack object still reflects the charge it took.
        host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Whatever left the bank is what the drill took.
        long moved = 1_000 - bank.getAmountAsLong();
        assertTrue(moved > 0, "the bank gave nothing");
        // The drill stores 1000 of its own units per unit taken from the bank. For example, 300
        // taken from the bank reads as 300_000 on the drill.
        assertEquals(moved * 1_000, DrillItem.storedMj(drill));
    }

    @Test
    void theForgeHammerBeatsIngotsInTheGridAndTheDrillChargesFromABank() {
        passes("tool_forge_hammer_hand_plates", "tool_drill_charges_from_battery_bank");
    }

    @Test
    void aChargedDrillMinesByItsTipAndPaysForEachBlock() {
        passes("tool_drill_mines_on_charge");
    }

    @Test
    void theMatterPrinterPlacesAndBreaksOnlyWhereProtectionAllows() {
        passes("melnevex_tech_reality:printer_respects_protection");
    }

    @Test
    void aRopeCoilUnrollsDownToTheFloor() {
        passes("rope_coil_unrolls");
    }

    @Test
    void oreWasherAndCrusherRunTheirRecipes() {
        passes("ore_crusher_doubles", "ore_washer_frees_gold_from_copper");
    }

    @Test
    void theBlastFurnaceNeedsItsBricks() {
        passes("blast_furnace_needs_its_bricks");
    }

    @Test
    void leachingWaitsForAcidAndYellowcakeSmeltsAndMatsGatherOnlyInTheSea() {
        passes("leach_waits_for_acid", "leach_yellowcake_smelts_to_an_ingot", "adsorber_mat_gathers_nothing_out_of_the_sea");
    }

    @Test
    void theBlastFurnaceHeatsUpAndTapsSteel() {
        passes("blast_furnace_makes_steel");
    }

    @Test
    void twoCrushedUraniumAndOneAcidLeachIntoThreeYellowcake() {
        passes("leach_crushed_uranium_gives_three");
    }

    @Test
    void theGasPlantCompressesSeparatesAndBlendsForItsWork() {
        passes("compressor_fills_a_cylinder", "air_separator_splits_air", "gas_blender_mixes_nitrox", "gas_blender_mixes_trimix");
    }

    @Test
    void aLeakingHabitatSealsOncePluggedAndTheChamberTreatsTheBends() {
        passes("habitat_unsealed_refuses", "chamber_treats_the_bends");
    }

    @Test
    void thePileScramsAndItsHopperTakesOnlySpentFuel() {
        passes("pile_scram_names_the_trip", "pile_hopper_takes_only_spent_fuel");
    }

    /** A fuel channel the player breaks out of a standing pile leaves the controller ticking on. */
    @Test
    void aPileGoesOnWhenAPlayerBreaksOneOfItsFuelChannels() {
        // Takes the next pen, as `passes` would, but runs the test's setup by hand so the world
        // can be changed mid-test.
        GameTestHelper helper = new GameTestHelper(host.server().overworld(), new BlockPos(6000 + 100 * pens++, 64, 6000));
        // The scram test's setup builds the pile; its own steps start at tick 60.
        host.gameTests().tests().get(Identifier.fromNamespaceAndPath("melnevex_tech", "pile_scram_names_the_trip")).run(helper);
        // Twenty ticks let the setup's pile form.
        for (int t = 0; t < 20; t++) {
            host.tick();
            helper.tick();
        }
        // The controller's position is relative to the pen; helper.getBlockEntity resolves it.
        var pile = (PileControllerBlockEntity) helper.getBlockEntity(new BlockPos(2, 4, 5), PileControllerBlockEntity.class);
        // If the pile did not form, the scan's problem is reported.
        assertTrue(pile.scan().formed(), "the pile did not form: " + pile.scan().problem());
        // Clears everything logged so far, so only reports from the break onward are checked.
        log.clear();
        // The broken position is relative to the pen and is turned into a level position first.
        // The break must succeed for the rest to mean anything.
        assertTrue(host.player().gameMode.destroyBlock(helper.absolutePos(new BlockPos(4, 2, 4))));
        for (int t = 0; t < 10; t++) {
            host.tick();
            helper.tick();
        }
        // Ten ticks after the break, no reported line may start with "Error in". The whole log is
        // shown on failure.
        assertTrue(log.stream().noneMatch(line -> line.startsWith("Error in")), String.join("\n", log));
    }

    @Test
    void radiationFallsBehindShielding() {
        passes("radiation_dose_behind_shielding");
    }

    @Test
    void mineFansBlowAndCoolersHoldTheirSetPoint() {
        passes("mine_fan_blows_down_its_duct", "mine_fan_clears_firedamp", "air_cooler_holds_its_set_point");
    }

    @Test
    void theGeothermalExchangerRaisesSteam() {
        passes("geothermal_exchanger_steam_through_a_pipe", "geothermal_exchanger_reads_the_planet");
    }

    @Test
    void implantsAreFittedAtTheBenchAndTheNeuralLinkIsADevice() {
        passes("implant_bench_fits_and_removes", "implant_neural_link_is_a_device");
    }

    @Test
    void liftsZiplinesAndBalanceHeadsFollowTheirRules() {
        passes("lift_no_free_energy", "zip_stringing", "balance_natural_head_only");
    }

    @Test
    void liftsCarryTheirRidersStopAtObstructionsAndPayForWhatTheyRaise() {
        passes("lift_rider_rides_down", "lift_crank_winds_up", "lift_stops_at_obstruction", "lift_winch_round_trip");
    }

    /** A call button in a corner of a cage's landing, beside the landing's floor, calls the cage to that landing. */
    @Test
    void aCallButtonInACornerOfACagesLandingCallsTheCage() {
        ServerLevel level = host.server().overworld();
        // Head at y 86: the stone pad below it is at y 64, and the button 12 down at y 74.
        BlockPos head = new BlockPos(340, 86, 80);
        for (int x = -2; x <= 2; x++) {
            // A 5x5 stone pad 22 below the head, centred under it, serves as the shaft's floor.
            for (int z = -2; z <= 2; z++) level.setBlock(head.offset(x, -22, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        }
        level.setBlock(head, LiftContent.HEADFRAME.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(head.east(), LiftContent.ELECTRIC_WINCH.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(head.west(), LiftContent.COUNTERWEIGHT.get().defaultBlockState(), Block.UPDATE_ALL);
        // Offset (2, -12, 2) puts the landing block at the pad's outer corner.
        BlockPos button = head.offset(2, -12, 2);
        // Stone north and west of the landing closes it in on those two sides.
        level.setBlock(button.north(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(button.west(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(button, LiftContent.LANDING.get().defaultBlockState(), Block.UPDATE_ALL);
        LiftHeadBlockEntity lift = (LiftHeadBlockEntity) level.getBlockEntity(head);
        // No cage is hung yet, so `hang` returns null here.
        assertNull(lift.hang(level, LiftKind.CAGE));
        // The player stands one block above the landing and a block further along z, within reach
        // of it.
        host.player().setPos(button.getX() + 0.5, button.getY() + 1, button.getZ() + 1.5);
        useOnTop(button, ItemStack.EMPTY);
        // The target is the landing's top (y 75) minus the cage's floor offset, matched to within
        // 0.02.
        assertEquals(button.getY() + 1 - LiftKind.FLOOR, lift.target(), 0.02);
    }

    @Test
    void aWaterBalanceLiftCyclesItsRiderAndKeepsItsLedger() {
        passes("balance_cycle_ledger");
    }

    @Test
    void aZiplineCarriesItsRiderDownAndSetsThemOnTheFloor() {
        passes("zip_ride_end_to_end", "zip_stops_at_obstruction");
    }

    @Test
    void aRopeFallsAsItemsWhenItsAnchorGoes() {
        ServerLevel level = host.server().overworld();
        // Stone anchor at y 80 with five rope blocks hung below it, y 79 down to y 75.
        BlockPos anchor = new BlockPos(260, 80, 4);
        level.setBlock(anchor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        for (int i = 1; i <= 5; i++) level.setBlock(anchor.below(i), RopeContent.ROPE.get().defaultBlockState(), Block.UPDATE_ALL);
        // Removing the anchor leaves the rope with nothing to hang from.
        level.setBlock(anchor, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        for (int i = 0; i < 3; i++) host.tick();
        // After three ticks the lowest segment, five below the anchor, must be gone.
        assertTrue(level.getBlockState(anchor.below(5)).isAir(), level.getBlockState(anchor.below(5)).toString());
        // All five segments must turn up as rope items within eight blocks of the anchor.
        assertEquals(5, level.getEntitiesOfClass(ItemEntity.class, new AABB(anchor).inflate(8)).stream()
                .filter(e -> e.getItem().is(RopeContent.ROPE_ITEM.get())).mapToInt(e -> e.getItem().getCount()).sum());
    }

    @Test
    void breakingTheTopOfARopeGivesEverySegmentBack() {
        passes("rope_comes_back_from_the_top");
    }

    @Test
    void aDivingBellSqueezesItsAirAndItsBellowsTopItUp() {
        passes("bell_air_squeezes", "bell_pump_tops_up");
    }

    @Test
    void aTrainDrivesToTheEndOfItsTrackAndSetsDownWithItsCargo() {
        passes("train_drives_to_end_of_track", "train_sets_down_with_its_cargo");
    }

    @Test
    void waterControlGatesPumpsSiphonsOutletsAndGauges() {
        passes("water_gate_close_pushes_water_out", "water_pump_lifts_what_it_removes", "water_siphon_runs_down_to_level",
                "water_outlet_pours_until_full", "water_gauge_reads");
    }

    /** A powered zone projector with low gravity on gives a pig in its box slow falling: its floor taken away, it sinks slowly. */
    @Test
    void aPigInALowGravityZoneFallsSlowly() {
        ServerLevel level = host.server().overworld();
        BlockPos projector = new BlockPos(300, 64, 40);
        // Offset (2, 3, 0) puts the floor at (302, 67, 40). The pig therefore starts at y 68,
        // inside the projector's box.
        BlockPos floor = projector.offset(2, 3, 0);
        level.setBlock(projector, RealityContent.ZONE_PROJECTOR.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        ZoneProjectorBlockEntity zone = (ZoneProjectorBlockEntity) level.getBlockEntity(projector);
        zone.setLowGravity(true);
        Pig pig = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
        pig.setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5);
        level.addFreshEntity(pig);
        try {
            // For 11 ticks the projector's store is refilled before every tick so the zone stays
            // powered.
            for (int i = 0; i < 11; i++) {
                zone.power().setStoredMillijoules(zone.power().capacityMillijoules());
                host.tick();
            }
            // The floor is taken away, and the pig is left falling for the next 15 ticks.
            level.setBlock(floor, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            for (int i = 0; i < 15; i++) host.tick();
            // Distance below the pig's start height of floor y + 1.
            double fell = floor.getY() + 1 - pig.getY();
            // More than 0.2 shows it fell; under 3.0 shows it fell slower than it would otherwise.
            // The projector's status goes into the message.
            assertTrue(fell > 0.2 && fell < 3.0, "fell " + fell + " " + zone.status());
        } finally {
            // Removes the pig and the projector even when the assertion fails, so nothing is left
            // behind for later tests.
            pig.discard();
            level.setBlock(projector, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Test
    void aSluiceGateFollowsTheRedstoneSetBesideIt() {
        passes("water_gate_controls");
    }
}
