/*
 * Drives one started client, through InGameLoader and a Host shared by every test, to check the
 * portals mod's client side. It covers key and payload handler registration, attacking and using
 * through a linked doorway, the planet world-type editor screens, the remote level streamed behind
 * a doorway, the client diagnostics command, world map panning and free-space coasting. Each test
 * runs server commands with host.run, feeds raw mouse and key events to the Minecraft client,
 * advances the game with host.tick, and reads results from server levels, client screens or
 * private fields. Tests place doorways at separate coordinates and put the shared player and
 * screen back afterwards, so one test's setup does not leak into another.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.melnevex.example.launch.InGameLoader;
import com.melnevex.portals.client.PlanetPresetScreen;
import com.melnevex.portals.client.PortalClient;
import com.melnevex.portals.client.PortalInteraction;
import com.melnevex.portals.client.PortalWorldRuntime;
import com.melnevex.portals.client.WorldMapScreen;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.space.system.SystemWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.PresetEditorManager;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Portals' client parts joined at a client start (mixins applied): its keys, a handler for each payload on the side it goes to, the view and clicks through a doorway. */
@ExtendWith(InGameLoader.class)
@InGameLoader.Client
class PortalsClientJobsTest {
    /**
     * Receives every line the host reports from the start onward; the registration test searches
     * it for the key-mapping message.
     */
    private static final List<String> LOG = new ArrayList<>();
    /**
     * Created once in start and stopped once in stop; every test uses its player, server, commands
     * and ticks.
     */
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // Starts the client side once for the whole class, sending the host's output into LOG.
        host = Host.start(Dist.CLIENT, LOG::add);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theMapKeysAreBoundAndSeamlessCrossingIsHandledOnBothSides() {
        // Key registration is seen only through the log text, and the whole log is the failure
        // message.
        assertTrue(LOG.stream().anyMatch(l -> l.startsWith("melnevex_portals: RegisterKeyMappingsEvent.mappings registered ")), LOG.toString());
        // Only channels in the portals namespace are checked; other mods' channels are left alone.
        var portals = PayloadRegistrar.CHANNELS.entrySet().stream().filter(e -> e.getKey().getNamespace().equals("melnevex_portals")).toList();
        for (var channel : portals) {
            var c = channel.getValue();
            // A channel marked toClient must carry a client handler and one marked toServer a
            // server handler; a channel with neither flag passes. The channel id is the failure
            // message.
            assertTrue((!c.toClient || c.clientHandler != null) && (!c.toServer || c.serverHandler != null), channel.getKey().toString());
        }
        // These two channels must have their handler whatever their direction flags say, so
        // seamless crossing stays covered even where the loop above would pass them.
        assertTrue(PayloadRegistrar.CHANNELS.get(Identifier.fromNamespaceAndPath("melnevex_portals", "seamless_handoff")).clientHandler != null);
        assertTrue(PayloadRegistrar.CHANNELS.get(Identifier.fromNamespaceAndPath("melnevex_portals", "seamless_cross")).serverHandler != null);
    }

    /** The player in game, no screen open, standing at the spot and looking south. */
    private static ServerPlayer standLookingSouth(double x, double z) {
        // Clearing the screen lets the mouse and key events below reach the game instead of a GUI.
        ServerPlayer me = host.player();
        Minecraft.getInstance().gui.setScreen(null);
        me.teleportTo(x, 64, z);
        // Yaw 0 faces south (toward +z) and pitch 0 looks level, so the aim runs straight along z.
        me.setYRot(0);
        me.setXRot(0);
        return me;
    }

