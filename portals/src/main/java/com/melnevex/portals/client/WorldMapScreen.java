/*
 * A full-screen client map of one dimension. It asks the server for the planet map when opened and
 * again every HEARTBEAT ticks, pans and zooms a camera over a planet that repeats in both
 * directions, and draws the chosen data layer, weather veil, water, claims, grid, labels, pins and
 * player arrows over it. Each frame, extractRenderState rebuilds widgets when flagged or when team
 * or place versions change, uploads a new base texture when the held map key changes, fits the
 * scale once, and then draws the map body, the plates, the bars, the open panel and the tooltip,
 * in that order. Layer, weather and water overlays are built on background executors and shown by
 * a later frame once done, and finished layer overlays go into a small static LRU cache. The open
 * tab, the layer and its variants are static, so they carry over to the next map screen.
 */
package com.melnevex.portals.client;

import com.melnevex.core.client.team.TeamClient;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiEye;
import com.melnevex.core.client.ui.UiTooltip;
import com.melnevex.core.team.TeamPayloads;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.portals.client.map.ClaimsClient;
import com.melnevex.portals.client.map.ClaimsView;
import com.melnevex.portals.client.map.GuiPaint;
import com.melnevex.portals.client.map.LayerPainter;
import com.melnevex.portals.client.map.LayerRail;
import com.melnevex.portals.client.map.Legend;
import com.melnevex.portals.client.map.MapLayer;
import com.melnevex.portals.client.map.MapView;
import com.melnevex.portals.client.map.OverlayTexture;
import com.melnevex.portals.client.map.Overlays;
import com.melnevex.portals.client.map.Readout;
import com.melnevex.portals.client.map.TectonicView;
import com.melnevex.portals.client.map.WaterView;
import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.client.space.starmap.StarMap;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.map.MapClaims;
import com.melnevex.portals.map.MapWeather;
import com.melnevex.portals.map.WaterMap;
import com.melnevex.portals.map.WorldMapPayloads;
import com.melnevex.portals.map.WorldPlaces;
import com.melnevex.portals.water.WaterClientState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The world map: pans and zooms the texture of one planet, draws the selected layer over it with
 * markers for waypoints, players and spawn, and hosts the waypoint and team panels.
 */
public final class WorldMapScreen extends Screen {
    /**
     * Pixel height of the top bar; the map area starts directly below it.
     */
    private static final int HEADER = 22;
    /**
     * Pixel height of the bottom bar; the map area ends directly above it, and the footer buttons
     * sit 5 px below its top edge.
     */
    private static final int FOOTER = 28;
    /**
     * Ticks between repeat map requests sent from tick().
     */
    private static final int HEARTBEAT = 100;

    /**
     * Which side panel is open; NONE gives the map the whole screen width, because panelW() then
     * returns 0.
     */
    enum Tab { NONE, WAYPOINTS, TEAMS }

    /**
     * Static, so the open tab survives closing and reopening the screen.
     */
    private static Tab open = Tab.NONE;
    /**
     * Static like the tab; pickLayer and demoLayer change it, and variant() combines it with the
     * two static switches below it.
     */
    private static MapLayer layer = MapLayer.TERRAIN;
    /** Climate layer shows rainfall instead of temperature. */
    private static boolean rainfall;
    /** Tectonics layer shows its terrain variant. */
    private static boolean tectonicTerrain;
    /** Whether a clicked tectonic point is pinned in the readout. */
    private boolean tectonicSelected;
    /** Block position of the pinned tectonic click. */
    private double tectonicX, tectonicZ;
    /** Map cell of the tectonic readout. */
    private int tectonicI, tectonicJ;

    /** Small LRU cache of built layer overlays. */
    private static final Map<Overlays.Key, int[]> BUILT = new LinkedHashMap<>(8, 0.75f, true) {
        // Runs after each put. Returning true once the size passes four evicts the least recently
        // accessed entry, because the third constructor argument orders entries by access, so a
        // get also counts as a use.
        @Override protected boolean removeEldestEntry(Map.Entry<Overlays.Key, int[]> eldest) {
            return size() > 4;
        }
    };

    /**
     * Base planet texture, replaced in extractRenderState whenever the held map key differs from
     * shownKey, and closed in removed().
     */
    private final PlanetMapTexture texture = new PlanetMapTexture("world_map");
    /**
     * Fixed at construction, so every lookup keeps using this dimension even if the player changes
     * dimension while the screen is open.
     */
    private final Identifier dimension;
    private final WaypointPanel waypoints = new WaypointPanel(this);
    private final TeamsPanel teams = new TeamsPanel(this);
    /**
     * Held-map key last uploaded to texture; starts at 0, so the first held map with a non-zero
     * key is uploaded.
     */
    private long shownKey;

    // Camera: scale is screen pixels per block; below zero until the first fit.
    private double centerX;
    private double centerZ;
    /**
     * The first frame with a map replaces the -1 with 95% of the whole-planet fit, clamped;
     * mouseDragged ignores drags while scale is not positive.
     */
    private double scale = -1.0;

    // Drag.
    private boolean dragging;
    /**
     * Screen position of the left-button press, compared on release to tell a click from a drag.
     */
    private double pressX, pressY;

    /**
     * Counts screen ticks for the heartbeat request; it is never reset.
     */
    private int ticks;
    /**
     * Unwrapped block position of the mark drawn while naming; a new waypoint is saved at its
     * floored value.
     */
    private double markX, markZ;
    /** Id of the waypoint being renamed, or -1 when naming a new one. */
    private int renaming = -1;
    /**
     * Non-null only while the naming box is open; it also hides the cursor coordinates, the hover
     * tooltip, the readout and the footer line.
     */
    private @Nullable EditBox naming;
    /**
     * Text used to open the naming box on the next init; init consumes it once and clears it.
     */
    private @Nullable String demoName;
    /**
     * Waypoint id drawn with blinking brackets; -1 means none.
     */
    private int selected = -1;

    /** Rebuild the widgets on the next frame. */
    private boolean relayout;

    /** Versions the widgets were last built for; a change forces a rebuild. */
    private int seenTeams = -1;
    /**
     * Compared each frame with WorldMapClient.version() to trigger a widget rebuild.
     */
    private int seenPlaces = -1;

    /**
     * Cleared at the start of each frame and set by tip() while drawing; the last call in a frame
     * wins, and the lines are drawn last, above everything else.
     */
    private @Nullable List<Component> tipLines;
    private int tipAccent;

    /**
     * Layer overlay texture, keyed by Overlays.Key and fed either from BUILT or from the
     * background build.
     */
    private final OverlayTexture overlay = new OverlayTexture("world_map_layer", false);
    private final OverlayTexture waterTexture = new OverlayTexture("world_map_water", false);
    /**
     * Key of the water build that is running or was last started; keepWater compares it so the
     * same build is not started twice.
     */
    private @Nullable WaterKey waterBuildingKey;
    private @Nullable CompletableFuture<int[]> waterBuilding;

    /**
     * A record, so two keys are equal when both maps compare equal; a new atlas or a new live map
     * gives a new key and a new water texture.
     */
    private record WaterKey(WaterMap atlas, @Nullable WaterMap live) {}

    /**
     * Receives one screen position per visible copy of a point from atEveryCopy.
     */
    private interface PointOut { void at(int screenX, int screenY); }

    /**
     * Weather veil texture, keyed by the decoded MapWeather object itself.
     */
    private final OverlayTexture veil = new OverlayTexture("world_map_weather", true);
    private final LayerPainter painter = new LayerPainter();
    /**
     * Background layer-overlay build and the key it was started for; both are cleared once its
     * result is collected.
     */
    private @Nullable CompletableFuture<int[]> building;
    private Overlays.@Nullable Key buildingKey;
    /**
     * Background veil build; its key is compared by reference with the current decoded weather.
     */
    private @Nullable CompletableFuture<int[]> veiling;
    private @Nullable Object veilingKey;
    /**
     * Size the running veil build was started with, passed to veil.show when it finishes.
     */
    private int veilW, veilH;
    /**
     * Payload object that decoded came from, compared by reference so each payload is decoded only
     * once.
     */
    private WorldMapPayloads.@Nullable Weather decodedFrom;
    private @Nullable MapWeather decoded;
    /**
     * Readout lines for the current frame; cleared before drawMap sets them and read by
     * drawLayerPlates afterwards.
     */
    private @Nullable List<Readout.Line> readout;
    /**
     * Whether the last init added the star map button; it moves the cursor coordinates one tab
     * width further left.
     */
    private boolean starMapButton;

