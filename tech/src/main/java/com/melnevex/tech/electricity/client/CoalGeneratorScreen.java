/*
 * Draws the coal generator's container screen from values the menu syncs: fuel ticks, millivolts,
 * milliamps, stored and capacity joules, the burning flag and a cable current limit. drawBody
 * feeds the smoothed UiValue trackers and an eased load fraction, then paints the flow links, fuel
 * ring, output dial, joule bar and sparks in that order. drawForeground adds titles, readouts, ETA
 * lines and hover tips, reading watts.shown, stored.shown and load as drawBody last set them.
 * status() and blueprint() build the state badge and the spec sheet from the same synced values.
 * The static cableLimitStatus and cableLimitDetail are public and use no instance state.
 */
package com.melnevex.tech.electricity.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electricity.CoalGeneratorMenu;
import com.melnevex.tech.electricity.WireGauge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Generator screen: coal-cell readout, the output dial, and the joule
 * store, with animated links showing where the energy flows.
 */
public final class CoalGeneratorScreen extends UiContainerScreen<CoalGeneratorMenu> {

    // Column titles, in step with the values below.
    private static final int COL_Y = 34;

    // Coal cell centre, left column.
    private static final float FUEL_CX = 36f;
    private static final float FUEL_CY = 62f;

    // Output dial centre and radii.
    private static final float DIAL_CX = 112f;
    private static final float DIAL_CY = 78f;
    /**
     * Inner and outer dial radii; fuelRing also derives its track from DIAL_R0, giving radii 12.5
     * and 15.
     */
    private static final float DIAL_R0 = 21f;
    private static final float DIAL_R1 = 25f;

    // Joule store: a horizontal tank at the right.
    private static final int STORE_X = 160;
    /**
     * Labels are centred on STORE_X + STORE_W / 2, which is 187.
     */
    private static final int STORE_W = 54;

    /** Watt output at which the dial reads full. */
    private static final float MAX_WATTS = 96f;

    /**
     * Smoothed display values; the drawing code reads their shown field rather than the raw menu
     * numbers.
     */
    private final UiValue burn = new UiValue();
    private final UiValue stored = new UiValue();
    private final UiValue watts = new UiValue();
    /**
     * Live spark particles; only sparks() adds or removes them.
     */
    private final List<Spark> sparks = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Fractional spark count carried between frames, so the spawn rate follows elapsed time rather
     * than frame rate.
     */
    private float sparkDebt;
    /**
     * Eased dial fill in 0..1, kept across frames so the arc glides toward its target.
     */
    private float load;

    public CoalGeneratorScreen(CoalGeneratorMenu menu, Inventory inv, Component title) {
        // Passes the 224 by 196 image size and the orange accent colour to the base screen.
        super(menu, inv, title, 224, 196, 0xFFFF6B2C);
    }

    /** Output power in watts from the synced millivolts and milliamps. */
    private float outputWatts() {
        // Millivolts times milliamps is microwatts, so dividing by one million gives watts: 24000
        // × 4000 / 1e6 = 96 W. The cast keeps the multiply in float.
        return menu.millivolts() * (float) menu.milliamps() / 1_000_000f;
    }

    private boolean supplying() {
        // True whenever current flows out, whether it comes from burning or from the store.
        return menu.milliamps() > 0;
    }

    /** Ticks of fuel left: the current burn plus every coal in the slot. */
    private long fuelTicksLeft() {
        // Adds the current burn's remaining ticks to per-item ticks times stack count. The long
        // cast widens the product. With 200 ticks left and three coal at, say, 1600 each, the
        // total is 5000.
        ItemStack stack = menu.fuelStack();
        return menu.fuel()
                + (long) CoalGeneratorBlockEntity.fuelTicks(stack) * stack.getCount();
    }

    @Override
    protected String helpTopic() {
        return "power";
    }

