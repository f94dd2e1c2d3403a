/*
 * Registers named screen captures for the gas machines and hull controllers, plus one field-guide
 * page. Each capture is added through ScreenCapture under its name with a lambda that
 * ScreenCapture calls with a player. The lambda builds a slot grid and a 14-entry container data
 * block, wraps them in the matching menu, and returns the screen. registerAll supplies the sample
 * values, while machine and controller turn them into container data.
 */
package com.melnevex.tech.pressure.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.DocumentationScreen;
import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.pressure.GasCylinderItem;
import com.melnevex.tech.pressure.GasItems;
import com.melnevex.tech.pressure.GasMachine;
import com.melnevex.tech.pressure.GasMachineBlockEntity;
import com.melnevex.tech.pressure.GasMachineMenu;
import com.melnevex.tech.pressure.GasMachineTier;
import com.melnevex.tech.pressure.GasMix;
import com.melnevex.tech.pressure.HullControllerBlock;
import com.melnevex.tech.pressure.HullControllerBlockEntity;
import com.melnevex.tech.pressure.HullControllerMenu;
import com.melnevex.tech.pressure.PressureContent;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Screen captures of the pressure machines and hull controllers. Each menu is built over
 * a scratch inventory that nothing listens to, with the synced container fields set
 * directly so the screens show the sampled state.
 */
public final class PressureShots {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private PressureShots() {}

