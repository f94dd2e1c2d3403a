/*
 * Checks the core mod's client side in one started game client: what the start logged, which
 * screens the radial menu's sections open, and how key, mouse and container input behave in play.
 * One Host, started before all tests and stopped after them, supplies the server, the player,
 * ticks and command runs, and every message it reports goes into LOG for the start-up assertions.
 * Tests drive the real client by key presses, mouse events, container clicks and radial-menu
 * actions. They then tick the host so server and client exchange state before asserting. All tests
 * share the same player and world and JUnit fixes no order, so each test puts back its game mode,
 * effects, items, blocks, position and open screen, mostly in finally blocks.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.melnevex.core.client.condition.ConditionsScreen;
import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.client.help.DocumentationScreen;
import com.melnevex.core.client.help.GuideRecipes;
import com.melnevex.core.client.help.RadialMenu;
import com.melnevex.core.client.light.DynamicLights;
import com.melnevex.core.client.surface.SurfaceEnvironmentClient;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.client.settings.SettingsScreen;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.ConditionTime;
import com.melnevex.core.status.CoreStatuses;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.vein.VeinMiner;
import com.melnevex.core.vein.VeinShape;
import com.melnevex.example.launch.InGameLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Core's client jobs at a client start (mixins applied): the keys, the radial menu's sections and the screens they open. */
@ExtendWith(InGameLoader.class)
@InGameLoader.Client
class CoreClientJobsTest {
    /**
     * Every message the host reports, appended in order from the start on; the start-up tests
     * search it for construction, event and JEI lines and print it whole when an assertion fails.
     */
    private static final List<String> LOG = new ArrayList<>();
    /**
     * A single host for the whole class, so every test acts on the same server, world and player.
     */
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // Started once in client mode, with the log sink attached from the start so the
        // construction messages are kept too.
        host = Host.start(Dist.CLIENT, LOG::add);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Runs a radial section as a click on it does, and draws the screen it opened once. */
    private static Screen open(String id) {
        // Finds the section by its id among the radial menu's entries; an unknown id throws from
        // orElseThrow, so the test fails instead of getting null.
        RadialMenu.Entry entry = RadialMenu.entries().stream().filter(e -> e.id().equals(id)).findFirst().orElseThrow();
        // The section's open action is a consumer, called here with null; the screen it set is
        // then read back from the client's gui.
        entry.open().accept(null);
        Screen screen = Minecraft.getInstance().gui.screen();
        // Drawing one frame at pointer position 10,10 with a zero partial tick makes a screen that
        // throws while rendering fail here, not only one that fails to open.
        screen.extractRenderState(new GuiGraphicsExtractor(), 10, 10, 0F);
        return screen;
    }

    @Test
    void theClientPartsAreConstructedAndTheirKeysAndLayersRegistered() {
        // A core class that failed to construct would log a line with this prefix, so none may
        // appear.
        assertTrue(LOG.stream().noneMatch(l -> l.startsWith("Failed to construct com.melnevex.core")), LOG.toString());
        assertTrue(LOG.contains("Constructed com.melnevex.core.client.help.HelpClient"), LOG.toString());
        // Each event the core handled is logged under its mod id; key mappings and GUI layers must
        // both have been registered during the start.
        assertTrue(LOG.stream().anyMatch(l -> l.startsWith("melnevex_core: RegisterKeyMappingsEvent")), LOG.toString());
        assertTrue(LOG.stream().anyMatch(l -> l.startsWith("melnevex_core: RegisterGuiLayersEvent")), LOG.toString());
        // The dynamic lights' pipelines.
        assertTrue(LOG.stream().anyMatch(l -> l.startsWith("melnevex_core: RegisterRenderPipelinesEvent")), LOG.toString());
    }

    @Test
    void jeiLoadsEveryPluginAndKeepsWhatItRegistered() {
        // JEI's part of the client start: every @JeiPlugin class of the built mods, its registrations in JEI's order.
        assertEquals(10, LOG.stream().filter(l -> l.startsWith("JEI plugin melnevex_")).count(), LOG.toString());
        // No JEI error line may appear, so a plugin that threw while registering fails this even
        // when its summary line is present.
        assertTrue(LOG.stream().noneMatch(l -> l.startsWith("Error in JEI")), LOG.toString());
        // The summary is matched whole, so every count must be exact; one more info page would
        // change "9 info pages" and fail it.
        assertTrue(LOG.contains("JEI plugin melnevex_tech:nuclear registered 1 categories, 2 recipes, 9 info pages, 2 catalysts, "
                + "0 GUI handlers, 0 transfer handlers"), LOG.toString());
        assertTrue(LOG.contains("JEI plugin melnevex_core:nature registered 0 categories, 0 recipes, 4 info pages, 0 catalysts, "
                + "0 GUI handlers, 0 transfer handlers"), LOG.toString());
    }

