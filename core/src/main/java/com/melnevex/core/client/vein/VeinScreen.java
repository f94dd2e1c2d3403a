/*
 * Settings screen for vein mining, laid out in fixed design coordinates that are passed to the
 * scaled base screen. `layout` builds the stepper, width, sneak and on/off buttons, and `refresh`
 * shows or hides them for the current shape. `body` redraws everything each frame from
 * `VeinConfig`. Every change of shape, from a click or an arrow key, goes through `choose`, which
 * saves it, restarts the animation clock `since`, plays a click and refreshes. The card grid math
 * appears in both `card` and `clickedDesign`, so the two must change together.
 */
package com.melnevex.core.client.vein;

import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiEye;
import com.melnevex.core.client.ui.UiIcon;
import com.melnevex.core.client.ui.UiScaledScreen;
import com.melnevex.core.vein.VeinShape;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Settings screen for vein mining: shape cards on the left, and on the right
 * a live model of the chosen shape next to its controls.
 */
final class VeinScreen extends UiScaledScreen {

    /**
     * Design width and height handed to the base screen; `ACCENT` tints every button and tooltip.
     */
    static final int W = 390, H = 232;
    static final int ACCENT = 0xFFFF6B2C;

    /**
     * Card i sits at column i % 2 and row i / 2. For i = 3 that is x = 12 + 96 = 108 and y = 36 +
     * 42 = 78.
     */
    private static final int GRID_X = 12, GRID_Y = 36;
    private static final int CARD_W = 92, CARD_H = 38, GAP = 4;

    /**
     * The right panel spans 210 to 378, leaving a 12-pixel margin inside W = 390.
     */
    private static final int PANEL_X = 210, PANEL_W = 168;
    private static final int WELL_Y = 36, WELL_H = 74;
    private static final int NAME_Y = 116, DESC_Y = 128;
    /**
     * The bottom row is 18 pixels tall, so it ends at 224, inside H = 232.
     */
    private static final int REACH_Y = 162, WIDTH_Y = 182, BOTTOM_Y = 206;

    /** Hover progress per shape card, 0 to 1. */
    private final float[] hover = new float[VeinShape.values().length];
    /**
     * Shape shown in the panel; it only reaches `VeinConfig` through `choose`.
     */
    private VeinShape shape;
    /**
     * Start of the model animation loop, reset on any change so the sweep replays from its rest.
     */
    private long since = System.nanoTime();

    /**
     * Assigned in `layout`; `refresh` and `body` read them, so both need `layout` to have run
     * first.
     */
    private UiButton minus, plus, narrow, wide, onOff;

    VeinScreen(@Nullable Screen parent) {
        super(Component.translatable("melnevex_core.vein.title"), parent, W, H, ACCENT);
        this.shape = VeinConfig.shape();
    }

    /** Open on a given shape. */
    VeinScreen showing(VeinShape shape) {
        // Neither saves nor refreshes, so button visibility follows this shape only at the next
        // `layout` or `choose`.
        this.shape = shape;
        return this;
    }

    @Override
    protected void layout() {
        // Minus spans 302 to 318 and plus starts at 362, so their gap is centred on 340 (px + pw -
        // 38), where `body` draws the reach value.
        int px = PANEL_X, pw = PANEL_W;

        // Reach steppers, then the width choices under them.
        minus = addRenderableWidget(new UiButton(px + pw - 76, REACH_Y, 16, 16, Component.empty(),
                UiButton.Style.GHOST, () -> ACCENT, () -> nudge(-1)).icon(UiIcon.MINUS, 10));
        plus = addRenderableWidget(new UiButton(px + pw - 16, REACH_Y, 16, 16, Component.empty(),
                UiButton.Style.GHOST, () -> ACCENT, () -> nudge(1)).icon(UiIcon.PLUS, 10));
        // The selected checks read `VeinConfig` on every call, so they follow shape changes
        // without rebuilding; narrow's label depends on the shape and is set in `refresh`.
        narrow = addRenderableWidget(new UiButton(px + pw - 100, WIDTH_Y, 48, 16, Component.empty(),
                UiButton.Style.SECONDARY, () -> ACCENT, () -> setWidth(1))
                .selected(() -> VeinConfig.width(shape) == 1));
        wide = addRenderableWidget(new UiButton(px + pw - 48, WIDTH_Y, 48, 16,
                Component.literal("3 \u00d7 3"), UiButton.Style.SECONDARY, () -> ACCENT, () -> setWidth(3))
                .selected(() -> VeinConfig.width(shape) == 3));

        // Bottom row: the sneak-mines-one switch and the on/off toggle.
        addRenderableWidget(new UiButton(GRID_X, BOTTOM_Y, 188, 18, tr("sneak"), UiButton.Style.SECONDARY,
                () -> ACCENT, () -> VeinConfig.setSneakMinesOne(!VeinConfig.sneakMinesOne()))
                .selected(VeinConfig::sneakMinesOne));
        // Its label starts empty and `body` sets it every frame from the enabled state.
        onOff = addRenderableWidget(new UiButton(px, BOTTOM_Y, pw, 18, Component.empty(),
                UiButton.Style.PRIMARY, () -> ACCENT, VeinMinerClient::toggle));
        refresh();
    }

