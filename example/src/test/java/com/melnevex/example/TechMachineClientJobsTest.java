/*
 * Runs tech's client-side jobs through one in-game host started on the client side, whose server
 * overworld and server player every test shares with the real Minecraft client. Each test builds
 * blocks on the server, moves the server player, then feeds raw mouse and keyboard events to the
 * client and ticks the host so the two sides exchange packets. Assertions then compare what the
 * server holds, such as menus, vessels and kernels, with the client's copies. Player position,
 * open menus and inventory carry over between tests, so several tests put the player back, close
 * the screen or clear the inventory before they end.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import com.melnevex.example.launch.InGameLoader;
import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.client.CoalMetalFormerScreen;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.client.DesktopModel;
import com.melnevex.tech.computer.client.TerminalScreen;
import com.melnevex.tech.computer.host.HostedTerminal;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.machine.CoalMetalFormerBlockEntity;
import com.melnevex.tech.machine.CoalMetalFormerMenu;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlockEntity;
import com.melnevex.tech.machine.furnace.ElectricFurnaceMenu;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.machine.furnace.client.ElectricFurnaceScreen;
import com.melnevex.tech.travel.bell.BellContent;
import com.melnevex.tech.travel.waterlift.BalanceContent;
import com.melnevex.tech.travel.zipline.ZipContent;
import com.melnevex.tech.vessel.EngineBlockEntity;
import com.melnevex.tech.vessel.VesselContent;
import com.melnevex.tech.vessel.VesselEntity;
import com.melnevex.tech.vessel.VesselServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Tech's travel entities get their renderers at a client start, its machines open their screens on the client, a vessel
 * reaches it, and a train's helm takes the player, who drives it with the keys.
 */
@ExtendWith(InGameLoader.class)
@InGameLoader.Client
class TechMachineClientJobsTest {
    /**
     * Started once for the class and shared by every test, so the player's position and inventory
     * left by one test are what the next one starts with.
     */
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // Starting on the client side lets the tests reach both host.server() and
        // Minecraft.getInstance(); the line consumer drops everything the host reports.
        host = Host.start(Dist.CLIENT, line -> { });
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Posts a fresh RegisterRenderers event to tech's own mod event bus, as a client start would,
     * then checks the three travel entity types; on failure the message lists every type that did
     * get a renderer.
     */
    @Test
    void theTrolleyBalanceCarAndDivingBellHaveRenderers() {
        EntityRenderersEvent.RegisterRenderers event = new EntityRenderersEvent.RegisterRenderers();
        host.mods().get("melnevex_tech").getEventBus().post(event);
        for (var type : List.of(ZipContent.TROLLEY.get(), BalanceContent.BALANCE_CAR.get(), BellContent.DIVING_BELL.get())) {
            assertTrue(event.renderers().containsKey(type), type + " in " + event.renderers().keySet());
        }
    }

