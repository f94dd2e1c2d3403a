/*
 * Registers named screen-capture scenes: seven ore-machine screens, four blast furnace screens and
 * the ore page of the field guide. Each machine() or furnace() call stores a factory that, once
 * given a player, fills a MachineSlots inventory with sample stacks and a SimpleContainerData with
 * synced values, then wraps both in a real menu and screen. Item stacks come from suppliers, so
 * registry lookups wait until a factory actually runs. No block entity is involved, and slot
 * changes go to a no-op callback.
 */
package com.melnevex.tech.machine.ore.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.DocumentationScreen;
import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.Metal;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.OreMachine;
import com.melnevex.tech.machine.ore.OreMachineBlockEntity;
import com.melnevex.tech.machine.ore.OreMachineMenu;
import com.melnevex.tech.machine.ore.OreMachineTier;
import com.melnevex.tech.machine.steel.BlastFurnaceMenu;
import com.melnevex.tech.machine.steel.client.BlastFurnaceScreen;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Registers ore-machine, blast furnace and field guide screens for screen capture. */
public final class OreShots {
    /**
     * Only static registration is offered, so the class is never instantiated.
     */
    private OreShots() {}

    public static void registerAll() {
        // Shared supplier for any slot that should stay blank in a scene.
        Supplier<ItemStack> nothing = () -> ItemStack.EMPTY;
        // Powered and working.
        machine("ore_hammer_mill_2_working", OreMachine.HAMMER_MILL, Tier.T2, () -> new ItemStack(Items.RAW_IRON, 17), crushed("iron", 9), nothing, OreMachineBlockEntity.Status.WORKING, 0.62F, 1.0, true, 0, 0, false);
        // Power present but more input is needed.
        machine("ore_hammer_mill_2_needs_more", OreMachine.HAMMER_MILL, Tier.T2, () -> new ItemStack(CoreMaterials.TIN.item(Metal.Form.RAW).get()), crushed("tin", 12), nothing, OreMachineBlockEntity.Status.NEEDS_MORE, 0.0F, 0.0F, true, 0, 0, false);
        // Working, byproduct bay empty.
        machine("ore_crusher_3_working", OreMachine.CRUSHER, Tier.T3, () -> new ItemStack(Items.RAW_COPPER, 40), crushed("copper", 22), nothing, OreMachineBlockEntity.Status.WORKING, 0.35F, 1.0, true, 0, 0, false);
        // Unpowered: the NO_POWER state.
        machine("ore_crusher_4_no_power", OreMachine.CRUSHER, Tier.T4, () -> new ItemStack(CoreMaterials.LEAD.item(Metal.Form.RAW).get(), 8), nothing, nothing, OreMachineBlockEntity.Status.NO_POWER, 0.1F, 0.0F, false, 0, 0, false);
        // Washing with a gold nugget byproduct.
        machine("ore_washer_4_working", OreMachine.ORE_WASHER, Tier.T4, crushed("copper", 30), washed("copper", 18), () -> new ItemStack(Items.GOLD_NUGGET, 1), OreMachineBlockEntity.Status.WORKING, 0.8F, 1.0, true, 10, 7, false);
        // Powered but never fed: no input, everything idle.
        machine("ore_washer_4_idle", OreMachine.ORE_WASHER, Tier.T4, nothing, nothing, nothing, OreMachineBlockEntity.Status.IDLE, 0.0F, 0.0F, true, 0, 0, false);
        // Blueprint pop-out over a working machine.
        machine("ore_crusher_3_blueprint", OreMachine.CRUSHER, Tier.T3, () -> new ItemStack(Items.RAW_IRON, 12), nothing, nothing, OreMachineBlockEntity.Status.WORKING, 0.2F, 1.0, true, 0, 0, true);

        // Blast furnace: not built, heating, working, needs coke.
        furnace("ore_blast_furnace_not_built", () -> new ItemStack(Items.IRON_INGOT, 6), coke(3), nothing, new int[]{0, 0, 20, 3, 2, 1, 0, 9, 0}, true);
        // furnace() copies each nine-value array position by position into the menu's container
        // data, which BlastFurnaceMenu receives as is.
        furnace("ore_blast_furnace_heating", () -> new ItemStack(Items.IRON_INGOT, 20), coke(10), nothing, new int[]{5, 0, 860, 15, 2, 1, 200, 0, 0}, false);
        furnace("ore_blast_furnace_working", () -> new ItemStack(Items.IRON_INGOT, 14), coke(7), steel(6), new int[]{6, 450, 1500, 15, 2, 1, 110, 0, 3}, false);
        furnace("ore_blast_furnace_needs_coke", () -> new ItemStack(Items.IRON_INGOT, 9), nothing, steel(20), new int[]{3, 0, 1420, 15, 2, 1, 0, 0, 10}, false);

        // Uses registerWhole rather than register and opens the documentation screen on its "ore"
        // entry with a null first argument.
        ScreenCapture.registerWhole("field_guide_ore", player -> new DocumentationScreen(null, "ore"));
    }

