/*
 * Draws the drill's container screen from the spec the menu reports, reading `menu.spec()` again
 * on each status check and draw pass so the screen follows the kit as it changes. `status()` picks
 * one of three banners. `drawBody` paints the charge gauge's well and fill. `drawForeground`
 * labels the three kit slots, prints the charge percentage or a no-battery note, and then either
 * wraps the missing-part message or shows the tally of speed, cost per block and blocks left.
 */
package com.melnevex.tech.tool.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.tech.tool.DrillContent;
import com.melnevex.tech.tool.DrillItem;
import com.melnevex.tech.tool.DrillMath;
import com.melnevex.tech.tool.DrillMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The Drill interface: a three-part kit, a charge gauge, and a running tally. */
public final class DrillScreen extends UiContainerScreen<DrillMenu> {

    public DrillScreen(DrillMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 196, 196, 0xFF3FD8B0);
    }

    /**
     * Prefixes every key with the drill's GUI namespace, so `tr("charge")` looks up
     * `gui.melnevex_tech.drill.charge`.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.drill." + key, args);
    }

    @Override
    protected UiStatus status() {
        DrillItem.Spec s = menu.spec();
        String missing = s.missing();
        // The missing check comes first, so a kit lacking its battery reports the missing part
        // rather than an empty charge.
        if (missing != null) {
            return new UiStatus(tr("status.missing"), tr("missing." + missing), 0xFFFFB319, true);
        }
        if (s.storedMj() <= 0L) {
            return new UiStatus(tr("status.flat"), tr("flat"), 0xFFFFB319, true);
        }
        return new UiStatus(tr("status.ready"), tr("ready"), 0xFF3FD8B0, false);
    }

    @Override
    protected int slotAccent(Slot slot) {
        return slot.index < 3 ? 0xFF3FD8B0 : 0; // only the three kit slots are accented
    }

    @Override
    protected ItemStack slotExample(Slot slot) {
        // Slots 0 to 2 show the stone tip, first battery and first motor; every other slot index
        // gets no example.
        return switch (slot.index) {
            case 0 -> new ItemStack(DrillContent.TIP_STONE.get());
            case 1 -> new ItemStack(DrillContent.BATTERY_1.get());
            case 2 -> new ItemStack(DrillContent.MOTOR_1.get());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        DrillItem.Spec s = menu.spec();
        // The charge gauge.
        Ui.well(g, GAUGE_X, 46, GAUGE_W, 10, 2);
        if (s.battery() != null) {
            // The fill spans the well's interior, one pixel in from each side, so 50 pixels: a
            // fraction of 0.5 gives 25.
            int fill = (int) Math.round((GAUGE_W - 2) * DrillMath.fraction(s.storedMj(), s.battery()));
            // A zero-width fill is skipped, leaving an empty well for a flat battery.
            if (fill > 0) {
                g.fill(GAUGE_X + 1, 47, GAUGE_X + 1 + fill, 55, 0xFF3FD8B0);
            }
        }
    }

    /**
     * The gauge sits 120 pixels right of the 12-pixel text margin, so it starts at x 132 and spans
     * 52 pixels.
     */
    private static final int GAUGE_X = 12 + 120, GAUGE_W = 52;
    /**
     * Text runs from x 12 to x 184, leaving a 12-pixel margin on each side of the 196-pixel
     * screen.
     */
    private static final int TEXT_X = 12, TEXT_W = 172;

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int[][] p = DrillMenu.PART_POS;
        for (int i = 0; i < 3; i++) {
            Component name = tr("slot." + DrillItem.SLOT_NAMES[i]);
            // Each label is centred over its 16-pixel slot and drawn 11 pixels above it; the
            // tooltip area below covers the 18-pixel slot frame.
            Ui.textCentered(g, font, name, p[i][0] + 8, p[i][1] - 11, 0xFFCDBFA5, false);
            tip(p[i][0] - 1, p[i][1] - 1, 18, 18, 0xFF3FD8B0, name, tr("slot." + DrillItem.SLOT_NAMES[i] + ".tip"));
        }

        DrillItem.Spec s = menu.spec();

        // -- charge gauge --------------------------------------------------
        section(g, GAUGE_X, 34, GAUGE_W, tr("charge"), 0xFF3FD8B0);
        if (s.battery() != null) {
            // Floor keeps the reading below 100% until the battery is fully charged, so 99.6%
            // shows as 99.
            int percent = (int) Math.floor(DrillMath.fraction(s.storedMj(), s.battery()) * 100.0);
            Ui.text(g, font, Component.literal(percent + "%"), GAUGE_X, 59, 0xFFF1E6D0);
            tip(GAUGE_X, 44, GAUGE_W, 24, 0xFF3FD8B0, tr("charge"),
                    tr("charge_of", DrillMath.joules(s.storedMj()), DrillMath.joules(s.battery().capacityMj())),
                    tr("charge.tip"));
        } else {
            Ui.text(g, font, tr("no_battery"), GAUGE_X, 59, 0xFFA0937D);
        }

        // -- the tally -----------------------------------------------------
        section(g, TEXT_X, 68, TEXT_W, tr("adds_up"), 0xFF3FD8B0);
        String missing = s.missing();
        if (missing != null) {
            // The message wraps to the text width and at most two lines are drawn, at y 79 and 89.
            // The return keeps the tally from reading parts the spec reports missing.
            List<FormattedCharSequence> lines = font.split(tr("missing." + missing), TEXT_W);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                g.text(font, lines.get(i), TEXT_X, 79 + i * 10, 0xFFFFB319, false);
            }
            return;
        }

        float speed = DrillMath.speed(s.tip(), s.motor());
        Component level = Component.translatable("item.melnevex_tech.drill.level."
                + s.tip().level().name().toLowerCase(Locale.ROOT));
        Ui.text(g, font, tr("speed", fmt(speed), level, DrillMath.watts(s.motor().milliwatts())), TEXT_X, 79, 0xFFF1E6D0);

        // Both calls take the same 1.5 argument, so the per-block cost and the count of blocks
        // left describe the same block.
        long stone = DrillMath.costMj(1.5F, s.tip(), s.motor());
        long left = DrillMath.blocks(s.storedMj(), 1.5F, s.tip(), s.motor());
        Ui.text(g, font, tr("per_block", DrillMath.joules(stone), left), TEXT_X, 89, 0xFFCDBFA5);
        tip(TEXT_X, 77, TEXT_W, 22, 0xFF3FD8B0, tr("adds_up"), tr("adds_up.tip"));
    }

    private static String fmt(float v) {
        // Whole values print without decimals: 2.0 gives "2". Other values are rounded to two
        // places and lose trailing zeros: 1.5 gives "1.50" and then "1.5".
        return v == Math.rint(v) ? Integer.toString((int) v) : String.format(java.util.Locale.ROOT, "%.2f", v).replaceAll("\\.?0+$", "");
    }
}
