// Stand-in for NeoForge's net.neoforged.neoforge.transfer.ResourceHandlerUtil
package net.neoforged.neoforge.transfer;

import java.util.function.Predicate;

import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/** Moving resources between two handlers. */
public final class ResourceHandlerUtil {
    private ResourceHandlerUtil() {
    }

    /**
     * Moves up to {@code amount} of whatever matches {@code filter}, index by index of the source,
     * inserting wherever the target takes it. Returns how much moved.
     */
    public static <T> int move(ResourceHandler<T> from, ResourceHandler<T> to, Predicate<T> filter, int amount,
                               @Nullable TransactionContext transaction) {
        if (amount <= 0) return 0;
        try (Transaction tx = Transaction.open(transaction)) {
            int moved = 0;
            for (int i = 0; i < from.size() && moved < amount; i++) {
                T resource = from.getResource(i);
                if (from.getAmountAsLong(i) <= 0 || !filter.test(resource)) continue;
                int want = (int) Math.min(amount - moved, from.getAmountAsLong(i));
                int fits;
                try (Transaction probe = Transaction.open(tx)) {
                    fits = to.insert(resource, want, probe);
                }
                if (fits <= 0) continue;
                int taken = from.extract(i, resource, fits, tx);
                int put = to.insert(resource, taken, tx);
                moved += put;
            }
            tx.commit();
            return moved;
        }
    }

    /** As {@link #move}, but the target fills partial stacks of the same resource first. */
    public static <T> int moveStacking(ResourceHandler<T> from, ResourceHandler<T> to, Predicate<T> filter, int amount,
                                       @Nullable TransactionContext transaction) {
        // The stub skips stacking and does a plain move, so the target takes resources in index
        // order; NeoForge tops up matching partial stacks before empty indices.
        return move(from, to, filter, amount, transaction);
    }
}
