// Stand-in for NeoForge's net.neoforged.neoforge.transfer.transaction.SnapshotJournal
package net.neoforged.neoforge.transfer.transaction;

import java.util.IdentityHashMap;
import java.util.Map;

/** Takes a snapshot of its owner's state the first time it changes in a transaction, and reverts to it on abort. */
public abstract class SnapshotJournal<T> {
    private final Map<TransactionContext, T> snapshots = new IdentityHashMap<>();

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    /** Called once the outermost transaction committed a change. */
    protected void onRootCommit(T originalState) {
    }

    /** Call before changing state inside {@code transaction}. */
    public void updateSnapshots(TransactionContext transaction) {
        if (!snapshots.containsKey(transaction)) {
            snapshots.put(transaction, createSnapshot());
            transaction.enlist(this);
        }
    }

    /** A nested transaction committed: its snapshot passes to the outer one, unless that has its own. */
    void promote(TransactionContext nested, TransactionContext outer) {
        T snapshot = snapshots.remove(nested);
        if (snapshot == null || snapshots.containsKey(outer)) return;
        snapshots.put(outer, snapshot);
        outer.enlist(this);
    }

    void end(TransactionContext transaction, boolean committed) {
        T snapshot = snapshots.remove(transaction);
        if (snapshot == null) return;
        if (committed) onRootCommit(snapshot);
        else revertToSnapshot(snapshot);
    }
}
