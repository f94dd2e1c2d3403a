package com.melnevex.tech.computer.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiSlot;
import com.melnevex.tech.computer.ComputerInput;
import com.melnevex.tech.computer.ComputerInputPayload;
import com.melnevex.tech.computer.TerminalMenu;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * A container screen that draws the computer's case, its drive drawer, and
 * the desktop the server describes. The desktop arrives as a model; this
 * class turns clicks and keys into input events and sends them back.
 */
public final class TerminalScreen extends AbstractContainerScreen<TerminalMenu> {
    private static final int SW = 480;
    private static final int SH = 270;
    private static final int BEZEL = 10;
    /** Rows of terminal completions shown at once. */
    private static final int SUGGESTION_ROWS = 6;
    /** Height of the strip below the monitor. */
    private static final int CASE_H = 18;
    private static final int FRAME_W = SW + BEZEL * 2;
    private static final int FRAME_H = SH + BEZEL + CASE_H + BEZEL;

    /** Top edge of the dock, in virtual pixels. */
    private static final int DOCK_Y = 254;
    private static final int TITLE = 14;
    private static final int GRIP = 3;

    private final DesktopModel model;
    /** Virtual pixels to GUI units. */
    private float scale;
    private float originX;
    private float originY;
    private int selectedIcon = -1;
    private Drag drag;
    private int pressedWindow = -1;
    private int pressedButton;
    private int lastDragX = Integer.MIN_VALUE;
    private int lastDragY = Integer.MIN_VALUE;
    /** A window rect that was sent and is drawn until the server echoes it. */
    private final Map<Integer, int[]> pending = new HashMap<>();
    private final Map<Integer, Long> pendingSince = new HashMap<>();
    private boolean desktopFocused;
    private int lastState = -1;
    private int lastTop = -1;

    // Case colors, kept together so the case reads as one object.
    private static final int CASE = 0x2A2621;
    private static final int CASE_LIP = 0x3A342C;
    private static final int CASE_DEEP = 0x1A1714;
    private static final int CASE_INK = 0x0E0C0A;
    private static final int CASE_TEXT = 0xC9BCA3;
    private static final int CASE_BRAND = 0xF1E6D0;
    private static final int HORN_AMBER = 0xFFB319;
    /** Power LED: lit when running, amber when switched on without the desktop up. */
    private static final int LED_ON = 0x9BE34A;
    private static final int LED_BOOT = 0xFFB319;
    private static final int LED_OFF = 0x3A2020;
    private static final VoltPixels.Inks CASE_INKS =
        new VoltPixels.Inks(CASE_INK, CASE_BRAND, HORN_AMBER, 0xB5A68A, 0xFF4D4D, LED_ON);
    /** The drawer's own accent, used for its headings and the drive bays. */
    private static final int DRAWER_ACCENT = 0xFFB78CFF;
    /** Idle time before the screensaver takes the screen. */
    private static final long SAVER_AFTER = 120000L;

    private static final int ICON_CELL_W = 64;
    private static final int ICON_CELL_H = 42;
    private static final int ICON_X0 = 6;
    private static final int ICON_Y0 = 6;

    private enum Mode { MOVE, RESIZE }

    /** A window grab in progress, in virtual pixels. */
    private static final class Drag {
        int win;
        Mode mode;
        boolean left;
        boolean right;
        boolean bottom;
        double startX;
        double startY;
        /** Where the window is being dragged to. */
        int x;
        int y;
        int w;
        int h;
        /** Where this drag began. */
        int ox;
        int oy;
        int ow;
        int oh;
        /** Whether it has come far enough to count, so a click that wobbles a
         * pixel does not turn into a move. */
        boolean moved;
        /** The zone the drag is headed for, if it is heading for one. */
        int[] snap;
        /** Whether releasing there maximizes rather than tiles. */
        boolean snapMaximize;
    }

    /**
     * 248 / 42 rounds down to 5 rows of cells above the dock, and line 130 gives 474 / 64 = 7
     * columns. The max(1, ...) keeps the grid from being empty if the sizes change.
     */
    private static final int ICON_ROWS = Math.max(1, (DOCK_Y - ICON_Y0) / ICON_CELL_H);
    private static final int ICON_COLS = Math.max(1, (SW - ICON_X0) / ICON_CELL_W);

    /** A desktop icon being dragged. It waits for the server to confirm
     * before the icon stays where it was dropped. */
    private static final class IconDrag {
        int index;
        /** Its path, so the message can name the icon without racing the list. */
        String path;
        double startX;
        double startY;
        /** Where on the icon it was grabbed, so it does not snap to the cursor. */
        int offsetX;
        int offsetY;
        int x;
        int y;
        /** False for a click that barely moved. */
        boolean moved;
    }

    private IconDrag iconDrag;
    /** The cell a dropped icon was sent to, held until the server's list comes
     * back with it. Same reason as pending window rects. */
    private final Map<String, int[]> pendingIcons = new HashMap<>();
    private final Map<String, Long> pendingIconsSince = new HashMap<>();

    /** Which grid cell a position snaps to. */
    private static int cellOf(int x, int y) {
        final int col = clamp(Math.round((float) (x - ICON_X0) / ICON_CELL_W), 0, ICON_COLS - 1);
        final int row = clamp(Math.round((float) (y - ICON_Y0) / ICON_CELL_H), 0, ICON_ROWS - 1);
        // Cells are numbered column by column. With 5 rows, a point near x = 70, y = 90 lands in
        // column 1, row 2, which is cell 7. A point off the grid is clamped onto the nearest edge
        // cell, so every position maps to a real cell.
        return col * ICON_ROWS + row;
    }

    private static int[] cellPosition(int cell) {
        // This is the inverse of cellOf, for example cell 7 → (6 + 1 * 64, 6 + 2 * 42) = (70, 90).
        // A cell number past the grid would give a column beyond the screen, which is why callers
        // cap it at cells - 1.
        return new int[] {ICON_X0 + cell / ICON_ROWS * ICON_CELL_W,
            ICON_Y0 + cell % ICON_ROWS * ICON_CELL_H};
    }

    /**
     * Where each icon is drawn. Placed icons keep their spot; unplaced ones
     * fill the first free cells. A drag overrides both for the icon in hand.
     */
    private int[][] iconLayout() {
        final int n = model.apps.size();
        final int[][] out = new int[n][];
        final Set<Integer> used = new HashSet<>();
        for (int i = 0; i < n; i++) {
            final var app = model.apps.get(i);
            int[] placed = app.x() >= 0 ? new int[]{app.x(), app.y()} : null;
            final int[] pendingAt = pendingIcons.get(app.path());
            // A pending drop is shown until the server's list reports the same spot, or WAIT_MS
            // has passed. After that, the server's position wins even if it disagrees.
            if (pendingAt != null) {
                final boolean arrived = placed != null && placed[0] == pendingAt[0] && placed[1] == pendingAt[1];
                // A path with no recorded time counts as started at 0, so it is expired and
                // dropped at once.
                if (arrived || Util.getMillis() - pendingIconsSince.getOrDefault(app.path(), 0L) >= WAIT_MS) {
                    pendingIcons.remove(app.path());
                    pendingIconsSince.remove(app.path());
                } else
                    placed = pendingAt;
            }
            if (placed != null) {
                out[i] = new int[]{placed[0], placed[1], ICON_CELL_W, ICON_CELL_H};
                // The occupied cell is computed from the position, so a placed icon that sits
                // between cells still blocks the cell it would snap to.
                used.add(cellOf(placed[0], placed[1]));
            }
        }
        final int cells = ICON_ROWS * ICON_COLS;
        int next = 0;
        for (int i = 0; i < n; i++) {
            if (out[i] != null) continue;
            while (used.contains(next) && next < cells) next++;
            final int[] p = cellPosition(Math.min(next, cells - 1));
            used.add(next);
            out[i] = new int[]{p[0], p[1], ICON_CELL_W, ICON_CELL_H};
        }
        // The index bound covers the app list shrinking while an icon is held.
        if (iconDrag != null && iconDrag.moved && iconDrag.index < n)
            out[iconDrag.index] = new int[]{iconDrag.x, iconDrag.y, ICON_CELL_W, ICON_CELL_H};
        return out;
    }

    /** The top icon under a point, so overlapping ones pick the one drawn last. */
    private int iconAt(int[][] layout, double x, double y) {
        for (int i = layout.length - 1; i >= 0; i--)
            if (inside(layout[i], x, y)) return i;
        return -1;
    }

    /** Picture size chosen with the size key: 0 large, 1 medium, 2 small. */
    private static int sizeStep;

    public TerminalScreen(TerminalMenu menu, Inventory inventory, Component title) {
        // 176 by 152 is the drawer's size, in GUI units.
        super(menu, inventory, title, 176, 152);
        this.model = menu.clientModel(DesktopModel::new);
    }

    public DesktopModel model() {
        return model;
    }

    /** The active look, re-read every frame. */
    private DesktopModel.Look look() {
        return model.look;
    }

    /** One palette value from the active look. */
    private int c(final String token) {
        return model.look.c(token);
    }

    @Override
    protected void init() {
        super.init();
        layout();
        // Text input is started on init and stopped on removal, so character events reach
        // charTyped only while this screen is open.
        minecraft.textInputManager().startTextInput(this);
    }

    @Override
    public void removed() {
        minecraft.textInputManager().stopTextInput(this);
        super.removed();
    }

    private void layout() {
        final double gui = minecraft.getWindow().getGuiScale();
        final int realW = minecraft.getWindow().getWidth();
        final int realH = minecraft.getWindow().getHeight();
        // Whole pixel factors where they fit, otherwise a fractional fit.
        double realScale =
            Math.floor(Math.min(realW * 0.96 / FRAME_W, realH * 0.96 / FRAME_H)) - sizeStep;
        // Once a whole factor is no longer available, the exact fraction is used instead, and each
        // size step shrinks it by a further 20%.
        if (realScale < 1) {
            realScale = Math.min(realW * 0.96 / FRAME_W, realH * 0.96 / FRAME_H);
            if (sizeStep > 0) realScale *= Math.pow(0.8, sizeStep);
        }
        // Everything is computed in real pixels and then divided by the GUI scale, so the
        // whole-pixel fit holds at any GUI scale.
        scale = (float) (realScale / gui);
        // The frame is centered and the offset is floored to a real pixel. The bezel is then added
        // so the origin is the monitor's top-left corner, not the case's.
        final double realX =
            Math.floor((realW - FRAME_W * realScale) / 2.0) + BEZEL * realScale;
        final double realY =
            Math.floor((realH - FRAME_H * realScale) / 2.0) + BEZEL * realScale;
        originX = (float) (realX / gui);
        originY = (float) (realY / gui);
        // The drawer sits centered over the bottom of the monitor.
        leftPos = (int) (originX + (SW * scale - imageWidth) / 2.0f);
        // The drawer hugs the bottom of the monitor, 4 GUI units up, and is never pushed above the
        // top of the screen.
        topPos = Math.max(0, (int) (originY + SH * scale - imageHeight - 4.0f));
    }

    /** Screen position to virtual pixels. */
    private double vx(final double mouseX) {
        return (mouseX - originX) / scale;
    }

    private double vy(final double mouseY) {
        return (mouseY - originY) / scale;
    }

    /** Whether a screen point lies on the open drawer. */
    private boolean inDrawer(final double mx, final double my) {
        return menu.drawerOpen()
            && mx >= leftPos && my >= topPos
            && mx < leftPos + imageWidth && my < topPos + imageHeight;
    }

    /** Ships one encoded input event to the server. */
    private void send(final byte[] event) {
        ClientPacketDistributor.sendToServer(
            new ComputerInputPayload(menu.containerId, event));
    }

    private void sendKey(final DesktopModel.Win w, final String name, final int mods) {
        send(ComputerInput.key(w.id, name, mods, model.echo.key(w, name, mods)));
    }

    private void sendText(final DesktopModel.Win w, final String text) {
        // Pasted or typed text is cut to 256 characters per event.
        final String cut = text.length() > 256 ? text.substring(0, 256) : text;
        send(ComputerInput.chars(w.id, cut, model.echo.typed(w, cut)));
    }

    /** The switch as clicked, and when. Until the server agrees, this is what
     * the case shows. */
    private Boolean switchClicked;
    private long switchClickedAt;
    private static final long WAIT_MS = 800;

    /**
     * A click on the switch is shown for up to WAIT_MS, or until the server's state matches it.
     * After that, the server's state is shown even if it disagrees.
     */
    private boolean switchOn() {
        if (switchClicked != null) {
            // The click wins while the server still disagrees, for at most WAIT_MS.
            if (switchClicked != menu.switchOn()
                && Util.getMillis() - switchClickedAt < WAIT_MS)
                return switchClicked;
            switchClicked = null;
        }
        return menu.switchOn();
    }

