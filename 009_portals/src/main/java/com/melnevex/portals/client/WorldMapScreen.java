package com.melnevex.portals.client;

import com.melnevex.core.client.team.TeamClient;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiEye;
import com.melnevex.core.client.ui.UiTooltip;
import com.melnevex.core.team.TeamPayloads;
import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.map.WorldMapPayloads;
import com.melnevex.portals.map.WorldPlaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The world map of the current dimension: the planet's map with its pins, players and grid, and
 * beside it at most one panel — waypoints or teams.
 *
 * <p>With a panel open the map shrinks to the left.
 */
public final class WorldMapScreen extends Screen {

    private static final int HEADER = 22;
    private static final int FOOTER = 28;
    private static final int HEARTBEAT = 100;

    /** Which panel is open — at most one at a time. Kept across openings. */
    enum Tab { NONE, WAYPOINTS, TEAMS }

    /**
     * Static, so the open panel survives closing and reopening the screen.
     */
    private static Tab open = Tab.NONE;

    private final PlanetMapTexture texture = new PlanetMapTexture("world_map");
    private final Identifier dimension;
    private final WaypointPanel waypoints = new WaypointPanel(this);
    private final TeamsPanel teams = new TeamsPanel(this);

    private long shownKey;
    private double centerX;
    private double centerZ;
    /** Pixels per block. Negative until the first frame, when the planet's size is known. */
    private double scale = -1;
    private boolean dragging;
    private double pressX, pressY;
    private int ticks;

    // mark-here / rename naming — one EditBox under the map.
    private double markX, markZ;
    private int renaming = -1; // -1 = marking a new spot, else renaming this pin id.
    private @Nullable EditBox naming;
    // A name set for a demo shot — picked up by the next init().
    private @Nullable String demoName;
    private int selected = -1;
    private boolean relayout; // schedule a rebuild for the next frame
    /** The {@link TeamClient#version} we last laid widgets out for. */
    private int seenTeams = -1;
    /** The {@link WorldMapClient#version} we last laid widgets out for — a change is a pin arriving. */
    private int seenPlaces = -1;
    // The frame's tooltip, filled by drawMap or a panel, painted last.
    private @Nullable List<net.minecraft.network.chat.Component> tipLines;
    private int tipAccent;

    public WorldMapScreen() {
        super(Component.translatable("melnevex_portals.world_map.title"));
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        this.dimension = player != null
                ? player.level().dimension().identifier()
                : Identifier.withDefaultNamespace("overworld");
        if (player != null) {
            centerX = player.getX();
            centerZ = player.getZ();
        }
        // Ask the server for map updates, telling it which map we already hold.
        WorldMapClient.Held held = WorldMapClient.map(dimension);
        ClientPacketDistributor.sendToServer(
                new WorldMapPayloads.Request(true, held != null ? held.key() : 0L));
    }

    private static net.minecraft.network.chat.Component tr(String key, Object... args) {
        return net.minecraft.network.chat.Component.translatable(
                "melnevex_portals.world_map." + key, args);
    }

    // ------------------------------------------------- access for the panels beside us

    net.minecraft.client.gui.Font font() {
        return font;
    }

    <T extends net.minecraft.client.gui.components.events.GuiEventListener & Renderable & NarratableEntry> T widget(
            T widget) {
        return addRenderableWidget(widget);
    }

    /** Rebuild the widgets on the next frame. */
    void relayout() {
        relayout = true;
    }

    /** Move keyboard focus to the given widget. */
    void focus(net.minecraft.client.gui.components.events.GuiEventListener widget) {
        setFocused(widget);
    }

    /** Offer this frame's tooltip — drawn last, over the footer. */
    void tip(List<net.minecraft.network.chat.Component> lines, int accent) {
        this.tipLines = lines;
        this.tipAccent = accent;
    }

    Identifier dimension() {
        return dimension;
    }

    @Nullable UUID me() {
        return minecraft.player != null ? minecraft.player.getUUID() : null;
    }

    int selected() {
        return selected;
    }

    /** Select a pin; a change of selection rebuilds the widgets. */
    void select(int id) {
        if (selected != id) {
            relayout();
        }
        selected = id;
    }

    /** Pick a pin: select it and show its kind on the Waypoints panel. */
    private void pick(WorldMapPayloads.Place pin) {
        select(pin.id());
        waypoints.showKindOf(pin);
    }