    /**
     * Only registers builders here; no menu or screen is built until ScreenCapture invokes a
     * lambda with a player.
     */
    public static void registerAll() {
        // Its oxygen() and helium() values reach data slots 10 and 11 as 180 and 450, the
        // blender's target mix.
        var eighteen = new GasMix.Gas(0.18, 0.45); // trimix

        // Compressor: filling one cylinder, the second one full.
        machine("pressure_compressor_2_working", GasMachine.COMPRESSOR, Tier.T2,
                GasMachineBlockEntity.Status.WORKING,
                () -> new ItemStack[] { cyl(GasMix.Gas.AIR, 142), cyl(GasMix.Gas.AIR, 200) },
                0.71f, 142, 200, 0, 1.0, EAN32);
        // ...and with its intake blocked, an empty cylinder loaded.
        machine("pressure_compressor_2_blocked", GasMachine.COMPRESSOR, Tier.T2,
                GasMachineBlockEntity.Status.INTAKE_BLOCKED,
                () -> new ItemStack[] { empty(), ItemStack.EMPTY },
                0.0f, 0, 200, 0, 0.0, EAN32);

        // Separator: filling an oxygen cylinder, with nitrogen and helium outputs.
        machine("pressure_air_separator_3_working", GasMachine.AIR_SEPARATOR, Tier.T3,
                GasMachineBlockEntity.Status.WORKING,
                () -> new ItemStack[] { cyl(GasMix.Gas.OXYGEN, 64), ItemStack.EMPTY,
                        cyl(GasMix.Gas.NITROGEN, 186), cyl(GasMix.Gas.NITROGEN, 200), cyl(GasMix.Gas.HELIUM, 12),
                        ItemStack.EMPTY },
                0.32f, 64, 200, 0, 1.0, EAN32);

        // Blender: mixing trimix into a 12 L tank.
        machine("pressure_gas_blender_3_trimix", GasMachine.GAS_BLENDER, Tier.T3,
                GasMachineBlockEntity.Status.WORKING,
                () -> new ItemStack[] { cyl(GasMix.Gas.OXYGEN, 171), cyl(GasMix.Gas.HELIUM, 118),
                        tank12(106, 0.186, 0.85), ItemStack.EMPTY },
                0.53f, 106, 200, 3, 1.0, eighteen);
        // ...stalled with no helium loaded.
        machine("pressure_gas_blender_3_needs_helium", GasMachine.GAS_BLENDER, Tier.T3,
                GasMachineBlockEntity.Status.NEEDS_HELIUM,
                () -> new ItemStack[] { cyl(GasMix.Gas.OXYGEN, 200), ItemStack.EMPTY,
                        tank12(0, 0.2095, 0.0), ItemStack.EMPTY },
                0.0f, 0, 200, 0, 0.0, new GasMix.Gas(0.1, 0.7));
        // Habitat draining.
        controller("pressure_habitat_draining", HullControllerBlock.Kind.HABITAT,
                () -> cyl(GasMix.Gas.AIR, 120),
                new int[] { HullControllerBlockEntity.Status.DRAINING.ordinal(),
                        4000, 18000, 20000, 1, 64, 300, 1100, 100, 6000, 21, 210, 43, 0 });

        // Habitat holding pressure.
        controller("pressure_habitat_holding", HullControllerBlock.Kind.HABITAT,
                () -> cyl(GasMix.Gas.AIR, 20),
                new int[] { HullControllerBlockEntity.Status.HOLDING.ordinal(),
                        210, 20000, 20000, 1, 64, 800, 5400, 100, 1000, 0, 210, 64, 0 });

        // Habitat with leaks and no gas cylinder.
        controller("pressure_habitat_leaks", HullControllerBlock.Kind.HABITAT,
                () -> ItemStack.EMPTY,
                new int[] { HullControllerBlockEntity.Status.LEAKS.ordinal(),
                        0, 20000, 20000, 1, 512, 0, 1100, 100, 0, 0, 50, 0, 0 });

        // Habitat pressurizing while replacing the room air.
        controller("pressure_habitat_replacing_room_air", HullControllerBlock.Kind.HABITAT,
                () -> cyl(GasMix.Gas.AIR, 20),
                new int[] { HullControllerBlockEntity.Status.PRESSURIZING.ordinal(),
                        4000, 18000, 20000, 1, 64, 800, 0, 80, 1000, 0, 210, 64, 0 });

        // Habitat draining from the centre.
        controller("pressure_habitat_centre_draining", HullControllerBlock.Kind.HABITAT,
                () -> cyl(GasMix.Gas.AIR, 120),
                new int[] { HullControllerBlockEntity.Status.DRAINING.ordinal(),
                        0, 20000, 20000, 1, 64, 800, 100, 100, 6000, 21, 210, 43, 0 });

        // Chamber mid-treatment on oxygen.
        controller("pressure_chamber_treating", HullControllerBlock.Kind.CHAMBER,
                () -> cyl(GasMix.Gas.OXYGEN, 188),
                new int[] { HullControllerBlockEntity.Status.TREATING.ordinal(),
                        20, 400, 400, 1, 2, 300, 100, 280, 9400, 280, 10, 61, 1 });

        // Airlock fully flooded.
        controller("pressure_airlock_flooded", HullControllerBlock.Kind.AIRLOCK,
                () -> cyl(GasMix.Gas.AIR, 160),
                new int[] { HullControllerBlockEntity.Status.FLOODED.ordinal(),
                        0, 2000, 2000, 1, 2, 300, 1180, 1180, 8000, 2, 2120, 2, 7 });

        // Airlock draining.
        controller("pressure_airlock_draining", HullControllerBlock.Kind.AIRLOCK,
                () -> cyl(GasMix.Gas.AIR, 160),
                new int[] { HullControllerBlockEntity.Status.DRAINING.ordinal(),
                        4000, 1800, 2000, 1, 2, 300, 1180, 100, 8000, 3, 2120, 1, 7 });

        // Uses registerWhole rather than register, and the lambda ignores its player argument.
        ScreenCapture.registerWhole("field_guide_pressure", p -> new DocumentationScreen(null, "pressure"));
    }

    /**
     * This static field is initialised when the class loads, so it is already set when registerAll
     * runs, even though it is declared below that method.
     */
    private static final GasMix.Gas EAN32 = new GasMix.Gas(0.32, 0);

    /**
     * Casts the registered cylinder item to GasCylinderItem and lets it build a stack already
     * filled with the given gas at the given atm.
     */
    private static ItemStack cyl(GasMix.Gas gas, double atm) {
        return ((GasCylinderItem) PressureContent.GAS_CYLINDER.get()).filled(gas, atm);
    }

    /**
     * A bare cylinder stack with no gas data written to it, unlike cyl and tank12.
     */
    private static ItemStack empty() {
        return new ItemStack((ItemLike) PressureContent.GAS_CYLINDER.get());
    }

    /**
     * Builds the cylinder by hand so oxygen, helium and atm can be set freely, with a fixed 12.0
     * passed as the fourth BreathingGas value.
     */
    private static ItemStack tank12(double atm, double oxygen, double helium) {
        ItemStack tank = new ItemStack((ItemLike) PressureContent.GAS_CYLINDER.get());
        // Writes the gas data onto the stack, so this must run before the stack is returned.
        GasItems.set(tank, new BreathingGas(oxygen, helium, atm, 12.0));
        return tank;
    }

