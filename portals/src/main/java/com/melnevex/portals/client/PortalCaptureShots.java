/*
 * Stages screenshots for the capture tool: the planet Customize screen reached from the Create
 * World screen, and world map screens filled with generated terrain, places, player markers,
 * offers and a team roster. When capture is enabled, register hooks screen initialisation to
 * remember each Create World screen and switch it to its World tab. It also registers named shots
 * that build their screens through customize or worldMap. customize depends on shared static
 * state, so a Create World screen must have been initialised first, as the first shot does.
 */
package com.melnevex.portals.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.team.TeamClient;
import com.melnevex.core.team.TeamColors;
import com.melnevex.core.team.TeamPayloads;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.TeamService;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.map.WorldMapPayloads;
import com.melnevex.portals.map.WorldMapService;
import com.melnevex.portals.map.WorldPlaces;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.PresetEditorManager;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Staged screenshots of the planet system: the real planet Customize screen,
 * and real WorldMapScreens over a held map and a staged roster.
 */
final class PortalCaptureShots {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static CreateWorldScreen created;

    private PortalCaptureShots() {
    }

    static void register() {
        // Nothing is hooked or registered unless capture is enabled, so normal play is unaffected.
        if (!ScreenCapture.ENABLED) return;
        // Fires for every Create World screen initialisation, not only capture ones, and each one
        // replaces the remembered screen.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post event) -> {
            Screen current = event.getScreen();
            if (current instanceof CreateWorldScreen screen) {
                created = screen;
                worldTab(screen);
            }
        });

        // Opening a fresh Create World screen triggers the init listener above, which stores it in
        // created; the customize shots read that field.
        ScreenCapture.registerWhole("planet_1_create_world", player -> {
            CreateWorldScreen.openFresh(Minecraft.getInstance(), () -> { });
            return Minecraft.getInstance().gui.screen();
        });
        ScreenCapture.registerWhole("planet_2_customize", player -> customize());
        ScreenCapture.registerWhole("planet_3_customize_archipelago", player -> {
            Screen screen = customize();
            // The Archipelago style is applied only when the editor really returned the planet
            // preset screen; otherwise the screen is captured unchanged.
            if (screen instanceof PlanetPresetScreen customize) customize.demo(PlanetPresetScreen.Style.ARCHIPELAGO);
            return screen;
        });
        ScreenCapture.registerWhole("planet_4_world_map", PortalCaptureShots::worldMap);
        ScreenCapture.registerWhole("planet_5_world_map_mark", player -> {
            WorldMapScreen screen = worldMap(player);
            screen.demoNaming("New Hoofton");
            return screen;
        });
        ScreenCapture.registerWhole("planet_6_waypoints", player -> {
            WorldMapScreen screen = worldMap(player);
            // The filter is set through a static call before the panel opens, and -1 here
            // contrasts with the team id passed in the team shot below.
            WaypointPanel.demoFilter(-1);
            screen.demoPanel(WorldMapScreen.Tab.WAYPOINTS, 1);
            return screen;
        });
        ScreenCapture.registerWhole("planet_6b_waypoints_send", player -> {
            WorldMapScreen screen = worldMap(player);
            screen.demoPanel(WorldMapScreen.Tab.WAYPOINTS, 1);
            screen.waypointPanel().demoSend(java.util.List.of(1), java.util.List.of("Billy"));
            return screen;
        });
        ScreenCapture.registerWhole("planet_6c_waypoints_team", player -> {
            WorldMapScreen screen = worldMap(player);
            WaypointPanel.demoFilter(TEAM_GOATS);
            // The second argument is 5 here and 1 in the other waypoint shots; 5 matches the id of
            // the team place staged for TEAM_GOATS in worldMap.
            screen.demoPanel(WorldMapScreen.Tab.WAYPOINTS, 5);
            return screen;
        });
        ScreenCapture.registerWhole("planet_7_teams", player -> {
            WorldMapScreen screen = worldMap(player);
            screen.demoPanel(WorldMapScreen.Tab.TEAMS, -1);
            return screen;
        });
        ScreenCapture.registerWhole("planet_7b_team_leader", player -> {
            WorldMapScreen screen = worldMap(player);
            screen.demoPanel(WorldMapScreen.Tab.TEAMS, -1);
            // Passes the led team with one stubbed member's UUID and another member's name; the
            // guest shot below passes null and an empty string instead.
            screen.teamsPanel().demoTeam(TEAM_GOATS, BILLY, "Nan");
            return screen;
        });
        ScreenCapture.registerWhole("planet_7c_team_guest", player -> {
            WorldMapScreen screen = worldMap(player);
            screen.demoPanel(WorldMapScreen.Tab.TEAMS, -1);
            screen.teamsPanel().demoTeam(TEAM_TRADERS, null, "");
            return screen;
        });
        ScreenCapture.registerWhole("planet_7d_team_create", player -> {
            WorldMapScreen screen = worldMap(player);
            screen.demoPanel(WorldMapScreen.Tab.TEAMS, -1);
            // The new team's colour comes from palette entry 9, so the shot changes if the palette
            // order changes.
            screen.teamsPanel().demoCreate("Hill Runners", TeamColors.PALETTE.get(9).rgb());
            return screen;
        });
        // Chat lines are suppliers, so the components are built when the shot runs; the offer uses
        // id 7, which matches the staged Ram's Rest place.
        ScreenCapture.registerChat("planet_8_team_chat", java.util.List.of(
                (Supplier<Component>) () -> TeamService.invitation("Kid Traders", 0xFFE14D, "Nan", TeamRole.GUEST),
                (Supplier<Component>) () -> WorldMapService.offerLine(7, "Billy", "Ram's Rest",
                        Component.translatable("melnevex_portals.world_map.chat.at", 812, -44))));
    }

    // Stubbed teams; the local player leads the first one.
    private static final int TEAM_GOATS = 1;
    private static final int TEAM_TRADERS = 2;
    private static final int TEAM_QUIET = 3;
    /**
     * Fixed UUIDs let the roster, places and player markers refer to the same stubbed members
     * across shots.
     */
    private static final UUID BILLY = UUID.fromString("00000000-0000-0000-0000-00000000cafe");
    private static final UUID NAN = UUID.fromString("00000000-0000-0000-0000-00000000beef");
    private static final UUID KID = UUID.fromString("00000000-0000-0000-0000-00000000f00d");

    /**
     * Builds a roster of three teams in which the local player is leader of the first, guest of
     * the second and member of the third, which is also the only one built with the boolean flag
     * set to true. It adds one pending invite whose last value is 9 * 60 = 540.
     */
    private static TeamPayloads.View teams(Player player) {
        UUID me = player.getUUID();
        String myName = player.getName().getString();
        TeamPayloads.TeamView goats = new TeamPayloads.TeamView(TEAM_GOATS, "Iron Goats", 0x5FB8FF,
                TeamRole.LEADER, false, java.util.List.of(
                        new TeamPayloads.MemberView(me, myName, TeamRole.LEADER, true),
                        new TeamPayloads.MemberView(BILLY, "Billy", TeamRole.INVITER, true),
                        new TeamPayloads.MemberView(NAN, "Nan", TeamRole.MEMBER, false),
                        new TeamPayloads.MemberView(KID, "Kid", TeamRole.GUEST, true)));
        TeamPayloads.TeamView traders = new TeamPayloads.TeamView(TEAM_TRADERS, "Kid Traders", 0xFFE14D,
                TeamRole.GUEST, false, java.util.List.of(
                        new TeamPayloads.MemberView(KID, "Kid", TeamRole.LEADER, true),
                        new TeamPayloads.MemberView(me, myName, TeamRole.GUEST, true)));
        TeamPayloads.TeamView quiet = new TeamPayloads.TeamView(TEAM_QUIET, "Quiet Hill", 0xB78CFF,
                TeamRole.MEMBER, true, java.util.List.of(
                        new TeamPayloads.MemberView(NAN, "Nan", TeamRole.LEADER, false),
                        new TeamPayloads.MemberView(me, myName, TeamRole.MEMBER, true)));
        return new TeamPayloads.View(java.util.List.of(goats, traders, quiet),
                java.util.List.of(new TeamPayloads.InviteView(9, "Ram Riders of the North", 0xFF7A2C,
                        "Billy", TeamRole.MEMBER, 9 * 60)));
    }

    /**
     * Selects the World tab, then logs the world type and whether the
     * Customize button is active.
     */
    private static void worldTab(CreateWorldScreen screen) {
        try {
            // The tab bar is a private field, so it is reached by reflection by name; a renamed
            // field ends up in the catch below.
            Field field = CreateWorldScreen.class.getDeclaredField("tabNavigationBar");
            field.setAccessible(true);
            Object bar = field.get(screen);
            // Index 1 selects the second tab, the World tab according to the method's comment.
            bar.getClass().getMethod("selectTab", int.class, boolean.class).invoke(bar, 1, false);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.warn("Capture: could not open the World tab", exception);
        }
        Component customize = Component.translatable("selectWorld.customizeType");
        // The Customize button is found by comparing each widget's label with the translatable
        // component, and a line is logged for every match.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage().equals(customize)) {
                LOGGER.info("Capture: world type {}, Customize button active: {}",
                        screen.getUiState().getWorldType().describePreset().getString(), widget.active);
            }
        }
    }

    private static Screen customize() {
        // created is set only by the init listener, so this fails if no Create World screen has
        // been initialised in this session.
        if (created == null) throw new IllegalStateException("the Create World screen never opened");
        PresetEditor editor = PresetEditorManager.get(PlanetWorlds.WORLD_TYPE);
        if (editor == null) throw new IllegalStateException("no Customize screen is registered for the planet");
        // The editor registered for the planet world type builds its screen with the remembered
        // screen as parent and that screen's current settings.
        return editor.createEditScreen(created, created.getUiState().getSettings());
    }

    private static WorldMapScreen worldMap(Player player) {
        // A fixed seed keeps the rendered terrain and arrival point the same on every capture.
        PlanetSettings settings = PlanetPresetScreen.DEFAULT
                .withSeed(PlanetWorlds.terrainSeed(20260924L, 0L));
        PlanetModel model = new PlanetModel(settings);
        PlanetMap map = PlanetMap.render(model, 512);
        // Indices 0 and 2 of the arrival point are used as the two map coordinates; index 1 is
        // skipped. Every place, marker and offer is an offset from it, so with arrival (0, y, 0)
        // the first place sits at (90, -40).
        int[] spawn = model.arrival();
        Identifier dimension = player.level().dimension().identifier();

        UUID me = player.getUUID();
        String myName = player.getName().getString();
        // Covers each place kind: private and public places owned by the player or another member,
        // and team places for each of the three staged teams. Only place 3 carries a non-empty
        // final string.
        java.util.List<WorldMapPayloads.Place> places = java.util.List.of(
                new WorldMapPayloads.Place(1, "Hoofton", spawn[0] + 90, spawn[2] - 40,
                        me, myName, WorldPlaces.Kind.PRIVATE, 0, ""),
                new WorldMapPayloads.Place(2, "Port Kid", spawn[0] - 300, spawn[2] + 220,
                        BILLY, "Billy", WorldPlaces.Kind.PUBLIC, 0, ""),
                new WorldMapPayloads.Place(3, "Ram's Rest", spawn[0] + 700, spawn[2] + 500,
                        me, myName, WorldPlaces.Kind.PRIVATE, 0, "Billy"),
                new WorldMapPayloads.Place(4, "Salt Market", spawn[0] + 160, spawn[2] + 120,
                        me, myName, WorldPlaces.Kind.PUBLIC, 0, ""),
                new WorldMapPayloads.Place(5, "Goat Camp", spawn[0] - 120, spawn[2] - 150,
                        BILLY, "Billy", WorldPlaces.Kind.TEAM, TEAM_GOATS, ""),
                new WorldMapPayloads.Place(6, "Ore Seam", spawn[0] + 40, spawn[2] + 260,
                        KID, "Kid", WorldPlaces.Kind.TEAM, TEAM_TRADERS, ""),
                new WorldMapPayloads.Place(7, "Old Fort", spawn[0] - 420, spawn[2] - 60,
                        NAN, "Nan", WorldPlaces.Kind.TEAM, TEAM_QUIET, ""));
        // Both markers use TEAM_GOATS and the same 0x5FB8FF colour as that team in the roster.
        java.util.List<WorldMapPayloads.Marker> players = java.util.List.of(
                new WorldMapPayloads.Marker(BILLY, "Billy", spawn[0] - 280, spawn[2] + 240,
                        90F, TEAM_GOATS, 0x5FB8FF),
                new WorldMapPayloads.Marker(KID, "Kid", spawn[0] + 220, spawn[2] + 60,
                        200F, TEAM_GOATS, 0x5FB8FF));
        // The single offer is in the player's current dimension with id 11, distinct from the
        // place ids.
        java.util.List<WorldMapPayloads.Offer> offers = java.util.List.of(
                new WorldMapPayloads.Offer(11, dimension, "Mushroom Isle",
                        spawn[0] + 900, spawn[2] - 700, "Nan"));

        // Map data and roster are pushed into client state before the screen is constructed, so
        // the new screen starts with the staged data.
        WorldMapClient.show(dimension,
                new WorldMapClient.Held(dimension, 1L, map, spawn[0], spawn[2], true),
                places, players, offers);
        TeamClient.showForCapture(teams(player), null);
        WorldMapScreen screen = new WorldMapScreen();
        // Starts with no tab open and centred on the arrival point; shots open a panel afterwards
        // when they need one.
        screen.demoPanel(WorldMapScreen.Tab.NONE, -1);
        screen.demoCenter(spawn[0], spawn[2]);
        return screen;
    }
}
