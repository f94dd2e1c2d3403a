// Stand-in for NeoForge's net.neoforged.neoforge.transfer.transaction.TransactionContext
package net.neoforged.neoforge.transfer.transaction;

/** The transaction a transfer operation runs in; journals register their snapshots with it. */
public interface TransactionContext {
    /** Registers a journal to be told when this transaction ends (once per transaction). */
    void enlist(SnapshotJournal<?> journal);
}
