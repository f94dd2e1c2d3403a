/*
 * Draws the item tank's screen from the menu's used count, capacity, block count, kind count,
 * power draw, online state and entry list. drawBody feeds the used count into fill and paints the
 * bar and a fixed 9x3 grid of empty slot frames. drawForeground then fills that grid with the
 * first 27 entries, each with an icon, a shortened count and a hover tooltip. It also writes a
 * header count of the kinds left over and dims the grid when the tank is offline. Both passes
 * locate cells from the same GRID and COLS constants, so frames and icons stay aligned.
 */
package com.melnevex.tech.logistics.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiSlot;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.logistics.ItemTankMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Item Tank screen: a fill bar with amount and power draw, and a 9x3 grid showing up to
 * 27 stored kinds with their counts, plus a header count of any further kinds.
 */
public final class ItemTankScreen extends UiContainerScreen<ItemTankMenu> {

    /**
     * Top-left pixel of the first grid cell; every cell is 18 pixels square.
     */
    private static final int GRID_X = 31;
    private static final int GRID_Y = 96;
    private static final int COLS = 9;
    private static final int ROWS = 3;

    private final UiValue fill = new UiValue();

    public ItemTankScreen(ItemTankMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 224, 178, 0xFFB78CFF);
    }

    @Override
    protected String helpTopic() {
        return "storage";
    }

    @Override
    protected UiBlueprint blueprint() {
        var all = UiBlueprint.Face.values();
        int per = menu.blocks() > 0 ? menu.capacity() / menu.blocks() : 16;
        return new UiBlueprint()
                .ports(UiBlueprint.Kind.ITEM, PortMode.BOTH, all)
                .ports(UiBlueprint.Kind.POWER, PortMode.INPUT, all)
                .spec(Blueprints.label("blocks"), Component.literal(Integer.toString(menu.blocks())))
                .spec(Blueprints.label("per_block"), UiUnits.count(per, "items"))
                .spec(Blueprints.label("holds"), UiUnits.count(menu.capacity(), "items"))
                .spec(Blueprints.label("kinds"), Component.literal(Integer.toString(menu.kinds())))
                .spec(Blueprints.label("draw"), UiUnits.watts(menu.watts()))
                .note(Blueprints.note("item_tank"));
    }

    @Override
    protected UiStatus status() {
        return menu.online()
                ? new UiStatus(tr("status.online"), tr("status.online.tip"), 0xFF9BE34A, false)
                : new UiStatus(tr("status.offline"), tr("status.offline.tip"), 0xFFFF4D4D, true);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.tank." + key, args);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my) {
        fill.update(menu.used());
        int cap = Math.max(1, menu.capacity());
        // The bar pulses only when used reaches capacity, at 0.30 plus 0.30 times the pulse value;
        // otherwise it gets 0.
        float nearlyFull = menu.used() >= cap ? 0.30F + 0.30F * Ui.pulse(1.6F) : 0F;
        UiBar.draw(g, 12, 50, imageWidth - 24, 11,
                fill, cap, 0xFFB78CFF, false, nearlyFull, false, 16F, 0);

        // One slot frame per grid cell.
        for (int i = 0; i < ROWS * COLS; i++) {
            // Cell i sits in column i % COLS and row i / COLS, and the -1 places the frame around
            // the 16-pixel item. For example, i = 10 gives column 1, row 1, so the frame goes at
            // (48, 113).
            UiSlot.draw(g, GRID_X + (i % COLS) * 18 - 1,
                    GRID_Y + (i / COLS) * 18 - 1, 0);
        }
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mx, int my) {
        section(g, 10, 34, imageWidth - 20, tr("stored"), 0xFFB78CFF);
        Component used = tr("used", Math.round(fill.shown), menu.capacity());
        UiBar.label(g, font, used, imageWidth / 2, 52, 0xFFF1E6D0);
        Ui.text(g, font, tr("blocks", menu.blocks()), 12, 66, 0xFFCDBFA5);
        Ui.textRight(g, font, tr("draw", String.format(Locale.ROOT, "%.2f", menu.watts())),
                imageWidth - 12, 66, 0xFFCDBFA5, false);
        tip(10, 32, imageWidth - 20, 46, 0xFFB78CFF, tr("stored"), tr("stored.tip"));

        var entries = menu.entries();
        // Kinds beyond the grid are counted in the section header, shown only when there are any.
        int more = menu.kinds() - Math.min(entries.size(), ROWS * COLS);
        // more counts every kind not drawn, for example 30 kinds with 27 shown gives 3. The header
        // narrows by the label width plus 6 pixels only when the list is non-empty and more is
        // positive.
        int moreW = entries.isEmpty() || more <= 0
                ? 0 : font.width(tr("more", more)) + 6;
        section(g, 10, 80, imageWidth - 20 - moreW, tr("contents"), 0xFFA0937D);
        if (moreW > 0) {
            Ui.textRight(g, font, tr("more", more), imageWidth - 10, 80, 0xFFA0937D, false);
        }

        // Only the first ROWS * COLS entries are drawn; the rest are counted in the header label.
        for (int i = 0; i < Math.min(entries.size(), ROWS * COLS); i++) {
            var e = entries.get(i);
            int x = GRID_X + (i % COLS) * 18;
            int y = GRID_Y + (i / COLS) * 18;
            g.item(e.item(), x, y);

            Component count = Component.literal(shortCount(e.count()));
            // The count moves to a later layer so it draws over the item icon.
            g.nextStratum();
            // The count is right-aligned to x + 17, the cell's right edge, whatever its width.
            Ui.textOutlined(g, font, count, x + 17 - font.width(count), y + 9, 0xFFF1E6D0, 0xFF0E0C0A);

            tip(x - 1, y - 1, 18, 18, 0xFFB78CFF,
                    e.item().getHoverName(), tr("count", e.count()));
        }

        // An offline tank dims its grid.
        if (!menu.online()) {
            g.nextStratum();
            // The translucent overlay spans 18 * 9 + 2 = 164 by 56 pixels, starting 2 pixels
            // outside the grid's top-left corner.
            Ui.roundRect(g, GRID_X - 2, GRID_Y - 2, 18 * COLS + 2, 18 * ROWS + 2, 3, 0x88060810);
        }
        if (entries.isEmpty()) {
            // The empty message is centred in a 154-pixel wrap width, starting on the grid's
            // second row.
            wrapped(g, tr("empty"), GRID_Y + 18, 154, 0xFFCDBFA5);
        }

        wrapped(g, tr("hint"), imageHeight - 24, imageWidth - 24, 0xFFA0937D);
    }

    /**
     * Each wrapped line is centred on the screen on its own, with a 10-pixel line step.
     */
    private void wrapped(GuiGraphicsExtractor g, Component text, int y, int width, int color) {
        var lines = font.split(text, width);
        for (int i = 0; i < lines.size(); i++) {
            g.text(font, lines.get(i), imageWidth / 2 - font.width(lines.get(i)) / 2, y + i * 10, color, false);
        }
    }

    /**
     * The count is shortened to fit a cell: 999 stays "999" and 1500 becomes "1.5k". From 10000 up
     * the value is truncated by integer division, so 12345 becomes "12k".
     */
    private static String shortCount(int n) {
        if (n < 1000) return Integer.toString(n);
        if (n < 10000) return String.format(Locale.ROOT, "%.1fk", n / 1000F);
        return (n / 1000) + "k";
    }
}
