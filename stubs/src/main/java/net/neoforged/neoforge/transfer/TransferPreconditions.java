// Stand-in for NeoForge's net.neoforged.neoforge.transfer.TransferPreconditions
package net.neoforged.neoforge.transfer;

/** Argument checks shared by transfer handlers. */
public final class TransferPreconditions {
    private TransferPreconditions() {
    }

    public static void checkNonNegative(long amount) {
        if (amount < 0) throw new IllegalArgumentException("amount must be non-negative: " + amount);
    }

}
