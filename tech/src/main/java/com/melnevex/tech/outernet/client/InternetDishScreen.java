/*
 * Shows the dish's state from the menu's numbered data slots, which are read fresh on every call.
 * status() chooses the header from slot 1, then from slot 3. drawBody eases two animation factors
 * toward targets taken from slots 0 and 3, then paints the antenna and the rising rings.
 * drawForeground lays out the request ledger, today's transfer and up to six served hosts, each
 * area with a tooltip. glow and busy are the only values carried from frame to frame.
 */
package com.melnevex.tech.outernet.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.outernet.InternetDishMenu;
import com.melnevex.tech.outernet.web.WebLimits;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Internet Dish's screen: its power state, request counts, the day's transfer and the sites it has served.
 * Menu data: 0 online, 1 status (1 no power, 2 off), 2 waiting, 3 fetching, 4 ready, 5 failed.
 */
public final class InternetDishScreen extends UiContainerScreen<InternetDishMenu> {

    public static final int WIDTH = 236;
    public static final int HEIGHT = 180;

    /**
     * The well spans x 10..94 and y 40..102, and the antenna is drawn inside it.
     */
    private static final int WELL_X = 10;
    private static final int WELL_Y = 40;
    private static final int WELL_W = 84;
    private static final int WELL_H = 62;

    private static final int RIGHT_X = 104;
    private static final int RIGHT_W = 122;
    /**
     * Ledger rows are 12 pixels apart from ROW_Y. Row index 4 (y 42 + 48 = 90) holds today's
     * transfer below the four request counts.
     */
    private static final int ROW = 12;
    private static final int ROW_Y = 42;

    /**
     * Starts the sites section at y 110, eight pixels below the bottom of the well at 102.
     */
    private static final int SITES_Y = 110;

    /** 0..1 glow of the antenna, and a 0..1 busy factor for the rings rising from the dish. */
    private float glow;
    private float busy;

