/*
 * Draws the leach machine's container screen from the menu's synced values: an animated vat whose
 * bath follows batch progress, a reaction trail, an output arrow, guide rings, a power bar,
 * readouts and hover tips. Each frame, drawBody first feeds the UiValue fields and advances
 * activity and motion. The vat and its overlays then read those values, and drawForeground writes
 * text at the same fixed coordinates. The status switch gives every menu status a label, tip and
 * colour. The tier and blueprint methods build upgrade and spec text from LeachTier.
 */
package com.melnevex.tech.machine.leach.client;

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
import com.melnevex.tech.machine.leach.LeachBlockEntity;
import com.melnevex.tech.machine.leach.LeachContent;
import com.melnevex.tech.machine.leach.LeachMenu;
import com.melnevex.tech.machine.leach.LeachTier;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierStat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The leach screen. The ore is dropped into an acid vat, so this screen
 * draws the vat with its bath, the {@link UiTrail reaction trail} across it,
 * and the power cell it draws from, built from the shared screen primitives:
 * power cell, readouts, tips, trail and blueprint strip.
 */
public final class LeachScreen extends UiContainerScreen<LeachMenu> {

    /**
     * Top row of the column headings; tips, the acid label and the acid guide ring are placed from
     * it, while the vat and power bar are placed from Y.
     */
    private static final int COL_Y = 30;
    /**
     * The power bar is inset 2 pixels on each side, so it is 54 pixels wide, and the power
     * readouts centre on POWER_X + POWER_W / 2 = 217.
     */
    private static final int POWER_X = 188;
    private static final int POWER_W = 58;

    // vat column edges and the row it sits on
    private static final int X0 = 58;
    /**
     * The trail runs X1 - X0 - 2 = 70 pixels from X0 + 1, and the output arrow starts at X1 + 1;
     * the vat's centre, used for text, is (58 + 130) / 2 = 94.
     */
    private static final int X1 = 130;
    /**
     * The bath spans Y - 12 to Y + 14, the trail sits at Y + 20, the power bar at Y + 16 and text
     * under the vat from Y + 26.
     */
    private static final int Y = 50;

    /**
     * The two ends of the bath's colour blend: vat mixes from ACID_TINT at an empty bath toward
     * LIQUOR at a full one.
     */
    private static final int LIQUOR = 0xFFD8C43A;
    private static final int ACID_TINT = 0xFFB8D060;

    /**
     * Each is updated with the raw menu value at the start of drawBody, and drawing reads its
     * shown field rather than the menu directly.
     */
    private final UiValue stored  = new UiValue();
    private final UiValue watts   = new UiValue();
    private final UiValue progress = new UiValue();
    /**
     * fill is the bath's fraction of the batch, counting loaded units plus the running one's
     * progress.
     */
    private final UiValue fill    = new UiValue();

    /**
     * Animation clock for ripples and bubbles; it only advances while activity is above zero, and
     * faster on higher tiers.
     */
    private float motion;
    /**
     * Runs from 0 toward 1 while working; it scales wave height, liquor opacity and bubble
     * brightness, and bubbles only show above 0.2.
     */
    private float activity;

    public LeachScreen(final LeachMenu menu, final Inventory inv, final Component title) {
        super(menu, inv, title, 256, 196, 0xFFFFB319);
    }

    /** The vat is churning — bubbling, shimmering, readouts pushed. */
    private boolean working() { return menu.status() == LeachBlockEntity.Status.WORKING; }

    @Override protected String helpTopic() { return "ore"; }
    @Override protected Tier tier() { return menu.tier().tier(); }

    @Override
    protected List<Component> tierDetails() {
        final LeachTier tier = menu.tier();
        final List<Component> out = new ArrayList<>();
        // Lines are added only when a next tier exists and LEACHES has it, so the top tier returns
        // an empty list. After the stat changes comes either the upgrade kit's name or a no-kit
        // line.
        tier.tier().next().filter(LeachContent.LEACHES::has).ifPresent(next -> {
            tier.changesTo(LeachTier.of(next)).forEach(line -> out.add(line.withColor(0xFFCDBFA5)));
            TierContent.kit(next).ifPresentOrElse(
                    kit -> out.add(Component.translatable("tier.melnevex_tech.tooltip.upgrade",
                            kit.get().getDefaultInstance().getHoverName()).withColor(0xFFA0937D)),
                    () -> out.add(Component.translatable("tier.melnevex_tech.tooltip.no_kit_yet")
                            .withColor(0xFFA0937D)));
        });
        return out;
    }

