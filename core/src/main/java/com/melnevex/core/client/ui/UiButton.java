/*
 * A widget button whose press runs the action given at construction. Each frame it reads its
 * accent colour and selected state from suppliers, so it follows live state without being rebuilt.
 * Drawing goes in order: the style's plate and ink colour, chosen from active, hover or focus and
 * selected, then a fading flash rim, then an optional item, icon and clipped label. The chained
 * setters are meant to be called once after construction.
 */
package com.melnevex.core.client.ui;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The house button: a chamfered plate in one of three weights, lit in its accent colour while
 * hovered or selected, with an optional glyph or item beside (or instead of) its label.
 */
public class UiButton extends AbstractButton {
    public enum Style {
        /** The main action: a filled accent plate with dark ink. */
        PRIMARY,
        /** Any other action or a choice: a dark plate, rimmed in the accent when lit. */
        SECONDARY,
        /** A quiet control, such as close or a step arrow: no plate until hovered. */
        GHOST
    }

    private final Style style;
    private final IntSupplier accent;
    private final Runnable action;
    /**
     * By default the button is never shown as selected.
     */
    private BooleanSupplier selected = () -> false;
    private @Nullable UiIcon icon;
    private float iconSize;
    private @Nullable Supplier<ItemStack> item;
    /** UI clock second of the last flash; negative for never. */
    private float flashedAt = -1f;

    public UiButton(int x, int y, int w, int h, Component message, Style style, IntSupplier accent,
                    Runnable action) {
        super(x, y, w, h, message);
        this.style = style;
        this.accent = accent;
        this.action = action;
    }

    /** Shows the button as chosen whenever {@code selected} holds, as for tabs and options. */
    public UiButton selected(BooleanSupplier selected) {
        this.selected = selected;
        return this;
    }

    /** A glyph {@code size} pixels across, centred when there is no label, else before it. */
    public UiButton icon(UiIcon icon, float size) {
        this.icon = icon;
        this.iconSize = size;
        return this;
    }

    /** An item drawn at the button's left, for choices that make something. */
    public UiButton item(Supplier<ItemStack> item) {
        this.item = item;
        return this;
    }

    /** Lights the button up briefly, as when its action is taken by a shortcut. */
    public void flash() {
        flashedAt = Ui.seconds();
    }

    private boolean isSelected() {
        return selected.getAsBoolean();
    }

    @Override
    public void onPress(InputWithModifiers input) {
        action.run();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        int tint = accent.getAsInt();
        boolean on = isSelected();
        // Lit requires active, so a disabled button never lights up on hover or focus.
        boolean lit = active && isHoveredOrFocused();
        int ink;
        switch (style) {
            case PRIMARY -> {
                // A disabled primary button ignores the accent and uses a fixed grey plate.
                int face = !active ? 0xFF3A342C : lit ? Ui.shade(tint, 1.15f) : tint;
                Ui.plate(g, x, y, w, h, face, true);
                ink = active ? 0xFF0E0C0A : 0xFF6E6659;
            }
            case SECONDARY -> {
                // The rim takes the accent when lit or selected, and a selected face blends 25
                // percent of the accent into the dark base.
                Ui.chamfer(g, x, y, w, h, 1, lit || on ? tint : 0xFF0E0C0A);
                int face = on ? Ui.mix(0xFF231F1B, tint, 0.25f) : lit ? 0xFF3A342C : 0xFF231F1B;
                g.fill(x + 1, y + 1, x + w - 1, y + h - 1, face);
                ink = !active ? 0xFF6E6659 : on ? 0xFFF1E6D0 : lit ? tint : 0xFFCDBFA5;
            }
            default -> {
                // A ghost button draws only a translucent rim, stronger when selected than when
                // merely lit, and no plate at all at rest.
                if (lit || on) Ui.chamfer(g, x, y, w, h, 1, Ui.alpha(tint, on ? 0.35f : 0.2f));
                ink = !active ? 0xFF6E6659 : lit || on ? tint : Ui.mix(tint, 0xFFA0937D, 0.5f);
            }
        }

        // A flash fades out over a quarter second.
        float flash = flashedAt < 0f ? 0f : 1f - (Ui.seconds() - flashedAt) / 0.25f;
        if (flash > 0f) Ui.chamfer(g, x, y, w, h, 1, Ui.alpha(Ui.mix(tint, 0xFFFFFFFF, 0.5f), 0.6f * flash));

        Font font = Minecraft.getInstance().font;
        Component label = getMessage();
        boolean hasLabel = !label.getString().isEmpty();
        int left = x + 4;
        // The item is fetched each frame; an empty stack draws nothing. Otherwise the 16-pixel
        // item is centred vertically and the label start moves to x + 20.
        ItemStack stack = item != null ? item.get() : ItemStack.EMPTY;
        if (!stack.isEmpty()) {
            g.item(stack, x + 2, y + (h - 16) / 2);
            left = x + 20;
        }
        if (icon != null) {
            // An icon with no label is centred on the button, and nothing else is drawn.
            if (!hasLabel) {
                icon.drawScaled(g, x + w / 2f, y + h / 2f, iconSize, ink);
                return;
            }
            icon.drawScaled(g, left + iconSize / 2f, y + h / 2f, iconSize, ink);
            // The label starts 3 pixels after the icon's rounded width.
            left += Math.round(iconSize) + 3;
        }
        if (!hasLabel) return;
        // The label is clipped to the room between its start and 4 pixels short of the right edge.
        int room = x + w - 4 - left;
        String text = Ui.clip(font, label.getString(), room);
        int tw = font.width(text);
        // Centred in the room left over, or from its left edge when something sits before it.
        int tx = left == x + 4 ? x + (w - tw) / 2 : left;
        // The text is placed as if 8 pixels tall to centre it vertically.
        g.text(font, text, tx, y + (h - 8) / 2, ink, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