    public WorldMapScreen() {
        super(Component.translatable("melnevex_portals.world_map.title"));
        LocalPlayer player = Minecraft.getInstance().player;
        // Falls back to the overworld id when there is no player, so dimension is never null.
        dimension = player != null ? player.level().dimension().identifier()
                : Identifier.withDefaultNamespace("overworld");
        // Without a player the camera starts at block 0, 0.
        if (player != null) {
            centerX = player.getX();
            centerZ = player.getZ();
        }
        // Tell the server which map we already hold so it can skip resending it.
        WorldMapClient.Held held = WorldMapClient.map(dimension);
        // A held key of 0 is sent when no map for this dimension is held yet.
        ClientPacketDistributor.sendToServer(
                new WorldMapPayloads.Request(true, held != null ? held.key() : 0L));
    }

    /**
     * Prefixes every key with the world map namespace, so tr("center") resolves to
     * "melnevex_portals.world_map.center".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("melnevex_portals.world_map." + key, args);
    }

    /** Accessors for the {@code MapPanel} subclasses. */
    Font font() {
        return font;
    }

    <T extends GuiEventListener & Renderable & NarratableEntry> T widget(T widget) {
        // Widgets added here last only until the next rebuildWidgets, which clears the list and
        // runs init again.
        return (T) addRenderableWidget(widget);
    }

    void relayout() {
        // Only sets a flag; the rebuild happens at the start of the next extractRenderState.
        relayout = true;
    }

    void focus(GuiEventListener widget) {
        setFocused(widget);
    }

    /**
     * Only takes effect for the current frame, because extractRenderState clears tipLines before
     * drawing.
     */
    void tip(List<Component> lines, int accent) {
        tipLines = lines;
        tipAccent = accent;
    }

    Identifier dimension() {
        return dimension;
    }

    @Nullable UUID me() {
        // Null when no player exists, which makes placeLines treat no place as the viewer's own.
        return minecraft.player != null ? minecraft.player.getUUID() : null;
    }

    int selected() {
        return selected;
    }

    void select(int id) {
        // A rebuild is requested only when the id actually changes, so picking the selected pin
        // again does not rebuild the widgets.
        if (selected != id) relayout();
        selected = id;
    }

    private void pick(WorldMapPayloads.Place pin) {
        // Selects the pin and lets the waypoint panel switch to the section for that pin's kind.
        select(pin.id());
        waypoints.showKindOf(pin);
    }

    void centreOn(double x, double z) {
        // Not wrapped or clamped; drawing wraps through atEveryCopy and Math.floorMod, so any
        // block coordinate works as a centre.
        centerX = x;
        centerZ = z;
    }

    static Set<Integer> hiddenTeams() {
        // Ids of every team the client view marks hidden; rebuilt on each call, and shownPlaces
        // calls it again every frame and on every hit test.
        return TeamClient.view().teams().stream()
                .filter(TeamPayloads.TeamView::hidden)
                .map(TeamPayloads.TeamView::id)
                .collect(Collectors.toSet());
    }

    /** The team's colour, or a neutral shade when the team is unknown. */
    static int teamColor(int id) {
        // The fallback has no alpha byte; placeColor ORs full alpha into any team colour.
        return TeamClient.team(id).map(TeamPayloads.TeamView::color).orElse(0x8A7F70);
    }

    /** Distance from the player to the place, taking the shortest way around the wrapping map. */
    int distanceTo(WorldMapPayloads.Place place) {
        // Returns 0 when there is no player.
        LocalPlayer me = minecraft.player;
        if (me == null) return 0;
        WorldMapClient.Held held = held();
        // Measures to the centre of the place's block.
        double dx = place.x() + 0.5 - me.getX();
        double dz = place.z() + 0.5 - me.getZ();
        if (held != null && held.map() != null) {
            // Wraps each axis into the range -half to +half of the planet. Example: blocksX 1000
            // and dx 900 give floorMod(900 + 500, 1000) - 500 = -100, so the place is 100 blocks
            // the other way around.
            dx = Math.floorMod(Math.round(dx) + held.map().blocksX / 2, held.map().blocksX) - held.map().blocksX / 2;
            dz = Math.floorMod(Math.round(dz) + held.map().blocksZ / 2, held.map().blocksZ) - held.map().blocksZ / 2;
        }
        // Without a held map, the plain straight-line distance is returned.
        return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
    }

    @Override
    protected void init() {
        // Recording the versions here means extractRenderState rebuilds again only after a later
        // change.
        seenTeams = TeamClient.version();
        seenPlaces = WorldMapClient.version();
        // Footer buttons start 5 px below the footer's top edge, and each next x adds the previous
        // width plus a 6 px gap.
        int y = height - FOOTER + 5;
        int x = 8;
        addRenderableWidget(new UiButton(x, y, 70, 18, tr("center"), UiButton.Style.SECONDARY, () -> -19687, this::centerOnMe));
        x += 76;
        addRenderableWidget(new UiButton(x, y, 40, 18, tr("origin"), UiButton.Style.SECONDARY, () -> -19687, () -> centreOn(0, 0)));
        x += 46;
        addRenderableWidget(new UiButton(x, y, 100, 18, tr("mark_here"), UiButton.Style.SECONDARY, () -> -19687,
                () -> { LocalPlayer player = minecraft.player; if (player != null) startNaming(player.getX(), player.getZ(), -1, ""); }));
        x += 106;
        // Zooming out by 2/3 and in by 1.5 undo each other, unless clampScale cut one of the steps
        // short.
        addRenderableWidget(new UiButton(x, y, 18, 18, Component.literal("-"), UiButton.Style.SECONDARY, () -> -19687, () -> zoom(2.0 / 3.0)));
        addRenderableWidget(new UiButton(x + 22, y, 18, 18, Component.literal("+"), UiButton.Style.SECONDARY, () -> -19687, () -> zoom(1.5)));

        int tabW = 62;
        // Tabs are right-aligned in the header: teams at the far right, waypoints one tab width
        // plus 4 px to its left, and the star map further left again.
        int tabX = width - 6 - tabW;
        addRenderableWidget(new UiButton(tabX, 3, tabW, 16, tr("tab.teams"), UiButton.Style.SECONDARY, () -> -19687, () -> toggle(Tab.TEAMS)
        ).selected(() -> open == Tab.TEAMS));
        addRenderableWidget(new UiButton(tabX - tabW - 4, 3, tabW, 16, tr("tab.waypoints"), UiButton.Style.SECONDARY, () -> -19687,
                () -> toggle(Tab.WAYPOINTS)
        ).selected(() -> open == Tab.WAYPOINTS));
        // Checked on every init, so the button appears or disappears with each rebuild.
        starMapButton = StarMap.available();
        if (starMapButton) addRenderableWidget(new UiButton(tabX - 2 * (tabW + 4), 3, tabW, 16,
                tr("star_map"), UiButton.Style.SECONDARY, () -> -19687,
                () -> StarMap.open(minecraft.level != null
                        ? ClientBodies.bodyOf(minecraft.level.dimension()) : null)));

        // Rebuilding drops the naming box, so bring it back with whatever was typed.
        MapPanel panel = panel();
        // The panel gets the strip right of the map, between the header and the footer.
        if (panel != null) panel.layout(mapW(), HEADER, panelW(), mapBottom() - HEADER);
        // A live box takes priority over a pending demo name, and demoName is consumed either way.
        String typed = naming != null ? naming.getValue() : demoName;
        demoName = null;
        if (typed != null) {
            // Clearing the old box first stops startNaming's own stopNaming call from resetting
            // renaming to -1 and flagging another rebuild.
            naming = null;
            startNaming(markX, markZ, renaming, typed);
        }
    }

    private @Nullable MapPanel panel() {
        // Null when no tab is open.
        return switch (open) {
            case NONE -> null;
            case WAYPOINTS -> waypoints;
            case TEAMS -> teams;
        };
    }

    private void toggle(Tab tab) {
        // Clicking the tab that is already open closes it.
        open = open == tab ? Tab.NONE : tab;
        relayout();
    }

    void show(Tab tab) {
        // Only opens a tab, and requests a rebuild only when the tab actually changes.
        if (open != tab) {
            open = tab;
            relayout();
        }
    }

    private int panelW() {
        // Two fifths of the width, clamped to 150..200: width 300 gives 120 and becomes 150, while
        // width 640 gives 256 and becomes 200.
        return open == Tab.NONE ? 0 : Mth.clamp(width * 2 / 5, 150, 200);
    }

    private int mapW() {
        return width - panelW();
    }

    private int mapTop() {
        return HEADER;
    }

    private int mapBottom() {
        return height - FOOTER;
    }

    private void zoom(double factor) {
        WorldMapClient.Held held = held();
        // Does nothing until a map is held, since clampScale needs the planet size.
        if (held == null || held.map() == null) return;
        scale = clampScale(scale * factor, held.map());
    }