    /** Aimed through a doorway, the attack key breaks the block the player sees behind it, not the one in front. */
    @Test
    void theAttackKeyBreaksABlockSeenThroughADoorway() {
        // The doorway and wall used here sit near x 500 to 520, apart from every other test's
        // structures.
        ServerPlayer me = standLookingSouth(500.5, 500.5);
        ServerLevel level = host.server().overworld();
        me.setGameMode(GameType.CREATIVE);
        // A doorway two blocks ahead opens twenty blocks east, in front of a stone wall.
        List<String> pair = host.run("hardhoofportals portal pair minecraft:overworld 520 64 500 south");
        // The reply's first line confirms the pair before anything depends on it.
        assertTrue(pair.getFirst().startsWith("Created linked portal pair "), pair.toString());
        // The wall spans x 518 to 522 and y 64 to 66 at z 501, so it covers wherever the aim
        // leaves the far doorway near x 520 at eye height.
        BlockPos.betweenClosed(new BlockPos(518, 64, 501), new BlockPos(522, 66, 501))
                .forEach(p -> level.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState()));
        // One tick lets the client see the new doorway and wall before its aim is read.
        host.tick();
        PortalInteraction.Target aimed = PortalInteraction.target();
        // A null aim fails here; z 501 means the aim ended on the wall behind the far doorway, not
        // on anything in front of the near one.
        assertTrue(aimed != null && aimed.pos().getZ() == 501, String.valueOf(aimed));
        // Button 0 pressed (action 1) then released (action 0) is one attack click; creative mode
        // breaks the block in a single hit.
        Minecraft.getInstance().mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 1);
        Minecraft.getInstance().mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 0);
        // The tick carries the break to the server before the block is read.
        host.tick();
        // Survival is restored before asserting, so a failure does not leave later tests in
        // creative.
        me.setGameMode(GameType.SURVIVAL);
        assertTrue(level.getBlockState(aimed.pos()).isAir(), level.getBlockState(aimed.pos()).toString());
    }

    /** Aimed through a doorway at a wall beyond the player's reach, the use key is left to this side: the stone in hand goes onto the block in front. */
    @Test
    void theUseKeyAimedThroughADoorwayAtAWallBeyondReachActsOnThisSide() {
        ServerPlayer me = standLookingSouth(700.5, 700.5);
        ServerLevel level = host.server().overworld();
        // A doorway two blocks ahead opens twenty blocks east, eight blocks before a stone wall; a stone stands behind the doorway here.
        host.run("hardhoofportals portal pair minecraft:overworld 720 64 700 south");
        // The wall stands at z 708, eight blocks past the far doorway, which puts it beyond reach
        // once the distance to the near doorway is added.
        BlockPos.betweenClosed(new BlockPos(718, 64, 708), new BlockPos(722, 66, 708))
                .forEach(p -> level.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState()));
        // This stone at z 704 lies behind the near doorway's plane on this side, so the use key
        // can act on it instead of the far wall.
        level.setBlockAndUpdate(new BlockPos(700, 65, 704), Blocks.STONE.defaultBlockState());
        // Stone in the main hand is the block the use key places.
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
        host.tick();
        // Button 1 is the use button, pressed then released.
        Minecraft.getInstance().mouseHandler.onButton(0L, new MouseButtonInfo(1, 0), 1);
        Minecraft.getInstance().mouseHandler.onButton(0L, new MouseButtonInfo(1, 0), 0);
        host.tick();
        // The hand is emptied before asserting so later tests start with nothing in it.
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Stone at z 703 is the face of the z 704 stone turned toward the player, showing the use
        // acted on this side.
        assertTrue(level.getBlockState(new BlockPos(700, 65, 703)).is(Blocks.STONE), level.getBlockState(new BlockPos(700, 65, 703)).toString());
    }

    /** From three blocks before a doorway, the use key places the stone in hand on a wall half a block past its far side: four blocks in all, within reach. */
    @Test
    void theUseKeyFromThreeBlocksBeforeADoorwayPlacesOnAWallJustPastItsFarSide() {
        ServerPlayer me = standLookingSouth(900.5, 900.5);
        ServerLevel level = host.server().overworld();
        // The doorway's plane stands at z 902.5; its partner opens twenty blocks east at z 900.5, before a wall at z 901.
        host.run("hardhoofportals portal pair minecraft:overworld 920 64 900 south");
        // This wall sits at z 901, half a block past the far doorway at z 900.5.
        BlockPos.betweenClosed(new BlockPos(918, 64, 901), new BlockPos(922, 66, 901))
                .forEach(p -> level.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState()));
        // Stepping back to z 899.5 puts the player three blocks before the doorway's plane, plus
        // the half block beyond it to the wall.
        me.teleportTo(900.5, 64, 899.5);
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
        host.tick();
        PortalInteraction.Target aimed = PortalInteraction.target();
        // z 901 shows the aim passed through the doorway and reached the wall rather than stopping
        // short.
        assertTrue(aimed != null && aimed.pos().getZ() == 901, String.valueOf(aimed));
        Minecraft.getInstance().mouseHandler.onButton(0L, new MouseButtonInfo(1, 0), 1);
        Minecraft.getInstance().mouseHandler.onButton(0L, new MouseButtonInfo(1, 0), 0);
        host.tick();
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The stone lands on the wall face the aim came from, the block north of the aimed one at
        // z 900.
        BlockPos placed = aimed.pos().north();
        assertTrue(level.getBlockState(placed).is(Blocks.STONE), level.getBlockState(placed).toString());
    }

    /** Aimed through a doorway at a pig just past its far side, within the entity reach left, the attack key strikes the pig, not the wall behind it. */
    @Test
    void theAttackKeyAimedThroughADoorwayAtAPigJustPastItsFarSideHurtsThePig() {
        ServerPlayer me = standLookingSouth(1100.5, 1100.5);
        ServerLevel level = host.server().overworld();
        me.setGameMode(GameType.CREATIVE);
        // The doorway's plane stands two blocks ahead; its partner opens twenty blocks east at z 1100.5 (the aim comes out
        // at x 1119.5), before a pig (its box from z 1100.65) and a wall at z 1102.
        String[] pair = host.run("hardhoofportals portal pair minecraft:overworld 1120 64 1100 south").getFirst().split(" ");
        // The wall at z 1102 stands behind the pig, so a miss would reach it instead.
        BlockPos.betweenClosed(new BlockPos(1118, 64, 1102), new BlockPos(1122, 66, 1102))
                .forEach(p -> level.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState()));
        Pig pig = new Pig(EntityTypes.PIG, level);
        // No gravity and no AI keep the pig where it is put while the click is processed.
        pig.setNoGravity(true);
        pig.setNoAi(true);
        // Centred at z 1101.1, its box starts at z 1100.65, just past the far doorway at z 1100.5.
        pig.setPos(1119.5, 65, 1101.1);
        level.addFreshEntity(pig);
        host.tick();
        Minecraft.getInstance().mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 1);
        Minecraft.getInstance().mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 0);
        host.tick();
        me.setGameMode(GameType.SURVIVAL);
        // The pig is discarded before asserting; its health stays readable on the object.
        pig.discard();
        // The doorway goes, so a later doorway made where the player stands is the only one there.
        host.run("hardhoofportals portal remove " + pair[4]);
        host.run("hardhoofportals portal remove " + pair[6]);
        // Lost health shows the attack struck the pig.
        assertTrue(pig.getHealth() < pig.getMaxHealth(), String.valueOf(pig.getHealth()));
        // The wall block still being stone shows the creative attack did not fall through to it.
        assertTrue(level.getBlockState(new BlockPos(1119, 65, 1102)).is(Blocks.STONE), level.getBlockState(new BlockPos(1119, 65, 1102)).toString());
    }

    /** The planet world types load, each with a planet generator; its Customize screen opens on that planet, and Done keeps it. */
    @Test
    void eachPlanetWorldTypeOpensItsCustomizeScreenOnItsPlanet() {
        // Each of the four planet world types is checked the same way.
        for (var type : List.of(PlanetWorlds.WORLD_TYPE, PlanetWorlds.TALL_WORLD_TYPE, PlanetWorlds.COMPACT_WORLD_TYPE,
                PlanetWorlds.DEEP_WORLD_TYPE)) {
            // A world type missing from the registry fails with its name.
            WorldDimensions dimensions = RegistryAccess.GLOBAL.get(type).orElseThrow(() -> new AssertionError(type + " did not load"))
                    .value().createWorldDimensions();
            // The overworld generator must be a planet generator; its settings are the reference
            // for the end check.
            PlanetChunkGenerator planet = assertInstanceOf(PlanetChunkGenerator.class, dimensions.overworld(), type.toString());
            // The parent screen starts from those dimensions, with seed 1, structures on and no
            // bonus chest.
            CreateWorldScreen parent = new CreateWorldScreen(new WorldCreationContext(new WorldOptions(1L, true, false),
                    dimensions, RegistryAccess.GLOBAL));
            // The Customize screen comes from the preset editor registered for this type and edits
            // the parent's settings.
            Screen customize = PresetEditorManager.get(type).createEditScreen(parent, parent.getUiState().getSettings());
            // Initialising at 480 by 320 lays out the widgets, giving the buttons the positions
            // clicked below.
            customize.init(480, 320);
            // Done is found by its message being exactly the standard Done text.
            AbstractWidget done = customize.children().stream().filter(c -> c instanceof AbstractWidget w
                    && w.getMessage().equals(CommonComponents.GUI_DONE)).map(AbstractWidget.class::cast).findFirst().orElseThrow();
            // The click lands one pixel inside the button's top-left corner, so it hits that
            // button.
            customize.mouseClicked(new MouseButtonEvent(done.getX() + 1, done.getY() + 1, new MouseButtonInfo(0, 0)), false);
            PlanetChunkGenerator kept = assertInstanceOf(PlanetChunkGenerator.class,
                    parent.getUiState().getSettings().selectedDimensions().overworld(), type.toString());
            // The kept generator's settings must equal the current settings of the one the world
            // type made.
            assertEquals(planet.settings().current(), kept.settings(), type.toString());
        }
    }

    /** In the planet editor a left click on a choice steps it forward and a right click steps it back. */
    @Test
    void aPlanetChoiceStepsOnALeftClickAndBackOnARightClick() {
        WorldDimensions dimensions = RegistryAccess.GLOBAL.get(PlanetWorlds.TALL_WORLD_TYPE).orElseThrow().value().createWorldDimensions();
        CreateWorldScreen parent = new CreateWorldScreen(new WorldCreationContext(new WorldOptions(1L, true, false),
                dimensions, RegistryAccess.GLOBAL));
        Screen customize = PresetEditorManager.get(PlanetWorlds.TALL_WORLD_TYPE).createEditScreen(parent, parent.getUiState().getSettings());
        customize.init(480, 320);
        // The first widget whose class is named PlanetChoice is the one stepped.
        AbstractWidget choice = customize.children().stream().filter(c -> c.getClass().getSimpleName().equals("PlanetChoice"))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow();
        String was = choice.getMessage().getString();
        customize.mouseClicked(new MouseButtonEvent(choice.getX() + 1, choice.getY() + 1, new MouseButtonInfo(0, 0)), false);
        // A left click must change the label.
        assertTrue(!choice.getMessage().getString().equals(was), was);
        customize.mouseClicked(new MouseButtonEvent(choice.getX() + 1, choice.getY() + 1, new MouseButtonInfo(1, 0)), false);
        // A right click must bring back the first label, so one step back undoes one step forward.
        assertEquals(was, choice.getMessage().getString());
    }

    /** A doorway by the player shows the far world: its chunks, a sheep there and a block placed later reach the client's remote level. */
    @Test
    void aBlockPlacedBehindADoorwayShowsInTheClientsRemoteLevel() {
        // The reply's second word is the new dimension's id, used for the key and the doorway
        // below.
        String far = host.run("hardhoofportals create farview void").getFirst().split(" ")[1];
        ResourceKey<net.minecraft.world.level.Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(far));
        ServerLevel farLevel = host.server().getLevel(key);
        // Flag 3 both notifies neighbours and sends the change to clients.
        farLevel.setBlock(new BlockPos(8, 65, 10), Blocks.STONE.defaultBlockState(), 3);
        Sheep sheep = new Sheep(EntityTypes.SHEEP, farLevel);
        sheep.setNoAi(true);
        sheep.setPos(9.5, 65, 11.5);
        farLevel.addFreshEntity(sheep);
        // The doorway's far side opens at 8 64 8 in the far world, facing north toward the stone
        // and sheep.
        List<String> pair = host.run("hardhoofportals portal pair " + far + " 8 64 8 north");
        assertTrue(pair.getFirst().startsWith("Created linked portal pair "), pair.toString());
        // Twenty ticks give the runtime time to stream the far chunks and entities to the client.
        for (int i = 0; i < 20; i++) host.tick();
        // A null context means the far world never reached the client; describeState is the
        // failure message.
        PortalWorldRuntime.Context remote = PortalClient.runtime().get(key);
        assertTrue(remote != null, PortalClient.runtime().describeState());
        assertTrue(remote.level.getBlockState(new BlockPos(8, 65, 10)).is(Blocks.STONE), PortalClient.runtime().describeState());
        // The sheep must exist on the client's remote level under the same id the server gave it.
        assertInstanceOf(Sheep.class, remote.level.getEntity(sheep.getId()));
        // Glowstone placed after the first sync checks that later changes also stream, within two
        // ticks.
        farLevel.setBlock(new BlockPos(8, 65, 9), Blocks.GLOWSTONE.defaultBlockState(), 3);
        for (int i = 0; i < 2; i++) host.tick();
        assertTrue(remote.level.getBlockState(new BlockPos(8, 65, 9)).is(Blocks.GLOWSTONE), PortalClient.runtime().describeState());
    }

    /** A fresh create-world screen offers the planet types with Normal, opens on the Planet, and its Customize opens the planet editor. */
    @Test
    void theCreateWorldScreenPicksThePlanetAndItsCustomizeOpensThePlanetEditor() {
        Minecraft client = Minecraft.getInstance();
        // The callback is empty; only the screen that opens is checked.
        CreateWorldScreen.openFresh(client, () -> { });
        CreateWorldScreen screen = assertInstanceOf(CreateWorldScreen.class, client.gui.screen());
        // Exactly five normal presets are offered; the list itself is the failure message.
        assertEquals(5, screen.getUiState().getNormalPresetList().size(), screen.getUiState().getNormalPresetList().toString());
        assertTrue(screen.getUiState().getWorldType().preset().is(PlanetWorlds.WORLD_TYPE), screen.getUiState().getWorldType().toString());
        // The Customize button is found by its translated label.
        AbstractWidget customize = screen.children().stream().filter(c -> c instanceof AbstractWidget w
                && w.getMessage().getString().equals(Component.translatable("selectWorld.customizeType").getString())).map(AbstractWidget.class::cast).findFirst().orElseThrow();
        screen.mouseClicked(new MouseButtonEvent(customize.getX() + 1, customize.getY() + 1, new MouseButtonInfo(0, 0)), false);
        assertInstanceOf(PlanetPresetScreen.class, client.gui.screen());
        // Closing the screen keeps later tests from clicking into it.
        client.gui.setScreen(null);
    }

    /** The client command typed by the player prints the portal client's diagnostics in the client's chat, not on the server. */
    @Test
    void theClientDiagnosticsCommandPrintsThePortalClientsReportInTheChat() throws ReflectiveOperationException {
        Minecraft client = Minecraft.getInstance();
        // The command is sent from the client connection, so the client command answers it.
        client.getConnection().sendCommand("hardhoofportalsclient diag");
        // The chat's private message list is read by reflection.
        var messages = net.minecraft.client.gui.components.ChatComponent.class.getDeclaredField("messages");
        messages.setAccessible(true);
        List<?> chat = (List<?>) messages.get(client.gui.hud.getChat());
        // Each chat line is read as a Component; one must start with Active view.
        assertTrue(chat.stream().anyMatch(line -> ((Component) line).getString().startsWith("Active view: ")), chat.toString());
    }

    /** On a planet the map key opens the world map, and the pointer moved with the left button held pans it by its travel over the map's scale. */
    @Test
    void theWorldMapDraggedWithTheLeftButtonPans() throws ReflectiveOperationException {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer me = host.player();
        ServerLevel home = me.level();
        // Position and level are kept so the player can be put back at the end.
        Vec3 was = me.position();
        client.gui.setScreen(null);
        // The reply is split on spaces and colons; words 1 and 2 rejoin as the new planet's id for
        // the visit.
        String[] made = host.run("hardhoofportals planet dragged 16").getFirst().split("[ :]");
        host.run("hardhoofportals visit " + made[1] + ":" + made[2]);
        host.tick();
        // The world map key, at its default.
        client.keyboardHandler.keyPress(0L, 1, new KeyEvent(77, 0, 0));
        client.keyboardHandler.keyPress(0L, 0, new KeyEvent(77, 0, 0));
        host.tick();
        WorldMapScreen map = assertInstanceOf(WorldMapScreen.class, client.gui.screen());
        // Scale and centre are private fields of the map screen, read by reflection.
        Field scale = WorldMapScreen.class.getDeclaredField("scale");
        Field centerX = WorldMapScreen.class.getDeclaredField("centerX");
        Field centerZ = WorldMapScreen.class.getDeclaredField("centerZ");
        for (Field f : List.of(scale, centerX, centerZ)) f.setAccessible(true);
        // The frame after the server's map arrives fits the planet in the view.
        for (int i = 0; i < 100 && scale.getDouble(map) < 0; i++) host.tick();
        double s = scale.getDouble(map);
        double x = centerX.getDouble(map);
        double z = centerZ.getDouble(map);
        assertTrue(s > 0, "no map fitted");
        // Pressed at the map's middle, moved 40 window pixels right and 20 down (GUI scale 2), let go.
        client.mouseHandler.onMove(0L, 400, 240, 0, 0);
        client.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 1);
        client.mouseHandler.onMove(0L, 440, 260, 0, 0);
        client.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 0);
        // The centre moves against the drag by the GUI pixels over the scale: with s at 2, 20
        // pixels moves x back by 10.
        assertEquals(x - 20 / s, centerX.getDouble(map), 1e-9);
        assertEquals(z - 10 / s, centerZ.getDouble(map), 1e-9);
        client.gui.setScreen(null);
        // The player goes back to the saved level and position before the next test.
        me.teleportTo(home, was.x, was.y, was.z, Set.of(), 0.0F, 0.0F, false);
        host.tick();
    }

    /** Departed into free space, the client coasts its player through the star system's field: with nothing pressed, it gains the pull and the position it sends moves the server's player. */
    @Test
    void inFreeSpaceTheClientCoastsItsPlayerThroughTheField() {
        ServerPlayer me = host.player();
        ServerLevel home = me.level();
        Vec3 was = me.position();
        Minecraft.getInstance().gui.setScreen(null);
        host.run("hardhoofportals planet drift 64");
        // The home body is the first planet made in this start.
        host.run("hardhoofportals visit " + SystemWorld.home(host.server()).anchor().source());
        host.tick();
        // The player leaves the body into free space here.
        List<String> departed = host.run("hardhoofportals space depart");
        // This position is the start of the coast.
        Vec3 out = me.position();
        // Four ticks pass with no input, so any motion comes from the field alone.
        for (int i = 0; i < 4; i++) host.tick();
        LocalPlayer local = Minecraft.getInstance().player;
        // Velocity and both positions are read before the player is teleported home.
        Vec3 pull = local.getDeltaMovement();
        Vec3 sent = local.position();
        Vec3 now = me.position();
        // The player is sent home before asserting, so a failure does not leave later tests in
        // free space.
        me.teleportTo(home, was.x, was.y, was.z, Set.of(), 0.0F, 0.0F, false);
        host.tick();
        assertTrue(departed.getFirst().startsWith("command.melnevex_portals.space.depart("), departed.toString());
        // Nonzero velocity shows the field's pull was applied with nothing pressed.
        assertTrue(pull.lengthSqr() > 0, pull.toString());
        // The server player moved more than a thousandth of a block from where the departure left
        // it.
        assertTrue(now.distanceTo(out) > 1e-3, out + " -> " + now);
        // The server player's position equals the client's exactly, showing the server took the
        // position the client sent.
        assertEquals(sent, now);
    }
}
