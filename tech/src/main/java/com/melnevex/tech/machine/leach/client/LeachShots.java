package com.melnevex.tech.machine.leach.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.Metal;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.machine.leach.LeachBlockEntity;
import com.melnevex.tech.machine.leach.LeachContent;
import com.melnevex.tech.machine.leach.LeachMath;
import com.melnevex.tech.machine.leach.LeachMenu;
import com.melnevex.tech.machine.leach.LeachTier;

import java.util.function.Supplier;

import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Fixed states of the leach screen, registered for dev screen capture.
 *
 * <p>Each shot builds a menu from set slots and synced values, so the screen
 * shows a chosen state. {@code leach_5_blueprint} opens the blueprint view.
 */
final class LeachShots {

    private LeachShots() {}

    static void registerAll() {
        final Supplier<ItemStack> none = () -> ItemStack.EMPTY;
        final Tier tier = Tier.T5;

        // --- the cycle, mid-cook, with acid queued ------------------------
        shot("leach_5_crushed_working", tier,
                () -> new ItemStack(LeachContent.CRUSHED_URANIUM.get(), 14), acid(5), cake(9),
                LeachBlockEntity.Status.WORKING, 0.4f, 2, 1, 1, 3, 1.0, true, false);

        // --- granite: a large batch with granite's own work -----------------
        shot("leach_5_granite_working", tier,
                () -> new ItemStack(Items.GRANITE, 50), acid(6), cake(2),
                LeachBlockEntity.Status.WORKING, 0.7f, 85, 37, 3, 1, LeachMath.graniteWork(), true, false);

        // --- raw ore loaded, but no acid --------------------------------
        shot("leach_5_needs_acid", tier,
                () -> new ItemStack(CoreMaterials.URANIUM.item(Metal.Form.RAW).get(), 6), none, none,
                LeachBlockEntity.Status.NEEDS_ACID, 0.0f, 1, 0, 1, 1, 1.0, true, false);

        // --- nothing loaded -----------------------------------------------
        shot("leach_5_idle", tier, none, none, none,
                LeachBlockEntity.Status.IDLE, 0.0f, 0, 0, 0, 0, 1.0, true, false);

        // --- the guide view: the blueprint card ---------------------------
        shot("leach_5_blueprint", tier,
                () -> new ItemStack(LeachContent.CRUSHED_URANIUM.get(), 8), acid(4), none,
                LeachBlockEntity.Status.WORKING, 0.2f, 2, 0, 1, 3, 1.0, true, true);
    }

    /** A stack of sulfuric acid. */
    private static Supplier<ItemStack> acid(final int count) {
        return () -> new ItemStack(LeachContent.SULFURIC_ACID.get(), count);
    }

    private static Supplier<ItemStack> cake(final int count) {
        return () -> new ItemStack(LeachContent.YELLOWCAKE.get(), count);
    }

    /**
     * @param work    the batch's work, used for the clock and the work readout
     * @param loaded  units in the bath, as the menu's vat line counts them
     * @param result  the vat's result count, not the output slot's
     */
    private static void shot(final String name, final Tier tier,
            final Supplier<ItemStack> in, final Supplier<ItemStack> acid, final Supplier<ItemStack> out,
            final LeachBlockEntity.Status status, final float progress,
            final int batch, final int loaded, final int acidNeed, final int result,
            final double work, final boolean supplied, final boolean blueprint) {
        ScreenCapture.register(name, player -> {
            final LeachTier w = LeachTier.of(tier);
            // input, acid and output slots
            final MachineSlots slots = new MachineSlots(() -> {},
                    MachineSlots.Role.INPUT, MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT);
            // The slot order is fixed as input, acid, then output, matching the roles given just
            // above.
            slots.setStack(0, in.get());
            slots.setStack(1, acid.get());
            slots.setStack(2, out.get());

            // The slot indices follow the menu's synced layout. Slot 6 is left at 0. The stored
            // charge (slot 3) and the capacity (slot 4) are both written from the tier's capacity
            // in millijoules over 1000, so the cell shows full.
            final SimpleContainerData values = new SimpleContainerData(13);
            // Progress is sent in thousandths, so 0.4 is written as 400.
            values.set(0, Math.round(progress * 1000));
            values.set(1, status.ordinal());
            // the draw readout: the cycle's watts while it works, 0 otherwise
            values.set(2,
                    status == LeachBlockEntity.Status.WORKING ? (int) Math.round(w.watts() * 10) : 0);
            values.set(3, (int) (w.capacityMillijoules() / 1000));
            values.set(4, (int) (w.capacityMillijoules() / 1000));
            values.set(5, supplied ? 1 : 0);
            values.set(7, batch);
            values.set(8, loaded);
            values.set(9, acidNeed);
            // Ticks left are the unfinished share of the cycle's seconds at 20 ticks per second;
            // for example, progress 0.4 on a 10-second cycle gives 120 ticks.
            values.set(10, (int) Math.round((1f - progress) * w.secondsFor(work) * 20));
            values.set(11, result);
            // Work is sent in thousandths, so a work of 1.0 is written as 1000.
            values.set(12, (int) Math.round(work * 1000));

            // The menu is built straight from these slots and values, so each shot shows exactly
            // the state set above.
            final LeachMenu menu = new LeachMenu(9320, player.getInventory(), tier, slots, values, null);
            final LeachScreen screen = new LeachScreen(menu, player.getInventory(),
                    LeachContent.LEACHES.name());
            if (blueprint) screen.withBlueprintOpen();
            return screen;
        });
    }
}
