package com.melnevex.tech.electricity;

import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Energy handler over the battery bank's
 * {@link BatteryBankBlockEntity#storedMillijoules() stored charge}, in whole
 * joules. Cached per block entity, transactional through a
 * {@link SnapshotJournal}, with insert/extract clamped to the bank's room and store.
 */
public final class BatteryBankEnergy implements EnergyHandler {
    /** Millijoules per joule. */
    static final long MJ_PER_J = 1_000L;

    private final BatteryBankBlockEntity bank;
    private final Journal journal = new Journal();

    private BatteryBankEnergy(BatteryBankBlockEntity bank) {
        this.bank = bank;
    }

    /**
     * One handler per block entity, created lazily, so its journal is shared by every caller.
     */
    public static BatteryBankEnergy of(BatteryBankBlockEntity bank) {
        if (bank.energyHandler == null) bank.energyHandler = new BatteryBankEnergy(bank);
        return bank.energyHandler;
    }

    @Override
    public long getAmountAsLong() {
        return bank.storedMillijoules() / MJ_PER_J;
    }

    @Override
    public long getCapacityAsLong() {
        return bank.capacityMillijoules() / MJ_PER_J;
    }

    @Override
    public int insert(int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonNegative(amount);
        // Whole joules only: a sub-joule gap rounds down, so 999 mJ of room accepts nothing.
        long room = Math.max(0L, bank.capacityMillijoules() - bank.storedMillijoules()) / MJ_PER_J;
        int inserted = (int) Math.min(amount, room);
        // A call that changes nothing returns before touching the journal, so no empty snapshot is
        // recorded.
        if (inserted <= 0) return 0;
        // The snapshot must be taken before the change so that an abort restores the charge held
        // before it.
        journal.updateSnapshots(transaction);
        // txn-ok: snapshot-protected by the line above, reverted by Journal.
        bank.setStoredMillijoules(bank.storedMillijoules() + inserted * MJ_PER_J);
        return inserted;
    }

    @Override
    public int extract(int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonNegative(amount);
        // The sub-joule remainder cannot be extracted.
        long held = Math.max(0L, bank.storedMillijoules()) / MJ_PER_J;
        int extracted = (int) Math.min(amount, held);
        if (extracted <= 0) return 0;
        journal.updateSnapshots(transaction);
        // txn-ok: snapshot-protected by the line above, reverted by Journal.
        bank.setStoredMillijoules(bank.storedMillijoules() - extracted * MJ_PER_J);
        return extracted;
    }

    private final class Journal extends SnapshotJournal<Long> {
        @Override
        protected Long createSnapshot() {
            return bank.storedMillijoules();
        }

        @Override
        protected void revertToSnapshot(Long snapshot) {
            // Reverts through the bank's setter, so a bound bank sends the restored value to its
            // factory node.
            bank.setStoredMillijoules(snapshot);
        }
    }
}
