package com.melnevex.portals.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiEye;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A panel of the world map screen: it claims a rectangle, lays out its controls in it,
    and paints its body, hit targets and tooltips there. */
abstract class MapPanel {
    static final int ROW = 12;
    static final int PAD = 6;
    static final int BUTTON_H = 16;

    private record Hit(int x0, int y0, int x1, int y1, Runnable action) {}

    protected final WorldMapScreen screen;
    protected final Font font;
    protected int x;
    protected int y;
    protected int w;
    protected int h;
    protected int mouseX;
    protected int mouseY;

    /**
     * Hit targets are double-buffered. Painters add to drawing during a frame, and clicks read
     * hits, which holds the last completed frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> drawing = new ArrayList<>();
    /**
     * Wells and tips are rebuilt on every layout. Scrolls are re-registered on every draw.
     */
    private final List<int[]> wells = new ArrayList<>();
    private final Map<AbstractWidget, Supplier<List<Component>>> tips = new HashMap<>();
    private final List<Scroll> scrolls = new ArrayList<>();

    MapPanel(WorldMapScreen screen) {
        this.screen = screen;
        font = screen.font();
    }

    /** Claims its rectangle and lays out its controls. */
    final void layout(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        // Layout clears wells and tips before build re-adds them, so repeated layouts do not stack
        // duplicates. Hit targets are left for draw to replace.
        wells.clear();
        tips.clear();
        build();
    }

