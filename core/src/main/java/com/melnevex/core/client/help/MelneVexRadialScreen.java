package com.melnevex.core.client.help;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

/**
 * The MelneVex radial menu. Layout, hover and drawing are {@link RadialWheel}'s; this screen
 * supplies the sections from {@link RadialMenu} and runs their actions.
 *
 * <p>A section opens by a left click, by its number key (1–9) or by arrows plus Enter/Space;
 * the right mouse button or Shift with a key opens its alternate action instead.</p>
 */
public final class MelneVexRadialScreen extends Screen {

    /**
     * The entries are taken once when the screen is built, so sections registered later appear
     * only the next time the menu opens.
     */
    private final List<RadialMenu.Entry> entries = RadialMenu.entries();
    /** The ring's layout, hover and drawing. */
    private final RadialWheel wheel = new RadialWheel(slices());

    public MelneVexRadialScreen() {
        super(Component.translatable("radial.melnevex_core.title"));
    }

    @Override
    protected void init() {
        wheel.size(width, height);
    }

    private int count() {
        return entries.size();
    }

    private List<RadialWheel.Slice> slices() {
        List<RadialWheel.Slice> out = new ArrayList<>(entries.size());
        for (RadialMenu.Entry e : entries) {
            // The badge supplier is called here, and slices() runs every frame, so badges stay
            // current.
            out.add(new RadialWheel.Slice(e.label(), e.accent(), e.icon(), e.badge().get(),
                    e.alternate() != null, false));
        }
        return out;
    }

    private void open(int index) {
        if (index < 0 || index >= count()) return;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2F));
        entries.get(index).open().accept(this);
    }

    /** Runs the section's alternate action, or its plain one when it has none. */
    private void openAlternate(int index) {
        if (index < 0 || index >= count()) return;
        Consumer<Screen> alternate = entries.get(index).alternate();
        if (alternate == null) {
            open(index);
            return;
        }
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9F));
        alternate.accept(this);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float a) {
        // Rebuilt each frame so live badges stay current.
        wheel.slices(slices());
        int selected = wheel.selected();
        // The alternate hint wins whenever the hovered or selected section has an alternate
        // action.
        Component hint = selected >= 0 && entries.get(selected).alternate() != null
                ? Component.translatable("radial.melnevex_core.hint_alternate")
                : count() > 1
                        ? Component.translatable("radial.melnevex_core.hint_many", count()) : Component.translatable("radial.melnevex_core.hint_one");
        Component description = selected >= 0 ? entries.get(selected).description() : null;
        wheel.draw(g, font, mx, my, hint, description,
                Component.translatable("radial.melnevex_core.brand"),
                minecraft.options.getMenuBackgroundBlurriness() >= 1);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Button 0 is the left mouse button in GLFW numbering; other buttons are passed through
        // to super.
        if (event.button() == 0) {
            int index = wheel.sectorAt(event.x(), event.y());
            if (index >= 0) {
                open(index);
                return true;
            }
            // A click well outside the wheel closes the menu.
            if (wheel.farOutside(event.x(), event.y())) {
                // A left click just outside the ring, but not far outside, does nothing.
                onClose();
                return true;
            }
        }
        // Button 1, the right mouse button, is used for the alternate action.
        if (event.button() == 1) {
            int index = wheel.sectorAt(event.x(), event.y());
            if (index >= 0) {
                openAlternate(index);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        boolean shift = event.hasShiftDown();
        // Number keys 1–9 open the matching section.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
            int index = key - GLFW.GLFW_KEY_1;
            // A number with no section behind it falls through to the arrow handling and then to
            // super.
            if (index < count()) {
                if (shift) openAlternate(index);
                else open(index);
                return true;
            }
        }
        // Arrows and Enter/Space are the keyboard-only path, reaching the same actions without a pixel aimed.
        if (count() > 0) {
            int selected = wheel.selected();
            // Right / down arrow.
            if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_DOWN) {
                // When nothing is selected (-1), this selects entry 0 and then wraps around the
                // ring.
                wheel.select((Math.max(selected, -1) + 1) % count());
                return true;
            }
            // Left / up arrow.
            if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_UP) {
                // When nothing is selected, or the first entry is selected, the selection wraps to
                // the last entry.
                wheel.select(selected <= 0 ? count() - 1 : selected - 1);
                return true;
            }
            // Enter, keypad Enter, Space.
            if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE)
                    && selected >= 0) {
                if (shift) openAlternate(selected);
                else open(selected);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
