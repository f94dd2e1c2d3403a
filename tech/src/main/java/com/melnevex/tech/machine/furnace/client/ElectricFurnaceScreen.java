package com.melnevex.tech.machine.furnace.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiTrail;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlockEntity;
import com.melnevex.tech.machine.furnace.ElectricFurnaceMenu;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.machine.furnace.FurnaceTier;
import com.melnevex.tech.tier.TierContent;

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
 * Screen for the electric furnace.
 *
 * <p>Lane count and positions come from {@link ElectricFurnaceMenu#layout()}. Each lane draws a
 * heating coil, a {@link UiTrail} showing its progress and an arrow towards the output, with embers
 * rising from the hot coils while the furnace smelts. A power column on the right shows the draw,
 * the stored energy and whether the cable is supplied.
 */
public final class ElectricFurnaceScreen extends UiContainerScreen<ElectricFurnaceMenu> {

    /** Left edge and width of the right-hand power column, and the top of the panel headers. */
    private static final int POWER_X = 188;
    private static final int POWER_W = 58;
    private static final int COL_Y = 34;

    private final ElectricFurnaceMenu.Layout layout;

    private final UiValue stored = new UiValue();
    private final UiValue watts = new UiValue();
    private final UiValue[] progress;
    private final float[] heat;

    private final List<Ember> embers = new ArrayList<>();
    private final Random random = new Random();
    private float emberDebt;

    /** One rising spark above a hot lane. */
    private static final class Ember {
        float x;
        float y;
        float vx;
        float vy;
        float life;
        float max;
    }

    public ElectricFurnaceScreen(ElectricFurnaceMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 256, menu.layout().height(), -45747);
        this.layout = menu.layout();
        this.progress = new UiValue[layout.lanes()];
        for (int lane = 0; lane < progress.length; lane++) {
            progress[lane] = new UiValue();
        }
        this.heat = new float[layout.lanes()];
    }

    /** True while the furnace is actually cooking this frame. */
    private boolean smelting() {
        return menu.status() == ElectricFurnaceBlockEntity.Status.SMELTING;
    }

    /** One-lane furnaces get the larger, labelled layout. */
    private boolean single() {
        return layout.lanes() == 1;
    }

    /** True while the furnace smelts and this lane has progress — the coil is lit. */
    private boolean laneHot(int lane) {
        return smelting() && menu.laneProgress(lane) > 0;
    }

    @Override
    protected String helpTopic() {
        return "power";
    }

    @Override
    protected Tier tier() {
        return menu.tier().tier();
    }

    @Override
    protected List<Component> tierDetails() {
        FurnaceTier tier = menu.tier();
        List<Component> out = new ArrayList<>();
        // Upgrade lines appear only when a next tier exists and a furnace is registered for it.
        // Otherwise the list stays empty.
        tier.tier().next()
            .filter(FactoryContent.FURNACES::has)
            .ifPresent(next -> {
                tier.changesTo(FurnaceTier.of(next))
                    .forEach(line -> out.add(line.withColor(-3293275)));
                TierContent.kit(next).ifPresentOrElse(
                    kit -> out.add(Component.translatable("tier.melnevex_tech.tooltip.upgrade",
                        kit.get().getDefaultInstance().getHoverName()).withColor(-6253699)),
                    () -> out.add(Component.translatable("tier.melnevex_tech.tooltip.no_kit_yet")
                        .withColor(-6253699)));
            });
        return out;
    }

    @Override
    protected UiBlueprint blueprint() {
        FurnaceTier tier = menu.tier();
        return new UiBlueprint()
            .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
            .ports(UiBlueprint.Kind.ITEM, PortMode.BOTH,
                UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT,
                UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM)
            .spec(Blueprints.label("lanes"), Component.literal(Integer.toString(tier.lanes())))
            .spec(Blueprints.label("per_item"), UiUnits.ticks(tier.ticksPerItem()))
            .spec(Blueprints.label("energy_item"), UiUnits.joules(tier.joulesPerItem()))
            .spec(Blueprints.label("draw"), UiUnits.watts(tier.fullWatts()))
            .spec(Blueprints.label("pace"), UiUnits.rate(tier.itemsPerMinute() / 60.0, "items"))
            .spec(Blueprints.label("store"), UiUnits.joules(menu.capacityJoules()))
            .note(Blueprints.note("furnace"));
    }

    @Override
    protected UiStatus status() {
        return switch (menu.status()) {
            case SMELTING -> status("smelting", -6560950, false);
            case NO_POWER -> status("no_power", -45747, true);
            case OUTPUT_FULL -> status("output_full", -19687, true);
            case PAUSED -> status("paused", -10503937, false);
            case IDLE -> status("idle", -3293275, false);
            case REBUILDING -> status("rebuilding", -19687, false);
        };
    }

    private static UiStatus status(String key, int color, boolean pulse) {
        return new UiStatus(
            Component.translatable("gui.melnevex_tech.furnace.status." + key),
            Component.translatable("gui.melnevex_tech.furnace.status." + key + ".tip"),
            color, pulse);
    }

    /** Only the first input slot shows a ghost raw iron; everything else stays empty. */
    @Override
    protected ItemStack slotExample(Slot slot) {
        return slot.index == 0 ? new ItemStack(Items.RAW_IRON) : ItemStack.EMPTY;
    }

    /** Lane inputs and outputs alternate; other slots get no accent. */
    @Override
    protected int slotAccent(Slot slot) {
        // Slots past lanes * 2 are not lane slots. Within the lanes, even indices get the input
        // accent and odd ones the output accent.
        if (slot.index >= layout.lanes() * 2) return 0;
        return slot.index % 2 == 0 ? -12592976 : -19687;
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The values are updated before drawing so the bar, the trail and the foreground text all
        // read this frame's smoothed values.
        stored.update(menu.storedJoules());
        watts.update(menu.watts());
        for (int lane = 0; lane < layout.lanes(); lane++) {
            progress[lane].update(menu.laneProgress(lane));
            boolean hot = laneHot(lane);
            // Heat eases towards 1 when the lane is hot and towards 0 when it is not. It heats
            // faster (rate 2.5) than it cools (0.9), so the coil keeps glowing briefly after work
            // stops.
            heat[lane] = Ui.approach(heat[lane], hot ? 1.0F : 0.0F,
                hot ? 2.5F : 0.9F, dt);
            heater(g, lane);
        }
        emptyHint(g);
        power(g);
        embers(g);
        if (menu.status() == ElectricFurnaceBlockEntity.Status.REBUILDING) rebuilding(g);
    }

    // -- the heating coil itself ----------------------------------------------------------------

    /** Vertical coil centre for a lane, above its trail. */
    private int coilY(int lane) {
        // The coil sits above the lane row in the one-lane layout and just below it in the
        // multi-lane layout. trailY always places the chain 3 to 5 px lower than the coil.
        return single() ? layout.y()[lane] - 3 : layout.y()[lane] + 2;
    }

    /** {@link UiTrail} centre line for a lane's chain — always with room under the coil. */
    private int trailY(int lane) {
        return layout.y()[lane] + (single() ? 5 : 7);
    }

    /**
     * The coil over this lane's chain, which warms from dull to hot colours as the lane heats up,
     * then the lane's progress trail and the arrow that feeds downstream.
     */
    private void heater(GuiGraphicsExtractor g, int lane) {
        int x0 = layout.trackX0(lane);
        int x1 = layout.trackX1(lane);
        int w = x1 - x0;
        float h = heat[lane];

        int idle = -12966366;
        // The hot colour itself moves between the two warm tints by h * 0.6, and the result is
        // blended from the dull idle colour by h. A cold coil is pure idle, and a fully hot one
        // sits 60% of the way along the warm blend.
        int edge = Ui.mix(idle, Ui.mix(-38100, -8032, h * 0.6F), h);
        int cy = coilY(lane);
        // Zig-zag in 3px steps: short dashes alternating up and down, joined by vertical strokes;
        // taller in the one-lane layout.
        float amp = single() ? 1.5F : 1.0F;
        // The loop stops at w - 2 so the last 3-px segment stays inside the track. Each step
        // alternates between a dash raised and a dash lowered by amp, plus a vertical joint at its
        // right end.
        for (int i = 0; i < w - 2; i += 3) {
            float up = (i / 3) % 2 == 0 ? -amp : amp;
            Ui.fillF(g, x0 + 1 + i, cy + up - 0.6F, x0 + 4 + i, cy + up + 0.6F, edge);
            Ui.fillF(g, x0 + 3.4F + i, cy - amp, x0 + 4.6F + i, cy + amp, edge);
        }

        // The chain itself, filling with the smelt progress.
        UiTrail.draw(g, x0 + 1, trailY(lane), w - 2, progress[lane].shown,
            Ui.mix(-38100, -19687, 0.35F), laneHot(lane));

        // Downstream arrow, lit once the current item is nearly done.
        int ax = x1 + 1;
        int ay = trailY(lane) + 3;
        // Lights the arrow only above 98% shown progress, so it flashes just before each item
        // finishes.
        int arrow = Ui.alpha(progress[lane].shown > 0.98F ? -19687 : -10858426, 0.9F);
        for (int i = 0; i < 4; i++) {
            // Each column is one pixel wide and two pixels shorter than the one before. Four
            // columns of heights 7, 5, 3 and 1 make a right-pointing triangle centred on ay.
            g.fill(ax + i, ay - 3 + i, ax + i + 1, ay + 4 - i, arrow);
        }
    }

    /**
     * A pulsing outline around the first input slot, shown only while every input is empty and the
     * machine is idle.
     */
    private void emptyHint(GuiGraphicsExtractor g) {
        if (!menu.allInputsEmpty() || menu.status() != ElectricFurnaceBlockEntity.Status.IDLE) return;
        float p = Ui.pulse(1.8F);
        int x = layout.inX()[0] - 2;
        int y = layout.y()[0] - 2;
        Ui.roundOutline(g, x - 1, y - 1, 18 + 4, 18 + 4, 5,
            Ui.alpha(-12592976, 0.25F + 0.5F * p));
    }

    // -- power column ---------------------------------------------------------------------------

    private void power(GuiGraphicsExtractor g) {
        // Capacity is held at 1 or more so the bar never divides by zero when the menu reports no
        // storage.
        int capacity = Math.max(1, menu.capacityJoules());
        // The low-power warning pulses only in the NO_POWER state. Everywhere else it is 0.
        float low = menu.status() == ElectricFurnaceBlockEntity.Status.NO_POWER
            ? 0.35F + 0.35F * Ui.pulse(1.4F)
            : 0.0F;
        UiBar.draw(g, POWER_X + 2, COL_Y + 32, POWER_W - 4, 10, stored, capacity,
            -10503937, false, low, menu.supplied() && smelting(), 0.0F, 0);
    }

    // -- batch rebuild overlay ------------------------------------------------------------------

    private void rebuilding(GuiGraphicsExtractor g) {
        int top = layout.y()[0] - 4;
        int bottom = 0;
        // The panel reaches to the lowest lane row plus 20 px, which covers the 18-px slot under
        // the last row whatever the lane order. The foreground notice uses the same bounds to
        // centre over this overlay.
        for (int y : layout.y()) bottom = Math.max(bottom, y + 20);
        int x0 = 8;
        int x1 = 180;
        Ui.hatch(g, x0, top, x1 - x0, bottom - top, Ui.alpha(-19687, 0.18F),
            6);
        // The rebuild runs for a fixed 40 ticks.
        float done = 1.0F - menu.rebuildTicksLeft() / 40.0F;
        g.fill(x0, bottom - 2, x1, bottom, Ui.alpha(-15856630, 0.8F));
        g.fill(x0, bottom - 2, x0 + Math.round((x1 - x0) * Math.clamp(done, 0.0F, 1.0F)), bottom,
            -19687);
    }

    // -- embers ---------------------------------------------------------------------------------

    /** Sparks rising out of the working coils — six a second, spread across hot lanes. */
    private void embers(GuiGraphicsExtractor g) {
        if (smelting()) {
            // Embers build up as fractional debt at six per second, so the spawn rate does not
            // depend on the frame rate. At 60 fps each frame adds 0.1, and one ember appears every
            // tenth frame. A long frame can spawn several at once.
            emberDebt += dt * 6.0F;
            while (emberDebt >= 1.0F) {
                emberDebt -= 1.0F;
                int lane = hotLane();
                // Smelting with no lane progress leaves no coil to emit from. The loop stops here,
                // and the debt left over is spent once a lane heats.
                if (lane < 0) break;
                Ember e = new Ember();
                e.x = layout.trackX0(lane) + random.nextFloat() * (layout.trackX1(lane) - layout.trackX0(lane));
                e.y = coilY(lane);
                e.vx = (random.nextFloat() - 0.5F) * 6.0F;
                // The velocity is negative y, so embers always rise, at 8 to 18 px per second,
                // with a sideways drift of ±3 px per second.
                e.vy = -8.0F - random.nextFloat() * 10.0F;
                // Life and max start out equal, so the fade ratio below runs from 1 down to 0.
                // Single-lane embers live 0.5 to 1.0 s and multi-lane ones 0.3 to 0.8 s.
                e.max = e.life = (single() ? 0.5F : 0.3F) + random.nextFloat() * 0.5F;
                embers.add(e);
            }
        } else {
            // Clearing the debt stops a burst of embers when smelting starts again.
            emberDebt = 0.0F;
        }

        // Walks backwards so removing an expired ember does not shift the indices still to be
        // visited.
        for (int i = embers.size() - 1; i >= 0; i--) {
            Ember e = embers.get(i);
            e.life -= dt;
            if (e.life <= 0.0F) {
                embers.remove(i);
                continue;
            }
            e.x += e.vx * dt;
            e.y += e.vy * dt;
            // As an ember ages, the ratio a shrinks its radius from 0.9 to 0.5, fades its alpha
            // and shifts its colour between the two ember tints.
            float a = e.life / e.max;
            int c = Ui.mix(-38100, -8032, a);
            Ui.disk(g, e.x, e.y, 0.5F + 0.4F * a, Ui.alpha(c, a));
        }
    }

    /** A random working lane, or -1 while nothing is actually heating. */
    private int hotLane() {
        int count = 0;
        for (int lane = 0; lane < layout.lanes(); lane++) {
            if (laneHot(lane)) count++;
        }
        if (count == 0) return -1;
        int pick = random.nextInt(count);
        for (int lane = 0; lane < layout.lanes(); lane++) {
            // Post-decrement counts down through the hot lanes in order, so pick 0 returns the
            // first hot lane and pick 2 the third. This gives each hot lane an equal chance.
            if (laneHot(lane) && pick-- == 0) return lane;
        }
        // This is reached only if lane heat changes between the counting pass and the picking
        // pass.
        return -1;
    }

    // -- text and tooltips ----------------------------------------------------------------------

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        FurnaceTier tier = menu.tier();

        if (single()) {
            singleLaneText(g, tier);
        } else {
            lanesText(g, tier);
        }

        // Power column: draw, stored energy and cable state.
        section(g, POWER_X, COL_Y, POWER_W, Component.translatable("gui.melnevex_tech.furnace.power"),
            -10503937);
        Component w = Component.translatable("gui.melnevex_tech.unit.watts", number(watts.shown));
        Ui.textScaledCentered(g, font, w, POWER_X + POWER_W / 2.0F, COL_Y + 14,
            1.5F, smelting() ? -923952 : -6253699, false);
        Component joules = Component.translatable("gui.melnevex_tech.generator.stored_of",
            Math.round(stored.shown), menu.capacityJoules());
        UiBar.label(g, font, joules, POWER_X + POWER_W / 2, COL_Y + 33, -923952);
        Component cable = Component.translatable(menu.supplied()
            ? "gui.melnevex_tech.furnace.cable_live" : "gui.melnevex_tech.furnace.cable_dead");
        Ui.textCentered(g, font, cable, POWER_X + POWER_W / 2, COL_Y + 48,
            menu.supplied() ? -3293275 : -45747, false);
        tip(POWER_X - 4, COL_Y - 2, POWER_W + 8, 64, -10503937,
            Component.translatable("gui.melnevex_tech.furnace.power"),
            Component.translatable("gui.melnevex_tech.furnace.power.tip",
                number((float) tier.fullWatts())));

        // The rebuild notice sits centred over the lanes panel.
        if (menu.status() == ElectricFurnaceBlockEntity.Status.REBUILDING) {
            int top = layout.y()[0] - 4;
            int bottom = 0;
            for (int y : layout.y()) bottom = Math.max(bottom, y + 20);
            Component text = Component.translatable("gui.melnevex_tech.furnace.rebuilding");
            int cx = 94;
            int tw = font.width(text) + 10;
            int ty = (top + bottom) / 2 - 6;
            // Move to a higher stratum so the plate draws on top.
            g.nextStratum();
            Ui.plate(g, cx - tw / 2, ty, tw, 13, -14935787, true);
            Ui.textCentered(g, font, text, cx, ty + 3, -19687, false);
        }

        section(g, 10, layout.inventoryY() - 14, imageWidth - 20, playerInventoryTitle, -6253699);
    }

    // -- the three factory modes ----------------------------------------------------------------

    /** One lane, one look: the cook clock, the chain named, the coil explained. */
    private void singleLaneText(GuiGraphicsExtractor g, FurnaceTier tier) {
        int ly = layout.y()[0];
        int inCx = layout.inX()[0] + 8;
        int x0 = layout.trackX0(0);
        int x1 = layout.trackX1(0);

        // Stage names over each end, so the chain reads input → … → output at a glance.
        section(g, 10, COL_Y, 52, Component.translatable("gui.melnevex_tech.furnace.input"), -12592976);
        section(g, layout.outX()[0] - 24, COL_Y, 60,
            Component.translatable("gui.melnevex_tech.furnace.output"), -19687);

        // Nothing loaded AND nothing cooking: say so where the iron goes.
        if (menu.input(0).isEmpty() && menu.status() == ElectricFurnaceBlockEntity.Status.IDLE) {
            int color = Ui.mix(-3293275, -12592976, Ui.pulse(1.8F));
            Ui.textCentered(g, font, Component.translatable("gui.melnevex_tech.furnace.add_items"),
                inCx, ly + 24, color, false);
        }

        // The cook clock — time left on the current item.
        if (menu.laneProgress(0) > 0.0F || smelting()) {
            Ui.textCentered(g, font, Component.literal(clock(menu.laneTicksLeft(0))),
                (x0 + x1) / 2, ly + 18, smelting() ? -923952 : -3293275, false);
        }

        tip(8, COL_Y - 2, 56, 66, -12592976,
            Component.translatable("gui.melnevex_tech.furnace.input"),
            Component.translatable("gui.melnevex_tech.furnace.input.tip"));
        heaterTip(x0 - 2, ly - 12, x1 - x0 + 8, 44, tier, null);
        tip(layout.outX()[0] - 24, COL_Y - 2, 60, 66, -19687,
            Component.translatable("gui.melnevex_tech.furnace.output"),
            Component.translatable("gui.melnevex_tech.furnace.output.tip"));
    }

    /** Many lanes: the lane count, the explanation that each row is its own chain, and per-lane tips. */
    private void lanesText(GuiGraphicsExtractor g, FurnaceTier tier) {
        section(g, 10, COL_Y, 166,
            Component.translatable("gui.melnevex_tech.furnace.lanes", layout.lanes()), -38100);
        tip(8, COL_Y - 2, 170, 12, -38100,
            Component.translatable("gui.melnevex_tech.furnace.lanes", layout.lanes()),
            Component.translatable("gui.melnevex_tech.furnace.lanes.tip"),
            Component.translatable("gui.melnevex_tech.furnace.input.tip"));

        for (int lane = 0; lane < layout.lanes(); lane++) {
            int x0 = layout.trackX0(lane);
            int x1 = layout.trackX1(lane);
            int ly = layout.y()[lane];
            heaterTip(x0 - 2, ly - 1, x1 - x0 + 8, 18, tier, lane);
        }
    }

    /** The coil's tooltip: what this lane is doing, and the tier's timing, energy and pace. */
    private void heaterTip(int x, int y, int w, int h, FurnaceTier tier, Integer lane) {
        Component heading = lane == null
            ? Component.translatable("gui.melnevex_tech.furnace.heater")
            : Component.translatable("gui.melnevex_tech.furnace.lane", lane + 1);
        Component now;
        // A null lane means the single-lane tooltip, which reports lane 0.
        int l = lane == null ? 0 : lane;
        if (menu.input(l).isEmpty()) {
            now = Component.translatable("gui.melnevex_tech.furnace.lane.empty");
        } else {
            now = Component.translatable("gui.melnevex_tech.furnace.lane.left",
                menu.input(l).getHoverName(), number(menu.laneTicksLeft(l) / 20.0F));
        }
        tip(x, y, w, h, -38100,
            heading, now,
            Component.translatable("gui.melnevex_tech.furnace.heater.tip",
                number(tier.ticksPerItem() / 20.0F), Math.round(tier.joulesPerItem()),
                number(tier.milliwattsPerLane() / 1000.0F)),
            Component.translatable("gui.melnevex_tech.furnace.pace", number((float) tier.itemsPerMinute())));
    }

    /** Ticks as {@code HH:MM:SS}, rounding up to whole seconds. */
    private static String clock(long ticks) {
        // Rounds up so a partly elapsed second still shows: 21 ticks gives (21 + 19) / 20 = 2
        // seconds, 20 ticks gives exactly 1, and 0 ticks shows 00:00:00. Hours are not wrapped, so
        // very long times just widen the first field.
        long seconds = (ticks + 19) / 20;
        return String.format(Locale.ROOT, "%02d:%02d:%02d",
            seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private static String number(float value) {
        // Values within 0.05 of a whole number print without a decimal, so 2.97 prints as "3" and
        // 3.04 as "3", while 3.06 prints as "3.1". Locale.ROOT keeps the decimal point a dot
        // whatever the player's locale is.
        return Math.abs(value - Math.round(value)) < 0.05F
            ? Integer.toString(Math.round(value))
            : String.format(Locale.ROOT, "%.1f", value);
    }
}