    @Override
    protected UiBlueprint blueprint() {
        final LeachTier tier = menu.tier();
        // Power enters at the back and items go both ways on the four other faces. Time, energy
        // and draw come from the current tier, the store from the menu, and the yield is fixed at
        // 3.
        return new UiBlueprint()
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .ports(UiBlueprint.Kind.ITEM, PortMode.BOTH, UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT,
                        UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM)
                .spec(Blueprints.label("per_item"),
                        Component.literal(TierStat.number(tier.secondsPerUnit()) + " s"))
                .spec(Blueprints.label("energy_item"), UiUnits.joules(tier.joulesPerUnit()))
                .spec(Blueprints.label("draw"), UiUnits.watts(tier.watts()))
                .spec(Blueprints.label("yield"),
                        Component.translatable("gui.melnevex_tech.ore.yield", TierStat.number(3.0)))
                .spec(Blueprints.label("store"), UiUnits.joules(menu.capacityJoules()))
                .note(Blueprints.note("leach"));
    }

    @Override
    protected UiStatus status() {
        // The last flag marks warnings: it is set for no power, no recipe, missing acid and full
        // output, but not for idle, working, paused or rebuilding.
        return switch (menu.status()) {
            case IDLE       -> status("idle",       0xFFCDBFA5, false);
            case WORKING    -> status("working",    0xFF9BE34A, false);
            case PAUSED     -> status("paused",     0xFF5FB8FF, false);
            case NO_POWER   -> status("no_power",   0xFFFF4D4D, true);
            case NO_RECIPE  -> status("no_recipe",  0xFFFF4D4D, true);
            case NEEDS_ACID -> status("needs_acid", 0xFFFFB319, true);
            case OUTPUT_FULL -> status("output_full", 0xFFFFB319, true);
            case REBUILDING -> status("rebuilding", 0xFFFFB319, false);
        };
    }

    private UiStatus status(final String status, final int color, final boolean warn) {
        // Both translation keys come from the one status name, so needs_acid gives
        // ...leach.status.needs_acid and ...leach.status.needs_acid.tip. The acid need is floored
        // at 1, so a zero need still reads as 1.
        return new UiStatus(Component.translatable("gui.melnevex_tech.leach.status." + status),
                Component.translatable("gui.melnevex_tech.leach.status." + status + ".tip",
                        Math.max(1, menu.acidNeed())), color, warn);
    }

    @Override
    protected ItemStack slotExample(final Slot slot) {
        // Example stacks for the machine slots: two crushed uranium for slot 0 and one acid for
        // slot 1; any other slot gets an empty stack.
        if (slot.index == 0) return new ItemStack(LeachContent.CRUSHED_URANIUM.get(), 2);
        if (slot.index == 1) return new ItemStack(LeachContent.SULFURIC_ACID.get());
        return ItemStack.EMPTY;
    }

    @Override
    protected int slotAccent(final Slot slot) {
        // Player inventory slots, from machineSlots() on, get no accent. Slots 0 and 1 get teal
        // and later machine slots amber.
        if (slot.index >= menu.machineSlots()) return 0;
        return slot.index <= 1 ? 0xFF3FD8B0 : 0xFFFFB319;
    }

