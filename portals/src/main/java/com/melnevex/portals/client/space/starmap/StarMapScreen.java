package com.melnevex.portals.client.space.starmap;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiTooltip;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.Ring;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.client.WorldMapClient;
import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.client.space.free.render.SystemClock;
import com.melnevex.portals.client.space.starmap.course.CourseClient;
import com.melnevex.portals.client.space.system.ClientSystem;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.ViewFrame;
import com.melnevex.portals.space.free.fly.FlightFrame;
import com.melnevex.portals.space.free.fly.FreeFlightLocal;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The star map: every body of a star system on one plane. */
public final class StarMapScreen extends Screen {

    static final int HEADER = 22;
    static final int FOOTER = 14;

    private static final double ZOOM_STEP = 1.3;
    private static final float GLIDE_SECONDS = 0.45F;

    private static final int ORBIT = 0x40f1e6d0;
    private static final int ORBIT_MOON = 0x34f1e6d0;
    private static final int ORBIT_PICKED = 0xa8ffb319;
    private static final int ORBIT_COURSE = 0x905fb8ff;
    private static final int AU_RING = 0x2cf1e6d0;
    private static final int NIGHT = 0x8c000000;
    static final int COURSE = 0xff5fb8ff;
    static final int YOU = 0xffffb319;

    private static final int SPECKS = 90;

    /**
     * Where the player is, on the plane: a point and a heading in free space, or the body they are on.
     *
     * @param point   the position, or {@code null} outside free space
     * @param body    the body the player is on, or {@code null} in space
     * @param dirU    the player's heading on the plane, u component
     * @param dirV    the player's heading on the plane, v component
     */
    record Here(@Nullable Vec3d point, @Nullable String body, double dirU, double dirV) {

        static final Here NOWHERE = new Here(null, null, 0, 0);
    }

    private final StarMapPanel panel = new StarMapPanel(this);
    /** The body to focus when the map opens, or {@code null}. */
    private final @Nullable String openOn;

    private @Nullable StarSystem system;
    private @Nullable SystemState state;
    /** The layout of everything the map shows. */
    private @Nullable MapScene scene;
    private @Nullable MapPlane plane;
    private double scale = 1.0;
    private double tick;
    private boolean placed;

    /** Where the player is, found afresh each frame. */
    private Here here = Here.NOWHERE;

    // The view. It centres on a body, not on a map coordinate: a moon moves as the system runs,
    // and a camera holding a fixed point would lose it.
    /** Whatever the view is about, or {@code null} when it is about the map's centre. */
    private @Nullable String anchor;
    /** Whether the anchor is this frame's find of the player rather than something named by id. */
    private boolean anchorPlayer;
    /** Where the view's centre sits off its anchor, on the plane. */
    private double offsetU;

    /**
     * Where the view's centre sits off its anchor, like {@link #offsetU offsetU}.
     */
    private double offsetV;
    private double zoom = 1e-6;

    /** Whether the view is currently easing towards a new target. */
    private boolean gliding;
    /**
     * The nanosecond the glide started.
     */
    private long glideStart;
    private double glideFromU;
    private double glideFromV;
    private double glideFromZoom;
    /**
     * The zoom a glide is arriving at.
     */
    private double glideToZoom;

    /**
     * The view this frame resolved to, so input acts on what is on screen.
     */
    private @Nullable MapView shown;

    /**
     * The body the panel is about. Never null.
     */
    private String selected = "";

    /** What the cursor is over this frame, or {@code null}. */
    private @Nullable String hovered;
    private boolean dragging;
    private double pressX;
    private double pressY;

    private final List<Picking.Target> targets = new ArrayList<>();
    private final List<Picking.Band> bands = new ArrayList<>();
    /**
     * The screen rectangles of the AU labels drawn this frame.
     */
    private final List<LabelLayout.Rect> auLabels = new ArrayList<>();
    /**
     * Where the player's mark is this frame, if it is shown.
     */
    private double @Nullable [] you;

    /**
     * Buttons the star map places in the panel, kept so {@link #updateButtons updateButtons} can say which ones show.
     */
    private @Nullable UiButton setCourse;
    private @Nullable UiButton clearCourse;
    private @Nullable UiButton go;

    /**
     * The tooltip to draw this frame, if any.
     */
    private @Nullable List<Component> tipLines;
    private int tipAccent;

    /** @param openOn the body to come down on, or null for the whole system. */
    StarMapScreen(@Nullable String openOn) {
        super(tr("title"));
        this.openOn = openOn;
    }

    static Component tr(String key, Object... args) {
        return Component.translatable("melnevex_portals.star_map." + key, args);
    }

    static Component text(StarMapText.Text t) {
        return Component.translatable(t.key(), t.args().toArray());
    }

    @Nullable
    StarSystem system() {
        return system;
    }

    @Nullable
    MapScene scene() {
        return scene;
    }

    @Nullable
    SystemState state() {
        return state;
    }

    Here here() {
        return here;
    }

    double scale() {
        return scale;
    }

    String selected() {
        return selected;
    }

    Font font() {
        return font;
    }

    /**
     * The panel passes the map its tooltip lines rather than drawing them, so the tooltip is drawn last, over everything.
     */
    void tip(List<Component> lines, int accent) {
        tipLines = lines;
        tipAccent = accent;
    }

    int panelW() {
        // Example: at width 480 the panel is 0.36 × 480 ≈ 173 pixels; narrow screens stop at 140,
        // wide ones at 184.
        return Math.clamp(Math.round(width * 0.36F), 140, 184);
    }

    int mapW() {
        return width - panelW();
    }

    int mapTop() {
        return HEADER;
    }

    int mapBottom() {
        return height - FOOTER;
    }

    private double middleX() {
        return mapW() / 2.0;
    }

    private double middleY() {
        return (mapTop() + mapBottom()) / 2.0;
    }

    /**
     * Half the map area's shorter side, less a margin, never under 20.
     */
    private double halfView() {
        // Example: a 300 by 200 map gives min(300, 200) / 2 - 4 = 96 pixels.
        return Math.max(20, Math.min(mapW(), mapBottom() - mapTop()) / 2.0 - 4);
    }

    private boolean onMap(double x, double y) {
        return x >= 0 && x < mapW() && y >= mapTop() && y < mapBottom();
    }

