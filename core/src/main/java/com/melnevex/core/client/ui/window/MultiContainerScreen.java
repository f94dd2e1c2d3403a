package com.melnevex.core.client.ui.window;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiSlot;
import com.melnevex.core.client.ui.UiTooltip;
import com.melnevex.core.menu.multi.MultiContainerMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * The screen behind {@link MultiContainerMenu}. The player inventory and every section are
 * drawn as separate windows that can be moved, resized, snapped, maximized and minimized.
 *
 * <p>Mouse events are caught first, mapped into the layout space of the window under the
 * pointer and reposted to this screen; the inventory window's origin is the superclass's
 * leftPos/topPos. Whatever no window takes is handled last as a click outside.
 */
public final class MultiContainerScreen extends AbstractContainerScreen<MultiContainerMenu>
        implements PinnedScreen {
    private static final Identifier HIGHLIGHT_BACK = Identifier.withDefaultNamespace("container/slot_highlight_back");
    private static final Identifier HIGHLIGHT_FRONT = Identifier.withDefaultNamespace("container/slot_highlight_front");
    private static final String KEY = "melnevex_core:containers/";

    private static final double AWAY = -1_000_000;
    private static final int TAB_H = 11;
    private static final int HANDLE = 7;
    private static final int MIN_TAB_H = 14;

    private final HostWindow inventory;
    private final HostWindow[] sectionWindows;

    /** Paint and input order, bottom first. Only listed windows may be raised. */
    private final List<HostWindow> windows = new ArrayList<>();
    /** All windows in fixed order, inventory first. */
    private final List<HostWindow> order = new ArrayList<>();

    private @Nullable Drag drag;

    /** The window each mouse button was pressed in, so its drags and release go to the same window. */
    private final @Nullable HostWindow[] captured = new HostWindow[9];

    /** Presses we consumed, so their releases and drags are consumed to match. */
    private final boolean[] swallowed = new boolean[9];

    /** True while our own code posts an event, so the listeners let it through. */
    private boolean reposting;
    /** The window addressed by the post in flight. */
    private @Nullable HostWindow repostTo;

    /** True while posting the positionless away-past-the-screen events. */
    private boolean outside;

    /** The window under the pointer while the deferred elements (tooltips) are extracted. */
    private @Nullable HostWindow tooltipWindow;
    /** True while onTooltip redraws a tooltip itself, so the hook leaves that call alone. */
    private boolean tooltipAgain;

    private static final class Drag {
        final HostWindow win;
        final boolean resize;
        /** Screen pixels: a drag that stays within two pixels of here is a click, not a change. */
        final double startX;
        final double startY;
        /** The layout at the start of the drag; snaps are taken from it. */
        final WindowLayout before;
        /** Move: where the grab point sits inside the window. Resize: from the bottom right. */
        double grabX;
        double grabY;
        boolean moved;
        WindowMath.@Nullable Place snap;

        Drag(HostWindow win, boolean resize, double x, double y) {
            this.win = win;
            this.resize = resize;
            this.startX = x;
            this.startY = y;
            this.before = win.layout;
        }
    }

    /** The window under a point, and the chrome part of it (NONE: plain content). */
    private record Target(@Nullable HostWindow window, WindowChrome.Hit hit) {
    }

    /** A minimized window's tab in the restore strip along the bottom edge. */
    private record StripTab(HostWindow window, WindowMath.Rect rect) {
    }

    public MultiContainerScreen(MultiContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 176, 100);
        this.inventory = new HostWindow(-1, KEY + "inventory", playerInventory.getDisplayName(), 176, 100);

        List<MultiContainerMenu.Section> sections = menu.sections();
        this.sectionWindows = new HostWindow[sections.size()];
        this.order.add(inventory);
        // Sections sharing a menu id get an ordinal, so each keeps its own saved layout.
        for (MultiContainerMenu.Section s : sections) {
            int ordinal = 0;
            for (MultiContainerMenu.Section before : sections) {
                if (before.index() < s.index() && before.menuId().equals(s.menuId())) {
                    ordinal++;
                }
            }
            HostWindow win = new HostWindow(s.index(), KEY + s.menuId() + "#" + ordinal, s.title(), s.width(), s.height());
            sectionWindows[s.index()] = win;
            order.add(win);
        }

        // Paint bottom up: the higher sections first, then the inventory, section 0 on top.
        for (int i = sectionWindows.length - 1; i >= 1; i--) {
            windows.add(sectionWindows[i]);
        }
        windows.add(inventory);
        if (sectionWindows.length > 0) {
            windows.add(sectionWindows[0]);
        }
    }

    // ===== event bus =====

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(EventPriority.LOWEST, false, ScreenEvent.Render.Pre.class, e -> {
            Screen screen = e.getScreen();
            // Only while it is the active screen.
            if (screen instanceof MultiContainerScreen host
                    && Minecraft.getInstance().gui.screen() == host) {
                e.setCanceled(true);
                host.drawFrame(e.getGuiGraphics(), e.getMouseX(), e.getMouseY(), e.getPartialTick());
            }
        });

        // Each mouse phase has a HIGHEST listener that routes into the windows and a LOWEST one
        // that handles whatever nothing took as outside.
        bus.addListener(EventPriority.HIGHEST, false, ScreenEvent.MouseButtonPressed.Pre.class, e -> {
            MultiContainerScreen host = host(e);
            if (host != null) {
                host.pressFirst(e);
            }
        });
        bus.addListener(EventPriority.LOWEST, false, ScreenEvent.MouseButtonPressed.Pre.class, e -> {
            MultiContainerScreen host = host(e);
            if (host != null) {
                host.pressLast(e);
            }
        });
        bus.addListener(EventPriority.HIGHEST, false, ScreenEvent.MouseButtonReleased.Pre.class, e -> {
            MultiContainerScreen host = host(e);
            if (host != null) {
                host.releaseFirst(e);
            }
        });
        bus.addListener(EventPriority.LOWEST, false, ScreenEvent.MouseButtonReleased.Pre.class, e -> {
            MultiContainerScreen host = host(e);
            if (host != null) {
                host.releaseLast(e);
            }
        });
        bus.addListener(EventPriority.HIGHEST, false, ScreenEvent.MouseDragged.Pre.class, e -> {
            MultiContainerScreen host = host(e);
            if (host != null) {
                host.dragFirst(e);
            }
        });
        bus.addListener(EventPriority.LOWEST, false, ScreenEvent.MouseDragged.Pre.class, e -> {
            MultiContainerScreen host = host(e);
            if (host != null) {
                host.dragLast(e);
            }
        });
        bus.addListener(EventPriority.HIGHEST, false, ScreenEvent.MouseScrolled.Pre.class, e -> {
            MultiContainerScreen host = host(e);
            if (host != null) {
                host.scrollFirst(e);
            }
        });
        bus.addListener(EventPriority.LOWEST, false, ScreenEvent.MouseScrolled.Pre.class, e -> {
            MultiContainerScreen host = host(e);
            if (host != null) {
                host.scrollLast(e);
            }
        });

        // Tooltips drawn while a window's deferred elements are extracted are moved into that
        // window's transform.
        bus.addListener(EventPriority.HIGHEST, false, RenderTooltipEvent.Pre.class, MultiContainerScreen::onTooltip);
    }

    private static @Nullable MultiContainerScreen host(ScreenEvent event) {
        // The reposting flag keeps every listener, first and last, from touching the events this
        // screen posts itself; without it a repost would be routed again and recurse.
        return event.getScreen() instanceof MultiContainerScreen host && !host.reposting ? host : null;
    }

    // ===== layout =====

    @Override
    protected void init() {
        super.init();
        arrange();
    }

    private void arrange() {
        List<MultiLayout.Size> sizes = new ArrayList<>();
        for (HostWindow w : sectionWindows) {
            sizes.add(new MultiLayout.Size(w.w, w.h));
        }
        List<WindowMath.Rect> places = MultiLayout.arrange(width, height,
                new MultiLayout.Size(inventory.w, inventory.h), sizes);

        // The first place belongs to the inventory, and place 1 + k to section k.
        WindowMath.Rect inv = places.getFirst();
        // Vanilla leftPos/topPos are the inventory window's origin.
        leftPos = inv.x();
        topPos = inv.y();

        inventory.ox = inventory.dx = leftPos;
        inventory.oy = inventory.dy = topPos;

        for (int k = 0; k < sectionWindows.length; k++) {
            HostWindow w = sectionWindows[k];
            // ox/oy are each window's layout origin beside the inventory, where the menu's slot
            // coordinates place its slots; dx/dy are where MultiLayout puts it on screen.
            w.ox = leftPos + MultiContainerMenu.sectionX(k);
            w.oy = topPos;
            w.dx = places.get(1 + k).x();
            w.dy = places.get(1 + k).y();
        }
        for (HostWindow w : order) {
            w.resolve(width, height);
        }
    }

    @Override
    protected void containerTick() {
        // A section that closed server-side loses its window; focus falls back to the topmost
        // remaining section.
        boolean lostFocus = false;
        for (int k = 0; k < sectionWindows.length; k++) {
            HostWindow w = sectionWindows[k];
            // windows.contains guards the removal so each closed section is handled once, even
            // though alive(k) stays false on later ticks.
            if (!((MultiContainerMenu) menu).alive(k) && windows.contains(w)) {
                windows.remove(w);
                if (drag != null && drag.win == w) {
                    drag = null;
                }
                // Captures pointing at the removed window are dropped so later drags and releases
                // fall back to the window under the pointer.
                for (int b = 0; b < captured.length; b++) {
                    if (captured[b] == w) {
                        captured[b] = null;
                    }
                }
                lostFocus |= ((MultiContainerMenu) menu).focus() == k;
            }
        }
        // Also runs when the focus was already on a dead section. The scan goes from the top of
        // paint order, so the topmost live section gets the focus; force resends it even if the
        // menu already holds that index.
        if (lostFocus || !((MultiContainerMenu) menu).alive(((MultiContainerMenu) menu).focus())) {
            for (int i = windows.size() - 1; i >= 0; i--) {
                HostWindow w = windows.get(i);
                if (!w.inventory()) {
                    focus(w.section, true);
                    return;
                }
            }
        }
    }

    /** Whether the inventory window is minimized. */
    boolean inventoryMinimized() {
        return inventory.minimized;
    }

    /**
     * Whether mouse coordinates seen by the screen are in the inventory's layout space: the
     * addressed window during a repost, otherwise an unminimized inventory without transform.
     */
    boolean inventoryCoordinates() {
        if (reposting) {
            return repostTo == inventory;
        }
        return !inventory.minimized && inventory.identity();
    }

    double inventoryScale() {
        return inventory.s;
    }

    /** The whole screen in the inventory window's layout space. */
    Rect2i inventoryBounds() {
        // Ceil at the start and floor at the end keep the rect inside the screen after mapping.
        // With scale 2 and layout x from -3.5 to 236.5, the result spans -3 to 236.
        int x0 = (int) Math.ceil(inventory.lx(0));
        int y0 = (int) Math.ceil(inventory.ly(0));
        int x1 = (int) Math.floor(inventory.lx(width));
        int y1 = (int) Math.floor(inventory.ly(height));
        return new Rect2i(x0, y0, x1 - x0, y1 - y0);
    }

    /** A region the inventory window claims. Layout space, cleared per frame. */
    void claim(Rect2i area) {
        inventory.claims.add(area);
    }

    /** Maps a layout-space rect of the inventory to where it is painted. */
    Rect2i inventoryToVisible(Rect2i area) {
        return inventory.identity() ? area : inventory.toVisible(area);
    }

    /** Everything on screen the windows cover: bodies, tabs, handles, claims and restore tabs. */
    List<Rect2i> exclusionAreas() {
        List<Rect2i> out = new ArrayList<>();
        for (HostWindow w : windows) {
            if (w.minimized) {
                continue;
            }
            // The drop shadow is 3 layout pixels, rounded up in screen pixels: at scale 1.5 it is
            // 5.
            int shadow = (int) Math.ceil(3 * w.s);
            // The body includes its drop shadow.
            out.add(new Rect2i(w.vx, w.vy, w.vw() + shadow, w.vh() + shadow));
            out.add(rect2i(tab(w)));
            out.add(rect2i(handle(w)));
            for (Rect2i c : w.claims) {
                out.add(w.toVisible(c));
            }
        }
        for (StripTab t : strip()) {
            out.add(rect2i(t.rect()));
        }
        return out;
    }

    // ===== window management =====

    private void raise(HostWindow w) {
        // Only a window still listed is re-added, so a closed section is never brought back by
        // raising it.
        if (windows.remove(w)) {
            windows.add(w);
        }
    }

    private void focus(int k, boolean force) {
        // A negative index (the inventory) or a dead section is ignored.
        if (k < 0 || !((MultiContainerMenu) menu).alive(k)) {
            return;
        }
        if (!force && ((MultiContainerMenu) menu).focus() == k) {
            return;
        }
        ((MultiContainerMenu) menu).setFocus(k);
        if (minecraft != null && minecraft.gameMode != null) {
            // Focus is sent to the server as a button id of 32 plus the section index; a close in
            // closeSection sends the bare section index instead.
            minecraft.gameMode.handleInventoryButtonClick(((MultiContainerMenu) menu).containerId, 32 + k);
        }
    }

    private void activate(HostWindow w) {
        raise(w);
        if (!w.inventory()) {
            focus(w.section, false);
        }
    }

    private void closeSection(HostWindow w) {
        if (w.inventory() || !((MultiContainerMenu) menu).alive(w.section)) {
            return;
        }
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(((MultiContainerMenu) menu).containerId, w.section);
        }
        ((MultiContainerMenu) menu).closedOnServer(w.section);
        // Closing the last live section closes the whole screen; otherwise the next tick's cleanup
        // runs at once.
        if (((MultiContainerMenu) menu).aliveCount() == 0) {
            onClose();
        } else {
            containerTick();
        }
    }

    /**
     * Every committed layout is stored under the window's key, so it survives reopening; drag
     * steps skip this and save only once at the end.
     */
    private void commit(HostWindow w, WindowLayout layout) {
        w.layout = layout;
        ScreenWindowConfig.setLayout(w.key, layout);
        w.resolve(width, height);
    }

    /** Toggles between maximized and the restored layout. */
    private void toggleMaximize(HostWindow w) {
        w.minimized = false;
        commit(w, w.layout.maximized() ? w.layout.restored() : w.layout.snapped(WindowMath.Place.MAXIMIZED));
    }

    private void minimize(HostWindow w) {
        w.minimized = true;
        if (drag != null && drag.win == w) {
            drag = null;
        }
    }

    private void restore(HostWindow w) {
        w.minimized = false;
        // Activation raises the window, so it reappears on top at the layout it had before
        // minimizing.
        activate(w); // covered windows reappear exactly where you left them
    }

    // ===== hit boxes (screen space) =====

    private WindowMath.Rect tab(HostWindow w) {
        // The tab width depends on whether the window is a section; the inventory has no close
        // button.
        int tw = WindowChrome.tabWidth(!w.inventory());
        int right = w.vx + w.vw();
        // The tab fits above only when there are at least TAB_H pixels of screen over the window.
        if (w.vy >= TAB_H) {
            // Above the window, flush with its right edge.
            return new WindowMath.Rect(Math.clamp(right - tw, 0, Math.max(0, width - tw)),
                    w.vy - TAB_H, tw, TAB_H);
        }
        // No room above: the tab sits beside the window, a gap out, right side first.
        int y = Math.max(0, w.vy);
        if (right + 1 + tw <= width) {
            return new WindowMath.Rect(right + 1, y, tw, TAB_H);
        }
        if (w.vx - 1 - tw >= 0) {
            return new WindowMath.Rect(w.vx - 1 - tw, y, tw, TAB_H);
        }
        // No room on either side: over the window's top right.
        return new WindowMath.Rect(Math.clamp(right - tw, 0, Math.max(0, width - tw)),
                y, tw, TAB_H);
    }

    private WindowMath.Rect handle(HostWindow w) {
        // The handle straddles the bottom right corner but is clamped to stay fully on screen.
        int x = Math.min(w.vx + w.vw() - 1, width - HANDLE);
        int y = Math.min(w.vy + w.vh() - 1, height - HANDLE);
        return new WindowMath.Rect(x, y, HANDLE, HANDLE);
    }

    /** Where the focused section's marker sits. */
    private WindowMath.Rect focusMark(HostWindow w) {
        // The marker sits 16 layout pixels in from the window's right edge and 3 down, mapped to
        // the screen; its size is 10 layout pixels, rounded up.
        int x = (int) Math.floor(w.rx(w.ox + w.w - 16));
        int y = (int) Math.floor(w.ry(w.oy + 3));
        int size = (int) Math.ceil(10.0 * w.s);
        return new WindowMath.Rect(x, y, size, size);
    }

    /** Restore tabs from the bottom left, wrapping upward like taskbar buttons. */
    private List<StripTab> strip() {
        List<StripTab> out = new ArrayList<>();
        Font font = Minecraft.getInstance().font;
        int x = 2;
        int y = height - MIN_TAB_H - 2;
        // Closed sections are left out even if they were minimized when they closed.
        for (HostWindow w : order) { // fixed taskbar order: paint order would reshuffle under you
            if (!w.minimized || !windows.contains(w)) {
                continue;
            }
            int tw = WindowChrome.restoreWidth(font, w.title, 180);
            // A row wraps only once it already holds a tab, so a tab wider than the screen still
            // gets a row of its own.
            if (x > 2 && x + tw > width - 2) {
                x = 2;
                y -= MIN_TAB_H + 2;
            }
            out.add(new StripTab(w, new WindowMath.Rect(x, y, tw, MIN_TAB_H)));
            x += tw + 2;
        }
        return out;
    }

    private static Rect2i rect2i(WindowMath.Rect r) {
        return new Rect2i(r.x(), r.y(), r.w(), r.h());
    }

    // ===== hit testing =====

    private @Nullable HostWindow windowAt(double x, double y) {
        for (int i = windows.size() - 1; i >= 0; i--) {
            HostWindow w = windows.get(i);
            if (w.owns(x, y)) {
                return w;
            }
        }
        return null;
    }

    private Target targetAt(double x, double y) {
        // Restore tabs are tested first because they can sit over a window.
        for (StripTab t : strip()) {
            if (t.rect().contains(x, y)) {
                return new Target(t.window(), WindowChrome.restorePart(t.rect(), x));
            }
        }
        // Tabs and handles are tested per window from the top, so a higher window's body hides a
        // lower window's tab.
        for (int i = windows.size() - 1; i >= 0; i--) {
            HostWindow w = windows.get(i);
            if (w.minimized) {
                continue;
            }
            WindowMath.Rect t = tab(w);
            if (t.contains(x, y)) {
                return new Target(w, WindowChrome.tabPart(t, x));
            }
            if (handle(w).contains(x, y)) {
                return new Target(w, WindowChrome.Hit.HANDLE);
            }
            if (w.owns(x, y)) {
                // The title bar is a grip, except where a claim, widget or slot sits under the point.
                if (w.onTitle(x, y) && !busyAt(w, w.lx(x), w.ly(y))) {
                    return new Target(w, WindowChrome.Hit.TITLE);
                }
                return new Target(w, WindowChrome.Hit.NONE);
            }
        }
        return new Target(null, WindowChrome.Hit.NONE);
    }

    /** Whether a claim, a visible widget or an active slot is at a layout-space point. */
    private boolean busyAt(HostWindow w, double lx, double ly) {
        // Claims and widgets belong to the inventory window only; slots are checked for every
        // window.
        if (w.inventory()) {
            for (Rect2i r : w.claims) {
                if (r.contains((int) Math.floor(lx), (int) Math.floor(ly))) {
                    return true;
                }
            }
            for (GuiEventListener child : children()) {
                if (child instanceof AbstractWidget widget && !widget.visible) {
                    continue;
                }
                if (child.isMouseOver(lx, ly)) {
                    return true;
                }
            }
        }
        for (Slot slot : ((MultiContainerMenu) menu).slots) {
            if (!slot.isActive()) {
                continue;
            }
            double x = lx - leftPos;
            double y = ly - topPos;
            // The slot hit box is 18 pixels square, one pixel out from the 16-pixel slot on each
            // side; the test is the same as in slotAt.
            if (x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17) {
                return true;
            }
        }
        return false;
    }

    /** Whether an item is carried or being quick-crafted. */
    private boolean holding() {
        return !((MultiContainerMenu) menu).getCarried().isEmpty() || isQuickCrafting;
    }

    // ===== transforms =====

    /** Pushes the transform from this window's layout space to where it is painted. */
    private void push(GuiGraphicsExtractor g, HostWindow w) {
        g.pose().pushMatrix();
        // Layout point (ox, oy) lands on screen point (vx, vy), scaled by s about it. With ox 100,
        // vx 50 and s 2, the translation is 50 - 200 = -150, so layout 100 maps to -150 + 200 =
        // 50.
        g.pose().translate((float) (w.vx - w.ox * w.s), (float) (w.vy - w.oy * w.s));
        g.pose().scale((float) w.s, (float) w.s);
    }

    // ===== frame =====

    private void drawFrame(GuiGraphicsExtractor g, int mx, int my, float a) {
        for (HostWindow w : order) {
            w.resolve(width, height); // settle a resize even when no event asked
        }
        // Integer.MAX_VALUE in either mouse coordinate means the pointer is absent; no window is
        // hovered then.
        boolean away = mx == Integer.MAX_VALUE || my == Integer.MAX_VALUE;
        HostWindow over = away ? null : windowAt(mx, my);
        // Pointer in layout space, far off-area when it is not over that window.
        int imx = over == inventory ? (int) Math.floor(inventory.lx(mx)) : -1000000;
        int imy = over == inventory ? (int) Math.floor(inventory.ly(my)) : -1000000;
        int lmx = over != null ? (int) Math.floor(over.lx(mx)) : -1000000;
        int lmy = over != null ? (int) Math.floor(over.ly(my)) : -1000000;
        // The hovered slot comes from the pointer in the window's layout space; none when away.
        hoveredSlot = over != null ? slotAt(lmx, lmy) : null;

        // Claims are rebuilt each frame while the inventory draws, so exclusionAreas reflects only
        // the last frame.
        inventory.claims.clear();

        // The background spans the screen; each later stratum lands above it.
        g.nextStratum();
        extractBackground(g, mx, my, a);

        // No chrome hover while a drag is in progress.
        Target hover = drag == null && !away ? targetAt(mx, my) : new Target(null, WindowChrome.Hit.NONE);

        for (HostWindow w : windows) {
            if (w.minimized) {
                continue;
            }
            // Each window gets its own stratum, bottom up.
            g.nextStratum();
            push(g, w);
            try {
                if (w.inventory()) {
                    drawInventory(g, imx, imy, a);
                } else {
                    drawSection(g, w, ((MultiContainerMenu) menu).sections().get(w.section));
                }
                drawSlots(g, w, lmx, lmy);
                // Widgets and the foreground event belong to the inventory window.
                if (w.inventory()) {
                    for (Renderable r : renderables) {
                        r.extractRenderState(g, imx, imy, a);
                    }
                    NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Foreground(this, g, imx, imy, a));
                }
            } finally {
                g.pose().popMatrix();
            }
            // Chrome is drawn in screen space after the pop, above the window's content in the
            // same stratum.
            drawChrome(g, w, hover.window() == w ? hover.hit() : WindowChrome.Hit.NONE);
        }
        g.nextStratum();
        for (StripTab t : strip()) {
            WindowChrome.drawRestoreTab(g, font, t.rect(), t.window().title,
                    hover.window() == t.window() ? hover.hit() : WindowChrome.Hit.NONE);
        }

        if (drag != null && drag.moved && !drag.resize && drag.snap != null) {
            WindowChrome.zonePreview(g, snapRect(drag.win, drag.snap));
        }
        if (drag != null && drag.resize) {
            // Pinned to the window being resized, not the one it happens to cross.
            WindowChrome.scalePlate(g, font, handle(drag.win), drag.win.s, width, height);
        }
        // The grip while a drag owns the pointer, otherwise whatever the pointer is over.
        WindowChrome.cursor(g, drag != null ? WindowChrome.Hit.GRIP : hover.hit());

        extractCarriedItem(g, mx, my);

        // A chrome tooltip unless an item is carried, otherwise the hovered slot's tooltip.
        List<Component> tip = chromeTip(hover, mx, my);
        // A carried item suppresses the chrome tooltip.
        if (!tip.isEmpty() && ((MultiContainerMenu) menu).getCarried().isEmpty()) {
            g.nextStratum();
            UiTooltip.draw(g, font, tip, mx, my, -10503937, width, height);
        } else if (over != null && hoveredSlot != null) {
            extractTooltip(g, lmx, lmy);
        }
        // Deferred elements are extracted with tooltipWindow set, so onTooltip can map them
        // into the window under the pointer.
        tooltipWindow = over;
        try {
            // The deferred elements get the pointer in the hovered window's layout space;
            // tooltipWindow is cleared in finally so a later tooltip is never remapped.
            g.extractDeferredElements(lmx, lmy, a);
        } finally {
            tooltipWindow = null;
        }
    }

    private @Nullable Slot slotAt(double lx, double ly) {
        for (Slot slot : ((MultiContainerMenu) menu).slots) {
            if (!slot.isActive()) {
                continue;
            }
            double x = lx - leftPos;
            double y = ly - topPos;
            if (x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17) {
                return slot;
            }
        }
        return null;
    }

    private boolean in(HostWindow w, Slot slot) {
        MultiContainerMenu.Section s = ((MultiContainerMenu) menu).sectionOf(slot.index);
        // Slots outside every section belong to the inventory window.
        return w.inventory() ? s == null : s != null && s.index() == w.section;
    }

    // ===== drawing =====

    private void drawInventory(GuiGraphicsExtractor g, int imx, int imy, float a) {
        int x = inventory.ox;
        int y = inventory.oy;
        Ui.panel(g, x, y, inventory.w, inventory.h);
        g.text(font, playerInventoryTitle, x + 8, y + 6, -3293275, false);

        // At most 36 inventory slots are framed, and never past the end of the slot list.
        for (int i = ((MultiContainerMenu) menu).inventoryStart(); i < Math.min(((MultiContainerMenu) menu).slots.size(), ((MultiContainerMenu) menu).inventoryStart() + 36); i++) {
            Slot s = ((MultiContainerMenu) menu).slots.get(i);
            UiSlot.draw(g, leftPos + s.x - 1, topPos + s.y - 1, 0);
        }

        // The background event comes after the panel and the slot frames.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Background(this, g, imx, imy, a));
    }

    private void drawSection(GuiGraphicsExtractor g, HostWindow w, MultiContainerMenu.Section section) {
        int x = w.ox;
        int y = w.oy;
        // The focused section gets an accent line, a highlighted title and a marker.
        boolean focused = ((MultiContainerMenu) menu).focus() == section.index();
        Ui.panel(g, x, y, w.w, w.h);
        if (focused) {
            g.fill(x + 3, y + 1, x + w.w - 3, y + 2, -10503937);
        }
        String title = Ui.clip(font, section.title().getString(), w.w - 30);
        g.text(font, title, x + 8, y + 6, focused ? -923952 : -3293275, false);
        if (focused) {
            // A small downward arrow.
            int ax = x + w.w - 14;
            int ay = y + 5;
            g.fill(ax + 2, ay, ax + 5, ay + 4, -10503937);
            g.fill(ax, ay + 4, ax + 7, ay + 5, -10503937);
            g.fill(ax + 1, ay + 5, ax + 6, ay + 6, -10503937);
            g.fill(ax + 2, ay + 6, ax + 5, ay + 7, -10503937);
            g.fill(ax + 3, ay + 7, ax + 4, ay + 8, -10503937);
        }
        for (int i = section.start(); i < section.end(); i++) {
            Slot s = ((MultiContainerMenu) menu).slots.get(i);
            UiSlot.draw(g, leftPos + s.x - 1, topPos + s.y - 1, 0);
        }
    }

    /** This window's slots and the hover highlight, in menu coordinates. */
    private void drawSlots(GuiGraphicsExtractor g, HostWindow w, int lmx, int lmy) {
        g.pose().pushMatrix();
        g.pose().translate(leftPos, topPos);
        try {
            // The highlight shows only in the window that owns the hovered slot, so another window
            // never lights up.
            Slot hovered = hoveredSlot != null && hoveredSlot.isHighlightable() && in(w, hoveredSlot) ? hoveredSlot : null;

            if (hovered != null) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, HIGHLIGHT_BACK, hovered.x - 4, hovered.y - 4, 24, 24);
            }
            for (Slot slot : ((MultiContainerMenu) menu).slots) {
                if (slot.isActive() && in(w, slot)) {
                    extractSlot(g, slot, lmx, lmy);
                }
            }
            if (hovered != null) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, HIGHLIGHT_FRONT, hovered.x - 4, hovered.y - 4, 24, 24);
            }
        } finally {
            g.pose().popMatrix();
        }
    }

    private void drawChrome(GuiGraphicsExtractor g, HostWindow w, WindowChrome.Hit hover) {
        // Only the focused section's tab carries the accent.
        boolean focused = !w.inventory() && ((MultiContainerMenu) menu).focus() == w.section;
        WindowChrome.drawTab(g, tab(w), w.layout.maximized(), hover,
                focused ? -10503937 : 0);
        WindowChrome.drawHandle(g, handle(w),
                hover == WindowChrome.Hit.HANDLE || drag != null && drag.win == w && drag.resize);
    }

    /** Where a window would land for a given snap, dead centre included. */
    private WindowMath.Rect snapRect(HostWindow w, WindowMath.Place snap) {
        if (snap != WindowMath.Place.CENTER) {
            return WindowMath.zoneRect(snap, width, height);
        }
        int vw = w.vw();
        int vh = w.vh();
        return new WindowMath.Rect((width - vw) / 2, (height - vh) / 2, vw, vh);
    }

    // ===== tooltips =====

    private List<Component> chromeTip(Target hover, int mx, int my) {
        HostWindow w = hover.window();
        if (w == null || drag != null) {
            return List.of();
        }
        // The focus marker tooltip wins over the title bar, which otherwise has none.
        if ((hover.hit() == WindowChrome.Hit.NONE || hover.hit() == WindowChrome.Hit.TITLE)
                && !w.inventory() && ((MultiContainerMenu) menu).focus() == w.section
                && focusMark(w).contains(mx, my)) {
            return List.of(WindowChrome.tr("focus", w.title), WindowChrome.tr("focus.help"));
        }
        if (hover.hit() == WindowChrome.Hit.TITLE) {
            // The bare title bar has no chrome tooltip.
            return List.of();
        }
        return WindowChrome.tips(hover.hit(), w.layout.maximized(), w.s, w.title, true);
    }

    private static void onTooltip(RenderTooltipEvent.Pre event) {
        if (!(Minecraft.getInstance().gui.screen() instanceof MultiContainerScreen host)) {
            return;
        }
        HostWindow w = host.tooltipWindow;
        // tooltipAgain stops the redraw below from being caught and redrawn again by this same
        // listener.
        if (w == null || host.tooltipAgain) {
            return; // not extracting deferred elements, or our own redraw: draw untouched
        }
        if (event.getTooltipPositioner() == DefaultTooltipPositioner.INSTANCE) {
            // Default positioning: move the anchor from layout space onto the screen.
            event.setX((int) Math.round(w.rx(event.getX())));
            event.setY((int) Math.round(w.ry(event.getY())));
            return;
        }
        // Any other positioner would place from a layout-space point, so the tooltip is
        // cancelled and drawn again under the window's transform.
        event.setCanceled(true);
        GuiGraphicsExtractor g = event.getGraphics();
        // The redraw keeps the event's layout-space anchor but runs under the window's transform;
        // the matrix is popped in finally along with the flag.
        host.push(g, w);
        host.tooltipAgain = true;
        try {
            g.tooltip(event.getFont(), event.getComponents(), event.getX(), event.getY(),
                    event.getTooltipPositioner(), null, false, event.getItemStack());
        } finally {
            host.tooltipAgain = false;
            g.pose().popMatrix();
        }
    }

    // ===== routing =====

    @Override
    protected boolean hasClickedOutside(double mx, double my, int xo, int yo) {
        // Only the events posted from outside() count as clicks outside.
        return outside;
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // Ctrl+Alt with an arrow is always consumed, even with no window, so the arrows never
        // reach the content.
        if (key.hasControlDown() && key.hasAltDown()
                && (key.isLeft() || key.isRight() || key.isUp() || key.isDown())) {
            HostWindow w = topWindow();
            if (w == null) {
                return true;
            }
            drag = null;
            if (key.isUp()) {
                if (w.minimized) {
                    restore(w);
                } else if (!w.layout.maximized()) {
                    commit(w, w.layout.snapped(WindowMath.Place.MAXIMIZED));
                }
            } else if (key.isDown()) {
                // Down on a snapped window restores it; only a free window is minimized.
                if (w.layout.place().zone()) {
                    commit(w, w.layout.restored());
                } else {
                    minimize(w);
                }
            } else {
                w.minimized = false;
                commit(w, w.layout.snapped(key.isLeft() ? WindowMath.Place.LEFT : WindowMath.Place.RIGHT));
            }
            return true;
        }
        return super.keyPressed(key);
    }

    private @Nullable HostWindow topWindow() {
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (!windows.get(i).minimized) {
                return windows.get(i);
            }
        }
        // With every window minimized, the top one is returned so Up can restore it.
        return windows.isEmpty() ? null : windows.getLast();
    }

    private static boolean button(int b) {
        // Buttons 0 to 8 have capture slots; any other button is routed by position only.
        return b >= 0 && b < 9;
    }

    // ===== chrome input =====

    /** Routes a chrome hit; false falls through to the content beneath. */
    private boolean pressChrome(Target target, ScreenEvent.MouseButtonPressed.Pre event) {
        HostWindow w = target.window();
        if (w == null) {
            return false;
        }
        double x = event.getMouseX();
        double y = event.getMouseY();
        switch (ChromePress.of(target.hit(), event.getButton(), event.isDoubleClick())) {
            case PASS:
                return false;
            case RESET:
                w.minimized = false;
                commit(w, WindowLayout.DEFAULT);
                break;
            case TOGGLE_MAXIMIZE:
                activate(w);
                toggleMaximize(w);
                break;
            case MOVE: {
                activate(w);
                Drag d = new Drag(w, false, x, y);
                d.grabX = x - w.vx;
                d.grabY = y - w.vy;
                drag = d;
                break;
            }
            case RESIZE: {
                activate(w);
                Drag d = new Drag(w, true, x, y);
                // For a resize the grab offset is measured from the bottom right corner, so the
                // corner keeps its offset from the pointer.
                d.grabX = x - (w.vx + w.vw());
                d.grabY = y - (w.vy + w.vh());
                drag = d;
                break;
            }
            case MINIMIZE:
                minimize(w);
                break;
            case CLOSE:
                closeSection(w);
                break;
            case RESTORE:
                restore(w);
                break;
            case RESTORE_MAXIMIZED:
                restore(w);
                if (!w.layout.maximized()) {
                    toggleMaximize(w);
                }
                break;
        }
        return true;
    }

    /** Moves or resizes the dragged window once the pointer has travelled more than two pixels. */
    private void updateDrag(Drag d, double x, double y) {
        HostWindow w = d.win;
        // Manhattan distance from the press point: a 1-pixel move right and 1 down totals 2 and is
        // still a click; 2 right and 1 down starts the drag.
        if (!d.moved && Math.abs(x - d.startX) + Math.abs(y - d.startY) <= 2) {
            return;
        }
        d.moved = true;
        if (d.resize) {
            // Scale from the pointer, stepped and capped to fit the screen below the tab height.
            double fit = WindowMath.fitScale(w.w, w.h, width, height - TAB_H);
            // The larger of the two axis ratios wins, so the window grows to follow whichever edge
            // the pointer pulls further out.
            double raw = Math.max((x - d.grabX - w.vx) / w.w, (y - d.grabY - w.vy) / w.h);
            // Only w.layout changes during a drag; nothing is saved until finishDrag commits.
            w.layout = WindowMath.freeAt(w.vx, w.vy, WindowMath.nearestStep(raw, fit),
                    width, height, w.w, w.h, WindowMath.Extras.NONE);
        } else {
            double s = w.s;
            // A snapped window is shown at its zone scale; switching to the restored scale on the
            // first move also rescales the grab offsets. For example, a grab 40 pixels in at scale
            // 2 with a restored scale of 1 becomes 20 pixels.
            if (w.layout.place().zone()) {
                // Dragging a snapped window back to its restored scale keeps the grab point
                // in proportion.
                double back = w.layout.restored().scale();
                d.grabX *= back / s;
                d.grabY *= back / s;
                s = back;
            }
            int nx = (int) Math.round(x - d.grabX);
            int ny = (int) Math.round(y - d.grabY);
            w.layout = WindowMath.freeAt(nx, ny, s, width, height, w.w, w.h, WindowMath.Extras.NONE);
            // The snap zone is chosen from both the pointer and the window's centre at its new
            // position.
            d.snap = WindowMath.snapFor(x, y, width, height,
                    nx + w.w * s / 2, ny + w.h * s / 2);
        }
        w.resolve(width, height);
    }

    private void finishDrag(Drag d) {
        drag = null;
        HostWindow w = d.win;
        // An unmoved drag is a plain click: the layout is neither changed nor saved.
        if (!d.moved) {
            return; // a click
        }
        WindowLayout layout = w.layout;
        // A snap replaces the free layout. Zone snaps are built from the layout at drag start, so
        // the restored layout is the one from before this drag.
        if (!d.resize && d.snap != null) {
            // CENTER is not a zone; it becomes a free layout centred at the current scale. For
            // example, a 176-wide window at scale 1 on a 480-wide screen gets x = 152.
            layout = d.snap == WindowMath.Place.CENTER
                    ? WindowMath.freeAt((int) Math.round((width - w.w * w.s) / 2),
                    (int) Math.round((height - w.h * w.s) / 2), w.s, width, height, w.w, w.h,
                    WindowMath.Extras.NONE)
                    : d.before.snapped(d.snap);
        }
        commit(w, layout);
    }

    // ===== forwarding =====

    /** The event in a window's layout space, as a new copy. */
    private MouseButtonEvent mapped(HostWindow w, MouseButtonEvent event) {
        return new MouseButtonEvent(w.lx(event.x()), w.ly(event.y()), event.buttonInfo());
    }

    /** The event moved far off every window. */
    private static MouseButtonEvent away(MouseButtonEvent event) {
        return new MouseButtonEvent(AWAY, AWAY, event.buttonInfo());
    }

    /**
     * The window that handles a button's event: the one it was pressed in while no item is
     * held, otherwise the one under the pointer (null if none).
     */
    private @Nullable HostWindow routeOf(int b, double x, double y) {
        HostWindow cap = button(b) ? captured[b] : null;
        if (!holding() && cap != null && windows.contains(cap)) {
            return cap;
        }
        return windowAt(x, y);
    }

    /**
     * Chrome hits are handled here and cancelled; a press on a window raises it and is
     * reposted in the window's layout space.
     */
    private void pressFirst(ScreenEvent.MouseButtonPressed.Pre event) {
        int b = event.getButton();
        if (drag != null) {
            // A press during a drag is cancelled rather than routed, so a second button cannot
            // start a slot click while a window is moving.
            event.setCanceled(true); // the inventory must not see a stray press mid-drag
            return;
        }
        Target target = targetAt(event.getMouseX(), event.getMouseY());
        // A chrome hit that pressChrome declines (PASS) falls through to content routing below, so
        // a PASS on the title bar still reaches the slots.
        if (target.hit() != WindowChrome.Hit.NONE && pressChrome(target, event)) {
            if (button(b)) {
                // Marks the button so its release and drags are cancelled too; the content never
                // sees half of a click.
                swallowed[b] = true;
            }
            event.setCanceled(true);
            return;
        }
        HostWindow w = target.window();
        if (w == null || w.minimized) {
            return; // not over a window: pressLast handles it as outside
        }
        activate(w);
        event.setCanceled(true);
        if (button(b)) {
            // Captured so drags and the release go to this window even after the pointer leaves
            // it; routeOf ignores it while an item is held.
            captured[b] = w;
        }

        MouseButtonEvent m = mapped(w, event.getMouseButtonEvent());
        repost(w, () -> {
            // The reposted Pre is posted first so other listeners can still cancel it, then the
            // click, then a Post with the result, in the same order the screen would post them.
            if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(this, m,
                    event.isDoubleClick())).isCanceled()) {
                return;
            }
            boolean handled = mouseClicked(m, event.isDoubleClick());
            NeoForge.EVENT_BUS.post(
                    new ScreenEvent.MouseButtonPressed.Post(this, m, event.isDoubleClick(), handled));
        });
    }

    /** A press no window took is a click outside. */
    private void pressLast(ScreenEvent.MouseButtonPressed.Pre event) {
        event.setCanceled(true);
        outside(() -> mouseClicked(away(event.getMouseButtonEvent()), event.isDoubleClick()));
    }

    private void releaseFirst(ScreenEvent.MouseButtonReleased.Pre event) {
        int b = event.getButton();
        if (drag != null) {
            // The release ends the drag.
            Drag d = drag;
            updateDrag(d, event.getMouseX(), event.getMouseY());
            finishDrag(d);
            if (button(b)) {
                // Cleared here because the release that ends a drag returns before the swallowed
                // check below.
                swallowed[b] = false;
            }
            event.setCanceled(true);
            return;
        }
        if (button(b) && swallowed[b]) {
            // The press went to the chrome, so its release stays away from the content too.
            swallowed[b] = false;
            event.setCanceled(true);
            return;
        }
        HostWindow w = routeOf(b, event.getMouseX(), event.getMouseY());
        // The capture is cleared on every release, whether or not a window takes it.
        if (button(b)) {
            captured[b] = null;
        }
        // No window under the pointer: the event is left uncancelled so releaseLast handles it as
        // outside.
        if (w == null) {
            return;
        }
        event.setCanceled(true);

        MouseButtonEvent m = mapped(w, event.getMouseButtonEvent());
        repost(w, () -> {
            if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(this, m)).isCanceled()) {
                return;
            }
            boolean handled = mouseReleased(m);
            NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Post(this, m, handled));
        });
    }

    private void releaseLast(ScreenEvent.MouseButtonReleased.Pre event) {
        event.setCanceled(true);
        outside(() -> mouseReleased(away(event.getMouseButtonEvent())));
    }

    private void dragFirst(ScreenEvent.MouseDragged.Pre event) {
        if (drag != null) {
            updateDrag(drag, event.getMouseX(), event.getMouseY());
            event.setCanceled(true);
            return;
        }
        int b = event.getMouseButton();
        if (button(b) && swallowed[b]) {
            // Drags of a press the chrome took stay away from the content.
            event.setCanceled(true);
            return;
        }
        HostWindow w = routeOf(b, event.getMouseX(), event.getMouseY());
        if (w == null) {
            return;
        }
        event.setCanceled(true);
        MouseButtonEvent m = mapped(w, event.getMouseButtonEvent());
        // Drag deltas are divided by the scale to reach layout space; at scale 2, a 10-pixel
        // screen drag becomes 5 layout pixels.
        double dx = event.getDragX() / w.s;
        double dy = event.getDragY() / w.s;
        repost(w, () -> {
            if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(this, m, dx, dy)).isCanceled()) {
                return;
            }
            // A drag that mouseDragged handles gets no Post event, unlike a press or release.
            if (mouseDragged(m, dx, dy)) {
                return;
            }
            NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Post(this, m, dx, dy));
        });
    }

    private void dragLast(ScreenEvent.MouseDragged.Pre event) {
        event.setCanceled(true);
        outside(() -> mouseDragged(away(event.getMouseButtonEvent()), event.getDragX(), event.getDragY()));
    }

    private void scrollFirst(ScreenEvent.MouseScrolled.Pre event) {
        if (drag != null) {
            event.setCanceled(true);
            return;
        }
        HostWindow w = windowAt(event.getMouseX(), event.getMouseY());
        if (w == null) {
            return;
        }
        event.setCanceled(true);
        double lx = w.lx(event.getMouseX());
        double ly = w.ly(event.getMouseY());
        repost(w, () -> {
            if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(this, lx, ly,
                    event.getScrollDeltaX(), event.getScrollDeltaY())).isCanceled()) {
                return;
            }
            if (mouseScrolled(lx, ly, event.getScrollDeltaX(), event.getScrollDeltaY())) {
                return;
            }
            NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Post(this, lx, ly,
                    event.getScrollDeltaX(), event.getScrollDeltaY()));
        });
    }

    private void scrollLast(ScreenEvent.MouseScrolled.Pre event) {
        event.setCanceled(true);
        outside(() -> mouseScrolled(AWAY, AWAY, event.getScrollDeltaX(), event.getScrollDeltaY()));
    }

    /** Lets the events our own code posts into a window pass the listeners. */
    private void repost(HostWindow w, Runnable post) {
        // Nested use would clear the flags early, since finally resets them to false and null
        // rather than to their earlier values.
        reposting = true;
        repostTo = w;
        try {
            post.run();
        } finally {
            reposting = false;
            repostTo = null;
        }
    }

    /**
     * Both flags are set so that hasClickedOutside answers true and the listeners skip the inner
     * calls; both are reset in finally so a throwing handler cannot leave every later click
     * counted as outside.
     */
    private void outside(Runnable handle) {
        outside = true;
        reposting = true;
        try {
            handle.run();
        } finally {
            outside = false;
            reposting = false;
        }
    }

    @Override
    public void removed() {
        // Drag, captures and swallowed presses are dropped so a reopened screen starts clean.
        drag = null;
        Arrays.fill(captured, null);
        Arrays.fill(swallowed, false);
        super.removed();
    }
}