    /** Zoom out no further than half the scale at which the whole planet fits, and in to 4 px per block. */
    private double clampScale(double s, PlanetMap map) {
        // Example: a 400 px map area 300 px tall over a 2000 by 1000 block planet gives fit =
        // min(0.2, 0.3) = 0.2, so scale can go down to 0.1.
        double fit = Math.min((double) mapW() / map.blocksX,
                (double) (mapBottom() - mapTop()) / map.blocksZ);
        return Mth.clamp(s, fit * 0.5, 4.0);
    }

    private void centerOnMe() {
        // Does nothing without a player.
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        centerX = player.getX();
        centerZ = player.getZ();
    }

    WorldMapClient.@Nullable Held held() {
        // Null until the server has sent a map for this dimension.
        return WorldMapClient.map(dimension);
    }

    // --- Naming a waypoint ------------------------------------------------------------------

    void startNaming(double x, double z, int rename, String typed) {
        // Resets any earlier naming state before the new box and its buttons are added.
        stopNaming();
        markX = x;
        markZ = z;
        renaming = rename;
        int w = namingWidth();
        // The box plus two 50 px buttons with 4 px gaps is w + 108 wide, centred across the map
        // width.
        int bx = (mapW() - (w + 108)) / 2;
        int by = namingTop() + 6;
        naming = new EditBox(font, bx, by, w, 18, tr("name"));
        // Names are capped at 32 characters in the box.
        naming.setMaxLength(32);
        naming.setHint(tr(rename >= 0 ? "rename.hint" : "name.hint"));
        naming.setBordered(false);
        // Because the box has no border, it sits inset 4 px and 5 px down inside the 18 px well
        // drawn in extractRenderState.
        naming.setTextColor(-923952);
        naming.setX(bx + 4);
        naming.setY(by + 5);
        naming.setWidth(w - 8);
        naming.setHeight(10);
        naming.setValue(typed);
        addRenderableWidget(naming);
        // Focus goes to the box so typing reaches it at once.
        setFocused(naming);
        addRenderableWidget(new UiButton(bx + w + 4, by, 50, 18, tr(rename >= 0 ? "rename.save" : "save"),
                UiButton.Style.PRIMARY, () -> -19687, this::saveMark));
        addRenderableWidget(new UiButton(bx + w + 58, by, 50, 18, tr("cancel"), UiButton.Style.SECONDARY, () -> -19687, this::stopNaming));
    }

    void startRename(WorldMapPayloads.Place place) {
        // Places the mark at the block centre, passes the waypoint id as the rename target and
        // pre-fills the current name.
        startNaming(place.x() + 0.5, place.z() + 0.5, place.id(), place.name());
    }

    private int namingWidth() {
        // Example: a 400 px map gives 250, clamped to 180; a 180 px map gives 30, clamped to 60.
        return Math.clamp(mapW() - 150, 60, 180);
    }

    private int namingTop() {
        // One footer height plus 6 px above the footer, clear of the footer buttons.
        return mapBottom() - FOOTER - 6;
    }

    private void saveMark() {
        if (naming == null) return;
        // Whitespace is stripped, and an empty name sends nothing but still closes the box.
        String name = naming.getValue().strip();
        if (!name.isEmpty()) {
            // A non-negative renaming id renames that waypoint; otherwise a new one is added at
            // the floored mark position.
            WorldMapClient.send(renaming >= 0
                    ? WorldMapPayloads.Waypoint.rename(renaming, name)
                    : WorldMapPayloads.Waypoint.add(name, Mth.floor(markX), Mth.floor(markZ)));
        }
        stopNaming();
    }

    private void stopNaming() {
        // Does nothing when no box is open, so it never requests a rebuild by itself.
        if (naming == null) return;
        naming = null;
        renaming = -1;
        relayout();
    }

    void demoCenter(double x, double z) {
        // Same as centreOn.
        centerX = x;
        centerZ = z;
    }

    /** Opens the naming box on the next layout, with the mark placed beside the centre. */
    void demoNaming(String name) {
        markX = centerX + 40.0;
        markZ = centerZ + 30.0;
        demoName = name;
    }

    void demoPanel(Tab tab, int pick) {
        // Sets the tab and selection directly without requesting a rebuild.
        open = tab;
        selected = pick;
    }

    WaypointPanel waypointPanel() {
        return waypoints;
    }

    void demoLayer(MapLayer shown, boolean showRainfall) {
        // Sets the static layer directly, so the choice also carries over to later screens.
        layer = shown;
        rainfall = showRainfall;
    }

    private void pickLayer(MapLayer picked) {
        // Picking the shown layer again switches its variant.
        if (picked == layer && picked == MapLayer.CLIMATE) rainfall = !rainfall;
        if (picked == layer && picked == MapLayer.TECTONICS) tectonicTerrain = !tectonicTerrain;
        // Any layer pick unpins the tectonic point.
        tectonicSelected = false;
        layer = picked;
    }

    private int variant() {
        // Returns 1 for rainfall or tectonic terrain, otherwise 0; it is part of the overlay cache
        // key, so each variant is cached separately.
        return layer == MapLayer.CLIMATE && rainfall
                || layer == MapLayer.TECTONICS && tectonicTerrain ? 1 : 0;
    }

    private int railTop() {
        // The layer rail starts 4 px below the map top.
        return mapTop() + 4;
    }

    private int railRight() {
        // The rail takes the leftmost 28 px; the legend starts 3 px right of it and the grid's Z
        // labels 2 px right of it.
        return 28;
    }

    /** The decoded weather for this dimension, decoded again only when a new payload arrives. */
    private @Nullable MapWeather weather(PlanetMap map) {
        WorldMapClient.Weather sent = WorldMapClient.weather(dimension);
        if (sent == null) return null;
        // Compared by reference, so a payload object that was already seen is not decoded again.
        if (sent.payload() != decodedFrom) {
            decodedFrom = sent.payload();
            try {
                decoded = MapWeather.of(sent.payload(), map.blocksX, map.blocksZ);
            } catch (DataFormatException | IllegalArgumentException e) {
                decoded = null;
            }
        }
        return decoded;
    }

    /** The water atlas, or the live water map unless it has gone stale. */
    private @Nullable WaterMap water(boolean live) {
        WorldMapClient.Water sent = WorldMapClient.water(dimension, live);
        // A live map older than 400 game ticks counts as absent; the atlas never expires here.
        if (live && sent != null && waterAge() > 400L) return null;
        return sent == null ? null : sent.map();
    }

    private long waterClock() {
        // Without a level the clock reads 0, and WaterView ages its events against that.
        return minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }

    private long waterAge() {
        WorldMapClient.Water sent = WorldMapClient.water(dimension, true);
        // Clamped at zero, so a map stamped later than the local game time counts as fresh.
        return sent != null && minecraft.level != null
                ? Math.max(0L, minecraft.level.getGameTime() - sent.map().tick) : 0L;
    }

    /** Builds the water texture in the background and shows it once done. */
    private void keepWater(PlanetMap map) {
        WaterMap atlas = water(false), live = water(true);
        // Work is done only on the water layer and once an atlas exists.
        boolean wanted = layer == MapLayer.WATER && atlas != null;
        if (!wanted) return;

        WaterKey key = new WaterKey(atlas, live);
        // Nothing to do when the texture already shows this exact atlas and live pair.
        if (key.equals(waterTexture.shown())) return;

        // A finished build for the current key is shown and dropped. A null result shows nothing,
        // and the key stays recorded, so this key is not built again.
        if (key.equals(waterBuildingKey) && waterBuilding != null && waterBuilding.isDone()) {
            int[] made = waterBuilding.getNow(null);
            if (made != null) waterTexture.show(key, made, map.width, map.height);
            waterBuilding = null;
        } else if (!key.equals(waterBuildingKey)) {
            waterBuildingKey = key;
            waterBuilding = CompletableFuture.supplyAsync(
                    () -> WaterView.colors(map, atlas, live), Util.backgroundExecutor());
        }
    }

    private long weatherAge() {
        // Ticks since the weather payload arrived, measured with the local game time and clamped
        // at zero.
        WorldMapClient.Weather sent = WorldMapClient.weather(dimension);
        return sent != null && minecraft.level != null
                ? Math.max(0L, minecraft.level.getGameTime() - sent.received()) : 0L;
    }

    /** The local planet, only when the player is in this dimension and its size matches the map. */
    private @Nullable Planet planet(PlanetMap map) {
        // The local clock only applies when the player stands in the mapped dimension.
        if (minecraft.level == null
                || !minecraft.level.dimension().identifier().equals(dimension)) return null;
        Planet planet = LocalTime.planet(minecraft.level);
        // Also rejected when the planet's size differs from the map's, so time-based painting
        // never mixes two planet sizes.
        return planet != null && planet.width() == map.blocksX && planet.depth() == map.blocksZ
                ? planet : null;
    }