    @Override
    protected void drawBody(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        // All four values are fed before anything draws, since the vat, trail and power bar read
        // their shown fields in this same frame.
        stored.update(menu.storedJoules());
        watts.update(menu.watts());
        progress.update(menu.progress());
        // With 85 in the batch, 37 loaded and progress 0.7, fill is 37.7 / 85, about 0.44. A batch
        // of 0 or less gives 0 rather than dividing by it.
        fill.update(menu.batch() <= 0 ? 0 : (menu.loaded() + menu.progress()) / menu.batch());
        // Activity approaches 1 at rate 3 while working and falls toward 0 at the slower 1.2
        // otherwise.
        activity = Ui.approach(activity, working() ? 1f : 0f, working() ? 3f : 1.2f, dt);
        // Higher tiers churn faster: a tier numbered 5 advances motion by dt * 2.2 at full
        // activity.
        motion += dt * activity * (1.2f + menu.tier().tier().number() * 0.2f);

        vat(g);

        // --- the reaction trail across the vat column
        UiTrail.draw(g, X0 + 1, Y + 20, X1 - X0 - 2, progress.shown,
                Ui.mix(accent, 0xFFFFB319, 0.35f), working());

        // --- the arrow out to the output column ----------------------------
        final int ax = X1 + 1, ay = Y + 8;
        // The arrow turns amber once fill passes 0.98, near the end of the batch, and is dim grey
        // otherwise.
        final int arrow = Ui.alpha(fill.shown > 0.98f ? 0xFFFFB319 : 0xFF5A5046, 0.9f);
        // Four one-pixel columns of height 7, 5, 3 and 1 form a right-pointing triangle centred on
        // ay.
        for (int i = 0; i < 4; i++) g.fill(ax + i, ay - 3 + i, ax + i + 1, ay + 4 - i, arrow);

        // --- guide rings on the input and acid slots ----------------------
        if (menu.input().isEmpty() && menu.status() == LeachBlockEntity.Status.IDLE) {
            final float p = Ui.pulse(1.8f);
            Ui.roundOutline(g, 31, Y - 3, 22, 22, 5,
                    Ui.alpha(0xFF3FD8B0, 0.25f + 0.5f * p));
        }
        if (menu.status() == LeachBlockEntity.Status.NEEDS_ACID) {
            final float p = Ui.pulse(1.4f);
            Ui.roundOutline(g, 31, COL_Y + 45, 22, 22, 5,
                    Ui.alpha(0xFFFFB319, 0.3f + 0.5f * p));
        }

        // --- the power cell -------------------------------------------------
        final int capacity = Math.max(1, menu.capacityJoules());
        // Under NO_POWER the shortage is 0.35 plus up to 0.35 more, following the pulse; other
        // statuses pass 0.
        final float shortage = menu.status() == LeachBlockEntity.Status.NO_POWER
                ? 0.35f + 0.35f * Ui.pulse(1.4f) : 0f;
        // The bar's live flag needs both a supplied cable and a working vat.
        UiBar.draw(g, POWER_X + 2, Y + 16, POWER_W - 4, 10, stored, capacity, 0xFF5FB8FF, false,
                shortage, menu.supplied() && working(), 0f, 0);

        // Drawn last in the body so its hatch lies over the vat, trail and arrow.
        if (menu.status() == LeachBlockEntity.Status.REBUILDING) rebuilding(g);
    }

    /**
     * The vat: a glass beaker with a bath of acid. The bath rises with the
     * batch's progress, and its surface ripples and bubbles while the vat is
     * working, faster on higher tiers.
     */
    private void vat(final GuiGraphicsExtractor g) {
        // The beaker spans x 66 to 122 and y 38 to 64.
        final int left = X0 + 8, right = X0 + 64, top = Y - 12, bottom = Y + 14;

        // glass walls
        g.fill(left - 2, top, left, bottom + 2, 0xFF5A5046);
        g.fill(right, top, right + 2, bottom + 2, 0xFF5A5046);
        g.fill(left - 2, bottom, right + 2, bottom + 2, 0xFF5A5046);
        g.fill(left, top, right, bottom, 0xFF15130F);

        // Clamped so the eased fill can never push the bath outside the beaker.
        final float level = Math.clamp(fill.shown, 0f, 1f);
        // The bath can rise to two pixels below the top; at level 0.5 the surface is round(64 - 24
        // * 0.5) = 52.
        final int surface = Math.round(bottom - (bottom - top - 2) * level);
        // An empty bath draws no liquor and no bubbles.
        if (level > 0.001f) {
            // the liquor shifts hue as the bath rises
            final int liquor = Ui.alpha(Ui.mix(ACID_TINT, LIQUOR, level), 0.55f + 0.3f * activity);
            // a shimmering surface, one wave per pixel
            for (int x = left; x < right; x++) {
                // Each column's offset is a sine of its position minus time, scaled by activity,
                // so a still vat has a flat surface.
                final float wave = (float) Math.sin((x - left) * 0.5f - motion * 5f) * activity;
                Ui.fillF(g, x, surface + wave, x + 1, bottom, liquor);
            }
            // bubbles climbing while it works
            if (activity > 0.2f) {
                for (int i = 0; i < 4; i++) {
                    // Four bubbles, staggered by 0.27 of a cycle, each run their phase from 0 to 1
                    // and wrap as motion grows.
                    final float phase = (motion * 0.8f + i * 0.27f) % 1f;
                    // Steps of 11 wrap at the inner width less 8, here 48, so the bubbles sit at x
                    // 70, 81, 92 and 103.
                    final float bx = left + 4 + (i * 11) % Math.max(1, right - left - 8);
                    // Phase 0 is two pixels above the floor and phase 1 at the surface.
                    final float by = bottom - 2 - phase * (bottom - surface - 2);
                    // A bubble at or above the surface line is skipped.
                    if (by > surface) {
                        Ui.fillF(g, bx, by, bx + 1f, by + 1f, Ui.alpha(0xFFFFE0A0, 0.7f * activity));
                    }
                }
            }
        }
    }