    /** Recentre the map on a block position. */
    void centreOn(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    @Override
    protected void init() {
        seenTeams = TeamClient.version();
        seenPlaces = WorldMapClient.version();
        int y = height - FOOTER + 5;
        int x = 8;
        addRenderableWidget(new UiButton(x, y, 70, 18, tr("center"), UiButton.Style.SECONDARY,
                () -> 0xFFFFB319, this::centerOnMe));
        x += 76;
        addRenderableWidget(new UiButton(x, y, 100, 18, tr("mark_here"), UiButton.Style.SECONDARY,
                () -> 0xFFFFB319, () -> {
                    LocalPlayer player = minecraft.player;
                    if (player != null) startNaming(player.getX(), player.getZ(), -1, "");
                }));
        x += 106;
        addRenderableWidget(new UiButton(x, y, 18, 18, Component.literal("-"), UiButton.Style.SECONDARY,
                () -> 0xFFFFB319, () -> zoom(2.0 / 3.0)));
        addRenderableWidget(new UiButton(x + 22, y, 18, 18, Component.literal("+"), UiButton.Style.SECONDARY,
                () -> 0xFFFFB319, () -> zoom(1.5)));
        int tabW = 62;
        int tabX = width - 6 - tabW;
        addRenderableWidget(new UiButton(tabX, 3, tabW, 16, tr("tab.teams"), UiButton.Style.SECONDARY,
                () -> 0xFFFFB319, () -> toggle(Tab.TEAMS)).selected(() -> open == Tab.TEAMS));
        addRenderableWidget(new UiButton(tabX - tabW - 4, 3, tabW, 16, tr("tab.waypoints"), UiButton.Style.SECONDARY,
                () -> 0xFFFFB319, () -> toggle(Tab.WAYPOINTS)).selected(() -> open == Tab.WAYPOINTS));
        MapPanel panel = panel();
        if (panel != null) panel.layout(mapW(), HEADER, panelW(), mapBottom() - HEADER);
        // Keep a name being typed (or a demo name) across the rebuild.
        String typed = naming != null ? naming.getValue() : demoName;
        // The demo name is used once: it is consumed by the first init after demoNaming.
        demoName = null;
        if (typed != null) {
            naming = null;
            startNaming(markX, markZ, renaming, typed);
        }
    }

    // ----------------------------------------------------------------- geometry
    // With a panel open the map shrinks to the left; without one it fills the screen.

    /** Which panel is open — at most one at a time. */
    private @Nullable MapPanel panel() {
        return switch (open) {
            case NONE -> null;
            case WAYPOINTS -> waypoints;
            case TEAMS -> teams;
        };
    }

    /** A tab button: the same panel closes, another opens. */
    private void toggle(Tab tab) {
        // Pressing the open tab's button closes it; any other tab replaces it, so at most one
        // panel is open.
        open = open == tab ? Tab.NONE : tab;
        relayout();
    }

    /** Open a panel; like {@link #toggle}, but never shuts one that is already open. */
    void show(Tab tab) {
        if (open != tab) {
            open = tab;
            relayout();
        }
    }

    private int panelW() {
        // The panel takes 40% of the width, held between 150 and 200 pixels. Example: width 427
        // gives 170.
        return open == Tab.NONE ? 0 : Mth.clamp(width * 2 / 5, 150, 200);
    }

    private int mapW() {
        return width - panelW();
    }

    /** The map's top edge: below the header. */
    private int mapTop() {
        return HEADER;
    }

    private int mapBottom() {
        return height - FOOTER;
    }

    private void zoom(double factor) {
        WorldMapClient.Held held = held();
        // Zooming does nothing until a map is held, because the limits depend on the planet's
        // size.
        if (held == null || held.map() == null) return;
        scale = clampScale(scale * factor, held.map());
    }

    private double clampScale(double s, PlanetMap map) {
        // Never less than half the scale that fits the whole planet; never more than 4 pixels a block.
        double fit = Math.min((double) mapW() / map.blocksX, (double) (mapBottom() - mapTop()) / map.blocksZ);
        return Mth.clamp(s, fit * 0.5, 4.0);
    }

    private void centerOnMe() {
        net.minecraft.client.player.LocalPlayer player = minecraft.player;
        if (player == null) return;
        centerX = player.getX();
        centerZ = player.getZ();
    }

    WorldMapClient.@Nullable Held held() {
        return WorldMapClient.map(dimension);
    }


    void startNaming(double x, double z, int rename, String typed) {
        // A second naming row replaces the first instead of stacking over it.
        stopNaming();
        markX = x;
        markZ = z;
        renaming = rename;
        int w = namingWidth();
        // Centres the field and its two 50-pixel buttons. Example: 108 = 4 + 50 + 4 + 50, the two
        // gaps and buttons after the box.
        int bx = (mapW() - (w + 108)) / 2;
        int by = namingTop() + 6;
        naming = new EditBox(font, bx, by, w, 18, tr("name"));
        naming.setMaxLength(32);
        naming.setHint(tr(rename >= 0 ? "rename.hint" : "name.hint"));
        naming.setBordered(false);
        naming.setTextColor(0xFFF1E6D0);
        // The box is borderless, so the text is inset 4 pixels inside the well that
        // extractRenderState draws at bx, by.
        naming.setX(bx + 4);
        naming.setY(by + 5);
        naming.setWidth(w - 8);
        naming.setHeight(10);
        // A rename starts from the current name.
        naming.setValue(typed);
        addRenderableWidget(naming);
        setFocused(naming);
        addRenderableWidget(new UiButton(bx + w + 4, by, 50, 18, tr(rename >= 0 ? "rename.save" : "save"),
                UiButton.Style.PRIMARY, () -> 0xFFFFB319, this::saveMark));
        addRenderableWidget(new UiButton(bx + w + 58, by, 50, 18, tr("cancel"),
                UiButton.Style.SECONDARY, () -> 0xFFFFB319, this::stopNaming));
    }

    /** Rename a pin through the naming row. */
    void startRename(WorldMapPayloads.Place place) {
        startNaming(place.x() + 0.5, place.z() + 0.5, place.id(), place.name());
    }

    private int namingWidth() {
        return Math.clamp(mapW() - 150, 60, 180);
    }

    private int namingTop() {
        return mapBottom() - 34;
    }

    private void saveMark() {
        if (naming == null) return;
        String name = naming.getValue().strip();
        // Blank or whitespace-only names send nothing; the row still closes.
        if (!name.isEmpty()) {
            WorldMapClient.send(renaming >= 0
                    ? WorldMapPayloads.Waypoint.rename(renaming, name)
                    : WorldMapPayloads.Waypoint.add(name, Mth.floor(markX), Mth.floor(markZ)));
        }
        stopNaming();
    }

    private void stopNaming() {
        // stopNaming is a no-op when no row is open, so calling it again does not trigger a
        // relayout.
        if (naming == null) return;
        naming = null;
        // The naming widgets are not removed here; the relayout rebuilds the screen without them.
        renaming = -1;
        relayout();
    }

    // ---------------------------------------------------------------- demo shots


    void demoCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    void demoNaming(String name) {
        markX = centerX + 40.0;
        markZ = centerZ + 30.0;
        demoName = name;
    }

    void demoPanel(Tab tab, int pick) {
        open = tab;
        selected = pick;
    }

    WaypointPanel waypointPanel() {
        return waypoints;
    }

    TeamsPanel teamsPanel() {
        return teams;
    }

    // ------------------------------------------------------------------- frame

    @Override
    public void tick() {
        // Every 100 ticks the map request is re-sent with the held map's key, or 0 when no map is
        // held. removed() sends the opposite request when the screen closes.
        if (++ticks % HEARTBEAT == 0) {
            // Heartbeat: keep the server sending map updates.
            WorldMapClient.Held held = held();
            ClientPacketDistributor.sendToServer(
                    new WorldMapPayloads.Request(true, held != null ? held.key() : 0L));
        }
        MapPanel panel = panel();
        if (panel != null) panel.tick();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (naming != null) {
            // While naming, Escape cancels the naming and Enter saves it.
            if (event.isEscape()) {
                stopNaming();
                return true;
            }
            if (event.isConfirmation()) {
                saveMark();
                return true;
            }
            // While naming, every other key goes to the normal handling and the focused field.
            return super.keyPressed(event);
        }
        MapPanel panel = panel();
        if (panel != null && panel.key(event)) return true;
        // Letters belong to a focused field, not to the map key.
        if (getFocused() instanceof EditBox box && box.isFocused()) {
            return super.keyPressed(event);
        }
        if (WorldMapClient.OPEN.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    private boolean onMap(double x, double y) {
        return x < mapW() && y >= mapTop() && y < mapBottom();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A widget first: they must never fall through to the map beneath them.
        if (super.mouseClicked(event, doubleClick)) return true;
        // A click that was not a widget takes the keyboard away from a panel's field.
        if (getFocused() instanceof EditBox box && box != naming) setFocused(null);
        MapPanel panel = panel();
        if (panel != null && panel.click(event.x(), event.y())) return true;
        WorldMapClient.Held held = held();
        if (held == null || held.map() == null || !onMap(event.x(), event.y())) return false;
        // Button 0 starts a drag; a drag that barely moves counts as a click in mouseReleased.
        if (event.button() == 0) {
            dragging = true;
            pressX = event.x();
            pressY = event.y();
            return true;
        }
        if (event.button() == 1) {
            WorldMapPayloads.Place pin = placeAt(held, event.x(), event.y());
            // Shift with button 1 deletes the pin at once, with no confirmation.
            if (pin != null && event.hasShiftDown()) {
                WorldMapClient.send(WorldMapPayloads.Waypoint.of(WorldMapPayloads.Action.DELETE, pin.id()));
                return true;
            }
            if (pin != null) {
                pick(pin);
                show(Tab.WAYPOINTS);
                return true;
            }
            // Empty ground: mark here.
            startNaming(toBlockX(event.x()), toBlockZ(event.y()), -1, "");
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && dragging) {
            dragging = false;
            // A press that did not travel is a click — and a click on a pin selects it.
            WorldMapClient.Held held = held();
            if (held != null && held.map() != null
                    && Math.abs(event.x() - pressX) + Math.abs(event.y() - pressY) < 3) {
                WorldMapPayloads.Place pin = placeAt(held, event.x(), event.y());
                if (pin != null) {
                    pick(pin);
                    show(Tab.WAYPOINTS);
                }
            }
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Needs scale > 0: before the first frame scale is −1, and dividing by it would pan the
        // wrong way.
        if (dragging && event.button() == 0 && scale > 0) {
            centerX -= dx / scale;
            centerZ -= dy / scale;
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // The open panel scrolls first; otherwise the wheel zooms.
        MapPanel panel = panel();
        // A panel that takes the scroll stops the zoom. Horizontal-only scrolling (scrollY 0)
        // never zooms.
        if (panel != null && scrollY != 0 && panel.scroll(x, y, scrollY)) return true;
        WorldMapClient.Held held = held();
        if (held == null || held.map() == null || scrollY == 0 || !onMap(x, y)) {
            return super.mouseScrolled(x, y, scrollX, scrollY);
        }
        // Zoom about the block under the cursor — the point you are looking at stays put.
        double bx = toBlockX(x);
        double bz = toBlockZ(y);
        scale = clampScale(scale * (scrollY > 0 ? 1.25 : 0.8), held.map());
        // Inverse of toBlockX: this solves for centerX so that toBlockX(x) still equals bx.
        centerX = bx - (x - mapW() / 2.0) / scale;
        centerZ = bz - (y - mapMiddle()) / scale;
        return true;
    }

    @Override
    public void removed() {
        ClientPacketDistributor.sendToServer(new WorldMapPayloads.Request(false, 0L));
        texture.close();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ---------------------------------------------------------------- mapping

    /** Screen y of the map's centre. */
    private double mapMiddle() {
        return (mapTop() + mapBottom()) / 2.0;
    }

    private double toBlockX(double sx) {
        return centerX + (sx - mapW() / 2.0) / scale;
    }

    private double toBlockZ(double sy) {
        return centerZ + (sy - mapMiddle()) / scale;
    }

    private interface PointOut { void at(int sx, int sy); }

    /**
     * Screen points for a block position, once per drawn copy — usually one. The map wraps, so a
     * pin near an edge of the planet can show at both sides of the view.
     */
    private void atEveryCopy(PlanetMap map, double x, double z, PointOut out) {
        double halfW = mapW() / 2.0 / scale;
        double halfH = (mapBottom() - mapTop()) / 2.0 / scale;
        // First copy at or past the view's near edge, then repeat whole worlds across it.
        double firstX = x + map.blocksX * Math.ceil((centerX - halfW - x) / map.blocksX);
        double firstZ = z + map.blocksZ * Math.ceil((centerZ - halfH - z) / map.blocksZ);
        // Each copy is one planet width past the last, so a wide view (zoomed far out) can yield
        // several points per pin.
        for (double bx = firstX; bx <= centerX + halfW; bx += map.blocksX) {
            for (double bz = firstZ; bz <= centerZ + halfH; bz += map.blocksZ) {
                out.at((int) Math.round(mapW() / 2.0 + (bx - centerX) * scale),
                        (int) Math.round(mapMiddle() + (bz - centerZ) * scale));
            }
        }
    }

    /** Pins to draw: all but the team pins of hidden teams. */
    private List<WorldMapPayloads.Place> shownPlaces() {
        Set<Integer> hidden = hiddenTeams();
        List<WorldMapPayloads.Place> out = new ArrayList<>();
        for (WorldMapPayloads.Place place : WorldMapClient.places(dimension)) {
            // Only team pins are filtered by the hidden set; private and public pins always show.
            if (place.kind() == WorldPlaces.Kind.TEAM && hidden.contains(place.team())) continue;
            out.add(place);
        }
        return out;
    }

    private WorldMapPayloads.@Nullable Place placeAt(WorldMapClient.Held held, double mx, double my) {
        // Single-element array so the lambda can write the result.
        WorldMapPayloads.Place[] found = {null};
        for (WorldMapPayloads.Place place : shownPlaces()) {
            atEveryCopy(held.map(), place.x() + 0.5, place.z() + 0.5, (x, y) -> {
                // Pins are drawn above their point, so the hit box is centred 5 pixels up. Later
                // pins in the list win on overlap, like the draw order where they paint on top.
                if (Math.abs(mx - x) <= 4 && Math.abs(my - (y - 5)) <= 5) found[0] = place;
            });
        }
        return found[0];
    }

    java.util.Optional<WorldMapPayloads.Place> place(int id) {
        return WorldMapClient.places(dimension).stream().filter(p -> p.id() == id).findFirst();
    }

    // ---------------------------------------------------------------- drawing

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(0, 0, width, height, 0xFF15130F);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Rebuild the widgets when asked to, or when teams or pins changed; keep a focused field focused.
        if (relayout || seenTeams != TeamClient.version() || seenPlaces != WorldMapClient.version()) {
            relayout = false;
            net.minecraft.client.gui.components.events.GuiEventListener focused = getFocused();
            rebuildWidgets();
            if (focused instanceof EditBox box && children().contains(box)) setFocused(box);
        }
        // Cleared every frame, so only a tooltip offered during this frame is drawn.
        tipLines = null;
        WorldMapClient.Held held = held();
        PlanetMap map = held != null ? held.map() : null;
        // The texture is uploaded again only when the held map's key changes, not every frame.
        if (map != null && held.key() != shownKey) {
            texture.show(map);
            shownKey = held.key();
        }
        // The scale stays negative until a map arrives. The first frame with one sets it to 95% of
        // the scale that fits the whole planet, clamped.
        if (map != null && scale < 0) {
            // First sight of a planet: show all of it, with a margin.
            scale = clampScale(Math.min((double) mapW() / map.blocksX,
                    (double) (mapBottom() - mapTop()) / map.blocksZ) * 0.95, map);
        }

        if (map != null && texture.ready()) {
            drawMap(g, held, map, mouseX, mouseY);
        } else {
            net.minecraft.network.chat.Component why = held != null && !held.available()
                    ? tr("none")
                    : tr("drawing");
            g.centeredText(font, why, mapW() / 2, (int) mapMiddle() - 4, 0xFFCDBFA5);
        }

        // Header above the map, footer below it.
        g.fill(0, 0, width, HEADER, 0xFF231F1B);
        g.fill(0, HEADER - 1, width, HEADER, 0xFF0E0C0A);
        g.fill(0, mapBottom(), width, height, 0xFF231F1B);
        g.fill(0, mapBottom(), width, mapBottom() + 1, 0xFF0E0C0A);
        int w = Ui.eyebrow(g, font, tr("title").getString().toUpperCase(java.util.Locale.ROOT), 8, 7, 0xFFFFB319);
        g.text(font, planetName(), 8 + w + 8, 7, 0xFFCDBFA5, false);
        // The waypoints tab's left edge.
        int tabsLeft = width - 6 - 124 - 4;
        // The block under the cursor, wrapped into the planet.
        if (map != null && onMap(mouseX, mouseY) && naming == null) {
            // floorMod keeps the shown coordinate inside the planet even to the left of zero.
            // Example: −5 on a 1000-wide planet shows 995.
            int bx = Math.floorMod(Mth.floor(toBlockX(mouseX)), map.blocksX);
            int bz = Math.floorMod(Mth.floor(toBlockZ(mouseY)), map.blocksZ);
            Ui.textRight(g, font, tr("at", bx, bz), tabsLeft - 8, 7, 0xFFF1E6D0, false);
        }

        MapPanel panel = panel();
        if (panel != null) panel.draw(g, mouseX, mouseY);

        if (naming != null) {
            // The naming row floats over the map, on its own stratum.
            g.nextStratum();
            int boxW = namingWidth();
            int bx = (mapW() - (boxW + 108)) / 2;
            Ui.panel(g, bx - 6, namingTop(), boxW + 108 + 12, 30);
            Ui.well(g, bx, namingTop() + 6, boxW, 18, 2);
        }
        super.extractRenderState(g, mouseX, mouseY, delta);
        // Badge overlays sit above the tab widgets, so they ride a fresh stratum.
        g.nextStratum();
        badge(g, tabsLeft, WorldMapClient.offers().size());
        // Pending team invites, on the teams tab.
        badge(g, width - 6 - 62, TeamClient.view().invites().size());

        if (naming == null) footerLine(g);
        // The tooltip offered this frame.
        if (tipLines != null) {
            g.nextStratum();
            UiTooltip.draw(g, font, tipLines, mouseX, mouseY, tipAccent, width, height);
        }
    }

    /** A count blip at a tab's top-left corner; nine and more read as "9+". */
    private void badge(GuiGraphicsExtractor g, int tabX, int count) {
        if (count <= 0) return;
        // Counts of 10 and up show as "9+" so the badge stays narrow.
        String n = count > 9 ? "9+" : Integer.toString(count);
        int bw = font.width(n) + 4;
        int bx = tabX - 3;
        int by = 1;                 // top edge
        Ui.plate(g, bx, by, bw, 9, 0xFFFFB319, false);
        g.text(font, n, bx + 2, by + 1, 0xFF0E0C0A, false);
    }

    /** The footer's line: the latest team notice if there is one, else the key hint. */
    private void footerLine(GuiGraphicsExtractor g) {
        // Starts right of the footer buttons (8 + 70 + 6 + 100 + 6 + 40 = 230, plus a gap).
        int x = 242;
        int y = height - FOOTER + 10;
        int room = width - 8 - x;
        TeamPayloads.Notice notice = TeamClient.notice();
        if (notice != null) {
            UiEye.draw(g, x, y, 1, notice.ok() ? UiEye.Mood.AWAKE : UiEye.Mood.BLOCKED, 0xFF231F1B, 7);
            Ui.ticker(g, font, notice.text().getString(), x + 11 + 5, y, room - 11 - 5,
                    notice.ok() ? 0xFFF1E6D0 : 0xFFFF4D4D);
            return;
        }
        Ui.ticker(g, font, tr("hint").getString(), x, y, room, 0xFFA0937D);
    }

    private net.minecraft.network.chat.Component planetName() {
        // There are no names for these worlds — the dimension is all we have.
        if (dimension.getPath().equals("overworld")) return tr("overworld");
        return net.minecraft.network.chat.Component.literal(dimension.getPath().replace('_', ' '));
    }

    private void drawMap(GuiGraphicsExtractor g, WorldMapClient.Held held, PlanetMap map,
                         int mouseX, int mouseY) {
        int top = mapTop();
        int bottom = mapBottom();
        int mw = mapW();
        double halfW = mw / 2.0 / scale;
        double halfH = (bottom - top) / 2.0 / scale;
        // Texture coordinates in planet widths, so values outside 0–1 repeat the texture across
        // the wrap seam.
        float u0 = (float) ((centerX - halfW) / map.blocksX);
        float u1 = (float) ((centerX + halfW) / map.blocksX);
        float v0 = (float) ((centerZ - halfH) / map.blocksZ);
        float v1 = (float) ((centerZ + halfH) / map.blocksZ);
        g.blit(texture.id(), 0, top, mw, bottom, u0, u1, v0, v1);

        // The map repeats past its own edges. Clip the draw to the map's rect and dim whatever
        // lies beyond the one world around the centre.
        g.enableScissor(0, top, mw, bottom);
        // Screen edges of the one planet copy centred on centerX and centerZ; everything outside
        // it is dimmed as a repeat.
        int oneLeft = (int) Math.round(mw / 2.0 - map.blocksX / 2.0 * scale);
        int oneRight = (int) Math.round(mw / 2.0 + map.blocksX / 2.0 * scale);
        int oneTop = (int) Math.round(mapMiddle() - map.blocksZ / 2.0 * scale);
        int oneBottom = (int) Math.round(mapMiddle() + map.blocksZ / 2.0 * scale);
        int dim = 0x70000000;
        if (oneLeft > 0) g.fill(0, top, oneLeft, bottom, dim);
        if (oneRight < mw) g.fill(oneRight, top, mw, bottom, dim);
        // The top and bottom strips are clamped to the columns between oneLeft and oneRight, so
        // the corners already dimmed by the side strips are not darkened twice.
        if (oneTop > top) g.fill(Math.max(0, oneLeft), top, Math.min(mw, oneRight), oneTop, dim);
        if (oneBottom < bottom) g.fill(Math.max(0, oneLeft), oneBottom, Math.min(mw, oneRight), bottom, dim);

        // Grid under everything else.
        grid(g, held, map, top, bottom);

        // Continent names, at every copy like the pins.
        for (PlanetMap.Label label : map.labels) {
            net.minecraft.network.chat.Component name =
                    net.minecraft.network.chat.Component.literal(label.name().toUpperCase(java.util.Locale.ROOT));
            atEveryCopy(map, label.x() * map.blocksX / map.width,
                    label.y() * map.blocksZ / map.height,
                    (x, y) -> Ui.textOutlined(g, font, name, x - font.width(name) / 2, y - 4,
                            0xFFFFE0A0, 0xFF000000));
        }

        // The spawn point.
        atEveryCopy(map, held.spawnX() + 0.5, held.spawnZ() + 0.5,
                (x, y) -> PlanetPresetScreen.spawnMarker(g, x, y));

        // Pins, then other players, then your own arrow.
        net.minecraft.client.player.LocalPlayer me = minecraft.player;
        boolean onTheMap = onMap(mouseX, mouseY) && naming == null;
        // Pins are hit-tested only on the map and while nothing is being named.
        WorldMapPayloads.Place hoveredPlace = onTheMap ? placeAt(held, mouseX, mouseY) : null;
        for (WorldMapPayloads.Place place : shownPlaces()) {
            boolean chosen = place.id() == selected;
            atEveryCopy(map, place.x() + 0.5, place.z() + 0.5, (x, y) -> pin(g, place, x, y, chosen));
        }

        WorldMapPayloads.Marker hoveredPlayer = null;
        for (WorldMapPayloads.Marker other : WorldMapClient.players(dimension)) {
            WorldMapPayloads.Marker[] hit = {null};
            atEveryCopy(map, other.x() + 0.5, other.z() + 0.5, (x, y) -> {
                arrow(g, x, y, other.yaw(), 0.8, 0xFF000000 | other.color());
                if (Math.abs(mouseX - x) <= 5 && Math.abs(mouseY - y) <= 5) hit[0] = other;
            });
            // The last matching player in the list wins a hover overlap.
            if (hit[0] != null) hoveredPlayer = hit[0];
        }

        if (me != null) {
            float yaw = me.getYRot();
            atEveryCopy(map, me.getX(), me.getZ(), (x, y) -> arrow(g, x, y, yaw, 1.0, 0xFFFFB319));
        }
        if (naming != null) {
            atEveryCopy(map, markX, markZ, (x, y) -> roundPin(g, x, y, Ui.beat(0.6f) ? 0xFFFFB319 : 0xFFFFE0A0));
        }

        g.disableScissor();

        // Tooltips only while the cursor is on the map.
        if (!onTheMap) return;

        // The hovered pin, else player, else spawn, else the terrain under the cursor.
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        int accent = 0xFFFFB319;
        if (hoveredPlace != null) {
            lines.addAll(placeLines(hoveredPlace));
            accent = placeColor(hoveredPlace);
        } else if (hoveredPlayer != null) {
            lines.add(net.minecraft.network.chat.Component.literal(hoveredPlayer.name()));
            int team = hoveredPlayer.team();
            TeamClient.team(team).ifPresent(t ->
                    lines.add(net.minecraft.network.chat.Component.literal(t.name())));
            accent = 0xFF000000 | hoveredPlayer.color();
        } else if (near(map, held.spawnX() + 0.5, held.spawnZ() + 0.5, mouseX, mouseY)) {
            lines.add(tr("spawn"));
        } else {
            // Coordinates mod the world first — the map wraps.
            int i = Mth.floor(Math.floorMod(Mth.floor(toBlockX(mouseX)), map.blocksX)
                    * (double) map.width / map.blocksX);
            int j = Mth.floor(Math.floorMod(Mth.floor(toBlockZ(mouseY)), map.blocksZ)
                    * (double) map.height / map.blocksZ);
            PlanetBiome biome = map.biomeAt(i, j);
            int continent = map.continentAt(i, j);
            String land = map.labels.stream()
                    .filter(l -> l.continent() == continent)
                    .map(PlanetMap.Label::name).findFirst().orElse(null);
            lines.add(net.minecraft.network.chat.Component.translatable(biome.translationKey()));
            if (land != null) lines.add(net.minecraft.network.chat.Component.literal(land)
                    .withColor(0xFFFFE0A0));
            accent = 0xFFB4C2CE;
        }
        tip(lines, accent);
    }

    /** Name, kind line, distance, and {@code remove_hint} for ours. */
    List<net.minecraft.network.chat.Component> placeLines(WorldMapPayloads.Place place) {
        List<net.minecraft.network.chat.Component> lines = new ArrayList<>();
        lines.add(net.minecraft.network.chat.Component.literal(place.name()));

        java.util.UUID me = me();
        // With no local player, me is null and equals gives false, so no pin counts as mine.
        boolean mine = place.owner().equals(me);
        switch (place.kind()) {
            case PRIVATE -> lines.add(place.from().isEmpty()
                    ? tr("kind.private")
                    : tr("kind.private_from", place.from()));
            case PUBLIC -> lines.add(tr("kind.public", place.ownerName()));
            case TEAM -> lines.add(tr("kind.team",
                    TeamClient.team(place.team()).map(TeamPayloads.TeamView::name).orElse("?"),
                    place.ownerName()));
        }
        lines.add(tr("distance", distanceTo(place)));
        if (mine) lines.add(tr("remove_hint"));
        return lines;
    }

    /** Blocks to a pin — Pythagoras on the shortest way across the wrapping map. */
    int distanceTo(WorldMapPayloads.Place place) {
        net.minecraft.client.player.LocalPlayer me = minecraft.player;
        if (me == null) return 0;
        // Wrap each axis to the shorter way round the planet.
        WorldMapClient.Held held = held();
        double dx = place.x() + 0.5 - me.getX();
        double dz = place.z() + 0.5 - me.getZ();
        if (held != null && held.map() != null) {
            // Wraps dx into [−blocksX/2, blocksX/2) so the shorter way round is used. Example:
            // blocksX 1000, dx 900 → floorMod(1400, 1000) − 500 = −100.
            dx = Math.floorMod(Math.round(dx) + held.map().blocksX / 2, held.map().blocksX) - held.map().blocksX / 2;
            dz = Math.floorMod(Math.round(dz) + held.map().blocksZ / 2, held.map().blocksZ) - held.map().blocksZ / 2;
        }
        // Falls back to straight-line distance, without wrapping, while no map is held.
        return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
    }

    /** A pin's colour: private amber, public blue, team pins in their team's colour. */
    static int placeColor(WorldMapPayloads.Place place) {
        return switch (place.kind()) {
            case PRIVATE -> 0xFFFFB319;
            case PUBLIC -> 0xFF5FB8FF;
            case TEAM -> 0xFF000000 | teamColor(place.team());
        };
    }

    /** A team's colour, with a dull unknown — never a crash at a pin. */
    static int teamColor(int id) {
        return com.melnevex.core.client.team.TeamClient.team(id)
                .map(TeamPayloads.TeamView::color).orElse(0x8A7F70);
    }

    /** Hidden teams, for filtering out their pins. */
    static Set<Integer> hiddenTeams() {
        return com.melnevex.core.client.team.TeamClient.view().teams().stream()
                .filter(TeamPayloads.TeamView::hidden)
                .map(TeamPayloads.TeamView::id)
                .collect(java.util.stream.Collectors.toSet());
    }

    private boolean near(PlanetMap map, double x, double z, int mouseX, int mouseY) {
        boolean[] hit = {false};
        atEveryCopy(map, x, z, (sx, sy) -> hit[0] |= Math.abs(mouseX - sx) <= 4 && Math.abs(mouseY - sy) <= 4);
        return hit[0];
    }

    /**
     * Grid lines every 64 blocks, doubled until they stand at least 56 pixels apart, numbered in the
     * planet's own coordinates; and a dashed equator when the planet has bands.
     */
    private void grid(GuiGraphicsExtractor g, WorldMapClient.Held held, PlanetMap map, int top, int bottom) {
        int mw = mapW();
        int step = 64;
        while (step * scale < 56.0 && step < 1 << 20) step *= 2;
        double left = toBlockX(0);
        double right = toBlockX(mw);
        // Labels wrap into the planet, so a line past its edge reads as the same place.
        for (long x = (long) Math.ceil(left / step) * step; x <= right; x += step) {
            int sx = (int) Math.round(mw / 2.0 + (x - centerX) * scale);
            g.fill(sx, top, sx + 1, bottom, 0x28FFFFFF);
            // Grid labels wrap into the planet, so a line at blocksX reads 0 again.
            g.text(font, Integer.toString(Math.floorMod(x, map.blocksX) == 0 ? 0 : Math.floorMod(x, map.blocksX)), sx + 2, top + 3, 0x99FFFFFF, false);
        }
        double upper = toBlockZ(top);
        double lower = toBlockZ(bottom);
        for (long z = (long) Math.ceil(upper / step) * step; z <= lower; z += step) {
            int sy = (int) Math.round(mapMiddle() + (z - centerZ) * scale);
            g.fill(0, sy, mw, sy + 1, 0x28FFFFFF);
            g.text(font, Integer.toString(Math.floorMod(z, map.blocksZ)), 2, sy + 2, 0x99FFFFFF, false);
        }
        if (!held.bands()) return;
        // The equator sits at half the planet's height. Passing centerX puts the dashed line
        // through every vertical copy in view.
        atEveryCopy(map, centerX, map.blocksZ / 2.0, (x, y) -> {
            for (int dx = 0; dx < mw; dx += 6) g.fill(dx, y, dx + 3, y + 1, 0x66FFE0A0);
            g.text(font, tr("equator"), mw - 4 - font.width(tr("equator")), y - 10, 0xCCFFE0A0, false);
        });
    }

    /**
     * A pin's shape, from its kind: private pins are round, public ones flags, team pins squares.
     * The selected pin gets blinking corner brackets around it, and every pin its name beside it.
     */
    private void pin(GuiGraphicsExtractor g, WorldMapPayloads.Place place, int x, int y, boolean chosen) {
        int color = placeColor(place);
        switch (place.kind()) {
            case PRIVATE -> roundPin(g, x, y, color);
            case PUBLIC -> flag(g, x, y, color);
            case TEAM -> squarePin(g, x, y, color);
        }
        // Corner brackets around the chosen pin, not over it: the shape stays whole.
        if (chosen && Ui.beat(0.8f)) {
            int x0 = x - 6, y0 = y - 12, x1 = x + 7, y1 = y + 2;
            int b = 0xFFFFB319;
            g.fill(x0, y0, x0 + 3, y0 + 1, b); g.fill(x0, y0, x0 + 1, y0 + 3, b);
            g.fill(x1 - 3, y0, x1, y0 + 1, b); g.fill(x1 - 1, y0, x1, y0 + 3, b);
            g.fill(x0, y1 - 1, x0 + 3, y1, b); g.fill(x0, y1 - 3, x0 + 1, y1, b);
            g.fill(x1 - 3, y1 - 1, x1, y1, b); g.fill(x1 - 1, y1 - 3, x1, y1, b);
        }
        Ui.textOutlined(g, font, net.minecraft.network.chat.Component.literal(place.name()),
                x + 7, y - 10, 0xFFF1E6D0, 0xFF000000);
    }

    /** A private pin, and the spot being named — a rounded bead. */
    private static void roundPin(GuiGraphicsExtractor g, int x, int y, int color) {
        g.fill(x, y - 4, x + 1, y + 1, 0xFF0E0C0A);           // stem
        g.fill(x - 3, y - 9, x + 4, y - 3, 0xFF0E0C0A);       // head outline
        g.fill(x - 2, y - 10, x + 3, y - 9, 0xFF0E0C0A);      // head outline, top
        g.fill(x - 2, y - 8, x + 3, y - 4, color);            // head fill
    }

    /** A public pin — a little pennant flying right of a dark pole. */
    private static void flag(GuiGraphicsExtractor g, int x, int y, int color) {
        g.fill(x - 1, y - 11, x + 1, y + 1, 0xFF0E0C0A);      // pole (dark casing)
        g.fill(x + 1, y - 11, x + 7, y - 4, 0xFF0E0C0A);      // cloth casing
        g.fill(x + 1, y - 10, x + 6, y - 9, color);           // cloth — a notched pennant
        g.fill(x + 1, y - 9, x + 5, y - 7, color);
        g.fill(x + 1, y - 7, x + 3, y - 5, color);
        g.fill(x, y - 11, x + 1, y + 1, 0xFFB4C2CE);          // pole highlight
    }

    /** A team pin — a square on a stalk, team-coloured, with a lighter top row. */
    private static void squarePin(GuiGraphicsExtractor g, int x, int y, int color) {
        g.fill(x, y - 4, x + 1, y + 1, 0xFF0E0C0A);           // stem
        g.fill(x - 4, y - 11, x + 5, y - 3, 0xFF0E0C0A);      // square frame
        g.fill(x - 3, y - 10, x + 4, y - 4, color);           // square fill
        g.fill(x - 3, y - 10, x + 4, y - 9, Ui.shade(color, 1.25f));
    }

    /** A player's arrow — an outlined triangle pointing along {@code yaw}. */
    private static void arrow(GuiGraphicsExtractor g, int x, int y, float yaw, double size, int color) {
        double rad = Math.toRadians(yaw);
        // Yaw 0 points toward +z (screen down); the side vector is the forward vector turned a
        // quarter turn.
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double sx = -fz;
        double sz = fx;
        // An outer dark triangle, then a smaller coloured one inside it, make the outline.
        double a = 8 * size, b = 5 * size, c = 6 * size, d = 6 * size, e = 3.5 * size, f = 4 * size;
        triangle(g, x + fx * a, y + fz * a,
                x - fx * b + sx * c, y - fz * b + sz * c,
                x - fx * b - sx * c, y - fz * b - sz * c, 0xFF0E0C0A);
        triangle(g, x + fx * d, y + fz * d,
                x - fx * e + sx * f, y - fz * e + sz * f,
                x - fx * e - sx * f, y - fz * e - sz * f, color);
    }

    /** A filled triangle by scanlines, built from one-pixel-high rectangle fills. */
    private static void triangle(GuiGraphicsExtractor g, double ax, double ay,
                                 double bx, double by, double cx, double cy, int color) {
        int y0 = (int) Math.floor(Math.min(ay, Math.min(by, cy)));
        int y1 = (int) Math.ceil(Math.max(ay, Math.max(by, cy)));
        for (int y = y0; y <= y1; y++) {
            double py = y + 0.5;
            double lo = Double.MAX_VALUE;
            double hi = -Double.MAX_VALUE;
            double[][] edges = {{ax, ay, bx, by}, {bx, by, cx, cy}, {cx, cy, ax, ay}};
            for (double[] e : edges) {
                // An edge counts only where the scanline's centre crosses it. The strict < skips
                // horizontal edges, so there is no division by zero.
                if ((py < e[1]) != (py < e[3])) {
                    double t = (py - e[1]) / (e[3] - e[1]);
                    double px = e[0] + t * (e[2] - e[0]);
                    lo = Math.min(lo, px);
                    hi = Math.max(hi, px);
                }
            }
            // A scanline that crosses no edge leaves lo above hi and draws nothing.
            if (lo <= hi) g.fill((int) Math.round(lo), y, (int) Math.round(hi), y + 1, color);
        }
    }
}
