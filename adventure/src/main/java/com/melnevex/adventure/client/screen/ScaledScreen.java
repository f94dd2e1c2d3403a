/*
 * Base for screens designed at a fixed w by h. init computes a scale of at most 1 that fits the
 * design inside the window with 4 pixels spare on each side, centres it through ox and oy, adds a
 * close button and then calls the subclass layout. Each frame, extractBackground applies the
 * transform, draws the panel and calls body with a design-space cursor, during which tip() may
 * queue a tooltip. extractRenderState then draws the widgets under the same transform and adds
 * that tooltip on top. Mouse input is mapped through dx and dy before widgets see it, so
 * subclasses place and hit-test everything in design coordinates.
 */
package com.melnevex.adventure.client.screen;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiIcon;
import com.melnevex.core.client.ui.UiTooltip;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/** A fixed-size design drawn at 1:1, shrunk to fit smaller windows and centred. */
abstract class ScaledScreen extends Screen {

    /**
     * The screen restored by onClose.
     */
    protected final Screen parent;
    protected final int w;
    protected final int h;
    protected final int accent;

    /**
     * ox and oy are screen-pixel offsets of the design's top-left corner after scaling.
     */
    protected float scale = 1f;
    protected float ox;
    protected float oy;
    /**
     * Seconds since the previous frame, capped at 0.1, and 0 on the first frame.
     */
    protected float dt;

    /**
     * Set only on the first init, so a resize that reruns init does not restart the slide-in or
     * fade.
     */
    private long opened;
    private long lastFrame;
    /**
     * Cleared before each body call and set by tip(), so a tooltip lasts only while its rectangle
     * stays hovered.
     */
    private List<Component> tipLines;
    private int tipAccent;

    protected ScaledScreen(Component title, Screen parent, int w, int h, int accent) {
        super(title);
        this.parent = parent;
        this.w = w;
        this.h = h;
        this.accent = accent;
    }

    @Override
    protected void init() {
        if (opened == 0L) {
            opened = System.nanoTime();
        }
        // A 300 by 200 window with a 320 by 240 design gives min(1, 292/320, 192/240) = 0.8. Large
        // windows stay at 1, never enlarging the design.
        scale = Math.min(1f, Math.min((width - 8f) / w, (height - 8f) / h));
        // Continuing the example, the design drawn at 0.8 is 256 by 192, so ox = 22 and oy = 4.
        ox = (width - w * scale) / 2f;
        oy = (height - h * scale) / 2f;
        // Widgets are rebuilt from scratch each time init runs.
        clearWidgets();
        // Close button in the top-right corner, in design space.
        addRenderableWidget(new UiButton(w - 24, 6, 16, 16, Component.empty(),
                UiButton.Style.GHOST, () -> 0xFFCDBFA5, this::onClose)
                .icon(UiIcon.CROSS, 10f));
        layout();
    }

    /** Widget placement within the scaled design. */
    protected abstract void layout();

    /** The page below the title stripe, at design coordinates. */
    protected abstract void body(GuiGraphicsExtractor g, int mouseX, int mouseY);

    /** Queues a tooltip when the design-space cursor is inside a rectangle. */
    protected void tip(int x, int y, int tw, int th, int mx, int my, int color, Component... lines) {
        // A later matching call in the same frame replaces an earlier one.
        if (mx >= x && my >= y && mx < x + tw && my < y + th) {
            tipLines = List.of(lines);
            tipAccent = color;
        }
    }

    /**
     * Inverts the scale mapping: with ox 22 and scale 0.8, screen x 102 becomes design x 100.
     */
    private double dx(double x) {
        return (x - ox) / scale;
    }

    private double dy(double y) {
        return (y - oy) / scale;
    }

    private MouseButtonEvent toDesign(MouseButtonEvent e) {
        return new MouseButtonEvent(dx(e.x()), dy(e.y()), e.buttonInfo());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A subclass's clickedDesign gets the first chance; the widgets see the click only when it
        // returns false.
        return clickedDesign(dx(event.x()), dy(event.y())) || super.mouseClicked(toDesign(event), doubleClick);
    }

    /** Extra design-space clicks a subclass settles before widgets. */
    protected boolean clickedDesign(double x, double y) {
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(toDesign(event));
    }

    // Widgets see the cursor in design coordinates.
    @Override
    public void mouseMoved(double x, double y) {
        super.mouseMoved(dx(x), dy(y));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        return super.mouseScrolled(dx(x), dy(y), sx, sy);
    }

    private void transform(GuiGraphicsExtractor g) {
        // Slides up into place over the first 0.3 seconds.
        float age = (System.nanoTime() - opened) / 1_000_000_000f;
        // The vertical offset is (1 - ease(age/0.3)) * 10, so the panel starts 10 design-unit
        // pixels low and eases up to its place.
        g.pose().translate(ox, oy + (1f - Ui.easeOutCubic(age / 0.3f)) * 10f);
        g.pose().scale(scale, scale);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        // The cap stops a long stall from passing a huge step to subclasses.
        dt = lastFrame == 0L ? 0f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        // We bypass super entirely, so the menu blur lives here.
        float fade = Ui.easeOutCubic((now - opened) / 1_000_000_000f / 0.2f);
        if (minecraft.options.getMenuBackgroundBlurriness() >= 1) {
            g.blurBeforeThisStratum();
        }
        g.fill(0, 0, width, height, Ui.alpha(0xB8040609, fade));
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        transform(g);
        Ui.panel(g, 0, 0, w, h, 7, 0xFF0E0C0A, 0xFF2A2621, 0xFF1C1915);
        // The accent bar at x 6 to 9 and y 7 to 21 marks the title, and the rule at y 28 separates
        // the title from the body.
        g.fill(6, 7, 9, 21, accent);
        Ui.rule(g, 10, 28, w - 20, Ui.alpha(accent, 0.55f));
        tipLines = null;
        // The body gets the cursor in design coordinates.
        body(g, (int) Math.floor(dx(mouseX)), (int) Math.floor(dy(mouseY)));
        pose.popMatrix();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        transform(g);
        int mx = (int) Math.floor(dx(mouseX));
        int my = (int) Math.floor(dy(mouseY));
        super.extractRenderState(g, mx, my, partialTick);
        if (tipLines != null) {
            // The tooltip goes on a new stratum so it covers the widgets and is kept within the w
            // by h design.
            g.nextStratum();
            UiTooltip.draw(g, font, tipLines, mx, my, tipAccent, w, h);
        }
        pose.popMatrix();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returns false, so the game keeps running while this screen is open.
        return false;
    }
}