    /** The broken vat: hatched warning stripes and a mend bar. */
    private void rebuilding(final GuiGraphicsExtractor g) {
        // The hatch reaches 50 pixels past each vat column edge: x 8 to 180, y 36 to 88.
        final int top = Y - 14, bottom = Y + 38, x0 = X0 - 50, x1 = X1 + 50;
        Ui.hatch(g, x0, top, x1 - x0, bottom - top, Ui.alpha(0xFFFFB319, 0.18f), 6);
        // Progress is measured against 40 ticks: 10 left gives 0.75 done. Clamping keeps the bar
        // empty if more than 40 remain.
        final float done = 1f - menu.rebuildTicksLeft() / 40f;
        g.fill(x0, bottom - 2, x1, bottom, Ui.alpha(0xFF0E0C0A, 0.8f));
        g.fill(x0, bottom - 2, x0 + Math.round((x1 - x0) * Math.clamp(done, 0f, 1f)),
                bottom, 0xFFFFB319);
    }

    private void underVat(final GuiGraphicsExtractor g, final Component text, final int cx, final int color) {
        // Lines wrap at twice the distance from x 55 to the centre; with the vat centre at 94 that
        // is 78 pixels. Each line is centred and placed 9 pixels below the last.
        final int half = cx - 55;
        final List<FormattedCharSequence> lines = this.font.split(text, 2 * half);
        for (int i = 0; i < lines.size(); i++) {
            g.text(this.font, lines.get(i), cx - this.font.width(lines.get(i)) / 2,
                    Y + 26 + 9 * i, color, false);
        }
    }

    @Override
    protected void drawForeground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        final LeachTier tier = menu.tier();

        // --- column headings --------------------------------------------
        section(g, 10, COL_Y, 52, Component.translatable("gui.melnevex_tech.leach.input"), 0xFF3FD8B0);
        section(g, X1 - 16, COL_Y, 70, Component.translatable("gui.melnevex_tech.leach.output"), 0xFFFFB319);

        // --- the vat, talking in fixed centre slots --------------------
        final int vatCx = (X0 + X1) / 2;
        // Only one line goes under the vat, in priority order: the add prompt when empty and idle,
        // then the acid need, then the loaded, batch and result counts when a batch exists.
        if (menu.input().isEmpty() && menu.status() == LeachBlockEntity.Status.IDLE) {
            final int color = Ui.mix(0xFFCDBFA5, 0xFF3FD8B0, Ui.pulse(1.8f));
            underVat(g, Component.translatable("gui.melnevex_tech.leach.add"), vatCx, color);
        } else if (menu.status() == LeachBlockEntity.Status.NEEDS_ACID) {
            underVat(g, Component.translatable("gui.melnevex_tech.leach.needs_acid", menu.acidNeed()),
                    vatCx, 0xFFFFB319);
        } else if (menu.batch() > 0) {
            final Component count = Component.translatable("gui.melnevex_tech.leach.vat.count",
                    menu.loaded(), menu.batch(), menu.resultCount());
            underVat(g, count, vatCx, working() ? 0xFFF1E6D0 : 0xFFCDBFA5);
        }

        // the live cycle clock, to tenths of a second
        if (menu.progress() > 0 || working()) {
            // Shown while a cycle has progress or the vat is working, read from the synced ticks
            // left.
            Ui.textCentered(g, font, Component.literal(clock(menu.ticksLeft())), vatCx, COL_Y - 2,
                    working() ? 0xFFF1E6D0 : 0xFFCDBFA5, false);
        }
        // The acid label turns amber while acid is missing.
        Ui.textRight(g, font, Component.translatable("gui.melnevex_tech.leach.acid"),
                X0 - 28, COL_Y + 52,
                menu.status() == LeachBlockEntity.Status.NEEDS_ACID ? 0xFFFFB319 : 0xFFA0937D, false);

