/*
 * Draws the item or fluid controller screen. menu.fluid() picks the accent colour, help topic,
 * port kind, blueprint note and rate unit, so one class serves both controllers. drawBody paints
 * the energy bar and the card backgrounds. drawForeground then writes text, icons and names over
 * them and lists the routes beneath the card grid until the panel runs out of room.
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
import com.melnevex.tech.logistics.ItemControllerBlockEntity;
import com.melnevex.tech.logistics.ItemControllerMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The item (or fluid) controller screen: power, the endpoints its pipes
 * reach (as cards with their names) and the routes a computer has set
 * between them.
 */
public final class ItemControllerScreen extends UiContainerScreen<ItemControllerMenu> {
    private static final int CARD_W = 66, CARD_H = 20, COLS = 3;

    private final UiValue stored = new UiValue();

    public ItemControllerScreen(ItemControllerMenu menu, Inventory inv, Component title) {
        // The frame colour repeats the choice made in accent(), which cannot be called before
        // super(); the two must be kept the same.
        super(menu, inv, title, 224, 206, menu.fluid() ? 0xFF5FB8FF : 0xFFB78CFF);
    }

    private int accent() {
        return menu.fluid() ? 0xFF5FB8FF : 0xFFB78CFF;
    }

    private Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.controller." + key, args);
    }

    @Override
    protected String helpTopic() {
        return menu.fluid() ? "fluids" : "storage";
    }

    @Override
    protected UiBlueprint blueprint() {
        var all = UiBlueprint.Face.values();
        return new UiBlueprint()
                .ports(menu.fluid() ? UiBlueprint.Kind.FLUID : UiBlueprint.Kind.ITEM, PortMode.BOTH, all)
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .spec(Blueprints.label("endpoints"), Component.literal(Integer.toString(menu.endpointCount())))
                .spec(Blueprints.label("routes"), Component.literal(Integer.toString(menu.routeCount())))
                .spec(Blueprints.label("draw"), UiUnits.watts(menu.watts()))
                .note(Blueprints.note(menu.fluid() ? "fluid_controller" : "item_controller"));
    }

    @Override
    protected UiStatus status() {
        ItemControllerBlockEntity.Status s = menu.status();
        String key = s.name().toLowerCase(Locale.ROOT);
        int color = switch (s) {
            case MOVING -> accent();
            case READY -> 0xFF9BE34A;
            case NO_PIPES, NO_POWER -> 0xFFFFB319;
        };
        return new UiStatus(tr("status." + key), tr("status." + key + ".tip"), color,
                s == ItemControllerBlockEntity.Status.NO_POWER);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my) {
        stored.update(menu.storedJoules());
        int cap = Math.max(1, menu.capacityJoules());
        // Only while unpowered does the bar pulse with a warning strength; every other status
        // gives 0.
        float warn = menu.status() == ItemControllerBlockEntity.Status.NO_POWER ? 0.35F + 0.35F * Ui.pulse(1.4F) : 0F;
        UiBar.draw(g, 12, 46, imageWidth - 24, 7, stored, cap, 0xFF5FB8FF, false, warn, menu.supplied(), 0F, 0);
        List<ItemControllerMenu.Shown> cards = menu.endpoints();
        for (int i = 0; i < cards.size(); i++) {
            // Cards fill rows of COLS from left to right, each taking 70 across and 23 down; card
            // 4 lands at x 80, y 97. drawForeground repeats this formula for icons and names, so
            // the two must change together.
            int x = 10 + (i % COLS) * (CARD_W + 4), y = 74 + (i / COLS) * (CARD_H + 3);
            // Tank endpoints get a different card background from other endpoints.
            Ui.roundRect(g, x, y, CARD_W, CARD_H, 3, cards.get(i).tank() ? 0xFF2A2438 : 0xFF1E1B17);
        }
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mx, int my) {
        section(g, 10, 32, imageWidth - 20, tr("power"), accent());
        Ui.textRight(g, font, tr("moved", menu.moved()), imageWidth - 12, 58, 0xFFCDBFA5, false);
        Ui.text(g, font, tr("draw", String.format(Locale.ROOT, "%.1f", menu.watts())), 12, 58, 0xFFCDBFA5);

        section(g, 10, 62, imageWidth - 20, tr("endpoints", menu.endpointCount()), 0xFFA0937D);
        List<ItemControllerMenu.Shown> cards = menu.endpoints();
        for (int i = 0; i < cards.size(); i++) {
            var c = cards.get(i);
            int x = 10 + (i % COLS) * (CARD_W + 4), y = 74 + (i / COLS) * (CARD_H + 3);
            g.item(c.icon(), x + 2, y + 2);
            Ui.text(g, font, Component.literal(clip(c.name(), CARD_W - 22)), x + 20, y + 6, 0xFFF1E6D0);
        }

        // Routes start below the last card row, with the card count rounded up to whole rows. With
        // 4 cards there are 2 rows, so routesY is 74 + 46 + 4 = 124 and the first route line is at
        // y 138. With no cards, routesY is 78.
        int routesY = 74 + ((cards.size() + COLS - 1) / COLS) * (CARD_H + 3) + 4;
        section(g, 10, routesY, imageWidth - 20, tr("routes", menu.routeCount()), 0xFFA0937D);
        int y = routesY + 14;
        for (ItemControllerMenu.ShownRoute r : menu.routes()) {
            // Drawing stops once y passes imageHeight - 12, which is 194. With 4 cards, six routes
            // fit (y 138 to 193), and any further routes are not drawn.
            if (y > imageHeight - 12) break;
            String unit = menu.fluid() ? " mB/s" : "/s";
            // A route reads from > to, with the filter in brackets only when one is set, then the
            // rate in mB/s for fluids or /s for items.
            String line = r.from() + " > " + r.to() + (r.filter().isEmpty() ? "" : " [" + r.filter() + "]")
                    + "  " + r.perSecond() + unit;
            Ui.text(g, font, Component.literal(clip(line, imageWidth - 24)), 12, y, 0xFFCDBFA5);
            y += 11;
        }
    }

    private String clip(String s, int px) {
        // Text that fits within px is returned unchanged. Otherwise characters are dropped from
        // the end until the text plus .. fits, ending as just .. if nothing fits.
        if (font.width(s) <= px) return s;
        String out = s;
        while (!out.isEmpty() && font.width(out + "..") > px) out = out.substring(0, out.length() - 1);
        return out + "..";
    }
}
