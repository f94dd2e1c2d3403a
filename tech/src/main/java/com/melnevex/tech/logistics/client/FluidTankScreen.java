/*
 * Draws the fluid tank's container screen from values the menu exposes: stored buckets, capacity,
 * block count, power draw, online state and a list of fluid entries. Each frame, drawBody pushes
 * the stored amount into fill and paints the bar and one colour swatch per entry. drawForeground
 * then writes the amount from fill.shown, so the number tracks the value the bar was given. The
 * first entry's liquid code picks the colour for the bar, the section header and the tooltip.
 * blueprint and status describe the tank's ports, specs and online state.
 */
package com.melnevex.tech.logistics.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.logistics.FluidTankMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Fluid tank: fill bar, per-fluid list, mixed-fluid warning, blueprint and status pill. */
public final class FluidTankScreen extends UiContainerScreen<FluidTankMenu> {
    private final UiValue fill = new UiValue();

    public FluidTankScreen(FluidTankMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 224, 150, 0xFF5FB8FF);
    }

    @Override
    protected String helpTopic() {
        return "fluids";
    }

    @Override
    protected UiBlueprint blueprint() {
        var all = UiBlueprint.Face.values();
        // Per-block capacity uses integer division, so 48 buckets over 3 blocks gives 16 and any
        // remainder is dropped. With zero blocks the value falls back to 16 and no division takes
        // place.
        int per = menu.blocks() > 0 ? menu.capacity() / menu.blocks() : 16;
        return new UiBlueprint()
                .ports(UiBlueprint.Kind.FLUID, PortMode.BOTH, all)
                .ports(UiBlueprint.Kind.POWER, PortMode.INPUT, all)
                .spec(Blueprints.label("blocks"), Component.literal(Integer.toString(menu.blocks())))
                .spec(Blueprints.label("per_block"), UiUnits.count(per, "B"))
                .spec(Blueprints.label("holds"), UiUnits.count(menu.capacity(), "B"))
                .spec(Blueprints.label("draw"), UiUnits.watts(menu.watts()))
                .note(Blueprints.note("fluid_tank"));
    }

    @Override
    protected UiStatus status() {
        return menu.online()
                ? new UiStatus(tr("status.online"), tr("status.online.tip"), 0xFF9BE34A, false)
                : new UiStatus(tr("status.offline"), tr("status.offline.tip"), 0xFFFF4D4D, true);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.fluid_tank." + key, args);
    }

    /** Water blue, lava orange, molten silver, anything else lavender. */
    static int colour(int liquid) {
        // Only the liquid codes 1, 2 and 3 have their own colour; every other code, 0 included,
        // gets the lavender default.
        return switch (liquid) {
            case 1 -> 0xFF5FB8FF;
            case 2 -> 0xFFFF6B2C;
            case 3 -> 0xFFB4C2CE;
            default -> 0xFFB78CFF;
        };
    }

    private int mainColour() {
        // An empty tank uses the same blue as liquid code 1, so an empty bar and a water-filled
        // bar match.
        return menu.entries().isEmpty() ? 0xFF5FB8FF : colour(menu.entries().getFirst().liquid());
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my) {
        fill.update(menu.buckets());
        // A capacity of at least 1 means the bar is never handed a zero capacity, even if the menu
        // reports 0.
        int cap = Math.max(1, menu.capacity());
        // The highlight strength is 0.30 plus 0.30 times the pulse value, applied only once
        // buckets reach capacity; below that it is 0.
        float full = menu.buckets() >= cap ? 0.30F + 0.30F * Ui.pulse(1.6F) : 0F;
        UiBar.draw(g, 12, 50, imageWidth - 24, 11,
                fill, cap, mainColour(), false, full, true, 16F, 0);
        // Swatches sit at 96 + i * 12, one pixel below the text rows at 95 + i * 12 in
        // drawForeground, so both loops must keep the same 12-pixel spacing.
        for (int i = 0; i < menu.entries().size(); i++) {
            Ui.roundRect(g, 12, 96 + i * 12, 6, 6, 2,
                    colour(menu.entries().get(i).liquid()));
        }
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mx, int my) {
        section(g, 10, 34, imageWidth - 20, tr("stored"), mainColour());
        // One readable line for the amount.
        Component used = tr("used", Math.round(fill.shown), menu.capacity());
        UiBar.label(g, font, used, imageWidth / 2, 52, 0xFFF1E6D0);
        Ui.text(g, font, tr("blocks", menu.blocks()), 12, 66, 0xFFCDBFA5);
        Ui.textRight(g, font, tr("draw", String.format(Locale.ROOT, "%.2f", menu.watts())),
                imageWidth - 12, 66, 0xFFCDBFA5, false);
        tip(10, 32, imageWidth - 20, 46, mainColour(),
                tr("stored"), tr("stored.tip"));

        section(g, 10, 80, imageWidth - 20, tr("fluid"), 0xFFA0937D);
        var entries = menu.entries();
        for (int i = 0; i < entries.size(); i++) {
            var e = entries.get(i);
            int y = 95 + i * 12;
            Ui.text(g, font, e.name(), 22, y, 0xFFF1E6D0);
            // The root locale keeps the grouping separator fixed, so 12345 is always passed as
            // "12,345".
            Ui.textRight(g, font, tr("mb", String.format(Locale.ROOT, "%,d", e.amount())),
                    imageWidth - 12, y, 0xFFCDBFA5, false);
        }
        // An empty list shows the empty message where the first row would be. Two or more fluids
        // add the mixed warning under the last row, so three entries put it at y = 95 + 36 = 131.
        if (entries.isEmpty()) {
            wrapped(g, tr("empty"), 95, 0xFFCDBFA5);
        } else if (entries.size() > 1) {
            wrapped(g, tr("mixed"), 95 + entries.size() * 12, 0xFFFFB319);
        }
    }

    /**
     * Splits text to the bar's width, imageWidth - 24, and draws the lines left-aligned at x 12
     * with a 9-pixel step.
     */
    private void wrapped(GuiGraphicsExtractor g, Component text, int y, int color) {
        var lines = font.split(text, imageWidth - 24);
        for (int i = 0; i < lines.size(); i++) {
            g.text(font, lines.get(i), 12, y + i * 9, color, false);
        }
    }
}