    /**
     * The map lookup by metal name and the holder's get() both run only when the supplier is
     * called, so an unknown metal fails at capture time, not here.
     */
    private static Supplier<ItemStack> crushed(String metal, int count) {
        return () -> new ItemStack(OreContent.CRUSHED.get(metal).get(), count);
    }

    private static Supplier<ItemStack> washed(String metal, int count) {
        return () -> new ItemStack(OreContent.WASHED.get(metal).get(), count);
    }

    private static Supplier<ItemStack> coke(int count) {
        return () -> new ItemStack(OreContent.COKE.get(), count);
    }

    private static Supplier<ItemStack> steel(int count) {
        return () -> new ItemStack(CoreMaterials.STEEL.ingot().get(), count);
    }

    // -- factories ----------------------------------------------------------

    private static void machine(String name, OreMachine machine, Tier tier,
            Supplier<ItemStack> ingredient, Supplier<ItemStack> result, Supplier<ItemStack> byproduct,
            OreMachineBlockEntity.Status status, float progress, double load, boolean supplied,
            int every, int count, boolean blueprint) {
        // Each capture rebuilds spec, slots and values, so no state carries over between scenes.
        ScreenCapture.register(name, player -> {
            OreMachineTier spec = OreMachineTier.of(machine, tier);
            // Slot roles line up with the indices filled below: 0 input, 1 output, 2 byproduct
            // output.
            MachineSlots slots = new MachineSlots(() -> {
            }, MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT, MachineSlots.Role.OUTPUT);
            ItemStack input = ingredient.get();
            slots.setStack(0, input);
            slots.setStack(1, result.get());
            slots.setStack(2, byproduct.get());
            // Eleven values; index 6 is never set and stays at its initial zero.
            SimpleContainerData values = new SimpleContainerData(11);
            // Progress is stored in thousandths, e.g. 0.62F becomes 620.
            values.set(0, Math.round(progress * 1000));
            values.set(1, status.ordinal());
            // Power draw in tenths of a watt scaled by load; a load of 0 gives 0.
            values.set(2, (int) Math.round(spec.watts() * load * 10));
            // Stored energy reads as full capacity in joules, except NO_POWER scenes, which
            // multiply it by 0.
            values.set(3, (int) (spec.capacityMillijoules() / 1000 * (status == OreMachineBlockEntity.Status.NO_POWER ? 0 : 1)));
            values.set(4, (int) (spec.capacityMillijoules() / 1000));
            values.set(5, supplied ? 1 : 0);
            // Hammer mills always get 2; other machines get 1 with input in slot 0 and 0 without.
            values.set(7, machine == OreMachine.HAMMER_MILL ? 2 : input.isEmpty() ? 0 : 1);
            values.set(8, every);
            values.set(9, count);
            // Remaining ticks: with progress 0.62 and, say, 10 seconds per item, (1 - 0.62) * 10 *
            // 20 = 76.
            values.set(10, (int) Math.round((1F - progress) * spec.secondsPerItem() * 20.0));
            OreMachineMenu menu = new OreMachineMenu(9300, player.getInventory(), machine, tier, slots, values, null);
            // The title comes from the machine's family name, not from the scene name.
            OreMachineScreen screen = new OreMachineScreen(menu, player.getInventory(), OreContent.family(machine).name());
            // Blueprint scenes open the pop-out before the screen is returned for capture.
            if (blueprint) screen.withBlueprintOpen();
            return screen;
        });
    }

    private static void furnace(String name, Supplier<ItemStack> metal, Supplier<ItemStack> coke,
            Supplier<ItemStack> steel, int[] data, boolean blueprint) {
        ScreenCapture.register(name, player -> {
            // Roles here are input, fuel and output, matching metal, coke and steel in slots 0 to
            // 2.
            MachineSlots slots = new MachineSlots(() -> {
            }, MachineSlots.Role.INPUT, MachineSlots.Role.FUEL, MachineSlots.Role.OUTPUT);
            slots.setStack(0, metal.get());
            slots.setStack(1, coke.get());
            slots.setStack(2, steel.get());
            SimpleContainerData values = new SimpleContainerData(9);
            // An array shorter than nine leaves the remaining values at zero; a longer one would
            // throw on the first index past eight.
            for (int i = 0; i < data.length; i++) {
                values.set(i, data[i]);
            }
            BlastFurnaceMenu menu = new BlastFurnaceMenu(9310, player.getInventory(), slots, values, null);
            BlastFurnaceScreen screen = new BlastFurnaceScreen(menu, player.getInventory(),
                    Component.translatable("gui.melnevex_tech.blast_furnace"));
            if (blueprint) screen.withBlueprintOpen();
            return screen;
        });
    }
}
