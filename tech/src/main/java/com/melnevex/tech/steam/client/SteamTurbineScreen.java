/*
 * Client screen for the steam turbine's menu, built entirely from values synced into the menu and
 * read by index through menu.get. status() and blueprint() turn those values into the status badge
 * and the spec panel. drawBody feeds the steam, store and output values into UiValue smoothers,
 * then draws the rotor and two bars, and drawForeground prints text from those smoothers' shown
 * fields. The rotor's angle and eased spin live in fields, so the animation carries over from
 * frame to frame. While the turbine runs under a cable limit, the cable-limit message takes over
 * both the status badge and the footer.
 */
package com.melnevex.tech.steam.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.tech.steam.SteamMenu;
import com.melnevex.tech.steam.SteamTurbineBlockEntity;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Steam Turbine GUI: big animated rotor (spin eased on the synced spin-up %
 * so it accelerates and coasts), a live output readout, the steam intake and
 * the internal power store. No inventory slots — steam in, electricity out.
 */
public final class SteamTurbineScreen extends UiContainerScreen<SteamMenu> {

    public static final int WIDTH = 224;
    public static final int HEIGHT = 160;

    /**
     * Slot indices for menu.get, one per synced value; every read below goes through one of these
     * constants.
     */
    private static final int STATUS = 0;
    /**
     * Output is synced in tenths of a watt and divided by 10 wherever it is shown, so 1235 reads
     * as 123.5 W.
     */
    private static final int DECIWATTS = 1;
    private static final int STORED_J = 2;
    private static final int CAPACITY_J = 3;
    private static final int STEAM = 4;
    private static final int USED = 5;
    private static final int SPIN = 6;
    private static final int SETUP = 7;
    private static final int CABLE_LIMIT = 8;

    /**
     * Rotor centre and radius in screen-local pixels: the blade dots reach at most 6 + 5 × 3.6 =
     * 24, inside the ring drawn from R + 1 to R + 3 (27 to 29) and the backing disk of radius 30.
     */
    private static final int CX = 40, CY = 80;
    private static final int R = 26;

    private static final int RIGHT_X = 82;
    private static final int RIGHT_W = 132;

    private final UiValue steam = new UiValue();
    private final UiValue stored = new UiValue();
    private final UiValue watts = new UiValue();

    /**
     * angle grows without wrapping and is used only through cos and sin. spin is the eased
     * fraction of SPIN / 100, so a synced 100 eases toward 1.0.
     */
    private float angle;
    private float spin;