    private void refresh() {
        boolean reach = shape.reach != VeinShape.Reach.NONE;
        minus.visible = plus.visible = reach;
        narrow.visible = wide.visible = shape.widths;
        // Only the narrow label changes per shape; wide keeps its fixed literal.
        narrow.setMessage(Component.literal(VeinMinerClient.widthLabel(shape, 1)));
    }

    private void choose(VeinShape next) {
        // Re-picking the current card returns here, so there is no sound and no animation restart.
        if (next == shape) {
            return;
        }
        shape = next;
        since = System.nanoTime();
        VeinConfig.setShape(next);
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.5F, 0.35F));
        refresh();
    }

    /** Steps the reach by the shape's step, eight steps with shift. */
    private void nudge(int direction) {
        // A shape step of 2 moves 2, or 16 with shift held; `direction` only sets the sign.
        int step = shape.step * (minecraft.hasShiftDown() ? 8 : 1);
        VeinConfig.setReach(shape, VeinConfig.reach(shape) + direction * step);
        since = System.nanoTime();
    }

    private void setWidth(int width) {
        VeinConfig.setWidth(shape, width);
        since = System.nanoTime();
    }

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        boolean on = VeinConfig.enabled();
        UiEye.draw(g, 14, 11, 1,
                on ? UiEye.Mood.AWAKE : UiEye.Mood.OFF,
                0xFF2A2621, 0, 0);
        // `eyebrow` returns the title's width, so the on/off word lands 8 pixels after it.
        int tw = Ui.eyebrow(g, font, title.getString().toUpperCase(Locale.ROOT), 30, 11, ACCENT);
        Ui.eyebrow(g, font, tr(on ? "state.on" : "state.off").getString()
                .toUpperCase(Locale.ROOT), 30 + tw + 8, 11, on ? 0xFF9BE34A : 0xFFA0937D);

        VeinShape[] shapes = VeinShape.values();
        for (int i = 0; i < shapes.length; i++) {
            card(g, i, shapes[i], mx, my);
        }

        Ui.well(g, PANEL_X, WELL_Y, PANEL_W, WELL_H, 3);
        // Rebuilt every frame from the saved reach and width, so stepper and width clicks show at
        // once.
        VeinArt.Model model = VeinArt.model(shape, VeinConfig.reach(shape), VeinConfig.width(shape));
        VeinArt.draw(g, model, PANEL_X + 8, WELL_Y + 7, PANEL_W - 16, WELL_H - 14,
                14.0F, breaking(model), 1.0F);
        // Marks a model that was cut short.
        if (model.cut()) {
            g.text(font, "\u00e2\u20ac\u00a6", PANEL_X + PANEL_W - 12, WELL_Y + 5, 0xFFA0937D, false);
        }
        // Hovering the well explains the rules.
        g.text(font, "?", PANEL_X + PANEL_W - 9, WELL_Y + WELL_H - 12, 0xFFA0937D, false);
        // The tooltip covers the whole well, not just the question mark.
        tip(PANEL_X, WELL_Y, PANEL_W, WELL_H, mx, my, ACCENT,
                tr("rules.title"), tr("rules.tool"), tr("rules.fluid"), tr("rules.wear"), tr("rules.drops"));

        g.text(font, name(shape), PANEL_X, NAME_Y, 0xFFFFB319, false);
        List<FormattedCharSequence> lines = font.split(tr("shape." + shape.id() + ".desc"), PANEL_W);
        // At most three description lines fit above the reach row; the rest is dropped.
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            g.text(font, lines.get(i), PANEL_X, DESC_Y + i * 10, 0xFFCDBFA5, false);
        }

        if (shape.reach != VeinShape.Reach.NONE) {
            Component label = tr(shape.reach == VeinShape.Reach.COUNT ? "reach.count" : "reach.distance");
            g.text(font, label, PANEL_X, REACH_Y + 4, 0xFFCDBFA5, false);
            String value = Integer.toString(VeinConfig.reach(shape));
            // Value centered between the steppers at 1.5x scale.
            Ui.stamp(g, font, Component.literal(value),
                    PANEL_X + PANEL_W - 38 - font.width(value) * 1.5F / 2.0F,
                    REACH_Y + 1.5F, 1.5F, 0xFFF1E6D0);
            // Only the 90-pixel label area, not the steppers, shows the reach tip.
            tip(PANEL_X, REACH_Y, 90, 16, mx, my, ACCENT, label, tr("reach.tip"));
        } else {
            g.text(font, tr("reach.none"), PANEL_X, REACH_Y + 4, 0xFFA0937D, false);
        }
        if (shape.widths) {
            g.text(font, tr("width"), PANEL_X, WIDTH_Y + 4, 0xFFCDBFA5, false);
            tip(PANEL_X, WIDTH_Y, 64, 16, mx, my, ACCENT, tr("width"), tr("width.tip"));
        }

        // Set every frame so the label follows toggles made elsewhere, such as the key binding.
        onOff.setMessage(tr(on ? "turn_off" : "turn_on"));
        tip(PANEL_X, BOTTOM_Y, PANEL_W, 18, mx, my, ACCENT,
                tr(on ? "turn_off" : "turn_on"), keyLine());
        tip(GRID_X, BOTTOM_Y, 188, 18, mx, my, ACCENT, tr("sneak"), tr("sneak.tip"));
    }

    /**
     * Which wave the animated model shows at this moment of the loop: a rest,
     * one sweep through the waves, then a hold on the finished model.
     */
    private int breaking(VeinArt.Model model) {
        if (ConditionConfig.reducedMotion()) {
            // Returns the same value the cards pass for their still models.
            return Integer.MIN_VALUE + 1;
        }
        float rest = 0.90F;
        float hold = 0.50F;
        // Sweep positions run from -1 to waves - 1, each at most 0.22 s and 1.5 s in all. With 3
        // waves: step 0.22, run 0.88 and a 2.28 s loop; t = 1.2 gives -1 + (int)(0.3 / 0.22) = 0.
        float step = Math.min(0.22F, 1.5F / (model.waves() + 1));
        float run = (model.waves() + 1) * step;
        float t = ((System.nanoTime() - since) / 1.0e9F) % (rest + run + hold);
        if (t < rest) {
            return Integer.MIN_VALUE + 1;
        }
        if (t < rest + run) {
            return -1 + (int) ((t - rest) / step);
        }
        // During the hold the value equals the wave count, one past the last sweep index.
        return model.waves();
    }

    private static Component keyLine() {
        if (VeinMinerClient.TOGGLE.isUnbound()) {
            return tr("key.unbound");
        }
        return Component.translatable("melnevex_core.vein.key.bound",
                VeinMinerClient.TOGGLE.getTranslatedKeyMessage());
    }

    /** One shape card: shadow, face, small model and name. */
    private void card(GuiGraphicsExtractor g, int i, VeinShape s, int mx, int my) {
        int x = GRID_X + (i % 2) * (CARD_W + GAP);
        int y = GRID_Y + (i / 2) * (CARD_H + GAP);
        boolean chosen = s == shape;
        boolean over = mx >= x && my >= y && mx < x + CARD_W && my < y + CARD_H;
        // Eases toward 1 while the card is chosen or hovered, at rate 18 scaled by frame time.
        hover[i] = Ui.approach(hover[i], chosen || over ? 1.0F : 0.0F, 18.0F, dt);
        float h = hover[i];
        // Unchosen cards lift by up to one pixel on hover.
        int lift = chosen ? 0 : Math.round(-h);

        if (!chosen) {
            // The offset shadow is drawn only for cards that can lift; the chosen card sits flat.
            Ui.chamfer(g, x + 2, y + 2, CARD_W, CARD_H, 1, 0x99000000);
        }
        Ui.chamfer(g, x, y + lift, CARD_W, CARD_H, 1,
                chosen ? Ui.mix(0xFF0E0C0A, ACCENT, 0.9F) : 0xFF0E0C0A);
        int face = chosen ? Ui.mix(0xFF3A342C, ACCENT, 0.2F) : Ui.mix(0xFF2A2621, 0xFF3A342C, h);
        g.fill(x + 1, y + lift + 1, x + CARD_W - 1, y + lift + CARD_H - 1, face);
        if (chosen) {
            g.fill(x + 1, y + 2, x + 3, y + CARD_H - 2, ACCENT);
        }

        // Card models cap reach at 4 so they fit the 29-by-30 thumbnail.
        VeinArt.Model model = VeinArt.model(s, Math.min(VeinConfig.reach(s), 4), VeinConfig.width(s));
        VeinArt.draw(g, model, x + 5, y + lift + 4, 29, 30, 7.0F,
                Integer.MIN_VALUE + 1, chosen || over ? 1.0F : 0.8F);

        // Name, up to two lines, centered vertically beside the model.
        List<FormattedCharSequence> lines = font.split(name(s), CARD_W - 40);
        int textH = Math.min(2, lines.size()) * 10;
        // One line gives textH 10 and ty = y + 15; two lines give y + 10.
        int ty = y + lift + (CARD_H - textH) / 2 + 1;
        int tc = chosen ? Ui.mix(0xFFF1E6D0, ACCENT, 0.45F) : Ui.mix(0xFFCDBFA5, 0xFFF1E6D0, h);
        for (int l = 0; l < Math.min(2, lines.size()); l++) {
            g.text(font, lines.get(l), x + 37, ty + l * 10, tc, false);
        }
    }

    static Component name(VeinShape shape) {
        return tr("shape." + shape.id());
    }

    private static Component tr(String key) {
        return Component.translatable("melnevex_core.vein." + key);
    }

    @Override
    protected boolean clickedDesign(double mx, double my, int button) {
        // Only button 0 picks a card here; other buttons return false for the base screen to
        // handle.
        if (button != 0) {
            return false;
        }
        VeinShape[] shapes = VeinShape.values();
        for (int i = 0; i < shapes.length; i++) {
            int x = GRID_X + (i % 2) * (CARD_W + GAP);
            int y = GRID_Y + (i / 2) * (CARD_H + GAP);
            // Same rectangle test as `card`'s hover, so clicks and highlights agree.
            if (mx >= x && my >= y && mx < x + CARD_W && my < y + CARD_H) {
                choose(shapes[i]);
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean scrolledDesign(double mx, double my, double amount) {
        // Scrolling works only in a band from 4 above to 20 below the reach row, across the panel;
        // each event moves one step, whatever its size.
        if (shape.reach != VeinShape.Reach.NONE
                && my >= REACH_Y - 4 && my < REACH_Y + 20 && mx >= PANEL_X && mx < PANEL_X + PANEL_W
                && amount != 0) {
            nudge(amount > 0 ? 1 : -1);
            return true;
        }
        return false;
    }

    /** Arrow keys move through the two-column card grid. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        VeinShape[] shapes = VeinShape.values();
        // Ordinal indexes `values()`, the same order the grid is drawn in.
        int i = shape.ordinal();
        // Left and right move one card back or on, up and down one row up or down.
        int next = switch (event.key()) {
            case GLFW.GLFW_KEY_LEFT -> i - 1;
            case GLFW.GLFW_KEY_RIGHT -> i + 1;
            case GLFW.GLFW_KEY_UP -> i - 2;
            case GLFW.GLFW_KEY_DOWN -> i + 2;
            default -> Integer.MIN_VALUE;
        };
        if (next != Integer.MIN_VALUE) {
            // floorMod wraps past either end: LEFT on the first card gives -1, which becomes the
            // last card.
            choose(shapes[Math.floorMod(next, shapes.length)]);
            return true;
        }
        // Other keys, such as Escape, go to the base screen.
        return super.keyPressed(event);
    }
}