    private long clock() {
        // Zero without a level.
        return minecraft.level != null ? LocalTime.clockTicks(minecraft.level) : 0L;
    }

    /** Shows the current layer's overlay, from the cache or built in the background. */
    private void keepOverlay(WorldMapClient.Held held, PlanetMap map) {
        // Layers that have no overlay for this map start no build and draw nothing.
        if (!Overlays.has(layer, map)) return;
        // The held map key is part of the cache key, so a new map never reuses overlays built for
        // an older one.
        Overlays.Key key = new Overlays.Key(held.key(), layer, variant());
        if (key.equals(overlay.shown())) return;
        // The get also marks the entry as most recently used.
        int[] made = BUILT.get(key);
        // A finished background build is collected only when the cache lacks the key and the build
        // was started for this key.
        if (made == null && key.equals(buildingKey) && building != null && building.isDone()) {
            made = building.getNow(null);
            if (made != null) BUILT.put(key, made);
            building = null;
            buildingKey = null;
        }
        if (made != null) {
            overlay.show(key, made, map.width, map.height);
            return;
        }
        // Starts a build only when none is running for this key. Layer and variant are copied
        // first, so the task never reads the static fields later.
        if (!key.equals(buildingKey)) {
            MapLayer shown = layer;
            int variant = variant();
            buildingKey = key;
            building = CompletableFuture.supplyAsync(
                    () -> Overlays.build(shown, variant, map), Util.backgroundExecutor());
        }
    }

    /** Builds the weather veil for live weather in the background, at most 256 pixels wide. */
    private void keepVeil(PlanetMap map, @Nullable MapWeather weather) {
        // Vacuum planets and weather that is not live get no veil.
        boolean wanted = !map.environment().vacuum() && layer == MapLayer.WEATHER
                && weather != null && weather.live();
        if (!wanted) return;
        // Compared by reference with the weather object the veil was built from.
        if (weather == veil.shown()) return;

        if (veilingKey == weather && veiling != null && veiling.isDone()) {
            int[] made = veiling.getNow(null);
            if (made != null) veil.show(weather, made, veilW, veilH);
            veiling = null;
            return;
        }
        if (veilingKey != weather) {
            // Width is capped at 256 and height keeps the aspect ratio, at least 1: a 1024 by 512
            // map gives 256 by 128, and a 200 by 100 map stays 200 by 100.
            int w = Math.min(256, map.width);
            int h = Math.max(1, Math.round((float) (w * map.height) / map.width));
            veilW = w;
            veilH = h;
            veilingKey = weather;
            veiling = CompletableFuture.supplyAsync(
                    () -> Overlays.weatherVeil(weather, map, w, h), Util.backgroundExecutor());
        }
    }

    // --- Input ------------------------------------------------------------------------------

    TeamsPanel teamsPanel() {
        // Gives callers the teams panel instance this screen owns.
        return teams;
    }

