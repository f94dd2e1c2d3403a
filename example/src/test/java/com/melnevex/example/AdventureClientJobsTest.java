package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.melnevex.adventure.client.creature.GeoModel;
import com.melnevex.adventure.client.screen.PackScreen;
import com.melnevex.adventure.client.screen.WakingScreen;
import com.melnevex.adventure.client.spec.CallingScreen;
import com.melnevex.adventure.client.species.FxDispatch;
import com.melnevex.adventure.client.species.SpeciesLookClient;
import com.melnevex.adventure.client.species.SpeciesParts;
import com.melnevex.adventure.client.species.WakingClient;
import com.melnevex.adventure.client.screen.CharacterScreen;
import com.melnevex.adventure.client.screen.CollarNameScreen;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.PetCollar;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.pack.PackMenu;
import com.melnevex.adventure.pack.Pack;
import com.melnevex.adventure.pack.PackSlots;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.rpg.MobInfo;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.kit.Shark;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.client.help.RadialMenu;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.status.CoreStatuses;
import com.melnevex.example.launch.InGameLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Adventure's client parts joined at a client start: keys, HUD layers, screens, models and renderers, payload handlers. */
@ExtendWith(InGameLoader.class)
@InGameLoader.Client
class AdventureClientJobsTest {
    private static final List<String> LOG = new ArrayList<>();
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(Dist.CLIENT, LOG::add);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theClientModIsConstructedAndItsRegistrationsLand() {
        assertTrue(LOG.contains("Constructed com.melnevex.adventure.client.AdventureClient"), LOG.toString());
        for (String line : List.of("RegisterKeyMappingsEvent.mappings registered 4", "RegisterGuiLayersEvent.layers registered 17",
                "RegisterMenuScreensEvent.screens registered 2", "RegisterRenderers.renderers registered 16")) {
            assertTrue(LOG.contains("melnevex_adventure: " + line), line + " in " + LOG);
        }
        assertTrue(LOG.stream().noneMatch(l -> l.startsWith("Failed to construct com.melnevex.adventure")), LOG.toString());
        assertTrue(Documentation.topics().contains(new Documentation.Topic("melnevex_adventure", "species")), Documentation.topics().toString());
    }

    @Test
    void everyPayloadHasItsHandlerOnTheSideItGoesTo() {
        var adventure = PayloadRegistrar.CHANNELS.entrySet().stream().filter(e -> e.getKey().getNamespace().equals("melnevex_adventure")).toList();
        assertEquals(23, adventure.size(), adventure.toString());
        for (var channel : adventure) {
            var c = channel.getValue();
            assertTrue((!c.toClient || c.clientHandler != null) && (!c.toServer || c.serverHandler != null), channel.getKey().toString());
        }
    }

    @Test
    void aSharkSenseReadingOutlinesTheSensedCreature() {
        ClientLevel level = Minecraft.getInstance().level;
        ItemEntity sensed = new ItemEntity(level, 0.5, 64, 0.5, new ItemStack(Items.COD));
        FxDispatch.handle(new AdventureNetwork.KitFx(Shark.SENSE_FX, 1, List.of((long) sensed.getId())));
        // The client mixin draws what the reading holds with the glowing outline.
        assertTrue(Minecraft.getInstance().shouldEntityAppearGlowing(sensed));
    }