        // --- tips ---------------------------------------------------------
        tip(X0 - 50, COL_Y - 2, 56, 48, 0xFF3FD8B0,
                Component.translatable("gui.melnevex_tech.leach.input"),
                Component.translatable("gui.melnevex_tech.leach.input.tip", 85));
        tip(X0 - 50, COL_Y + 46, 56, 30, 0xFFFFB319,
                Component.translatable("gui.melnevex_tech.leach.acid"),
                Component.translatable("gui.melnevex_tech.leach.acid.tip"));
        // With no batch, the tip uses a work of 1.0 and so shows one unit's time and energy.
        final double work = menu.batch() > 0 ? menu.work() : 1.0;
        // Energy in millijoules is divided by 1,000,000, which gives kilojoules.
        tip(X0 - 2, Y - 14, X1 - X0 + 8, 44, accent,
                Component.translatable("gui.melnevex_tech.leach.vat"),
                Component.translatable("gui.melnevex_tech.leach.vat.tip"),
                Component.translatable("gui.melnevex_tech.leach.works.numbers",
                        TierStat.number(tier.secondsFor(work)),
                        TierStat.number(tier.millijoulesFor(work) / 1_000_000.0),
                        TierStat.number(tier.watts())),
                Component.translatable("gui.melnevex_tech.leach.pace",
                        TierStat.number(tier.unitsPerMinute())));
        tip(X1 - 16, COL_Y - 2, 60, 40, 0xFFFFB319,
                Component.translatable("gui.melnevex_tech.leach.output"),
                Component.translatable("gui.melnevex_tech.leach.output.tip"));

        // --- the power cell, in fixed readout lines ------------------------
        section(g, POWER_X, COL_Y, POWER_W, Component.translatable("gui.melnevex_tech.furnace.power"),
                0xFF5FB8FF);
        final int pcx = POWER_X + POWER_W / 2;
        // the draw, the biggest number here
        final Component w = Component.translatable("gui.melnevex_tech.unit.watts", number(watts.shown));
        // Shown at 1.5 scale, bright while working and dim otherwise.
        Ui.textScaledCentered(g, font, w, pcx, Y - 2, 1.5f,
                working() ? 0xFFF1E6D0 : 0xFFA0937D, false);
        // the store
        final Component joules = Component.translatable("gui.melnevex_tech.generator.stored_of",
                Math.round(stored.shown), menu.capacityJoules());
        UiBar.label(g, font, joules, pcx, Y + 17, 0xFFF1E6D0);
        // Both the cable text and its colour follow supplied; a dead cable shows red.
        final Component cable = Component.translatable(menu.supplied()
                ? "gui.melnevex_tech.furnace.cable_live" : "gui.melnevex_tech.furnace.cable_dead");
        Ui.textCentered(g, font, cable, pcx, Y + 32, menu.supplied() ? 0xFFCDBFA5 : 0xFFFF4D4D, false);
        tip(POWER_X - 4, COL_Y - 2, POWER_W + 8, 64, 0xFF5FB8FF,
                Component.translatable("gui.melnevex_tech.furnace.power"),
                Component.translatable("gui.melnevex_tech.ore.power.tip",
                        number((float) tier.watts())));

        if (menu.status() == LeachBlockEntity.Status.REBUILDING) {
            final Component text = Component.translatable("gui.melnevex_tech.furnace.rebuilding");
            // The plate is centred on the vat and is 10 pixels wider than its text.
            final int cx = (X0 + X1) / 2, tw = font.width(text) + 10, ty = Y + 6;
            g.nextStratum();
            Ui.plate(g, cx - tw / 2, ty, tw, 13, 0xFF1C1915, true);
            Ui.textCentered(g, font, text, cx, ty + 3, 0xFFFFB319, false);
        }

        // Heading over the player inventory, spanning the panel less a 10-pixel margin each side.
        section(g, 10, 98, imageWidth - 20, playerInventoryTitle, 0xFFA0937D);
    }

    /** The time left in tenths of a second, rounded up. */
    private static String clock(final long ticks) {
        // Ticks are halved, rounding up, to get tenths at 20 ticks a second: 37 ticks give 19
        // tenths, shown as 1.9 s.
        final long tenths = (ticks + 1) / 2;
        return String.format(Locale.ROOT, "%d.%d s", tenths / 10, tenths % 10);
    }

    private static String number(final float value) {
        // Values within 0.05 of a whole number print without a decimal, and others print to one
        // place: 12.03 gives 12, 12.3 gives 12.3.
        return Math.abs(value - Math.round(value)) < 0.05f
                ? Integer.toString(Math.round(value)) : String.format(Locale.ROOT, "%.1f", value);
    }
}