    @Override
    protected UiBlueprint blueprint() {
        var all = UiBlueprint.Face.values();
        // Per-coal ticks are read from a fresh coal stack, so the spec follows the block entity's
        // own table.
        int perCoal = CoalGeneratorBlockEntity.fuelTicks(new ItemStack(Items.COAL));
        // The per_coal spec is 96 W times perCoal ticks divided by 20 ticks per second; 1600 ticks
        // would give 80 s and 7680 J. The current spec reads the live milliamps.
        return new UiBlueprint()
                .ports(UiBlueprint.Kind.POWER,
                        PortMode.OUTPUT, all)
                .ports(UiBlueprint.Kind.ITEM,
                        PortMode.INPUT, all)
                .spec(Blueprints.label("max_output"),
                        UiUnits.watts(96.0))
                .spec(Blueprints.label("voltage"),
                        UiUnits.volts(24.0))
                .spec(Blueprints.label("current"),
                        UiUnits.amps(menu.milliamps() / 1000.0),
                        0xFF9BE34A)
                .spec(Blueprints.label("store"),
                        UiUnits.joules(menu.capacityJoules()))
                .spec(Blueprints.label("per_coal"),
                        UiUnits.joules(96f * perCoal / 20.0))
                .spec(Blueprints.label("burns"),
                        UiUnits.ticks(perCoal))
                .note(Blueprints.note("generator"));
    }

    @Override
    protected UiStatus status() {
        // The first matching branch wins. A cable limit hides every other state, and reserve means
        // supplying from the store without burning.
        if (supplying() && menu.cableLimitMilliamps() > 0) {
            return cableLimitStatus(menu.cableLimitMilliamps());
        }
        if (supplying() && !menu.burning()) {
            return status("reserve", 0xFF5FB8FF, true);
        }
        if (supplying()) return status("supplying", 0xFF9BE34A, false);
        if (menu.burning()) return status("charging", 0xFFFF6B2C, false);
        // No_fuel needs both an empty store and no fuel ticks; any other idle case falls to
        // standby.
        if (menu.storedJoules() <= 0 && fuelTicksLeft() <= 0) {
            return status("no_fuel", 0xFFFF4D4D, true);
        }
        return status("standby", 0xFFCDBFA5, false);
    }

    /** Amber pulsing warning that a thin cable is limiting the output. */
    public static UiStatus cableLimitStatus(int limitMilliamps) {
        // Amber colour, with pulsing switched on.
        return new UiStatus(
                Component.translatable("gui.melnevex_tech.status.cable_limit"),
                cableLimitDetail(limitMilliamps), 0xFFFFB319, true);
    }

    /** Tooltip detail naming the limiting amperage and the matching wire gauge tier. */
    public static Component cableLimitDetail(int limitMilliamps) {
        // The tip gets the limit as amps and the WireGauge tier for that current.
        return Component.translatable("gui.melnevex_tech.status.cable_limit.tip",
                amps(limitMilliamps),
                WireGauge.tierOf(limitMilliamps));
    }

    private static String amps(int milliamps) {
        // Locale.ROOT keeps a dot decimal separator: 1250 mA gives "1.25".
        return String.format(Locale.ROOT, "%.2f", milliamps / 1000.0);
    }

    private static UiStatus status(String key, int color, boolean pulse) {
        // One key yields both the badge text and its ".tip" tooltip under the shared status
        // prefix.
        return new UiStatus(
                Component.translatable("gui.melnevex_tech.status." + key),
                Component.translatable("gui.melnevex_tech.status." + key + ".tip"),
                color, pulse);
    }

    @Override
    protected int slotAccent(Slot slot) {
        // Slot 0 is the coal slot and gets the orange accent; other slots get 0.
        return slot.index == 0 ? 0xFFFF6B2C : 0;
    }

