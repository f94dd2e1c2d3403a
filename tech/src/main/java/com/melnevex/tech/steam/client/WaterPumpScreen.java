/*
 * Client screen for the water pump's menu, reading status, found sources, tank level and flow from
 * synced slots, plus slot 4 for the blueprint's setup steps. drawBody smooths the tank value and
 * draws a 3×3 source grid and the tank bar. drawForeground prints the counts, colouring each by
 * whether it meets its threshold. The status is taken from a clamped ordinal, so an out-of-range
 * sync shows the first or last state.
 */
package com.melnevex.tech.steam.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.tech.steam.SteamMenu;
import com.melnevex.tech.steam.WaterPumpBlockEntity;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Water Pump GUI: the pump's status, how many water sources it found below
 * it, and its internal tank. No inventories — water in, water out.
 */
public final class WaterPumpScreen extends UiContainerScreen<SteamMenu> {

    public static final int WIDTH = 220;
    public static final int HEIGHT = 144;

    /**
     * Slot indices for menu.get. blueprint() reads slot 4 directly as the setup progress passed to
     * Blueprints.done.
     */
    private static final int STATUS = 0;
    private static final int SOURCES = 1;
    private static final int WATER = 2;
    private static final int FLOW = 3;

    private final UiValue tank = new UiValue();

    public WaterPumpScreen(SteamMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, WIDTH, HEIGHT, 0xFF5FB8FF);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.pump." + key, args);
    }

    private WaterPumpBlockEntity.Status state() {
        var all = WaterPumpBlockEntity.Status.values();
        return all[Math.clamp(menu.get(STATUS), 0, all.length - 1)];
    }

    @Override
    protected String helpTopic() {
        return "steam";
    }

    @Override
    protected UiBlueprint blueprint() {
        // The pump rate spec is 80 × 10 = 800 mB, and the 4000 mB tank matches the bar and text
        // below. Power draw is listed as 0 W.
        return new UiBlueprint()
                .ports(com.melnevex.core.client.ui.UiBlueprint.Kind.FLUID,
                        com.melnevex.core.machine.PortMode.OUTPUT,
                        UiBlueprint.Face.values())
                .spec(com.melnevex.tech.client.Blueprints.label("pumps"),
                        com.melnevex.core.client.ui.UiUnits.rate(80.0 * 10.0, "mB"))
                .spec(com.melnevex.tech.client.Blueprints.label("needs"),
                        net.minecraft.network.chat.Component.translatable(
                                "gui.melnevex_tech.pump.bp.sources",
                                com.melnevex.tech.steam.WaterPumpBlockEntity.sourcesNeeded()))
                .spec(com.melnevex.tech.client.Blueprints.label("tank"),
                        com.melnevex.core.client.ui.UiUnits.millibuckets(4000.0))
                .spec(com.melnevex.tech.client.Blueprints.label("draw"),
                        com.melnevex.core.client.ui.UiUnits.watts(0.0))
                .step(com.melnevex.tech.client.Blueprints.step("pump", 0),
                        com.melnevex.tech.client.Blueprints.done(menu.get(4), 0))
                .step(com.melnevex.tech.client.Blueprints.step("pump", 1),
                        com.melnevex.tech.client.Blueprints.done(menu.get(4), 1))
                .show(com.melnevex.tech.client.SetupTrace::fromCrosshair)
                .note(com.melnevex.tech.client.Blueprints.note("pump"));
    }

    @Override
    protected UiStatus status() {
        // The switch covers all three states, and only NO_WATER sets the final UiStatus flag.
        return switch (state()) {
            case PUMPING -> new UiStatus(tr("status.pumping"), tr("status.pumping.tip"),
                    0xFF9BE34A, false);
            case NO_WATER -> new UiStatus(tr("status.no_water"), tr("status.no_water.tip"),
                    0xFFFFB319, true);
            case BACKED_UP -> new UiStatus(tr("status.backed_up"),
                    tr("status.backed_up.tip"), 0xFFCDBFA5, false);
        };
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        tank.update(menu.get(WATER));

        // The 3x3 area under the pump: one lit cell per water source found.
        Ui.roundRect(g, 10, 27 + 17, 46, 46, 4, 0xFF231F1B);
        // Cells light in reading order, and the first `sources` cells are lit: 4 sources light the
        // top row and the first cell of the middle row. Nine or more light every cell, and zero
        // lights none.
        final int sources = menu.get(SOURCES);
        for (int i = 0; i < 9; i++) {
            // Cells sit on a 13 px pitch with 11 px squares: i = 5 is column 2, row 1, at (41,
            // 62).
            final int cx = 10 + 5 + (i % 3) * 13;
            final int cy = 27 + 22 + (i / 3) * 13;
            final boolean wet = i < sources;
            // Lit cells get alpha 0.35 plus 0.10 times a pulse whose rate grows by 0.13 per cell,
            // so the cells shimmer out of step.
            Ui.roundRect(g, cx, cy, 11, 11, 2,
                    (wet ? Ui.alpha(0xFF5FB8FF, 0.35f + 0.10f * Ui.pulse(1.8f + i * 0.13f))
                            : 0xFF1A2230));
        }
        // The tank bar sits at y = 80 with the same 4000 mB maximum as the text.
        UiBar.draw(g, 66, 14 + 66, 144, 9, tank, 4000, 0xFF5FB8FF, false, 0f, true, 0f, 0);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        section(g, 10, 34, 46, tr("below"), 0xFF5FB8FF);
        section(g, 66, 34, 144, tr("pumping"), 0xFF5FB8FF);

        // The source count is bright once it reaches sourcesNeeded() and shows in the warning
        // colour below that.
        final int sources = menu.get(SOURCES);
        Ui.text(g, font, tr("sources", sources, com.melnevex.tech.steam.WaterPumpBlockEntity.sourcesNeeded()),
                66, 46, sources >= com.melnevex.tech.steam.WaterPumpBlockEntity.sourcesNeeded()
                        ? 0xFFF1E6D0 : 0xFFFFB319);
        // The flow turns green only when the synced flow is positive.
        Ui.text(g, font, tr("flow", menu.get(FLOW)), 66, 58,
                menu.get(FLOW) > 0 ? 0xFF9BE34A : 0xFFCDBFA5);

        // Internal tank level.
        Ui.text(g, font, tr("tank", menu.get(WATER), 4000), 66, 70, 0xFFA0937D);

        // The hint wraps at 200 px, and only the first four lines are drawn, 10 px apart from y =
        // 98. Any further lines are not drawn, and there is no tooltip fallback.
        final var hint = font.split(tr("hint"), 200);
        for (int i = 0; i < Math.min(4, hint.size()); i++) {
            g.text(font, hint.get(i), 10, 98 + i * 10, 0xFFCDBFA5, false);
        }

        // Hover tooltip for the source grid.
        tip(10, 44, 46, 46, 0xFF5FB8FF, tr("below"), tr("below.tip"));
    }
}