    /**
     * The top of the button column, read off the buttons rather than counted: how many of them show depends on what is selected.
     */
    int buttonsTop() {
        // With no button visible, the top stays at the bottom margin, height - 6.
        int top = height - 6;
        for (UiButton b : new UiButton[]{setCourse, clearCourse, go}) {
            if (b == null) continue;

            if (b.visible) top = Math.min(top, b.getY());
        }
        return top;
    }

    @Override
    protected void init() {
        // The zoom controls sit over the map, top right.
        int y = 3;
        int wholeW = font.width(tr("whole")) + 14;
        int x = width - 6 - wholeW;
        addRenderableWidget(new UiButton(x, y, wholeW, 16, tr("whole"),
                UiButton.Style.SECONDARY, () -> YOU, this::reset));
        x -= 18 + 4;
        addRenderableWidget(new UiButton(x, y, 18, 16, Component.literal("+"),
                UiButton.Style.SECONDARY, () -> YOU,
                () -> zoomAbout(middleX(), middleY(), ZOOM_STEP)));
        x -= 18 + 4;
        addRenderableWidget(new UiButton(x, y, 18, 16, Component.literal("-"),
                UiButton.Style.SECONDARY, () -> YOU,
                () -> zoomAbout(middleX(), middleY(), 1 / ZOOM_STEP)));

        // The course and go buttons sit at the foot of the panel. They are shown and hidden
        // rather than rebuilt, by updateButtons.
        int px = mapW() + 6;
        int pw = panelW() - 12;
        int by = height - 6 - 18;
        setCourse = (UiButton) addRenderableWidget(new UiButton(px, by, pw, 18, tr("set_course"),
                UiButton.Style.PRIMARY, () -> COURSE, () -> Course.set(selected)));
        clearCourse = (UiButton) addRenderableWidget(new UiButton(px, by, pw, 18, tr("clear_course"),
                UiButton.Style.SECONDARY, () -> COURSE, Course::clear));
        go = (UiButton) addRenderableWidget(new UiButton(px, by - 22, pw, 18, tr("go"),
                UiButton.Style.SECONDARY, () -> 0xffb4c2ce, this::go));
        updateButtons();
    }

    /**
     * Which buttons show now: a target that can be steered offers the course, one that is the course clears it, and Go shows only where the player may go.
     */
    private void updateButtons() {
        if (setCourse == null || clearCourse == null || go == null) return;

        boolean steer = steerable(selected);
        boolean isCourse = selected.equals(Course.target());
        setCourse.visible = steer && !isCourse;
        clearCourse.visible = steer && isCourse;
        go.visible = mayGo(selected);

        int bottom = height - 6 - 18;
        // Go sits one row of 22 pixels above the course button when that shows, and takes its
        // place when it does not.
        go.setY(steer ? bottom - 22 : bottom);
    }

    /** Whether a course can be set to it: the primary or any body that is not a belt. */
    private boolean steerable(String id) {
        if (system == null || scene == null) return false;

        // The primary is checked on its own, since steerable does not rely on the scene's indexOf
        // to find it.
        if (id.equals(system.primary().id())) return true;

        int i = scene.indexOf(id);
        return i >= 0 && scene.kind(i) != MapScene.Kind.BELT;
    }

