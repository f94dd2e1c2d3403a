// Stand-in for NeoForge's net.neoforged.neoforge.transfer.energy.EnergyHandlerUtil
package net.neoforged.neoforge.transfer.energy;

import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/** Moving energy between two handlers. */
public final class EnergyHandlerUtil {
    private EnergyHandlerUtil() {
    }

    /** Moves up to {@code amount} from one handler to the other; returns how much moved. */
    public static int move(@Nullable EnergyHandler from, @Nullable EnergyHandler to, int amount,
                           @Nullable TransactionContext transaction) {
        if (from == null || to == null || amount <= 0) return 0;
        try (Transaction tx = Transaction.open(transaction)) {
            int can;
            try (Transaction probe = Transaction.open(tx)) {
                can = from.extract(amount, probe);
            }
            int fits;
            try (Transaction probe = Transaction.open(tx)) {
                fits = to.insert(can, probe);
            }
            int taken = from.extract(fits, tx);
            int put = to.insert(taken, tx);
            tx.commit();
            return put;
        }
    }
}
