package com.melnevex.tech.machine.ore.client;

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
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.OreMachine;
import com.melnevex.tech.machine.ore.OreMachineBlockEntity;
import com.melnevex.tech.machine.ore.OreMachineMenu;
import com.melnevex.tech.machine.ore.OreMachineTier;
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
import net.minecraft.world.item.Items;

/**
 * Screen for the three ore machines: an input frame, an animated process strip (a hammer
 * mill, crusher jaws or a washer trough), an output frame, and a power readout.
 */
public final class OreMachineScreen extends UiContainerScreen<OreMachineMenu> {

    // Layout of the GUI zones.
    private static final int COL_Y = 34, Y = 54;                 // frame top and centre stripe
    private static final int X0 = 56, X1 = 132;                  // the work strip's travel
    private static final int POWER_X = 188, POWER_W = 58;

    private final UiValue stored = new UiValue();
    private final UiValue watts = new UiValue();
    private final UiValue progress = new UiValue();

    /** The cycle the animations run off: advances only while the machine is active. */
    private float motion;
    private float activity;

    public OreMachineScreen(OreMachineMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 256, 196, accentOf(menu.machine()));
    }

    // Accent colour per machine.
    private static int accentOf(OreMachine machine) {
        return switch (machine) {
            case HAMMER_MILL -> -19687;
            case CRUSHER -> -4930866;
            case ORE_WASHER -> -10503937;
        };
    }

    private OreMachine machine() {
        return menu.machine();
    }

    private String key() {
        return machine().id();
    }

    private boolean working() {
        return menu.status() == OreMachineBlockEntity.Status.WORKING;
    }

    @Override
    protected String helpTopic() {
        return "ore";
    }

    @Override
    protected Tier tier() {
        return menu.tier().tier();
    }

    @Override
    protected List<Component> tierDetails() {
        OreMachineTier tier = menu.tier();
        List<Component> out = new ArrayList<>();
        var family = OreContent.family(machine());
        // Shows upgrade changes only when a next tier exists and this machine's family offers it;
        // at the top tier, or when the family has no next tier, the list is left empty.
        tier.tier().next().filter(family::has).ifPresent(next -> {
            tier.changesTo(OreMachineTier.of(machine(), next))
                    .forEach(line -> out.add(line.withColor(-3293275)));
            var kit = TierContent.kit(next);
            // Without an upgrade kit for the next tier, a "no kit yet" line appears in place of
            // the kit's name.
            if (kit.isPresent()) {
                out.add(Component.translatable("tier.melnevex_tech.tooltip.upgrade",
                        kit.get().get().getDefaultInstance().getHoverName()).withColor(-6253699));
            } else {
                out.add(Component.translatable("tier.melnevex_tech.tooltip.no_kit_yet").withColor(-6253699));
            }
        });
        return out;
    }

    @Override
    protected UiBlueprint blueprint() {
        OreMachineTier tier = menu.tier();
        return new UiBlueprint()
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .ports(UiBlueprint.Kind.ITEM, PortMode.BOTH,
                        UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT,
                        UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM)
                .spec(Blueprints.label("per_item"),
                        Component.literal(TierStat.number(tier.secondsPerItem()) + " s"))
                .spec(Blueprints.label("energy_item"), UiUnits.joules(tier.joulesPerItem()))
                .spec(Blueprints.label("draw"), UiUnits.watts(tier.watts()))
                .spec(Blueprints.label("pace"),
                        Component.translatable("tier.melnevex_tech.unit.items_per_minute",
                                TierStat.number(tier.itemsPerMinute())))
                .spec(Blueprints.label("yield"),
                        Component.translatable("gui.melnevex_tech.ore.yield", TierStat.number(machine().yield())))
                .spec(Blueprints.label("store"), UiUnits.joules(menu.capacityJoules()))
                .note(Blueprints.note(key()));
    }

    @Override
    protected UiStatus status() {
        return switch (menu.status()) {
            case WORKING -> status("working", -6560950, false);
            case NEEDS_MORE -> status("needs_more", -19687, true);
            case NO_POWER -> status("no_power", -45747, true);
            case NO_RECIPE -> status("no_recipe", -45747, true);
            case OUTPUT_FULL -> status("output_full", -19687, true);
            case PAUSED -> status("paused", -10503937, false);
            case REBUILDING -> status("rebuilding", -19687, false);
            case IDLE -> status("idle", -3293275, false);
        };
    }

    private UiStatus status(String status, int color, boolean pulse) {
        return new UiStatus(
                Component.translatable("gui.melnevex_tech.ore.status." + status),
                Component.translatable("gui.melnevex_tech.ore.status." + status + ".tip",
                        Math.max(2, menu.needs())),
                color, pulse);
    }

    @Override
    protected ItemStack slotExample(Slot slot) {
        // Only the input slot shows an example item.
        if (slot.index != 0) return ItemStack.EMPTY; // only the input slot shows an example
        if (machine().takesCrushed()) return new ItemStack(OreContent.CRUSHED.get("iron").get());
        // The hammer mill's example shows two raw iron; the other machine that takes raw ore shows
        // one.
        return new ItemStack(Items.RAW_IRON, machine() == OreMachine.HAMMER_MILL ? 2 : 1);
    }

    @Override
    protected int slotAccent(Slot slot) {
        // Indices from machineSlots() upward belong to the player's inventory and get no accent.
        if (slot.index >= menu.machineSlots()) return 0; // player inventory: no accent
        return slot.index == 0 ? -12592976 : -19687;
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        stored.update(menu.storedJoules());
        watts.update(menu.watts());
        progress.update(menu.progress());
        // Eases in faster (rate 3) than it eases out (rate 1.2), so the machine visibly spins up
        // quickly and winds down slowly.
        activity = Ui.approach(activity, working() ? 1f : 0f, working() ? 3f : 1.2f, dt);
        // Higher tiers animate faster: tier 2 runs at 1.5 + 0.5 = 2.0 per unit of activity-time.
        // Motion only grows while activity is above zero.
        motion += dt * activity * (1.5f + menu.tier().tier().number() * 0.25f);

        works(g);

        // The trail shows progress from input to output; the arrowhead brightens once the
        // pass is nearly complete.
        UiTrail.draw(g, X0 + 1, Y + 12, X1 - X0 - 2, progress.shown, Ui.mix(accent, -19687, 0.35f), working());
        int ax = X1 + 1, ay = Y + 15;
        // The arrowhead switches to the bright colour only once the shown progress passes 98%.
        int arrow = Ui.alpha(progress.shown > 0.98f ? -19687 : -10858426, 0.9f);
        for (int i = 0; i < 4; i++) g.fill(ax + i, ay - 3 + i, ax + i + 1, ay + 4 - i, arrow);

        // An empty input on an idle machine: a slow pulse around the input slot.
        if (menu.input().isEmpty() && menu.status() == OreMachineBlockEntity.Status.IDLE) {
            float p = Ui.pulse(1.8f);
            Ui.roundOutline(g, X0 - 25, Y - 3, 22, 22, 5, Ui.alpha(-12592976, 0.25f + 0.5f * p));
        }

        // Stored joules, with a pulsing tint while out of power.
        int capacity = Math.max(1, menu.capacityJoules());
        float low = menu.status() == OreMachineBlockEntity.Status.NO_POWER
                ? 0.35f + 0.35f * Ui.pulse(1.4f) : 0f;
        UiBar.draw(g, POWER_X + 2, Y + 12, POWER_W - 4, 10, stored, capacity,
                -10503937, false, low, menu.supplied() && working(), 0f, 0);

        if (menu.status() == OreMachineBlockEntity.Status.REBUILDING) rebuilding(g);
    }

    /**
     * The process between the frames, animated for this machine. The animation follows
     * activity, so an idle machine eases to rest.
     */
    private void works(GuiGraphicsExtractor g) {
        // The stripe centre is measured from Y even though it is a horizontal position; the
        // rebuilding plate uses the same value.
        int cx = Y + 40;               // stripe centre
        int top = Y - 8;               // the stack springs from here
        int seat = Y + 9;              // where the work is delivered
        int metal = Ui.mix(-11909568, accent, 0.35f + 0.4f * activity);
        int dark = -15396081;

        // The seat: the work meets the machine here.
        g.fill(X0, seat, X1, seat + 1, -10858426);

        switch (machine()) {
            case HAMMER_MILL -> {
                // Two hammers half a cycle apart: each lifts slowly and drops quickly.
                for (int i = 0; i < 2; i++) {
                    // The offset of 0.5 puts the second hammer half a cycle behind the first.
                    // Multiplying by 2 gives two strikes per unit of motion.
                    float phase = (motion * 2f + i * 0.5f) % 1f;
                    // The first 70% of the phase lifts from 0 to 1 and the last 30% falls back, so
                    // each blow lands quickly. At phase 0.85, lift is 1 - 0.15 / 0.3 = 0.5.
                    float lift = phase < 0.7f ? (phase / 0.7f) : 1f - (phase - 0.7f) / 0.3f;
                    int sx = cx - 14 + i * 20;
                    int h = 6;
                    // Scaling the drop by activity makes the heads settle at the top as the
                    // machine stops, instead of freezing mid-stroke.
                    int y = Math.round(top + (1f - lift) * 8f * activity);
                    // the shaft drops with the head (and hangs still when idle)
                    g.fill(sx + 3, top - 4, sx + 5, y, -10858426);
                    g.fill(sx, y, sx + 8, y + h, metal);
                    g.fill(sx, y + h - 1, sx + 8, y + h, dark);
                    // the blow: a flash on the seat when the head lands
                    if (activity > 0.5f && lift < 0.08f) {
                        Ui.fillF(g, sx - 2, seat - 1, sx + 10, seat, Ui.alpha(-8032, 0.8f));
                    }
                }
            }
            case CRUSHER -> {
                // Jaws: two tapered plates that close and open with the cycle.
                float close = activity * (0.5f + 0.5f * (float) Math.sin(motion * Math.PI * 2));
                // Close runs from 0 to activity, so an idle machine sits fully open at 14px and a
                // running one bites down to 4px.
                int gap = Math.round(14f - 10f * close);   // 14px open, 4px at full bite
                for (int side = -1; side <= 1; side += 2) {
                    int edge = cx + side * gap;
                    for (int row = 0; row < 12; row++) {
                        // Row 0 is 10px wide and row 11 is 5px wide; the integer halving narrows
                        // each plate by one pixel every two rows.
                        int w = 10 - row / 2;               // tapers to the bite point
                        int y = top + row;
                        int x0 = side < 0 ? edge - w : edge;
                        int x1 = side < 0 ? edge : edge + w;
                        g.fill(x0, y, x1, y + 1, row % 3 == 0 ? dark : metal);
                    }
                }
            }
            case ORE_WASHER -> {
                // The trough: water rippling with the work.
                int water = Ui.alpha(-10503937, 0.55f + 0.25f * activity);
                for (int x = X0 + 2; x < X1 - 2; x++) {
                    // Subtracting motion moves the ripple along the trough over time; at rest it
                    // flattens because the amplitude is scaled by activity.
                    float wave = (float) Math.sin((x - X0) * 0.45f - motion * 6f) * 1.5f * activity;
                    Ui.fillF(g, x, seat - 5f + wave, x + 1, seat, water);
                }
                // The sieve: a shaking bar with tines over the water.
                float shake = (float) Math.sin(motion * 18f) * activity;   // agitation only
                Ui.fillF(g, 62f + shake, top + 2, 126f + shake, top + 4, metal);
                for (int x = X0 + 10; x < X1 - 8; x += 6) {
                    Ui.fillF(g, x + shake, top + 4, x + 1 + shake, top + 7, -10858426);
                }
            }
        }
    }

    /** While rebuilding: a hatch over the machine and a progress bar along its bottom. */
    private void rebuilding(GuiGraphicsExtractor g) {
        int top = Y - 12, bottom = Y + 38;
        int x0 = X0 - 48, x1 = X1 + 48;
        Ui.hatch(g, x0, top, x1 - x0, bottom - top, Ui.alpha(-19687, 0.18f), 6);
        // Assumes a rebuild lasts 40 ticks; the clamp below keeps the bar inside the hatch if the
        // reported ticks left fall outside 0..40.
        float done = 1f - menu.rebuildTicksLeft() / 40f;
        g.fill(x0, bottom - 2, x1, bottom, Ui.alpha(-15856630, 0.8f));
        g.fill(x0, bottom - 2, x0 + Math.round((x1 - x0) * Math.clamp(done, 0f, 1f)), bottom, -19687);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        OreMachineTier tier = menu.tier();
        // Input and output frames.
        section(g, 10, COL_Y, 52, Component.translatable("gui.melnevex_tech.ore.input"), -12592976);
        section(g, 114, COL_Y, 60, Component.translatable("gui.melnevex_tech.ore.output"), -19687);

        // An empty idle input asks for its item; a short input says how many more it needs.
        int inCx = X0 - 14;
        Component ask = null; int askColor = -19687;
        // The same idle-and-empty check drives the pulse around the input slot in drawBody, so the
        // prompt and the outline appear together.
        if (menu.input().isEmpty() && menu.status() == OreMachineBlockEntity.Status.IDLE) {
            ask = Component.translatable("gui.melnevex_tech.ore.add." + key());
            askColor = Ui.mix(-3293275, -12592976, Ui.pulse(1.8f));
        } else if (menu.status() == OreMachineBlockEntity.Status.NEEDS_MORE) {
            ask = Component.translatable("gui.melnevex_tech.ore.needs", menu.needs());
        }
        if (ask != null) {
            // Wraps to 64px so the prompt fits under the input slot; each line is centred on its
            // own width.
            List<FormattedCharSequence> lines = font.split(ask, 64);
            for (int i = 0; i < lines.size(); i++) {
                g.text(font, lines.get(i), inCx - font.width(lines.get(i)) / 2, Y + 20 + i * 9, askColor, false);
            }
        }
        // The countdown under the seat: shown while working, and kept while a started pass
        // is held up.
        if (menu.progress() > 0f || working()) {
            Ui.textCentered(g, font, Component.literal(clock(menu.ticksLeft())), Y + 40, Y + 20,
                    working() ? -923952 : -3293275, false);
        }
        // Hover explanations for the input, process and output zones.
        tip(X0 - 48, COL_Y - 2, 56, 66, -12592976,
                Component.translatable("gui.melnevex_tech.ore.input"),
                Component.translatable("gui.melnevex_tech.ore.input." + key() + ".tip"));
        tip(X0 - 2, Y - 14, X1 - X0 + 8, 44, accent,
                Component.translatable("gui.melnevex_tech.ore.works." + key()),
                Component.translatable("gui.melnevex_tech.ore.works." + key() + ".tip"),
                Component.translatable("gui.melnevex_tech.ore.works.numbers", TierStat.number(tier.secondsPerItem()),
                        Math.round(tier.joulesPerItem()), TierStat.number(tier.watts())),
                Component.translatable("gui.melnevex_tech.ore.pace", TierStat.number(tier.itemsPerMinute())));
        tip(114, COL_Y - 2, 60, 40, -19687,
                Component.translatable("gui.melnevex_tech.ore.output"),
                Component.translatable("gui.melnevex_tech.ore.output." + key() + ".tip"));

        if (machine().byproducts()) byproductText(g);

        // Power readout.
        section(g, POWER_X, COL_Y, POWER_W, Component.translatable("gui.melnevex_tech.furnace.power"), -10503937);
        Component w = Component.translatable("gui.melnevex_tech.unit.watts", number(watts.shown));
        Ui.textScaledCentered(g, font, w, POWER_X + POWER_W / 2f, Y - 6, 1.5f, working() ? -923952 : -6253699, false);

        Component joules = Component.translatable("gui.melnevex_tech.generator.stored_of",
                Math.round(stored.shown), menu.capacityJoules());
        UiBar.label(g, font, joules, POWER_X + POWER_W / 2, Y + 13, -923952);

        Component cable = Component.translatable(menu.supplied()
                ? "gui.melnevex_tech.furnace.cable_live" : "gui.melnevex_tech.furnace.cable_dead");
        Ui.textCentered(g, font, cable, POWER_X + POWER_W / 2, Y + 28, menu.supplied() ? -3293275 : -45747, false);

        tip(POWER_X - 4, COL_Y - 2, POWER_W + 8, 64, -10503937,
                Component.translatable("gui.melnevex_tech.furnace.power"),
                Component.translatable("gui.melnevex_tech.ore.power.tip", number((float) tier.watts())));

        // While rebuilding, a plate over the process strip.
        if (menu.status() == OreMachineBlockEntity.Status.REBUILDING) {
            Component text = Component.translatable("gui.melnevex_tech.furnace.rebuilding");
            int cx = Y + 40, tw = font.width(text) + 10, ty = Y + 6;
            // Moves to a new layer so the plate covers the process strip and its countdown rather
            // than being drawn beneath them.
            g.nextStratum(); // drawn above the process strip
            Ui.plate(g, cx - tw / 2, ty, tw, 13, -14935787, true);
            Ui.textCentered(g, font, text, cx, ty + 3, -19687, false);
        }

        // The player's inventory heading.
        section(g, 10, Y + 44, imageWidth - 20, playerInventoryTitle, -6253699);
    }

    /**
     * The byproduct readout: progress toward the next bonus item when known, scrolled
     * when too wide, with the full text on hover.
     */
    private void byproductText(GuiGraphicsExtractor g) {
        int y = Y + 30, right = X1 + 2;
        // A byproduct interval of zero or less means no counter is known, so the plain label is
        // shown in a dimmer colour.
        Component text = menu.byproductEvery() > 0
                ? Component.translatable("gui.melnevex_tech.ore.byproduct.count",
                menu.byproductCount(), menu.byproductEvery())
                : Component.translatable("gui.melnevex_tech.ore.byproduct");
        int color = menu.byproductEvery() > 0 ? -8032 : -6253699;
        // The readout is capped at the space between the strip's left part and its right edge;
        // anything longer scrolls within that width.
        int w = Math.min(font.width(text), right - (X0 + 20));
        Ui.ticker(g, font, text.getString(), right - w, y, w, color);
        tip(right - w - 2, Y + 21, w + 24, 18, -19687,
                Component.translatable("gui.melnevex_tech.ore.byproduct"),
                Component.translatable("gui.melnevex_tech.ore.byproduct.tip"));
    }

    /** Remaining ticks as seconds with one decimal. */
    private static String clock(long ticks) {
        // Ticks run at 20 per second, so one tenth of a second is two ticks; adding one before
        // halving rounds an odd tick count up. For example, 37 ticks give 19 tenths, shown as "1.9
        // s", and 1 tick gives "0.1 s" rather than zero.
        long tenths = (ticks + 1) / 2;
        return tenths / 10 + "." + tenths % 10 + " s";
    }

    private static String number(float value) {
        // Values within 0.05 of a whole number print without a decimal (59.97 shows as "60");
        // others keep one decimal. Locale.ROOT keeps the decimal point a dot whatever the player's
        // language.
        return Math.abs(value - Math.round(value)) < 0.05f ? Integer.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }
}