    /**
     * The server's waking offer opens the ceremony on the client. A bed the player slept in is its respawn point: the
     * ceremony's omen reads the player as near its hearth, and a death respawns it beside the bed, or at the overworld's
     * spawn once the bed is gone, which forgets the bed.
     */
    @Test
    void theServersWakingOfferOpensTheCeremonyOnTheClient() {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer me = host.player();
        ServerLevel level = me.level();
        BlockPos bed = me.blockPosition().offset(2, 0, 0);
        level.setBlock(bed, Blocks.RED_BED.defaultBlockState(), 3);
        // A floor to rise onto beside the bed.
        level.setBlock(bed.north().below(), Blocks.STONE.defaultBlockState(), 3);
        me.gameMode.useItemOn(me, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(bed), Direction.UP, bed, false));
        // The server offers the ceremony a while after login; the client opens it after a second of free play.
        for (int i = 0; i < 120 && !(client.gui.screen() instanceof WakingScreen); i++) host.tick();
        assertInstanceOf(WakingScreen.class, client.gui.screen());
        host.tick();
        assertEquals(Omen.HEARTH_BORN, WakingClient.liveOmen());
        client.gui.setScreen(null);
        Vec3 spawn = Vec3.atBottomCenterOf(level.getRespawnData().pos());
        for (Vec3 home : List.of(Vec3.atBottomCenterOf(bed.north()), spawn)) {
            me.kill(level);
            host.tick();
            client.player.respawn();
            host.tick();
            assertEquals(home, me.position());
            assertEquals(home, client.player.position());
            level.removeBlock(bed, false);
        }
        // The respawn that found the bed gone forgot it.
        assertNull(me.getRespawnConfig());
        level.removeBlock(bed.north().below(), false);
    }

    /** A pig the player strikes shows its lowered health on the client, whose mob bars show the hurt animal's bar (with its name). */
    @Test
    void aPigStruckByThePlayerShowsItsLoweredHealthOnTheClient() {
        ServerPlayer me = host.player();
        // The player faces south, the pig three blocks ahead.
        me.connection.teleport(me.getX(), me.getY(), me.getZ(), 0.0F, 0.0F);
        Pig pig = new Pig(EntityTypes.PIG, me.level());
        pig.setNoAi(true);
        pig.setPos(me.getX(), me.getY(), me.getZ() + 3);
        me.level().addFreshEntity(pig);
        host.tick();
        me.attack(pig);
        List<String> drawn = new ArrayList<>();
        Consumer<RenderGuiEvent.Post> frame = event -> drawn.addAll(event.getGuiGraphics().texts());
        NeoForge.EVENT_BUS.addListener(frame);
        host.tick();
        NeoForge.EVENT_BUS.unregister(frame);
        LivingEntity seen = (LivingEntity) Minecraft.getInstance().level.getEntity(pig.getId());
        pig.discard();
        host.tick();
        assertTrue(pig.getHealth() < pig.getMaxHealth(), String.valueOf(pig.getHealth()));
        assertEquals(pig.getHealth(), seen.getHealth());
        assertTrue(drawn.stream().anyMatch(t -> t.contains(seen.getDisplayName().getString())), drawn.toString());
    }

    @Test
    void everyCreatureAndSpeciesHasTheGeometryItsModelReads() {
        for (var creature : Creatures.all()) GeoModel.load(creature.id()).layer(0.0f);
        for (Species species : Species.VALUES) SpeciesParts.create(species, false);
        SpeciesParts.create(Species.CONSTRUCT, 3, true);
    }

    @Test
    void theInventoryKeyOpensThePackThatTheServerOpens() {
        Minecraft client = Minecraft.getInstance();
        client.keyboardHandler.keyPress(0L, 1, new KeyEvent(69, 0, 0));
        client.keyboardHandler.keyPress(0L, 0, new KeyEvent(69, 0, 0));
        host.tick();
        // The inventory screen's opening is taken over: the server opens the pack menu, and the client its screen.
        PackScreen screen = assertInstanceOf(PackScreen.class, client.gui.screen());
        assertEquals(assertInstanceOf(PackMenu.class, host.player().containerMenu).containerId, screen.getMenu().containerId);
        screen.keyPressed(new KeyEvent(256, 0, 0));
        assertTrue(host.player().containerMenu == host.player().inventoryMenu && client.gui.screen() == null);
    }

    /** A zombie that comes into view shows the client the level adventure rolled for it (the mob bars' badge). */
    @Test
    void aZombieInViewShowsItsRolledLevelOnTheClient() {
        ServerPlayer me = host.player();
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, me.level());
        zombie.setPos(me.getX() + 4, me.getY(), me.getZ());
        me.level().addFreshEntity(zombie);
        host.tick();
        MobInfo rolled = RpgData.mob(zombie);
        assertTrue(rolled.scaled(), rolled.toString());
        assertEquals(rolled, RpgData.mob(Minecraft.getInstance().level.getEntity(zombie.getId())));
        zombie.discard();
        host.tick();
    }

    /**
     * A survival player with an adventure level, items carried and in the deep pack and a sugar rush, killed by a zombie's
     * blows, drops what it carries where it died and, on its client's request, respawns at the overworld's spawn with its
     * level and without the rush, on both sides; under keepInventory what it carries stays with it.
     */
    @Test
    void aPlayerKilledByAZombieDropsWhatItCarriesAndRespawnsAtTheSpawn() {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer me = host.player();
        ServerLevel level = me.level();
        host.run("adventure level set Player 12");
        Vec3 spawn = Vec3.atBottomCenterOf(level.getRespawnData().pos());
        for (boolean keep : new boolean[] {false, true}) {
            assertEquals(List.of("commands.gamerule.set(keep_inventory, " + keep + ")"), host.run("gamerule keep_inventory " + keep));
            me.teleportTo(spawn.x + 20, spawn.y, spawn.z);
            me.getInventory().setItem(0, new ItemStack(Items.COD, 5));
            Pack.stowDeep(me, new ItemStack(Items.COBBLESTONE, 40));
            Conditions.apply(me, CoreStatuses.SUGAR_RUSH_KIND.get(), 1, 1200, Origin.item(new ItemStack(Items.COOKIE), me));
            assertTrue(Conditions.has(me, CoreStatuses.SUGAR_RUSH));
            Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
            zombie.setPos(me.getX() + 1, me.getY(), me.getZ());
            level.addFreshEntity(zombie);
            host.tick();
            for (int i = 0; i < 100 && me.isAlive(); i++) zombie.doHurtTarget(level, me);
            zombie.discard();
            host.tick();
            assertTrue(!me.isAlive() && !me.isRemoved() && !client.player.isAlive(), me.getHealth() + " / " + client.player.getHealth());
            AABB where = me.getBoundingBox().inflate(2);
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, where);
            assertEquals(keep ? List.of() : List.of("5 minecraft:cod", "40 minecraft:cobblestone"),
                    drops.stream().map(d -> d.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(d.getItem().getItem())).toList());
            drops.forEach(ItemEntity::discard);
            client.player.respawn();
            host.tick();
            assertTrue(me.isAlive() && client.player.isAlive());
            assertEquals(spawn, me.position());
            assertEquals(spawn, client.player.position());
            // The rush's speed went with it, on the client too.
            assertEquals(me.getAttributeValue(Attributes.MOVEMENT_SPEED), client.player.getAttributeValue(Attributes.MOVEMENT_SPEED));
            assertEquals(12, AdventureData.get(me).level());
            assertFalse(Conditions.has(me, CoreStatuses.SUGAR_RUSH));
            assertEquals(keep, me.getInventory().getItem(0).is(Items.COD));
            assertEquals(keep, Pack.deep(me).stream().anyMatch(s -> s.is(Items.COBBLESTONE)));
        }
        host.run("gamerule keep_inventory false");
        me.getInventory().setItem(0, ItemStack.EMPTY);
        Pack.deep(me).replaceAll(s -> ItemStack.EMPTY);
    }

    /** A chest the player opens shows its screen on the client with adventure's sort button, which sorts the chest. */
    @Test
    void theSortButtonOnAnOpenedChestsScreenSortsTheChest() {
        ServerPlayer me = host.player();
        BlockPos pos = me.blockPosition().offset(0, 0, 3);
        me.level().setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
        ChestBlockEntity chest = (ChestBlockEntity) me.level().getBlockEntity(pos);
        chest.setItem(26, new ItemStack(Items.COD));
        me.gameMode.useItemOn(me, me.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        ContainerScreen screen = assertInstanceOf(ContainerScreen.class, Minecraft.getInstance().gui.screen());
        AbstractWidget sort = (AbstractWidget) screen.children().getFirst();
        assertTrue(screen.mouseClicked(new MouseButtonEvent(sort.getX() + 1, sort.getY() + 1, new MouseButtonInfo(0, 0)), false));
        host.tick();
        assertTrue(chest.getItem(0).is(Items.COD) && screen.getMenu().getSlot(0).getItem().is(Items.COD));
        screen.keyPressed(new KeyEvent(256, 0, 0));
        chest.clearContent();
        me.level().removeBlock(pos, false);
    }

    /** A stack clicked with the mouse from the player's inventory onto a chest's slot lands in the chest on the server. */
    @Test
    void aStackClickedIntoAnOpenedChestsSlotLandsInTheChest() {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer me = host.player();
        me.getInventory().setItem(0, new ItemStack(Items.COD, 5));
        BlockPos pos = me.blockPosition().offset(0, 0, 3);
        me.level().setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
        ChestBlockEntity chest = (ChestBlockEntity) me.level().getBlockEntity(pos);
        me.gameMode.useItemOn(me, me.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        ContainerScreen screen = assertInstanceOf(ContainerScreen.class, client.gui.screen());
        host.tick();
        Slot from = screen.getMenu().slots.stream().filter(s -> s.getItem().is(Items.COD)).findFirst().orElseThrow();
        // A left click on the stack picks it up, one on the chest's first slot puts it down (window pixels at GUI scale 2).
        for (Slot slot : List.of(from, screen.getMenu().getSlot(0))) {
            client.mouseHandler.onMove(0L, (screen.getLeftPos() + slot.x + 8) * 2, (screen.getTopPos() + slot.y + 8) * 2, 0, 0);
            client.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 1);
            client.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 0);
            host.tick();
        }
        assertTrue(chest.getItem(0).is(Items.COD) && chest.getItem(0).getCount() == 5 && me.getInventory().getItem(0).isEmpty(),
                chest.getItem(0) + " / " + me.getInventory().getItem(0));
        screen.keyPressed(new KeyEvent(256, 0, 0));
        chest.clearContent();
        me.level().removeBlock(pos, false);
    }

    /** A shift-click with the mouse on a chest's slot moves its stack into the player's inventory, on both sides. */
    @Test
    void aShiftClickOnAChestSlotMovesItsStackToTheInventory() {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer me = host.player();
        BlockPos pos = me.blockPosition().offset(0, 0, 3);
        me.level().setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
        ChestBlockEntity chest = (ChestBlockEntity) me.level().getBlockEntity(pos);
        chest.setItem(0, new ItemStack(Items.COD, 5));
        me.gameMode.useItemOn(me, me.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        ContainerScreen screen = assertInstanceOf(ContainerScreen.class, client.gui.screen());
        Slot slot = screen.getMenu().getSlot(0);
        // The pointer over the chest's first slot (window pixels at GUI scale 2), then a left click with shift (GLFW's 1).
        client.mouseHandler.onMove(0L, (screen.getLeftPos() + slot.x + 8) * 2, (screen.getTopPos() + slot.y + 8) * 2, 0, 0);
        client.mouseHandler.onButton(0L, new MouseButtonInfo(0, 1), 1);
        client.mouseHandler.onButton(0L, new MouseButtonInfo(0, 1), 0);
        host.tick();
        assertTrue(chest.getItem(0).isEmpty() && me.getInventory().countItem(Items.COD) == 5, chest.getItem(0).toString());
        assertTrue(slot.getItem().isEmpty() && client.player.getInventory().countItem(Items.COD) == 5, slot.getItem().toString());
        screen.keyPressed(new KeyEvent(256, 0, 0));
        me.getInventory().clearContent();
        me.level().removeBlock(pos, false);
    }

    /** Ctrl+Shift+right-click on a slot of the open pack moves its stack into the trash slot, which throws it away. */
    @Test
    void aCtrlShiftRightClickOnAPackSlotTrashesItsStack() {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer me = host.player();
        me.getInventory().setItem(0, new ItemStack(Items.COD, 5));
        client.keyboardHandler.keyPress(0L, 1, new KeyEvent(69, 0, 0));
        client.keyboardHandler.keyPress(0L, 0, new KeyEvent(69, 0, 0));
        host.tick();
        PackScreen screen = assertInstanceOf(PackScreen.class, client.gui.screen());
        Slot first = screen.getMenu().getSlot(PackMenu.HOTBAR_START);
        assertTrue(first.getItem().is(Items.COD), first.getItem().toString());
        // The pointer over the slot (window pixels at GUI scale 2), a frame, then the chord (GLFW's shift 1 and control 2).
        client.mouseHandler.onMove(0L, (screen.getLeftPos() + first.x + 8) * 2, (screen.getTopPos() + first.y + 8) * 2, 0, 0);
        host.tick();
        client.mouseHandler.onButton(0L, new MouseButtonInfo(1, 3), 1);
        client.mouseHandler.onButton(0L, new MouseButtonInfo(1, 3), 0);
        host.tick();
        assertTrue(me.getInventory().getItem(0).isEmpty() && me.containerMenu.getCarried().isEmpty(), me.getInventory().getItem(0).toString());
        screen.keyPressed(new KeyEvent(256, 0, 0));
    }

    /** A crafting table's screen shows the pack's panel beside it from its first frame: folded (no deep pack yet), with its trash. */
    @Test
    void theCraftingTablesScreenShowsThePackPanelWithItsTrashBesideIt() {
        ServerPlayer me = host.player();
        BlockPos pos = me.blockPosition().offset(0, 0, -3);
        me.level().setBlock(pos, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        me.gameMode.useItemOn(me, me.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        CraftingScreen screen = assertInstanceOf(CraftingScreen.class, Minecraft.getInstance().gui.screen());
        host.tick();
        assertTrue(PackSlots.trash(screen.getMenu()).shown && PackSlots.trash(screen.getMenu()).isActive());
        assertEquals(300, PackSlots.of(screen.getMenu()).size());
        screen.keyPressed(new KeyEvent(256, 0, 0));
        me.level().removeBlock(pos, false);
    }

    /** The use key with a pet collar in hand opens its naming screen; the name typed and confirmed names the collar. */
    @Test
    void theUseKeyOnAPetCollarOpensItsNamingScreenAndTheNameTypedNamesIt() {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer me = host.player();
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(GearContent.PET_COLLAR.get()));
        host.tick();
        client.mouseHandler.onButton(0L, new MouseButtonInfo(1, 0), 1);
        client.mouseHandler.onButton(0L, new MouseButtonInfo(1, 0), 0);
        host.tick();
        CollarNameScreen screen = assertInstanceOf(CollarNameScreen.class, client.gui.screen());
        "Rex".chars().forEach(c -> client.keyboardHandler.charTyped(0L, new CharacterEvent(c, 0)));
        screen.keyPressed(new KeyEvent(257, 0, 0));
        host.tick();
        assertEquals("Rex", PetCollar.shown(me.getMainHandItem()));
        assertEquals(null, client.gui.screen());
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /**
     * A chestplate put on with the use key gives the client's player the armour the server's has, and the frame's vitals
     * HUD shows it: its armour row stacks on the left of the hotbar. No HUD layer of any mod fails in a frame.
     */
    @Test
    void aChestplatePutOnWithTheUseKeyShowsItsArmourOnTheClient() {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer me = host.player();
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_CHESTPLATE));
        host.tick();
        int bare = client.gui.hud.leftHeight;
        client.mouseHandler.onButton(0L, new MouseButtonInfo(1, 0), 1);
        client.mouseHandler.onButton(0L, new MouseButtonInfo(1, 0), 0);
        // The use puts it on in the client's tick; the server counts its armour from its next tick.
        host.tick();
        host.tick();
        assertEquals(6, me.getArmorValue());
        assertEquals(me.getArmorValue(), client.player.getArmorValue());
        assertEquals(bare + 11, client.gui.hud.leftHeight);
        assertTrue(LOG.stream().noneMatch(l -> l.startsWith("Error in HUD layer")), LOG.toString());
        me.getInventory().clearContent();
        host.tick();
    }

    /** Opens the character sheet as its section of the radial menu does. */
    private static CharacterScreen openCharacterSheet() {
        RadialMenu.entries().stream().filter(e -> e.id().equals("melnevex_adventure:character")).findFirst().orElseThrow().open().accept(null);
        return assertInstanceOf(CharacterScreen.class, Minecraft.getInstance().gui.screen());
    }

    /**
     * Clicks a point of the character sheet's design space (530 x 252, drawn scaled to fit the window with 4 pixels
     * around, centred), after a frame with the pointer there; window pixels at GUI scale 2.
     */
    private static void clickSheet(CharacterScreen screen, double x, double y) {
        Minecraft client = Minecraft.getInstance();
        float scale = Math.min(1.0F, Math.min((screen.width - 8) / 530.0F, (screen.height - 8) / 252.0F));
        client.mouseHandler.onMove(0L, ((screen.width - 530 * scale) / 2 + x * scale) * 2, ((screen.height - 252 * scale) / 2 + y * scale) * 2, 0, 0);
        host.tick();
        client.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 1);
        client.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 0);
    }

    /** A rank of vitality bought on the character sheet (its plus, then the confirm key) raises the health on both sides alike. */
    @Test
    void vitalityBoughtOnTheCharacterSheetRaisesTheClientsHealthWithTheServers() {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer me = host.player();
        // One point to spend, below the kinship level at which the world wakes the player.
        host.run("adventure respec Player");
        host.run("adventure level set Player 1");
        me.setHealth(me.getMaxHealth());
        host.tick();
        float max = me.getMaxHealth();
        CharacterScreen screen = openCharacterSheet();
        // The widgets: close, wake, the two tabs, then each stat's minus and plus.
        AbstractWidget plus = (AbstractWidget) screen.children().get(4 + 2 * AdventureStat.VITALITY.ordinal() + 1);
        clickSheet(screen, plus.getX() + 2, plus.getY() + 2);
        client.keyboardHandler.keyPress(0L, 1, new KeyEvent(257, 0, 0));
        client.keyboardHandler.keyPress(0L, 0, new KeyEvent(257, 0, 0));
        host.tick();
        host.tick();
        assertEquals(1, AdventureData.get(me).rank(AdventureStat.VITALITY));
        assertTrue(me.getMaxHealth() > max && me.getHealth() == me.getMaxHealth(), me.getHealth() + " / " + me.getMaxHealth());
        assertEquals(me.getMaxHealth(), client.player.getMaxHealth());
        assertEquals(me.getHealth(), client.player.getHealth());
        screen.keyPressed(new KeyEvent(256, 0, 0));
        host.run("adventure respec Player");
    }

    /** Experience levels given to the server's player reach its client, and a click on the sheet's medallion channels them into adventure XP. */
    @Test
    void theCharacterSheetsMedallionChannelsTheLevelsTheClientSees() {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer me = host.player();
        host.run("adventure level set Player 1");
        long before = AdventureData.get(me).xp();
        me.giveExperienceLevels(20);
        host.tick();
        assertEquals(20, client.player.experienceLevel);
        CharacterScreen screen = openCharacterSheet();
        // The medallion's centre on the sheet.
        clickSheet(screen, 78, 150);
        host.tick();
        host.tick();
        assertEquals(before + AdventureProgression.worth(20, 20), AdventureData.get(me).xp());
        assertTrue(me.experienceLevel == 0 && client.player.experienceLevel == 0, me.experienceLevel + " / " + client.player.experienceLevel);
        screen.keyPressed(new KeyEvent(256, 0, 0));
    }

    /** A left click on a trade's plate of the calling selects it, and holding Enter on the call button calls it on the server. */
    @Test
    void aLeftClickOnACallingsPlateSelectsTheTradeThatEnterCalls() throws InterruptedException {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer me = host.player();
        host.run("adventure level set Player 12");
        host.tick();
        CallingScreen screen = new CallingScreen(null);
        client.gui.setScreen(screen);
        // The ranger's plate, the third, in the design space (470 x 252, drawn scaled to fit the window with 4 pixels
        // around, centred); window pixels at GUI scale 2.
        float scale = Math.min(1.0F, Math.min((screen.width - 8) / 470.0F, (screen.height - 8) / 252.0F));
        client.mouseHandler.onMove(0L, ((screen.width - 470 * scale) / 2 + 95 * scale) * 2, ((screen.height - 252 * scale) / 2 + 121 * scale) * 2, 0, 0);
        host.tick();
        client.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 1);
        client.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 0);
        // The call button fills over 1.2 seconds of frames while Enter is held.
        client.keyboardHandler.keyPress(0L, 1, new KeyEvent(257, 0, 0));
        for (int i = 0; i < 60 && SpeciesData.state(me).specOrNull() == null; i++) {
            Thread.sleep(50);
            host.tick();
        }
        client.keyboardHandler.keyPress(0L, 0, new KeyEvent(257, 0, 0));
        assertEquals(Specialization.RANGER, SpeciesData.state(me).specOrNull());
        client.gui.setScreen(null);
        host.run("adventure spec clear Player");
        host.run("adventure level set Player 1");
    }

    /**
     * A sample of the waking screen, opened for a woken player, shows the sampled species and coat, and the wake held
     * on it for its two seconds sends nothing: the player keeps its own species.
     */
    @Test
    void aSampledWakingScreenShowsItsSpeciesAndAHeldWakeLeavesThePlayersOwn() throws InterruptedException {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer me = host.player();
        host.run("adventure level set Player 1");
        host.run("adventure species set Player goat");
        host.tick();
        client.gui.setScreen(new WakingScreen(null).sample(Species.HELLCAT, 1, false, Omen.STORM_BORN));
        // The pointer in the corner, away from the plates.
        client.mouseHandler.onMove(0L, 2, 2, 0, 0);
        host.tick();
        assertEquals(Species.HELLCAT, SpeciesLookClient.previewSpecies());
        assertEquals(1, SpeciesLookClient.previewCoat());
        client.keyboardHandler.keyPress(0L, 1, new KeyEvent(32, 0, 0));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(50);
            host.tick();
        }
        client.keyboardHandler.keyPress(0L, 0, new KeyEvent(32, 0, 0));
        host.tick();
        assertEquals(Species.GOAT, SpeciesData.species(me));
        client.gui.setScreen(null);
        host.run("adventure species reset Player");
    }
}
