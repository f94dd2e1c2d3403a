package com.melnevex.tech.tool;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * The Drill's battery as an energy item: an {@link EnergyHandler} over the stored charge of a Drill or a loose
 * battery, sized by its battery.
 *
 * <p>Units: the handler speaks joules, the battery stores millijoules, so one joule is a thousand millijoules; a
 * remainder short of a whole joule is not reported.</p>
 */
public final class DrillEnergy implements EnergyHandler {

	/**
	 * Reads and writes the stack through this access, so changes go back into whatever holds the
	 * item.
	 */
	private final ItemAccess access;

	/** @param access where the item lives. */
	public DrillEnergy(ItemAccess access) {
		this.access = access;
	}

	/**
	 * A fresh stack from the current resource on each call, so reads always see the latest state.
	 */
	private ItemStack stack() {
		return access.getResource().toStack();
	}

	/** The battery: the one installed in a Drill, or a loose battery part. */
	private static DrillMath.Battery battery(ItemStack stack) {
		// A loose part that is not a battery gives null, and the handler then reports no capacity
		// and takes nothing.
		return DrillItem.isDrill(stack) ? DrillItem.spec(stack).battery() : DrillPartItem.batteryOf(stack);
	}

	private static long stored(ItemStack stack) {
		return DrillItem.isDrill(stack) ? DrillItem.storedMj(stack) : DrillPartItem.storedMj(stack);
	}

	@Override
	public long getAmountAsLong() {
		// Integer division drops part joules; 9,999 mJ reads as 9 J. The result is scaled by the
		// stack count.
		return access.getAmount() * (stored(stack()) / 1000L);
	}

	@Override
	public long getCapacityAsLong() {
		DrillMath.Battery battery = battery(stack());

		// With no battery the capacity is 0. A full Lead-Acid battery's mJ divided by 1000 gives
		// its size in joules.
		return battery == null ? 0 : access.getAmount() * (battery.capacityMj() / 1000L);
	}

	@Override
	public int insert(int amount, TransactionContext transactionContext) {
		TransferPreconditions.checkNonNegative(amount);

		// Only a single item is charged; a stack of several takes nothing, so one battery's charge
		// is never split across a count.
		if (access.getAmount() != 1) {
			return 0;
		}

		ItemStack stack = stack();
		DrillMath.Battery battery = battery(stack);

		if (battery == null) {
			return 0;
		}

		long storedMj = stored(stack);
		// The battery's own per-charge limit caps what is taken, whatever amount is offered.
		int accepted = Math.min(amount, DrillMath.chargeRequestJ(storedMj, battery));

		if (accepted <= 0) {
			return 0;
		}

		// Exchange a modified copy; if the exchange fails, nothing moved.
		ItemStack modified = stack.copy();
		// Joules become millijoules here: 30 J accepted adds 30,000 mJ.
		long newStoredMj = storedMj + accepted * 1000L;

		if (DrillItem.isDrill(modified)) {
			DrillItem.setStoredMj(modified, newStoredMj);
		} else {
			DrillPartItem.setStoredMj(modified, newStoredMj);
		}

		// Nothing counts as moved until the exchange of exactly one item succeeds inside the
		// transaction, so a rollback undoes the charge too.
		return access.exchange(ItemResource.of(modified), 1, transactionContext) == 1 ? accepted : 0;
	}

	/**
	 * Charge only goes in; a Drill can never be used as an energy source.
	 */
	@Override
	public int extract(int amount, TransactionContext transactionContext) {
		TransferPreconditions.checkNonNegative(amount);

		// Charge cannot be extracted.
		return 0;
	}
}
