// Stand-in for NeoForge's net.neoforged.neoforge.transfer.EmptyResourceHandler
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** A handler with no indices: nothing goes in, nothing comes out. */
public final class EmptyResourceHandler<T> implements ResourceHandler<T> {
    private static final EmptyResourceHandler<?> INSTANCE = new EmptyResourceHandler<>();

    private EmptyResourceHandler() {
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceHandler<T> instance() {
        return (ResourceHandler<T>) INSTANCE;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public T getResource(int index) {
        throw new IndexOutOfBoundsException("an empty handler has no index " + index);
    }

    @Override
    public long getAmountAsLong(int index) {
        return 0;
    }

    @Override
    public long getCapacityAsLong(int index, T resource) {
        return 0;
    }

    @Override
    public boolean isValid(int index, T resource) {
        return false;
    }

    @Override
    public int insert(int index, T resource, int amount, TransactionContext transaction) {
        return 0;
    }

    @Override
    public int extract(int index, T resource, int amount, TransactionContext transaction) {
        return 0;
    }
}