    /** Whether the player may jump there: only in free space, only with gamemaster permission. */
    private boolean mayGo(String id) {
        LocalPlayer p = minecraft.player;
        if (p == null || scene == null || !FreeSpace.is(p.level())) return false;

        // Go is offered only with gamemaster permission, and go checks it again before sending the
        // command.
        if (!p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return false;

        // Only a body is a place to go: a belt is not.
        int i = scene.indexOf(id);
        Body body = i >= 0 ? scene.body(i) : null;
        return body != null && body.kind() != BodyKind.BELT;
    }

    /** Asks the server to move the player to the selected body. */
    private void go() {
        LocalPlayer p = minecraft.player;
        if (p == null || !mayGo(selected)) return;

        // The selected id goes into the command as it is; the server decides whether the move
        // happens.
        p.connection.sendCommand("hardhoofportals space goto " + selected);
    }


    // ---------------------------------------------------------------- frame

    /** Pulls the live frame, or returns false and the caller draws nothing. */
    private boolean refresh() {
        StarSystem now = ClientSystem.system();
        if (now == null || minecraft.level == null) return false;

        // Comparing by identity rebuilds the state, plane and scene whenever the client holds a
        // different StarSystem object.
        if (now != system) {
            build(now);
        }
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        tick = SystemClock.ticks(minecraft.level, partial);

        // The state is taken at the frame's fractional tick.
        state.at(tick);
        scene.update(state);

        here = findHere(partial);

        // The first view needs the system, scene and this frame's position of the player, so it
        // waits until refresh has all three.
        if (!placed) {
            placeInitial();
            placed = true;
        }
        return true;
    }

    private void build(StarSystem s) {
        system = s;
        state = new SystemState(s, () -> ClientSystem.snapshot(s.index()));
        plane = MapPlane.of(s);
        scene = new MapScene(state, plane);
        scale = FreeSpace.scale(s);
        // Placement is redone for the new system on the next refresh, since the old view's anchor
        // and zoom belong to the old system.
        placed = false;       // the view about a body cannot be placed without the system
        gliding = false;
        shown = null;
        selected = s.primary().id();
    }

    /**
     * Where the player is on the plane.
     *
     * <p>Outside free space this is the body of the player's dimension, if the map shows it. In free space it is the eye position, with the look direction carried onto the plane by stepping 1000 blocks along it.
     *
     * @param partial the frame's fractional tick.
     */
    private Here findHere(float partial) {
        LocalPlayer p = minecraft.player;
        if (p == null || scene == null) return Here.NOWHERE;

        if (!FreeSpace.is(p.level())) {
            String body = ClientBodies.bodyOf(p.level().dimension());
            // A body the map does not show is dropped, so no mark is drawn for it.
            return new Here(null, body != null && scene.indexOf(body) >= 0 ? body : null, 0, 0);
        }
        Vec3 eye = p.getEyePosition(partial);
        Vec3d at = FreeSpace.toSystem(eye.x, eye.y, eye.z, scale);

        // The direction comes off the frame the ship flies in, or the fixed frame without one.
        ViewFrame frame = FreeFlightLocal.frame();
        Vec3 look = FlightFrame.look(p.getViewYRot(partial), p.getViewXRot(partial));
        Vec3d dir = (frame != null ? frame : ViewFrame.FIXED)
                .toSystem(look.x, look.y, look.z);
        double across = Math.hypot(dir.x(), dir.y());
        // A look nearly straight along the plane's normal gives no usable heading: under 0.2 of
        // the unit direction lies across the plane, and no arrow is drawn.
        if (across < 0.2) return new Here(at, null, 0, 0);

        // The heading is found by placing two points 1000 blocks apart through the scene's
        // projection, so it bends the same way the map compresses distances.
        final double step = 1000.0;
        double[] a = scene.place(at);
        // Only the in-plane part of the look is stepped along, scaled to unit length; the z
        // component is dropped.
        double[] b = scene.place(at.add(new Vec3d(
                dir.x() / across * step, dir.y() / across * step, 0)));
        return new Here(at, null, b[0] - a[0], b[1] - a[1]);
    }

    /**
     * Sets the first view: the body the map was opened on, the body the player is on, whatever holds the player in space, the player, or the whole system.
     *
     * <p>Done once, after the system has arrived.
     */
    private void placeInitial() {
        String primary = system.primary().id();
        double half = halfView();

        double whole = FocusZoom.whole(system, plane, half);

        // The body the map was opened on, if the map shows it, else the body the player is on.
        String focus = openOn != null && (openOn.equals(primary) || scene.indexOf(openOn) >= 0)
                ? openOn : here.body();

        anchor = null;
        anchorPlayer = false;
        offsetU = offsetV = 0;

        if (focus == null || focus.equals(primary)) {
            selected = primary;
            zoom = clampZoom(whole);

            if (focus == null && here.point() != null) {
                // The player is in space: frame the body whose reach holds them, if any.
                int holding = holding(here.point());
                if (holding >= 0) {
                    Body body = scene.body(holding);
                    double extent = body != null ? FocusZoom.extent(system, body)
                            : scene.radius(holding) * 14.0;
                    // Wide enough to show the player as well.
                    extent = Math.max(extent, here.point().distance(scene.position(holding)) * 1.25);
                    anchor = scene.id(holding);
                    selected = anchor;
                    zoom = clampZoom(FocusZoom.around(extent, scene.factor(holding), half));
                } else {
                    anchorPlayer = true;
                }
            }
            return;
        }

        int i = scene.indexOf(focus);
        selected = focus;
        // A belt has no single position to follow, so the view stays about the map's centre while
        // the belt is selected.
        anchor = scene.kind(i) == MapScene.Kind.BELT ? null : focus;
        zoom = clampZoom(FocusZoom.focus(scene, i, half));
    }

    /** Which top-level body holds the player, or -1. Nearest wins, measured against each body's reach. */
    private int holding(Vec3d p) {
        int best = -1;
        // Starting at 1.0 means a body holds the player only when they are inside its reach, ratio
        // below 1; the smallest ratio wins.
        double bestRatio = 1.0;
        for (int i = 0; i < scene.size(); i++) {
            // Only top-level, non-belt bodies with a positive reach count; the negated test also
            // skips a NaN reach.
            if (scene.top(i) != i || scene.kind(i) == MapScene.Kind.BELT || !(scene.reach(i) > 0)) continue;

            double ratio = p.distance(scene.position(i)) / scene.reach(i);
            if (ratio < bestRatio) {
                bestRatio = ratio;
                best = i;
            }
        }
        return best;
    }


    // ---------------------------------------------------------------- view

    /** Zooming out to half the whole system is as far as it goes. */
    private double minZoom() {
        // Never zooming out past half the whole-system framing keeps the system from shrinking to
        // a dot.
        return FocusZoom.whole(system, plane, halfView()) * 0.5;
    }

    private double maxZoom() {
        double half = halfView();
        // The whole system magnified, or four times the closest framing of any body, whichever is more.
        double most = FocusZoom.whole(system, plane, half) * 16.0;
        for (int i = 0; i < scene.size(); i++) {
            if (scene.kind(i) != MapScene.Kind.BELT) {
                // Each body can be enlarged to four times its own framing, so even the smallest
                // moon can fill the view.
                most = Math.max(most, FocusZoom.focus(scene, i, half) * 4.0);
            }
        }
        return most;
    }

    private double clampZoom(double z) {
        return Math.clamp(z, minZoom(), maxZoom());
    }

    /** Where the view is about, on the plane, this frame. */
    private double[] anchorPlane() {
        // Following the player re-reads their position each frame; without a point in space the
        // view falls back to a named anchor, then to the centre.
        if (anchorPlayer && here.point() != null) {
            // Re-read every frame: the player moves.
            return scene.place(here.point());
        }
        if (anchor != null) {
            int i = scene.indexOf(anchor);
            // A missing or belt anchor yields the map's centre, (0, 0) on the plane, where the
            // star sits.
            if (i >= 0 && scene.kind(i) != MapScene.Kind.BELT) return new double[]{scene.u(i), scene.v(i)};
        }
        return new double[]{0, 0};
    }

    /**
     * The view for this frame, settled or mid-glide.
     */
    private MapView view() {
        double[] a = anchorPlane();
        double cx = middleX();
        double cy = middleY();

        if (!gliding) {
            return new MapView(zoom, a[0] + offsetU, a[1] + offsetV, cx, cy);
        }
        // t is the fraction of GLIDE_SECONDS gone, from wall-clock nanoseconds, so a glide takes
        // the same time at any frame rate.
        float t = (System.nanoTime() - glideStart) / 1e9f / GLIDE_SECONDS;
        // The glide ends by snapping onto the anchor with no offset and the final zoom; offsetU
        // and offsetV are cleared so the next frame stays there.
        if (t >= 1) {
            gliding = false;
            zoom = glideToZoom;
            offsetU = offsetV = 0;
            return new MapView(zoom, a[0], a[1], cx, cy);
        }

        // Zoom is eased in its logarithm, so each step scales by the same factor.
        double e = Ui.easeInOut(t);
        // Interpolating log(zoom) makes a glide from zoom 1e-6 to 1e-4 pass 1e-5 halfway, rather
        // than near 5e-5 as a linear blend would.
        double z = Math.exp(Math.log(glideFromZoom) + (Math.log(glideToZoom) - Math.log(glideFromZoom)) * e);

        // The centre moves by screen distance rather than plane distance, so the target
        // closes in evenly on screen whichever way the zoom goes.
        double u;
        double v;
        if (glideToZoom >= glideFromZoom) {
            // Zooming in: the offset from the target is held in screen pixels at the start zoom
            // and shrinks by (1 - e), then is turned back into plane units at the current zoom, so
            // the target slides in evenly on screen.
            double du = (a[0] - glideFromU) * glideFromZoom;
            double dv = (a[1] - glideFromV) * glideFromZoom;
            u = a[0] - du * (1 - e) / z;
            v = a[1] - dv * (1 - e) / z;
        } else {
            // Out: from where the camera was, easing towards the target.
            double eu = (glideFromU - a[0]) * glideToZoom;
            double ev = (glideFromV - a[1]) * glideToZoom;
            u = glideFromU - eu * e / z;
            v = glideFromV - ev * e / z;
        }
        return new MapView(z, u, v, cx, cy);
    }

    /** The view last drawn, so input acts on where the user sees the bodies. */
    private MapView currentView() {
        // Input acts on the view drawn last frame; before the first frame it is worked out afresh.
        return shown != null ? shown : view();
    }

    /**
     * Stops a glide where it is, so the next move starts from what is on screen rather than from the glide's end.
     */
    private void settle() {
        if (!gliding) return;

        MapView v = view();
        gliding = false;
        keep(v);
    }

    /** Makes {@code v} the view there now is, without moving it. */
    private void keep(MapView v) {
        double[] a = anchorPlane();
        zoom = v.zoom();
        // The offset is stored relative to the anchor, so a view about a moving moon keeps
        // following it after a pan or zoom.
        offsetU = v.centreU() - a[0];
        offsetV = v.centreV() - a[1];
        shown = v;
    }

    /**
     * Glides to {@code anchorId}, or to the map's centre when it is null.
     *
     * @param player    the anchor is the player's position and follows them.
     * @param targetZoom the target zoom level.
     */
    private void glideTo(@Nullable String anchorId, boolean player, double targetZoom) {
        if (scene == null) return;
        MapView from = currentView();

        glideFromU = from.centreU();
        glideFromV = from.centreV();
        glideFromZoom = from.zoom();

        anchor = anchorId;
        anchorPlayer = player;
        offsetU = offsetV = 0;
        glideToZoom = clampZoom(targetZoom);
        // zoom is set to the target now, so a settle or keep during the glide overwrites it with
        // what is on screen.
        zoom = glideToZoom;
        glideStart = System.nanoTime();
        gliding = true;
    }

    private void reset() {
        if (scene == null) return;
        glideTo(null, false, FocusZoom.whole(system, plane, halfView()));
    }

    /** Glides to frame {@code id}, or to the whole system when the map does not show it. */
    private void focus(String id) {
        if (scene == null) return;
        int i = scene.indexOf(id);
        if (i < 0) {
            reset();
            return;
        }

        double z = FocusZoom.focus(scene, i, halfView());
        // A belt is framed about the map's centre rather than anchored.
        glideTo(scene.kind(i) == MapScene.Kind.BELT ? null : id, false, z);
    }

    private void zoomAbout(double sx, double sy, double factor) {
        if (scene == null) return;
        settle();
        MapView v = currentView();
        // The clamped zoom is applied about the screen point, so the plane point under the cursor
        // stays put.
        keep(v.zoomedAbout(sx, sy, clampZoom(v.zoom() * factor)));
    }

    private void select(String id) {
        selected = id;
        updateButtons();
    }


    // ---------------------------------------------------------------- input

    /**
     * Whether {@code event} is one of the keys that open the map, which also close it.
     */
    static boolean closes(KeyEvent event) {
        return WorldMapClient.OPEN.matches(event) || CourseClient.STAR_MAP.matches(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (closes(event)) {
            onClose();
            return true;
        }
        int key = event.key();
        boolean handled = switch (key) {
            case InputConstants.KEY_J -> {
                reset();
                yield true;
            }
            case InputConstants.KEY_PERIOD, InputConstants.KEY_W -> {
                zoomAbout(middleX(), middleY(), ZOOM_STEP);
                yield true;
            }
            case InputConstants.KEY_MINUS -> {
                zoomAbout(middleX(), middleY(), 1 / ZOOM_STEP);
                yield true;
            }
            default -> false;
        };
        if (handled) return true;

        return super.keyPressed(event);
    }

    /** The body under the cursor, or null, picked from what was drawn this frame. */
    private @Nullable String pickAt(double x, double y) {
        return onMap(x, y) && scene != null ? scene.pick(targets, bands, x, y, 4) : null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so the buttons over the map take their clicks before the
        // map does.
        if (super.mouseClicked(event, doubleClick)) return true;

        if (scene == null || !onMap(event.x(), event.y())) return false;
        if (event.button() != InputConstants.MOUSE_BUTTON_RIGHT) return false;

        // A right double-click on a body selects it and glides to it; a double-click on empty map
        // starts a drag as usual.
        if (doubleClick) {
            String id = pickAt(event.x(), event.y());
            if (id != null) {
                select(id);
                focus(id);
                dragging = false;
                return true;
            }
        }

        dragging = true;
        pressX = event.x();
        pressY = event.y();
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging && event.button() == InputConstants.MOUSE_BUTTON_RIGHT) {
            dragging = false;
            // A press that barely moved is a click, not a drag.
            if (Math.abs(event.x() - pressX) + Math.abs(event.y() - pressY) < 3) {
                String id = pickAt(event.x(), event.y());
                if (id != null) select(id);
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging && scene != null && event.button() == InputConstants.MOUSE_BUTTON_RIGHT) {
            settle();
            keep(currentView().dragged(dx, dy));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (scene != null && scrollY != 0 && onMap(x, y)) {
            // A scroll step is clamped to ±3 notches: at most 1.3³ ≈ 2.2 times zoom per event.
            zoomAbout(x, y, Math.pow(ZOOM_STEP, Math.clamp(scrollY, -3, 3)));
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    /**
     * The map closes once there is no system to show.
     */
    @Override
    public void tick() {
        if (ClientSystem.system() == null) onClose();
    }

    /** The game keeps running while the map is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }


    // ---------------------------------------------------------------- render

    /** A plain dark fill. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xff15130f);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The tooltip is cleared first; drawing the map, panel and buttons may set it again, and
        // the last call wins.
        tipLines = null;

        if (!refresh()) {
            g.centeredText(font, tr("none"), width / 2, height / 2 - 4, 0xffcdbfa5);
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            return;
        }

        // The selection falls back to the primary when the system no longer shows it, such as
        // after a system change.
        if (!selected.equals(system.primary().id()) && scene.indexOf(selected) < 0) selected = system.primary().id();

        MapView view = view();
        // The view is stored before drawing so input this frame uses the same view as the pixels.
        shown = view;

        drawMap(g, view, mouseX, mouseY);
        g.nextStratum();
        drawHeader(g);
        // Buttons are updated every frame, as Go and the course depend on the player's level,
        // permission and course, which change without input here.
        updateButtons();
        panel.draw(g, mouseX, mouseY);

        super.extractRenderState(g, mouseX, mouseY, partialTick);
        buttonTips();

        // Last, one stratum up, so the tooltip draws over everything.
        if (tipLines != null) {
            g.nextStratum();
            UiTooltip.draw(g, font, tipLines, mouseX, mouseY, tipAccent, width, height);
        }
    }

    /**
     * Tooltips for the set-course and go buttons while they are hovered.
     */
    private void buttonTips() {
        if (setCourse != null && setCourse.visible && setCourse.isHovered()) {
            tip(List.of(tr("set_course"), tr("set_course.tip")), COURSE);
        }
        if (go != null && go.visible && go.isHovered()) {
            tip(List.of(tr("go"), tr("go.tip")), 0xffb4c2ce);
        }
    }

    private void drawHeader(GuiGraphicsExtractor g) {
        g.fill(0, 0, width, HEADER, 0xff231f1b);
        g.fill(0, HEADER - 1, width, HEADER, 0xff0e0c0a);

        // The system's name and catalogue numbers, in the room left before the zoom controls.
        int w = Ui.eyebrow(g, font, tr("title").getString().toUpperCase(Locale.ROOT),
                8, 7, YOU);
        int x = 8 + w + 8;
        // The room left is the width minus the Whole button, the two 18-pixel zoom buttons with
        // their gaps (44), a margin and the title; it is never under 10 pixels.
        int room = width - 6 - (font.width(tr("whole")) + 14) - 44 - 8 - x;
        String name = system.name() + "  " + system.catalogue();
        Ui.ticker(g, font, name, x, 7, Math.max(10, room), 0xffcdbfa5);
    }


    // ------------------------------------------------------------ the map

    private void drawMap(GuiGraphicsExtractor g, MapView view, int mouseX, int mouseY) {
        int right = mapW();
        int top = mapTop();
        int bottom = mapBottom();

        g.fill(0, top, right, bottom, 0xff15130f);
        g.enableScissor(0, top, right, bottom);

        MapPaint paint = new MapPaint(g, 0, top, right, bottom);
        specks(paint);

        double starX = view.sx(0);
        double starY = view.sy(0);

        auLabels.clear();
        auRings(g, paint, view, starX, starY);
        targets.clear();
        bands.clear();
        belts(paint, view, starX, starY);
        orbits(paint, view);

        // The course line goes under the bodies.
        String course = courseTarget();
        you = youOnScreen(view);
        double[] aim = course != null ? onScreen(view, course) : null;
        // The course line is left out while the player stands on the course's own body, where it
        // would have no length.
        if (you != null && aim != null && (here.body() == null || !course.equals(here.body()))) {
            paint.dashed(you[0], you[1], aim[0], aim[1], 4, 3, 1, Ui.alpha(COURSE, 0.8f));
        }

        bodies(paint, view, starX, starY, course);

        if (here.point() != null && you != null) {
            double len = Math.hypot(here.dirU(), here.dirV());
            paint.arrow(you[0], you[1],
                    len > 0 ? here.dirU() / len : 0,
                    // The plane's v runs opposite to the screen's y.
                    len > 0 ? -here.dirV() / len : 0, YOU);
        }

        hovered = onMap(mouseX, mouseY) ? scene.pick(targets, bands, mouseX, mouseY, 4) : null;
        labels(g, view);

        g.disableScissor();

        g.fill(0, bottom, right, height, 0xff231f1b);
        g.fill(0, bottom, right, bottom + 1, 0xff0e0c0a);
        Ui.ticker(g, font, tr("hint").getString(), 6, bottom + 3, right - 12, 0xffa0937d);

        if (!onMap(mouseX, mouseY)) return;

        // A body first, then the player's mark, then an AU label.
        if (hovered != null) {
            tip(panel.hoverLines(hovered), panel.accent(hovered));
        } else if (you != null && here.point() != null && Math.hypot(mouseX - you[0], mouseY - you[1]) <= 6) {
            tip(List.of(tr("you")), YOU);
        } else for (LabelLayout.Rect r : auLabels) {
            if (mouseX >= r.x() && mouseX < r.x() + r.w() && mouseY >= r.y() && mouseY < r.y() + r.h()) {
                tip(List.of(tr("scale.title"), tr("scale.body")), YOU);
            }
        }
    }

    /** The faint dots behind everything, at fixed places, so the map is never empty. */
    private void specks(MapPaint paint) {
        int w = mapW();
        int top = mapTop();
        int h = mapBottom() - top;

        for (int k = 0; k < SPECKS; k++) {
            // Each speck takes three values from its own indices, 3k to 3k + 2, so the x, y and
            // alpha of a dot are independent.
            double x = unit(0x5eed, 3 * k) * w;
            double y = top + unit(0x5eed, 3 * k + 1) * h;
            // Alpha runs from 0x18 up to just under 0x50.
            int alpha = 0x18 + (int) (unit(0x5eed, 3 * k + 2) * 0x38);
            paint.dot(x, y, alpha << 24 | 0xf1e6d0);
        }
    }

    /**
     * Dashed circles at 0.01 to 1000 AU, each at its compressed distance, with a label.
     */
    private void auRings(GuiGraphicsExtractor g, MapPaint paint, MapView view, double sx, double sy) {
        double au = system.blocksPerAu();
        final int LABEL_H = 10;
        double last = 0;
        double diag = Math.hypot(mapW(), mapBottom() - mapTop());
        double toMiddle = Math.hypot(sx - middleX(), sy - middleY());
        // With the star within a pixel of the map's middle, labels go straight up, angle -π/2.
        double toward = toMiddle < 1
                ? -Math.PI / 2
                : Math.atan2(middleY() - sy, middleX() - sx);
        for (int k = -2; k <= 3; k++) {
            double distance = Math.pow(10.0, k);
            double px = view.zoom() * plane.compress(distance * au);
            // Too small a ring, or too close to the last ring drawn, is skipped.
            if (px < 14 || px - last < 18) continue;
            last = px;

            // Rings that cannot cross the map are skipped.
            if (px < toMiddle - diag || px > toMiddle + diag) continue;

            // About one segment per 5 pixels of circumference, clamped to 24–2400; every other
            // segment is drawn, which makes the dashes.
            int n = (int) Math.clamp(Math.ceil(2 * Math.PI * px / 5.0), 24, 2400);
            for (int s = 0; s < n; s += 2) {
                double a0 = 2 * Math.PI * s / n;
                double a1 = 2 * Math.PI * (s + 1) / n;
                paint.line(sx + px * Math.cos(a0), sy + px * Math.sin(a0),
                        sx + px * Math.cos(a1), sy + px * Math.sin(a1), 1, AU_RING);
            }
            // Each label stands on its own circle, towards the middle of the map, and is not
            // drawn past the frame.
            Component label = text(StarMapText.au(distance));
            double lx = sx + px * Math.cos(toward) + 3;
            double ly = sy + px * Math.sin(toward) - LABEL_H;
            int lw = font.width(label);
            // A label that would cross the map's 2-pixel frame is dropped, and gets no tooltip
            // rectangle.
            if (lx < 2 || lx + lw > mapW() - 2 || ly < mapTop() + 2
                    || ly + 9 > mapBottom() - 2) continue;
            g.text(font, label, (int) Math.round(lx), (int) Math.round(ly), 0xffa0937d, false);
            auLabels.add(new LabelLayout.Rect(
                    Math.round(lx) - 1, Math.round(ly) - 1, lw + 2, LABEL_H));
        }
    }

    private void belts(MapPaint paint, MapView view, double sx, double sy) {
        for (int i = 0; i < scene.size(); i++) {
            if (scene.kind(i) != MapScene.Kind.BELT) continue;
            Body belt = scene.body(i);
            Ring ring = belt != null ? belt.ring() : null;
            if (ring == null) continue;

            double in = view.zoom() * plane.compress(ring.innerBlocks());
            double out = view.zoom() * plane.compress(ring.outerBlocks());
            bands.add(new Picking.Band(belt.id(), sx, sy, in, out));

            // A belt off screen still adds its band, so it can be picked and labelled.
            if (!paint.onMap(sx, sy, out)) continue;

            // Dots at fixed places in the ring, each turning at its own Kepler speed around the star.
            double mu = system.orbitMu(belt.id());
            // The fixed alpha 0xb4 overrides any alpha bits in the ring colour.
            int colour = 0xb4000000 | ring.colourRgb() & 0xffffff;
            // Seeding with the id's hash keeps each belt's dots in the same places across frames
            // and reopenings.
            long seed = belt.id().hashCode() * 0x9e3779b97f4a7c15L;
            // As many dots as the ring's size on screen asks for, within bounds.
            int dots = (int) Math.clamp((out - in) * out / 40.0, 140, 1400);
            for (int k = 0; k < dots; k++) {
                double r = ring.innerBlocks() + ring.width() * unit(seed, 2 * k + 1);
                double angle = unit(seed, 2 * k) * (2 * Math.PI)
                        + Math.sqrt(mu / (r * r * r)) * tick;
                double rho = plane.compress(r);
                paint.dot(view.sx(rho * Math.cos(angle)), view.sy(rho * Math.sin(angle)), colour);
            }
            if (belt.id().equals(selected)) {
                paint.circle(sx, sy, in - 0.5, in + 0.5, Ui.alpha(YOU, 0.6f));
                paint.circle(sx, sy, out - 0.5, out + 0.5, Ui.alpha(YOU, 0.6f));
            }
        }
    }

    /**
     * Draws each orbit: a planet's on the compressed plane around the star, a moon's around its parent.
     */
    private void orbits(MapPaint paint, MapView view) {
        String course = courseTarget();

        for (int i = 0; i < scene.size(); i++) {
            MapScene.Kind kind = scene.kind(i);
            if (kind == MapScene.Kind.BELT) continue;
            String id = scene.id(i);

            // A moon's path is drawn around its own parent, and only while the moon shows.
            // A black hole with a parent is drawn like a moon.
            boolean moon = kind == MapScene.Kind.MOON
                    || kind == MapScene.Kind.BLACK_HOLE && scene.parent(i) >= 0;
            // Hidden moons skip their orbit too, so a zoomed-out map is not crowded with tiny
            // loops.
            if (moon && !scene.visible(i, view.zoom())) continue;

            int colour = id.equals(selected) ? ORBIT_PICKED
                    : id.equals(course) ? ORBIT_COURSE
                    : moon ? ORBIT_MOON : ORBIT;

            OrbitPath path = scene.path(i);
            if (moon) {
                int p = scene.parent(i);
                // A moon's path is sized by its parent's local scale factor, not the plane's
                // compression.
                final double size = 2 * Math.PI * path.apoapsis() * scene.factor(i) * view.zoom();
                orbit(paint, view, path, (x, y) -> scene.local(p, x, y), size, colour);
            } else {
                double size = 2 * Math.PI * plane.compress(path.apoapsis()) * view.zoom();
                orbit(paint, view, path, plane::toPlane, size, colour);
            }
        }
    }

    /** {@code map} carries each conic point onto the plane; {@code sizePx} sets the number of chords. */
    private void orbit(MapPaint paint, MapView view, OrbitPath path, ToPlane map, double sizePx, int colour) {
        // About one chord per 8 pixels of orbit circumference, between 16 and 96.
        int n = (int) Math.clamp(Math.ceil(sizePx / 8.0), 16, 96);
        double[] p = new double[3];
        // Each vertex is carried once: the screen point a chord ends at is the next one's start.
        path.at(0, p, 0);
        double[] a = screen(view, map.at(p[0], p[1]));
        double lastE = 0;
        for (int k = 1; k <= n; k++) {
            double e = 2 * Math.PI * k / n;
            path.at(e, p, 0);
            double[] b = screen(view, map.at(p[0], p[1]));
            // The pad grows with the chord, since the true path bows out beyond it.
            double chord = Math.hypot(b[0] - a[0], b[1] - a[1]);
            // The 3% plus 2 pixels keeps chords whose curve bulges onto the map from being culled.
            double pad = chord * 0.03 + 2;
            if (paint.touches(Math.min(a[0], b[0]) - pad, Math.min(a[1], b[1]) - pad,
                    Math.max(a[0], b[0]) + pad, Math.max(a[1], b[1]) + pad)) {
                // Only chords that reach the map are subdivided, by their length on screen.
                int m = (int) Math.clamp(Math.ceil(chord / 5), 1, 64);
                double[] from = a;
                // The last subdivision ends exactly on b, so no gap opens between chords.
                for (int j = 1; j <= m; j++) {
                    double[] to;
                    if (j == m) {
                        to = b;
                    } else {
                        // Intermediate points are taken from the conic between the two anomalies,
                        // not along the straight chord.
                        path.at(lastE + (e - lastE) * j / m, p, 0);
                        to = screen(view, map.at(p[0], p[1]));
                    }
                    paint.line(from[0], from[1], to[0], to[1], 1, colour);
                    from = to;
                }
            }
            a = b;
            lastE = e;
        }
    }

    private static double[] screen(MapView view, double[] uv) {
        return new double[]{view.sx(uv[0]), view.sy(uv[1])};
    }

    private void bodies(MapPaint paint, MapView view, double starX, double starY,
                        @Nullable String course) {
        double z = view.zoom();
        Star primary = system.primary();
        double sr = scene.starDiscPx(z);
        paint.disc(starX, starY, sr + 1, 0xff0e0c0a);
        paint.disc(starX, starY, sr, 0xff000000 | primary.colourRgb());
        targets.add(new Picking.Target(primary.id(), starX, starY, sr, true));

        String youShown = shownId(here.body(), z);
        String courseShown = shownId(course, z);
        marks(paint, primary.id(), starX, starY, sr, youShown, courseShown);

        // Top-level bodies first, then moons, then black holes in front, so a body's
        // moons are not painted over by it.
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < scene.size(); i++) {
                MapScene.Kind kind = scene.kind(i);
                if (kind == MapScene.Kind.BELT
                        || (kind == MapScene.Kind.BLACK_HOLE ? pass != 2
                        : (pass == 2 || (pass == 0) == (kind == MapScene.Kind.MOON)))) continue;
                boolean visible = scene.visible(i, z);

                double x = view.sx(scene.u(i));
                double y = view.sy(scene.v(i));
                double r = scene.discPx(i, z);
                double marker = scene.markerPx(i, z);
                // Every body is a target, visible or not.
                targets.add(new Picking.Target(scene.id(i), x, y, marker, visible));

                // Twelve extra pixels leave room for the marks drawn around a body near the edge.
                if (!visible || !paint.onMap(x, y, marker + 12)) continue;
                body(paint, i, x, y, r, starX, starY);
                marks(paint, scene.id(i), x, y, marker, youShown, courseShown);
            }
        }
    }

    /**
     * The drawn body {@code id} is shown as at this zoom, or null: the primary is always itself.
    */
    private @Nullable String shownId(@Nullable String id, double z) {
        if (id == null) return null;
        if (id.equals(system.primary().id())) return id;

        int i = scene.indexOf(id);
        if (i < 0 || scene.kind(i) == MapScene.Kind.BELT) return null;
        // A hidden moon is shown as the body standing for it at this zoom, so marks land on what
        // is drawn.
        int s = scene.shown(i, z);
        return s >= 0 ? scene.id(s) : null;
    }

    private void body(MapPaint paint, int i, double x, double y, double r,
                      double starX, double starY) {
        if (scene.kind(i) == MapScene.Kind.BLACK_HOLE) {
            paint.blackHole(x, y, r);
            return;
        }
        Body body = scene.body(i);
        if (body == null) {
            Star star = scene.star(i);
            paint.disc(x, y, r + 1, 0xff0e0c0a);
            paint.disc(x, y, r, 0xff000000 | (star != null ? star.colourRgb() : 0xffffff));
            return;
        }

        Ring ring = body.hasRings() ? body.ring() : null;
        double squash = 1;
        double away = 0;
        // One scale for the disc and the rings, from the disc's pixel radius and the body's radius.
        double k = r / Math.max(1e-9, body.radiusBlocks());
        int ringColour = 0;
        if (ring != null) {
            double cos = Math.cos(body.axialTilt());
            squash = Math.abs(cos);
            // With a tilt past 90° the ring's far side turns round, so π is added.
            away = -body.spin().axisLongitude() + (cos < 0 ? Math.PI : 0);

            ringColour = Ui.withAlpha(ring.colourRgb(),
                    80 + Math.round(ring.opacity() * 144F));
            // The far half of the ring goes under the disc, the near half over it, two calls
            // apart.
            paint.ring(x, y, ring.innerBlocks() * k, ring.outerBlocks() * k, squash, away, ringColour, false);
        }

        paint.disc(x, y, r + 1, 0xff0e0c0a);
        paint.disc(x, y, r, 0xff000000 | body.colourRgb());
        paint.nightSide(x, y, r, Math.atan2(starY - y, starX - x), NIGHT);

        // The near half of the ring goes over the disc.
        if (ring != null) {
            paint.ring(x, y, ring.innerBlocks() * k, ring.outerBlocks() * k, squash, away, ringColour, true);
        }
    }

    /** Markers that belong on top of whatever drew the body, rings included. */
    private void marks(MapPaint paint, String id, double x, double y, double r,
                       @Nullable String youShown, @Nullable String courseShown) {
        if (id.equals(youShown)) paint.circle(x, y, r + 2, r + 3.3, YOU);
        if (id.equals(courseShown)) paint.diamond(x, y, r, COURSE);
        // The brackets blink with Ui.beat, so the selection stands out from the steady marks.
        if (id.equals(selected) && Ui.beat(0.8f)) {
            paint.brackets(x, y, r, YOU);
        }
    }

    // --------------------------------------------------------------- markers

    /** The course's target, but only where it can be steered to: never a belt. */
    private @Nullable String courseTarget() {
        String id = Course.target();
        // A course to a belt, or to anything not steerable in this system, is treated as no
        // course.
        return id != null && steerable(id) ? id : null;
    }

    /** {@code id} on this frame's screen, or null when it is not shown right now. */
    private double @Nullable [] onScreen(MapView view, String id) {
        if (id.equals(system.primary().id())) return new double[]{view.sx(0), view.sy(0)};

        int i = scene.indexOf(id);
        int s = i >= 0 ? scene.shown(i, view.zoom()) : -1;
        if (s < 0) return null;

        return new double[]{view.sx(scene.u(s)), view.sy(scene.v(s))};
    }

    private double @Nullable [] youOnScreen(MapView view) {
        if (here.point() != null) return screen(view, scene.place(here.point()));
        return here.body() != null ? onScreen(view, here.body()) : null;
    }

    // ---------------------------------------------------------------- labels

    /**
     * Places the body and belt names, by priority, clear of the discs, the AU labels and the player's mark.
     */
    private void labels(GuiGraphicsExtractor g, MapView view) {
        final double DOT_CLEAR = 1, LABEL_H = 10,
                LABEL_PAD = 2;

        List<LabelLayout.Label> labels = new ArrayList<>();
        // AU labels are already placed and count as obstacles; each visible disc is added.
        List<LabelLayout.Rect> obstacles = new ArrayList<>(auLabels);

        String course = courseTarget();
        for (Picking.Target t : targets) {
            if (!t.visible()) continue;
            obstacles.add(LabelLayout.Rect.around(t.x(), t.y(), t.radius() + 1));
            String name = panel.mapLabel(t.id()).getString();
            labels.add(new LabelLayout.Label(t.id(),
                    t.x(), t.y(), t.radius() + DOT_CLEAR,
                    font.width(name) + LABEL_PAD, LABEL_H,
                    priority(t.id(), course)));
        }

        // The player's mark is an obstacle too.
        if (you != null && here.point() != null) {
            obstacles.add(LabelLayout.Rect.around(you[0], you[1], 8));
        }

        // A belt's label sits mid-ring, on the side facing the middle of the map.
        for (Picking.Band b : bands) {
            double dx = middleX() - b.x();
            double dy = middleY() - b.y();
            double len = Math.hypot(dx, dy);
            // A band centred within a pixel of the middle puts its label straight above, like the
            // AU labels.
            if (len < 1) {
                dx = 0;
                dy = -1;
                len = 1;
            }
            double mid = (b.inner() + b.outer()) / 2;
            String name = panel.name(b.id());
            labels.add(new LabelLayout.Label(b.id(),
                    b.x() + dx / len * mid, b.y() + dy / len * mid, 0,
                    font.width(name) + LABEL_PAD, LABEL_H,
                    priority(b.id(), course)));
        }

        LabelLayout.Rect bounds = new LabelLayout.Rect(2, mapTop() + 2,
                mapW() - 4, mapBottom() - mapTop() - 4);

        for (Map.Entry<String, LabelLayout.Rect> e : LabelLayout.place(labels, obstacles, bounds).entrySet()) {
            LabelLayout.Rect r = e.getValue();
            Ui.textOutlined(g, font, panel.mapLabel(e.getKey()),
                    (int) Math.round(r.x()) + 1, (int) Math.round(r.y()) + 1,
                    labelColour(e.getKey()), 0xff000000);
        }
    }

    /**
     * Label priority: the selected body, the course, the player's body and the primary first, then by kind.
     */
    private int priority(String id, @Nullable String course) {
        if (id.equals(selected)) return 1000;
        if (id.equals(course)) return 900;
        if (id.equals(here.body())) return 800;
        if (id.equals(system.primary().id())) return 700;

        int i = scene.indexOf(id);
        if (i < 0) return 0;
        Body body = scene.body(i);
        return switch (scene.kind(i)) {
            // Black holes rank just below the selection, above the course, so they are nearly
            // always labelled.
            case BLACK_HOLE -> 950;
            case STAR -> 600;
            case PLANET -> body != null && body.kind() == BodyKind.DWARF
                    ? 150
                    : 300 + (int) Math.min(200, (body != null ? body.physical().radiusEarths() : 0) * 10);
            // Moons of the anchored body rank 400, above most planets; other moons 100.
            case MOON -> anchor != null && anchor.equals(scene.id(scene.top(i))) ? 400 : 100;
            case BELT -> 50;
        };
    }

    private int labelColour(String id) {
        if (id.equals(selected)) return YOU;
        if (id.equals(system.primary().id())) return 0xffffe0a0;
        int i = scene.indexOf(id);
        if (i < 0) return 0xfff1e6d0;
        return switch (scene.kind(i)) {
            case BLACK_HOLE -> 0xffff6b2c;
            case STAR -> 0xffffe0a0;
            case PLANET -> 0xfff1e6d0;
            case MOON -> 0xffcdbfa5;
            case BELT -> 0xffa0937d;
        };
    }

    /**
     * A fixed value in [0, 1) from a seed and an index (SplitMix64), so the same dots land in the same places every frame.
    */
    private static double unit(long seed, long k) {
        // SplitMix64: the seed is stepped by the golden-ratio increment (k + 1) times, then mixed;
        // the top 53 bits become a double, so the result is always below 1.
        long z = seed + (k + 1) * 0x9E3779B97f4a7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= (z >>> 31);
        return (z >>> 11) * 0x1.0p-53;
    }

    /** Projects a conic point onto the map plane. */
    private interface ToPlane {
        double[] at(double x, double y);
    }
}
