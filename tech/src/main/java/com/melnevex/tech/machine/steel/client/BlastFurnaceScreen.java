/*
 * Draws the blast furnace hearth's menu from values the menu carries. status turns the furnace's
 * status into a headline; the enum name picks the translation keys, and the switch picks a colour
 * and whether it pulses. drawBody runs for each frame and feeds the heat and charge readings into
 * their UiValue holders. It then draws the heat bar up to the working heat and the charge bar, and
 * writes the seconds left, the brickwork count, what a charge takes and how much has been tapped.
 */
package com.melnevex.tech.machine.steel.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.tech.machine.steel.BlastFurnaceBlockEntity;
import com.melnevex.tech.machine.steel.BlastFurnaceMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The blast furnace hearth: the furnace's heat against its working heat, the
 * charge inside, whether the brickwork is whole, and what the next charge
 * takes.
 */
public final class BlastFurnaceScreen extends UiContainerScreen<BlastFurnaceMenu> {
    private static final int ACCENT = 0xFFFF8A3D;

    private final UiValue heat = new UiValue();
    private final UiValue charge = new UiValue();

    public BlastFurnaceScreen(BlastFurnaceMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 256, 196, ACCENT);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.blast_furnace." + key, args);
    }

    @Override
    protected UiStatus status() {
        BlastFurnaceBlockEntity.Status s = menu.status();
        // The lower-cased status name picks the keys: NEEDS_COKE reads status.needs_coke and
        // status.needs_coke.tip under gui.melnevex_tech.blast_furnace.
        String key = s.name().toLowerCase(Locale.ROOT);
        // The switch names every status and has no default, so a new status will not compile until
        // it is given a colour here.
        int color = switch (s) {
            case WORKING -> ACCENT;
            case HEATING -> 0xFFFFC94D;
            case IDLE -> 0xFFCDC0A5;
            case NOT_BUILT, NEEDS_METAL, NEEDS_COKE, OUTPUT_FULL -> 0xFFFFB319;
        };
        // Only a missing structure and missing coke make the headline pulse.
        boolean pulse = s == BlastFurnaceBlockEntity.Status.NOT_BUILT || s == BlastFurnaceBlockEntity.Status.NEEDS_COKE;
        return new UiStatus(tr("status." + key), tr("status." + key + ".tip"), color, pulse);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Both holders get the current readings on every frame, before their bars are drawn.
        heat.update(menu.temperature());
        charge.update(menu.progress());
        // The heat bar runs from cold to the working heat; it glows while the furnace fires up.
        float firing = menu.status() == BlastFurnaceBlockEntity.Status.HEATING ? 0.35F * Ui.pulse(1.2F) : 0F;
        UiBar.draw(g, 12, 30, imageWidth - 24, 7, heat, BlastFurnaceBlockEntity.WORK_C, ACCENT, false, firing,
                menu.status() == BlastFurnaceBlockEntity.Status.WORKING, 0F, 0);
        Ui.text(g, font, tr("heat", menu.temperature(), BlastFurnaceBlockEntity.WORK_C), 12, 40, 0xFFCDC0A5);
        // The charge inside, between the coke slot and the steel slot.
        UiBar.draw(g, 82, 54, 50, 7, charge, 1F, 0xFF9BE34A, false, 0F, false, 0F, 0);
        if (menu.ticksLeft() > 0) {
            // Ticks become whole seconds at 20 per second, rounded up: 21 ticks show 2 s, 20 show
            // 1 s and 1 shows 1 s.
            Ui.text(g, font, Component.literal((menu.ticksLeft() + 19) / 20 + " s"), 96, 64, 0xFFCDC0A5);
        }
        // With no wrong spots the line shows how many are right; otherwise it shows how many are
        // wrong. The colour below follows the same test.
        Component built = menu.wrong() == 0
                ? tr("built", menu.correct())
                : tr("not_built", menu.wrong());
        Ui.text(g, font, built, 12, 78, menu.wrong() == 0 ? 0xFF9BE34A : 0xFFFFB319);
        Ui.text(g, font, tr("charge", menu.metalNeed(), menu.cokeNeed()), 12, 88, 0xFFCDC0A5);
        Ui.text(g, font, tr("tapped", menu.tapped()), 12, 98, 0xFFCDC0A5);
    }
}