    public InternetDishScreen(InternetDishMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, WIDTH, HEIGHT, 0xFF5FB8FF);
    }

    /**
     * Every key is prefixed, so tr("status.off") resolves "gui.melnevex_tech.dish.status.off".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.dish." + key, args);
    }

    @Override
    protected String helpTopic() {
        return "network";
    }

    private boolean online() {
        // Any nonzero value in slot 0 counts as online.
        return menu.get(0) != 0;
    }

    @Override
    protected UiBlueprint blueprint() {
        return new UiBlueprint()
            .port(UiBlueprint.Face.BOTTOM, UiBlueprint.Kind.POWER, PortMode.INPUT)
            .ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.FRONT, UiBlueprint.Face.BACK,
                UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT)
            .spec(Blueprints.label("draw_idle"), UiUnits.watts(2.0))
            .spec(Blueprints.label("draw"), UiUnits.watts(8.0), 0xFF9BE34A)
            .spec(Blueprints.label("store"), UiUnits.joules(40.0))
            .note(Blueprints.note("dish"));
    }

    @Override
    protected UiStatus status() {
        // Slot 1 values 1 and 2 win over everything else. Any other value is treated as online,
        // and a positive fetch count in slot 3 turns that into the fetching status, with the count
        // passed to its tooltip.
        return switch (menu.get(1)) {
            case 1 -> new UiStatus(tr("status.no_power"),
                tr("status.no_power.tip"), 0xFFFF4D4D, true);
            case 2 -> new UiStatus(tr("status.off"),
                tr("status.off.tip"), 0xFFCDBFA5, false);
            default -> {
                if (menu.get(3) > 0) {
                    yield new UiStatus(tr("status.fetching"),
                        tr("status.fetching.tip", menu.get(3)), 0xFF9BE34A, false);
                }
                yield new UiStatus(tr("status.online"), tr("status.online.tip"), 0xFF5FB8FF, false);
            }
        };
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        boolean online = online();
        boolean busyNow = online && menu.get(3) > 0;
        // busy targets 1 only while the dish is online and slot 3 is positive, so the rings fade
        // out on power loss even if the fetch count stays above zero.
        glow = Ui.approach(glow, online ? 1f : 0f, 2.5f, dt);
        busy = Ui.approach(busy, busyNow ? 1f : 0f, 3f, dt);

        Ui.well(g, WELL_X, WELL_Y, WELL_W, WELL_H, 2);

        float cx = 60f;
        float cy = 56f;
        // The boom's base sits 11.7 pixels left of and below the feed, at (48.3, 67.7). The mast
        // then runs from there down to the base plate at y 94.
        float bx = cx - 11.7f;
        float by = cy + 11.7f;

        // The antenna: a dish of arcs on a mast and a dotted boom, brightening as the dish comes online.
        int steel = Ui.mix(0xFF5A5046, 0xFFB4C2CE, glow);
        g.fill(36, 94, 62, 98, 0xFF5A5046);
        g.fill((int) bx - 1, (int) by, (int) bx + 2, 94, steel);
        // Places 11 dots at twelfths of the way from base to feed, leaving out both ends. For
        // example, i = 6 lands at (54.15, 61.85).
        for (int i = 1; i < 12; i++) {
            Ui.disk(g, bx + (cx - bx) * i / 12f, by + (cy - by) * i / 12f, 0.8f, steel);
        }
        Ui.arc(g, cx, cy, 15f, 18f, Math.toRadians(75), Math.toRadians(195), steel);
        Ui.arc(g, cx, cy, 14f, 15f, Math.toRadians(80), Math.toRadians(190),
            Ui.alpha(0xFFF1E6D0, 0.25f + 0.2f * glow));

        // Slot 1 = 1 (no power) forces a red feed whatever the glow.
        int feed = menu.get(1) == 1
            ? 0xFFFF4D4D : Ui.mix(0xFF3A342C, 0xFF5FB8FF, glow);
        Ui.disk(g, cx, cy, 2.2f, feed);

        // While the dish is fetching, rings rise from it.
        if (busy > 0.01f) {
            // Draws two rings half a cycle apart. Each cycle lasts 1.25 s because the time is
            // scaled by 0.8. The radius grows from 5 to 27, and the alpha falls with (1 - tEase).
            // At tEase 0.5, for example, r is 16 and alpha is busy * 0.4.
            for (int k = 0; k < 2; k++) {
                float tEase = ((Ui.seconds() * 0.8f + k * 0.5f) % 1f);
                float r = 5f + tEase * 22f;
                Ui.arc(g, cx, cy, r, r + 1.3f, Math.toRadians(-80), Math.toRadians(-10),
                    Ui.alpha(0xFF9BE34A, busy * 0.8f * (1f - tEase)));
            }
        }
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        section(g, WELL_X, WELL_Y - 10, WELL_W, tr("dish"), 0xFF5FB8FF);
        section(g, RIGHT_X, WELL_Y - 10, RIGHT_W, tr("requests"), 0xFF5FB8FF);

        // The request ledger.
        int right = RIGHT_X + RIGHT_W;
        row(g, 0, "fetching", menu.get(3), 0xFF9BE34A);
        row(g, 1, "waiting", menu.get(2), 0xFFFFB319);
        row(g, 2, "ready", menu.get(4), 0xFF5FB8FF);
        row(g, 3, "failed", menu.get(5), 0xFFFF4D4D);

        // Bandwidth: the day's transfer.
        Ui.text(g, font, tr("today"), RIGHT_X, ROW_Y + ROW * 4 + 2, 0xFFCDBFA5);
        // The value is multiplied by 1024 because WebLimits.size takes bytes. kb is a long, so the
        // product does not overflow int.
        long kb = menu.kilobytesToday();
        Ui.textRight(g, font, Component.literal(WebLimits.size(kb * 1024)), right,
            ROW_Y + ROW * 4 + 2, kb > 0 ? 0xFFF1E6D0 : 0xFFA0937D, false);
        tip(RIGHT_X, ROW_Y + ROW * 4, RIGHT_W, ROW, 0xFF5FB8FF, tr("today"), tr("today.tip"));

        // The sites this dish has served, by host.
        section(g, WELL_X, SITES_Y, WELL_W + 132, tr("sites"), 0xFF5FB8FF);
        List<String> sites = menu.hosts();
        if (sites.isEmpty()) {
            Ui.text(g, font, tr("sites.none"), WELL_X, SITES_Y + 12, 0xFFA0937D);
        } else {
            // The two columns are (84 + 132 - 8) / 2 = 104 wide with an 8-pixel gap, so the second
            // column starts at x 122.
            int colW = (WELL_W + 132 - 8) / 2;
            // Shows at most six hosts, two per row with rows 10 apart. For example, i = 5 lands at
            // (122, 142), and the first host is drawn brighter.
            for (int i = 0; i < Math.min(sites.size(), 6); i++) {
                int x = WELL_X + (i % 2) * (colW + 8);
                int y = SITES_Y + 12 + (i / 2) * 10;
                Ui.ticker(g, font, sites.get(i), x, y, colW, i == 0 ? 0xFFF1E6D0 : 0xFFCDBFA5);
            }
        }
        // The 40-pixel height covers y 110..150, enough for the header and the three host rows.
        tip(WELL_X, SITES_Y, WELL_W + 132, 40, 0xFF5FB8FF, tr("sites"), tr("sites.tip"));

        tip(WELL_X, WELL_Y, WELL_W, WELL_H, 0xFF5FB8FF, tr("dish"), tr("dish.tip"));

        Ui.text(g, font, tr("how"), WELL_X, SITES_Y + 56, 0xFF5FB8FF);
        tip(WELL_X, SITES_Y + 54, WELL_W + 132, ROW, 0xFF5FB8FF, tr("how"), tr("how.tip"));
    }

    private void row(GuiGraphicsExtractor g, int i, String key, int value, int color) {
        // A count of zero is drawn grey, and a positive count is drawn in the row's colour.
        int y = ROW_Y + i * ROW;
        Ui.text(g, font, tr(key), RIGHT_X, y + 2, 0xFFCDBFA5);
        Ui.textRight(g, font, Component.literal(Integer.toString(value)), RIGHT_X + RIGHT_W,
            y + 2, value > 0 ? color : 0xFFA0937D, false);
        tip(RIGHT_X, y, RIGHT_W, ROW, color, tr(key), tr(key + ".tip"));
    }
}