    /**
     * The psi and progress arguments in registerAll are chosen to match the first cylinder. For
     * example, 142 of 200 gives progress 0.71, stored as 710 in slot 0.
     */
    private static void machine(String name, GasMachine machine, Tier tier,
                                GasMachineBlockEntity.Status status,
                                Supplier<ItemStack[]> slots,
                                float progress, double psi, double target, int idx, double pulse,
                                GasMix.Gas mix) {
        ScreenCapture.register(name, player -> {
            // Calls the supplier inside the capture, so every capture gets new stacks rather than
            // ones shared with an earlier run.
            ItemStack[] stacks = slots.get();
            GasMachineTier spec = GasMachineTier.of(machine, tier);
            // The grid's layout comes from the machine's roles. The no-op callback means changes
            // to the stacks notify nothing.
            MachineSlots slotGrid = new MachineSlots(() -> {}, GasMachineBlockEntity.roles(machine));
            // Stops at the shorter of the two lengths: extra sample stacks are dropped, and grid
            // slots beyond the array stay empty. Copies are stored, so the sample arrays are not
            // touched.
            for (int i = 0; i < stacks.length && i < slotGrid.size(); i++) slotGrid.setStack(i, stacks[i].copy());
            // Slots 6 and 13 are never set and keep their initial zero.
            SimpleContainerData data = new SimpleContainerData(14);
            data.set(0, Math.round(progress * 1000f));
            data.set(1, status.ordinal());
            // With a pulse of 0, as in the blocked and needs-helium shots, the reported power is
            // 0. Math.round on a double returns a long, hence the cast.
            data.set(2, (int) Math.round(spec.watts() * pulse * 10));
            // Slots 3 and 4 get the same value, the spec capacity divided by 1000.
            data.set(3, (int) (spec.capacityMillijoules() / 1000));
            data.set(4, (int) (spec.capacityMillijoules() / 1000));
            data.set(5, pulse > 0 ? 1 : 0);
            // Pressure values are stored times ten, so psi 142 becomes 1420 and a target of 200
            // becomes 2000.
            data.set(7, (int) Math.round(psi * 10));
            data.set(8, (int) Math.round(target * 10));
            // A blocked intake reads no oxygen.
            data.set(9, status == GasMachineBlockEntity.Status.INTAKE_BLOCKED ? 0 : 101);
            // Fractions are stored in thousandths, so EAN32's oxygen of 0.32 becomes 320.
            data.set(10, (int) Math.round(mix.oxygen() * 1000));
            data.set(11, (int) Math.round(mix.helium() * 1000));
            // idx is 3 only in the trimix blender shot and 0 in every other call.
            data.set(12, idx);
            GasMachineMenu menu = new GasMachineMenu(9400, player.getInventory(),
                    machine, tier, slotGrid, data, null);
            // The screen title is the name of the machine's family.
            return new GasMachineScreen(menu, player.getInventory(), PressureContent.family(machine).name());
        });
    }

    /**
     * data is copied into the 14-entry container, with index 0 holding the status ordinal. Every
     * call above passes exactly 14 values, and an array longer than 14 would not fit.
     */
    private static void controller(String name, HullControllerBlock.Kind kind,
                                   Supplier<ItemStack> slot, int[] data) {
        ScreenCapture.register(name, player -> {
            // Only the input slot (index 0) is filled, so the output slot stays empty in every
            // controller shot.
            MachineSlots slots = new MachineSlots(() -> {}, MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT);
            // The supplier is called once per capture, so each capture gets its own stack.
            slots.setStack(0, slot.get());
            SimpleContainerData container = new SimpleContainerData(14);
            for (int i = 0; i < data.length; i++) container.set(i, data[i]);
            HullControllerMenu menu = new HullControllerMenu(9410, player.getInventory(),
                    kind, slots, container, null);
            // The title is a translation key built from the kind's id, resolved through the
            // language files.
            return new HullControllerScreen(menu, player.getInventory(),
                    Component.translatable("block.melnevex_tech." + kind.id()));
        });
    }
}
