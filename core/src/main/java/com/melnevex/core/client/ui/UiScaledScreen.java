package com.melnevex.core.client.ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * A centered, framed screen laid out at a fixed design size and scaled down to fit the window.
 *
 * <p>
 * {@code init} sizes the panel to fit the window, centers it, adds the close button and calls {@link #layout()}. The
 * panel, widgets and body all render in design coordinates under one transform, and mouse input is converted into the
 * same space. Override {@code clickedDesign} / {@code scrolledDesign} for interaction on areas the screen draws itself.
 */
public abstract class UiScaledScreen extends Screen {
    protected final @Nullable Screen parent;
    protected final int w;
    protected final int h;
    protected final int accent;
    protected float scale = 1f;
    protected float ox;
    protected float oy;
    /** Seconds since the previous frame; 0 on the first. Valid inside {@code body}. */
    protected float dt;
    private long opened;
    private long lastFrame;
    private List<Component> tipLines;
    private int tipAccent;

    protected UiScaledScreen(Component title, @Nullable Screen parent, int w, int h, int accent) {
        super(title);
        this.parent = parent;
        this.w = w;
        this.h = h;
        this.accent = accent;
    }

    @Override
    protected void init() {
        // The open time is only set once, so a resize that reruns init does not replay the open
        // animation.
        if (opened == 0) opened = System.nanoTime();
        // The panel never grows past design size, and a 4-pixel margin is kept on each side. For a
        // 300x200 design in a 200x300 window, scale = min(1, 192/300, 292/200) = 0.64.
        scale = Math.min(1f, Math.min((width - 8f) / w, (height - 8f) / h));
        ox = (width - w * scale) / 2f;
        oy = (height - h * scale) / 2f;
        // Init reruns on every resize, so old widgets are cleared before they are added again.
        clearWidgets();
        // The close button sits in the top-right corner, in design coordinates, like every widget
        // added by layout.
        addRenderableWidget(new UiButton(w - 24, 6, 16, 16, Component.empty(), UiButton.Style.GHOST,
            () -> 0xFFCDBFA5, this::onClose)
            .icon(UiIcon.CROSS, 10f));
        layout();
    }

    /** Add the static widgets, in design coordinates. */
    protected abstract void layout();

    /** Draws every frame in design coordinates; {@code mx}/{@code my} are the pointer in the same space. */
    protected abstract void body(GuiGraphicsExtractor g, int mx, int my);

    /** How long the panel takes to fade and rise in, in seconds. */
    protected float openSeconds() { return 0.3f; }

    /** Queues a tooltip for the rect under the pointer, in design coordinates. Drawn on top of all widgets. */
    protected void tip(int x, int y, int tw, int th, int mx, int my, int color, Component... lines) {
        // The hit test is half-open, so a pointer on the right or bottom edge falls outside the
        // rect.
        if (mx >= x && my >= y && mx < x + tw && my < y + th) {
            tipLines = List.of(lines);
            tipAccent = color;
        }
    }

    protected void tip(int x, int y, int tw, int th, int mx, int my, int color, List<Component> lines) {
        // An empty list queues nothing, so it never replaces an earlier tip with a blank one.
        if (!lines.isEmpty()) tip(x, y, tw, th, mx, my, color, lines.toArray(Component[]::new));
    }

    /**
     * Converts a window x to design space, undoing the centring offset and then the scale. With ox
     * = 50 and scale = 0.5, a window x of 60 maps to 20.
     */
    protected double dx(double x) { return (x - ox) / scale; }

    protected double dy(double y) { return (y - oy) / scale; }

    private MouseButtonEvent toDesign(MouseButtonEvent e) {
        return new MouseButtonEvent(dx(e.x()), dy(e.y()), e.buttonInfo());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The screen's own areas get the press first, and widgets only see it when clickedDesign
        // returns false.
        return clickedDesign(dx(event.x()), dy(event.y()), event.button())
            || super.mouseClicked(toDesign(event), doubleClick);
    }

    /** Pointer presses on areas the screen draws itself, in design coordinates. Runs before widget dispatch. */
    protected boolean clickedDesign(double x, double y, int button) { return false; }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(toDesign(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return super.mouseDragged(toDesign(event), dragX / scale, dragY / scale);
    }

    @Override
    public void mouseMoved(double x, double y) {
        super.mouseMoved(dx(x), dy(y));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // Vertical scroll goes to the screen's own areas first. Widgets get it only when that
        // returns false.
        return scrolledDesign(dx(x), dy(y), sy)
            || super.mouseScrolled(dx(x), dy(y), sx, sy);
    }

    protected boolean scrolledDesign(double x, double y, double amount) { return false; }

    private void transform(GuiGraphicsExtractor g) {
        float open = openSeconds();
        float age = (System.nanoTime() - opened) / 1e9f;
        // The panel starts 10 units low and eases up to rest over openSeconds. A non-positive
        // duration turns the slide off.
        float slide = open <= 0 ? 0 : (1f - Ui.easeOutCubic(age / open)) * 10f;
        g.pose().translate(ox, oy + slide);
        g.pose().scale(scale, scale);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        // The frame delta is capped at 0.1 s, so a stall does not make per-frame animations jump.
        dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;

        float open = openSeconds();
        // The backdrop fades in over two thirds of the open time, so it is fully in before the
        // panel finishes rising.
        float fade = open <= 0 ? 1f : Ui.easeOutCubic((now - opened) / 1e9f / (open * 0.66f));
        if (minecraft.options.getMenuBackgroundBlurriness() >= 1) g.blurBeforeThisStratum();
        g.fill(0, 0, width, height, Ui.alpha(0xB8040609, fade));

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        transform(g);
        Ui.panel(g, 0, 0, w, h, 7, 0xFF0E0C0A, 0xFF2A2621, 0xFF1C1915);
        g.fill(6, 7, 9, 21, accent);
        Ui.rule(g, 10, 28, w - 20, Ui.alpha(accent, 0.55f));
        // The tip is cleared before body runs, so a tooltip lasts only while body keeps calling
        // tip each frame.
        tipLines = null;
        // This runs before extractRenderState in the frame, which lets body queue the tooltip
        // drawn there.
        body(g, (int) Math.floor(dx(mouseX)), (int) Math.floor(dy(mouseY)));
        pose.popMatrix();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        transform(g);
        // The widgets get the pointer in design space, floored to match what body received.
        int mx = (int) Math.floor(dx(mouseX)), my = (int) Math.floor(dy(mouseY));
        super.extractRenderState(g, mx, my, partialTick);
        if (tipLines != null) {
            // The tooltip goes on a new stratum so that it draws over every widget.
            g.nextStratum();
            UiTooltip.draw(g, font, tipLines, mx, my, tipAccent, w, h);
        }
        pose.popMatrix();
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }

    @Override
    public boolean isPauseScreen() { return false; }
}