    @Test
    void aFormerClickedByThePlayerOpensItsScreenOnTheClientWithItsSlotsAndProgress() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(220, 64, 4);
        // UPDATE_ALL notifies neighbours and clients, so the client's level gets the former too,
        // not only the server.
        level.setBlock(pos, MelneVexTech.COAL_METAL_FORMER.get().defaultBlockState(), Block.UPDATE_ALL);
        CoalMetalFormerBlockEntity former = (CoalMetalFormerBlockEntity) level.getBlockEntity(pos);
        // An iron ingot with coal is enough for the former to work, which the progress check below
        // relies on.
        former.setItem(CoalMetalFormerBlockEntity.INPUT, new ItemStack(Items.IRON_INGOT));
        former.setItem(CoalMetalFormerBlockEntity.FUEL, new ItemStack(Items.COAL));
        ServerPlayer me = host.player();
        // Two blocks south of the former, looking north and down at it; the use key clicks it.
        me.connection.teleport(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5, 180.0F, 30.0F);
        // One tick carries the teleport to the client, so its camera is aimed at the former before
        // the use click.
        host.tick();
        click(1);
        // The open-screen packet has to arrive within click's single tick; otherwise the client
        // has no screen and assertInstanceOf fails.
        CoalMetalFormerScreen screen = assertInstanceOf(CoalMetalFormerScreen.class, Minecraft.getInstance().gui.screen());
        CoalMetalFormerMenu menu = screen.getMenu();
        // Both sides' menus must carry the same container id, since that id is how clicks and data
        // updates are matched between them.
        CoalMetalFormerMenu served = assertInstanceOf(CoalMetalFormerMenu.class, me.containerMenu);
        assertEquals(served.containerId, menu.containerId);
        assertSame(menu, Minecraft.getInstance().player.containerMenu);
        // Five ticks give the former time to advance and the server time to send its menu data to
        // the client.
        for (int i = 0; i < 5; i++) host.tick();
        // The server's menu sends its numbers with the player's tick, before the former's own tick moves them on.
        assertTrue(menu.progress() > 0 && menu.progress() >= served.progress() - 1, menu.progress() + " of " + served.progress());
        // Compares every slot of the client's menu, including the player's inventory rows, against
        // the server's menu by item and count.
        for (int i = 0; i < menu.slots.size(); i++) {
            assertTrue(ItemStack.matches(served.getSlot(i).getItem(), menu.getSlot(i).getItem()), "slot " + i + ": " + menu.getSlot(i).getItem());
        }
        // The key event closes the screen, which must bring the server player back to their own
        // inventory menu and leave the client with no screen.
        screen.keyPressed(new KeyEvent(256, 0, 0));
        assertSame(me.inventoryMenu, me.containerMenu);
        assertEquals(null, Minecraft.getInstance().gui.screen());
    }

    /**
     * Dirt clicked with the mouse at a furnace's input holding raw iron: the server refuses it, and the client, which made
     * the swap on its own copy, is put right: the raw iron in the slot, the dirt on the cursor.
     */
    @Test
    void dirtClickedAtTheFurnacesOccupiedInputIsPutRightOnTheClient() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(226, 64, 4);
        level.setBlock(pos, FactoryContent.ELECTRIC_FURNACE_1.get().defaultBlockState(), Block.UPDATE_ALL);
        ((ElectricFurnaceBlockEntity) level.getBlockEntity(pos)).slots().setStack(0, new ItemStack(Items.RAW_IRON, 6));
        ServerPlayer me = host.player();
        // Inventory slot 9 is the first slot past the hotbar (0 to 8), so the dirt shows up in the
        // menu's player grid.
        me.getInventory().setItem(9, new ItemStack(Items.DIRT, 2));
        me.connection.teleport(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5, 180.0F, 30.0F);
        host.tick();
        click(1);
        ElectricFurnaceScreen screen = assertInstanceOf(ElectricFurnaceScreen.class, Minecraft.getInstance().gui.screen());
        ElectricFurnaceMenu menu = screen.getMenu();
        // The dirt's slot is looked up by its item rather than by index, because the menu's layout
        // decides where inventory slot 9 appears.
        Slot dirt = menu.slots.stream().filter(s -> s.getItem().is(Items.DIRT)).findFirst().orElseThrow();
        // A left click picks the dirt up, one on the input puts it there (window pixels at the GUI scale).
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        for (Slot slot : List.of(dirt, menu.getSlot(0))) {
            // Slot x and y are the top-left corner of a 16-pixel slot within the screen, so +8
            // aims at its middle; at scale 2 with leftPos 100 and slot.x 8 the mouse moves to (100
            // + 8 + 8) * 2 = 232.
            Minecraft.getInstance().mouseHandler.onMove(0L, (screen.getLeftPos() + slot.x + 8) * gui, (screen.getTopPos() + slot.y + 8) * gui, 0, 0);
            click(0);
        }
        // These read the client's own menu, so they pass only once the server's correction has
        // arrived within click's tick.
        assertTrue(menu.getSlot(0).getItem().is(Items.RAW_IRON) && menu.getSlot(0).getItem().getCount() == 6, menu.getSlot(0).getItem().toString());
        assertTrue(menu.getCarried().is(Items.DIRT) && menu.getCarried().getCount() == 2, menu.getCarried().toString());
        screen.keyPressed(new KeyEvent(256, 0, 0));
        // Clears the inventory so later tests do not find dirt in slot 9.
        me.getInventory().clearContent();
    }

    /** A helm the player uses assembles a vessel, which reaches the client whole: its plot and its blocks come with it. */
    @Test
    void aVesselThePlayerAssemblesReachesTheClient() {
        ServerPlayer me = host.player();
        ServerLevel level = me.level();
        // The helm goes three blocks east of wherever earlier tests left the player, so the vessel
        // is built near the client's player.
        BlockPos helm = me.blockPosition().offset(3, 0, 0);
        // The planks under the helm become the vessel's second block, which is why the client's
        // shape must hold exactly two.
        level.setBlock(helm.below(), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(helm, VesselContent.HELM.get().defaultBlockState(), Block.UPDATE_ALL);
        // The use goes straight to the server's game mode without a client click; only the result
        // has to reach the client.
        me.gameMode.useItemOn(me, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(helm), Direction.UP, helm, false));
        for (int i = 0; i < 5; i++) host.tick();
        // getFirst throws if no vessel lies within three blocks of the helm, so an assembly that
        // did not happen fails here.
        VesselEntity vessel = level.getEntitiesOfClass(VesselEntity.class, new AABB(helm).inflate(3)).getFirst();
        // Looks the vessel up on the client by the server entity's id, so a null or another entity
        // type fails the test.
        VesselEntity seen = assertInstanceOf(VesselEntity.class, Minecraft.getInstance().level.getEntity(vessel.getId()));
        assertEquals(vessel.plot(), seen.plot());
        assertEquals(2, seen.shape().size());
        assertEquals(vessel.shape().bounds(), seen.shape().bounds());
    }

    /** Presses and releases a mouse button (0 attack, 1 use) between two client ticks. */
    private static void click(int button) {
        Minecraft mc = Minecraft.getInstance();
        // The last argument is the action: 1 presses the button and 0 releases it.
        mc.mouseHandler.onButton(0L, new MouseButtonInfo(button, 0), 1);
        mc.mouseHandler.onButton(0L, new MouseButtonInfo(button, 0), 0);
        host.tick();
    }

    /**
     * Unlike click this does not tick, so a key pressed here stays held through whatever ticks the
     * caller runs until a matching release.
     */
    private static void key(int key, boolean down) {
        Minecraft.getInstance().keyboardHandler.keyPress(0L, down ? 1 : 0, new KeyEvent(key, 0, 0));
    }

    @Test
    void aPlayerTakesATrainsHelmDrivesItWithTheForwardKeyAndSetsItDownWithSneakUse() {
        ServerLevel level = host.server().overworld();
        BlockPos o = new BlockPos(300, 64, 4);
        // Sixty blocks of stone along +x with track on top give the train room to run east.
        for (int x = 0; x < 60; x++) {
            level.setBlock(o.east(x), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(o.offset(x, 1, 0), VesselContent.TRACK.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        // The car stands on the track: a bogie, the helm facing east, the engine, then a second
        // bogie one block past the engine.
        BlockPos helm = o.offset(4, 2, 0);
        level.setBlock(helm.west(), VesselContent.BOGIE.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(helm, VesselContent.HELM.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST),
                Block.UPDATE_ALL);
        level.setBlock(helm.east(), VesselContent.ENGINE.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(o.offset(6, 2, 0), VesselContent.BOGIE.get().defaultBlockState(), Block.UPDATE_ALL);
        ((EngineBlockEntity) level.getBlockEntity(helm.east())).insert(new ItemStack(Items.COAL, 8));
        ServerPlayer me = host.player();
        // Saved so the player can be put back where later tests expect them.
        Vec3 was = me.position();
        // Standing on the helm, looking down at it: used in the world it assembles the car.
        me.setPos(helm.getX() + 0.5, helm.getY() + 1, helm.getZ() + 0.5);
        // A pitch of 90 looks straight down at the helm under the player's feet.
        me.setXRot(90);
        // An empty hand makes the use act on the helm rather than on a held item.
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        me.gameMode.useItemOn(me, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(helm), Direction.UP, helm, false));
        // Assembly happens within the use call itself, before any tick, so the car can be looked
        // up right away.
        VesselEntity train = level.getEntitiesOfClass(VesselEntity.class, new AABB(helm).inflate(3)).getFirst();
        // One tick carries the new car and the player's place to the client before the use click.
        host.tick();
        // The use key on the car's helm takes it: the client stands the player at the helm, and its footing on the car and
        // its move reach the server. The forward key then drives the train.
        click(1);
        // The server must now list this player as the pilot and stand them at the helm's bottom
        // centre, which is the position the client sent.
        assertEquals(me.getId(), train.pilotId());
        assertEquals(Vec3.atBottomCenterOf(helm), me.position());
        // VesselServer.claim must map the player back to this same train.
        assertSame(train, VesselServer.claim(me).vessel());
        // The baseline x for the drive; after 40 ticks the train must be more than two blocks east
        // of it.
        double start = train.getX();
        key(87, true);
        for (int i = 0; i < 40; i++) host.tick();
        assertTrue(train.getX() > start + 2, "the train went " + (train.getX() - start) + " blocks");
        // The client's copy of the train takes its velocity from the moves the server syncs to it.
        Vec3 seen = assertInstanceOf(VesselEntity.class, Minecraft.getInstance().level.getEntity(train.getId())).velocityAt(Vec3.ZERO);
        assertTrue(seen.x > 0, seen.toString());
        // The client's velocity must match the server's to within 1e-9, since it is taken from the
        // synced moves and not worked out on its own.
        assertEquals(train.velocityAt(Vec3.ZERO).x, seen.x, 1e-9);
        // Back with forward cuts the throttle, and the jump key brakes the train to a stop.
        key(83, true);
        key(32, true);
        // Ticks until the speed drops to 0.2 or below, for at most 60 ticks; the stop itself is
        // not asserted here.
        for (int i = 0; i < 60 && Math.abs(train.speedMs()) > 0.2; i++) host.tick();
        // All three keys are released, so no held key carries over into the sneak step.
        key(87, false);
        key(83, false);
        key(32, false);
        // Sneaking lets go of the helm; sneak-using it sets the car down on the tracks.
        key(340, true);
        // One tick so the sneak state reaches the server before the use click.
        host.tick();
        click(1);
        key(340, false);
        host.tick();
        // Puts back the player's position and pitch, since other tests place blocks relative to
        // where the player stands.
        me.setPos(was);
        me.setXRot(0);
        // A car that was set down is removed as an entity, so isRemoved is how the set-down is
        // checked.
        assertTrue(train.isRemoved(), "the car was not set down");
    }

    /**
     * A player clicks a terminal, types a shell command on the keyboard (on the bare desktop it goes to the horn) and
     * presses Enter: the computer runs it in a terminal window whose output shows on the client.
     */
    @Test
    void aShellCommandTypedAtAClickedTerminalRunsAndItsOutputShows() {
        HostedTerminal h = clickedTerminal(new BlockPos(240, 64, 4));
        // The machine gets a fresh internal disk whose only written file is /etc/setup.done.
        h.machine().setInternal(new DiskFilesystem(8_000).write("/etc/setup.done", "skipped\n").fs());
        ServerPlayer me = host.player();
        TerminalScreen screen = assertInstanceOf(TerminalScreen.class, Minecraft.getInstance().gui.screen());
        DesktopModel model = screen.model();
        // Waits up to 200 ticks until the desktop is RUNNING and has its commands, so the typed
        // characters do not arrive too early.
        for (int i = 0; i < 200 && (model.state != DesktopModel.RUNNING || model.commands.isEmpty()); i++) host.tick();
        "echo typed on the keys".chars().forEach(c -> Minecraft.getInstance().keyboardHandler.charTyped(0L, new CharacterEvent(c, 0)));
        // Press and release are both sent before any tick, so the key is down for one event only.
        key(257, true);
        key(257, false);
        // Polls up to 60 ticks for a terminal window whose text holds the echoed words; a window
        // without a term is skipped.
        for (int i = 0; i < 60 && model.windows.stream().noneMatch(w -> w.term != null && w.term.text.contains("typed on the keys")); i++) {
            host.tick();
        }
        // On failure the message joins the kernel's log lines with " | ".
        assertTrue(model.windows.stream().anyMatch(w -> w.term != null && w.term.text.contains("typed on the keys")),
                String.join(" | ", h.kernel().log()));
        // Closing the container on the server also takes the terminal screen down before the next
        // test.
        me.closeContainer();
    }

    /** The power key on a terminal's client screen, pressed with the mouse, switches the computer off on the server. */
    @Test
    void theTerminalsPowerKeyPressedOnItsScreenSwitchesTheComputerOff() throws Exception {
        HostedTerminal h = clickedTerminal(new BlockPos(250, 64, 4));
        TerminalScreen screen = assertInstanceOf(TerminalScreen.class, Minecraft.getInstance().gui.screen());
        // One tick after the click; the computer must not be OFF yet, so the power key has
        // something to switch off.
        host.tick();
        assertNotEquals(Kernel.State.OFF, h.kernel().state());
        // The power key's middle, (447, 289) on the monitor's virtual pixels, where the screen lays it out (window pixels).
        float[] at = new float[3];
        // originX, originY and scale are private on TerminalScreen and are read by reflection, in
        // that order, into at.
        for (int i = 0; i < 3; i++) {
            Field f = TerminalScreen.class.getDeclaredField(new String[] {"originX", "originY", "scale"}[i]);
            f.setAccessible(true);
            at[i] = f.getFloat(screen);
        }
        Minecraft client = Minecraft.getInstance();
        double gui = client.getWindow().getGuiScale();
        // Window x is (originX + 447 * scale) * guiScale; for example with originX 40, scale 0.5
        // and GUI scale 2 that is (40 + 223.5) * 2 = 527.
        client.mouseHandler.onMove(0L, (at[0] + 447 * at[2]) * gui, (at[1] + 289 * at[2]) * gui, 0, 0);
        click(0);
        // After the click both the host's switch and the kernel must read off on the server.
        assertFalse(h.switchOn());
        assertEquals(Kernel.State.OFF, h.kernel().state());
        host.player().closeContainer();
    }

    /** A terminal with stored energy, facing south, clicked by the player standing two blocks south of it. */
    private static HostedTerminal clickedTerminal(BlockPos pos) {
        ServerLevel level = host.server().overworld();
        level.setBlock(pos, ComputerContent.TERMINAL.get().defaultBlockState().setValue(TerminalBlock.FACING, Direction.SOUTH),
                Block.UPDATE_ALL);
        // The block entity's host() is the server-side computer the tests drive and inspect.
        HostedTerminal h = ((TerminalBlockEntity) level.getBlockEntity(pos)).host();
        // Gives the terminal 48_000 stored millijoules of energy.
        h.energy().setStoredMillijoules(48_000);
        ServerPlayer me = host.player();
        // Two blocks south of a south-facing terminal puts the player in front of it for the click
        // on its south face.
        me.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        me.gameMode.useItemOn(me, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
        return h;
    }
}
