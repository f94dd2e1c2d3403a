/*
 * Draws the workshop menu on the client, reading grid slots 0–14 and result slot 15 to choose the
 * status, slot accents, the wrapped result name and the arrow animation. The repeat button only
 * sends REPEAT_BUTTON through gameMode, and the menu does the refill. The tiers button opens the
 * documentation at the section from nextAge. The ready field is eased toward 1 or 0 each frame in
 * drawBody, and it drives both the arrow and the result outline.
 */
package com.melnevex.tech.workshop.client;

import com.melnevex.core.client.help.DocumentationScreen;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.tech.tier.client.TierFirstsClient;
import com.melnevex.tech.workshop.MachineWorkshopMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Machine Workshop screen: the input grid on a well, an arrow that brightens while a result is
 * ready, the result's name beside it, a status that reads ready / no match / empty, and buttons to
 * repeat the last craft or open the tier documentation.
 */
public final class MachineWorkshopScreen extends UiContainerScreen<MachineWorkshopMenu> {

    public static final int WIDTH = 286;
    public static final int HEIGHT = 230;

    /**
     * These sit one pixel before the menu's first grid slot at 25, 54. The size is 5 columns by 3
     * rows of 18 pixels, giving 90 by 54.
     */
    private static final int GRID_X = 24;
    private static final int GRID_Y = 53;
    private static final int GRID_W = 90;
    private static final int GRID_H = 54;
    /**
     * One pixel before the result slot, which the menu places at 151, 72.
     */
    private static final int RESULT_X = 150;
    private static final int RESULT_Y = 71;
    private static final int NOTE_X = 176;
    private static final int NOTE_Y = 48;
    private static final int NOTE_W = 102;

    /**
     * Animated value from 0 to 1. It eases toward 1 while slot 15 holds an item and back toward 0
     * otherwise.
     */
    private float ready;

