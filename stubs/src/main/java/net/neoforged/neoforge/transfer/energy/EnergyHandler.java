// Stand-in for NeoForge's net.neoforged.neoforge.transfer.energy.EnergyHandler
package net.neoforged.neoforge.transfer.energy;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** A store of energy that can be filled and drained inside a transaction. */
public interface EnergyHandler {
    long getAmountAsLong();

    long getCapacityAsLong();

    int insert(int amount, TransactionContext transaction);

    int extract(int amount, TransactionContext transaction);

}
