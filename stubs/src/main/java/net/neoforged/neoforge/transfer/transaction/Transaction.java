// Stand-in for NeoForge's net.neoforged.neoforge.transfer.transaction.Transaction
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * A transfer transaction: changes made through journals inside it are kept on {@link #commit()}
 * and rolled back when it is closed without a commit.
 */
public final class Transaction implements TransactionContext, AutoCloseable {
    private final List<SnapshotJournal<?>> journals = new ArrayList<>();
    private boolean open = true;
    private final @org.jspecify.annotations.Nullable TransactionContext outer;

    private Transaction(@org.jspecify.annotations.Nullable TransactionContext outer) {
        this.outer = outer;
    }

    public static Transaction openRoot() {
        return new Transaction(null);
    }

    /** A transaction inside {@code outer}, or a root one when there is none. */
    public static Transaction open(@org.jspecify.annotations.Nullable TransactionContext outer) {
        return new Transaction(outer);
    }

    @Override
    public void enlist(SnapshotJournal<?> journal) {
        if (!open) throw new IllegalStateException("transaction already closed");
        if (!journals.contains(journal)) journals.add(journal);
    }

    /** Keeps every change and ends the transaction. */
    public void commit() {
        if (!open) throw new IllegalStateException("transaction already closed");
        open = false;
        for (SnapshotJournal<?> journal : journals) {
            if (outer != null) journal.promote(this, outer);
            else journal.end(this, true);
        }
        journals.clear();
    }

    /** Ends the transaction; without a commit, every change is rolled back (last first). */
    @Override
    public void close() {
        if (!open) return;
        open = false;
        for (int i = journals.size() - 1; i >= 0; i--) journals.get(i).end(this, false);
        journals.clear();
    }
}
