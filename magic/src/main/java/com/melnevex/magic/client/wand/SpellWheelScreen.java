package com.melnevex.magic.client.wand;

import com.melnevex.core.client.help.RadialWheel;
import com.melnevex.magic.client.GlyphIcons;
import com.melnevex.magic.item.WandNotches;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * The spell wheel: every notch of the held wand, picked without setting the wand down. Releasing
 * the wheel key, clicking a sector, or the keyboard chooses a notch.
 *
 * <p>Locked notches are drawn locked, not hidden.
 */
final class SpellWheelScreen extends Screen {

    private final RadialWheel wheel;
    /** Notches below this index are held; the rest show locked. */
    private final int usable;
    private final int shown;

    SpellWheelScreen() {
        super(Component.translatable("gui.melnevex_magic.wand.wheel"));
        Minecraft mc = Minecraft.getInstance();
        ItemStack stack = WandClient.wand(mc.player);
        WandNotches notches = WandNotches.of(stack);
        // Without a player three notches count as usable, matching the minimum shown.
        usable = mc.player == null ? 3 : WandNotches.usable(mc.player);

        // Draw at least three notches and every filled one, up to eight.
        int highest = notches.slots().isEmpty() ? 0 : notches.slots().getLast().notch() + 1;
        // With four usable and the highest filled at 6, six lanes show; the count never falls
        // below 3 or rises above 8.
        shown = Math.clamp(Math.max(usable, highest), 3, 8);

        List<RadialWheel.Slice> slices = new ArrayList<>();
        for (int i = 0; i < shown; i++) {
            Spell spell = notches.spell(i);
            // Notches from usable up to shown are drawn, but marked locked.
            boolean locked = i >= usable;
            Component label = spell == null
                    ? Component.translatable("gui.melnevex_magic.wand.empty_notch")
                    : SpellExamples.nameOf(spell);
            int accent = spell == null || spell.steps().isEmpty()
                    ? 0xFFB78CFF
                    : (spell.steps().getFirst().effect().color() | 0xFF_000000);
            RadialWheel.Slice slice = new RadialWheel.Slice(label, accent,
                    (g, cx, cy, tint) -> {
                        if (spell == null || spell.steps().isEmpty()) {
                            GlyphIcons.draw(g, GlyphIcons.TUFT, cx, cy, 16f, tint);
                        } else {
                            GlyphIcons.draw(g, spell.steps().getFirst().effect(), cx, cy, 16f, tint);
                        }
                    }, null, false, locked);
            slices.add(slice);
        }
        this.wheel = new RadialWheel(slices);
        // Pre-select the notch you are holding.
        if (notches.picked() < shown) {
            wheel.select(notches.picked());
        }
    }

    @Override
    protected void init() {
        wheel.size(width, height);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        int selected = wheel.selected();
        // Labels are one-based, so index 0 reads as notch 1.
        Component description = selected < 0 ? null
                : selected >= usable
                        ? Component.translatable("gui.melnevex_magic.wand.locked", selected + 1, usable)
                        : Component.translatable("gui.melnevex_magic.wand.notch", selected + 1);
        wheel.draw(g, font, mx, my,
                Component.translatable("gui.melnevex_magic.wand.hint"),
                description,
                Component.translatable("gui.melnevex_magic.wand.wheel"),
                false);
    }

    private void choose(int index) {
        // Indexes outside the usable range send no pick, so a locked lane can never be chosen.
        if (index >= 0 && index < usable) {
            WandClient.pick(index);
        }
        // A locked lane or no selection just closes the wheel.
        onClose();
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Hold to open, release to choose.
        if (WandClient.WHEEL.matches(event)) {
            choose(wheel.selected());
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 0 picks or closes here; other buttons go to the default handling.
        if (event.button() == 0) {
            int index = wheel.sectorAt(event.x(), event.y());
            if (index >= 0) {
                choose(index);
                return true;
            }
            // A click far outside the wheel dismisses it, while one near the edge is passed on.
            if (wheel.farOutside(event.x(), event.y())) {
                onClose();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Keys 1 to 8 pick notches one to eight directly.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_8) {
            // Keys at or beyond the shown count fall through to the checks below.
            int index = key - GLFW.GLFW_KEY_1;
            if (index < shown) {
                choose(index);
                return true;
            }
        }
        // Step to the next lane.
        if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_DOWN) {
            // Starting from no selection (-1) goes to lane 0, and stepping wraps from the last
            // lane back to 0.
            wheel.select((Math.max(wheel.selected(), -1) + 1) % shown);
            return true;
        }
        // Step to the previous lane.
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_UP) {
            // From no selection or lane 0 this wraps to the last shown lane.
            wheel.select(wheel.selected() <= 0 ? shown - 1 : wheel.selected() - 1);
            return true;
        }
        // Choose the lit sector.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            choose(wheel.selected());
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the wheel is open.
        return false;
    }
}