    @Test
    void theGuideHasJeiAsItsRecipeViewerOnceTheClientHasJoined() {
        // The recipe viewer must be found once the client has joined a world; an empty Optional
        // fails here.
        assertTrue(GuideRecipes.viewer().isPresent());
    }

    @Test
    void theGuideListsCoreTopicsAndItsSectionOpensTheGuide() {
        // Topics compare by mod id and name, so the vein miner topic must be registered under the
        // core's id exactly.
        assertTrue(Documentation.topics().contains(new Documentation.Topic("melnevex_core", "vein_miner")), Documentation.topics().toString());
        assertInstanceOf(DocumentationScreen.class, open("melnevex_core:documentation"));
    }

    @Test
    void theSettingsSectionOpensTheUnitsScreen() {
        assertInstanceOf(SettingsScreen.class, open("melnevex_core:settings"));
    }

    @Test
    void theConditionsSectionOpensTheJournal() {
        assertInstanceOf(ConditionsScreen.class, open("melnevex_core:conditions"));
    }

    /** The journal opened by its key while the player is shaken (its icon an item) shows its Fill button to a player holding bottles. */
    @Test
    void theJournalOfAShakenPlayerHoldingBottlesShowsItsFillButton() {
        ServerPlayer me = host.player();
        // Damage of the current health less one leaves the player on one point, for example 20
        // health takes 19; the finally block cures SHAKEN and heals to full.
        me.hurtServer(me.level(), me.damageSources().generic(), me.getHealth() - 1);
        // Three glass bottles in the main hand, the holding the Fill button is expected for.
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE, 3));
        try {
            // Escape closes a screen left open.
            key(256, true);
            key(256, false);
            // A tick after each key pair lets the client act on it before the next step reads the
            // screen.
            host.tick();
            // The journal's key pressed and let go; its screen is read after the following tick.
            key(75, true);
            key(75, false);
            host.tick();
            ConditionsScreen journal = assertInstanceOf(ConditionsScreen.class, Minecraft.getInstance().gui.screen());
            // Only a visible widget whose message is the untranslated Fill key counts, so a widget
            // present but hidden does not pass.
            assertTrue(journal.children().stream().anyMatch(c -> c instanceof AbstractWidget w && w.visible
                    && w.getMessage().getString().equals("melnevex_core.condition.fill")), journal.children().toString());
        } finally {
            // Cleanup runs even when an assertion fails, because later tests share this player.
            Conditions.cure(me, CoreStatuses.SHAKEN, null);
            me.setHealth(me.getMaxHealth());
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            Minecraft.getInstance().gui.setScreen(null);
        }
    }

    @Test
    void aCraftingTableWhoseGridMatchesTwoRecipesShowsTheChoiceButtons() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(40, 64, 40);
        level.setBlock(pos, Blocks.CRAFTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer me = host.player();
        // The player stands centred on x and two and a half blocks south of the table, for example
        // z 42.5 for a table at z 40, within reach.
        me.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        // Inventory slot 9 is the first main slot, which the crafting menu numbers 10, after its
        // result slot and nine grid slots.
        me.getInventory().setItem(9, new ItemStack(Items.OAK_LOG));
        // Using the table with an empty stack opens its menu on the server, and the client shows
        // it as a CraftingScreen.
        me.gameMode.useItemOn(me, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        CraftingScreen screen = assertInstanceOf(CraftingScreen.class, Minecraft.getInstance().gui.screen());
        CraftingMenu menu = screen.getMenu();
        // The player carries the log from its first main slot (menu slot 10) onto the grid.
        Minecraft client = Minecraft.getInstance();
        // A left click on menu slot 10 picks the log up, and one on slot 1, the first grid slot,
        // lays it there; the tick brings the result back from the server.
        client.gameMode.handleContainerInput(menu.containerId, 10, 0, ContainerInput.PICKUP, client.player);
        client.gameMode.handleContainerInput(menu.containerId, 1, 0, ContainerInput.PICKUP, client.player);
        host.tick();
        assertTrue(menu.getResultSlot().hasItem());
        // Exactly two visible buttons are expected, the choice between the two recipes a single
        // oak log on the grid matches.
        assertEquals(2, screen.children().stream().filter(c -> c instanceof Button b && b.visible).count(), screen.children().toString());
        // Escape closes the menu, the log goes back to the inventory and the player returns to its
        // own inventory menu, which the next line checks.
        screen.keyPressed(new KeyEvent(256, 0, 0));
        assertTrue(me.getInventory().countItem(Items.OAK_LOG) == 1 && me.containerMenu == me.inventoryMenu);
        // The inventory is emptied for the tests that follow.
        me.getInventory().clearContent();
    }

    /**
     * A crafting table placed from its item and opened by use: the result its grid's two sticks make (once a third is
     * taken off it), taken by a click as the client sends it, uses the sticks up.
     */
    @Test
    void takingTheResultOfACraftingTablePlacedFromItsItemUsesUpItsGrid() {
        ServerLevel level = host.server().overworld();
        // A stone floor at y 63, so a table placed on its top face stands at y 64.
        BlockPos floor = new BlockPos(44, 63, 40);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer me = host.player();
        me.setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 2.5);
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CRAFTING_TABLE));
        // Placing needs a hit on the floor's upper face: its centre raised by half a block, facing
        // up.
        me.gameMode.useItemOn(me, level, me.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
        BlockPos table = floor.above();
        // The table must have been placed above the floor before it is used.
        assertTrue(level.getBlockState(table).is(Blocks.CRAFTING_TABLE));
        me.getInventory().setItem(9, new ItemStack(Items.STICK, 3));
        me.gameMode.useItemOn(me, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
        CraftingScreen screen = assertInstanceOf(CraftingScreen.class, Minecraft.getInstance().gui.screen());
        CraftingMenu menu = screen.getMenu();
        // The sticks carried from the first main slot (menu slot 10) stay carried when clicked at the empty result, then one is
        // put on each of three grid slots, the third taken back to that main slot (two sticks make the result), then the
        // result taken whole with the right button: slot and button, as the client clicks.
        Minecraft client = Minecraft.getInstance();
        // Sticks carried after each pair: 3, 3, 2, 1, 0, 1, 0, then the result; when it is taken,
        // grid slots 1 and 2 hold one stick each.
        for (int[] click : new int[][] {{10, 0}, {0, 0}, {1, 1}, {2, 1}, {3, 0}, {3, 1}, {10, 0}, {0, 1}}) {
            client.gameMode.handleContainerInput(menu.containerId, click[0], click[1], ContainerInput.PICKUP, client.player);
        }
        host.tick();
        // Any carried stack that is not torches counts as zero, and the message shows what was
        // carried instead.
        assertEquals(2, me.containerMenu.getCarried().is(Items.TORCH) ? me.containerMenu.getCarried().getCount() : 0,
                me.containerMenu.getCarried().toString());
        // Menu slots 0 to 9 are the result and the nine grid slots; all must be empty after the
        // take, so the sticks were used up.
        List<ItemStack> gridAndResult = me.containerMenu.slots.subList(0, 10).stream().map(s -> s.getItem()).toList();
        assertTrue(gridAndResult.stream().allMatch(ItemStack::isEmpty), gridAndResult.toString());
        // The one stick left is the third, put back in the first main slot.
        assertEquals(1, me.getInventory().countItem(Items.STICK));
        screen.keyPressed(new KeyEvent(256, 0, 0));
        me.getInventory().clearContent();
        // The table is removed so it is not in later tests' way; the stone floor stays.
        level.setBlock(table, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** A player lying in a bed at night sleeps on its own client too, as long as the server's sleeper: the frame's bed-dawn layer draws its dawn line. */
    @Test
    void aPlayerLyingInABedAtNightSleepsOnItsClientUnderTheBedDawnLayer() {
        ServerPlayer me = host.player();
        ServerLevel level = me.level();
        // Position and day time are saved for the finally block to restore.
        Vec3 was = me.position();
        long time = level.getDayTime();
        BlockPos bed = me.blockPosition().offset(2, 0, 0);
        level.setBlock(bed, Blocks.RED_BED.defaultBlockState(), Block.UPDATE_ALL);
        // 18000 ticks puts the level's day clock at night, so using the bed lays the player in it.
        level.setDayTime(18000);
        me.gameMode.useItemOn(me, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(bed), Direction.UP, bed, false));
        List<String> drawn = new ArrayList<>();
        // Collects the texts of every GUI frame drawn; frames pile up, so the last dawn line is
        // taken below.
        Consumer<RenderGuiEvent.Post> frame = event -> drawn.addAll(event.getGuiGraphics().texts());
        NeoForge.EVENT_BUS.addListener(frame);
        try {
            // Ten ticks let the server's sleeping state reach the client and frames be drawn.
            for (int i = 0; i < 10; i++) host.tick();
            LocalPlayer sleeper = Minecraft.getInstance().player;
            assertTrue(me.isSleeping() && sleeper.isSleeping() && sleeper.getPose() == Pose.SLEEPING, sleeper.getPose().toString());
            // The client's clock is the server's: the line reads the time to the dawn the server counts.
            String dawn = "time.melnevex_core.dawn_in(" + DayClock.mmss((long) Math.ceil(LocalTime.ticksToWake(level, bed) / 20.0)) + ")";
            // The latest dawn line drawn must match; when none was drawn the result is null and
            // the assertion fails.
            assertEquals(dawn, drawn.stream().filter(t -> t.startsWith("time.melnevex_core.dawn_in")).reduce((a, b) -> b).orElse(null));
        } finally {
            // The listener is removed so later frames stop feeding this list; then sleep ends, the
            // bed goes, time and position are restored and a tick sends them.
            NeoForge.EVENT_BUS.unregister(frame);
            me.stopSleepInBed(true, true);
            level.removeBlock(bed, false);
            level.setDayTime(time);
            me.connection.teleport(was.x, was.y, was.z, 0.0F, 0.0F);
            host.tick();
        }
    }

    /** An effect's chip on the condition strip shows the time left as the effect runs down, on the client as on the server. */
    @Test
    void anEffectsChipShowsTheTimeLeftAsItRunsDown() {
        ServerPlayer me = host.player();
        // 1200 ticks of speed, a minute at twenty ticks a second.
        me.addEffect(new MobEffectInstance(MobEffects.SPEED, 1200));
        List<String> drawn = new ArrayList<>();
        // Each frame clears the list first, so after the loop it holds only the texts of the last
        // frame.
        Consumer<RenderGuiEvent.Post> frame = event -> {
            drawn.clear();
            drawn.addAll(event.getGuiGraphics().texts());
        };
        NeoForge.EVENT_BUS.addListener(frame);
        try {
            for (int i = 0; i < 40; i++) host.tick();
            // After 40 ticks, 1160 of the 1200 remain; at 20 a second that is 58 seconds, compact
            // as 0:58.
            String left = ConditionTime.compact(me.getEffect(MobEffects.SPEED).getDuration(), 20.0F);
            assertEquals("0:58", left);
            // The chip must show the current time left, and no longer the starting 1:00.
            assertTrue(drawn.contains(left) && !drawn.contains("1:00"), drawn.toString());
        } finally {
            NeoForge.EVENT_BUS.unregister(frame);
            me.removeEffect(MobEffects.SPEED);
        }
    }

    /** A key pressed or let go on the client. */
    private static void key(int key, boolean down) {
        // Window handle 0, action 1 for a press and 0 for a release; the event carries no scancode
        // or modifiers.
        Minecraft.getInstance().keyboardHandler.keyPress(0L, down ? 1 : 0, new KeyEvent(key, 0, 0));
    }

    /** How far the player climbs holding jump for four ticks, then coasting to a stop. */
    private static double climb() {
        double from = host.player().getY();
        // The jump key is held for four ticks, then six more let the upward motion die down before
        // the rise is read from the server player.
        key(32, true);
        for (int i = 0; i < 4; i++) host.tick();
        key(32, false);
        for (int i = 0; i < 6; i++) host.tick();
        return host.player().getY() - from;
    }

    /**
     * A flying creative player the server put up in the air climbs with the jump key; holding the flight speed key, a turn
     * of the wheel flies it faster.
     */
    @Test
    void aFlyingCreativePlayerClimbsFasterOnceTheSpeedKeyAndWheelPickAFasterFlight() {
        ServerPlayer me = host.player();
        Vec3 was = me.position();
        // Creative mode with flying set and abilities sent, so the jump key climbs instead of
        // jumping.
        me.setGameMode(GameType.CREATIVE);
        me.getAbilities().flying = true;
        me.onUpdateAbilities();
        // Twenty blocks up leaves room to climb without touching the ground.
        me.connection.teleport(was.x, was.y + 20, was.z, 0.0F, 0.0F);
        try {
            // Escape closes a screen left open.
            key(256, true);
            key(256, false);
            host.tick();
            double plain = climb();
            // At the default flight speed the climb must pass one block.
            assertTrue(plain > 1, "climbed " + plain);
            // The flight speed key is held while the wheel turns up one step, then let go, and a
            // tick passes before the second climb.
            key(342, true);
            Minecraft.getInstance().mouseHandler.onScroll(0L, 0, 1);
            key(342, false);
            host.tick();
            double fast = climb();
            // The faster flight must climb over half as far again, for example more than 3 blocks
            // after a plain climb of 2.
            assertTrue(fast > 1.5 * plain, plain + " then " + fast);
        } finally {
            me.setGameMode(GameType.SURVIVAL);
            me.teleportTo(was.x, was.y, was.z);
            host.tick();
        }
    }

    /**
     * An effect the server puts on the player shows in its inventory (a creative player's: in survival adventure's pack
     * takes the key), where a right-click on it opens the conditions journal.
     */
    @Test
    void rightClickingAnEffectInTheInventoryOpensTheJournal() {
        ServerPlayer me = host.player();
        Minecraft client = Minecraft.getInstance();
        // Creative mode, because the inventory key is not the inventory's in survival, as the
        // test's description says.
        me.setGameMode(GameType.CREATIVE);
        me.addEffect(new MobEffectInstance(MobEffects.SPEED, 600));
        try {
            // Escape closes any screen left open, then the inventory key opens the inventory, read
            // after a tick.
            key(256, true);
            key(256, false);
            key(69, true);
            key(69, false);
            host.tick();
            InventoryScreen inventory = assertInstanceOf(InventoryScreen.class, client.gui.screen());
            // The pointer on the first effect's row, right of the inventory's panel.
            double scale = client.getWindow().getGuiScale();
            // Twelve units right of the panel's right edge and twelve below its top lands on the
            // first effect's row.
            client.mouseHandler.onMove(0L, (inventory.getLeftPos() + inventory.getImageWidth() + 12) * scale, (inventory.getTopPos() + 12) * scale, 0, 0);
            // Button 1 pressed then released, a right click.
            client.mouseHandler.onButton(0L, new MouseButtonInfo(1, 0), 1);
            client.mouseHandler.onButton(0L, new MouseButtonInfo(1, 0), 0);
            assertInstanceOf(ConditionsScreen.class, client.gui.screen());
        } finally {
            me.removeEffect(MobEffects.SPEED);
            me.setGameMode(GameType.SURVIVAL);
            client.gui.setScreen(null);
        }
    }

    /**
     * With the vein miner switched on at its wheel section, a player holding a pickaxe who looks at an iron vein gets it
     * planned on the client: the preview (read by the HUD and the shapes screen) shows the vein from the block aimed at.
     */
    @Test
    void aPlayerHoldingAPickaxeWhoLooksAtAnOreVeinSeesItPreviewed() throws Exception {
        ServerPlayer me = host.player();
        ServerLevel level = me.level();
        Vec3 was = me.position();
        BlockPos feet = me.blockPosition();
        // Facing south (+z) level, the eyes at the height of the vein's first block, two blocks ahead.
        me.connection.teleport(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, 0.0F, 0.0F);
        // Two blocks south of the feet and one up, level with the block the eyes are in.
        BlockPos aimed = feet.offset(0, 1, 2);
        // Three joined ore blocks: the aimed one, the one south of it and the one above that.
        List<BlockPos> vein = List.of(aimed, aimed.south(), aimed.south().above());
        for (BlockPos p : vein) level.setBlock(p, Blocks.IRON_ORE.defaultBlockState(), Block.UPDATE_ALL);
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        // Running the section's open action switches the miner, which is why the finally block
        // runs it again.
        RadialMenu.Entry miner = RadialMenu.entries().stream().filter(e -> e.id().equals("melnevex_core:vein_miner")).findFirst().orElseThrow();
        miner.open().accept(null);
        try {
            // Two ticks let the client plan the preview.
            host.tick();
            host.tick();
            // The preview class is reached by name, and its methods are made accessible before
            // they are called.
            Class<?> preview = Class.forName("com.melnevex.core.client.vein.VeinPreview");
            java.lang.reflect.Method why = preview.getDeclaredMethod("why");
            java.lang.reflect.Method shown = preview.getDeclaredMethod("shown");
            why.setAccessible(true);
            shown.setAccessible(true);
            // The preview's status must read SHOWN before its plan is checked.
            assertEquals("SHOWN", why.invoke(null).toString());
            Record plan = (Record) shown.invoke(null);
            java.lang.reflect.Method planOf = plan.getClass().getDeclaredMethod("plan");
            planOf.setAccessible(true);
            // Compared as sets, so the plan's block order does not matter, but it must hold
            // exactly the three blocks placed.
            assertEquals(Set.copyOf(vein), Set.copyOf(((com.melnevex.core.vein.VeinPlan) planOf.invoke(plan)).blocks()));
        } finally {
            miner.open().accept(null);
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            for (BlockPos p : vein) level.removeBlock(p, false);
            me.connection.teleport(was.x, was.y, was.z, 0.0F, 0.0F);
            host.tick();
        }
    }

    /** On the vein miner's shapes screen, opened from its wheel section, the right arrow key picks the next shape for the server. */
    @Test
    void theRightArrowOnTheVeinShapesScreenPicksTheNextShape() {
        ServerPlayer me = host.player();
        // The vein miner section's alternate action opens its shapes screen, shown after a tick.
        RadialMenu.entries().stream().filter(e -> e.id().equals("melnevex_core:vein_miner")).findFirst().orElseThrow().alternate().accept(null);
        host.tick();
        // The current shape, kept to work out the expected next one.
        VeinShape was = VeinMiner.settings(me).shape();
        try {
            key(262, true);
            key(262, false);
            host.tick();
            // Next in declaration order, wrapping round: with three shapes, ordinal 2 expects
            // ordinal 0.
            assertEquals(VeinShape.values()[(was.ordinal() + 1) % VeinShape.values().length], VeinMiner.settings(me).shape());
        } finally {
            // The left arrow steps back to the saved shape before the screen is closed.
            key(263, true);
            key(263, false);
            Minecraft.getInstance().gui.setScreen(null);
            host.tick();
        }
    }

    /** A zombie set alight in the player's view lights its surroundings on the client through the dynamic lights. */
    @Test
    void aBurningZombieInViewLightsItsSurroundings() {
        ServerPlayer me = host.player();
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, me.level());
        // Four blocks east of the player and at its height, where it is in view.
        zombie.setPos(me.getX() + 4, me.getY(), me.getZ());
        me.level().addFreshEntity(zombie);
        // Set alight on the server; two ticks bring the zombie and its fire to the client.
        zombie.igniteForSeconds(8.0F);
        host.tick();
        host.tick();
        // The client's copy of the zombie, found by the server entity's id.
        Entity seen = Minecraft.getInstance().level.getEntity(zombie.getId());
        // Full block light, 15, must be baked at the block holding the client copy's eyes.
        assertEquals(15, DynamicLights.bakedBlockLight(Minecraft.getInstance().level, BlockPos.containing(seen.getEyePosition()), 0));
        // The zombie is discarded so later tests do not meet it.
        zombie.discard();
        host.tick();
    }

    /** A player who visits a planet gets the surface snapshot of where it stands on the client: the ground the planet gives there. */
    @Test
    void aPlayerVisitingAPlanetGetsItsSurfaceSnapshot() {
        ServerPlayer me = host.player();
        ServerLevel home = me.level();
        Vec3 was = me.position();
        // The command's first output line is split at spaces and colons, and its second and third
        // pieces are taken as the new dimension's namespace and path.
        String[] made = host.run("hardhoofportals planet surf 16").getFirst().split("[ :]");
        host.run("hardhoofportals visit " + made[1] + ":" + made[2]);
        // The level is looked up by that id, and the visit must have moved the player into it.
        ServerLevel planet = host.server().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath(made[1], made[2])));
        assertEquals(planet, me.level());
        // Five ticks let the surface snapshot reach the client.
        for (int i = 0; i < 5; i++) host.tick();
        BlockPos at = me.blockPosition();
        SurfaceEnvironmentClient.Sample sample = SurfaceEnvironmentClient.sample(at);
        assertTrue(sample.valid(), at.toString());
        // (x & ~15) + 8 is the middle of the 16-block column holding x, so 37 gives 40 and -5
        // gives -8; the client's ground height must equal the planet's there to within 1e-9.
        assertEquals(Environment.facts(planet, (at.getX() & ~15) + 8, (at.getZ() & ~15) + 8).groundY(), sample.groundY(), 1e-9);
        // Back to the home level and the saved position, with a tick to send it.
        me.teleportTo(home, was.x, was.y, was.z, Set.of(), 0.0F, 0.0F, false);
        host.tick();
    }
}