    abstract void build();
    abstract void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY);

    /** Paints the backdrop, the field wells and the body, then the tooltips of hovered widgets. */
    final void draw(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        drawing.clear();
        // Scrolls are registered again while painting, so the wheel only reaches lists painted in
        // the last frame.
        scrolls.clear();
        // Backdrop with a dark left edge and a lighter line beside it
        g.fill(x, y, x + w, y + h, 0xFF23_1F1B);
        g.fill(x, y, x + 1, y + h, 0xFF0E_0C0A);
        g.fill(x + 1, y, x + 2, y + h, 0xFF3A_342C);
        for (int[] well : wells) Ui.well(g, well[0], well[1], well[2], well[3], 2);
        drawBody(g, mouseX, mouseY);
        // Hit targets registered during this frame replace the previous frame's
        hits.clear();
        hits.addAll(drawing);
        for (var tip : tips.entrySet()) {
            if (tip.getKey().visible && tip.getKey().isHovered()) screen.tip(tip.getValue().get(), 0xFFFF_B319);
        }
    }

    boolean inside(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }

    boolean click(double mx, double my) {
        if (!inside(mx, my)) return false;
        // The search runs newest first, so the target painted last, which is the one on top, wins
        // the click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (mx >= hit.x0() && mx < hit.x1() && my >= hit.y0() && my < hit.y1()) {
                hit.action().run();
                return true;
            }
        }
        // A click inside the panel returns true even when no target was hit, so it never falls
        // through to whatever lies beneath.
        return true; // a panel swallows the clicks inside it
    }

    boolean scroll(double mx, double my, double amount) {
        if (!inside(mx, my)) return false;
        // A positive wheel amount moves toward the first row. Every scroll under the cursor moves,
        // not just the first one found.
        for (Scroll s : scrolls) if (s.over(mx, my)) s.by(amount > 0 ? -1 : 1);
        return true; // a panel swallows the wheel inside it
    }

    boolean key(KeyEvent event) { return false; }

    void tick() {}

    // --- controls ---

    UiButton button(int bx, int by, int bw, Component label, UiButton.Style style,
                    IntSupplier accent, Runnable action) {
        return screen.widget(new UiButton(bx, by, bw, 16, label, style, accent, action));
    }

    /** Field well: the EditBox is placed and sized to sit inside the registered well. */
    EditBox field(EditBox box, int bx, int by, int bw) {
        box.setBordered(false);
        box.setTextColor(0xFFF1_E6D0);
        box.setX(bx + 4);
        box.setY(by + 4);
        box.setWidth(bw - 8);
        box.setHeight(10);
        // The EditBox sits 4 px inside a 16 px high well. For example, a well of width 100 gives a
        // box 92 wide.
        wells.add(new int[]{bx, by, bw, 16});
        return screen.widget(box);
    }

    <T extends AbstractWidget> T tip(T widget, Supplier<List<Component>> lines) {
        tips.put(widget, lines);
        return widget;
    }

    Scroll scroll(Scroll s, int sx, int sy, int sw, int sh) {
        s.x = sx; s.y = sy; s.w = sw; s.h = sh;
        scrolls.add(s);
        return s;
    }

    // --- presentation helpers: painters register hit targets while drawing; on a click
    //     the last registered target under the cursor wins

    void hit(int x0, int y0, int x1, int y1, Runnable action) {
        drawing.add(new Hit(x0, y0, x1, y1, action));
    }

    static boolean over(int mx, int my, int x0, int y0, int x1, int y1) {
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    int section(GuiGraphicsExtractor g, Component label, int sx, int sy, int sw, int color) {
        Ui.eyebrow(g, font, label.getString().toUpperCase(Locale.ROOT), sx, sy, color, sw);
        Ui.rule(g, sx, sy + 9, sw, 0xFF3A_342C);
        return sy + 12;
    }

    /** A scrolling list of uniform rows, with a scrollbar when the rows overflow. */
    void list(GuiGraphicsExtractor g, int mx, int my, Scroll s, List<RowPainter> rows) {
        // Count is updated and first is re-clamped before painting, so a list that shrank does not
        // start past its end.
        s.count = rows.size();
        s.by(0);
        int shown = s.visible();
        g.enableScissor(s.x, s.y, s.x + s.w, s.y + s.h);
        for (int i = s.first; i < Math.min(rows.size(), s.first + shown); i++) {
            int ry = s.y + (i - s.first) * 12;
            // Rows give up 3 px of width when the scrollbar is drawn.
            rows.get(i).paint(g, s.x, ry, s.w - (rows.size() > shown ? 3 : 0),
                    over(mx, my, s.x, ry, s.x + s.w, ry + 12) && s.over(mx, my));
        }
        g.disableScissor();
        if (rows.size() > shown) {
            int track = s.h;
            // The knob is at least 6 px high. For example, with h=60, 5 rows shown and 20 rows in
            // all, the knob is 15 px and its top runs from 0 to 45 as first goes from 0 to 15.
            int knob = Math.max(6, track * shown / rows.size());
            int at = (track - knob) * s.first / Math.max(1, rows.size() - shown);
            g.fill(s.x + s.w - 2, s.y, s.x + s.w, s.y + track, 0xFF1C_1915);
            g.fill(s.x + s.w - 2, s.y + at, s.x + s.w, s.y + at + knob, 0xFF5A_5046);
        }
    }

    @FunctionalInterface
    interface RowPainter { void paint(GuiGraphicsExtractor g, int rx, int ry, int rw, boolean hover); }

    /** Scroll state of one list: the first shown row and the area the wheel reacts to. */
    static final class Scroll {
        int first, x, y, w, h, count;
        /**
         * At least one row is always visible. For example, h=30 gives 2 rows.
         */
        int visible() { return Math.max(1, h / 12); }
        boolean over(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
        /**
         * First is kept in the range 0 to count minus visible. A list shorter than the view always
         * starts at row 0.
         */
        void by(int rows) { first = Math.clamp(first + rows, 0, Math.max(0, count - visible())); }
    }

    /** Background of a list row: filled with an accent bar when active, lighter when hovered. */
    static void rowGround(GuiGraphicsExtractor g, int rx, int ry, int rw, boolean hover, boolean active, int accent) {
        if (active) {
            g.fill(rx, ry, rx + rw, ry + 12, 0xFF3A_342C);
            g.fill(rx, ry, rx + 2, ry + 12, accent);
        } else if (hover) g.fill(rx, ry, rx + rw, ry + 12, 0xFF2A_2621);
    }

    // --- glyph masks: 'x' marks a lit pixel ---

    static final String[] TICK = {"......x", ".....x.", "x...x..", ".x.x...", "..x...."};
    static final String[] CROSS = {"x...x", ".x.x.", "..x..", ".x.x.", "x...x"};
    static final String[] UP = {"..x..", ".xxx.", "xxxxx"};
    static final String[] DOWN = {"xxxxx", ".xxx.", "..x.."};
    static final String[] BACK = {"..x", ".x.", "x..", ".x.", "..x"};
    static final String[] PLUS = {"..x..", "..x..", "xxxxx", "..x..", "..x.."};

    static void glyph(GuiGraphicsExtractor g, String[] pattern, int gx, int gy, int color) {
        for (int row = 0; row < pattern.length; row++)
            for (int col = 0; col < pattern[row].length(); col++)
                if (pattern[row].charAt(col) == 'x') g.fill(gx + col, gy + row, gx + col + 1, gy + row + 1, color);
    }

    /** A small button showing one centered glyph. */
    void glyphButton(GuiGraphicsExtractor g, int bx, int by, String[] pattern, int color, Runnable action) {
        int size = 11;
        boolean on = over(mouseX, mouseY, bx, by, bx + size, by + size);
        if (on) Ui.plate(g, bx, by, size, size, 0xFF3A_342C, false);
        // The glyph is centered by integer division, using the width of its first row. For
        // example, a 5 px pattern in the 11 px button is offset by 3.
        int gw = pattern[0].length(), gh = pattern.length;
        glyph(g, pattern, bx + (size - gw) / 2, by + (size - gh) / 2, on ? Ui.shade(color, 1.2f) : color);
        hit(bx, by, bx + size, by + size, action);
    }

    /** A color swatch inside a dark rim. */
    static void swatch(GuiGraphicsExtractor g, int sx, int sy, int size, int rgb) {
        g.fill(sx, sy, sx + size, sy + size, 0xFF0E_0C0A);
        // The alpha byte is forced fully opaque. For example, rgb 0x123456 is drawn as 0xFF123456.
        g.fill(sx + 1, sy + 1, sx + size - 1, sy + size - 1, 0xFF00_0000 | rgb);
    }

    /** Online indicator: lit when online, dark otherwise. */
    static void dot(GuiGraphicsExtractor g, int dx, int dy, boolean online) {
        g.fill(dx, dy, dx + 5, dy + 5, 0xFF0E_0C0A);
        g.fill(dx + 1, dy + 1, dx + 4, dy + 4, online ? 0xFF9B_E34A : 0xFF1C_1915);
    }

    /** A checkbox; disabled boxes are hatched. */
    static void tickBox(GuiGraphicsExtractor g, int bx, int by, boolean ticked, boolean enabled) {
        g.fill(bx, by, bx + 9, by + 9, 0xFF0E_0C0A);
        g.fill(bx + 1, by + 1, bx + 8, by + 8, enabled ? 0xFF15_130F : 0xFF23_1F1B);
        if (!enabled) Ui.hatch(g, bx + 1, by + 1, 7, 7, 0x33FF_FFFF, 3);
        if (ticked) glyph(g, TICK, bx + 1, by + 2, 0xFF9B_E34A);
    }

    /** A toggle drawn as an eye: open while on, shut while off. */
    void eyeSwitch(GuiGraphicsExtractor g, int ex, int ey, boolean open, int seed, Runnable toggle) {
        boolean on = over(mouseX, mouseY, ex - 1, ey - 2, ex + 11 + 1, ey + 7 + 2);
        if (on) Ui.plate(g, ex - 2, ey - 2, 15, 11, 0xFF3A_342C, false);
        UiEye.draw(g, ex, ey, 1, open ? UiEye.Mood.AWAKE : UiEye.Mood.OFF, on ? 0xFF3A_342C : 0xFF23_1F1B, seed);
        // The hit target is a little larger than the eye, so clicks on its margin also toggle it.
        hit(ex - 2, ey - 2, ex + 11 + 2, ey + 7 + 2, toggle);
    }

    void text(GuiGraphicsExtractor g, String s, int tx, int ty, int color) {
        g.text(font, s, tx, ty, color, false);
    }

    void textRight(GuiGraphicsExtractor g, String s, int right, int ty, int color) {
        g.text(font, s, right - font.width(s), ty, color, false);
    }

    static Component tr(String key, Object... args) {
        return Component.translatable("melnevex_portals.world_map." + key, args);
    }
}