    @Override
    public void tick() {
        // Pre-increment, so the first request goes out on the 100th tick after opening.
        if (++ticks % HEARTBEAT == 0) {
            // Keep the server's map subscription alive.
            WorldMapClient.Held held = held();
            ClientPacketDistributor.sendToServer(
                    new WorldMapPayloads.Request(true, held != null ? held.key() : 0L));
        }
        MapPanel panel = panel();
        // Only the open panel is ticked.
        if (panel != null) panel.tick();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While naming, the box owns the keyboard: Escape cancels, Enter saves, and every other
        // key goes to the box.
        if (naming != null) {
            if (event.isEscape()) {
                stopNaming();
                return true;
            }
            if (event.isConfirmation()) {
                saveMark();
                return true;
            }
            return super.keyPressed(event);
        }
        MapPanel panel = panel();
        // The open panel may take the key before any hotkey.
        if (panel != null && panel.key(event)) return true;
        // Typing into a focused panel edit box is not read as layer hotkeys.
        if (getFocused() instanceof EditBox box && box.isFocused()) return super.keyPressed(event);
        // A key bound to a layer switches to it, and pressing the shown layer again flips its
        // variant.
        MapLayer picked = MapLayer.forKey(event.key());
        if (picked != null) {
            pickLayer(picked);
            return true;
        }
        // The key that opens the map also closes it.
        if (WorldMapClient.OPEN.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    private boolean onMap(double x, double y) {
        // Only checks the right edge, the header and the footer; any x left of the panel counts as
        // map.
        return x < mapW() && y >= mapTop() && y < mapBottom();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first.
        if (super.mouseClicked(event, doubleClick)) return true;
        // A click elsewhere unfocuses a panel edit box but keeps focus on the naming box.
        if (getFocused() instanceof EditBox box && box != naming) setFocused(null);

        MapPanel panel = panel();
        // The open panel gets the next chance to take the click.
        if (panel != null && panel.click(event.x(), event.y())) return true;

        WorldMapClient.Held held = held();
        // Clicks outside the map, or before a map is held, fall through unhandled.
        if (held == null || held.map() == null || !onMap(event.x(), event.y())) return false;

        if (LayerRail.over(event.x(), event.y(), railTop())) {
            MapLayer picked = LayerRail.at(event.x(), event.y(), railTop());
            // A click on the rail is always consumed, but only button 0 picks a layer.
            if (picked != null && event.button() == 0) pickLayer(picked);
            return true;
        }

        // Button 0 only starts a drag. Whether it was a click is decided on release.
        if (event.button() == 0) {
            dragging = true;
            pressX = event.x();
            pressY = event.y();
            return true;
        }
        // On button 1, a pin with Shift held is deleted, a pin without Shift is selected, and
        // empty map opens the naming box at that block.
        if (event.button() == 1) {
            WorldMapPayloads.Place pin = placeAt(held, event.x(), event.y());
            if (pin != null && event.hasShiftDown()) {
                WorldMapClient.send(WorldMapPayloads.Waypoint.of(
                        WorldMapPayloads.Action.DELETE, pin.id()));
            } else if (pin != null) {
                pick(pin);
                show(Tab.WAYPOINTS);
            } else {
                // Empty map: the cursor becomes an unwrapped block position, and saveMark floors
                // it.
                startNaming(toBlockX(event.x()), toBlockZ(event.y()), -1, "");
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only a drag that began on the map is ended here.
        if (event.button() == 0 && dragging) {
            dragging = false;
            // A release close to the press counts as a click.
            WorldMapClient.Held held = held();
            if (held != null && held.map() != null
                    && Math.abs(event.x() - pressX) + Math.abs(event.y() - pressY) < 3) {
                WorldMapPayloads.Place pin = placeAt(held, event.x(), event.y());
                if (pin != null) {
                    pick(pin);
                    show(Tab.WAYPOINTS);
                } else if (layer == MapLayer.TECTONICS) {
                    PlanetMap map = held.map();
                    double nextX = toBlockX(event.x());
                    double nextZ = toBlockZ(event.y());
                    // Block to texture cell, wrapped into range. Example: blocksX 4096, width 1024
                    // and x = -10 give floor(-2.5) = -3, and floorMod turns that into cell 1021.
                    int nextI = Math.floorMod((int) Math.floor(nextX * map.width
                            / (double) map.blocksX), map.width);
                    int nextJ = Math.floorMod((int) Math.floor(nextZ * map.height
                            / (double) map.blocksZ), map.height);
                    // Clicking the pinned cell again unpins it.
                    tectonicSelected = !tectonicSelected || nextI != tectonicI || nextJ != tectonicJ;
                    tectonicX = nextX;
                    tectonicZ = nextZ;
                    tectonicI = nextI;
                    tectonicJ = nextJ;
                }
            }
        }
        // Release is always passed on so widgets see it too.
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // A drag of 1 px moves the camera 1/scale blocks the other way: at scale 0.5, 10 px move
        // the view 20 blocks.
        if (dragging && event.button() == 0 && scale > 0) {
            centerX -= dx / scale;
            centerZ -= dy / scale;
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        MapPanel panel = panel();
        // The open panel gets the scroll first.
        if (panel != null && scrollY != 0 && panel.scroll(x, y, scrollY)) return true;
        WorldMapClient.Held held = held();
        if (held == null || held.map() == null || scrollY == 0 || !onMap(x, y)) {
            return super.mouseScrolled(x, y, scrollX, scrollY);
        }
        // Zoom around the block under the cursor.
        double bx = toBlockX(x);
        double bz = toBlockZ(y);
        // Each notch zooms in by 1.25 or out by 0.8, then clampScale limits the result.
        scale = clampScale(scale * (scrollY > 0 ? 1.25 : 0.8), held.map());
        // Solves toBlockX(x) = bx for the new scale, so the block under the cursor stays under it.
        // Example: bx 100, x 50 px right of the map centre and new scale 2 give centerX 75.
        centerX = bx - (x - mapW() / 2.0) / scale;
        centerZ = bz - (y - mapMiddle()) / scale;
        return true;
    }

    @Override
    public void removed() {
        // Tells the server to stop sending map data, then closes every texture this screen owns.
        ClientPacketDistributor.sendToServer(new WorldMapPayloads.Request(false, 0L));
        texture.close();
        overlay.close();
        veil.close();
        waterTexture.close();
        // The futures are only dropped, not cancelled; any still running finish with nothing to
        // show their result.
        waterBuilding = null;
        building = null;
        veiling = null;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running under the map, so positions, weather and clocks keep updating.
        return false;
    }

    private double mapMiddle() {
        // Vertical centre of the map area; the camera centre is drawn at this row.
        return (mapTop() + mapBottom()) / 2.0;
    }

    private double toBlockX(double sx) {
        // Inverse of the mapping in atEveryCopy; the result is not wrapped.
        return centerX + (sx - mapW() / 2.0) / scale;
    }

    private double toBlockZ(double sy) {
        return centerZ + (sy - mapMiddle()) / scale;
    }

    // --- Rendering --------------------------------------------------------------------------

    /** Calls {@code out} with the screen position of every visible copy of a point, since the map repeats in both directions. */
    private void atEveryCopy(PlanetMap map, double x, double z, PointOut out) {
        // Half the visible width and height, in blocks.
        double halfW = mapW() / 2.0 / scale;
        double halfH = (mapBottom() - mapTop()) / 2.0 / scale;
        // Smallest copy of x at or past the left edge. Example: blocksX 1000, centerX 0, halfW
        // 1500 and x 200 give ceil(-1.7) = -1, so copies at -800, 200 and 1200.
        double firstX = x + map.blocksX * Math.ceil((centerX - halfW - x) / map.blocksX);
        double firstZ = z + map.blocksZ * Math.ceil((centerZ - halfH - z) / map.blocksZ);
        // A copy exactly on the right or bottom edge is still reported.
        for (double bx = firstX; bx <= centerX + halfW; bx += map.blocksX) {
            for (double bz = firstZ; bz <= centerZ + halfH; bz += map.blocksZ) {
                out.at((int) Math.round(mapW() / 2.0 + (bx - centerX) * scale),
                       (int) Math.round(mapMiddle() + (bz - centerZ) * scale));
            }
        }
    }

    /** The places to draw: all of them except those of hidden teams. */
    private List<WorldMapPayloads.Place> shownPlaces() {
        // Hidden teams are looked up once per call, not once per place.
        Set<Integer> hidden = hiddenTeams();
        List<WorldMapPayloads.Place> out = new ArrayList<>();
        for (WorldMapPayloads.Place place : WorldMapClient.places(dimension)) {
            // Only team places are filtered; private and public places are always kept.
            if (place.kind() == WorldPlaces.Kind.TEAM && hidden.contains(place.team())) continue;
            out.add(place);
        }
        return out;
    }

    private WorldMapPayloads.@Nullable Place placeAt(WorldMapClient.Held held, double mx, double my) {
        // A one-element array lets the lambda write its result out.
        WorldMapPayloads.Place[] found = new WorldMapPayloads.Place[1];
        for (WorldMapPayloads.Place place : shownPlaces()) {
            atEveryCopy(held.map(), place.x() + 0.5, place.z() + 0.5, (x, y) -> {
                // The hit box is 9 px wide and 11 px tall, centred 5 px above the point, around
                // the pin head. A later place overwrites an earlier one, which matches drawing
                // order, so the pin on top wins.
                if (Math.abs(mx - x) <= 4 && Math.abs(my - (y - 5)) <= 5) found[0] = place;
            });
        }
        return found[0];
    }

    Optional<WorldMapPayloads.Place> place(int id) {
        // Searches every place, including places of hidden teams.
        return WorldMapClient.places(dimension).stream()
                .filter(p -> p.id() == id).findFirst();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Solid backdrop under the map; areas not covered by the texture stay this colour.
        g.fill(0, 0, width, height, -15396081);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Rebuilds on the flag or on a change to either version; rebuildWidgets runs init, which
        // records the new versions.
        if (relayout || seenTeams != TeamClient.version() || seenPlaces != WorldMapClient.version()) {
            relayout = false;
            GuiEventListener focused = getFocused();
            rebuildWidgets();
            // Focus is restored only when the same edit box instance was added back by the
            // rebuild.
            if (focused instanceof EditBox box && children().contains(box)) setFocused(box);
        }
        tipLines = null;

        WorldMapClient.Held held = held();
        PlanetMap map = held != null ? held.map() : null;
        // The base texture is replaced only when the held map key changes.
        if (map != null && held.key() != shownKey) {
            texture.show(map);
            shownKey = held.key();
        }
        // One-time fit: 95% of the scale at which the whole planet fits, then clamped.
        if (map != null && scale < 0) {
            scale = clampScale(Math.min((double) mapW() / map.blocksX, (double) (mapBottom() - mapTop()) / map.blocksZ) * 0.95, map);
        }

        readout = null;
        // The map and plates are drawn only once the base texture is ready; until then a centred
        // message is shown instead.
        if (map != null && texture.ready()) {
            drawMap(g, held, map, mouseX, mouseY);
            drawLayerPlates(g, map, mouseX, mouseY);
        } else {
            // "none" when the held map says no map is available; otherwise "drawing", including
            // before any map is held.
            Component why = held != null && !held.available() ? tr("none") : tr("drawing");
            g.centeredText(font, why, mapW() / 2, (int) mapMiddle() - 4, -3293275);
        }

        // Header and footer bars.
        g.fill(0, 0, width, HEADER, -14475493);
        g.fill(0, HEADER - 1, width, HEADER, -15856630);
        g.fill(0, height - FOOTER, width, height, -14475493);
        g.fill(0, height - FOOTER, width, height - FOOTER + 1, -15856630);
        // eyebrow returns the width it drew, which places the planet name 8 px after the title.
        int w = Ui.eyebrow(g, font, tr("title").getString().toUpperCase(Locale.ROOT), 8, 7, -19687);
        g.text(font, planetName(), 8 + w + 8, 7, -3293275, false);

        // Cursor coordinates, right-aligned left of the tab buttons.
        int tabsLeft = width - 6 - 124 - 4;
        // Hidden while naming, and shown as wrapped coordinates, so every copy of the planet reads
        // the same.
        if (map != null && onMap(mouseX, mouseY) && naming == null) {
            int bx = Math.floorMod(Mth.floor(toBlockX(mouseX)), map.blocksX);
            int bz = Math.floorMod(Mth.floor(toBlockZ(mouseY)), map.blocksZ);
            Ui.textRight(g, font, tr("at", bx, bz), (starMapButton ? tabsLeft - 62 - 4 : tabsLeft) - 8, 7, -923952, false);
        }

        MapPanel panel = panel();
        // The panel draws after the map and bars, so it covers the map's right side.
        if (panel != null) panel.draw(g, mouseX, mouseY);

        if (naming != null) {
            // The naming frame goes on a new stratum above the map, and its well sits behind the
            // borderless edit box.
            g.nextStratum();
            int boxW = namingWidth();
            int bx = (mapW() - (boxW + 108)) / 2;
            Ui.panel(g, bx - 6, namingTop(), boxW + 108 + 12, 30);
            Ui.well(g, bx, namingTop() + 6, boxW, 18, 2);
        }

        // Widgets draw after the naming frame, so the box and its buttons appear on top of it.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // Counts of pending offers and invites on their tabs, above the widgets.
        g.nextStratum();
        // Offers sit on the waypoints tab and team invites on the teams tab, at the right edge
        // minus the margin and one tab width.
        badge(g, tabsLeft, WorldMapClient.offers().size());
        badge(g, width - 6 - 62, TeamClient.view().invites().size());

        // The footer line shares space with the naming box, so it is skipped while naming.
        if (naming == null) footerLine(g);

        if (tipLines != null) {
            // The tooltip gets its own stratum, above everything else.
            g.nextStratum();
            UiTooltip.draw(g, font, tipLines, mouseX, mouseY, tipAccent, width, height);
        }
    }

    /** A small count on a tab's corner; nothing when zero, "9+" above nine. */
    private void badge(GuiGraphicsExtractor g, int tabX, int count) {
        // Example: 3 shows "3", 12 shows "9+", and 0 or less draws nothing.
        if (count <= 0) return;
        String n = count > 9 ? "9+" : Integer.toString(count);
        // 2 px of padding on each side of the digits, and the badge starts 3 px left of the tab's
        // edge.
        int bw = font.width(n) + 4;
        int bx = tabX - 3;
        int by = 1;
        Ui.plate(g, bx, by, bw, 9, -19687, false);
        g.text(font, n, bx + 2, by + 1, -15856630, false);
    }

    /** The footer: the latest team notice if there is one, otherwise the controls hint. */
    private void footerLine(GuiGraphicsExtractor g) {
        // Starts 8 px past the last footer button, which ends at x 276, and runs to 8 px short of
        // the right edge.
        int x = 284, y = height - FOOTER + 10;
        int room = width - 8 - x;
        TeamPayloads.Notice notice = TeamClient.notice();
        if (notice != null) {
            // The eye looks awake for a successful notice and blocked otherwise, and the text
            // starts past the 11 px eye plus a 5 px gap.
            UiEye.draw(g, x, y, 1, notice.ok() ? UiEye.Mood.AWAKE : UiEye.Mood.BLOCKED, -14475493, 7);
            Ui.ticker(g, font, notice.text().getString(), x + 11 + 5, y, room - 11 - 5,
                    notice.ok() ? -923952 : -45747);
        } else {
            Ui.ticker(g, font, tr("hint").getString(), x, y, room, -6253699);
        }
    }

    private Component planetName() {
        // The overworld gets a translated name; any other dimension shows its path with
        // underscores turned into spaces.
        if (dimension.getPath().equals("overworld")) return tr("overworld");
        return Component.literal(dimension.getPath().replace('_', ' '));
    }

    private MapView view(PlanetMap map) {
        // Snapshot of the current camera and map sizes for the painters; built fresh on each call,
        // so it always matches the current scale and centre.
        return new MapView(centerX, centerZ, scale, 0, mapTop(), mapW(),
                mapBottom() - mapTop(), map.blocksX, map.blocksZ, map.width, map.height);
    }

    // --- Layer plates -------------------------------------------------------------------------

    /** The layer rail, the water alert or calm plate, the legend and the readout. */
    private void drawLayerPlates(GuiGraphicsExtractor g, PlanetMap map, int mouseX, int mouseY) {
        // Plates go on a new stratum above the scissored map body.
        g.nextStratum();
        // The rail returns tooltip lines only while hovered, and the hovered layer's accent
        // colours that tooltip.
        List<Component> railTip = LayerRail.draw(g, railTop(), layer, mouseX, mouseY);
        MapLayer hovered = LayerRail.at(mouseX, mouseY, railTop());
        if (railTip != null && hovered != null) tip(railTip, hovered.accent());

        MapWeather weather = weather(map);
        Planet planet = planet(map);
        // The legend is told whether no weather payload has arrived at all, separately from the
        // decoded weather itself.
        Legend.State state = new Legend.State(map, layer, variant(), weather,
                WorldMapClient.weather(dimension) == null, planet != null && planet.localTime(),
                painter.isothermStep(), painter.contourStep(), painter.isobathStep());

        // The legend sits right of the rail and is drawn bottom-up from 5 px above the footer,
        // within room pixels.
        int legendX = railRight() + 3;
        int legendBottom = mapBottom() - 5;
        int room = legendBottom - mapTop() - 5;
        WaterView.Alert alert = WaterView.alert(
                WaterClientState.events(dimension), waterClock());
        // Reserves the plate height plus 4 px: 31 for an alert, 21 for the calm plate on the water
        // layer, 0 otherwise; the readout is pushed down by the same amount.
        int alertHeight = alert != null ? 31
                : (layer == MapLayer.WATER ? 21 : 0);
        if (alert != null) {
            int x = legendX;
            int y = mapTop() + 5;
            // At least 32 px wide, spanning from the legend column to 6 px short of the map's
            // right edge.
            int w = Math.max(32, mapW() - x - 6);
            Ui.plate(g, x, y, w, 27, -14475493, true);
            g.fill(x + 1, y + 1, x + w - 1, y + 3, -1292708);
            Ui.ticker(g, font, WaterView.tr("alert", alert.events()).getString(),
                    x + 6, y + 6, w - 12, -1292708);
            Ui.ticker(g, font, WaterView.tr("alert_source",
                            Math.floorMod(Math.round(alert.originX()), (long) map.blocksX),
                            Math.floorMod(Math.round(alert.originZ()), (long) map.blocksZ),
                            alert.ageSeconds()).getString(),
                    x + 6, y + 16, w - 12, -923952);
            room -= alertHeight;
        } else if (layer == MapLayer.WATER) {
            int x = legendX;
            int y = mapTop() + 5;
            int w = Math.max(32, mapW() - x - 6);
            Ui.plate(g, x, y, w, 17, -14475493, true);
            g.fill(x + 1, y + 1, x + w - 1, y + 3, -6560950);
            Ui.ticker(g, font, WaterView.tr("calm").getString(),
                    x + 6, y + 6, w - 12, -923952);
            room -= alertHeight;
        }
        if (readout != null) {
            int w = Readout.width(font, readout);
            int h = Readout.height(readout);
            int x = mapW() - 6 - w;
            int y = mapTop() + 5 + alertHeight;
            // Move the readout out of the cursor's way.
            if (mouseX >= x - 4 && mouseY <= y + h + 4) x = railRight() + 3;
            // When the readout ends up over the legend column, i.e. left of the legend's 132 px
            // width plus 4, the legend's room ends 6 px below the readout.
            if (x < legendX + 132 + 4) room = legendBottom - (y + h + 6);
            Legend.draw(g, font, state, legendX, legendBottom, room);
            Readout.draw(g, font, readout, x, y);
            // Cross-section below the readout when there is room for it.
            if (layer == MapLayer.TECTONICS && y + h + 61 < mapBottom()) {
                TectonicView.section(g, font, map, tectonicI, tectonicJ, x, y + h + 3, w);
            }
        } else {
            // With no readout, the legend keeps all the room left after the plates.
            Legend.draw(g, font, state, legendX, legendBottom, room);
        }
    }

    // --- Map body ----------------------------------------------------------------------------

    private void drawMap(GuiGraphicsExtractor g, WorldMapClient.Held held, PlanetMap map, int mouseX, int mouseY) {
        int top = mapTop(), bottom = mapBottom();
        int mw = mapW();
        // Half the visible extent, in blocks.
        double halfW = mw / 2.0 / scale;
        double halfH = (bottom - top) / 2.0 / scale;
        // u and v are fractions of the planet size and are not wrapped into 0..1, so one blit can
        // span more than one copy.
        float u0 = (float) ((centerX - halfW) / map.blocksX);
        float u1 = (float) ((centerX + halfW) / map.blocksX);
        float v0 = (float) ((centerZ - halfH) / map.blocksZ);
        float v1 = (float) ((centerZ + halfH) / map.blocksZ);

        g.blit(texture.id(), 0, top, mw, bottom, u0, u1, v0, v1);

        // The keep calls only start or collect background work. The draws below show an overlay
        // only when its shown key matches the current state, so an overlay for another layer,
        // variant or map is never drawn.
        MapWeather weather = weather(map);
        keepOverlay(held, map);
        keepVeil(map, weather);
        keepWater(map);

        Overlays.Key key = new Overlays.Key(held.key(), layer, variant());
        if (Overlays.has(layer, map) && key.equals(overlay.shown())) {
            overlay.draw(g, 0, top, mw, bottom, u0, u1, v0, v1);
        }
        if (!map.environment().vacuum() && layer == MapLayer.WEATHER && weather != null
                && weather == veil.shown()) {
            veil.draw(g, 0, top, mw, bottom, u0, u1, v0, v1);
        }
        if (layer == MapLayer.WATER && water(false) != null
                && new WaterKey(water(false), water(true)).equals(waterTexture.shown())) {
            waterTexture.draw(g, 0, top, mw, bottom, u0, u1, v0, v1);
        }

        // Clips the vector paint and markers to the map area, keeping them out of the bars and the
        // panel.
        g.enableScissor(0, top, mw, bottom);

        // Vector water paint is drawn over the water texture, from the same atlas and live maps.
        if (layer == MapLayer.WATER && water(false) != null) {
            WaterView.paint(new GuiPaint(g, font), view(map), water(false), water(true));
        }

        if (layer == MapLayer.CLAIMS) {
            // Asks for claims within half the map area's diagonal, in blocks, around the centre,
            // which covers every visible corner.
            ClaimsClient.want(dimension, centerX, centerZ,
                    Math.hypot(mw, bottom - top) / 2.0 / scale);
            MapClaims.View claims = ClaimsClient.view(dimension);
            if (claims != null) ClaimsView.paint(new GuiPaint(g, font), view(map), claims);
        }

        // Translated labels the painter writes on the time and weather layers.
        LayerPainter.Words words = new LayerPainter.Words(
                tr("time.date_line").getString(), tr("time.noon").getString(),
                tr("time.sunrise").getString(), tr("time.sunset").getString(),
                tr("weather.high").getString(), tr("weather.low").getString());
        painter.paint(new GuiPaint(g, font), new LayerPainter.Frame(
                map, view(map), layer, variant(), weather, weatherAge(),
                planet(map), clock(), held.bands(), words));

        // Shade everything outside the central copy of the planet.
        int oneLeft = (int) Math.round(mw / 2.0 - map.blocksX / 2.0 * scale);
        // The unshaded window is one planet width and height centred on the view, not on block 0,
        // so it follows the camera.
        int oneRight = (int) Math.round(mw / 2.0 + map.blocksX / 2.0 * scale);
        int oneTop = (int) Math.round(mapMiddle() - map.blocksZ / 2.0 * scale);
        int oneBottom = (int) Math.round(mapMiddle() + map.blocksZ / 2.0 * scale);
        // A shade of 0 means the layer shades nothing.
        int dim = layer.repeatedTileShade();
        if (dim != 0 && oneLeft > 0) {
            g.fill(0, top, oneLeft, bottom, dim);
        }
        if (dim != 0 && oneRight < mw) {
            g.fill(oneRight, top, mw, bottom, dim);
        }
        if (dim != 0 && oneTop > top) {
            // Top and bottom strips are limited to the unshaded columns, so the corners are not
            // shaded twice.
            g.fill(Math.max(0, oneLeft), top, Math.min(mw, oneRight), oneTop, dim);
        }
        if (dim != 0 && oneBottom < bottom) {
            g.fill(Math.max(0, oneLeft), oneBottom, Math.min(mw, oneRight), bottom, dim);
        }
        grid(g, held, map, top, bottom);
        // Labels are skipped on the tectonics layer.
        if (layer != MapLayer.TECTONICS) for (PlanetMap.Label label : map.labels) {
            Component name = Component.literal(label.name().toUpperCase(Locale.ROOT));
            // Label positions are texture cells, so they are scaled to blocks first.
            atEveryCopy(map, label.x() * map.blocksX / map.width,
                    label.y() * map.blocksZ / map.height, (x, y) -> {
                int lw = font.width(name);
                Ui.textOutlined(g, font, name, x - lw / 2, y - 4, -8032, 0xFF000000);
            });
        }
        if (layer == MapLayer.WATER) {
            WaterView.paintEvents(new GuiPaint(g, font), view(map),
                    WaterClientState.events(dimension), waterClock());
        }

        // Spawn is drawn at the centre of its block on every copy.
        atEveryCopy(map, held.spawnX() + 0.5, held.spawnZ() + 0.5,
                (x, y) -> PlanetPresetScreen.spawnMarker(g, x, y));

        LocalPlayer me = minecraft.player;
        // Hovering, tooltips and readouts are off while the cursor is off the map or the naming
        // box is open.
        boolean onTheMap = onMap(mouseX, mouseY) && naming == null;
        WorldMapPayloads.Place hoveredPlace = onTheMap ? placeAt(held, mouseX, mouseY) : null;
        for (WorldMapPayloads.Place place : shownPlaces()) {
            // The selected pin blinks on every copy.
            boolean chosen = place.id() == selected;
            atEveryCopy(map, place.x() + 0.5, place.z() + 0.5, (x, y) -> pin(g, place, x, y, chosen));
        }
        WorldMapPayloads.Marker hoveredPlayer = null;
        for (WorldMapPayloads.Marker other : WorldMapClient.players(dimension)) {
            WorldMapPayloads.Marker[] hit = new WorldMapPayloads.Marker[1];
            // A player counts as hovered within 5 px of any copy; when several match, the one
            // later in the list wins.
            atEveryCopy(map, other.x() + 0.5, other.z() + 0.5, (x, y) -> {
                arrow(g, x, y, other.yaw(), 0.8, 0xFF000000 | other.color());
                if (Math.abs(mouseX - x) <= 5 && Math.abs(mouseY - y) <= 5) hit[0] = other;
            });
            if (hit[0] != null) hoveredPlayer = hit[0];
        }
        if (me != null) {
            float yaw = me.getYRot();
            // The local player's arrow is drawn last and full size, over other players at 0.8.
            atEveryCopy(map, me.getX(), me.getZ(), (x, y) ->
                    arrow(g, x, y, yaw, 1.0, -19687));
        }
        // The naming mark blinks between two colours.
        if (naming != null) atEveryCopy(map, markX, markZ, (x, y) ->
                roundPin(g, x, y, Ui.beat(0.6f) ? -19687 : -8032));

        g.disableScissor();

        // A pinned tectonic click keeps its readout regardless of the cursor.
        if (layer == MapLayer.TECTONICS && tectonicSelected) {
            readout = Readout.lines(map, tectonicX, tectonicZ, layer, variant(),
                    weather(map), planet(map), clock(), painter.contourStep(),
                    painter.isobathStep());
            // Keeps the cross-section cell on the pinned point, because the hover branch below is
            // skipped while a point is pinned.
            tectonicI = Math.floorMod((int) Math.floor(tectonicX * map.width
                    / (double) map.blocksX), map.width);
            tectonicJ = Math.floorMod((int) Math.floor(tectonicZ * map.height
                    / (double) map.blocksZ), map.height);
        }

        // Off the map, the only readout is a pinned tectonic one.
        if (!onTheMap) return;
        List<Component> lines = new ArrayList<>();
        int accent = -19687;
        // Tooltip priority: a pin, then a player, then spawn.
        if (hoveredPlace != null) {
            lines.addAll(placeLines(hoveredPlace));
            accent = placeColor(hoveredPlace);
        } else if (hoveredPlayer != null) {
            lines.add(Component.literal(hoveredPlayer.name()));
            int team = hoveredPlayer.team();
            TeamClient.team(team).ifPresent(t -> lines.add(Component.literal(t.name())));
            // Marker colours have no alpha, so full alpha is ORed in.
            accent = 0xFF000000 | hoveredPlayer.color();
        } else if (near(map, held.spawnX() + 0.5, held.spawnZ() + 0.5, mouseX, mouseY)) {
            lines.add(tr("spawn"));
        }

        // Readout for the cell under the cursor, unless over the rail or a tectonic click is pinned.
        if (!LayerRail.over(mouseX, mouseY, railTop())
                && (layer != MapLayer.TECTONICS || !tectonicSelected)) {
            // The cell is tracked on every layer, but only the tectonic cross-section reads it.
            tectonicI = Math.floorMod((int) Math.floor(toBlockX(mouseX)
                    * map.width / (double) map.blocksX), map.width);
            tectonicJ = Math.floorMod((int) Math.floor(toBlockZ(mouseY)
                    * map.height / (double) map.blocksZ), map.height);
            // The water and claims layers have their own readouts; every other layer uses the
            // generic readout.
            readout = layer == MapLayer.WATER
                    ? WaterView.lines(water(false), water(true), toBlockX(mouseX),
                            toBlockZ(mouseY), waterAge())
                    : layer == MapLayer.CLAIMS
                    ? ClaimsView.lines(ClaimsClient.view(dimension), map.blocksX,
                            map.blocksZ, toBlockX(mouseX), toBlockZ(mouseY))
                    : Readout.lines(map, toBlockX(mouseX), toBlockZ(mouseY),
                            layer, variant(), weather(map), planet(map), clock(),
                            painter.contourStep(), painter.isobathStep());
        }

        if (!lines.isEmpty()) tip(lines, accent);
    }

    /** Tooltip lines for a place: its name, kind and owner, distance, and the remove hint for your own. */
    List<Component> placeLines(WorldMapPayloads.Place place) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(place.name()));
        UUID me = me();
        // With no player, me is null and the comparison is false, so no remove hint appears.
        boolean mine = place.owner().equals(me);

        switch (place.kind()) {
            // Private places show who they came from only when that name is not empty.
            case PRIVATE -> lines.add(place.from().isEmpty()
                    ? tr("kind.private") : tr("kind.private_from", place.from()));
            case PUBLIC -> lines.add(tr("kind.public", place.ownerName()));
            // An unknown team shows as "?".
            case TEAM -> lines.add(tr("kind.team",
                    TeamClient.team(place.team())
                            .map(TeamPayloads.TeamView::name).orElse("?"),
                    place.ownerName()));
            default -> {
            }
        }
        lines.add(tr("distance", distanceTo(place)));
        // The remove hint is added only for the viewer's own places.
        if (mine) lines.add(tr("remove_hint"));
        return lines;
    }

    static int placeColor(WorldMapPayloads.Place place) {
        // The switch covers all three kinds with no default, so a further kind would have to be
        // added here.
        return switch (place.kind()) {
            case PRIVATE -> -19687;
            case PUBLIC -> -10503937;
            case TEAM -> 0xFF000000 | teamColor(place.team());
        };
    }

    private boolean near(PlanetMap map, double x, double z, int mouseX, int mouseY) {
        boolean[] hit = {false};
        // True when the cursor is within 4 px on both axes of any copy of the point.
        atEveryCopy(map, x, z, (sx, sy) -> hit[0] |= Math.abs(mouseX - sx) <= 4 && Math.abs(mouseY - sy) <= 4);
        return hit[0];
    }

    /** Grid lines with wrapped block coordinates, and the equator when the planet has bands. */
    private void grid(GuiGraphicsExtractor g, WorldMapClient.Held held, PlanetMap map, int top, int bottom) {
        // Doubles the step from 64 blocks until lines are at least 56 px apart, capped at 2^20.
        // Example: scale 0.25 gives 16, 32, then 64 px, so the step is 256.
        int step = 64;
        int mw = mapW();
        while (step * scale < 56 && step < 1 << 20) step *= 2;
        int gridAlphaLine = 0x28FFFFFF;
        double left = toBlockX(0), right = toBlockX(mw);
        // Starts at the first multiple of step at or right of the left edge, and counts in longs.
        for (long x = (long) Math.ceil(left / step) * step; x <= right; x += step) {
            int sx = (int) Math.round(mw / 2.0 + (x - centerX) * scale);
            g.fill(sx, top, sx + 1, bottom, gridAlphaLine);
            // The time layer leaves out the X labels.
            if (layer != MapLayer.TIME) {
                // Labels show wrapped coordinates, so after 0 the next copy starts at 0 again.
                g.text(font, Integer.toString(Math.floorMod(x, (long) map.blocksX) == 0 ? 0 : (int) Math.floorMod(x, (long) map.blocksX)), sx + 2, top + 3, 0x99FFFFFF, false);
            }
        }
        double upper = toBlockZ(top), lower = toBlockZ(bottom);
        for (long z = (long) Math.ceil(upper / step) * step; z <= lower; z += step) {
            int sy = (int) Math.round(mapMiddle() + (z - centerZ) * scale);
            g.fill(0, sy, mw, sy + 1, gridAlphaLine);
            // Z labels sit just right of the layer rail, 2 px below each line.
            g.text(font, Integer.toString((int) Math.floorMod(z, (long) map.blocksZ)), railRight() + 2, sy + 2, 0x99FFFFFF, false);
        }

        // The equator is drawn only when the held map has bands.
        if (!held.bands()) return;
        // centerX only serves to find the screen row of each copy of the middle latitude; the
        // dashes span the full width each time.
        atEveryCopy(map, centerX, map.blocksZ / 2.0, (x, y) -> {
            for (int dx = 0; dx < mw; dx += 6) {
                // Dashes 3 px long with 3 px gaps.
                g.fill(dx, y, dx + 3, y + 1, 0x66FFE0A0);
            }
            g.text(font, tr("equator"), mw - 4 - font.width(tr("equator")), y - 10, 0xCCFFE0A0, false);
        });
    }

    private void pin(GuiGraphicsExtractor g, WorldMapPayloads.Place place, int x, int y, boolean chosen) {
        int color = placeColor(place);
        // Private places get a round pin, public ones a flag, and team places a square pin, each
        // in placeColor.
        switch (place.kind()) {
            case PRIVATE -> roundPin(g, x, y, color);
            case PUBLIC -> flag(g, x, y, color);
            case TEAM -> squarePin(g, x, y, color);
            default -> {
            }
        }
        if (chosen && Ui.beat(0.8f)) {
            // Blinking corner brackets around the selected pin.
            int x0 = x - 6, y0 = y - 12, x1 = x + 7, y1 = y + 2;
            g.fill(x0, y0, x0 + 3, y0 + 1, -19687);
            g.fill(x0, y0, x0 + 1, y0 + 3, -19687);
            g.fill(x1 - 3, y0, x1, y0 + 1, -19687);
            g.fill(x1 - 1, y0, x1, y0 + 3, -19687);
            g.fill(x0, y1 - 1, x0 + 3, y1, -19687);
            g.fill(x0, y1 - 3, x0 + 1, y1, -19687);
            g.fill(x1 - 3, y1 - 1, x1, y1, -19687);
            g.fill(x1 - 1, y1 - 3, x1, y1, -19687);
        }
        // The name goes right of the pin, outlined so it reads on any terrain.
        Ui.textOutlined(g, font, Component.literal(place.name()), x + 7, y - 10, -923952, 0xFF000000);
    }

    private static void roundPin(GuiGraphicsExtractor g, int x, int y, int color) {
        // Dark stem and head outline first, then the coloured head inside them.
        g.fill(x, y - 4, x + 1, y + 1, -15856630);
        g.fill(x - 3, y - 9, x + 4, y - 3, -15856630);
        g.fill(x - 2, y - 10, x + 3, y - 9, -15856630);
        g.fill(x - 2, y - 8, x + 3, y - 4, color);
    }

    private static void flag(GuiGraphicsExtractor g, int x, int y, int color) {
        // Dark pole and flag outline, a stepped coloured flag, then a light line over the pole.
        g.fill(x - 1, y - 11, x + 1, y + 1, -15856630);
        g.fill(x + 1, y - 11, x + 7, y - 4, -15856630);
        g.fill(x + 1, y - 10, x + 6, y - 9, color);
        g.fill(x + 1, y - 9, x + 5, y - 7, color);
        g.fill(x + 1, y - 7, x + 3, y - 5, color);
        g.fill(x, y - 11, x + 1, y + 1, -4930866);
    }

    private static void squarePin(GuiGraphicsExtractor g, int x, int y, int color) {
        g.fill(x, y - 4, x + 1, y + 1, -15856630);
        g.fill(x - 4, y - 11, x + 5, y - 3, -15856630);
        g.fill(x - 3, y - 10, x + 4, y - 4, color);
        // The top row of the head is redrawn in a shade 1.25 times the colour.
        g.fill(x - 3, y - 10, x + 4, y - 9, Ui.shade(color, 1.25f));
    }

    /** A direction arrow for a player: a dark outline triangle with a coloured one inside. */
    private static void arrow(GuiGraphicsExtractor g, int x, int y, float yaw, double size, int color) {
        double rad = Math.toRadians(yaw);
        // Forward vector from yaw: yaw 0 points down the screen (+Z), and yaw 90 points left (-X).
        double fx = -Math.sin(rad), fz = Math.cos(rad);
        // Perpendicular to the forward vector, giving the arrow's base width.
        double sx = -fz, sz = fx;
        // The outer triangle reaches 8 ahead, 5 behind and 6 to each side; the inner one is
        // smaller, so a dark rim shows around the colour.
        double a = 8.0 * size, b = 5.0 * size, c = 6.0 * size;
        double d = 6.0 * size, e = 3.5 * size, f = 4.0 * size;
        triangle(g, x + fx * a, y + fz * a,
                x - fx * b + sx * c, y - fz * b + sz * c,
                x - fx * b - sx * c, y - fz * b - sz * c, -15856630);
        triangle(g, x + fx * d, y + fz * d,
                x - fx * e + sx * f, y - fz * e + sz * f,
                x - fx * e - sx * f, y - fz * e - sz * f, color);
    }

    /** Fills a triangle row by row. */
    private static void triangle(GuiGraphicsExtractor g, double ax, double ay, double bx, double by,
                                 double cx, double cy, int color) {
        // Covers every pixel row the three corners span.
        int y0 = (int) Math.floor(Math.min(ay, Math.min(by, cy)));
        int y1 = (int) Math.ceil(Math.max(ay, Math.max(by, cy)));
        for (int y = y0; y <= y1; y++) {
            // Each row is tested through its centre.
            double py = y + 0.5;
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            double[][] edges = {{ax, ay, bx, by}, {bx, by, cx, cy}, {cx, cy, ax, ay}};
            for (double[] e : edges) {
                // Skips edges that do not cross this row; a flat edge has both ends on the same
                // side and is always skipped, so the division below never divides by zero.
                if ((py < e[1]) == (py < e[3])) continue;
                double t = (py - e[1]) / (e[3] - e[1]);
                double px = e[0] + t * (e[2] - e[0]);
                lo = Math.min(lo, px);
                hi = Math.max(hi, px);
            }
            // A row that crossed no edge keeps lo at Double.MAX_VALUE, above hi, so nothing is
            // filled for it.
            if (lo <= hi) g.fill((int) Math.round(lo), y, (int) Math.round(hi), y + 1, color);
        }
    }
}