    public SteamTurbineScreen(SteamMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, WIDTH, HEIGHT, 0xFFB4C2CE);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.turbine." + key, args);
    }

    private SteamTurbineBlockEntity.Status state() {
        var all = SteamTurbineBlockEntity.Status.values();
        // Clamping the synced ordinal means an out-of-range value shows the first or last status
        // instead of throwing ArrayIndexOutOfBoundsException.
        return all[Math.clamp(menu.get(STATUS), 0, all.length - 1)];
    }

    @Override
    protected String helpTopic() {
        return "steam";
    }

    @Override
    protected UiBlueprint blueprint() {
        final UiBlueprint.Face[] all = UiBlueprint.Face.values();
        // The same 240 W ceiling is printed by the "max" readout in drawForeground, which passes
        // the literal 240.
        final double maxW = 240.0;
        return new UiBlueprint()
                .ports(com.melnevex.core.client.ui.UiBlueprint.Kind.FLUID,
                        com.melnevex.core.machine.PortMode.INPUT, all)
                .ports(com.melnevex.core.client.ui.UiBlueprint.Kind.POWER,
                        com.melnevex.core.machine.PortMode.OUTPUT, all)
                .spec(com.melnevex.tech.client.Blueprints.label("max_output"),
                        com.melnevex.core.client.ui.UiUnits.watts(maxW))
                .spec(com.melnevex.tech.client.Blueprints.label("voltage"),
                        com.melnevex.core.client.ui.UiUnits.volts(24.0))
                .spec(com.melnevex.tech.client.Blueprints.label("steam"),
                        com.melnevex.core.client.ui.UiUnits.rate(600.0, "mB"))
                .spec(com.melnevex.tech.client.Blueprints.label("per_bucket"),
                        com.melnevex.core.client.ui.UiUnits.joules(400.0))
                .spec(com.melnevex.tech.client.Blueprints.label("store"),
                        com.melnevex.core.client.ui.UiUnits.joules(menu.get(CAPACITY_J)))
                // The gauge is what the turbine is producing right now.
                .spec(com.melnevex.tech.client.Blueprints.label("output_now"),
                        com.melnevex.core.client.ui.UiUnits.watts(menu.get(DECIWATTS) / 10.0),
                        0xFF9BE34A)
                .step(com.melnevex.tech.client.Blueprints.step("turbine", 0),
                        com.melnevex.tech.client.Blueprints.done(menu.get(SETUP), 0))
                .step(com.melnevex.tech.client.Blueprints.step("turbine", 1),
                        com.melnevex.tech.client.Blueprints.done(menu.get(SETUP), 1))
                .show(com.melnevex.tech.client.SetupTrace::fromCrosshair)
                .note(com.melnevex.tech.client.Blueprints.note("turbine"));
    }

    /** The synced cable limit while running, else 0. */
    private int cableLimit() {
        // A synced limit counts only in RUNNING, so a leftover value does not override the idle or
        // no-steam states.
        return state() == SteamTurbineBlockEntity.Status.RUNNING ? menu.get(CABLE_LIMIT) : 0;
    }

    @Override
    protected UiStatus status() {
        // The cable-limit badge takes priority over the state switch whenever cableLimit() is
        // positive.
        if (cableLimit() > 0) {
            return com.melnevex.tech.electricity.client.CoalGeneratorScreen.cableLimitStatus(cableLimit());
        }
        // The switch covers all four statuses, and only NO_STEAM passes true as the last UiStatus
        // argument.
        return switch (state()) {
            case RUNNING -> new UiStatus(tr("status.running"), tr("status.running.tip"),
                    0xFF9BE34A, false);
            case IDLE -> new UiStatus(tr("status.idle"),
                    tr("status.idle.tip"), 0xFFCDBFA5, false);
            case NO_STEAM -> new UiStatus(tr("status.no_steam"), tr("status.no_steam.tip"),
                    0xFFFFB319, true);
            case WAITING -> new UiStatus(tr("status.waiting"), tr("status.waiting.tip"),
                    0xFF5FB8FF, false);
        };
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        steam.update(menu.get(STEAM));
        stored.update(menu.get(STORED_J));
        watts.update(menu.get(DECIWATTS) / 10f);

        // The rotor eases toward the synced spin-up %, so the wheel visibly
        // winds up and coasts down instead of jumping.
        spin = Ui.approach(spin, menu.get(SPIN) / 100f, 1.2f, dt);
        // At full spin the angle advances 14 radians per unit of dt; at a synced 50 % it eases
        // toward 7.
        angle += spin * dt * 14f;

        // Rotor drum: a rim and eight curved blades, each drawn as a chain of
        // shrinking dots.
        Ui.disk(g, CX, CY, R + 4, 0xFF231F1B);
        Ui.ring(g, CX, CY, R + 1, R + 3, 0xFF0E0C0A);
        // Eight blades spaced π/4 apart, 45 degrees each.
        for (int b = 0; b < 8; b++) {
            final double a = angle + b * Math.PI / 4;
            // Each blade is six dots stepping outward 3.6 px from radius 6 while shifting 0.09 rad
            // further per dot, which curves the blade. The dots shrink from 1.6 to 1.0 and blend
            // toward the lighter colour up to a 5/6 mix.
            for (int k = 0; k < 6; k++) {
                final float r = 6 + k * 3.6f;
                final double twist = a + k * 0.09;
                Ui.disk(g, CX + (float) Math.cos(twist) * r,
                        CY + (float) Math.sin(twist) * r, 1.6f - k * 0.12f,
                        Ui.mix(0xFFB4C2CE, 0xFFF1E6D0, k / 6f));
            }
        }
        // The hub is drawn after the blades so it covers their inner ends.
        Ui.disk(g, CX, CY, 5, 0xFF5A5046);
        Ui.disk(g, CX, CY, 2, 0xFF15130F);

        // Steam intake, pulsing when starved, then the internal power store.
        UiBar.draw(g, RIGHT_X, 27 + 49, RIGHT_W, 9, steam, 4000, 0xFFB4C2CE, false,
                state() == SteamTurbineBlockEntity.Status.NO_STEAM
                        ? 0.35f + 0.35f * Ui.pulse(1.4f) : 0f, true, 0f, 0);
        // Math.max(1, …) keeps the bar's maximum at least 1 even when the synced capacity is 0.
        UiBar.draw(g, RIGHT_X, 27 + 73, RIGHT_W, 9, stored,
                Math.max(1, menu.get(CAPACITY_J)), 0xFF5FB8FF, false, 0f, false, 0f, 0);
    }

    /**
     * Each label row sits 10 px above its bar: steam at 27 + 39 over the bar at 27 + 49, and store
     * at 27 + 63 over 27 + 73.
     */
    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Right column: live output, steam use and the internal store.
        section(g, RIGHT_X, 34, RIGHT_W, tr("output"), 0xFFB4C2CE);
        // Locale.ROOT fixes the decimal point as a dot whatever the client locale, with one
        // decimal place.
        final var w = Component.translatable("gui.melnevex_tech.unit.watts",
                String.format(Locale.ROOT, "%.1f", watts.shown));
        // The 0.05 W threshold matches the point where the one-decimal text starts showing a
        // nonzero value, so the text brightens only when it shows output.
        Ui.textScaled(g, font, w, RIGHT_X, 45, 1.5f,
                watts.shown > 0.05f ? 0xFFF1E6D0 : 0xFFCDBFA5, false);
        Ui.textRight(g, font, tr("max", 240),
                RIGHT_X + RIGHT_W, 48, 0xFFA0937D, false);
        Ui.text(g, font, tr("steam"), RIGHT_X, 27 + 39, 0xFFCDBFA5);
        Ui.textRight(g, font, tr("uses", menu.get(USED)),
                RIGHT_X + RIGHT_W, 27 + 39,
                menu.get(USED) > 0 ? 0xFF9BE34A : 0xFFA0937D, false);
        Ui.text(g, font, tr("store"), RIGHT_X, 27 + 63, 0xFFCDBFA5);
        // The stored figure uses the smoothed value rounded to whole joules, while the capacity is
        // the raw synced value.
        Ui.textRight(g, font, Component.translatable("gui.melnevex_tech.generator.stored_of",
                        Math.round(stored.shown), menu.get(CAPACITY_J)),
                RIGHT_X + RIGHT_W, 27 + 63, 0xFFA0937D, false);

        // Footer: how it works, or the cable-limit detail instead.
        final boolean limited = cableLimit() > 0;
        // When limited, the cable-limit detail replaces the usage hint and is drawn in the warning
        // colour.
        final var shownHint = limited ? com.melnevex.tech.electricity.client
                .CoalGeneratorScreen.cableLimitDetail(cableLimit()) : tr("hint");
        // The text wraps at 204 px and up to four lines are drawn 9 px apart from y = 120. If it
        // runs longer, a tooltip over the footer holds the full text.
        final var hint = font.split(shownHint, 204);
        for (int i = 0; i < Math.min(4, hint.size()); i++) {
            g.text(font, hint.get(i), 10, 120 + i * 9,
                    limited ? 0xFFFFB319 : 0xFFCDBFA5, false);
        }
        if (hint.size() > 4) {
            tip(8, 118, 208, 38, limited ? 0xFFFFB319 : 0xFFB4C2CE, title, shownHint);
        }

        // Hover tooltips.
        tip(10, 50, 60, 60, 0xFFB4C2CE, tr("rotor"), tr("rotor.tip"));
        // These two hover areas cover each label row together with the bar beneath it, for example
        // 64 to 86 over the steam text at 66 and its bar at 76.
        tip(82, 64, 132, 22, 0xFFB4C2CE, tr("steam"), tr("steam.tip"));
        tip(82, 88, 132, 22, 0xFF5FB8FF, tr("store"), tr("store.tip"));
    }
}