    @Override
    protected ItemStack slotExample(Slot slot) {
        return slot.index == 0 ? new ItemStack(Items.COAL) : ItemStack.EMPTY;
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // A zero fuelTotal would divide by zero, so it shows 0 instead; otherwise it is the share
        // of the current item's burn still left.
        burn.update(menu.fuelTotal() == 0 ? 0f
                : (float) menu.fuel() / menu.fuelTotal());
        stored.update(menu.storedJoules());
        watts.update(outputWatts());
        // Eases load toward watts over MAX_WATTS, clamped to 0..1, at rate 6 scaled by dt. For
        // example, 48 W gives a target of 0.5.
        load = Ui.approach(load, Math.clamp(outputWatts() / MAX_WATTS, 0f, 1f), 6f, dt);

        // The links are painted first, so the ring, dial, bar and sparks draw over them.
        flows(g);
        fuelRing(g);
        dial(g);
        store(g);
        sparks(g);
    }

    /** Connector ladder: fuel feeds output, output either tops up the
     *  store or discharges from it. Flow animates only while that is
     *  actually happening. */
    private void flows(GuiGraphicsExtractor g) {
        boolean burning = menu.burning();
        float fuelOut = outputWatts();
        // coal -> output link
        link(g, 53f, 62f, 84f, 66f, 0xFFFF6B2C, burning ? 1 : 0);
        // output <-> store link: charges while burning below full output,
        // discharges while supplying without burning.
        int storeDir = 0;
        // Charges (+1) while burning below 95.5 W into a store that is not full. Discharges (-1)
        // while supplying without burning. Otherwise the link stays inert.
        if (burning && fuelOut < MAX_WATTS - 0.5f
                && menu.storedJoules() < menu.capacityJoules()) storeDir = 1;
        else if (!burning && supplying()) storeDir = -1;
        link(g, 140f, 66f, 156f, 55f, 0xFF5FB8FF, storeDir);
    }