    private static int mix(final int a, final int b, final float t) {
        // Each channel moves linearly from a to b, with t clamped to 0..1. Alpha is dropped. For
        // example, mixing 0x000000 and 0xFFFFFF at 0.5 gives 0x808080.
        final float tt = Math.clamp(t, 0.0f, 1.0f);
        final int r = Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * tt);
        final int g = Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * tt);
        final int bl = Math.round((a & 255) + ((b & 255) - (a & 255)) * tt);
        return (r << 16) | (g << 8) | bl;
    }

    private static float luma(final int rgb) {
        // This is perceived brightness on a 0..1 scale, weighting green most.
        return (0.299f * ((rgb >> 16) & 255) + 0.587f * ((rgb >> 8) & 255) + 0.114f * (rgb & 255)) / 255.0f;
    }

    /** The preferred color, or the fallback when it would not show against the background. */
    private static int against(final int preferred, final int bg, final int fallback) {
        // If the two brightnesses differ by less than 0.22, the preferred color counts as too
        // close to the background and the fallback is used.
        return Math.abs(luma(preferred) - luma(bg)) < 0.22f ? fallback : preferred;
    }

    /** The translucent drop shadow behind floating surfaces. */
    private int shadowColor() {
        // The ink color is used at about 53% opacity (alpha 0x88).
        return 0x88000000 | c("ink");
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
                                  final float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);

        // Coming out of POST into the desktop plays the splash once.
        if (lastState == 1 && model.state == 2)
            splashFrom = Util.getMillis();
        lastState = model.state;

        // A window coming to the top takes the keyboard back from the desktop.
        final var top = model.focused();
        final int topId = top == null ? -1 : top.id;
        // When a different window reaches the top, the keyboard goes to it. When no window is
        // left, desktop focus is left as it was.
        if (topId != lastTop) {
            if (topId >= 0) desktopFocused = false;
            lastTop = topId;
        }

        g.pose().pushMatrix();
        g.pose().translate(originX, originY);
        g.pose().scale(scale, scale);

        // The mouse is floored into virtual pixels so hover tests match what is drawn.
        final int mx = (int) Math.floor(vx(mouseX));
        final int my = (int) Math.floor(vy(mouseY));

        drawCase(g, mx, my);

        // The monitor proper. Everything inside is in its own coordinates.
        g.enableScissor(0, 0, SW, SH);
        switch (model.state) {
            case 1 -> drawPost(g);
            case 2 -> {
                if (saverOn()) drawSaver(g);
                else {
                    drawDesktop(g, mx, my);
                    drawSplash(g);
                }
            }
            default -> drawOff(g);
        }
        // Scanlines darken every other row over any state except state 0.
        if (look().scanlines() && model.state != 0)
            for (int y = 1; y < SH; y += 2)
                VoltPixels.fillAlpha(g, 0, y, SW, 1, 0x2A000000);
        g.disableScissor();

        g.pose().popMatrix();

        // The drawer is drawn after the pose is popped, in GUI units, because its slots belong to
        // the base screen.
        if (menu.drawerOpen()) drawDrawer(g);
    }

    /** Labels for the open drawer: its heading, the bays, parts and inventory. */
    protected void extractLabels(final GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (!menu.drawerOpen()) return;

        Ui.eyebrow(g, font, I18n.get("gui.melnevex_tech.terminal.drives").toUpperCase(Locale.ROOT),
            8, 5, Ui.mix(DRAWER_ACCENT, 0xFFF1E6D0, 0.35f));
        final String hint = I18n.get("gui.melnevex_tech.terminal.drive_hint");
        g.text(font, hint, imageWidth - 8 - font.width(hint), 5, 0xFFA0937D, false);
        g.text(font, I18n.get("gui.melnevex_tech.terminal.bay", 1), 8, 22, 0xFFCDBFA5, false);
        g.text(font, I18n.get("gui.melnevex_tech.terminal.bay", 2), 86, 22, 0xFFCDBFA5, false);

        if (menu.socketCount() > 0) {
            g.text(font, I18n.get("gui.melnevex_tech.terminal.parts"), 8, 44, 0xFFCDBFA5, false);
            // Parts cannot be changed while the machine is on.
            if (switchOn()) {
                g.text(font, I18n.get("gui.melnevex_tech.terminal.parts_locked"), 8, 59, 0xFFFFB319, false);
                return;
            }
        }
        Ui.eyebrow(g, font, I18n.get("container.inventory").toUpperCase(Locale.ROOT),
            8, 59, 0xFFA0937D);
    }

    /** The drawer's panel and its slots, each tinted by what it holds. */
    private void drawDrawer(final GuiGraphicsExtractor g) {
        final int x = leftPos;
        final int y = topPos;
        Ui.panel(g, x - 4, y - 4, imageWidth + 8, imageHeight + 8, 7, 0xFF0E0C0A, 0xFF2A2621, 0xFF1C1915);
        Ui.rule(g, x + 4, y + 15, imageWidth - 8, Ui.alpha(DRAWER_ACCENT, 0.6f));
        final int fixed = menu.bayCount() + menu.socketCount();
        for (final Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            // Slot tints follow the menu's order: bays, then four slots, then the remaining fixed
            // slots. Slots past those, the inventory, get no accent.
            final int accent =
                slot.index < menu.bayCount() ? DRAWER_ACCENT
                    : slot.index < menu.bayCount() + 4 ? 0xFF9BE34A
                    : slot.index < fixed ? 0xFFFFB319 : 0;
            UiSlot.draw(g, x + slot.x - 1, y + slot.y - 1, accent);
        }
    }

    /** The case around the monitor, with its strip of keys and bays below. */
    private void drawCase(final GuiGraphicsExtractor g, final int mx, final int my) {
        final int x0 = -BEZEL;
        final int y0 = -BEZEL;
        VoltPixels.fillAlpha(g, x0 + 4, y0 + 4, FRAME_W, FRAME_H, 0x77000000);
        chamfer(g, x0, y0, FRAME_W, FRAME_H, 4, CASE_INK);
        chamfer(g, x0 + 1, y0 + 1, FRAME_W - 2, FRAME_H - 2, 3, CASE);
        VoltPixels.fill(g, x0 + 4, y0 + 1, FRAME_W - 8, 1, CASE_LIP);

        // The recessed rim around the glass.
        VoltPixels.fill(g, -3, -3, SW + 6, SH + 6, CASE_INK);
        VoltPixels.fill(g, -2, -2, SW + 4, SH + 4, CASE_DEEP);
        VoltPixels.fill(g, -1, -1, SW + 2, SH + 2, CASE_INK);

        final int cy = SH + BEZEL;
        VoltPixels.icon(g, 0, cy + 2, "horn", 12, CASE_INKS);
        VoltPixels.text(g, 16, cy + 4, I18n.get("gui.melnevex_tech.terminal.brand"), CASE_BRAND);
        VoltPixels.text(g, 16 + VoltPixels.width(I18n.get("gui.melnevex_tech.terminal.brand")) + 6, cy + 4,
                I18n.get("gui.melnevex_tech.terminal.case"), CASE_TEXT);

        // Without bays, the case shows where the program came from and lets
        // the player step through sources.
        if (menu.bayCount() == 0 && !menu.source().isEmpty()) {
            slot(g, 170, cy + 3, 166, 12);
            VoltPixels.text(g, 176, cy + 5, VoltPixels.fit(menu.source(), 154), CASE_TEXT);
            caseKey(g, previousButton(), "<", false, mx, my);
            caseKey(g, nextButton(), ">", false, mx, my);
        }

        // Each bay shows whether a disk is in it without opening anything.
        for (int i = 0; i < menu.bayCount(); i++) {
            final int clipX = 170 + i * 86;
            final boolean has = menu.getSlot(i).hasItem();
            slot(g, clipX, cy + 3, 80, 12);
            VoltPixels.fill(g, clipX + 3, cy + 7, 4, 4, has ? LED_ON : CASE_DEEP);
            final String name = has
                ? VoltPixels.fit(menu.getSlot(i).getItem().getHoverName().getString(), 66)
                : I18n.get("gui.melnevex_tech.terminal.empty");
            VoltPixels.text(g, clipX + 10, cy + 5, name, has ? CASE_BRAND : 0x7D7262);
        }

        if (menu.bayCount() > 0)
            caseKey(g, drawerButton(), I18n.get("gui.melnevex_tech.terminal.drives"),
                    menu.drawerOpen(), mx, my);

        // The picture size key steps L -> M -> S and back.
        caseKey(g, sizeButton(), new String[]{"L", "M", "S"}[sizeStep], false, mx, my);

        final int[] p = powerButton();
        caseKey(g, p, "", false, mx, my);
        // The LED is off when the switch is off, amber when on in state 0, and green otherwise.
        final int led = !switchOn() ? LED_OFF
            : model.state == 0 ? LED_BOOT : LED_ON;
        final int sunk = sunk(p) ? 1 : 0;
        VoltPixels.fill(g, p[0] + 4, p[1] + 4 + sunk, 4, 4, led);
        VoltPixels.icon(g, p[0] + p[2] - 13, p[1] + sunk, "power", 12, VoltPixels.Inks.flat(CASE_BRAND));
    }

    /** A recessed place to put something, clearly not a label. */
    private static void slot(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h) {
        VoltPixels.fill(g, x, y, w, h, CASE_INK);
        VoltPixels.fill(g, x + 1, y + 1, w - 2, h - 2, CASE_DEEP);
    }

    /** A rectangle whose corners are cut by stepped rows. */
    private static void chamfer(final GuiGraphicsExtractor g, final int x, final int y,
                               final int w, final int h, final int cut, final int rgb) {
        // Each of the cut rows is inset one pixel less than the row above, giving a stepped
        // 45-degree corner. With cut 3, rows 0 to 2 are inset 3, 2 and 1.
        for (int i = 0; i < cut; i++) {
            final int in = cut - i;
            VoltPixels.fill(g, x + in, y + i, w - 2 * in, 1, rgb);
            VoltPixels.fill(g, x + in, y + h - 1 - i, w - 2 * in, 1, rgb);
        }
        VoltPixels.fill(g, x, y + cut, w, h - 2 * cut, rgb);
    }

    /** Keys on the strip below the monitor, in virtual pixels. */
    private int[] drawerButton()  { return new int[]{362, 283, 50, 12}; }
    private int[] previousButton() { return new int[]{362, 283, 22, 12}; }
    private int[] nextButton()     { return new int[]{388, 283, 22, 12}; }
    private int[] sizeButton()     { return new int[]{416, 283, 14, 12}; }
    private int[] powerButton()    { return new int[]{434, 283, 26, 12}; }

    /** The key last clicked and when, so it draws pressed for a moment. */
    private int[] pressedKey;
    private long pressedKeyAt;
    private static final long PRESS_MS = 120;

    private boolean sunk(final int[] r) {
        // A key matches by position, so a fresh array for the same key still shows as pressed.
        return pressedKey != null && pressedKey[0] == r[0] && pressedKey[1] == r[1]
            && Util.getMillis() - pressedKeyAt < PRESS_MS;
    }

    /** A key on the case. Pressing it drops the plate by a pixel. */
    private void caseKey(final GuiGraphicsExtractor g, final int[] r, final String label,
                         final boolean active, final int mx, final int my) {
        final boolean hover = inside(r, mx, my);
        final int d = sunk(r) ? 1 : 0;
        // The shadow is drawn before the face. A sunk face covers the shadow, which reads as
        // pressed.
        VoltPixels.fill(g, r[0] + 1, r[1] + 1, r[2], r[3], CASE_INK);
        final int face = active ? HORN_AMBER : hover ? CASE_LIP : 0x332E27;
        VoltPixels.fill(g, r[0] + d, r[1] + d, r[2], r[3], CASE_INK);
        VoltPixels.fill(g, r[0] + d + 1, r[1] + d + 1, r[2] - 2, r[3] - 2, face);
        if (!label.isEmpty()) VoltPixels.text(g, r[0] + d + (r[2] - VoltPixels.width(label)) / 2,
            r[1] + d + 3, label, active ? CASE_INK : CASE_BRAND);
    }

    private static boolean inside(final int[] r, final double x, final double y) {
        return x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
    }

    private void drawOff(final GuiGraphicsExtractor g) {
        VoltPixels.fill(g, 0, 0, SW, SH, 0x060505);
        // "Connecting" is shown only before the first model arrives while the menu reports online.
        if (!model.received && menu.online()) {
            centered(g, 130, I18n.get("gui.melnevex_tech.terminal.connecting"), 0x7D7262);
            return;
        }
        // A switched-off machine says so before it talks about power.
        final String message = !switchOn() ? I18n.get("gui.melnevex_tech.terminal.off")
            : I18n.get("gui.melnevex_tech.terminal.no_power");
        centered(g, 130, message, 0x5A5046);
    }

    private void centered(final GuiGraphicsExtractor g, final int y, final String s, final int color) {
        VoltPixels.text(g, (SW - VoltPixels.width(s)) / 2, y, s, color);
    }

    private void drawPost(final GuiGraphicsExtractor g) {
        VoltPixels.fill(g, 0, 0, SW, SH, c("tty_bg"));
        int y = 10;
        for (final String line : model.post) {
            // These prefixes pick the color of each POST line.
            final int color = line.startsWith("HOOF BIOS") ? c("accent")
                : line.startsWith("Boot halted") ? c("error") : c("dim");
            VoltPixels.text(g, 10, y, line, color);
            y += 11;
        }
        // Blinking cursor under the last line.
        if (Util.getMillis() / 400 % 2 == 0)
            VoltPixels.fill(g, 10, y + 7, 5, 2, c("text"));
    }

    /** When the splash started, or -1 when it is not playing. */
    private long splashFrom = -1;
    /** Time of the last input, for the screensaver. */
    private long lastInput = Util.getMillis();
    private final Map<String, Long> toastSeen = new HashMap<>();

    private static final long SPLASH_MS = 1500;

    private void drawSplash(final GuiGraphicsExtractor g) {
        if (splashFrom < 0) return;
        final long t = Util.getMillis() - splashFrom;
        if (t > SPLASH_MS) {
            splashFrom = -1;
            return;
        }
        // For the last 350 ms the whole splash slides up and away.
        final float lift = t < 1150 ? 0 : (t - 1150) / 350f;
        final int dy = -Math.round(lift * lift * SH);
        g.pose().pushMatrix();
        g.pose().translate(0, dy);
        VoltPixels.fill(g, 0, 0, SW, SH, c("wall"));
        VoltPixels.fill(g, 0, SH - 2, SW, 2, c("accent"));

        final VoltPixels.Inks inks = VoltPixels.Inks.of(look());
        final int size = 72;
        // The horn grows from 70% to full size over the first 180 ms.
        final float pop = Math.min(1f, t / 180f);
        final int s = Math.round(size * (0.7f + 0.3f * pop));
        VoltPixels.icon(g, SW / 2 - s / 2, 79 + (size - s) / 2, "horn", s, inks);

        final String name = I18n.get("gui.melnevex_tech.terminal.splash");
        // The name types itself out one letter at a time.
        final int shown = Math.clamp((t - 250) / 45, 0, name.length());
        final int w = VoltPixels.width(name) * 2;
        VoltPixels.text(g, SW / 2 - w / 2, 161, name.substring(0, shown), c("text"), 2);
        g.pose().popMatrix();
    }

    /** The saver takes over after SAVER_AFTER without input, unless a drag
     * or the horn is open. */
    private boolean saverOn() {
        // The saver never covers an active window drag or the open horn.
        return model.state == 2
            && Util.getMillis() - lastInput > SAVER_AFTER
            && drag == null && !hornOpen;
    }

    /** A dimmed screen with one drifting, blinking eye and the clock under it. */
    private void drawSaver(final GuiGraphicsExtractor g) {
        VoltPixels.fill(g, 0, 0, SW, SH, mix(c("wall"), 0x000000, 0.55f));
        // A slow drift on two axes with unrelated periods.
        final double t = Util.getMillis() / 1000.0;
        // The eye drifts on sine waves with periods of about 27 s and 17 s, so its path rarely
        // repeats. The x offset of 27 and y offset of 30 center the sprite.
        final int ex = (int) (SW / 2 + Math.sin(t * 0.23) * 150) - 27;
        final int ey = (int) (SH / 2 + Math.sin(t * 0.37 + 1) * 70) - 30;
        // The eye blinks for 150 ms every 4.7 seconds.
        final boolean blink = Util.getMillis() % 4700 < 150;

        eyePixels(g, ex, ey, 6, blink ? 4 : 0,
            mix(c("wall"), 0x000000, 0.55f), c("accent"), 0xF4EFE4, c("ink"), 0);

        final String clock = clock();
        VoltPixels.text(g, ex + 27 - VoltPixels.width(clock), ey + 50, clock,
            mix(c("text"), 0x000000, 0.3f), 2);
    }

    /** The in-game time of day as HH:MM. */
    private String clock() {
        // A game day is 24000 ticks and tick 0 is shown as 06:00. For example, dayTime 0 gives (0
        // + 360) % 1440 = 360, which is 06:00; dayTime 18000 gives 1080 + 360 = 1440, which wraps
        // to 00:00. The first modulo keeps values from earlier days in range.
        final long minutes = (model.dayTime % 24000L * 1440L / 24000L + 360L) % 1440L;
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private void drawDesktop(final GuiGraphicsExtractor g, final int mx, final int my) {
        drawWallpaper(g);
        drawIcons(g, mx, my);

        for (final var w : model.windows) {
            if (w.minimized()) continue;
            drawWindow(g, w, mx, my);
        }

        // The zone a tiled window would take, under everything that is real.
        drawSnap(g);

        drawDock(g, mx, my);
        drawToasts(g);

        if (hornOpen) drawHorn(g, mx, my);
        if (context != null) drawContext(g, mx, my);

        cursorFor(g, mx, my);
    }

    /** The wallpaper above the dock, in the pattern the look names. */
    private void drawWallpaper(final GuiGraphicsExtractor g) {
        final int wall = c("wall");
        final int wall2 = c("wall2");
        final int top = DOCK_Y;
        final int horizon = 150;
        VoltPixels.fill(g, 0, 0, SW, top, wall);
        switch (look().wallpaper) {
            case "grid" -> {
                final int minor = mix(wall, wall2, 0.45f);
                for (int x = 0; x < SW; x += 16)
                    VoltPixels.fill(g, x, 0, 1, top, x % 64 == 0 ? wall2 : minor);
                for (int y = 0; y < top; y += 16)
                    VoltPixels.fill(g, 0, y, SW, 1, y % 64 == 0 ? wall2 : minor);
            }
            case "scan" -> {
                final int line = mix(wall, wall2, 0.6f);
                for (int y = 0; y < top; y += 3) VoltPixels.fill(g, 0, y, SW, 1, line);
            }
            case "crag" -> {
                // Two layers of ridges with a goat on the highest point of the near one.
                final int far = mix(wall, wall2, 0.5f);
                int bestX = 0, bestH = 0;
                for (int x = 0; x < SW; x += 2) {
                    final int h = (int) (76 + 22 * Math.sin(x * 0.021 + 1.3)
                        + 11 * Math.sin(x * 0.057 + 0.4) + 5 * Math.sin(x * 0.130));
                    VoltPixels.fill(g, x, top - h, 2, h, far);
                }
                for (int x = 0; x < SW; x += 2) {
                    final int h = (int) (40 + 16 * Math.sin(x * 0.017 + 4.1)
                        + 9 * Math.sin(x * 0.049 + 2.2) + 4 * Math.sin(x * 0.110 + 1.7));
                    VoltPixels.fill(g, x, top - h, 2, h, wall2);
                    // The goat stands on the highest point of the near ridge between x 264 and x
                    // 408.
                    if (x > 264 && x < 408 && h > bestH) {
                        bestH = h;
                        bestX = x;
                    }
                }
                final String[] goat = {
                    "...##.........", "..#..#........", ".####.........", "#####.........",
                    ".#.####......#", "...##########.", "...##########.",
                    "...##########.", "....#.#...#.#.", "....#.#...#.#.",
                };
                final int gx = bestX - 14;
                // The goat is 2 pixels per cell, so its bottom row rests on the ridge top.
                final int gy = top - bestH - goat.length * 2 + 1;
                for (int row = 0; row < goat.length; row++)
                    for (int col = 0; col < goat[row].length(); col++)
                        if (goat[row].charAt(col) == '#')
                            VoltPixels.fill(g, gx + col * 2, gy + row * 2, 2, 2, wall2);
            }
            case "horizon" -> {
                // Banded sky, a striped setting sun, and a ground grid in perspective.
                for (int band = 0; band < 6; band++) {
                    final int y0 = band * horizon / 6;
                    VoltPixels.fill(g, 0, y0, SW, horizon / 6 + 1, mix(wall, wall2, band * 0.05f));
                }
                final int cx = SW / 2;
                final int r = 46;
                for (int dy = -r; dy < 0; dy++) {
                    final int y = horizon + dy;
                    // The lower half of the sun is cut into stripes.
                    if (dy > -r / 2 && dy / 3 % 2 == 0) continue;
                    final int half = (int) Math.sqrt(r * r - dy * dy);
                    VoltPixels.fill(g, cx - half, y, half * 2, 1, mix(wall2, 0xFFD166, (float) -dy / r));
                }
                VoltPixels.fill(g, 0, horizon, SW, top - horizon, mix(wall, 0x000000, 0.3f));
                final int grid = mix(wall2, wall, 0.35f);
                // Each step adds 2 more pixels of spacing, so ground lines spread out toward the
                // viewer.
                for (int y = horizon, i = 1; y < top; y += i * 2, i++)
                    VoltPixels.fill(g, 0, y, SW, 1, grid);
                for (int k = -7; k <= 7; k++)
                    line(g, cx + k * 18, horizon, cx + k * 110, top, grid);
            }
            case "dots" -> {
                // Sparse dots, every other row offset by half a step.
                for (int y = 7, row = 0; y < top; y += 10, row++)
                    for (int x = 7 + row % 2 * 5; x < SW; x += 10)
                        VoltPixels.fill(g, x, y, 1, 1, wall2);
            }
            default -> { }
        }
    }

    private void drawIcons(final GuiGraphicsExtractor g, final int mx, final int my) {
        final int[][] layout = iconLayout();
        // Icon hover is suppressed under windows, on the dock, and while a menu or the horn is
        // open.
        final int hovered = windowAt(mx, my) == null && my < DOCK_Y
            && context == null && !hornOpen ? iconAt(layout, mx, my) : -1;

        final VoltPixels.Inks inks = VoltPixels.Inks.of(look());
        // Light labels get a shadow so they read over the wallpaper.
        final int textColor = c("text");
        final boolean lightText = luma(textColor) > 0.5f;
        for (int i = 0; i < model.apps.size(); i++) {
            final var app = model.apps.get(i);
            final int[] cell = layout[i];
            final boolean hover = i == hovered;
            final boolean selected = i == selectedIcon;
            // Hover lifts the glyph one pixel; selection paints a slab under it.
            final int lift = hover && !selected ? 1 : 0;
            if (selected) {
                VoltPixels.fill(g, cell[0] + 3, cell[1] + 1, cell[2] - 6, cell[3] - 3, c("ink"));
                VoltPixels.fill(g, cell[0] + 4, cell[1] + 2, cell[2] - 8, cell[3] - 5, c("select"));
            }
            VoltPixels.icon(g, cell[0] + (cell[2] - 24) / 2, cell[1] + 4 - lift,
                app.icon(), 24, inks);
            final String label = VoltPixels.fit(app.name(), cell[2] - 2);
            final int lx = cell[0] + (cell[2] - VoltPixels.width(label)) / 2;
            if (lightText && !selected)
                VoltPixels.textShadow(g, lx, cell[1] + 30, label, textColor, c("ink"));
            else VoltPixels.text(g, lx, cell[1] + 30, label, textColor);
        }
    }

    /** The window's current rectangle, which is the pending one until the
     * server's echo has caught up to it. */
    private int[] rect(final DesktopModel.Win w) {
        // A window being dragged is drawn at the drag's rect, ahead of anything pending.
        if (drag != null && drag.win == w.id) return new int[]{drag.x, drag.y, drag.w, drag.h};
        final int[] p = pending.get(w.id);
        if (p != null) {
            final boolean arrived = p[0] == w.x && p[1] == w.y && p[2] == w.w && p[3] == w.h;
            // Never wait longer than WAIT_MS for the echo.
            if (!arrived && Util.getMillis() - pendingSince.getOrDefault(w.id, 0L) < WAIT_MS) return p;
            pending.remove(w.id);
            pendingSince.remove(w.id);
        }
        return new int[]{w.x, w.y, w.w, w.h};
    }

    /** Width of the title tab: hugs what it names, never the whole window. */
    private static int tabWidth(final DesktopModel.Win w, final int[] r) {
        // These widths must match titleButtons: 10 pixels per button plus margins, with 3 buttons
        // when resizable and 2 otherwise.
        final int buttons = w.resizable ? 32 : 22;
        final int want = 17 + VoltPixels.width(w.title) + 6 + buttons;
        // The tab is at least 64 wide, or the window's width if that is smaller, and at most the
        // window's width. For example, a 30-pixel title on a fixed window wants 17 + 30 + 6 + 22 =
        // 75. It gets 75 in a 200-wide window and 50 in a 50-wide one.
        return Math.max(Math.min(r[2], 64), Math.min(r[2], want));
    }

    /**
     * The window under a point, respecting stacking. The few pixels of border
     * around a window count as part of it.
     */
    private DesktopModel.Win windowAt(final double x, final double y) {
        // The dock is never covered by windows for hit testing.
        if (y >= DOCK_Y) return null;
        for (int i = model.windows.size() - 1; i >= 0; i--) {
            final var w = model.windows.get(i);
            if (w.minimized()) continue;
            final int[] r = rect(w);
            // Beside the title tab, the title row belongs to what lies beneath.
            if (y >= r[1] && y < r[1] + TITLE - 1 && x >= r[0] + tabWidth(w, r)) continue;
            // The box is grown by 3 pixels left, right and below, so the edge grips in edges() can
            // be reached from just outside the window.
            if (x >= r[0] - 3 && y >= r[1] && x < r[0] + r[2] + 3 && y < r[1] + r[3] + 3) return w;
        }
        return null;
    }

    /** Title buttons right to left: close, maximize, minimize. */
    private List<int[]> titleButtons(final DesktopModel.Win w, final int[] r) {
        final List<int[]> out = new ArrayList<>();
        // Buttons are laid out from the tab's right end leftward, 10 pixels apart, with the kind
        // in element 4. The minimize button's x therefore depends on whether maximize is present.
        int x = r[0] + tabWidth(w, r) - 3 - 10;
        out.add(new int[]{x, r[1] + 2, 9, 9, 0});
        x -= 10;
        if (w.resizable) {
            out.add(new int[]{x, r[1] + 2, 9, 9, 1});
            x -= 10;
        }
        out.add(new int[]{x, r[1] + 2, 9, 9, 2});
        return out;
    }

    private void drawWindow(final GuiGraphicsExtractor g, final DesktopModel.Win w, final int mx, final int my) {
        final int[] r = rect(w);
        final int x = r[0];
        final int y = r[1];
        final int ww = r[2];
        final int hh = r[3];
        final boolean focused = model.focused() == w;
        final int tab = tabWidth(w, r);

        final int ink = c("ink");

        if (look().shadows()) {
            VoltPixels.fillAlpha(g, x + 3, y + 3, tab, 14, shadowColor());
            VoltPixels.fillAlpha(g, x + 3, y + TITLE + 3, ww, hh - TITLE, shadowColor());
        }
        final int bar = focused ? c("bar") : c("bar_idle");
        final int barText = focused ? c("bar_text") : c("bar_idle_text");
        final int cut = 3; // The tab's cut top-right corner.
        final int topEdge = y;
        // Top edge and sides of the tab, with the corner cut diagonally.
        VoltPixels.fill(g, x, topEdge, tab - cut, 1, ink);
        for (int i = 1; i < TITLE - 1; i++) {
            final int right = i < cut ? x + tab - cut + i : x + tab - 1;
            VoltPixels.fill(g, x, topEdge + i, 1, 1, ink);
            VoltPixels.fill(g, x + 1, topEdge + i, right - x - 1, 1, bar);
            VoltPixels.fill(g, right, topEdge + i, 1, 1, ink);
        }
        for (int i = 0; i < cut; i++)
            VoltPixels.fill(g, x + tab - cut + i, topEdge + i, 1, 1, ink);
        VoltPixels.fill(g, x, y + TITLE - 1, ww, 1, ink);
        drawEye(g, x + 4, y + 3, w, bar, against(ink, bar, barText), focused);

        final int buttonsW = w.resizable ? 32 : 22;
        // Eye, then the title clipped to whatever the buttons leave.
        VoltPixels.text(g, x + 17, y + 3, VoltPixels.fit(w.title, tab - 17 - buttonsW - 2), barText);
        for (final int[] b : titleButtons(w, r))
            drawTitleButton(g, b, inside(b, mx, my), w.maximized(), bar, barText);

        // The body, below the tab, at full width.
        VoltPixels.fill(g, x, topEdge + TITLE, ww, hh - TITLE, ink);
        final int cx = x + 1;
        final int cy = topEdge + TITLE;
        final int cw = ww - 2;
        final int ch = hh - TITLE - 1;
        VoltPixels.fill(g, cx, cy, cw, ch, model.background(w));

        // Content is clipped to the pane and drawn in its own coordinates.
        g.enableScissor(cx, cy, cx + cw, cy + ch);
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        if (w.tty) drawTerm(g, w, cw, ch, focused);
        else drawOps(g, w.ops);
        g.pose().popMatrix();
        g.disableScissor();

        // A resize grip in the bottom-right corner of resizable windows.
        if (w.resizable && !w.maximized()) {
            final int grip = mix(model.background(w), c("text"), 0.45f);
            VoltPixels.fill(g, x + ww - 3, y + hh - 5, 1, 1, grip);
            VoltPixels.fill(g, x + ww - 5, y + hh - 3, 1, 1, grip);
            VoltPixels.fill(g, x + ww - 3, y + hh - 3, 1, 1, grip);
        }
    }

    /**
     * A title button glyph.
     *
     * <ul>
     * <li>0 close: an X
     * <li>1 maximize: a box; restore when maximized: two boxes
     * <li>2 minimize: a bar
     * </ul>
     */
    private void drawTitleButton(final GuiGraphicsExtractor g, final int[] b, final boolean hover,
                                 final boolean maximized, final int bar, final int glyph) {
        final int kind = b[4];
        int color = glyph;
        if (hover) {
            VoltPixels.fill(g, b[0], b[1], b[2], b[3], kind == 0 ? c("error") : glyph);
            color = kind == 0 ? 0xFFFFFF : bar;
        }
        final int gx = b[0] + 2;
        final int gy = b[1] + 2;
        switch (kind) {
            case 0 -> {
                for (int i = 0; i < 5; i++) {
                    VoltPixels.fill(g, gx + i, gy + i, 1, 1, color);
                    VoltPixels.fill(g, gx + 4 - i, gy + i, 1, 1, color);
                }
            }
            case 1 -> {
                if (maximized) {
                    // Restore: two overlapping boxes.
                    VoltPixels.box(g, gx + 1, gy, 4, 4, color);
                    VoltPixels.fill(g, gx, gy + 2, 4, 3, hover ? glyph : bar);
                    VoltPixels.box(g, gx, gy + 1, 4, 4, color);
                } else {
                    VoltPixels.box(g, gx, gy, 5, 5, color);
                    VoltPixels.fill(g, gx, gy, 5, 2, color); // a heavier top bar, still a box
                }
            }
            default -> VoltPixels.fill(g, gx, gy + 4, 5, 1, color);
        }
    }

    /**
     * The eye in a window's title. It blinks now and then, at a different
     * moment per window; state 1 glances side to side with the second accent,
     * state 2 is half-lidded, state 3 is red, jitters and never blinks.
     */
    private void drawEye(final GuiGraphicsExtractor g, int x, final int y, final DesktopModel.Win w,
                         final int lid, final int ink, final boolean focused) {
        final long now = Util.getMillis();
        final int state = w.eye;
        // Each window's blink is offset by its id times 1777 ms within a 5.2-second cycle, so
        // windows blink at different moments.
        final boolean blink = state != 3 && (now + w.id * 1777L) % 5200 < 130;
        final int lidState = blink ? 4 : state == 2 ? 2 : 0;
        final int iris = state == 3 ? c("error")
            : state == 1 ? c("accent2")
            : against(c("accent"), 0xF4EFE4, c("ink"));
        final int sclera = focused ? 0xF4EFE4 : mix(0xF4EFE4, lid, 0.4f);
        // State 1 glances left, center and right in turn, moving every 450 ms.
        final int look = state == 1 ? (int) ((now / 450 + w.id) % 3) - 1 : 0;
        if (state == 3) x += (int) ((now / 90) % 2);
        eyePixels(g, x, y, 1, lidState, lid, iris, sclera, ink, look);
    }

    /** Draws the eye sprite; lids 4 is shut, 2 half shut, look shifts the pupil. */
    private static void eyePixels(final GuiGraphicsExtractor g, final int x, final int y, final int scale,
                                  final int lids, final int lid, final int iris, final int sclera,
                                  final int ink, final int look) {
        final String[] open = {
            "..ooooooo..", ".oIIIIIIIo.", "oIISIIIIIIo", "oIPPPPPPPIo",
            "oIIIIIIIIIo", ".oIIIIIIIo.", "..ooooooo..",
        };
        for (int row = 0; row < 7; row++)
            for (int col = 0; col < 11; col++) {
                final char c = open[row].charAt(col);
                if (c == '.') continue;
                final int color;
                // A shut eye fills rows 1 to 5 with the lid color and draws the seam on row 3;
                // half-shut covers rows 1 and 2.
                if (lids == 4 && row >= 1 && row <= 5)
                    color = row == 3 ? ink : lid; // The shut seam in the outline's hue.
                else if (lids == 2 && (row == 1 || row == 2)) color = row == 2 ? ink : lid;
                else if (c == 'o') color = ink;
                else {
                    final int shifted = col - look;
                    // A glance shifts the pupil only within the eye, never through the outline.
                    final char under = shifted >= 1 && shifted < 10 ? open[row].charAt(shifted) : 'I';
                    color = under == 'P' ? ink : under == 'S' ? sclera : iris;
                }
                VoltPixels.fill(g, x + col * scale, y + row * scale, scale, scale, color);
            }
    }

    /** Draws a window's draw operations: fill, box, text, icon, line, item, pixels. */
    private void drawOps(final GuiGraphicsExtractor g, final List<DesktopModel.Op> ops) {
        // Icon inks are built only when an icon is drawn.
        VoltPixels.Inks inks = null;
        for (final var op : ops) {
            switch (op.kind()) {
                case 0 ->
                    VoltPixels.fill(g, op.x(), op.y(), op.w(), op.h(), op.color());
                case 1 ->
                    VoltPixels.box(g, op.x(), op.y(), op.w(), op.h(), op.color());
                case 2
                    -> VoltPixels.text(g, op.x(), op.y(), op.text(), op.color(), Math.max(1, op.w()));
                case 3 -> {
                    if (inks == null) inks = VoltPixels.Inks.of(look());
                    VoltPixels.icon(g, op.x(), op.y(), op.text(), 12, inks);
                }
                case 4
                    -> line(g, op.x(), op.y(), op.w(), op.h(), op.color());
                case 5 -> item(g, op.x(), op.y(), op.w(), op.text());
                case 6 -> pixels(g, op);
                default -> { }
            }
        }
    }

    /** Decoded pictures, as horizontal runs, cached per op. */
    private final Map<DesktopModel.Op, int[]> pictures = new WeakHashMap<>();

    private void pixels(final GuiGraphicsExtractor g, final DesktopModel.Op op) {
        // Decoding happens once per op. The weak keys let a cached picture go once the model drops
        // that op object.
        final int[] runs = pictures.computeIfAbsent(op, TerminalScreen::runs);
        // The low byte of the op color is the pixel scale. With s = 2, a run {3, 1, 4, c} fills x
        // from 6 to 14 and y from 2 to 4, relative to the op.
        final int s = op.color() & 0xFF;
        // The array always holds whole groups of four; the i + 3 bound stops a partial group from
        // being read.
        for (int i = 0; i + 3 < runs.length; i += 4)
            g.fill(op.x() + runs[i] * s, op.y() + runs[i + 1] * s,
                op.x() + (runs[i] + runs[i + 2]) * s, op.y() + (runs[i + 1] + 1) * s,
                runs[i + 3]);
    }

    /** Decodes a picture into runs of x, y, length, color. The data is either a
     * 16-color palette followed by one hex digit per pixel, or six hex digits
     * per pixel. */
    private static int[] runs(final DesktopModel.Op op) {
        final int w = op.w();
        final int h = op.h();
        final String data = op.text();
        // Bits 8 to 15 of the color select the format; the low byte is the scale used in pixels().
        final boolean palette = (op.color() >> 8 & 0xFF) == 0;
        final int[] colors = new int[16];
        int start = 0;
        if (palette) {
            // Every palette entry is forced opaque, so only a missing or unreadable digit gives 0,
            // which is transparent.
            for (int i = 0; i < 16; i++) colors[i] = 0xFF000000 | hex(data, i * 6);
            // Sixteen colors of six digits each take 96 characters, so pixel digits begin there.
            start = 96;
        }
        final List<Integer> out = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            int runX = -1;
            int runColor = 0;
            // The loop runs one step past the last pixel (x == w) with color 0, so a run that
            // reaches the right edge is still flushed.
            for (int x = 0; x <= w; x++) {
                int color = 0;
                if (x < w) {
                    final int i = y * w + x;
                    if (palette) {
                        final int at = start + i;
                        final int k = at < data.length() ? Character.digit(data.charAt(at), 16) : -1;
                        color = k < 0 ? 0 : colors[k];
                    } else {
                        color = i * 6 + 6 <= data.length() ? 0xFF000000 | hex(data, i * 6) : 0;
                    }
                }
                // A run ends when the color changes, including a change to transparent.
                if (runX >= 0 && color != runColor) {
                    out.add(runX);
                    out.add(y);
                    out.add(x - runX);
                    out.add(runColor);
                    runX = -1;
                }
                // A new run starts only on a drawn color, so transparent gaps produce no runs.
                if (runX < 0 && color != 0) {
                    runX = x;
                    runColor = color;
                }
            }
        }
        final int[] packed = new int[out.size()];
        for (int i = 0; i < packed.length; i++) packed[i] = out.get(i);
        return packed;
    }

    private static int hex(final String s, final int at) {
        // Any range or parse failure reads as 0, so short or corrupt data becomes black or
        // transparent rather than throwing out of a draw call.
        try {
            return Integer.parseInt(s.substring(at, at + 6), 16);
        } catch (final RuntimeException e) {
            return 0;
        }
    }

    /** Item stacks looked up by id, cached. */
    private final Map<String, ItemStack> itemIcons = new HashMap<>();
    private boolean hornOpen;

    /** An item drawn `size` pixels square with its top-left at (x, y). */
    private void item(final GuiGraphicsExtractor g, final int x, final int y, final int size, final String id) {
        final ItemStack stack = itemIcons.computeIfAbsent(id, k -> {
            final Identifier key = Identifier.tryParse(k);
            return key == null ? ItemStack.EMPTY
                : BuiltInRegistries.ITEM.getOptional(key).map(ItemStack::new).orElse(ItemStack.EMPTY);
        });
        // Ids that do not parse or name no item are cached as empty and then skipped, so the
        // registry is queried once per id.
        if (stack.isEmpty()) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // Items are drawn 16 pixels square, so scaling by size / 16 gives the requested size.
        g.pose().scale(size / 16f, size / 16f);
        g.item(stack, 0, 0);
        g.pose().popMatrix();
    }

    /** A one-pixel Bresenham line, capped at 1200 steps. */
    private static void line(final GuiGraphicsExtractor g, int x0, int y0,
                             final int x1, final int y1, final int color) {
        // dy is kept negative, as in the all-octant form of Bresenham, so one error term handles
        // every direction.
        final int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        final int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        // The loop stops after 1200 pixels, so even a line with absurd endpoints stays bounded.
        for (int i = 0; i < 1200; i++) {
            VoltPixels.fill(g, x0, y0, 1, 1, color);
            if (x0 == x1 && y0 == y1) break;
            final int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /** A terminal pane: lines wrap to the pane width, the newest at the bottom,
     * shifted up by the scrollback. */
    private void drawTerm(final GuiGraphicsExtractor g, final DesktopModel.Win w,
                          final int cw, final int ch, final boolean focused) {
        final DesktopModel.Term t = w.term;
        if (t == null) return;
        final int[] palette = look().tty;
        final int cols = Math.max(1, (cw - 6) / 6);
        final int rows = Math.max(1, (ch - 4) / 10);
        final List<String[]> visual = new ArrayList<>();
        int cursorRow = -1;
        int cursorCol = 0;
        int anchorCol = 0;
        // Only enough lines to fill the screen plus the scrollback are wrapped. Older lines are
        // never laid out.
        final int need = rows + t.scrollBack;
        // The ghost completion shows only once the shown line matches the
        // typed text and the cursor is at its end.
        final boolean confirmed = t.shown.equals(t.input);
        final boolean ghostShown = confirmed && !t.ghost.isEmpty()
            && t.shownCursor == t.shown.length();
        // Once the server is overdue, the guessed part of the line is underlined.
        final int[] guessed = model.echo.overdue(t) ? LocalEcho.guessed(t) : null;
        // Walk logical lines from the newest upward, collecting only enough
        // visual rows for the screen plus scrollback.
        for (int i = t.text.size() - 1; i >= 0 && visual.size() < need; i--) {
            String text = t.text.get(i);
            String colors = i < t.colors.size() ? t.colors.get(i) : "";
            int cursorAt = -1;
            int underFrom = 0;
            int underTo = 0;
            // Only the newest line can be the live prompt, and only while the terminal is reading.
            if (i == t.text.size() - 1 && t.reading) {
                // The last line is the prompt: append the input being typed.
                cursorAt = text.length() + t.shownCursor;
                if (guessed != null) {
                    underFrom = text.length() + guessed[0];
                    underTo = text.length() + guessed[1];
                }
                // The colors are padded to the prompt's length, so the input's colors line up
                // after it. The ghost text is drawn in color 8.
                colors = pad(colors, 0, text.length()) + LocalEcho.paint(t)
                    + (ghostShown ? "8".repeat(t.ghost.length()) : "");
                text = text + t.shown + (ghostShown ? t.ghost : "");
            }
            final List<String[]> pieces = new ArrayList<>();
            for (int s = 0; s < text.length(); s += cols) {
                final int e = Math.min(text.length(), s + cols);
                pieces.add(new String[]{text.substring(s, e), pad(colors, s, e),
                    underline(s, e, underFrom, underTo)});
            }
            // An empty line still takes one row.
            if (pieces.isEmpty()) pieces.add(new String[]{"", ""});
            if (cursorAt >= 0) {
                final int piece = cursorAt / cols;
                while (pieces.size() <= piece) pieces.add(new String[]{"", ""});
                // Visual rows are stored newest-first, so the cursor's index counts up from the
                // bottom of this line's pieces.
                cursorRow = visual.size() + pieces.size() - 1 - piece;
                cursorCol = cursorAt % cols;
                // The suggestion popup lines up with the word being completed.
                final int lineLen = text.length() - (ghostShown ? t.ghost.length() : 0);
                // The anchor column is where the completed word starts, wrapped the same way as
                // the text.
                anchorCol = (lineLen - t.shown.length()
                    + Math.min(t.suggestAt, t.shown.length())) % cols;
            }
            for (int p = pieces.size() - 1; p >= 0; p--) visual.add(pieces.get(p));
        }
        // Scrollback is capped to what exists now, so scrolling past the oldest line stops instead
        // of leaving a blank screen.
        t.scrollBack = Math.min(t.scrollBack, Math.max(0, visual.size() - rows));
        // The index of the top visible row. Rows are drawn top-down by counting this index down
        // toward the scrollback.
        final int topIndex = Math.min(visual.size() - 1, t.scrollBack + rows - 1);
        for (int r = 0; r < rows; r++) {
            final int index = topIndex - r;
            if (index < t.scrollBack || index < 0) break;
            final String[] piece = visual.get(index);
            final int y = 2 + r * 10;
            final String under = piece.length > 2 ? piece[2] : "";
            for (int c = 0; c < piece[0].length(); c++) {
                final char color = c < piece[1].length() ? piece[1].charAt(c) : '7';
                // A '?' color maps to entry 15; any other character is clamped into 0..15 by its
                // distance from '0'.
                final int entry = color == '?' ? 15 : Math.max(0, Math.min(15, color - '0'));
                VoltPixels.glyph(g, 3 + c * 6, y, piece[0].charAt(c), palette[entry]);
                if (c < under.length() && under.charAt(c) == '_') {
                    VoltPixels.fill(g, 3 + c * 6, y + 8, 5, 1, palette[entry]);
                }
            }
            // The cursor shows only when scrolled to the bottom, since otherwise its row is off
            // screen.
            final boolean cursorHere = t.reading && focused && t.scrollBack == 0 && index == cursorRow;
            if (cursorHere && Util.getMillis() / 500 % 2 == 0)
                VoltPixels.fill(g, 3 + cursorCol * 6, y - 1, 2, 9, c("accent"));
        }
        if (t.reading && focused && confirmed && t.scrollBack == 0
            && cursorRow >= 0 && !t.suggestions.isEmpty())
            drawSuggestions(g, t, 2 + (topIndex - cursorRow) * 10, anchorCol, cols, rows);
        if (t.scrollBack > 0) {
            final String hint = "+" + t.scrollBack;
            final int hw = VoltPixels.width(hint) + 6;
            VoltPixels.fill(g, cw - hw - 2, 1, hw, 10, c("accent"));
            VoltPixels.text(g, cw - hw + 1, 2, hint, c("on_accent"));
        }
    }

    /** The completion list under the prompt line, or above it when there is no room. */
    private void drawSuggestions(final GuiGraphicsExtractor g, final DesktopModel.Term t,
                                 final int lineY, final int anchorCol, final int cols, final int rows) {
        final int n = t.suggestions.size();
        final int shown = Math.min(n, SUGGESTION_ROWS);
        int widest = 0;
        for (final String option : t.suggestions) widest = Math.max(widest, option.length());
        final String count = n > shown ? (t.selected + 1) + "/" + n : "";
        // The popup width is the widest option, or the footer's room for "Tab" plus the count,
        // plus 2 columns of padding. It is capped at the pane's columns and converted at 6 pixels
        // per column plus 4.
        final int w = Math.min(cols, Math.max(widest, count.length() + 6) + 2) * 6 + 4;
        final int h = shown * 10 + 4 + (count.isEmpty() ? 0 : 10);
        int x = 3 + anchorCol * 6 - 6 - 2;
        // The popup is kept inside the pane horizontally, at least 1 pixel from the left edge.
        x = Math.max(1, Math.min(x, 3 + cols * 6 - w));
        final int areaH = rows * 10 + 4;
        int y = lineY + 10 + 1;
        // The popup flips above the line only when it overflows below and fits above. Otherwise it
        // stays below and is clipped.
        if (y + h > areaH && lineY - h - 1 >= 0) // No room below: flip above.
            y = lineY - h - 1;
        if (look().shadows()) VoltPixels.fillAlpha(g, x + 1, y + 1, w + 2, h + 2, shadowColor());
        VoltPixels.fill(g, x - 1, y - 1, w + 2, h + 2, c("ink"));
        VoltPixels.fill(g, x, y, w, h, c("panel"));
        // Keep the selected row on screen while paging a long list.
        int first = Math.max(0, Math.min(t.selected - shown + 1, n - shown));
        if (t.selected < first) first = t.selected;
        for (int i = 0; i < shown; i++) {
            final int index = first + i;
            final int rowY = y + 2 + i * 10;
            final boolean on = index == t.selected;
            if (on) VoltPixels.fill(g, x + 1, rowY - 1, w - 2, 10, c("accent"));
            String option = t.suggestions.get(index);
            final int room = Math.max(1, (w - 8) / 6);
            // Too long options end in a tilde.
            if (option.length() > room) option = option.substring(0, Math.max(0, room - 1)) + "~";
            VoltPixels.text(g, x + 4, rowY, option, on ? c("on_accent") : c("text"));
        }
        // With more options than rows, a footer shows the position in the list.
        if (!count.isEmpty()) {
            final int rowY = y + 2 + shown * 10;
            VoltPixels.text(g, x + 4, rowY, "Tab", c("success"));
            VoltPixels.text(g, x + w - 4 - VoltPixels.width(count), rowY, count, c("faint"));
        }
    }

    /** Underline marks for the columns s..e that fall inside from..to, or
     * empty when none do. */
    private static String underline(final int s, final int e, final int from, final int to) {
        // An empty string means no underline in this piece. Callers treat a short underline string
        // as no marks past its end.
        if (to <= from || to <= s || from >= e) return "";
        final StringBuilder sb = new StringBuilder(e - s);
        for (int i = s; i < e; i++) sb.append(i >= from && i < to ? '_' : ' ');
        return sb.toString();
    }

    /** A color string cut or grown to match its text; missing colors are '7'. */
    private static String pad(final String colors, final int s, final int e) {
        final StringBuilder sb = new StringBuilder(e - s);
        // Columns past the end of the colors default to '7', which matches the default used when
        // drawing.
        for (int i = s; i < e; i++) sb.append(i < colors.length() ? colors.charAt(i) : '7');
        return sb.toString();
    }

    // ----- window drags ----------------------------------------------------------

    /** The zone a dragged window would tile into at this point, if any. Top
     * corners give quarters, the top edge maximizes, sides give halves. */
    private void snapFor(final Drag d, final double x, final double y) {
        d.snap = null;
        d.snapMaximize = false;
        final DesktopModel.Win w = model.byId(d.win);
        // Only resizable windows can tile.
        if (w == null || !w.resizable) return;
        // The zones are computed in virtual pixels. midY 127 is half the area above the dock, so
        // quarters split it evenly.
        final int half = SW / 2;
        final int midY = 127;
        final boolean left = x <= 2;
        final boolean right = x >= SW - 3;
        final boolean top = y <= 1;
        final boolean bottom = y >= DOCK_Y - 3;
        // The top corners, within 40 pixels of each side, give the top quarters. The rest of the
        // top edge maximizes. The side edges give halves, and a side combined with the bottom
        // gives a bottom quarter.
        if (top && x < 40) d.snap = new int[]{0, 0, half, midY};
        else if (top && x > SW - 40) d.snap = new int[]{half, 0, SW - half, midY};
        else if (top) {
            d.snap = new int[]{0, 0, SW, DOCK_Y};
            d.snapMaximize = true;
        } else if (left && bottom) d.snap = new int[]{0, midY, half, DOCK_Y - midY};
        else if (right && bottom) d.snap = new int[]{half, midY, SW - half, DOCK_Y - midY};
        else if (left) d.snap = new int[]{0, 0, half, DOCK_Y};
        else if (right) d.snap = new int[]{half, 0, SW - half, DOCK_Y};
    }

    private void drawSnap(final GuiGraphicsExtractor g) {
        if (drag == null || drag.snap == null) return;
        final int[] s = drag.snap;
        VoltPixels.fillAlpha(g, s[0], s[1], s[2], s[3], 0x33000000 | c("accent"));
        VoltPixels.box(g, s[0], s[1], s[2], s[3], c("accent"));
        VoltPixels.box(g, s[0] + 1, s[1] + 1, s[2] - 2, s[3] - 2, c("ink"));
    }

    /** Keyboard tiling of the focused window. */
    private void snapFocused(final String where) {
        final DesktopModel.Win w = model.focused();
        if (w == null || !w.resizable) return;
        final int half = SW / 2;
        switch (where) {
            case "left" -> send(ComputerInput.window(w.id, "resize", 0, 0, half, DOCK_Y));
            case "right" -> send(ComputerInput.window(w.id, "resize", half, 0, SW - half, DOCK_Y));
            case "up" -> send(ComputerInput.window(w.id, "maximize", 0, 0, 0, 0));
            // Down restores a maximized window and minimizes any other.
            default -> send(ComputerInput.window(w.id, w.maximized() ? "restore" : "minimize", 0, 0, 0, 0));
        }
    }

    private int[] hornButton() { return new int[] {2, SH - 14, 16, 12}; }

    /** One button per window, sharing the strip between the horn and the clock. */
    private List<int[]> taskButtons() {
        final List<int[]> out = new ArrayList<>();
        final int n = model.windows.size();
        if (n == 0) return out;
        int x = 22;
        final int right = 380;
        // Buttons share the strip from x 22 to x 380, each 24 to 92 wide with 2 pixels between
        // them. With 3 windows that is (358 / 3) - 2 = 117, capped to 92. With 20 windows each is
        // 24, and only the first 13 fit before the clock.
        final int w = Math.max(24, Math.min(92, (right - x) / n - 2));
        // Buttons that would run past the clock are left out.
        for (int i = 0; i < n && x + w <= right; x += w + 2, i++)
            out.add(new int[]{x, SH - 14, w, 12, model.windows.get(i).id});
        return out;
    }

    private void drawDock(final GuiGraphicsExtractor g, final int mx, final int my) {
        final int dock = c("dock");
        final int dockText = c("dock_text");
        VoltPixels.fill(g, 0, DOCK_Y, SW, SH - DOCK_Y, dock);
        VoltPixels.fill(g, 0, DOCK_Y, SW, 1, c("ink"));
        final int[] h = hornButton();
        final boolean hornHover = inside(h, mx, my);
        if (hornOpen || hornHover)
            VoltPixels.fill(g, h[0], h[1], h[2], h[3],
                hornOpen ? c("accent") : mix(dock, dockText, 0.18f));
        final VoltPixels.Inks inks = hornOpen
            ? VoltPixels.Inks.flat(c("on_accent")) : VoltPixels.Inks.of(look());
        VoltPixels.icon(g, h[0] + 2, h[1], "horn", 12, inks);

        // The taskbar: every open window is one click from the front.
        final DesktopModel.Win focused = model.focused();
        final VoltPixels.Inks chipInks = VoltPixels.Inks.of(look());
        final long now = Util.getMillis();
        for (final int[] b : taskButtons()) {
            final DesktopModel.Win w = model.byId(b[4]);
            if (w == null) continue;
            final boolean active = w == focused;
            final boolean hover = inside(b, mx, my);
            if (active || hover)
                VoltPixels.fill(g, b[0], b[1], b[2], b[3], mix(dock, dockText, active ? 0.16f : 0.08f));
            if (active) VoltPixels.fill(g, b[0], b[1] + b[3] - 2, b[2], 2, c("accent"));
            VoltPixels.icon(g, b[0] + 1, b[1], w.icon, 12, chipInks);
            final int labelColor = w.minimized() ? mix(dockText, dock, 0.5f) : dockText;
            VoltPixels.text(g, b[0] + 14, b[1] + 2, VoltPixels.fit(w.title, b[2] - 20), labelColor);
            // A dot for the eye states worth noticing: steady for 1, blinking red for 3.
            if (w.eye == 1 || (w.eye == 3 && now / 300 % 2 == 0))
                VoltPixels.fill(g, b[0] + b[2] - 4, b[1] + 1, 3, 3,
                    w.eye == 3 ? c("error") : c("accent"));
        }

        // Right: the clock and the power meter.
        final String clock = clock();
        VoltPixels.text(g, SW - 4 - VoltPixels.width(clock), DOCK_Y + 4, clock, dockText);
        // The power reading is shown in watts with one decimal, using the root locale so the
        // separator is always a dot.
        final String watts = String.format(Locale.ROOT, "%.1fW", model.watts);
        final int wx = SW - 42 - VoltPixels.width(watts);
        VoltPixels.icon(g, wx - 13, DOCK_Y + 2, "power", 12,
            VoltPixels.Inks.flat(model.supplied ? c("success") : c("warning")));
        VoltPixels.text(g, wx, DOCK_Y + 4, watts, model.supplied ? dockText : c("warning"));
    }

    /** Desktop notifications stacked above the dock, sliding in from the right. */
    private void drawToasts(final GuiGraphicsExtractor g) {
        int y = DOCK_Y - 4;
        final long now = Util.getMillis();
        // Toasts that have left the model stop being tracked, so a repeat of the same text slides
        // in again.
        toastSeen.keySet().retainAll(model.toasts);
        for (int i = model.toasts.size() - 1; i >= 0; i--) {
            final String raw = model.toasts.get(i);
            final long seen = toastSeen.computeIfAbsent(raw, k -> now);
            final String t = VoltPixels.fit(raw, 250);
            final int w = VoltPixels.width(t) + 24;
            y -= 18;
            final float in = Math.min(1f, (now - seen) / 160f);
            // Toasts slide in 30 pixels from the right over 160 ms, slowing as they arrive.
            final int slide = Math.round((1f - in) * (1f - in) * 30);
            final int x = SW - w - 6 + slide;
            if (look().shadows()) VoltPixels.fillAlpha(g, x + 3, y + 3, w, 15, shadowColor());
            VoltPixels.fill(g, x, y, w, 15, c("ink"));
            VoltPixels.fill(g, x + 1, y + 1, w - 2, 13, c("panel"));
            VoltPixels.fill(g, x + 1, y + 1, 3, 13, c("accent"));
            VoltPixels.icon(g, x + 6, y + 1, "info", 12, VoltPixels.Inks.of(look()));
            VoltPixels.text(g, x + 20, y + 4, t, c("text"));
            y -= 2;
        }
    }

    /** Resize cursors over window edges and during drags. */
    private void cursorFor(final GuiGraphicsExtractor g, final int mx, final int my) {
        if (drag != null) {
            g.requestCursor(drag.mode == Mode.MOVE ? CursorTypes.RESIZE_ALL
                : drag.bottom && !drag.left && !drag.right ? CursorTypes.RESIZE_NS
                : !drag.bottom ? CursorTypes.RESIZE_EW : CursorTypes.RESIZE_ALL);
            return;
        }
        final var w = windowAt(mx, my);
        if (w == null || !w.resizable || w.maximized() || hornOpen) return;
        final int[] e = edges(w, mx, my);
        if (e[0] + e[1] + e[2] == 0) return;
        // The cursor shows vertical resize on the bottom edge alone, horizontal resize on a side
        // alone, and the all-ways cursor on corners.
        g.requestCursor(e[2] == 1 && e[0] + e[1] == 0 ? CursorTypes.RESIZE_NS
            : e[2] == 0 ? CursorTypes.RESIZE_EW : CursorTypes.RESIZE_ALL);
    }

    /** Which edges of a window a point is on: left, right, bottom. */
    private int[] edges(final DesktopModel.Win w, final double x, final double y) {
        final int[] r = rect(w);
        // The side edges start below the title bar, so the tab's own sides do not resize.
        final boolean left = x < r[0] + 2 && y > r[1] + TITLE;
        final boolean right = x >= r[0] + r[2] - 2 && y > r[1] + TITLE;
        final boolean bottom = y >= r[1] + r[3] - 2;
        return new int[]{left ? 1 : 0, right ? 1 : 0, bottom ? 1 : 0};
    }

    // ----- the horn --------------------------------------------------------------

    /**
     * The horn: launch apps, run commands, find windows, switch themes, do
     * small sums and reboot or shut down, all from one search box and one
     * ranked list. Enter runs the selected row, Tab completes it into the
     * query, and right click completes instead of running.
     */
    private String hornQuery = "";
    private int hornSelected;
    private int hornFirst;
    private List<Hit> hits = List.of();
    private String hitsFor;
    private int hitsModelStamp;
    private static final int HORN_W = 264;
    private static final int HORN_ROW = 14;
    private static final int HORN_ROWS = 9;
    private List<MenuItem> context;
    private int contextX;
    private int contextY;
    private static final int MENU_ROW = 12;

    public void openHornForCapture(final String typed) {
        openHorn(typed);
    }

    private void openHorn(final String typed) {
        hornOpen = true;
        hornQuery = typed == null ? "" : typed;
        hornSelected = 0;
        hornFirst = 0;
        hitsFor = null;
        context = null;
    }

    private void closeHorn() {
        hornOpen = false;
        hornQuery = "";
    }

    private List<Hit> hits() {
        // Recompute only when the query or the model's lists change.
        final int stamp = model.apps.hashCode() * 31 + model.windows.size() * 7
            + model.commands.size() + model.themes.hashCode();
        if (hornQuery.equals(hitsFor) && stamp == hitsModelStamp) return hits;
        hitsFor = hornQuery;
        hitsModelStamp = stamp;
        hits = findHits(hornQuery);
        // A shorter list pulls the selection back onto its last row, or row 0 when the list is
        // empty.
        hornSelected = Math.min(hornSelected, Math.max(0, hits.size() - 1));
        return hits;
    }

    private List<Hit> findHits(final String raw) {
        final String q = raw.strip();
        final List<Hit> out = new ArrayList<>();
        if (q.isEmpty()) {
            // The empty horn is the start menu: apps by name, then power.
            final List<DesktopModel.App> apps = new ArrayList<>(model.apps);
            apps.sort(Comparator.comparing(a -> a.name().toLowerCase(Locale.ROOT)));
            for (final var app : apps) out.add(new Hit("app", app.name(), "", app.icon(), app.path(), 0));
            out.add(new Hit("power", I18n.get("gui.melnevex_tech.terminal.reboot"), "", "refresh", "reboot", 0));
            out.add(new Hit("power", I18n.get("gui.melnevex_tech.terminal.shutdown"), "", "power", "shutdown", 0));
            return out;
        }
        final String lower = q.toLowerCase(Locale.ROOT);
        final int space = lower.indexOf(' ');
        final String first = space < 0 ? lower : lower.substring(0, space);

        // Run: a known command name followed by arguments runs the whole line.
        if (space > 0) {
            for (final var cmd : model.commands)
                if (cmd.name().equals(first))
                    out.add(new Hit("run", q, I18n.get("gui.melnevex_tech.terminal.horn.run"), "terminal", q, 3000));
            // "theme NAME" searches the themes; an empty name lists them all.
            if (first.equals("theme")) {
                final String want = lower.substring(space + 1).strip();
                for (final var t : model.themes) {
                    final int s = score(want, t.name().toLowerCase(Locale.ROOT));
                    // With a theme name typed, non-matching themes drop out. With no name, all
                    // themes stay in the list and negative scores count as 0.
                    if (s < 0 && !want.isEmpty()) continue;
                    // Theme hits under "theme NAME" score 2500 and up, which ranks them below run
                    // (3000) and math (2800).
                    out.add(themeHit(t, 2500 + Math.max(0, s)));
                }
            }
        }
        // Math: type the sum, read the answer.
        final double sum = Sum.of(q);
        if (!Double.isNaN(sum) && Sum.looksLikeSum(q)) {
            final String shown = Sum.format(sum);
            out.add(new Hit("math", "= " + shown,
                I18n.get("gui.melnevex_tech.terminal.horn.copy"), "calc", shown, 2800));
        }
        // A query with a space only offers run, theme and math rows. Name matching applies to
        // single words.
        if (space < 0) { // apps, windows, commands, themes, power
            for (final var app : model.apps) {
                final int s = score(lower, app.name().toLowerCase(Locale.ROOT));
                // The base scores order the kinds as apps 400, windows 300, commands 200, themes
                // 100 and power 50, each plus its fuzzy score. A strong match of a lower kind can
                // still outrank a weak match of a higher one.
                if (s >= 0) out.add(new Hit("app", app.name(), "", app.icon(), app.path(), 400 + s));
            }
            for (final var w : model.windows) {
                final int s = score(lower, w.title.toLowerCase(Locale.ROOT));
                if (s >= 0) out.add(new Hit("win", w.title,
                    I18n.get("gui.melnevex_tech.terminal.horn.window"), "eye", Integer.toString(w.id), 300 + s));
            }
            for (final var cmd : model.commands) {
                final int s = score(lower, cmd.name());
                if (s >= 0) out.add(new Hit("cmd", cmd.name(), cmd.summary(), "terminal", cmd.name(), 200 + s));
            }
            for (final var t : model.themes) {
                final int s = score(lower, t.name().toLowerCase(Locale.ROOT));
                if (s >= 0) out.add(themeHit(t, 100 + s));
            }
            final String[][] power = {
                {"reboot", "refresh", I18n.get("gui.melnevex_tech.terminal.reboot")},
                {"shutdown", "power", I18n.get("gui.melnevex_tech.terminal.shutdown")},
            };
            for (final String[] p : power) {
                final int s = Math.max(score(lower, p[0]), score(lower, p[2].toLowerCase(Locale.ROOT)));
                if (s >= 0) out.add(new Hit("power", p[2], "", p[1], p[0], 50 + s));
            }
        }
        out.sort((a, b) -> Integer.compare(b.score(), a.score()));
        // At most 40 rows are kept after sorting, so the lowest-ranked hits are the ones dropped.
        return out.size() > 40 ? out.subList(0, 40) : out;
    }

    /** A theme row, with a swatch of four of its colors. */
    private Hit themeHit(final DesktopModel.ThemeChoice t, final int score) {
        final String hint = t.id().equals(look().id)
            ? I18n.get("gui.melnevex_tech.terminal.horn.wearing")
            : I18n.get("gui.melnevex_tech.terminal.horn.theme");
        return new Hit("theme", t.name(), hint, "palette", t.id(), score,
            new int[]{t.wall(), t.window(), t.accent(), t.text()});
    }

    /**
     * Fuzzy ranking: prefix beats word start beats substring beats a plain
     * subsequence, where fewer gaps rank higher. -1 = no match.
     */
    static int score(final String query, final String target) {
        if (query.isEmpty()) return 0;
        if (target.startsWith(query)) return 1000 - (target.length() - query.length());
        // The leading space means this matches only at the start of a later word, since a match at
        // index 0 was already caught as a prefix.
        final int word = target.indexOf(" " + query);
        if (word >= 0) return 700 - word;
        final int sub = target.indexOf(query);
        if (sub >= 0) return 500 - sub;
        int t = 0, gaps = 0, last = -1;
        for (int i = 0; i < query.length(); i++) {
            final int found = target.indexOf(query.charAt(i), t);
            if (found < 0) return -1;
            if (last >= 0) gaps += found - last - 1;
            last = found;
            t = found + 1;
        }
        // The floor of 1 keeps a long-gapped subsequence a match, which stays distinct from -1 for
        // no match.
        return Math.max(1, 200 - gaps * 10);
    }

    private int[] hornBox() {
        final List<Hit> list = hits();
        final int rows = Math.min(list.size(), HORN_ROWS);
        // Height is the 19-pixel field, the visible rows, a 3-pixel margin, and an 11-pixel key
        // hint line when the query is empty.
        final int h = 19 + rows * HORN_ROW + 3 + (hornQuery.isEmpty() ? 11 : 0);
        return new int[]{108, 22, HORN_W, h};
    }

    private void drawHorn(final GuiGraphicsExtractor g, final int mx, final int my) {
        final List<Hit> list = hits();
        final int[] b = hornBox();
        final int x = b[0];
        final int y = b[1];
        final int w = b[2];
        final int h = b[3];
        // The desktop beneath is dimmed while the horn is open.
        VoltPixels.fillAlpha(g, 0, 0, SW, DOCK_Y, 0x44000000 | c("ink"));
        if (look().shadows()) VoltPixels.fillAlpha(g, x + 4, y + 4, w, h, shadowColor());
        VoltPixels.fill(g, x, y, w, h, c("ink"));
        VoltPixels.fill(g, x + 1, y + 1, w - 2, h - 2, c("panel"));
        // The query field: a placeholder or the typed line.
        VoltPixels.fill(g, x + 1, y + 1, w - 2, 16, c("well"));
        VoltPixels.fill(g, x + 1, y + 17, w - 2, 1, c("ink"));
        VoltPixels.icon(g, x + 3, y + 3, "horn", 12, VoltPixels.Inks.of(look()));
        if (hornQuery.isEmpty()) {
            VoltPixels.text(g, x + 19, y + 5,
                I18n.get("gui.melnevex_tech.terminal.horn.placeholder"), c("faint"));
            if (Util.getMillis() / 500 % 2 == 0) VoltPixels.fill(g, x + 18, y + 4, 2, 9, c("accent"));
        } else {
            // A long query shows its tail, the part being typed.
            final String shown = hornQuery.length() > 38
                ? hornQuery.substring(hornQuery.length() - 38) : hornQuery;
            VoltPixels.text(g, x + 19, y + 5, shown, c("text"));
            if (Util.getMillis() / 500 % 2 == 0)
                VoltPixels.fill(g, x + 19 + VoltPixels.width(shown), y + 4, 2, 9, c("accent"));
        }

        // Rows, scrolled to keep the selection visible.
        if (hornSelected < hornFirst) hornFirst = hornSelected;
        if (hornSelected >= hornFirst + HORN_ROWS) hornFirst = hornSelected - HORN_ROWS + 1;
        final VoltPixels.Inks inks = VoltPixels.Inks.of(look());
        for (int i = 0; i < HORN_ROWS && hornFirst + i < list.size(); i++) {
            final Hit hit = list.get(hornFirst + i);
            final int ry = y + 19 + i * HORN_ROW;
            final boolean on = hornFirst + i == hornSelected;
            if (on) VoltPixels.fill(g, x + 2, ry, w - 4, HORN_ROW, c("accent"));
            else if (mx >= x && mx < x + w && my >= ry && my < ry + HORN_ROW)
                VoltPixels.fill(g, x + 2, ry, w - 4, HORN_ROW, c("raised"));
            VoltPixels.icon(g, x + 4, ry + 1, hit.icon(), 12, inks);
            final int labelColor = on ? c("on_accent") : c("text");
            final int hintColor = on ? mix(c("on_accent"), c("accent"), 0.35f) : c("faint");
            final int labelRoom = w - 24 - 8;
            final String hint = hit.hint();
            // The hint is capped at 120 pixels, and a swatch takes 22 more. The label gets
            // whatever is left.
            int hintW = hint.isEmpty() ? 0 : Math.min(VoltPixels.width(hint), 120);
            if (hit.swatch() != null) hintW += 22;
            final String label = VoltPixels.fit(hit.label(), labelRoom - hintW - 8);
            VoltPixels.text(g, x + 20, ry + 3, label, labelColor);
            int hx = x + w - 6 - hintW;
            if (hit.swatch() != null) {
                // Four wells, each filled with one of the theme's colors.
                for (int k = 0; k < 4; k++) {
                    VoltPixels.fill(g, hx + k * 5, ry + 3, 5, 8, c("ink"));
                    VoltPixels.fill(g, hx + k * 5 + 1, ry + 4, 3, 6, hit.swatch()[k]);
                }
                hx += 22;
            }
            if (!hint.isEmpty()) VoltPixels.text(g, hx, ry + 3, VoltPixels.fit(hint, 120), hintColor);
        }
        if (hornQuery.isEmpty()) {
            final String keys = I18n.get("gui.melnevex_tech.terminal.horn.keys");
            VoltPixels.text(g, x + w - 6 - VoltPixels.width(keys), y + h - 11, keys, c("faint"));
        }
    }

    /** Tab completes the row into the query; otherwise the row runs and the horn closes. */
    private void runHit(final Hit hit, final boolean tab) {
        if (hit == null) return;
        if (tab) {
            // Commands complete to their name and a space, apps to their own
            // name, themes to "theme NAME".
            if (hit.kind().equals("cmd") || hit.kind().equals("app")) {
                // Commands complete to their name followed by a space, ready for arguments.
                hornQuery = (hit.kind().equals("cmd") ? hit.payload() : hit.label().toLowerCase(Locale.ROOT))
                    + " ";
                if (hit.kind().equals("app")) hornQuery = hit.label();
                hornSelected = 0;
            } else if (hit.kind().equals("theme")) hornQuery = "theme " + hit.label().toLowerCase(Locale.ROOT);
            return;
        }
        // Running any row closes the horn afterwards. A window row's payload is the window id as
        // text.
        switch (hit.kind()) {
            case "app" -> send(ComputerInput.launch(hit.payload()));
            case "cmd", "run" -> send(ComputerInput.run(hit.payload()));
            case "win" -> send(ComputerInput.window(Integer.parseInt(hit.payload()),
                "focus", 0, 0, 0, 0));
            case "theme" -> send(ComputerInput.theme(hit.payload()));
            case "math" -> send(ComputerInput.clip(hit.payload()));
            case "power" -> send(ComputerInput.power(hit.payload()));
            default -> { }
        }
        closeHorn();
    }

    private boolean hornKey(final KeyEvent event) {
        final List<Hit> list = hits();
        if (event.isEscape()) {
            closeHorn();
            return true;
        }
        switch (event.key()) {
            // The two enter keys; the other codes here follow keyName.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { // enter, keypad enter
                if (!list.isEmpty()) runHit(list.get(Math.min(hornSelected, list.size() - 1)), false);
                else if (!hornQuery.isBlank()) { // nothing matched: run the line as typed
                    send(ComputerInput.run(hornQuery.strip()));
                    closeHorn();
                }
            }
            case GLFW.GLFW_KEY_BACKSPACE -> { // backspace
                if (event.hasControlDown()) {
                    // Word by word: back to the last space.
                    final String t = hornQuery.stripTrailing();
                    final int cut = t.lastIndexOf(' ');
                    // Trailing spaces are stripped first, so Ctrl+Backspace removes the last word
                    // and keeps the space before it.
                    hornQuery = cut < 0 ? "" : t.substring(0, cut + 1);
                } else if (!hornQuery.isEmpty()) hornQuery = hornQuery.substring(0, hornQuery.length() - 1);
                hornSelected = 0;
            }
            case GLFW.GLFW_KEY_TAB -> { // tab
                if (!list.isEmpty()) runHit(list.get(Math.min(hornSelected, list.size() - 1)), true);
            }
            case GLFW.GLFW_KEY_DOWN -> hornSelected = Math.min(Math.max(0, list.size() - 1), hornSelected + 1); // down
            case GLFW.GLFW_KEY_UP -> hornSelected = Math.max(0, hornSelected - 1); // up
            default -> { } // printable keys arrive via charTyped
        }
        return true;
    }

    private boolean hornClick(final double x, final double y, final int button) {
        final int[] b = hornBox();
        if (!inside(b, x, y)) {
            closeHorn();
            // Returning false lets the click reach whatever was under it.
            return false; // A click outside is also a click through.
        }
        // The row is taken relative to the list top, 19 pixels below the box, and offset by the
        // scroll position.
        final int row = (int) ((y - b[1] - 19) / HORN_ROW);
        final List<Hit> list = hits();
        if (y >= b[1] + 19 && row >= 0 && row < HORN_ROWS && hornFirst + row < list.size()) {
            hornSelected = hornFirst + row;
            // Button 1 completes the row into the query instead of running it.
            runHit(list.get(hornSelected), button == 1);
        }
        return true;
    }

    /** One ranked row in the horn's list. */
    private record Hit(String kind, String label, String hint, String icon, String payload, int score,
                       int[] swatch) {
        Hit(final String kind, final String label, final String hint, final String icon,
            final String payload, final int score) {
            this(kind, label, hint, icon, payload, score, null);
        }
    }

    /**
     * The sum evaluator: numbers, parentheses, + - * / % ^ with normal
     * precedence, and nothing else.
     */
    static final class Sum {
        private final String s;
        private int at;

        private Sum(final String s) {
            // Spaces are removed up front, so the parser never has to skip them. Because of this,
            // "1 2+3" parses as "12+3" = 15.
            this.s = s.replace(" ", "");
        }

        /**
         * This is only a character filter. Something like "1+" passes here, and of() rejects it
         * when parsing fails.
         */
        static boolean looksLikeSum(final String q) {
            // Digits, operators, brackets and spaces only, with at least one
            // digit and one operator.
            return q.matches("[0-9.+\\-*/%^() ]+")
                && q.matches(".*[0-9].*") && q.matches(".*[+\\-*/%^].*");
        }

        static double of(final String q) {
            if (!looksLikeSum(q)) return Double.NaN;
            try {
                final Sum p = new Sum(q);
                final double v = p.expr();
                // The whole string must be consumed, so "2)3" is rejected rather than reading as
                // 2. Infinity and NaN, such as 1/0 or 0/0, also come back as NaN, meaning no
                // answer.
                return p.at == p.s.length() && Double.isFinite(v) ? v : Double.NaN;
            } catch (final RuntimeException e) {
                return Double.NaN;
            }
        }

        static String format(final double v) {
            // Whole values below 1e15 print without a decimal point, since a long holds them
            // exactly. Anything else prints with six decimals and the trailing zeros trimmed, so
            // 0.1+0.2 shows "0.3" and 1/3 shows "0.333333".
            if (v == Math.rint(v) && Math.abs(v) < 1e15)
                return Long.toString((long) v);
            String t = String.format(Locale.ROOT, "%.6f", v);
            t = t.replaceAll("0+$", "");
            return t.endsWith(".") ? t.substring(0, t.length() - 1) : t;
        }

        private double expr() {
            double v = term();
            while (at < s.length()) {
                final char c = s.charAt(at);
                if (c == '+') {
                    at++;
                    v += term();
                } else if (c == '-') {
                    at++;
                    v -= term();
                } else break;
            }
            return v;
        }

        private double term() {
            double v = power();
            while (at < s.length()) {
                final char c = s.charAt(at);
                if (c == '*') {
                    at++;
                    v *= power();
                } else if (c == '/') {
                    at++;
                    v /= power();
                } else if (c == '%') {
                    at++;
                    // This is Java's floating remainder, which keeps the sign of the left side.
                    // "-7%3" gives -1.
                    v %= power();
                } else break;
            }
            return v;
        }

        private double power() {
            // The base comes from unary, so a minus binds tighter than ^ here. "-2^2" gives (-2)^2
            // = 4.
            final double base = unary();
            if (at < s.length() && s.charAt(at) == '^') {
                at++;
                // The exponent recurses into power, so "2^3^2" is 2^(3^2) = 512, not 64.
                return Math.pow(base, power()); // Right-associative.
            }
            return base;
        }

        private double unary() {
            if (at < s.length() && s.charAt(at) == '-') {
                at++;
                // Minus signs can repeat, so "--2" is 2.
                return -unary();
            }
            return atom();
        }

        private double atom() {
            if (at < s.length() && s.charAt(at) == '(') {
                at++;
                final double v = expr();
                if (at < s.length() && s.charAt(at) == ')') {
                    at++;
                    return v;
                }
                throw new IllegalArgumentException("unclosed bracket");
            }
            final int start = at;
            while (at < s.length() && (Character.isDigit(s.charAt(at)) || s.charAt(at) == '.')) at++;
            if (start == at) throw new IllegalArgumentException("number expected");
            return Double.parseDouble(s.substring(start, at));
        }
    }

    // ----- context menus ---------------------------------------------------------

    /** A menu entry; a null action makes it a divider. */
    private record MenuItem(String label, Runnable action) {
        static MenuItem divider() {
            return new MenuItem("", null);
        }
    }

    private void openMenu(final int x, final int y, final List<MenuItem> items) {
        if (items.isEmpty()) return;
        int w = 0;
        for (final var item : items) w = Math.max(w, VoltPixels.width(item.label()));
        w += 18;
        // The menu is clamped onto the monitor using its full size, so it never opens past an
        // edge.
        final int h = items.size() * MENU_ROW + 4;
        contextX = clamp(x, 0, SW - w);
        contextY = clamp(y, 0, SH - h);
        // The items are copied, so later changes to the caller's list do not affect the open menu.
        context = List.copyOf(items);
    }

    private int[] contextBox() {
        int w = 0;
        for (final var item : context) w = Math.max(w, VoltPixels.width(item.label()));
        return new int[]{contextX, contextY, w + 18, context.size() * MENU_ROW + 4};
    }

    private void drawContext(final GuiGraphicsExtractor g, final int mx, final int my) {
        final int[] b = contextBox();
        if (look().shadows()) VoltPixels.fillAlpha(g, b[0] + 3, b[1] + 3, b[2], b[3], shadowColor());
        VoltPixels.fill(g, b[0], b[1], b[2], b[3], c("ink"));
        VoltPixels.fill(g, b[0] + 1, b[1] + 1, b[2] - 2, b[3] - 2, c("panel"));
        for (int i = 0; i < context.size(); i++) {
            final MenuItem item = context.get(i);
            final int y = b[1] + 2 + i * MENU_ROW;
            if (item.action() == null) {
                VoltPixels.fill(g, b[0] + 4, y + 6, b[2] - 8, 1, c("raised"));
                continue;
            }
            final boolean on = mx >= b[0] && mx < b[0] + b[2] && my >= y && my < y + MENU_ROW;
            if (on) VoltPixels.fill(g, b[0] + 1, y, b[2] - 2, MENU_ROW, c("accent"));
            VoltPixels.text(g, b[0] + 9, y + 2, item.label(), on ? c("on_accent") : c("text"));
        }
    }

    private void contextClick(final double x, final double y) {
        final int[] b = contextBox();
        final List<MenuItem> items = context;
        // The menu closes before the action runs, so an action may open another menu.
        context = null;
        if (!inside(b, x, y)) return; // Clicking away just dismisses.
        // Rows are MENU_ROW high, starting 2 pixels into the box. Divider rows take a row but do
        // nothing.
        final int i = (int) ((y - b[1] - 2) / MENU_ROW);
        if (i >= 0 && i < items.size() && items.get(i).action() != null) items.get(i).action().run();
    }

    /** A translated menu label. */
    private static String t(final String key) {
        return I18n.get("gui.melnevex_tech.terminal.menu." + key);
    }

    private void desktopMenu(final int icon, final int x, final int y) {
        final List<MenuItem> items = new ArrayList<>();
        if (icon >= 0) {
            final var app = model.apps.get(icon);
            // The app is captured at click time, so the action targets that app even if the list
            // changes before it runs.
            items.add(new MenuItem(t("open"), () -> send(ComputerInput.launch(app.path()))));
            // A placed icon can be returned to the automatic layout.
            if (app.x() >= 0)
                items.add(new MenuItem(t("unplace"), () -> send(ComputerInput.icon(app.path(), -1, -1))));
        } else {
            // The common system apps, then appearance and arrange.
            for (final String name : new String[]{"terminal", "files", "editor", "system"})
                for (final var app : model.apps)
                    if (app.path().equals("/rom/apps/" + name + ".volt"))
                        items.add(new MenuItem(app.name(), () -> send(ComputerInput.launch(app.path()))));
            items.add(MenuItem.divider());
            for (final var app : model.apps)
                if (app.path().equals("/rom/apps/appearance.volt"))
                    items.add(new MenuItem(t("appearance"), () -> send(ComputerInput.launch(app.path()))));
            items.add(new MenuItem(t("arrange"), () -> send(ComputerInput.arrange())));
        }
        openMenu(x, y, items);
    }

    private List<MenuItem> windowItems(final DesktopModel.Win w) {
        final List<MenuItem> items = new ArrayList<>();
        if (w.minimized()) {
            items.add(new MenuItem(t("restore"), () -> send(ComputerInput.window(w.id, "focus", 0, 0, 0, 0))));
        } else {
            items.add(new MenuItem(t("minimize"), () -> send(ComputerInput.window(w.id, "minimize", 0, 0, 0, 0))));
        }
        if (w.resizable) {
            if (w.maximized()) {
                items.add(new MenuItem(t("unmaximize"), () -> send(ComputerInput.window(w.id, "restore", 0, 0, 0, 0))));
            } else {
                items.add(new MenuItem(t("maximize"), () -> send(ComputerInput.window(w.id, "maximize", 0, 0, 0, 0))));
            }
        }

        items.add(MenuItem.divider());
        items.add(new MenuItem(t("close"), () -> send(ComputerInput.window(w.id, "close", 0, 0, 0, 0))));
        return items;
    }

    /** The same menu the title bar opens, hung above the taskbar button. */
    private void taskbarMenu(final double x, final double y) {
        for (final int[] b : taskButtons()) {
            if (!inside(b, x, y)) continue;
            final DesktopModel.Win w = model.byId(b[4]);
            if (w != null)
                openMenu((int) x, (int) y - (windowItems(w).size() * MENU_ROW + 4), windowItems(w));
        }
    }

    /** Window menu on the title bar; terminal panes also get one in their body. */
    private boolean windowMenu(final DesktopModel.Win w, final double x, final double y) {
        final int[] r = rect(w);
        if (y < r[1] + TITLE) {
            openMenu((int) x, (int) y, windowItems(w));
            return true;
        }
        if (!w.tty) return false;
        // A right click in a terminal body focuses that window as well as opening its menu.
        if (model.windows.getLast() != w) send(ComputerInput.window(w.id, "focus", 0, 0, 0, 0));
        final List<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(t("paste"), () -> {
            final String pasted = minecraft.keyboardHandler.getClipboard().replace("\r", "");
            if (!pasted.isEmpty()) sendText(w, pasted);
        }));
        // Clear is sent as Ctrl+L.
        items.add(new MenuItem(t("clear"), () -> sendKey(w, "l", 1)));
        items.add(MenuItem.divider());
        items.add(new MenuItem(t("close"), () -> send(ComputerInput.window(w.id, "close", 0, 0, 0, 0))));
        openMenu((int) x, (int) y, items);
        return true;
    }

    private boolean touched() {
        // The check runs before lastInput is reset, since resetting it turns the saver off.
        final boolean wasSaver = saverOn();
        lastInput = Util.getMillis();
        // The input that wakes the screensaver is eaten, so it does not also
        // click what is under it.
        return wasSaver;
    }

    // ----- input -----------------------------------------------------------------

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // A click that wakes the saver does nothing else.
        if (touched()) return true;
        final double mx = event.x();
        final double my = event.y();
        // Clicks on the open drawer go to its slots.
        if (inDrawer(mx, my)) return super.mouseClicked(event, doubleClick);
        final double x = vx(mx);
        final double y = vy(my);
        // The event's button code is mapped to 0, 1 or 2. The right button (1) opens context
        // menus throughout this screen.
        final int button = event.button() == 1 ? 1 : event.button() == 2 ? 2 : 0;

        if (caseClick(x, y)) return true;

        if (x < 0 || y < 0 || x >= SW || y >= SH) {
            // A click off the monitor closes the drawer, unless an item is being carried.
            if (menu.drawerOpen() && menu.getCarried().isEmpty())
                menu.setDrawerOpen(false);
            return super.mouseClicked(event, doubleClick);
        }
        // Before the desktop is up, clicks on the monitor do nothing, but case keys were already
        // handled above.
        if (model.state != 2) return true;

        // An open context menu owns every click.
        if (context != null) {
            contextClick(x, y);
            return true;
        }
        if (hornOpen) {
            if (inside(hornButton(), x, y)) {
                closeHorn();
                return true;
            }
            // A click inside the horn is consumed. A click outside closes it and falls through to
            // what lies beneath.
            if (hornClick(x, y, button)) return true; // Inside eats it; outside dismisses.
            // Falls through: the click also reaches what it landed on.
        }

        if (y >= DOCK_Y) {
            if (button == 1) taskbarMenu(x, y); else taskbarClick(x, y);
            return true;
        }
        final DesktopModel.Win w = windowAt(x, y);
        if (w != null) {
            desktopFocused = false;
            if (button == 1 && windowMenu(w, x, y)) return true;
            windowClick(w, x, y, button, doubleClick);
            return true;
        }

        // Clicking the bare desktop takes the keyboard away from windows. Keys then reach no
        // window and typing opens the horn.
        desktopFocused = true;

        {
            final int[][] layout = iconLayout();
            final int icon = iconAt(layout, x, y);
            selectedIcon = icon;
            if (button == 1) {
                desktopMenu(icon, (int) x, (int) y);
                return true;
            }
            if (icon >= 0 && button == 0) {
                final var app = model.apps.get(icon);
                if (doubleClick) {
                    send(ComputerInput.launch(app.path()));
                } else {
                    iconDrag = new IconDrag();
                    iconDrag.index = icon;
                    iconDrag.path = app.path();
                    iconDrag.startX = x;
                    iconDrag.startY = y;
                    iconDrag.offsetX = (int) x - layout[icon][0];
                    iconDrag.offsetY = (int) y - layout[icon][1];
                    iconDrag.x = layout[icon][0];
                    iconDrag.y = layout[icon][1];
                    // Nothing is sent yet: a click that goes nowhere must leave
                    // the icon where it was.
                }
            }
        }
        return true;
    }

    /** Keys on the case: the drawer, the source keys, the picture size and the switch. */
    private boolean caseClick(final double x, final double y) {
        // Case keys are checked before the monitor area, because the strip lies below SH.
        if (menu.bayCount() > 0 && inside(drawerButton(), x, y)) {
            press(drawerButton());
            menu.setDrawerOpen(!menu.drawerOpen());
            return true;
        }
        if (menu.bayCount() == 0 && !menu.source().isEmpty()) {
            final int[][] keys = {previousButton(), nextButton()};
            for (int i = 0; i < keys.length; i++) {
                if (!inside(keys[i], x, y)) continue;
                press(keys[i]);
                // Button 0 on the menu is the power switch, set below.
                final int id = i == 0 ? 1 : 2; // menu buttons: 1 previous, 2 next
                if (minecraft.gameMode != null)
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
                return true;
            }
        }
        if (inside(sizeButton(), x, y)) {
            press(sizeButton());
            // The size cycles 0, 1, 2 and back to 0, and layout is redone at once. The field is
            // static, so the choice carries over to the next terminal opened.
            sizeStep = (sizeStep + 1) % 3;
            layout();
            return true;
        }
        if (inside(powerButton(), x, y)) {
            press(powerButton());
            // Remember which way the switch was flipped until the server agrees.
            if (minecraft.gameMode != null) {
                // The switch records the state it is flipping to, read through switchOn(), so a
                // second quick click flips back from what is shown.
                switchClicked = !switchOn();
                switchClickedAt = Util.getMillis();
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
            }
            return true;
        }
        return false;
    }

    private void press(final int[] key) {
        pressedKey = key;
        pressedKeyAt = Util.getMillis();
    }

    private void taskbarClick(final double x, final double y) {
        if (inside(hornButton(), x, y)) {
            if (hornOpen) closeHorn();
            else openHorn("");
            return;
        }
        for (final int[] b : taskButtons()) {
            if (!inside(b, x, y)) continue;
            final DesktopModel.Win w = model.byId(b[4]);
            if (w == null) return;
            // Toggling: the one on top minimizes, anything else comes forward.
            send(ComputerInput.window(w.id, w == model.focused() ? "minimize" : "focus", 0, 0, 0, 0));
            // Only the first button under the point is handled.
            return;
        }
    }

    private void windowClick(final DesktopModel.Win w, final double x, final double y,
                             final int button, final boolean doubleClick) {
        final int[] r = rect(w);
        // A click on a window not already on top also asks for focus, and is then handled normally
        // in the same step.
        if (model.windows.getLast() != w) send(ComputerInput.window(w.id, "focus", 0, 0, 0, 0));

        for (final int[] b : titleButtons(w, r)) {
            if (!inside(b, x, y)) continue;
            final String op = switch (b[4]) {
                case 0 -> "close";
                case 1 -> w.maximized() ? "restore" : "maximize";
                default -> "minimize";
            };
            send(ComputerInput.window(w.id, op, 0, 0, 0, 0));
            return;
        }

        final int[] e = edges(w, x, y);
        // Edges take priority over the title bar, so a corner near the title can still be resized.
        if (w.resizable && !w.maximized() && e[0] + e[1] + e[2] > 0 && button == 0) {
            beginDrag(w, r, Mode.RESIZE, x, y, e);
            return;
        }
        if (y < r[1] + TITLE && button == 0) {
            // A double click on the title bar toggles maximize.
            if (doubleClick && w.resizable) {
                // A double click on the title toggles maximize, and no drag starts.
                send(ComputerInput.window(w.id, "toggle", 0, 0, 0, 0));
                return;
            }
            beginDrag(w, r, Mode.MOVE, x, y, e);
            return;
        }

        // Content coordinates exclude the 1-pixel border and the title bar. Only clicks inside the
        // pane are sent.
        int cx = (int) Math.floor(x) - r[0] - 1;
        int cy = (int) Math.floor(y) - r[1] - TITLE;
        if (cx >= 0 && cy >= 0 && cx < r[2] - 2 && cy < r[3] - TITLE - 1) {
            pressedWindow = w.id;
            pressedButton = button;
            send(ComputerInput.mouse(w.id, cx, cy, button, true));
        }
    }

    private void beginDrag(final DesktopModel.Win w, final int[] r, final Mode mode,
                           final double x, final double y, final int[] edges) {
        drag = new Drag();
        drag.win = w.id;
        drag.mode = mode;
        drag.left = edges[0] == 1;
        // The edge flags decide which sides follow the mouse during a resize.
        drag.right = edges[1] == 1;
        drag.bottom = edges[2] == 1;
        drag.startX = x;
        drag.startY = y;
        // The drag starts from the shown rect, which may still be pending, so a second drag does
        // not jump back to the server's old rect.
        drag.x = drag.ox = r[0];
        drag.y = drag.oy = r[1];
        drag.w = drag.ow = r[2];
        drag.h = drag.oh = r[3];
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        lastInput = Util.getMillis();
        if (iconDrag != null) {
            final double x = vx(event.x());
            final double y = vy(event.y());
            // A travel of 3 or more pixels, counted across both axes, turns a press into a drag.
            // Anything less stays a click.
            if (Math.abs(x - iconDrag.startX) + Math.abs(y - iconDrag.startY) > 2)
                iconDrag.moved = true;
            // Kept where a whole icon cell fits above the dock.
            iconDrag.x = clamp((int) x - iconDrag.offsetX, 0, SW - ICON_CELL_W);
            iconDrag.y = clamp((int) y - iconDrag.offsetY, 0, DOCK_Y - ICON_CELL_H);
            // One message goes with the release.
            return true;
        }
        // A button held inside an app window reports drags to it.
        if (drag == null && pressedWindow >= 0) {
            final DesktopModel.Win w = model.byId(pressedWindow);
            if (w != null && !w.tty) {
                int[] r = rect(w);
                int cx = (int) Math.floor(vx(event.x())) - r[0] - 1;
                int cy = (int) Math.floor(vy(event.y())) - r[1] - TITLE;
                // Only changes of content pixel are sent, so sub-pixel mouse motion sends nothing.
                if (cx != lastDragX || cy != lastDragY) {
                    lastDragX = cx;
                    lastDragY = cy;
                    send(ComputerInput.drag(w.id, cx, cy, pressedButton));
                }
            }
            return true;
        }
        if (drag == null) return super.mouseDragged(event, dx, dy);
        final DesktopModel.Win w = model.byId(drag.win);
        if (w == null) {
            drag = null;
            return true;
        }

        final double mx = vx(event.x());
        final double my = vy(event.y());
        final int ddx = (int) Math.round(mx - drag.startX);
        final int ddy = (int) Math.round(my - drag.startY);
        if (Math.abs(ddx) + Math.abs(ddy) > 1) drag.moved = true;
        if (drag.mode == Mode.MOVE) {
            // A maximized window that starts moving is given a fixed restore size, centered on
            // where the grab started, so it leaves the top edge under the cursor.
            if (w.maximized() && drag.moved) { // A maximized window comes loose at a default size under the cursor.
                drag.ow = Math.min(440, Math.max(160, 320));
                drag.oh = Math.min(234, Math.max(100, 169));
                drag.ox = (int) drag.startX - drag.ow / 2;
            }
            // At least 24 pixels of the window stay on screen horizontally, and its title stays
            // above SH - 30, so it can always be grabbed again.
            drag.x = clamp(drag.ox + ddx, 24 - drag.w, SW - 24);
            drag.y = clamp(drag.oy + ddy, 0, SH - 30);
            drag.w = drag.ow;
            drag.h = drag.oh;
            if (drag.moved) snapFor(drag, mx, my);
        } else {
            final int minW = w.minW + 2;
            final int minH = w.minH + TITLE + 1;
            // A right or bottom edge is held between the window's minimum size and the screen or
            // dock edge. The minimum adds the border and title bar to the content minimum.
            if (drag.right) drag.w = clamp(drag.ow + ddx, minW, SW - drag.x);
            if (drag.bottom) drag.h = clamp(drag.oh + ddy, minH, DOCK_Y - drag.y);
            if (drag.left) {
                // Dragging the left edge keeps the right edge fixed. The width is capped so x
                // never goes below 0.
                int nw = clamp(drag.ow - ddx, minW, drag.ox + drag.ow);
                drag.x = drag.ox + drag.ow - nw;
                drag.w = nw;
            }
        }
        // No packets are sent during the drag. The release sends one message, which keeps traffic
        // to one event per drag.
        return true; // Drawn locally only; the server hears on release.
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (iconDrag != null) {
            final IconDrag d = iconDrag;
            iconDrag = null;
            if (d.moved) {
                // The drop snaps to the nearest grid cell. That spot is held as pending so the
                // icon does not jump back while the server's list catches up.
                final int[] at = cellPosition(cellOf(d.x, d.y));
                pendingIcons.put(d.path, at);
                pendingIconsSince.put(d.path, Util.getMillis());
                send(ComputerInput.icon(d.path, at[0], at[1]));
            }
            return true;
        }
        if (drag != null) {
            final Drag d = drag;
            drag = null;
            // Released in a zone: the window goes there as a plain resize.
            if (d.moved && d.snap != null) {
                if (d.snapMaximize) send(ComputerInput.window(d.win, "maximize", 0, 0, 0, 0));
                else {
                    pending.put(d.win, d.snap);
                    pendingSince.put(d.win, Util.getMillis());
                    send(ComputerInput.window(d.win, "resize",
                        d.snap[0], d.snap[1], d.snap[2], d.snap[3]));
                }
            } else if (d.moved) {
                // Drawn at its new place until the server echoes it.
                final int[] finalRect = new int[]{d.x, d.y, d.w, d.h};
                pending.put(d.win, finalRect);
                pendingSince.put(d.win, Util.getMillis());
                // A move sends only the position; the size is unchanged.
                if (d.mode == Mode.MOVE) send(ComputerInput.window(d.win, "move", d.x, d.y, 0, 0));
                else send(ComputerInput.window(d.win, "resize", d.x, d.y, d.w, d.h));
            }
            return true;
        }
        // Every press sent to a window gets a matching release, even if the pointer left the
        // window. The coordinates may then lie outside the pane.
        if (pressedWindow >= 0) {
            final DesktopModel.Win w = model.byId(pressedWindow);
            if (w != null) {
                int[] r = rect(w);
                int cx = (int) Math.floor(vx(event.x())) - r[0] - 1;
                int cy = (int) Math.floor(vy(event.y())) - r[1] - TITLE;
                send(ComputerInput.mouse(w.id, cx, cy, pressedButton, false));
            }
            pressedWindow = -1;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY,
                                 final double scrollX, final double scrollY) {
        if (touched()) return true;
        if (!inDrawer(mouseX, mouseY) && model.state == 2) {
            final double x = vx(mouseX);
            final double y = vy(mouseY);
            if (hornOpen) {
                final int n = hits().size();
                // Scrolling up moves the selection up, and the selection is clamped to the list.
                hornSelected = clamp(hornSelected + (scrollY > 0 ? -1 : 1), 0, Math.max(0, n - 1));
                return true;
            }
            final DesktopModel.Win w = windowAt(x, y);
            if (w != null && scrollY != 0) {
                final int amount = scrollY > 0 ? 1 : -1;
                if (w.tty && w.term != null)
                    // Terminal scrollback is kept on the client.
                    w.term.scrollBack = Math.max(0, w.term.scrollBack + amount * 3);
                else {
                    final int[] r = rect(w);
                    send(ComputerInput.scroll(w.id,
                        (int) x - r[0] - 1,
                        (int) y - r[1] - TITLE, amount));
                }
                return true;
            }
            // Scroll over the monitor is always consumed, even where nothing uses it.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * The whole case, including the strip below the monitor, counts as inside, so clicks on it
     * never throw held items. FRAME_H - BEZEL is the bottom edge of the strip.
     */
    protected boolean hasClickedOutside(final double mx, final double my, final int xo, final int yo) {
        final double x = vx(mx);
        final double y = vy(my);
        // The whole case counts as inside, as does the open drawer.
        final boolean onMonitor = x >= -BEZEL && y >= -BEZEL && x < SW + BEZEL && y < FRAME_H - BEZEL;
        return !onMonitor && !inDrawer(mx, my);
    }

    // ----- keyboard --------------------------------------------------------------

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (touched()) return true;
        // Escape closes the innermost open surface first, then the screen.
        if (event.isEscape()) {
            if (context != null) {
                context = null;
                return true;
            }
            if (hornOpen) {
                closeHorn();
                return true;
            }
            return super.keyPressed(event);
        }
        if (model.state != 2) return super.keyPressed(event);

        // Ctrl+Space toggles the horn.
        if (event.hasControlDown() && event.key() == GLFW.GLFW_KEY_SPACE) {
            if (hornOpen) closeHorn();
            else openHorn("");
            return true;
        }
        if (hornOpen) return hornKey(event);
        // Ctrl+Tab brings the bottom window to the top.
        if (event.hasControlDown() && event.key() == GLFW.GLFW_KEY_TAB && !model.windows.isEmpty()) {
            // The first entry in the window list is the bottom of the stack, so Ctrl+Tab cycles
            // through all windows.
            final DesktopModel.Win bottom = model.windows.getFirst();
            send(ComputerInput.window(bottom.id, "focus", 0, 0, 0, 0));
            desktopFocused = false;
            return true;
        }
        // Ctrl+Alt+arrows tile the focused window.
        if (event.hasControlDown() && event.hasAltDown()) switch (event.key()) {
            case GLFW.GLFW_KEY_LEFT -> {
                snapFocused("left");
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                snapFocused("right");
                return true;
            }
            case GLFW.GLFW_KEY_UP -> {
                snapFocused("up");
                return true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                snapFocused("down");
                return true;
            }
            default -> { }
        }
        final DesktopModel.Win w = desktopFocused ? null : model.focused();
        if (w == null) return true; // The desktop: nothing listens.

        // The modifier bits are ctrl 1, shift 2 and alt 4. Ctrl+L elsewhere is sent as ("l", 1).
        int mods = (event.hasControlDown() ? 1 : 0)
            | (event.hasShiftDown() ? 2 : 0)
            | (event.hasAltDown() ? 4 : 0);
        final String name = keyName(event);

        // Page up and down scroll the pane's scrollback instead of reaching the program.
        if (w.tty && w.term != null) {
            if (event.key() == GLFW.GLFW_KEY_PAGE_UP) {
                w.term.scrollBack += 10;
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_PAGE_DOWN) {
                w.term.scrollBack = Math.max(0, w.term.scrollBack - 10);
                return true;
            }
            // Any other key snaps the pane back to the live bottom.
            w.term.scrollBack = 0;
        }
        // Ctrl+Shift+V pastes from the clipboard. Carriage returns are dropped so CRLF text sends
        // single newlines.
        if (event.hasControlDown() && event.hasShiftDown() && "v".equals(name)) {
            final String pasted = minecraft.keyboardHandler.getClipboard().replace("\r", "");
            if (!pasted.isEmpty()) sendText(w, pasted);
        } else if (name != null) sendKey(w, name, mods);
        return true;
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        // Before the desktop is up, or for characters chat would refuse, typing goes to the base
        // screen.
        if (model.state != 2 || !event.isAllowedChatCharacter())
            return super.charTyped(event);
        final String typed = event.codepointAsString();
        if (hornOpen) {
            // The horn query is limited to 120 characters.
            if (hornQuery.length() < 120) hornQuery += typed;
            hornSelected = 0;
            return true;
        }
        final DesktopModel.Win w = desktopFocused ? null : model.focused();
        if (w == null) {
            // Typing on the bare desktop opens the horn with what was typed.
            if (!typed.isBlank()) openHorn(typed);
            return true;
        }
        sendText(w, typed);
        return true;
    }

    private static int clamp(final int v, final int lo, final int hi) {
        // The upper bound is raised to at least the lower one. When the range is empty, for
        // example a 64-wide cell on a screen narrower than 64, the result is lo, not an inverted
        // clamp.
        return Math.max(lo, Math.min(Math.max(lo, hi), v));
    }

    /**
     * The name a key is sent under: named keys, f1 to f12, lowercase letters
     * and digits. Anything else has no name and returns null.
     */
    static String keyName(final KeyEvent event) {
        final int key = event.key();
        final String named = switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> "enter";
            case GLFW.GLFW_KEY_ESCAPE -> "escape";
            case GLFW.GLFW_KEY_BACKSPACE -> "backspace";
            case GLFW.GLFW_KEY_TAB -> "tab";
            case GLFW.GLFW_KEY_SPACE -> "space";
            case GLFW.GLFW_KEY_INSERT -> "insert";
            case GLFW.GLFW_KEY_HOME -> "home";
            case GLFW.GLFW_KEY_PAGE_UP -> "pageup";
            case GLFW.GLFW_KEY_DELETE -> "delete";
            case GLFW.GLFW_KEY_END -> "end";
            case GLFW.GLFW_KEY_PAGE_DOWN -> "pagedown";
            case GLFW.GLFW_KEY_RIGHT -> "right";
            case GLFW.GLFW_KEY_LEFT -> "left";
            case GLFW.GLFW_KEY_DOWN -> "down";
            case GLFW.GLFW_KEY_UP -> "up";
            default -> null;
        };
        if (named != null) return named;
        // F1 to F12 follow one another, so F1 gives "f1" and F12 gives "f12".
        if (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F12)
            return "f" + (key - GLFW.GLFW_KEY_F1 + 1);
        // Letters and digits go by the shortcut key, so Ctrl+C still names "c".
        int c = event.shortcutKey();
        // Letters are sent in lowercase; shift travels in the modifier bits.
        if (c >= 'A' && c <= 'Z') c += 'a' - 'A';
        if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
            return String.valueOf((char) c);
        return null;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

}