    public MachineWorkshopScreen(MachineWorkshopMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, WIDTH, HEIGHT, -12592976);
    }

    /**
     * For example, tr("repeat") looks up "gui.melnevex_tech.workshop.repeat".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.workshop." + key, args);
    }

    private boolean hasResult() {
        // Index 15 is the result slot because the menu adds the 15 grid slots first.
        return menu.getSlot(15).hasItem();
    }

    private boolean hasParts() {
        for (int i = 0; i < 15; i++) {
            if (menu.getSlot(i).hasItem()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void init() {
        super.init();
        // The two buttons are 48 wide. Repeat starts at GRID_X - 5 = 19 and tiers at GRID_X - 1 +
        // 48 = 71, which leaves a 4-pixel gap.
        int half = 48;
        this.addRenderableWidget(new UiButton(
                leftPos + GRID_X - 5,
                topPos + GRID_Y + GRID_H + 8,
                half,
                16,
                tr("repeat"),
                UiButton.Style.SECONDARY,
                () -> -12592976,
                () -> {
                    if (minecraft != null && minecraft.gameMode != null) {
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, MachineWorkshopMenu.REPEAT_BUTTON);
                    }
                }));
        this.addRenderableWidget(new UiButton(
                leftPos + GRID_X - 1 + half,
                topPos + GRID_Y + GRID_H + 8,
                half,
                16,
                tr("tiers"),
                UiButton.Style.SECONDARY,
                () -> -19687,
                () -> {
                    if (minecraft != null) {
                        minecraft.gui.setScreen(new DocumentationScreen(this, "tiers").atSection(nextAge()));
                    }
                }));
    }

    /**
     * The section to open in the tier documentation: one past the highest tier bit the player has
     * reached, capped at 10.
     */
    static int nextAge() {
        // Worked example: reached = 5 (binary 101) has 29 leading zeros, so highest = 3 and the
        // section is 4. With reached = 0 the section is 1, and any bit at position 10 or above
        // gives 10.
        int reached = TierFirstsClient.reached();
        int highest = 32 - Integer.numberOfLeadingZeros(reached);
        return Math.min(highest + 1, 10);
    }

    @Override
    protected String helpTopic() {
        return "workshop";
    }

    @Override
    protected UiStatus status() {
        // A result takes priority, so "no match" shows only when the grid has items but no result.
        if (hasResult()) {
            return new UiStatus(tr("status.ready"), tr("status.ready.tip"), -6560950, false);
        }
        if (hasParts()) {
            return new UiStatus(tr("status.no_match"), tr("status.no_match.tip"), -19687, true);
        }
        return new UiStatus(tr("status.empty"), tr("status.empty.tip"), -3293275, false);
    }

    @Override
    protected int slotAccent(Slot slot) {
        if (slot.index < 15) {
            return -12592976;
        }
        return slot.index == 15 ? -19687 : 0;
    }

    private List<FormattedCharSequence> note() {
        if (!hasResult()) {
            return List.of();
        }
        // The name is wrapped to 92 pixels, and each line later takes 10 pixels.
        return this.font.split(menu.getSlot(15).getItem().getHoverName(), NOTE_W - 10);
    }

    @Override
    protected void drawBackdrop(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Well behind the input grid.
        Ui.well(g, GRID_X - 5, GRID_Y - 5, GRID_W + 10, GRID_H + 10, 5);

        if (!note().isEmpty()) {
            // The box height follows the line count; two lines give 2 * 10 + 8 = 28.
            Ui.roundRect(g, NOTE_X, NOTE_Y, NOTE_W, note().size() * 10 + 8, 5, 0xFF231F1B);
        }
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Arrow between grid and result brightens while a result is ready.
        ready = Ui.approach(ready, hasResult() ? 1f : 0f, 5f, dt);
        for (int i = 0; i < 3; i++) {
            float x = GRID_X + GRID_W + 10 + i * 7;
            float y = GRID_Y + GRID_H / 2f - 1f;
            // Each chevron's phase lags the one before by 0.9, so the three pulse one after
            // another. The mix factor runs from 0.45 to 1.0 times ready.
            float wave = 0.5f + 0.5f * (float) Math.sin(Ui.seconds() * 4f - i * 0.9);
            int color = Ui.mix(-15856630, -19687, ready * (0.45f + 0.55f * wave));
            // Four 2-pixel blocks form a ">" chevron 4 pixels wide and 8 tall.
            Ui.fillF(g, x, y - 4f, x + 2, y - 2f, color);
            Ui.fillF(g, x + 2, y - 2f, x + 4, y, color);
            Ui.fillF(g, x + 2, y, x + 4, y + 2f, color);
            Ui.fillF(g, x, y + 2f, x + 2, y + 4f, color);
        }

        // Pulsing outline around the result slot once a result is ready.
        if (ready > 0.02f) {
            // The 22-pixel outline starts 3 pixels before the result slot at 151, 72, so it frames
            // the 16-pixel item.
            Ui.roundOutline(g, 148, 69, 22, 22, 1, Ui.alpha(-19687, ready * (0.6f + 0.4f * Ui.pulse(1.6f))));
        }
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        section(g, GRID_X - 5, GRID_Y - 19, GRID_W + 10, tr("surface"), -12592976);
        section(g, RESULT_X - 26, GRID_Y - 19, NOTE_W + 26 + 24, tr("result"), -19687);
        List<FormattedCharSequence> note = note();
        for (int i = 0; i < note.size(); i++) {
            g.text(this.font, note.get(i), NOTE_X + 5, NOTE_Y + 5 + i * 10, 0xFFF1E6D0, false);
        }
        // HEIGHT - 94 = 136 puts this header above the inventory slots, which the menu places at
        // 62, 148.
        section(g, 62, HEIGHT - 94, 162, Component.translatable("container.inventory"), -6253699);

        tip(GRID_X - 5, GRID_Y - 5, GRID_W + 10, GRID_H + 10, -12592976, tr("surface"), tr("surface.tip"));
        tip(RESULT_X - 28, RESULT_Y - 2, 26, 22, -19687, tr("result"), tr("result.tip"));
        int half = 48;
        // These use the same offsets as the buttons in init, but without leftPos and topPos.
        tip(GRID_X - 5, GRID_Y + GRID_H + 8, half, 16, -12592976, tr("repeat"), tr("repeat.tip"));
        tip(GRID_X - 1 + half, GRID_Y + GRID_H + 8, half, 16, -19687, tr("tiers"), tr("tiers.tip"));
    }
}