    /** A tube connector: dim steady run plus marching direction chips
     *  (+1/-1) that fade at the ends; flow 0 leaves it inert. */
    private void link(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1,
                      int color, int direction) {
        // Draws 19 one-pixel dots, with t running from 0 to 1 inclusive, to form the dim tube.
        int steps = 18;
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            Ui.fillF(g, x0 + (x1 - x0) * t - 0.5f, y0 + (y1 - y0) * t - 0.5f,
                    x0 + (x1 - x0) * t + 0.5f, y0 + (y1 - y0) * t + 0.5f,
                    Ui.alpha(color, 0.22f));
        }
        if (direction == 0) return;
        for (int i = 0; i < 3; i++) {
            // Three chips spaced a third apart move 0.9 of the link length per second, wrapping
            // through % 1.
            float t = ((Ui.seconds() * 0.9f + i / 3f) % 1f);
            // Reversing t makes the chips march from (x1, y1) back to (x0, y0).
            if (direction < 0) t = 1f - t;
            float x = x0 + (x1 - x0) * t;
            float y = y0 + (y1 - y0) * t;
            // Chips fade within 0.2 of either end: at t = 0.1 alpha is 0.5, and past 0.2 it is
            // capped at 1.
            float edge = Math.min(t, 1f - t) * 5f;
            Ui.disk(g, x, y, 1.3f, Ui.alpha(Ui.shade(color, 1.4f), edge > 1f ? 1f : edge));
        }
    }

    /** Coal-cell ring: dark track, burn sweep that runs orange toward a
     *  hot head while burning, and a pulsing outer ring when no fuel is left. */
    private void fuelRing(GuiGraphicsExtractor g) {
        boolean burning = menu.burning();
        // Counts coal still in the slot too, so the ring only pulses when nothing at all is left
        // to burn.
        boolean empty = fuelTicksLeft() == 0;
        float r0 = DIAL_R0 - 8.5f, r1 = DIAL_R0 - 6f;
        Ui.ring(g, FUEL_CX, FUEL_CY, r0, r1, 0xFF1A1410);
        // Clamped before being used as the sweep fraction.
        float frac = Math.clamp(burn.shown, 0f, 1f);
        // The sweep starts at -π/2 and spans 2π × frac, so 0.25 gives a quarter turn.
        double top = -Math.PI / 2.0;
        if (frac > 0f) {
            Ui.arcGradient(g, FUEL_CX, FUEL_CY, r0, r1, top, top + Math.PI * 2 * frac,
                    Ui.shade(0xFFFF6B2C, 0.75f),
                    burning ? 0xFFFFE0A0 : Ui.shade(0xFFFF6B2C, 0.8f));
        }
        if (empty) {
            // Pulsing ring while the cell is empty.
            float p = Ui.pulse(1.8f);
            // Alpha is 0.25 + 0.45 × p, following the 1.8 pulse.
            Ui.ring(g, FUEL_CX, FUEL_CY, r1 + 1, r1 + 2, Ui.alpha(0xFFFF6B2C, 0.25f + 0.45f * p));
        }
    }

    /** Output dial: 180-degree arc filling left->right with the load,
     *  tick marks, and a base line under it. */
    private void dial(GuiGraphicsExtractor g) {
        // Over π to 2π, sin is never positive, so with screen y growing downward the arc and ticks
        // sit on or above the centre line.
        double from = Math.PI, to = Math.PI * 2;
        Ui.arc(g, DIAL_CX, DIAL_CY, DIAL_R0, DIAL_R1, from, to, 0xFF141B22);
        // Skips drawing an arc of near-zero length.
        if (load > 0.002f) {
            Ui.arcGradient(g, DIAL_CX, DIAL_CY, DIAL_R0, DIAL_R1, from,
                    from + Math.PI * load, Ui.shade(0xFF9BE34A, 0.7f),
                    Ui.mix(0xFF9BE34A, 0xFFFFB319, load));
        }
        // Five ticks at 0, 25, 50, 75 and 100 percent. A tick lights when its fraction is at most
        // load + 0.01, so load 0.5 lights three.
        for (int i = 0; i <= 4; i++) {
            double a = from + Math.PI * i / 4.0;
            float cx = DIAL_CX + (float) Math.cos(a) * (DIAL_R1 + 2.5f);
            float cy = DIAL_CY + (float) Math.sin(a) * (DIAL_R1 + 2.5f);
            Ui.disk(g, cx, cy, 0.8f, (i / 4f) <= load + 0.01f ? 0xFFCDBFA5 : 0xFF5A5046);
        }
        // A 54-pixel base line across the dial's centre row, under the arc.
        Ui.fillF(g, DIAL_CX - 27f, DIAL_CY, DIAL_CX + 27f, DIAL_CY + 1f, Ui.alpha(0xFF0E0C0A, 0.8f));
    }

    /** Joule tank: fill fraction of the store capacity, pulsing when empty
     *  and idle, animated while charging. */
    private void store(GuiGraphicsExtractor g) {
        // The max keeps the bar's capacity at least 1 when the synced capacity is 0.
        int capacity = Math.max(1, menu.capacityJoules());
        boolean emptyStore = menu.storedJoules() == 0;
        // The empty pulse shows only when the store is empty and nothing is burning.
        float low = (emptyStore && !menu.burning()) ? 0.3f + 0.3f * Ui.pulse(1.6f) : 0f;
        // Unlike flows, this charging test ignores how close output is to MAX_WATTS.
        boolean charging = menu.burning() && menu.storedJoules() < menu.capacityJoules();
        UiBar.draw(g, STORE_X, COL_Y + 16, STORE_W, 11, stored,
                capacity, 0xFF5FB8FF, false, low, charging, capacity / 4f, 0);
    }

    /** Hot sparks leaping off the cell while it burns; spawned from an
     *  accumulated debt so the rate follows elapsed time. */
    private void sparks(GuiGraphicsExtractor g) {
        if (menu.burning()) {
            // Adds 7 spawns per second; at dt 0.05 the debt grows by 0.35 a frame, giving one
            // spark about every third frame.
            sparkDebt += dt * 7f;
            while (sparkDebt >= 1f) {
                sparkDebt -= 1f;
                Spark s = new Spark();
                // Sparks spawn within 6 px either side of the cell and rise at 10 to 24 px/s. Each
                // lives 0.6 to 1.3 s, and max keeps the starting life for the fade.
                s.x = FUEL_CX + (random.nextFloat() - 0.5f) * 12f;
                s.y = FUEL_CY - 6f;
                s.vx = (random.nextFloat() - 0.5f) * 8f;
                s.vy = -(10f + random.nextFloat() * 14f);
                s.max = s.life = 0.6f + random.nextFloat() * 0.7f;
                sparks.add(s);
            }
        } else {
            // Clearing the debt stops a burst of queued sparks when burning resumes.
            sparkDebt = 0f;
        }
        // Walks backward so remove(i) does not skip the next particle.
        for (int i = sparks.size() - 1; i >= 0; i--) {
            Spark s = sparks.get(i);
            s.life -= dt;
            if (s.life <= 0f) {
                sparks.remove(i);
                continue;
            }
            s.x += s.vx * dt;
            s.y += s.vy * dt;
            // Random sideways jitter that grows with elapsed time.
            s.vx += (random.nextFloat() - 0.5f) * 30f * dt;
            // Life fraction runs from 1 to 0 and drives the colour, size and alpha.
            float a = s.life / s.max;
            int color = Ui.mix(0xFFFF6B2C, 0xFFFFE0A0, a);
            Ui.disk(g, s.x, s.y, 0.6f + 0.4f * a, Ui.alpha(color, a));
        }
    }

    /**
     * Mutable particle state; position and velocity are in screen pixels and pixels per second.
     */
    private static final class Spark {
        float x, y, vx, vy, life, max;
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        fuelLabels(g);
        outputLabels(g);
        storeLabels(g);
        // The player-inventory title spans the image width minus 10-pixel margins at y 98.
        section(g, 10, 98, imageWidth - 20, playerInventoryTitle, 0xFFA0937D);
    }

    private void fuelLabels(GuiGraphicsExtractor g) {
        section(g, 10, COL_Y, 48, Component.translatable("gui.melnevex_tech.generator.fuel"), 0xFFFF6B2C);
        long ticks = fuelTicksLeft();
        int y = 82;
        // Shows the remaining fuel as a clock; with no fuel left it shows a pulsing add_coal
        // prompt instead.
        if (ticks > 0) {
            Ui.textCentered(g, font, Component.literal(clock(ticks)), (int) FUEL_CX, y,
                    menu.burning() ? 0xFFF1E6D0 : 0xFFCDBFA5, false);
        } else {
            int color = Ui.mix(0xFFCDBFA5, 0xFFFF6B2C, Ui.pulse(1.8f));
            Ui.textCentered(g, font, Component.translatable("gui.melnevex_tech.generator.add_coal"),
                    (int) FUEL_CX, y, color, false);
        }
        // The hover area covers the fuel column from just above its title.
        tip(8, COL_Y - 2, 54, 64, 0xFFFF6B2C,
                Component.translatable("gui.melnevex_tech.generator.fuel"),
                Component.translatable("gui.melnevex_tech.generator.fuel.tip"),
                Component.translatable("gui.melnevex_tech.generator.fuel.time_tip"));
    }

    private void outputLabels(GuiGraphicsExtractor g) {
        section(g, 80, COL_Y, 64, Component.translatable("gui.melnevex_tech.generator.output"), 0xFF9BE34A);
        Component w = Component.translatable("gui.melnevex_tech.unit.watts", number(watts.shown));
        Ui.textScaledCentered(g, font, w,
                DIAL_CX, DIAL_CY - 13f, 1.5f, supplying() ? 0xFFF1E6D0 : 0xFFA0937D, false);
        Component va = Component.translatable("gui.melnevex_tech.generator.volts_amps",
                String.format(Locale.ROOT, "%.1f", menu.millivolts() / 1000.0),
                String.format(Locale.ROOT, "%.2f", menu.milliamps() / 1000.0));
        // Amber when a thin cable is choking the output.
        int limit = supplying() ? menu.cableLimitMilliamps() : 0;
        Ui.textCentered(g, font, va, (int) DIAL_CX, (int) DIAL_CY + 6, limit > 0 ? 0xFFFFB319 : 0xFFCDBFA5, false);
        Component percent = Component.translatable("gui.melnevex_tech.generator.load",
                Math.round(load * 100));
        // While limited, the tip turns amber and adds the cable detail line.
        if (limit > 0) {
            tip(76, COL_Y - 2, 72, 64, 0xFFFFB319,
                    Component.translatable("gui.melnevex_tech.generator.output"),
                    Component.translatable("gui.melnevex_tech.generator.output.tip"),
                    percent, cableLimitDetail(limit));
        } else {
            tip(76, COL_Y - 2, 72, 64, 0xFF9BE34A,
                    Component.translatable("gui.melnevex_tech.generator.output"),
                    Component.translatable("gui.melnevex_tech.generator.output.tip"),
                    percent);
        }
    }

    private void storeLabels(GuiGraphicsExtractor g) {
        section(g, STORE_X, COL_Y, STORE_W, Component.translatable("gui.melnevex_tech.generator.stored"), 0xFF5FB8FF);
        Component joules = Component.translatable("gui.melnevex_tech.generator.stored_of",
                Math.round(stored.shown), menu.capacityJoules());
        UiBar.label(g, font, joules, STORE_X + STORE_W / 2, COL_Y + 18, 0xFFF1E6D0);
        // ETA readout under the tank: time until full or until empty.
        Eta eta = storeEta();
        // A null ETA hides both the caption and the clock line.
        if (eta != null) {
            int cx = STORE_X + STORE_W / 2;
            Ui.textCentered(g, font, Component.translatable(eta.key()), cx, COL_Y + 33, 0xFFA0937D, false);
            Ui.textCentered(g, font, Component.literal(clock(eta.ticks())), cx, COL_Y + 44, 0xFFCDBFA5, false);
        }
        tip(STORE_X - 4, COL_Y - 2, STORE_W + 8, 64, 0xFF5FB8FF,
                Component.translatable("gui.melnevex_tech.generator.stored"),
                Component.translatable("gui.melnevex_tech.generator.stored.tip"));
    }

    /** Net-rate estimate for the store bar: filling ETA while the cell
     *  burns below full output, discharge ETA while supplying from the store. */
    private record Eta(String key, long ticks) {}

    private Eta storeEta() {
        float storedJ = menu.storedJoules();
        float capacity = menu.capacityJoules();
        float out = outputWatts();
        // Fill time is the missing joules divided by the surplus, times 20 ticks per second: 500 J
        // missing at 46 W output leaves 50 W, which is 10 s or 200 ticks. A surplus of 0.01 W or
        // less gives no ETA.
        if (menu.burning() && storedJ < capacity) {
            float surplus = MAX_WATTS - out;
            if (surplus <= 0.01f) return null;
            return new Eta("gui.melnevex_tech.generator.full_in",
                    Math.round((capacity - storedJ) / surplus * 20f));
        }
        // Discharge time is stored over output: 960 J at 48 W lasts 20 s, which is 400 ticks.
        if (!menu.burning() && out > 0.01f && storedJ > 0f) {
            return new Eta("gui.melnevex_tech.generator.lasts", Math.round(storedJ / out * 20f));
        }
        return null;
    }

    private static String clock(long ticks) {
        // Rounds up to whole seconds, so 1 and 20 ticks both show 1 s and 21 ticks shows 2; 3725 s
        // prints as 01:02:05.
        long seconds = (ticks + 19) / 20;
        return String.format(Locale.ROOT, "%02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String number(float value) {
        // Values of 10 and above round to whole numbers (12.6 gives "13"); smaller ones keep one
        // decimal (4.37 gives "4.4").
        return value >= 10f ? Integer.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }
}
