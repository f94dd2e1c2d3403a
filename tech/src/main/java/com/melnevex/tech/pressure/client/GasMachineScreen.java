/*
 * Draws one container screen shared by three gas machines, branching on the menu's machine for its
 * accent colour, blueprint specs, slot examples, gauges and lane text. Slot coordinates come from
 * GasMachineMenu.positions, read as x at index 0 and y at index 1. Outside the blender, slots pair
 * up with the input at the even index and the output at the odd index. drawBody updates the
 * smoothed stored and watts values each frame, and drawForeground prints their shown values.
 * Status, tier, step, mix and pressures are all read from the menu.
 */
package com.melnevex.tech.pressure.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiTrail;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.pressure.GasCylinderItem;
import com.melnevex.tech.pressure.GasItems;
import com.melnevex.tech.pressure.GasMachine;
import com.melnevex.tech.pressure.GasMachineBlock;
import com.melnevex.tech.pressure.GasMachineBlockEntity;
import com.melnevex.tech.pressure.GasMachineMenu;
import com.melnevex.tech.pressure.GasMachineTier;
import com.melnevex.tech.pressure.GasMix;
import com.melnevex.tech.pressure.GasText;
import com.melnevex.tech.pressure.PressureContent;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TierStat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Shared screen for the three gas machines (compressor, air separator and gas
 * blender): per-machine lanes with pressure gauges and vessel readings, a power
 * column with stored energy, and a blueprint of ports and specs built from
 * {@link #blueprint()}.
 */
public final class GasMachineScreen extends UiContainerScreen<GasMachineMenu> {

    /** Power column layout. */
    private static final int POWER_X = 188;
    /**
     * Width of the power column; its centre, POWER_X + POWER_W / 2 = 217, places the watts and
     * cable lines.
     */
    private static final int POWER_W = 58;
    /**
     * Top y of the section headers; rows are offset from it, for example the watts reading at
     * COL_Y + 20 = 48.
     */
    private static final int COL_Y = 28;

    /**
     * Smoothed readings: drawBody feeds in the raw menu values, and the foreground prints
     * stored.shown and watts.shown, so the text follows the drawn bar.
     */
    private final UiValue stored = new UiValue();
    private final UiValue watts = new UiValue();

    public GasMachineScreen(GasMachineMenu menu, Inventory inventory, Component title) {
        // The accent has to come from a static call on the menu, because instance methods cannot
        // run before super; the screen is 256 by 206.
        super(menu, inventory, title, 256, 206, accent(menu.machine()));
    }

    /**
     * The switch expression has no default, so a new GasMachine constant will not compile until it
     * gets an accent.
     */
    private static int accent(GasMachine machine) {
        return switch (machine) {
            case COMPRESSOR -> 0xFFB4C2CE;
            case AIR_SEPARATOR -> 0xFF5FB8FF;
            case GAS_BLENDER -> 0xFF3FD8B0;
        };
    }

    private GasMachine machine() {
        return menu.machine();
    }

    /**
     * Prefixes every gas screen key, so tr("intake.blocked") looks up
     * "gui.melnevex_tech.gas.intake.blocked".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.gas." + key, args);
    }

    /**
     * Gates the animated parts: the gauge flow, the watts colour and the bar's active flag.
     */
    private boolean working() {
        return menu.status() == GasMachineBlockEntity.Status.WORKING;
    }

    @Override
    protected String helpTopic() {
        return "pressure";
    }

    @Override
    protected Tier tier() {
        return menu.tier().tier();
    }

    @Override
    protected List<Component> tierDetails() {
        GasMachineTier current = menu.tier();
        List<Component> details = new ArrayList<>();
        TierFamily<GasMachineTier, GasMachineBlock> family = PressureContent.family(machine());
        // Adds lines only when a next tier exists and this machine's family has a block for it; at
        // the top tier the list stays empty.
        current.tier().next().filter(family::has).ifPresent(next -> {
            // Lists each stat change between the current tier and the same machine at the next
            // tier.
            current.changesTo(GasMachineTier.of(machine(), next))
                    .forEach(line -> details.add(line.withColor(0xFFCDBFA5)));
            // Adds one more line, naming either the upgrade kit's item or saying that no kit
            // exists yet.
            TierContent.kit(next).ifPresentOrElse(
                    kit -> details.add(Component.translatable("tier.melnevex_tech.tooltip.upgrade",
                            kit.get().getDefaultInstance().getHoverName()).withColor(0xFFA0937D)),
                    () -> details.add(Component.translatable("tier.melnevex_tech.tooltip.no_kit_yet")
                            .withColor(0xFFA0937D)));
        });
        return details;
    }

    // -- blueprint ------------------------------------------------------------

    @Override
    protected UiBlueprint blueprint() {
        GasMachineTier t = menu.tier();

        // Specs shared by all three machines come first; the machine-specific energy costs follow,
        // and the store spec and note always close the list.
        UiBlueprint bp = new UiBlueprint()
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .ports(UiBlueprint.Kind.ITEM, PortMode.BOTH, UiBlueprint.Face.LEFT,
                        UiBlueprint.Face.RIGHT, UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM)
                .spec(Blueprints.label("draw"), UiUnits.watts(t.watts()))
                .spec(Blueprints.label("gas_efficiency"), UiUnits.percent(t.efficiency()))
                .spec(Blueprints.label("outlet"), UiUnits.atmospheres(t.outletAtm()))
                .spec(Blueprints.label("gas_flow"), Component.translatable(
                        "gui.melnevex_tech.gas.litres_per_second", TierStat.number(t.flowLps())));

        switch (machine()) {
            case COMPRESSOR -> bp.spec(Blueprints.label("dive_tank"),
                    UiUnits.joules(t.joulesPerDiveTank()));
            case AIR_SEPARATOR -> bp
                    .spec(Blueprints.label("oxygen_litre"), UiUnits.joules(t.joulesPerOxygenLitre()))
                    .spec(Blueprints.label("helium_litre"), UiUnits.joules(t.joulesPerHeliumLitre()));
            // The blender adds no per-output energy spec.
            case GAS_BLENDER -> { }
        }

        return bp.spec(Blueprints.label("store"), UiUnits.joules(menu.capacityJoules()))
                .note(Blueprints.note(machine().id()));
    }

    // -- status ---------------------------------------------------------------

    @Override
    protected UiStatus status() {
        GasMachineBlockEntity.Status s = menu.status();
        int color = switch (s) {
            case WORKING -> 0xFF9BE34A;
            case IDLE -> 0xFFCDBFA5;
            // Failure states share one colour; the waiting states below share another.
            case NO_POWER, INTAKE_BLOCKED, TOO_RICH -> 0xFFFF4D4D;
            case NEEDS_OXYGEN, NEEDS_HELIUM -> 0xFFFFB319;
            case FULL -> 0xFFFFB319;
            case REBUILDING -> 0xFFFFB319;
            case PAUSED -> 0xFF5FB8FF;
        };
        // Only the four states where the machine is stalled waiting on something pulse; FULL and
        // REBUILDING keep a steady colour.
        boolean pulse = s == GasMachineBlockEntity.Status.NO_POWER
                || s == GasMachineBlockEntity.Status.INTAKE_BLOCKED
                || s == GasMachineBlockEntity.Status.NEEDS_OXYGEN
                || s == GasMachineBlockEntity.Status.NEEDS_HELIUM;
        // The tooltip key also carries the machine id, so each machine can explain the same status
        // in its own way.
        return new UiStatus(tr("status." + s.key()), tr("status." + s.key() + ".tip." + machine().id()),
                color, pulse);
    }

    // -- slots: an example vessel and tinted slots ----------------------------

    @Override
    protected ItemStack slotExample(Slot slot) {
        // Indexes at or past machineSlots belong to the player inventory and never show an
        // example.
        if (slot.index >= menu.machineSlots()) return ItemStack.EMPTY;
        GasCylinderItem cylinder = (GasCylinderItem) PressureContent.GAS_CYLINDER.get();
        // The blender's supply slots show a filled example tank when empty.
        if (machine() == GasMachine.GAS_BLENDER && slot.index == 0) {
            // Blender slots 0 and 1 are the oxygen and helium supplies, so their examples are
            // cylinders already filled with that gas.
            return cylinder.filled(GasMix.Gas.OXYGEN, 200.0);
        }
        if (machine() == GasMachine.GAS_BLENDER && slot.index == 1) {
            return cylinder.filled(GasMix.Gas.HELIUM, 200.0);
        }
        // Output slots (odd indices, or the blender's slot 3) show no example.
        int[][] at = GasMachineMenu.positions(machine());
        // For example, compressor slot 1 is odd and so an output with no example, while blender
        // slot 2 is its input vessel and shows an empty cylinder.
        boolean out = (slot.index % 2 == 1 && machine() != GasMachine.GAS_BLENDER)
                || (machine() == GasMachine.GAS_BLENDER && slot.index == 3);
        // An empty positions table also gives no example.
        return out || at.length == 0 ? ItemStack.EMPTY : new ItemStack(cylinder);
    }

    @Override
    protected int slotAccent(Slot slot) {
        if (slot.index >= menu.machineSlots()) return 0; // player inventory slots stay untinted
        // Output slots and input slots get different tints.
        boolean out = machine() == GasMachine.GAS_BLENDER ? slot.index == 3 : slot.index % 2 == 1;
        return out ? 0xFFFFB319 : 0xFF3FD8B0;
    }

    // -- background: the pressure gauges --------------------------------------

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        stored.update(menu.storedJoules());
        watts.update(menu.watts());

        // Each gauge runs from 22 px right of the input slot's x to 6 px left of the output slot's
        // x, at the input slot's y.
        int[][] at = GasMachineMenu.positions(machine());
        switch (machine()) {
            case COMPRESSOR -> gauge(g, at[0][0] + 22, at[1][0] - 6, at[0][1],
                    menu.stack(0), 0xFFB4C2CE);
            case AIR_SEPARATOR -> {
                // Row colours match the separator's three lanes: oxygen, then nitrogen, then
                // helium.
                int[] colors = {GasText.colour(GasMix.Gas.OXYGEN), 0xFFB4C2CE,
                        GasText.colour(GasMix.Gas.HELIUM)};
                // Row r pairs input slot 2r with output slot 2r + 1, so rows 0 to 2 cover slots 0
                // to 5.
                for (int row = 0; row < 3; row++) {
                    gauge(g, at[row * 2][0] + 22, at[row * 2 + 1][0] - 6, at[row * 2][1],
                            menu.stack(row * 2), colors[row]);
                }
            }
            case GAS_BLENDER -> {
                // The blender's gauge measures the mixing vessel in slot 2 against output slot 3.
                gauge(g, at[2][0] + 22, at[3][0] - 6, at[2][1], menu.stack(2), 0xFF3FD8B0);
                // The line from a supply to the vessel is lit while the step it feeds runs.
                int line = menu.step() == 1 ? GasText.colour(GasMix.Gas.HELIUM)
                        : menu.step() == 2 ? GasText.colour(GasMix.Gas.OXYGEN) : 0xFF5A5046;
                // The oxygen supply row (slot 0) lights only in step 2, and the helium row (slot
                // 1) only in step 1.
                g.fill(at[0][0] + 18, at[0][1] + 8, at[2][0] - 8, at[0][1] + 9,
                        menu.step() == 2 ? line : 0xFF5A5046);
                g.fill(at[1][0] + 18, at[1][1] + 8, at[2][0] - 8, at[1][1] + 9,
                        menu.step() == 1 ? line : 0xFF5A5046);
                // A vertical joint that joins both supply rows; it is never lit.
                g.fill(at[2][0] - 8, at[0][1] + 8, at[2][0] - 7, at[1][1] + 9, 0xFF5A5046);
                // The stub into the vessel lights for any step above 0, including step 3.
                g.fill(at[2][0] - 8, at[2][1] + 8, at[2][0] - 2, at[2][1] + 9,
                        menu.step() > 0 ? 0xFF3FD8B0 : 0xFF5A5046);
            }
        }

        // Stored power bar; it pulses a warning while the machine has no power.
        int capacity = Math.max(1, menu.capacityJoules());
        // With no power this is 0.35 plus 0.35 times the pulse, so a pulse of 1 gives 0.7; in any
        // other state it is 0.
        float deficity = menu.status() == GasMachineBlockEntity.Status.NO_POWER
                ? 0.35f + 0.35f * Ui.pulse(1.4f) : 0f;
        // The active flag is set only when the cable supplies power and the machine is working.
        UiBar.draw(g, 190, 66, 54, 10, stored, capacity, 0xFF5FB8FF, false,
                deficity, menu.supplied() && working(), 0f, 0);
    }

    /**
     * Draws a pressure trail between a slot pair, filled to the vessel's
     * pressure as a 0–1 fraction of the target pressure.
     */
    private void gauge(GuiGraphicsExtractor g, int x0, int x1, int slotY, ItemStack vessel, int color) {
        // A null gas means there is no vessel or no gas in it, and that leaves the trail empty.
        BreathingGas gas = GasItems.gas(vessel);
        float fill = 0f;
        if (gas != null) {
            // Sets the target to at least 1 atm before dividing; for example, 150 atm against a
            // 200 atm target fills 0.75, and anything above the target is clamped to 1.
            double target = Math.max(1.0, menu.targetAtm());
            fill = (float) Math.clamp(gas.pressureAtm() / target, 0.0, 1.0);
        }
        // Insets the trail 1 px on each side; the trail animates only while working with a vessel
        // that is not yet full.
        UiTrail.draw(g, x0 + 1, slotY + 8, x1 - x0 - 2, fill, color,
                working() && gas != null && fill < 1f);
    }

    // -- foreground: lane labels and vessel readings --------------------------

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int[][] at = GasMachineMenu.positions(machine());

        switch (machine()) {
            case COMPRESSOR -> {
                section(g, 10, COL_Y, 166, tr("compressor.lane"), 0xFFB4C2CE);
                vesselText(g, at[0][0] + 22, at[1][0] - 6, at[0][1], menu.stack(0));
                // A blocked intake replaces the intake pressure reading with a warning line, and
                // that warning is also drawn in the alert colour.
                Component intake = menu.status() == GasMachineBlockEntity.Status.INTAKE_BLOCKED
                        ? tr("intake.blocked")
                        : tr("intake", GasText.atm(menu.intakeAtm()));
                List<FormattedCharSequence> lines = font.split(intake, 174);
                for (int i = 0; i < lines.size(); i++) {
                    g.text(font, lines.get(i), 10, 88 + 9 * i,
                            menu.status() == GasMachineBlockEntity.Status.INTAKE_BLOCKED
                                    ? 0xFFFF4D4D : 0xFFA0937D, false);
                }
                // Hover area over the compressor lane; its numbers line shows the joules per dive
                // tank rounded to a whole number, plus the tier's draw.
                tip(10, COL_Y, 166, 70, 0xFFB4C2CE, tr("compressor.lane"), tr("compressor.lane.tip"),
                        tr("compressor.numbers",
                                Math.round(menu.tier().joulesPerDiveTank()),
                                TierStat.number(menu.tier().watts())));
            }
            case AIR_SEPARATOR -> {
                section(g, 10, COL_Y + 2, 166, tr("separator.lanes"), 0xFF5FB8FF);
                String[] names = {"oxygen", "nitrogen", "helium"};
                for (int row = 0; row < 3; row++) {
                    // Each lane's name and reading align to its input slot's row, with the reading
                    // centred between the slot pair.
                    int y = at[row * 2][1];
                    int x0 = at[row * 2][0] + 22, x1 = at[row * 2 + 1][0] - 6;
                    Ui.text(g, font, tr(names[row]), x0 + 2, y - 1, 0xFFCDBFA5);
                    BreathingGas gas = GasItems.gas(menu.stack(row * 2));
                    if (gas == null) {
                        // An empty lane pulses its prompt between two colours.
                        Ui.textCentered(g, font, tr("add_vessel"), (x0 + x1) / 2, y + 14,
                                Ui.mix(0xFFA0937D, 0xFF3FD8B0, Ui.pulse(1.8f)), false);
                    } else {
                        Ui.textCentered(g, font, tr("atm_of", GasText.atm(gas.pressureAtm()),
                                GasText.atm(menu.targetAtm())), (x0 + x1) / 2, y + 14, 0xFFF1E6D0, false);
                    }
                    // Each row gets its own hover area, 22 px tall from 4 px above the slot.
                    tip(10, y - 4, 166, 22, 0xFF5FB8FF, tr(names[row]), tr("separator." + names[row] + ".tip"));
                }
            }
            case GAS_BLENDER -> {
                section(g, 8, COL_Y, 40, tr("supplies"), 0xFF3FD8B0);
                Ui.text(g, font, tr("oxygen"), 8, at[0][1] + 20, 0xFFA0937D);
                Ui.text(g, font, tr("helium"), 8, at[1][1] + 20, 0xFFA0937D);

                section(g, 62, COL_Y, 114, tr("blender.mix"), 0xFF3FD8B0);
                GasMix.Gas mix = menu.mix();
                Component name = GasText.name(mix);
                // The target suffix is dropped when the target is 0 or below, so only the mix name
                // remains.
                Component to = menu.targetAtm() > 0
                        ? tr("to_atm", GasText.atm(menu.targetAtm())) : Component.empty();
                Ui.ticker(g, font, name.copy().append(" ").append(to).getString(), 62, COL_Y + 12, 114, 0xFFF1E6D0);
                Ui.ticker(g, font, tr("band", GasText.atm(GasMix.minDepthM(mix)),
                        GasText.atm(GasMix.maxDepthM(mix))).getString(), 62, COL_Y + 54, 114, 0xFFA0937D);
                // Indexed directly by step, which must be 0 to 3; step 0 draws nothing because of
                // the guard below.
                String[] steps = {"", "adding.helium", "adding.oxygen", "adding.air"};
                if (menu.step() > 0) {
                    Ui.ticker(g, font, tr(steps[menu.step()]).getString(), 62, COL_Y + 66, 114, 0xFF3FD8B0);
                }
                // The vessel reading uses the same slot 2 to slot 3 span as the blender gauge.
                vesselText(g, at[2][0] + 22, at[3][0] - 6, at[2][1], menu.stack(2));

                tip(8, COL_Y, 44, 76, 0xFF3FD8B0, tr("supplies"), tr("supplies.tip"));
                tip(62, COL_Y, 114, 76, 0xFF3FD8B0, tr("blender.mix"), tr("blender.mix.tip"));
            }
        }

        // -- power and storage ---------------------------------------------------
        section(g, POWER_X, COL_Y, POWER_W, Component.translatable("gui.melnevex_tech.furnace.power"), 0xFF5FB8FF);
        // Shows the smoothed draw, not the raw menu value.
        Component w = Component.translatable("gui.melnevex_tech.unit.watts", TierStat.number(watts.shown));
        Ui.textScaledCentered(g, font, w, POWER_X + POWER_W / 2f, COL_Y + 20, 1.5f,
                working() ? 0xFFF1E6D0 : 0xFFA0937D, false);
        // Stored energy is rounded to whole joules and shown against the unsmoothed capacity.
        Component joules = Component.translatable("gui.melnevex_tech.generator.stored_of",
                Math.round(stored.shown), menu.capacityJoules());
        UiBar.label(g, font, joules, POWER_X + 29, COL_Y + 39, 0xFFF1E6D0);
        // The cable line turns to the alert colour whenever the machine is not supplied.
        Component cable = Component.translatable(menu.supplied()
                ? "gui.melnevex_tech.furnace.cable_live" : "gui.melnevex_tech.furnace.cable_dead");
        Ui.textCentered(g, font, cable, POWER_X + POWER_W / 2, COL_Y + 54, menu.supplied() ? 0xFFCDBFA5 : 0xFFFF4D4D, false);
        tip(POWER_X - 4, COL_Y - 2, POWER_W + 8, COL_Y + 36, 0xFF5FB8FF,
                Component.translatable("gui.melnevex_tech.furnace.power"),
                tr("power.tip", TierStat.number(menu.tier().watts())));

        // The inventory header spans the screen width less a 10 px margin on each side.
        section(g, 10, 108, imageWidth - 20, playerInventoryTitle, 0xFFA0937D);
    }

    /** Labels a vessel with its pressure against the target and its gas, or asks for one. */
    private void vesselText(GuiGraphicsExtractor g, int x0, int x1, int slotY, ItemStack vessel) {
        // With a vessel, this draws two lines: pressure against the target just above the slot,
        // and the gas name 12 px lower. Without one, only the pulsing prompt appears at that lower
        // spot.
        BreathingGas gas = GasItems.gas(vessel);
        int cx = (x0 + x1) / 2;
        if (gas == null) {
            Ui.textCentered(g, font, tr("add_vessel"), cx, slotY + 12,
                    Ui.mix(0xFFA0937D, 0xFF3FD8B0, Ui.pulse(1.8f)), false);
        } else {
            Ui.textCentered(g, font, tr("atm_of", GasText.atm(gas.pressureAtm()),
                    GasText.atm(menu.targetAtm())), cx, slotY - 1, 0xFFF1E6D0, false);
            Ui.textCentered(g, font, GasText.name(GasMix.Gas.of(gas)), cx, slotY + 12, 0xFFA0937D, false);
        }
    }
}
